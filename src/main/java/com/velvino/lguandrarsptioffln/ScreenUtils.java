/*
 * Two stateless lookups through the given Context: a boolean setting from the default shared
 * preferences, and the display width.
 */
package com.velvino.lguandrarsptioffln;

import android.content.Context;
import android.support.v7.preference.PreferenceManager;

/**
 * Screen helpers for the column grid: the column adjustment setting and the display width.
 */
final class ScreenUtils {
    private ScreenUtils() {
    }

    /**
     * The app's default shared preference "column_adjust"; off unless set.
     */
    static boolean isColumnAdjustEnabled(Context context) {
        // Returns false when the key is missing; a value stored under the key with another type
        // makes getBoolean throw ClassCastException.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("column_adjust", false);
    }

    /**
     * The display's width in pixels.
     */
    static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
