/*
 * A single static check of the external storage state, in which any state but MEDIA_MOUNTED,
 * read-only included, counts as unavailable.
 */
package com.velvino.lguandrarsptioffln;

import android.os.Environment;

/**
 * The audio cache directory lies on the external storage.
 */
final class StorageHelper {
    private StorageHelper() {
    }

    /**
     * True when the external storage is mounted for reading and writing.
     */
    static boolean isAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
