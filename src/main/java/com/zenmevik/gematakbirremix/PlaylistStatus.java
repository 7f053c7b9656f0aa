/*
 * Holds the states of loading, expanding and saving a playlist and how each ends. Since names are
 * stored, renaming a constant orphans saved values.
 */
package com.zenmevik.gematakbirremix;

/**
 * What the playlist manager is doing, or did last. Stored by name in its preferences file.
 */
enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    EXPANDING,
    EXPANDED,
    SAVING,
    SAVED,
    CANCELLED_LOADING,
    CANCELLED_EXPANDING,
    ERROR_LOADING,
    ERROR_EXPANDING,
    ERROR_SAVING
}
