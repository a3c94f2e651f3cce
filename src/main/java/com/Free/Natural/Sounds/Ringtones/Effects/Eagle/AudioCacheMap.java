/*
 * Keeps the cache's per-uri state in a LinkedHashMap in access order, so each get or put of a uri
 * moves it to the most recent end and eviction removes the least recently touched one. item
 * creates a missing entry for every setter, so setting any field of an unknown uri starts tracking
 * it. write produces the line format that read parses, which lets AudioCacheSaver and
 * AudioCacheLoader persist and restore a map together with its order.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Eagle;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Maps the uri of each sound to its CacheItem. It holds at most its size of entries: past that,
 * the least recently used entry is dropped and its file deleted, and deleteCallback is told the
 * outcome. statusListener is told of every status change. The methods are synchronized, since the
 * cache services read and write a map on their worker threads.
 *
 * A bundle file holds one line per entry, least recently used first: index, status, loaded flag,
 * path and uri, separated by tabs.
 */
public class AudioCacheMap
{
  public interface DeleteCallback
  {
    void onDeleted(String fromUri, String toPath, boolean success);
  }

  /**
   * Built with no delete callback, so its evictions delete files without telling anyone.
   */
  public static final AudioCacheMap DEFAULT =
    new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);

  DeleteCallback deleteCallback;
  StatusListener statusListener;
  private final int size;
  private final LinkedHashMap<String, CacheItem> items;

  public AudioCacheMap(int size, DeleteCallback deleteCallback)
  {
    this.size = size;
    this.deleteCallback = deleteCallback;
    this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
      @Override
      protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest)
      {
        // Runs after each put, with the new entry already counted. With a size of 3, putting a
        // fourth uri gives size() 4, so the eldest entry is removed and its file deleted.
        if (size() <= AudioCacheMap.this.size)
          return false;
        String path = eldest.getValue().path;
        File file = new File(path);
        // An empty path, or a file that is already gone, still drops the entry, but nothing is
        // deleted and the callback is not called.
        if (!path.isEmpty() && file.exists())
        {
          boolean success = file.delete();
          DeleteCallback callback = AudioCacheMap.this.deleteCallback;
          if (callback != null)
            callback.onDeleted(eldest.getKey(), path, success);
        }
        return true;
      }
    };
  }

  /**
   * Not synchronized itself: callers hold this map's lock, except read, which fills a map that no
   * other thread has yet. The get refreshes an existing uri's recency, and the put of a new one
   * may evict the eldest.
   */
  private CacheItem item(String uri)
  {
    CacheItem item = items.get(uri);
    if (item == null)
    {
      item = new CacheItem();
      items.put(uri, item);
    }
    return item;
  }

  public synchronized void setIndex(String uri, int index)
  {
    item(uri).index = index;
  }

  public synchronized void setIndex(String uri, int index, CacheItem.Status status)
  {
    setIndex(uri, index);
    setStatus(uri, status);
  }

  public synchronized void setStatus(String uri, CacheItem.Status status)
  {
    item(uri).status = status;
    if (statusListener != null)
      statusListener.onStatusChanged(uri, status);
  }

  public synchronized void setPath(String uri, String path)
  {
    // Null is stored as an empty path, so path is never null and isCached can test it with
    // isEmpty.
    item(uri).path = (path != null) ? path : "";
  }

  public synchronized void setLoaded(String uri, boolean loaded)
  {
    item(uri).loaded = loaded;
  }

  public synchronized boolean isTracked(String uri)
  {
    // containsKey is not an access in an access-ordered LinkedHashMap, so this check leaves the
    // eviction order as it was.
    return items.containsKey(uri);
  }

  /**
   * True when the uri's file is loaded and has a path; whether the file still exists is for the
   * caller to check.
   */
  public synchronized boolean isCached(String uri)
  {
    CacheItem item = items.get(uri);
    return (item != null) && item.loaded && !item.path.isEmpty();
  }

  public synchronized CacheItem getItem(String uri)
  {
    CacheItem item = items.get(uri);
    // A fresh empty item stands in for an untracked uri and is not added, so writing to its fields
    // changes nothing here. The get also refreshes a tracked uri's recency.
    return (item != null) ? item : CacheItem.empty();
  }

  public synchronized String getPath(String uri)
  {
    return getItem(uri).path;
  }

  public String getFileName(String uri)
  {
    return new File(getPath(uri)).getName();
  }

  /**
   * The folder "audio" in java.io.tmpdir, which Android sets to the app's cache directory.
   */
  public String getDirectory()
  {
    return new File(System.getProperty("java.io.tmpdir"), "audio").getPath();
  }

  /**
   * A path in the cache directory that no file has yet, ending in the uri's file extension.
   */
  public String createTempPath(String uri)
  {
    // For a uri ending in /eagle.mp3?v=2, the query is cut off, the last segment is eagle.mp3, and
    // the extension is .mp3. A last segment without a dot gives no extension.
    String name = uri.replaceFirst("[?#].*", "");
    name = name.substring(name.lastIndexOf('/') + 1);
    int dot = name.lastIndexOf('.');
    String extension = (dot >= 0) ? name.substring(dot) : "";
    File file;
    do
      file = new File(getDirectory(), UUID.randomUUID() + extension);
    while (file.exists());
    return file.getPath();
  }

  /**
   * Copies of the other map's entries replace this map's entries for the same uris, or join them.
   */
  public synchronized void mergeFrom(AudioCacheMap other)
  {
    // Holding the other map's lock keeps its entries from changing during the copy. Each copied
    // uri moves to this map's most recent end in the other map's order, and new ones past the size
    // evict this map's eldest.
    synchronized (other)
    {
      for (Map.Entry<String, CacheItem> entry : other.items.entrySet())
      {
        CacheItem item = item(entry.getKey());
        item.index = entry.getValue().index;
        item.status = entry.getValue().status;
        item.loaded = entry.getValue().loaded;
        item.path = entry.getValue().path;
      }
    }
  }

  public synchronized void write(OutputStream stream) throws IOException
  {
    Writer writer = new OutputStreamWriter(stream, StandardCharsets.UTF_8);
    for (Map.Entry<String, CacheItem> entry : items.entrySet())
    {
      CacheItem item = entry.getValue();
      // Entries come out in access order, least recent first, so read re-inserting them line by
      // line restores that order.
      writer.write(item.index + "\t" + item.status + "\t" + item.loaded + "\t" + item.path + "\t"
                   + entry.getKey() + "\n");
    }
    // Flushed but not closed, because closing the writer would close the caller's stream;
    // AudioCacheSaver closes it itself.
    writer.flush();
  }

  /**
   * Reads a bundle file of the app's files into a new map. A missing file throws
   * FileNotFoundException, and a line that is not an entry throws IOException.
   */
  public static AudioCacheMap read(Context context, String bundleFile) throws IOException
  {
    // Built with the default size, so a file with more lines than that evicts its earliest entries
    // during reading and deletes their files.
    AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
    try (InputStream stream = context.openFileInput(bundleFile))
    {
      BufferedReader reader =
        new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
      String line;
      while ((line = reader.readLine()) != null)
      {
        String[] fields = line.split("\t", 5);
        if (fields.length < 5)
          throw new IOException("Not a cache entry: " + line);
        CacheItem item = map.item(fields[4]);
        item.index = Integer.parseInt(fields[0]);
        item.status = CacheItem.Status.valueOf(fields[1]);
        item.loaded = Boolean.parseBoolean(fields[2]);
        item.path = fields[3];
      }
    }
    catch (IllegalArgumentException e)
    {
      // The NumberFormatException from parseInt and the exception from valueOf are both
      // IllegalArgumentExceptions, so a bad index or status reaches the caller as an IOException.
      throw new IOException("Not a cache bundle: " + bundleFile, e);
    }
    return map;
  }
}
