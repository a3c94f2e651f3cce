/*
 * Saves a registered cache map to its bundle file as a foreground IntentService. onCreate posts
 * the notification, onHandleIntent looks the map up by filename, save writes it and broadcast
 * reports the result. save and broadcast are final and package-visible, so AudioCacheUpdater
 * reuses them with its own map and action prefix.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Eagle;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map that AudioCacheService.lookup gives for FILENAME to that bundle file of the
 * app's files, then broadcasts SAVED, or ERROR when there is no such map or the write fails. The
 * broadcast carries the extras the saver was started with.
 */
public class AudioCacheSaver extends IntentService
{
  private static final String INTENT_EXTRA_FILENAME = "com.Free.Natural.Sounds.Ringtones.Effects.Eagle.extra.FILENAME";
  private static final int NOTIFICATION_SAVING = 2;

  public AudioCacheSaver()
  {
    this("AudioCacheSaver");
  }

  /**
   * Lets a subclass name its own worker thread, as AudioCacheUpdater does.
   */
  AudioCacheSaver(String name)
  {
    super(name);
  }

  /**
   * Started with startForegroundService, so it has to enter the foreground.
   */
  @Override
  public void onCreate()
  {
    super.onCreate();
    startForeground(NOTIFICATION_SAVING,
      new NotificationCompat.Builder(this, AudioCacheService.NOTIFICATION_CHANNEL_ID)
        .setSmallIcon(android.R.drawable.ic_menu_save)
        .build());
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    String filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
    broadcast(intent, "com.Free.Natural.Sounds.Ringtones.Effects.Eagle.AudioCacheSaver.broadcast.",
      save(filename, AudioCacheService.lookup(filename)));
  }

  /**
   * Returns false when there is no map or it could not be written.
   */
  final boolean save(String bundleFile, AudioCacheMap map)
  {
    if (map == null)
      return false;
    // MODE_PRIVATE replaces any earlier file, and the try closes the stream even when write
    // throws.
    try (OutputStream stream = openFileOutput(bundleFile, MODE_PRIVATE))
    {
      map.write(stream);
      return true;
    }
    catch (IOException e)
    {
      return false;
    }
  }

  final void broadcast(Intent startIntent, String actionPrefix, boolean saved)
  {
    Intent intent = new Intent(actionPrefix + (saved ? "SAVED" : "ERROR"));
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // Copies every extra of the request, so the receiver gets back FILENAME and anything else the
    // starter added.
    intent.putExtras(startIntent);
    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
  }
}
