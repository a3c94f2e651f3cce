/*
 * PlaylistManager stores these names as strings and turns them back with valueOf, so renaming a
 * constant makes values stored earlier unreadable.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Eagle;

/**
 * The playlist manager's status, kept in its preferences under its name.
 */
public enum LoadStatus
{
  UNKNOWN,
  LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
  EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
  SAVING, SAVED, ERROR_SAVING
}
