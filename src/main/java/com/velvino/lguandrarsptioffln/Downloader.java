/*
 * Runs each download on a new thread and streams the URL into a file in the app's files directory,
 * named from the URL's hash. The outcome is posted to the main looper, where the callback gets
 * onError for any failure and then always onResult. One volatile cancelled flag is shared by every
 * download of a Downloader and is checked before connecting and after each buffer read.
 */
package com.velvino.lguandrarsptioffln;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches URLs over HTTP into the app's files, each on a thread of its own, and reports on the
 * main thread.
 */
final class Downloader {
    static final int ERROR_IO = -1;
    static final int ERROR_CANCELLED = -2;
    static final int ERROR_HTTP_STATUS = -3;

    /**
     * A failure goes to onError with one of the codes above before the result, which then has no
     * path.
     */
    interface Callback {
        void onResult(AudioItemResult result);

        void onError(String url, int code);
    }

    private final Context context;
    /**
     * Bound to the main looper, so the posted callbacks run on the main thread whichever thread
     * calls download.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean cancelled;

    Downloader(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Downloads that have not finished end as cancelled.
     */
    void cancel() {
        // The flag is never cleared, so every download started later on this Downloader also ends
        // with ERROR_CANCELLED.
        cancelled = true;
    }

    void download(final String url, final Callback callback) {
        new Thread("Downloader") {
            @Override
            public void run() {
                final AudioItemResult result = new AudioItemResult();
                result.url = url;
                // The same URL always maps to the same file. For example, a hashCode of 255 gives
                // download-ff, and a negative hash gives eight hex digits.
                File file = new File(context.getFilesDir(), "download-" + Integer.toHexString(url.hashCode()));
                int error = 0;
                try {
                    error = fetch(url, file);
                } catch (IOException e) {
                    error = ERROR_IO;
                }
                // On any nonzero code the partly written file is deleted and result.path is not
                // set.
                if (error == 0)
                    result.path = file.getPath();
                else
                    file.delete();
                final int code = error;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (code != 0)
                            callback.onError(url, code);
                        callback.onResult(result);
                    }
                });
            }
        }.start();
    }

    private int fetch(String url, File file) throws IOException {
        if (cancelled)
            return ERROR_CANCELLED;
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (connection.getResponseCode() >= 400)
                return ERROR_HTTP_STATUS;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                // A read of 0 or -1 ends the loop. Cancellation is checked after each read, before
                // its bytes are written.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    if (cancelled)
                        return ERROR_CANCELLED;
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
                in.close();
            }
            return 0;
        } finally {
            connection.disconnect();
        }
    }
}
