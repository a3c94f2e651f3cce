/*
 * Keeps an in-memory map of cached audio keyed by source URI and hands the real work to other
 * services: a file downloader, a cache loader, a cache saver and a cache updater. It reacts to
 * their results through four local broadcast receivers registered in onCreate. Requests arrive as
 * actions in onStartCommand or as direct calls through the binder, and each state change is
 * announced again to the app as a local broadcast. The fields currentFile, loadingFile, savingFile
 * and queuedFile order the work: a load of the file being saved waits until the saver reports, and
 * a save already running for a file is not started twice. pendingUrls and activeDownloads track
 * running downloads, so that the foreground notification is removed and the map is saved, if
 * changed, once the last download ends.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Eagle;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCacheApi by forwarding item queries and updates to currentMap. Every query has a
 * fallback (false, an empty string or CacheItem.empty()) for when currentMap is null, which is the
 * case after onDestroy.
 */
public class AudioCacheService extends Service implements AudioCacheApi
{
  /**
   * Set in onCreate. Every broadcast helper sends through it, so none of them may run before
   * onCreate.
   */
  LocalBroadcastManager localBroadcast;
  /**
   * Used both to create the channel on Android O and later and by the notification builder, so the
   * two uses must stay equal.
   */
  static final String NOTIFICATION_CHANNEL_ID = "audio_cache";
  // Event broadcast by this service when the state of the cache changes
  private static final String BROADCAST_LOADED = "com.Free.Natural.Sounds.Ringtones.Effects.Eagle.AudioCache.broadcast.LOADED";
  private static final String BROADCAST_SAVED = "com.Free.Natural.Sounds.Ringtones.Effects.Eagle.AudioCache.broadcast.SAVED";
  private static final String BROADCAST_CANCELLED = "com.Free.Natural.Sounds.Ringtones.Effects.Eagle.AudioCache.broadcast.CANCELLED";
  private static final String BROADCAST_ERROR= "com.Free.Natural.Sounds.Ringtones.Effects.Eagle.AudioCache.broadcast.ERROR";
  private static final String BROADCAST_DOWNLOADED = "com.Free.Natural.Sounds.Ringtones.Effects.Eagle.AudioCache.broadcast.DOWNLOADED";
  private static final String BROADCAST_DOWNLOADING = "com.Free.Natural.Sounds.Ringtones.Effects.Eagle.AudioCache.broadcast.DOWNLOADING";
  private static final String BROADCAST_DELETED = "com.Free.Natural.Sounds.Ringtones.Effects.Eagle.AudioCache.broadcast.DELETED";
  private static final String BROADCAST_ALREADY_IN_CACHE = "com.Free.Natural.Sounds.Ringtones.Effects.Eagle.AudioCache.broadcast.ALREADY_IN_CACHE";
  /**
   * The status travels as the enum's name() text, with the source URI under INTENT_EXTRA_FILE.
   */
  private static final String BROADCAST_STATUS_CHANGE = "com.Free.Natural.Sounds.Ringtones.Effects.Eagle.AudioCache.broadcast.STATUS_CHANGE";
  // Extra included with BROADCAST_ERROR and BROADCAST_STATUS_CHANGE
  private static final String INTENT_EXTRA_FILE = "com.Free.Natural.Sounds.Ringtones.Effects.Eagle.extra.FILE";
  // Extra included with BROADCAST_LOADED, BROADCAST_SAVED and
  // BROADCAST_CANCELLED
  private static final String INTENT_EXTRA_FILENAME = "com.Free.Natural.Sounds.Ringtones.Effects.Eagle.extra.FILENAME";
  /**
   * Set only on error broadcasts that carry text. broadcastError leaves it out and sends an empty
   * file instead.
   */
  private static final String INTENT_EXTRA_ERROR_MESSAGE = "com.Free.Natural.Sounds.Ringtones.Effects.Eagle.extra.ERROR_MESSAGE";
  // Intent extras
  private static String INTENT_EXTRA_ONLY_IF_CHANGED = "com.Free.Natural.Sounds.Ringtones.Effects.Eagle.extra.ONLY_IF_CHANGED";
  /**
   * Names the bundle file a download or update belongs to. FileDownloaderReceiver compares it with
   * currentFile to tell downloads for the current map from downloads for other files.
   */
  private static final String INTENT_EXTRA_AUDIO_CACHE_FILENAME = "com.Free.Natural.Sounds.Ringtones.Effects.Eagle.extra.AUDIO_CACHE_FILENAME";
  /**
   * Key and path address one item in a bundle file for AudioCacheUpdater, and they come back under
   * the same names in its result broadcasts.
   */
  private static final String INTENT_EXTRA_KEY = "com.Free.Natural.Sounds.Ringtones.Effects.Eagle.extra.KEY";
  private static final String INTENT_EXTRA_PATH = "com.Free.Natural.Sounds.Ringtones.Effects.Eagle.extra.PATH";
  /**
   * When true, the PendingIntent stored under INTENT_EXTRA_AUTOPLAY_INTENT is sent after the
   * download or update succeeds. A cancelled PendingIntent is silently skipped.
   */
  private static final String INTENT_EXTRA_AUTOPLAY = "com.Free.Natural.Sounds.Ringtones.Effects.Eagle.extra.AUTOPLAY";
  private static final String INTENT_EXTRA_AUTOPLAY_INTENT = "com.Free.Natural.Sounds.Ringtones.Effects.Eagle.extra.AUTOPLAY_INTENT";
  /**
   * download always sends false here, while the DOWNLOAD action reads this same extra as
   * alwaysDownload.
   */
  private static final String INTENT_EXTRA_OVERWRITE = "com.Free.Natural.Sounds.Ringtones.Effects.Eagle.extra.OVERWRITE";
  /**
   * Loader results carrying this flag are folded into currentMap by mergeCache instead of becoming
   * current, and a missing file is only recorded through markNotFound.
   */
  private static final String INTENT_EXTRA_MERGE_AND_DELETE = "com.Free.Natural.Sounds.Ringtones.Effects.Eagle.extra.MERGE_AND_DELETE";
  // Extras included with the download and status broadcasts
  private static final String INTENT_EXTRA_FROM_URI = "com.Free.Natural.Sounds.Ringtones.Effects.Eagle.extra.FROM_URI";
  public  static final String INTENT_EXTRA_TO_PATH = "com.Free.Natural.Sounds.Ringtones.Effects.Eagle.extra.TO_PATH";
  public  static final String INTENT_EXTRA_STATUS = "com.Free.Natural.Sounds.Ringtones.Effects.Eagle.extra.STATUS";

