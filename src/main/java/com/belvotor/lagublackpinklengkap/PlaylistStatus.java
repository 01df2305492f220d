package com.belvotor.lagublackpinklengkap;

/**
 * Status of the playlist manager. The manager persists the name of the current status in its
 * shared preferences and sends it with its broadcasts.
 */
public enum PlaylistStatus {
  UNKNOWN,
  LOADING,
  EXPANDING,
  SAVING,
  SAVED,
  EXPANDED,
  // Loaded playlist is not older than the maximum age
  FRESH,
  // Loaded playlist is older than the maximum age and was discarded
  STALE,
  NOT_FOUND,
  ERROR_LOADING,
  ERROR_EXPANDING,
  ERROR_SAVING,
  CANCELLED_LOADING,
  CANCELLED_EXPANDING
}
