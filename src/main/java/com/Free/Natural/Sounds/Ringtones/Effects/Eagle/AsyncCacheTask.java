/*
 * Deletes files on AsyncTask's background thread and passes the combined outcome to an optional
 * callback on the main thread.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Eagle;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the files at the given paths off the main thread and hands the outcome to the callback
 * on the main thread. The outcome is true only when every file was deleted.
 */
public class AsyncCacheTask extends AsyncTask<String, Void, Boolean>
{
  public interface TaskCallback
  {
    void onResult(boolean success);
  }

  private final TaskCallback callback;

  public AsyncCacheTask(TaskCallback callback)
  {
    this.callback = callback;
  }

  @Override
  protected Boolean doInBackground(String... paths)
  {
    boolean success = true;
    for (String path : paths)
      success &= new File(path).delete();
    return success;
  }

  @Override
  protected void onPostExecute(Boolean success)
  {
    if (callback != null)
      callback.onResult(success);
  }
}
