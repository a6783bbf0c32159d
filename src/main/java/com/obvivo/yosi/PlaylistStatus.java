/*
 * Each of load, expand and save has an in-progress value and its outcomes, with UNKNOWN before any
 * of them.
 */
package com.obvivo.yosi;

/** What the playlist service last did with the playlist; persisted by its name. */
enum PlaylistStatus {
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