  /**
   * The same id is used for startForeground and for progress updates, so each progress update
   * redraws the foreground notification.
   */
  public  static final int NOTIFICATION_DOWNLOADING = R.id.audio_download_notification;

  /**
   * Built lazily on first use and reused, so later updates change only the text and the progress
   * bar.
   */
  private NotificationCompat.Builder notificationBuilder;
  private NotificationManager notificationManager;
  /**
   * URIs with a download in flight. The set is replaced by null whenever it empties, so every
   * reader checks for null first.
   */
  private Set<String> pendingUrls;
  /**
   * Counts showForeground calls minus finished downloads. It is clamped back to 0 when it drops to
   * zero or below.
   */
  private int activeDownloads;

  /**
   * Static, so it is shared by every instance; created on the first register call and keyed by
   * bundle file name.
   */
  private static Map<String, AudioCacheMap> cacheRegistry;

  private FileDownloaderReceiver downloaderReceiver;
  private AudioCacheSaverReceiver saverReceiver;
  private AudioCacheLoaderReceiver loaderReceiver;
  private AudioCacheUpdaterReceiver updaterReceiver;

  /**
   * Optional outside listener, called after the status broadcast has been sent.
   */
  private StatusListener statusListener;
  /**
   * Wall-clock milliseconds. A save is due while lastChangeTime is later than lastSaveTime; both
   * start at 0, so nothing is due before the first change.
   */
  private long lastSaveTime;
  private long lastChangeTime;
  /**
   * Bundle file the current map belongs to; empty until setCurrentFile runs.
   */
  String currentFile = "";
  /**
   * Bundle files whose load or save is in flight, plus a load that waits for a save of the same
   * file. Null or empty means none; onCreate sets the first two to empty.
   */
  private String loadingFile;
  private String savingFile;
  private String queuedFile = "";

  /**
   * Size argument passed to each new AudioCacheMap this service creates.
   */
  static int defaultCacheSize()
  {
    return 1024;
  }

  /**
   * Handed to every map this service makes current, so a deletion inside the map is reported as
   * DELETED or as an ERROR whose text names the path.
   */
  private AudioCacheMap.DeleteCallback deleteCallback =
      new AudioCacheMap.DeleteCallback() {
        @Override
        public void onDeleted(String fromUri, String toPath, boolean success) {
          if (success)
            broadcastDeleted(fromUri, toPath);
          else
            broadcastErrorMessage(
                fromUri,
                getString(R.string.unable_to_delete_file, toPath));
        }
      };

  /**
   * The field initializer gives a map before onCreate runs. onCreate replaces it only when it is
   * null or AudioCacheMap.DEFAULT.
   */
  AudioCacheMap currentMap = new AudioCacheMap(defaultCacheSize(), deleteCallback);

  /**
   * Attached to whichever map is current. Each status change stamps lastChangeTime, which is what
   * makes hasChangedSinceSave true, then broadcasts the change and forwards it to statusListener.
   */
  private StatusListener mapStatusListener =
      new StatusListener() {
        @Override
        public void onStatusChanged(String fromUri, CacheItem.Status newStatus) {
          lastChangeTime = System.currentTimeMillis();
          broadcastStatusChange(fromUri, newStatus);
          if (statusListener != null)
            statusListener.onStatusChanged(fromUri, newStatus);
        }
      };

  /**
   * Each call adds one active download and posts the foreground notification again under the
   * shared id. onDownloadFinished undoes the count.
   */
  private void showForeground(Notification notification)
  {
    activeDownloads++;
    startForeground(NOTIFICATION_DOWNLOADING, notification);
  }

  /**
   * Used for downloads that finished for a bundle file other than currentFile: AudioCacheUpdater
   * writes the result into that file. Does nothing if any of the three strings is null or empty.
   */
  private void scheduleSetDownloaded
    (String bundleFile, String fromUri, String toPath, Intent sourceIntent)
  {
    if (   (bundleFile == null || (bundleFile.isEmpty()))
        || (fromUri == null || (fromUri.isEmpty()))
        || (toPath == null || (toPath.isEmpty())))
      return;
    Intent intent =
      new Intent(
        "com.Free.Natural.Sounds.Ringtones.Effects.Eagle.AudioCacheUpdater.action.SET_DOWNLOADED",
        null,
        getApplicationContext(),
        AudioCacheUpdater.class);
    // The source intent's extras are copied first so autoplay and the other download extras travel
    // along. The three puts that follow then override any keys of the same name.
    if (sourceIntent != null)
      intent.putExtras(sourceIntent.getExtras());
    intent.putExtra(INTENT_EXTRA_AUDIO_CACHE_FILENAME, bundleFile);
    intent.putExtra(INTENT_EXTRA_KEY, fromUri);
    intent.putExtra(INTENT_EXTRA_PATH, toPath);
    ContextCompat.
      startForegroundService(AudioCacheService.this, intent);
  }

  /**
   * A null map removes the entry, and a null or empty name is ignored.
   */
  public static void register(String bundleFile, AudioCacheMap map)
  {
    if (   (bundleFile != null)
        && (bundleFile.length() > 0))
    {
      if (cacheRegistry == null)
        cacheRegistry = new ConcurrentHashMap<>();
      if (cacheRegistry != null)
      {
        if (map != null)
          cacheRegistry.put(bundleFile, map);
        else
          cacheRegistry.remove(bundleFile);
      }
    }
  }

  private static final String CACHE_PREFERENCES =
    "AudioCacheService";
  /**
   * The preference key is this prefix plus the bundle file name; for example, songs.cache becomes
   * notfound_songs.cache.
   */
  private static final String NOTFOUND_PREFIX =
    "notfound_";

