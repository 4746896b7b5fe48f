/*
 * An IntentService that works through download requests one at a time on its worker thread. For
 * each request it checks for cancellation, connects with an optional Accept header, rejects HTTP
 * errors and refused MIME types, and streams into the .part file while broadcasting progress.
 * Cancels are taken on the main thread and stored per URI in a concurrent map that the worker
 * polls. Each step is reported as a local broadcast named CANCELLED, DOWNLOADING, PROGRESS,
 * DOWNLOADED or ERROR.
 */
package com.velvino.lguandrarsptioffln;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import static com.velvino.lguandrarsptioffln.AudioCacheService.*;

/**
 * Downloads EXTRA_FROM_URI to EXTRA_TO_PATH over HTTP(S), one request at a time, and reports each
 * step by local broadcast with the request's own extras. A download goes to a ".part" file first,
 * so a cancelled or failed one leaves nothing at the path.
 */
public class FileDownloader extends IntentService {
    static final String ACTION_CANCEL = "com.velvino.lguandrarsptioffln.FileDownloader.action.CANCEL";
    private static final String BROADCAST_ACTION_PREFIX = "com.velvino.lguandrarsptioffln.FileDownloader.broadcast.";

    /**
     * When each URI was last cancelled (EXTRA_TIMESTAMP of the cancel). A request made before that
     * time is cancelled, queued or running.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * CANCEL is taken here, on the main thread, so that it reaches a download already running.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel without EXTRA_FROM_URI records nothing; one without EXTRA_TIMESTAMP is stamped
        // with the current time.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()) && intent.getStringExtra(EXTRA_FROM_URI) != null) {
            cancelTimes.put(intent.getStringExtra(EXTRA_FROM_URI), intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
        }
        // The cancel intent is still queued, and onHandleIntent then ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(Intent request) {
        Long cancelTime = cancelTimes.get(request.getStringExtra(EXTRA_FROM_URI));
        // The comparison is inclusive: a request stamped 1000 is cancelled by a cancel stamped
        // 1000. A request with no timestamp counts as 0, so any recorded cancel for its URI
        // cancels it.
        return cancelTime != null && cancelTime >= request.getLongExtra(EXTRA_TIMESTAMP, 0);
    }

    private void send(Intent request, String broadcast, Intent extras) {
        Intent intent = new Intent(BROADCAST_ACTION_PREFIX + broadcast);
        // With this category on the intent, a receiver's IntentFilter must also list
        // CATEGORY_DEFAULT to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Request extras go in first and the step's extras overwrite any with the same key, so
        // receivers can tell requests apart by EXTRA_FROM_URI.
        intent.putExtras(request);
        if (extras != null)
            intent.putExtras(extras);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        if (request == null || ACTION_CANCEL.equals(request.getAction()))
            return;
        String fromUri = request.getStringExtra(EXTRA_FROM_URI);
        String toPath = request.getStringExtra(EXTRA_TO_PATH);
        File part = new File(toPath + ".part");
        try {
            if (isCancelled(request)) {
                send(request, "CANCELLED", null);
                return;
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = request.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            try {
                int code = connection.getResponseCode();
                if (code >= 400)
                    throw new IOException("HTTP " + code + " for " + fromUri);
                String mimeType = connection.getContentType();
                ArrayList<String> refused = request.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
                // Only the media type is compared, so "Audio/MPEG; charset=utf-8" becomes
                // "audio/mpeg". Locale.US keeps the lowercasing the same whatever the device
                // language.
                if (mimeType != null && refused != null
                        && refused.contains(mimeType.split(";")[0].trim().toLowerCase(Locale.US)))
                    throw new IOException("Unacceptable type " + mimeType + " for " + fromUri);
                // getContentLength gives -1 when the length is unknown, and that -1 is passed on
                // as EXTRA_TOTAL_BYTES.
                long totalBytes = connection.getContentLength();
                send(request, "DOWNLOADING", null);
                long bytesRead = 0;
                InputStream in = connection.getInputStream();
                part.getParentFile().mkdirs();
                OutputStream out = new FileOutputStream(part);
                try {
                    byte[] buffer = new byte[8192];
                    // Because cancellation is checked before each read, a cancel stops a running
                    // download before its next read. Each buffer written sends one PROGRESS
                    // broadcast.
                    for (int n; !isCancelled(request) && (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                        bytesRead += n;
                        send(request, "PROGRESS", new Intent()
                                .putExtra(EXTRA_PROGRESS_BYTES, bytesRead)
                                .putExtra(EXTRA_TOTAL_BYTES, totalBytes));
                    }
                } finally {
                    out.close();
                    in.close();
                }
            } finally {
                connection.disconnect();
            }
            // Checked again because the loop also ends on a cancel, in which case the partial file
            // is deleted instead of renamed.
            if (isCancelled(request)) {
                part.delete();
                send(request, "CANCELLED", null);
            } else if (part.renameTo(new File(toPath))) {
                send(request, "DOWNLOADED", null);
            } else {
                // A failed rename goes through the same catch, which deletes the .part file and
                // sends ERROR.
                throw new IOException("Unable to write " + toPath);
            }
        } catch (IOException e) {
            part.delete();
            // A null exception message is sent as the string "null".
            send(request, "ERROR", new Intent().putExtra(EXTRA_ERROR_MESSAGE, String.valueOf(e.getMessage())));
        }
    }
}
