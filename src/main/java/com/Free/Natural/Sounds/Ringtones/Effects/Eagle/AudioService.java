/*
 * Keeps the playlist to play in a volatile static that the playlist manager's worker thread
 * replaces on each fresh load or expansion, so any thread reads the latest one.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Eagle;

/**
 * The app's player side, as far as the playlist manager reaches it: it keeps the playlist that it
 * is to play.
 */
public class AudioService
{
  static volatile Playlist playlist;

  static void onPlaylistLoaded(Playlist loaded)
  {
    playlist = loaded;
  }

  static void onPlaylistExpanded(Playlist expanded)
  {
    playlist = expanded;
  }
}
