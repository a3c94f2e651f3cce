/*
 * Runs one bundle load per intent on IntentService's worker thread. AudioCacheMap.read parses the
 * file, AudioCacheService.register takes the resulting map under the same filename, and the
 * outcome goes out as a local broadcast whose action is the prefix plus the result word.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Eagle;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the bundle file named by FILENAME from the app's files into a new AudioCacheMap and
 * registers it with AudioCacheService. Broadcasts LOADED, FILE_NOT_FOUND for a missing file or
 * ERROR for an unreadable one, each with FILENAME and MERGE_AND_DELETE as it was started.
 */
public class AudioCacheLoader extends IntentService
{
  private static final String INTENT_EXTRA_FILENAME = "com.Free.Natural.Sounds.Ringtones.Effects.Eagle.extra.FILENAME";
  private static final String INTENT_EXTRA_MERGE_AND_DELETE = "com.Free.Natural.Sounds.Ringtones.Effects.Eagle.extra.MERGE_AND_DELETE";
  private static final String BROADCAST_PREFIX = "com.Free.Natural.Sounds.Ringtones.Effects.Eagle.AudioCacheLoader.broadcast.";

  public AudioCacheLoader()
  {
    super("AudioCacheLoader");
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    String filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
    String result;
    try
    {
      // register runs only after read returns, so a missing or malformed bundle registers nothing.
      AudioCacheService.register(filename, AudioCacheMap.read(this, filename));
      result = "LOADED";
    }
    catch (FileNotFoundException e)
    {
      // This catch comes before the IOException one because FileNotFoundException is its subclass,
      // so a missing file is reported apart from a read error.
      result = "FILE_NOT_FOUND";
    }
    catch (IOException e)
    {
      result = "ERROR";
    }
    Intent broadcast = new Intent(BROADCAST_PREFIX + result);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra(INTENT_EXTRA_FILENAME, filename);
    // The merge flag is only echoed back, false when absent; acting on it is left to the receiver.
    broadcast.putExtra(INTENT_EXTRA_MERGE_AND_DELETE,
      intent.getBooleanExtra(INTENT_EXTRA_MERGE_AND_DELETE, false));
    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
  }
}
