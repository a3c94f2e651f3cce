/*
 * Runs one HTTP download per intent on IntentService's worker thread and reports each step as a
 * local broadcast whose action is the prefix plus the event name. The checks run in order:
 * existing target, HTTP status, MIME type. Only after them is the target opened and the body
 * copied in 16 KB chunks. onDestroy on the main thread sets destroyed, which the copy loop polls
 * so it can stop early.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Eagle;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;

/**
 * Fetches FROM_URI into TO_PATH over HTTP, sending ACCEPT_HEADER as Accept. Broadcasts
 * DOWNLOADING, PROGRESS (PROGRESS_BYTES, TOTAL_BYTES) and DOWNLOADED. ERROR, with ERROR_MESSAGE,
 * follows an HTTP error, a MIME type in UNACCEPTABLE_MIME_TYPES, a failure, or an existing TO_PATH
 * while OVERWRITE is false; CANCELLED follows when the service is destroyed midway. Nothing of a
 * failed or cancelled download is kept. Every broadcast carries the extras it was started with.
 */
public class FileDownloader extends IntentService
{
  private static final String EXTRA_PREFIX = "com.Free.Natural.Sounds.Ringtones.Effects.Eagle.extra.";
  private static final String BROADCAST_PREFIX = "com.Free.Natural.Sounds.Ringtones.Effects.Eagle.FileDownloader.broadcast.";

  /**
   * Volatile because onDestroy writes it on the main thread while the worker's copy loop reads it.
   */
  private volatile boolean destroyed;

  public FileDownloader()
  {
    super("FileDownloader");
  }

  @Override
  public void onDestroy()
  {
    destroyed = true;
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    File file = new File(intent.getStringExtra(EXTRA_PREFIX + "TO_PATH"));
    // With OVERWRITE missing or false, an existing file ends the request before any network
    // access.
    if (file.exists() && !intent.getBooleanExtra(EXTRA_PREFIX + "OVERWRITE", false))
    {
      broadcastError(intent, "File exists: " + file);
      return;
    }
    broadcast(intent, "DOWNLOADING");
    HttpURLConnection connection = null;
    try
    {
      connection =
        (HttpURLConnection)new URL(intent.getStringExtra(EXTRA_PREFIX + "FROM_URI")).openConnection();
      String accept = intent.getStringExtra(EXTRA_PREFIX + "ACCEPT_HEADER");
      if (accept != null)
        connection.setRequestProperty("Accept", accept);
      // getResponseCode sends the request, and the status is checked before any body is read.
      int code = connection.getResponseCode();
      if (code != HttpURLConnection.HTTP_OK)
      {
        broadcastError(intent, "HTTP " + code + " " + connection.getResponseMessage());
        return;
      }
      // For a content type of Audio/MPEG; charset=x, the parameters are cut off and the rest
      // becomes audio/mpeg. A missing type becomes the text null.
      String mimeType = String.valueOf(connection.getContentType())
        .replaceFirst(";.*", "").trim().toLowerCase(Locale.ROOT);
      List<String> unacceptable =
        intent.getStringArrayListExtra(EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES");
      if ((unacceptable != null) && unacceptable.contains(mimeType))
      {
        broadcastError(intent, "Unacceptable MIME type: " + mimeType);
        return;
      }
      // This is -1 when the server sends no length, and that value goes out as TOTAL_BYTES.
      long total = connection.getContentLengthLong();
      long progress = 0;
      try (InputStream in = connection.getInputStream();
           OutputStream out = new FileOutputStream(file))
      {
        byte[] buffer = new byte[16384];
        int count;
        // destroyed is checked before each read, so a cancel takes effect between chunks; a read
        // that is already blocked runs until it returns.
        while (!destroyed && ((count = in.read(buffer)) >= 0))
        {
          out.write(buffer, 0, count);
          progress += count;
          // One PROGRESS broadcast goes out per chunk, carrying the running total.
          Intent progressIntent = eventIntent(intent, "PROGRESS");
          progressIntent.putExtra(EXTRA_PREFIX + "PROGRESS_BYTES", progress);
          progressIntent.putExtra(EXTRA_PREFIX + "TOTAL_BYTES", total);
          send(progressIntent);
        }
      }
      // Both streams are closed by this point, so the partial file can be deleted.
      if (destroyed)
      {
        file.delete();
        broadcast(intent, "CANCELLED");
      }
      else
        broadcast(intent, "DOWNLOADED");
    }
    catch (IOException | RuntimeException e)
    {
      // RuntimeException covers, for example, the ClassCastException of a uri that does not open
      // an HttpURLConnection. The early returns before the output stream opens leave an existing
      // file alone, but this catch deletes TO_PATH whatever stage failed.
      file.delete();
      broadcastError(intent, e.toString());
    }
    finally
    {
      if (connection != null)
        connection.disconnect();
    }
  }

  private Intent eventIntent(Intent startIntent, String event)
  {
    Intent intent = new Intent(BROADCAST_PREFIX + event);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // Copying the request's extras lets receivers match each event to its download by FROM_URI or
    // TO_PATH.
    intent.putExtras(startIntent);
    return intent;
  }

  private void broadcast(Intent startIntent, String event)
  {
    send(eventIntent(startIntent, event));
  }

  private void broadcastError(Intent startIntent, String message)
  {
    Intent intent = eventIntent(startIntent, "ERROR");
    intent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message);
    send(intent);
  }

  private void send(Intent intent)
  {
    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
  }
}
