/*
 * Each job has its own running, done and error constants, and load and expand also have a
 * cancelled one, so a status alone tells which job ended and how.
 */
package com.obtano.harishverma;

/**
 * Where a playlist manager is with its load, expand or save job; the managers persist it by name.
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
