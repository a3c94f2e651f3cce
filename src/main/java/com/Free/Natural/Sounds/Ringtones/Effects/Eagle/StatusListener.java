/*
 * Callback interface that receives an item's URI and its new cache status on every change.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Eagle;

/**
 * Told of every status change of an item in an AudioCacheMap.
 */
public interface StatusListener
{
  void onStatusChanged(String fromUri, CacheItem.Status newStatus);
}
