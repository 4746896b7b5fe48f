/*
 * Deletes the given paths on AsyncTask's background thread and hands one combined result to the
 * callback on the main thread.
 */
package com.velvino.lguandrarsptioffln;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread, then reports on the main thread whether all of them went.
 */
final class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    interface Callback {
        void onDeleted(boolean result);
    }

    private final Callback callback;

    FileDeleteTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        for (String path : paths) {
            // &= does not short-circuit, so every path is tried even after a failure; with no
            // paths the result is true.
            deleted &= new File(path).delete();
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        callback.onDeleted(deleted);
    }
}
