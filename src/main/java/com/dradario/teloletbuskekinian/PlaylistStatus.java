package com.dradario.teloletbuskekinian;

/**
 * Where a playlist manager is with its playlist. The names are stored in preferences, so they
 * keep their spelling.
 */
enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    EXPANDING,
    SAVING,
    SAVED,
    STALE,
    FRESH,
    NOT_FOUND,
    ERROR_LOADING,
    ERROR_SAVING,
    ERROR_EXPANDING,
    CANCELLED_LOADING,
    CANCELLED_EXPANDING,
    EXPANDED
}
