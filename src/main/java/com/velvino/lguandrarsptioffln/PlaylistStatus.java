/*
 * Lists the states of the load, expand and save steps, grouped by step, each with its running
 * value followed by its ends.
 */
package com.velvino.lguandrarsptioffln;

/**
 * What the playlist managers are doing or last did. Stored by name in shared preferences.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
