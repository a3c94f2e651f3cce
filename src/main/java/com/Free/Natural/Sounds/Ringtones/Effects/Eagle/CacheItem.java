/*
 * A mutable record that AudioCacheMap holds per uri. Its fields are written directly, and its
 * defaults describe a sound that is not tracked.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Eagle;

/**
 * One cached sound: its index in the app's lists, its status, the path of its file and whether
 * that file is loaded.
 */
public class CacheItem
{
  public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

  /**
   * Stays -1 until an index is set.
   */
  public int index = -1;
  public Status status = Status.READY;
  public String path = "";
  public boolean loaded;

  /**
   * The item of a uri that the cache does not track.
   */
  public static CacheItem empty()
  {
    return new CacheItem();
  }
}