  /**
   * Writes a true flag for the file in the service's private preferences. apply writes in the
   * background, so the method returns before the value reaches disk.
   */
  private static void markNotFound
    (Context context, String bundleFile)
  {
    if (   (bundleFile != null)
        && (bundleFile.length() > 0))
    {
      SharedPreferences prefs =
        context.getSharedPreferences(CACHE_PREFERENCES, Context.MODE_PRIVATE);
      if (prefs != null)
      {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null)
        {
          editor.putBoolean(NOTFOUND_PREFIX + bundleFile, true);
          editor.apply();
        }
      }
    }
  }

  /**
   * Registers the map under its name before starting AudioCacheSaver, so the registry already
   * holds it when the saver starts. A second call for the file in savingFile is skipped until a
   * saver result clears that field.
   */
  private void startSaver(String bundleFile, AudioCacheMap map)
  {
    if ((bundleFile != null) && (bundleFile.length() > 0) &&
        (map != null) && (!bundleFile.equals(savingFile)))
    {
      Intent intent =
        new Intent(AudioCacheService.this, AudioCacheSaver.class);
      register(bundleFile, map);
      intent.putExtra(INTENT_EXTRA_FILENAME, bundleFile);
      savingFile = bundleFile;
      ContextCompat.startForegroundService(AudioCacheService.this, intent);
    }
  }

  /**
   * Returns null for a null or empty name, or before the first register.
   */
  public static AudioCacheMap lookup(String bundleFile)
  {
    return (((bundleFile != null) && (bundleFile.length() > 0)) &&
            (cacheRegistry != null))
            ? cacheRegistry.get(bundleFile)
            : null;
  }

  /**
   * Makes the map registered under newBundle current after it absorbs the old currentMap. It then
   * deletes that bundle's file from private storage in the background, marks the bundle not found
   * and drops it from the registry. Returns false, changing nothing, when the name is empty,
   * equals currentFile or has no registered map.
   */
  private boolean mergeCache(String newBundle)
  {
    boolean result = false;
    if ((newBundle != null) && (newBundle.length() > 0) &&
        (!newBundle.equals(currentFile)))
    {
      AudioCacheMap nextCache = lookup(newBundle);
      if (nextCache != null)
      {
        if (nextCache != null)
        {
          // The incoming map takes over both callbacks, so its status changes and deletions report
          // through this service.
          nextCache.deleteCallback = this.deleteCallback;
          nextCache.statusListener = this.mapStatusListener;
          // mergeFrom runs on the incoming map with the old currentMap as its source, and is
          // skipped when the two are the same object.
          if ((nextCache != currentMap) &&
            (currentMap != null))
            nextCache.mergeFrom(currentMap);
          currentMap = nextCache;
          // Registers the merged map under currentFile; the newBundle entry is removed further
          // down.
          register(currentFile, currentMap);
        }
        // getFileStreamPath resolves the name inside the app's private files directory, and the
        // delete runs only if that file exists.
        File oldFile = this.getFileStreamPath(newBundle);
        String path = oldFile.getAbsolutePath();
        if (oldFile.exists())
          new AsyncCacheTask(
            new AsyncCacheTask.TaskCallback() {
              @Override
              public void onResult(boolean success) {
                // Nothing to do once the merged file is deleted
            }
          }).execute(path);
        // The bundle is marked not found even when no file existed to delete.
        markNotFound(AudioCacheService.this, newBundle);
        result = true;
        if ((newBundle != null) && (newBundle.length() > 0))
        {
          if ((cacheRegistry != null))
            cacheRegistry.remove(newBundle);
        }
      }
    }
    return result;
  }

  /**
   * Called when the last download ends and from onDestroy, so a map with unsaved changes is
   * written then.
   */
  private void saveIfChanged()
  {
    if (hasChangedSinceSave())
    {
      startSaver(currentFile, currentMap);
    }
  }

  private void broadcastAlreadyInCache(String url, String path)
  {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ALREADY_IN_CACHE);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(INTENT_EXTRA_FROM_URI, url);
    intent.putExtra(INTENT_EXTRA_TO_PATH, path);
    localBroadcast.sendBroadcast(intent);
  }

  /**
   * For example, a change at 5000 ms after a save at 4000 ms gives true. A later SAVED result sets
   * lastSaveTime past the change, which makes it false again.
   */
  private boolean hasChangedSinceSave() {
    return (lastChangeTime > lastSaveTime);
  }

  /**
   * The notification is ongoing, alerts only once and shows no timestamp. The builder is created
   * once and then reused.
   */
  private NotificationCompat.Builder getNotificationBuilder()
  {
    if (notificationBuilder == null)
      notificationBuilder =
        new NotificationCompat.Builder
          (getApplicationContext(), NOTIFICATION_CHANNEL_ID)
          .setContentTitle(getString(R.string.status_downloading))
          .setCategory(Notification.CATEGORY_SERVICE)
          .setSmallIcon(android.R.drawable.stat_sys_download)
          .setTicker("")
          .setOnlyAlertOnce(true)
          .setOngoing(true)
          .setShowWhen(false);
    return notificationBuilder;
  }

  /**
   * Takes the text after the last '/', and falls back to the last backslash only when no '/'
   * exists. For example, /data/a/b.mp3 gives b.mp3, and null gives the empty string.
   */
  private static String fileNameOf(String path)
  {
    String result = path;
    if (result != null)
    {
      int lastIndex = result.lastIndexOf('/');
      if (lastIndex < 0)
        lastIndex = result.lastIndexOf('\\');
      if (lastIndex >= 0)
        result = result.substring(lastIndex + 1);
    }
    else
      result = "";
    return result;
  }

  /**
   * status must not be null, since its name() is read.
   */
  final void broadcastStatusChange(String fromUri, CacheItem.Status status)
  {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_STATUS_CHANGE);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(INTENT_EXTRA_STATUS, status.name());
    intent.putExtra(INTENT_EXTRA_FILE, fromUri);
    localBroadcast.sendBroadcast(intent);
  }

  /**
   * Always sends currentMap, whatever filename is given, so startSaver registers currentMap under
   * that name.
   */
  final void saveCache(String filename)
  { startSaver(filename, currentMap); }

  /**
   * Like the other item setters, this does nothing when currentMap is null.
   */
  public final void setItemIndex(String uri, int index)
  {
    if (currentMap != null)
      currentMap.setIndex(uri, index);
  }

  public final void setItemIndex
    (String uri, int index, CacheItem.Status status)
  {
    if (currentMap != null)
      currentMap.setIndex(uri, index, status);
  }

  public final void setItemStatus(String uri, CacheItem.Status status)
  {
    if (currentMap != null)
      currentMap.setStatus(uri, status);
  }

  final void broadcastDownloaded(String fromUri, String filePath)
  {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_DOWNLOADED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(INTENT_EXTRA_FROM_URI, fromUri);
    intent.putExtra(INTENT_EXTRA_TO_PATH, filePath);
    localBroadcast.sendBroadcast(intent);
  }

  /**
   * With no registered map for newFile, a fresh empty map becomes current, is registered and is
   * filled by loadCache; the old map is dropped, not merged. With a registered map, that map takes
   * over the callbacks, absorbs the old one only when mergeAndDelete is set, and becomes current.
   * currentFile is updated last in both cases.
   */
  final void setCurrentFile
    (String newFile, boolean mergeAndDelete)
  {
    AudioCacheMap nextCache = lookup(newFile);
    if (nextCache == null)
    {
      currentMap =
        new AudioCacheMap(this.defaultCacheSize(), this.deleteCallback);
      currentMap.statusListener = this.mapStatusListener;
      register(newFile, currentMap);
      loadCache(newFile);
    }
    else
    {
      nextCache.deleteCallback = this.deleteCallback;
      nextCache.statusListener = this.mapStatusListener;
      if ((mergeAndDelete) &&
          (currentMap != null) &&
          (nextCache != currentMap))
        nextCache.mergeFrom(currentMap);
      currentMap = nextCache;
    }
    currentFile = newFile;
  }

  /**
   * Plain download: no forced refetch and no autoplay.
   */
  public final boolean download(String uri)
  {
    return download(uri, false, false, null);
  }

  /**
   * Returns true when the uri is already pending, already cached with its file present, or a
   * download was started. Returns false for a missing map, a null or empty uri, or no network. The
   * foreground notification is raised only when a download is started.
   */
  public final boolean download(
    String uri, boolean alwaysDownload,
    boolean autoplay,
    final PendingIntent autoPlayIntent)
  {
    boolean result = false;
    // A URI already in flight counts as success, and no second download starts.
    if (this.isPending(uri))
      result = true;
    else
    {
      // The do/while(false) lets each check leave with break and reach the single return.
      do
      {
        if ((currentMap == null) ||
            (uri == null) ||
            (uri.length() <= 0))
          break;
        // A cached entry is reused only if its file still exists on disk. Otherwise it is fetched
        // again, just as with alwaysDownload.
        if (!alwaysDownload &&
          currentMap.isCached(uri))
        {
          String path = currentMap.getPath(uri);
          if (new File(path).exists())
          {
            currentMap.setStatus(uri, CacheItem.Status.READY);
            broadcastAlreadyInCache(uri, path);
            result = true;
            break;
          }
        }
        // When offline, result stays false and the item's status is left unchanged.
        if (NetworkUtil.isOnline())
        {
          currentMap.setStatus(uri, CacheItem.Status.QUEUED);
          // Create the destination directory
          new File(currentMap.getDirectory()).mkdirs();
          // The download goes to a temp path made by the map. That path is recorded as the item's
          // path before the downloader starts.
          String dstFile =
            currentMap.createTempPath(uri);
          currentMap.setPath(uri, dstFile);
          result = true;
          Intent downloadIntent =
            new Intent(
              AudioCacheService.this,
              FileDownloader.class);
          downloadIntent.putExtra(
            INTENT_EXTRA_FROM_URI,
            uri);
          downloadIntent.putExtra(
            INTENT_EXTRA_TO_PATH,
            currentMap.getPath(uri));
          downloadIntent.putExtra(
            "com.Free.Natural.Sounds.Ringtones.Effects.Eagle.extra.ACCEPT_HEADER",
            "audio/*");
          downloadIntent.putExtra(
            INTENT_EXTRA_AUTOPLAY,
            autoplay);
          // Tags the download with the bundle file it was made for. A result that arrives after
          // currentFile has changed is then forwarded to AudioCacheUpdater.
          downloadIntent.putExtra(
            INTENT_EXTRA_AUDIO_CACHE_FILENAME,
            currentFile);
          downloadIntent.putExtra(
            "com.Free.Natural.Sounds.Ringtones.Effects.Eagle.extra.TIMESTAMP",
            System.currentTimeMillis());
          if (autoPlayIntent != null)
            downloadIntent.putExtra(
              INTENT_EXTRA_AUTOPLAY_INTENT, autoPlayIntent);
          downloadIntent.putExtra(
            INTENT_EXTRA_OVERWRITE,
            false);
          // Responses of type text/html are listed as unacceptable to the downloader.
          ArrayList<String> unacceptable = new ArrayList<>();
          unacceptable.add("text/html");
          downloadIntent.putStringArrayListExtra(
            "com.Free.Natural.Sounds.Ringtones.Effects.Eagle.extra.UNACCEPTABLE_MIME_TYPES",
            unacceptable);
          // Each started download raises activeDownloads by one. This is matched by one
          // onDownloadFinished call when its result arrives.
          showForeground(
            getNotificationBuilder().setContentText("").build());
          startService(downloadIntent);
          // Once marked pending, later calls for the same URI return early through isPending.
          addPending(uri);
        }
      } while (false);
    }
    return result;
  }

  public final String getCacheDirectory() {
    return (currentMap != null)
           ? currentMap.getDirectory()
           : "";
  }

  /**
   * A request for the file already loading is ignored, and one for the file being saved waits in
   * queuedFile until the saver's result. loadingFile is cleared again by the loader's LOADED,
   * CANCELLED and failure broadcasts.
   */
  final void loadCache(String bundleFile)
  {
    // Skip if this file is already being loaded
    if ((bundleFile != null) && (bundleFile.length() > 0) &&
        (!bundleFile.equals(loadingFile)))
    {
      // The saver receiver calls loadCache for the queued file on any of its SAVED, CANCELLED or
      // ERROR results.
      if (bundleFile.equals(savingFile))
      {
        queuedFile = bundleFile;
        return;
      }
      Intent intent =
        new Intent(AudioCacheService.this, AudioCacheLoader.class);
      intent.putExtra(INTENT_EXTRA_FILENAME, bundleFile);
      loadingFile = bundleFile;
      startService(intent);
      // The queue is cleared only when this file was the one waiting.
      if (bundleFile.equals(queuedFile))
        queuedFile = "";
    }
  }

  final void broadcastDeleted(String fromUri, String toPath)
  {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_DELETED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(INTENT_EXTRA_FROM_URI, fromUri);
    intent.putExtra(INTENT_EXTRA_TO_PATH, toPath);
    localBroadcast.sendBroadcast(intent);
  }

  public final void setItemFlag(String uri, boolean isLoaded)
  {
    if (currentMap != null)
      currentMap.setLoaded(
        uri,
        isLoaded);
  }

  /**
   * Sends an ERROR with an empty file and no message text.
   */
  final void broadcastError()
  {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(INTENT_EXTRA_FILE, "");
    localBroadcast.sendBroadcast(intent);
  }

  final void broadcastErrorMessage(String file, String message)
  {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(INTENT_EXTRA_ERROR_MESSAGE, message);
    intent.putExtra(INTENT_EXTRA_FILE, file);
    localBroadcast.sendBroadcast(intent);
  }

  /**
   * Returns true only when online and the URI is cached. The file is deleted in the background and
   * the outcome is reported later as DELETED or ERROR, so true does not mean the file is gone. A
   * cached entry with an empty path also returns true, with nothing changed.
   */
  public final boolean delete(String uri)
  {
    boolean result = false;
    do
    {
      if ((currentMap == null) ||
          (uri == null) ||
          (uri.length() <= 0))
        break;
      // Returns false when offline, before the map is consulted.
      if (!NetworkUtil.isOnline())
        break;
      if (currentMap.isCached(uri))
      {
        final String path = currentMap.getPath(uri);
        if (   (path != null)
            && (path.length() > 0))
        {
          if (new File(path).exists())
            new AsyncCacheTask(
              new AsyncCacheTask.TaskCallback() {
                @Override
                public void onResult(boolean success)
                {
                  if (success)
                  {
                    // Runs in the callback after the file delete, so the item is unloaded only
                    // when the deletion succeeded. It is then left with status READY.
                    currentMap.setLoaded(uri, false);
                    currentMap.setStatus
                      (uri, CacheItem.Status.READY);
                    broadcastDeleted
                      (uri, path);
                  }
                  else
                    broadcastErrorMessage
                      (uri, getString(R.string.unable_to_delete_file, path));
                }
              }).execute(path);
          else
          {
            // The file is already gone, so the entry is reset at once and no DELETED broadcast is
            // sent.
            currentMap.setLoaded(uri, false);
            currentMap.setStatus(uri, CacheItem.Status.READY);
          }
        }
        result = true;
      }
    } while (false);
    return result;
  }

  public final boolean isItemTracked(String uri)
  {
    return (currentMap != null)
           ? currentMap.isTracked(uri)
           : false;
  }

  /**
   * With no map, returns CacheItem.empty() rather than null.
   */
  public final CacheItem getItem(String uri) {
    return (currentMap != null)
           ? currentMap.getItem(uri)
           : CacheItem.empty();
  }

  public final boolean isItemCached(String uri) {
    return (currentMap != null)
           ? currentMap.isCached(uri)
           : false;
  }

  public final String getItemPath(String uri) {
    return (currentMap != null)
           ? currentMap.getPath(uri)
           : "";
  }

  public final String getItemFileName(String uri) {
    return (currentMap != null)
           ? currentMap.getFileName(uri)
           : "";
  }

  final void broadcastLoaded(String filename)
  {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_LOADED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(INTENT_EXTRA_FILENAME, filename);
    localBroadcast.sendBroadcast(intent);
  }

  final void broadcastCancelled(String filename)
  {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_CANCELLED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(INTENT_EXTRA_FILENAME, filename);
    localBroadcast.sendBroadcast(intent);
  }

  /**
   * Replaces the set with null once it empties, in line with the null checks in isPending and
   * addPending.
   */
  private void removePending(String url)
  {
    if (pendingUrls != null)
    {
      pendingUrls.remove(url);
      if (pendingUrls.isEmpty())
        pendingUrls = null;
    }
  }

  /**
   * For example, two started downloads give 2. The first end leaves 1 and keeps the notification;
   * the second reaches 0, saves if changed and calls stopForeground(true), which removes the
   * notification. Calls that would go below zero are clamped to 0.
   */
  private void onDownloadFinished() {
    activeDownloads--;
    if (activeDownloads <= 0)
    {
      activeDownloads = 0;
      saveIfChanged();
      stopForeground(true);
    }
  }

  private void addPending(String url) {
    if (pendingUrls == null)
      pendingUrls = new ArraySet<>();
    pendingUrls.add(url);
  }

  /**
   * A null url or a missing set gives false.
   */
  final boolean isPending(String url) {
    return (pendingUrls != null) &&
            (url != null) &&
            (pendingUrls.contains(url));
  }

  /**
   * Handles the downloader's results. A result counts when its bundle file is currentFile or when
   * the current map tracks its URI. For another bundle file, a finished download is also passed on
   * to AudioCacheUpdater.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      String bundleFile =
        intent.getStringExtra(INTENT_EXTRA_AUDIO_CACHE_FILENAME);
      // A missing bundle file counts as not current.
      boolean isCurrentFile = (bundleFile != null) && (bundleFile.equals(currentFile));
      // DOWNLOADING is tested by a separate if, apart from the else-if chain that begins at
      // DOWNLOADED. An action matches at most one of them.
      if ("com.Free.Natural.Sounds.Ringtones.Effects.Eagle.FileDownloader.broadcast.DOWNLOADING".equals(action))
      {
        String url =
          intent.getStringExtra(INTENT_EXTRA_FROM_URI);
        if ((url != null) && (url.length() > 0) &&
            (isCurrentFile || currentMap.isTracked(url)))
        {
          String toPath =
            intent.getStringExtra(INTENT_EXTRA_TO_PATH);
          currentMap.setStatus(url, CacheItem.Status.DOWNLOADING);
          // Adds the URI to pendingUrls even when download did not add it, such as a tracked URI
          // started for another bundle file.
          addPending(url);
          broadcastDownloading(url, toPath);
        }
      }
      if ("com.Free.Natural.Sounds.Ringtones.Effects.Eagle.FileDownloader.broadcast.DOWNLOADED".equals(action))
      {
        String url =
          intent.getStringExtra(INTENT_EXTRA_FROM_URI);
        if ((url != null) && (url.length() > 0))
        {
          if (isCurrentFile || currentMap.isTracked(url))
          {
            String toPath =
              intent.getStringExtra(INTENT_EXTRA_TO_PATH);
            // The loaded flag and DOWNLOADED status are set before the autoplay intent is sent.
            currentMap.setLoaded(url, true);
            currentMap.setStatus(url, CacheItem.Status.DOWNLOADED);
            boolean autoplay =
              intent.getBooleanExtra(INTENT_EXTRA_AUTOPLAY, false);
            if (autoplay)
            {
              PendingIntent autoplayIntent =
                intent.getParcelableExtra
                  (INTENT_EXTRA_AUTOPLAY_INTENT);
              if (autoplayIntent != null)
              {
                try { autoplayIntent.send(); }
                catch (PendingIntent.CanceledException ignore) { /* */ }
              }
            }
            // wasPending is read before removePending clears the entry. For the current file, the
            // download ends even if it was not pending.
            boolean wasPending = ((isCurrentFile) || (isPending(url)));
            removePending(url);
            broadcastDownloaded(url, toPath);
            if (wasPending)
              onDownloadFinished();
          }
          // AudioCacheUpdater answers through AudioCacheUpdaterReceiver, matched by URI.
          if (!isCurrentFile) // Even if the file isn't tracked
          {
            String toPath =
              intent.getStringExtra(INTENT_EXTRA_TO_PATH);
            scheduleSetDownloaded(bundleFile, url, toPath, intent);
          }
        }
      }
      else if ("com.Free.Natural.Sounds.Ringtones.Effects.Eagle.FileDownloader.broadcast.PROGRESS".equals(action))
      {
        String url =
          intent.getStringExtra(INTENT_EXTRA_FROM_URI);
        if ((url != null) && (url.length() > 0) &&
            (isCurrentFile || currentMap.isTracked(url)))
        {
          // Both counts default to 0 when the extras are absent and are cast to int for
          // setProgress.
          long progress = intent.getLongExtra("com.Free.Natural.Sounds.Ringtones.Effects.Eagle.extra.PROGRESS_BYTES", 0L);
          long maxFileSize = intent.getLongExtra("com.Free.Natural.Sounds.Ringtones.Effects.Eagle.extra.TOTAL_BYTES", 0L);
          String destinationFile =
            intent.getStringExtra(INTENT_EXTRA_TO_PATH);
          String title = (destinationFile != null)
                         ? fileNameOf(destinationFile)
                         : "";
          Notification notification =
            getNotificationBuilder()
              .setContentText(title)
              .setProgress(
                (int)maxFileSize,
                (int)progress,
                false)
              .build();
          // Posting under the foreground id updates that notification in place.
          notificationManager.notify(
            NOTIFICATION_DOWNLOADING,
            notification);
        }
      }
      else if ("com.Free.Natural.Sounds.Ringtones.Effects.Eagle.FileDownloader.broadcast.CANCELLED".equals(action))
      {
        String url =
          intent.getStringExtra(INTENT_EXTRA_FROM_URI);
        if ((url != null) && (url.length() > 0) &&
            (isCurrentFile || currentMap.isTracked(url)))
        {
          currentMap.setStatus(url, CacheItem.Status.CANCELLED);
          // The download count ends only when the download belonged to the current file or was
          // pending here.
          if ((isCurrentFile) || (isPending(url)))
          {
            removePending(url);
            onDownloadFinished();
          }
        }
      }
      else if ("com.Free.Natural.Sounds.Ringtones.Effects.Eagle.FileDownloader.broadcast.ERROR".equals(action))
      {
        String url =
          intent.getStringExtra(INTENT_EXTRA_FROM_URI);
        if ((url != null) && (url.length() > 0) &&
            (isCurrentFile || currentMap.isTracked(url)))
        {
          currentMap.setStatus(url, CacheItem.Status.ERROR);
          String message =
            intent.getStringExtra(INTENT_EXTRA_ERROR_MESSAGE);
          // With text, the error goes out through the inner one-argument broadcastErrorMessage,
          // which sets no file extra. Without text, broadcastError sends an empty file.
          if ((message != null) && (message.length() > 0))
            broadcastErrorMessage(message);
          else
            broadcastError();
          if ((isCurrentFile) || (isPending(url)))
          {
            removePending(url);
            onDownloadFinished();
          }
        }
      }
    }

    private void broadcastDownloading(String url, String destinationFile) {
      Intent intent = new Intent();
      intent.setAction(BROADCAST_DOWNLOADING);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(INTENT_EXTRA_FROM_URI, url);
      intent.putExtra(INTENT_EXTRA_TO_PATH, destinationFile);
      localBroadcast.sendBroadcast(intent);
    }

    /**
     * Takes precedence over the outer two-argument method only by its argument count, and sets the
     * message alone.
     */
    private void broadcastErrorMessage(String message)
    {
      Intent intent = new Intent();
      intent.setAction(BROADCAST_ERROR);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(INTENT_EXTRA_ERROR_MESSAGE, message);
      localBroadcast.sendBroadcast(intent);
    }
  }

  // Receives the results of AudioCacheLoader.
  public class AudioCacheLoaderReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.Free.Natural.Sounds.Ringtones.Effects.Eagle.AudioCacheLoader.broadcast.LOADED".equals(action))
      {
        String filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
        if ((filename != null) && filename.length() > 0)
        {
          // A merge result is folded into currentMap whatever currentFile is. loadingFile is left
          // unchanged on this path.
          if (intent.getBooleanExtra(INTENT_EXTRA_MERGE_AND_DELETE, false))
          {
            if (mergeCache(filename))
            {
              lastChangeTime = System.currentTimeMillis();
              broadcastLoaded(filename);
            }
          }
          else if (filename.equals(currentFile))
          {
            // Looks up the registry entry for the file again and makes it current, merging the
            // previous current map into it when the entry is a different map.
            setCurrentFile(filename, true);
            if (filename.equals(queuedFile))
              queuedFile = "";
            // Stamping lastChangeTime marks the loaded map as unsaved, so the next save-if-changed
            // writes it.
            lastChangeTime = System.currentTimeMillis();
            broadcastLoaded(filename);
            loadingFile = "";
          }
        }
      }
      else if ("com.Free.Natural.Sounds.Ringtones.Effects.Eagle.AudioCacheLoader.broadcast.CANCELLED".equals(action))
      {
        String filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
        if ((filename != null) &&
            (filename.equals(loadingFile)))
        {
          broadcastCancelled(filename);
          loadingFile = "";
        }
      }
      else if ("com.Free.Natural.Sounds.Ringtones.Effects.Eagle.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
      {
        String filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
        // For a merge request, a missing file is only recorded as not found, and nothing is
        // broadcast.
        if (intent.getBooleanExtra(INTENT_EXTRA_MERGE_AND_DELETE, false))
          markNotFound(AudioCacheService.this, filename);
        else if ((filename != null) &&
            (filename.equals(loadingFile)))
        {
          broadcastError();
          loadingFile = "";
        }
      }
      else if ("com.Free.Natural.Sounds.Ringtones.Effects.Eagle.AudioCacheLoader.broadcast.ERROR".equals(action))
      {
        String filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
        // Errors on merge requests produce no broadcast and leave loadingFile unchanged.
        if (!intent.getBooleanExtra(INTENT_EXTRA_MERGE_AND_DELETE, false))
        {
          if ((filename != null) &&
              (filename.equals(loadingFile)))
          {
            broadcastError();
            loadingFile = "";
          }
        }
      }
    }
  }

  /**
   * Handles the saver's results for savingFile only. Each of SAVED, CANCELLED and ERROR clears
   * savingFile and starts any load that waited behind the save.
   */
  public class AudioCacheSaverReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.Free.Natural.Sounds.Ringtones.Effects.Eagle.AudioCacheSaver.broadcast.SAVED".equals(action))
      {
        String filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
        if ((filename != null) &&
            (filename.equals(savingFile)))
        {
          // Only SAVED moves lastSaveTime, so after a cancel or error hasChangedSinceSave stays
          // true and the next check saves again.
          lastSaveTime = System.currentTimeMillis();
          broadcastSaved(filename);
          // savingFile is cleared before loadCache runs, so the queued load is not parked in
          // queuedFile again.
          savingFile = "";
          if ((queuedFile != null) && (queuedFile.length() > 0))
          {
            loadCache(queuedFile);
            queuedFile = "";
          }
        }
      }
      else if ("com.Free.Natural.Sounds.Ringtones.Effects.Eagle.AudioCacheSaver.broadcast.CANCELLED".equals(action))
      {
        String filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
        if ((filename != null) &&
            (filename.equals(savingFile)))
        {
          broadcastCancelled(filename);
          savingFile = "";
          if ((queuedFile != null) && (queuedFile.length() > 0))
          {
            loadCache(queuedFile);
            queuedFile = "";
          }
        }
      }
      else if ("com.Free.Natural.Sounds.Ringtones.Effects.Eagle.AudioCacheSaver.broadcast.ERROR".equals(action))
      {
        String filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
        if ((filename != null) &&
            (filename.equals(savingFile)))
        {
          broadcastError();
          savingFile = "";
          if ((queuedFile != null) && (queuedFile.length() > 0))
          {
            loadCache(queuedFile);
            queuedFile = "";
          }
        }
      }
    }

    private void broadcastSaved(String filename)
    {
      Intent intent = new Intent();
      intent.setAction(BROADCAST_SAVED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(INTENT_EXTRA_FILENAME, filename);
      localBroadcast.sendBroadcast(intent);
    }

    private void broadcastCancelled(String filename)
    {
      Intent intent = new Intent();
      intent.setAction(BROADCAST_CANCELLED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(INTENT_EXTRA_FILENAME, filename);
      localBroadcast.sendBroadcast(intent);
    }

    private void broadcastError()
    {
      Intent intent = new Intent();
      intent.setAction(BROADCAST_ERROR);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(INTENT_EXTRA_FILE, "");
      localBroadcast.sendBroadcast(intent);
    }
  }

  /**
   * Handles AudioCacheUpdater's results for downloads forwarded by scheduleSetDownloaded. Results
   * are matched by URI in pendingUrls, not by bundle file.
   */
  public class AudioCacheUpdaterReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.Free.Natural.Sounds.Ringtones.Effects.Eagle.AudioCacheUpdater.broadcast.SAVED".equals(action))
      {
        String url = intent.getStringExtra(INTENT_EXTRA_KEY);
        if ((   (url != null))
             && (url.length() > 0))
        {
          String toPath =
            intent.getStringExtra(
              INTENT_EXTRA_PATH);
          boolean autoplay =
            intent.getBooleanExtra(INTENT_EXTRA_AUTOPLAY, false);
          // Autoplay fires only after the updater reports the item saved into its bundle file.
          if (autoplay)
          {
            PendingIntent autoplayIntent =
              intent.getParcelableExtra
                (INTENT_EXTRA_AUTOPLAY_INTENT);
            if (autoplayIntent != null)
            {
              try { autoplayIntent.send(); }
              catch (PendingIntent.CanceledException ignore) { /* */ }
            }
          }
          // DOWNLOADED is broadcast either way, but only a pending URI also ends its download
          // count.
          if (isPending(url))
          {
            removePending(url);
            broadcastDownloaded(url, toPath);
            onDownloadFinished();
          }
          else
            broadcastDownloaded(url, toPath);
        }
      }
      else if ("com.Free.Natural.Sounds.Ringtones.Effects.Eagle.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
      {
        String url = intent.getStringExtra(INTENT_EXTRA_KEY);
        if ((url != null) && (url.length() > 0))
        {
          if (isPending(url))
          {
            removePending(url);
            onDownloadFinished();
          }
        }
      }
      else if ("com.Free.Natural.Sounds.Ringtones.Effects.Eagle.AudioCacheUpdater.broadcast.ERROR".equals(action))
      {
        String url = intent.getStringExtra(INTENT_EXTRA_KEY);
        if ((url != null) && (url.length() > 0))
        {
          if (isPending(url))
          {
            removePending(url);
            onDownloadFinished();
          }
        }
      }
    }
  }

  /**
   * Handles one action per start. The intent and its action must be non-null, since action.equals
   * is called directly. START_NOT_STICKY means the system does not recreate the service just to
   * redeliver nothing after killing it.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    String action = intent.getAction();
    if (action.equals("com.Free.Natural.Sounds.Ringtones.Effects.Eagle.AudioCache.action.START"))
    {
      // Nothing to do
    }
    else if (action.equals("com.Free.Natural.Sounds.Ringtones.Effects.Eagle.AudioCache.action.SAVE_CACHE"))
    {
      String filename =
        intent.getStringExtra(INTENT_EXTRA_FILENAME);
      // An empty name falls back to currentFile. If that is empty too, startSaver ignores the
      // request.
      if ((filename == null) || (filename.length() == 0))
      {
        if ((currentFile != null) && (currentFile.length() > 0))
          filename = currentFile;
      }
      boolean onlyIfChanged =
        intent.getBooleanExtra(INTENT_EXTRA_ONLY_IF_CHANGED, false);
      if (!onlyIfChanged || hasChangedSinceSave())
        saveCache(filename);
    }
    else if (action.equals("com.Free.Natural.Sounds.Ringtones.Effects.Eagle.AudioCache.action.LOAD_CACHE"))
    {
      String filename =
        intent.getStringExtra(INTENT_EXTRA_FILENAME);
      if ((filename == null) || (filename.length() == 0))
      {
        if ((currentFile != null) && (currentFile.length() > 0))
          filename = currentFile;
      }
      // A name that is still empty is ignored inside loadCache.
      loadCache(filename);
    }
    else if (action.equals("com.Free.Natural.Sounds.Ringtones.Effects.Eagle.AudioCache.action.SET_ITEM"))
    {
      // Nothing to do
    }
    else if ((action.equals("com.Free.Natural.Sounds.Ringtones.Effects.Eagle.AudioCache.action.DOWNLOAD")))
    {
      // The OVERWRITE extra is read as alwaysDownload.
      download(
        intent.getStringExtra(INTENT_EXTRA_FROM_URI),
        intent.getBooleanExtra(INTENT_EXTRA_OVERWRITE, false),
        intent.getBooleanExtra(INTENT_EXTRA_AUTOPLAY, false),
        intent.getParcelableExtra(INTENT_EXTRA_AUTOPLAY_INTENT));
    }
    else if (action.equals("com.Free.Natural.Sounds.Ringtones.Effects.Eagle.AudioCache.action.DELETE"))
    {
      delete(intent.getStringExtra(INTENT_EXTRA_FROM_URI));
    }
    return START_NOT_STICKY;
  }

  /**
   * Registers each of the four receivers once, guarded by its null field, and resets savingFile
   * and loadingFile with them.
   */
  @Override
  public void onCreate()
  {
    super.onCreate();
    this.localBroadcast = LocalBroadcastManager.getInstance(this);
    notificationManager =
      (NotificationManager)getSystemService(
        Context.NOTIFICATION_SERVICE);
    // Notification channels exist from Android O on. This one has low importance, with no lights,
    // vibration, badge or lock-screen display.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
    {
      NotificationChannel channel =
        new NotificationChannel
          (NOTIFICATION_CHANNEL_ID,
            getString(R.string.audio_manager_notification_channel),
            NotificationManager.IMPORTANCE_LOW);
      channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
      channel.setShowBadge(false);
      channel.enableLights(false);
      channel.enableVibration(false);
      notificationManager.createNotificationChannel(channel);
    }
    // A null map or the shared DEFAULT is replaced with a fresh map before the listener is
    // attached.
    if ((currentMap == null) ||
        (currentMap == AudioCacheMap.DEFAULT))
      currentMap = new AudioCacheMap(defaultCacheSize(), deleteCallback);
    currentMap.statusListener = this.mapStatusListener;
    if (downloaderReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.Free.Natural.Sounds.Ringtones.Effects.Eagle.FileDownloader.broadcast.DOWNLOADED");
      filter.addAction("com.Free.Natural.Sounds.Ringtones.Effects.Eagle.FileDownloader.broadcast.DOWNLOADING");
      filter.addAction("com.Free.Natural.Sounds.Ringtones.Effects.Eagle.FileDownloader.broadcast.PROGRESS");
      filter.addAction("com.Free.Natural.Sounds.Ringtones.Effects.Eagle.FileDownloader.broadcast.CANCELLED");
      filter.addAction("com.Free.Natural.Sounds.Ringtones.Effects.Eagle.FileDownloader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      downloaderReceiver =
        new FileDownloaderReceiver();
      if (downloaderReceiver != null)
      {
        localBroadcast.registerReceiver(downloaderReceiver, filter);
      }
    }
    if (saverReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.Free.Natural.Sounds.Ringtones.Effects.Eagle.AudioCacheSaver.broadcast.SAVED");
      filter.addAction("com.Free.Natural.Sounds.Ringtones.Effects.Eagle.AudioCacheSaver.broadcast.CANCELLED");
      filter.addAction("com.Free.Natural.Sounds.Ringtones.Effects.Eagle.AudioCacheSaver.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      saverReceiver =
        new AudioCacheSaverReceiver();
      if (saverReceiver != null)
        localBroadcast.registerReceiver(saverReceiver, filter);
      savingFile = "";
    }
    if (loaderReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.Free.Natural.Sounds.Ringtones.Effects.Eagle.AudioCacheLoader.broadcast.LOADED");
      filter.addAction("com.Free.Natural.Sounds.Ringtones.Effects.Eagle.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
      filter.addAction("com.Free.Natural.Sounds.Ringtones.Effects.Eagle.AudioCacheLoader.broadcast.CANCELLED");
      filter.addAction("com.Free.Natural.Sounds.Ringtones.Effects.Eagle.AudioCacheLoader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      loaderReceiver =
        new AudioCacheLoaderReceiver();
      if (loaderReceiver != null)
        localBroadcast.registerReceiver(loaderReceiver, filter);
      loadingFile = "";
    }
    if (updaterReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.Free.Natural.Sounds.Ringtones.Effects.Eagle.AudioCacheUpdater.broadcast.SAVED");
      filter.addAction("com.Free.Natural.Sounds.Ringtones.Effects.Eagle.AudioCacheUpdater.broadcast.CANCELLED");
      filter.addAction("com.Free.Natural.Sounds.Ringtones.Effects.Eagle.AudioCacheUpdater.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      updaterReceiver =
        new AudioCacheUpdaterReceiver();
      if (updaterReceiver != null)
        localBroadcast.registerReceiver(updaterReceiver, filter);
    }
  }

  @Override
  public void onTaskRemoved(Intent rootIntent)
  {
    super.onTaskRemoved(rootIntent);
  }

  @Override
  public boolean onUnbind(Intent intent) {
    // true: onRebind() is called if new clients bind later.
    return true;
  }

  @Override
  public IBinder onBind(Intent intent)
  {
    // Return the local binder interface.
    return new ServiceBinder<AudioCacheService>(this);
  }

  /**
   * Receivers are removed before the final save, so no saver or loader result reaches this
   * instance after that. saveIfChanged starts AudioCacheSaver as its own service and registers the
   * map under currentFile first. The map's callbacks are then detached and currentMap cleared,
   * after which the query methods return their fallbacks.
   */
  @Override
  public void onDestroy()
  {
    if (downloaderReceiver != null)
    {
      localBroadcast.unregisterReceiver(downloaderReceiver);
      downloaderReceiver = null;
    }
    if (saverReceiver != null)
    {
      localBroadcast.unregisterReceiver(saverReceiver);
      saverReceiver = null;
      savingFile = "";
    }
    if (loaderReceiver != null)
    {
      localBroadcast.unregisterReceiver(loaderReceiver);
      loaderReceiver = null;
      loadingFile = "";
    }
    if (updaterReceiver != null)
    {
      localBroadcast.unregisterReceiver(updaterReceiver);
      updaterReceiver = null;
    }
    saveIfChanged();
    if (currentMap != null)
    {
      currentMap.statusListener = null;
      currentMap.deleteCallback = null;
    }
    currentMap = null;
    super.onDestroy();
  }

  @Override
  public void onLowMemory() { super.onLowMemory(); }
}
