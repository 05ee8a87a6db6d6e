/*
 * Lists the states of a playlist manager. Since the names are read back with valueOf, renaming or
 * removing a constant makes stored values fail to load.
 */
package com.mp3.master.kicau.burung.lengkap;

/**
 * Status of a playlist manager. The names are stored in SharedPreferences and read back with valueOf.
 */
public enum PlaylistStatus {
  UNKNOWN,
  LOADING,
  FRESH,
  STALE,
  NOT_FOUND,
  ERROR_LOADING,
  CANCELLED_LOADING,
  EXPANDING,
  EXPANDED,
  ERROR_EXPANDING,
  CANCELLED_EXPANDING,
  SAVING,
  SAVED,
  ERROR_SAVING
}
