/*
 * Declares the operations a bound client can run on the audio cache, all keyed by a sound's uri:
 * starting a download or a deletion, updating an item's index, status or loaded flag, and asking
 * for its item, tracked or cached state, path and file name.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Eagle;

import android.app.PendingIntent;

/**
 * What bound clients of AudioCacheService may call, through ServiceBinder.getService().
 */
public interface AudioCacheApi
{
  boolean download(String uri);

  boolean download(String uri, boolean alwaysDownload, boolean autoplay, PendingIntent autoPlayIntent);

  boolean delete(String uri);

  String getCacheDirectory();

  void setItemIndex(String uri, int index);

  void setItemIndex(String uri, int index, CacheItem.Status status);

  void setItemStatus(String uri, CacheItem.Status status);

  void setItemFlag(String uri, boolean isLoaded);

  CacheItem getItem(String uri);

  boolean isItemTracked(String uri);

  boolean isItemCached(String uri);

  String getItemPath(String uri);

  String getItemFileName(String uri);
}
