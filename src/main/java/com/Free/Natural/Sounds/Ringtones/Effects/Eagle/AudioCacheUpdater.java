/*
 * Handles SET_DOWNLOADED requests on its own worker thread and inherits the saver's foreground
 * onCreate, save and broadcast. It prefers the live registered map, so the change shows in that
 * map at once and reaches its status listener; only when no map is registered is one read from the
 * file or created.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Eagle;

import android.content.Intent;

import java.io.IOException;

/**
 * Records a finished download in a bundle file other than the current one: KEY is marked
 * downloaded at PATH in the map of AUDIO_CACHE_FILENAME (the registered one, else the one in its
 * file, else a new one), and the map is written to that file. Broadcasts SAVED, or ERROR, with the
 * extras it was started with.
 */
public class AudioCacheUpdater extends AudioCacheSaver
{
  private static final String INTENT_EXTRA_AUDIO_CACHE_FILENAME = "com.Free.Natural.Sounds.Ringtones.Effects.Eagle.extra.AUDIO_CACHE_FILENAME";
  private static final String INTENT_EXTRA_KEY = "com.Free.Natural.Sounds.Ringtones.Effects.Eagle.extra.KEY";
  private static final String INTENT_EXTRA_PATH = "com.Free.Natural.Sounds.Ringtones.Effects.Eagle.extra.PATH";

  public AudioCacheUpdater()
  {
    super("AudioCacheUpdater");
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    // Any other action is dropped without a broadcast.
    if (!"com.Free.Natural.Sounds.Ringtones.Effects.Eagle.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
      return;
    String filename = intent.getStringExtra(INTENT_EXTRA_AUDIO_CACHE_FILENAME);
    String key = intent.getStringExtra(INTENT_EXTRA_KEY);
    AudioCacheMap map = AudioCacheService.lookup(filename);
    if (map == null)
    {
      try
      {
        map = AudioCacheMap.read(this, filename);
      }
      catch (IOException e)
      {
        // Any read failure, a missing file included, starts from an empty map, and save then
        // overwrites the bad bundle.
        map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
      }
    }
    // Path and loaded flag are set before the status, because setStatus notifies the map's
    // listener, which then sees a complete item.
    map.setPath(key, intent.getStringExtra(INTENT_EXTRA_PATH));
    map.setLoaded(key, true);
    map.setStatus(key, CacheItem.Status.DOWNLOADED);
    broadcast(intent, "com.Free.Natural.Sounds.Ringtones.Effects.Eagle.AudioCacheUpdater.broadcast.",
      save(filename, map));
  }
}
