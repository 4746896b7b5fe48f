/*
 * Runs on an IntentService worker thread in the foreground. It looks up the map AudioCacheService
 * registered under the file name, writes it over the private file of that name and broadcasts the
 * outcome locally. AudioCacheUpdater shares the write and notification helpers.
 */
package com.velvino.lguandrarsptioffln;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import static com.velvino.lguandrarsptioffln.AudioCacheService.*;

/**
 * Started in the foreground: writes the AudioCacheMap registered under EXTRA_FILENAME to that
 * cache file and reports SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    static void write(Context context, String fileName, AudioCacheMap map) throws IOException {
        // MODE_PRIVATE replaces any earlier contents of the file. The stream is closed in finally,
        // so a failed write still releases it.
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE)));
        try {
            map.write(out);
        } finally {
            out.close();
        }
    }

    /**
     * The notification that the cache file services show while they run in the foreground.
     */
    static Notification notification(Context context) {
        return new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
                .setContentTitle(context.getString(R.string.app_name))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build();
    }

    @Override
    protected void onHandleIntent(Intent request) {
        if (request == null)
            return;
        // Foreground status is taken before the write starts. Both cache file services use the
        // same notification id, so their notifications replace each other.
        startForeground(R.id.audio_cache_file_notification, notification(this));
        String fileName = request.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = findCache(fileName);
        String result = "SAVED";
        try {
            // A missing registration becomes an IOException, so it reports ERROR along the same
            // path as a failed write.
            if (map == null)
                throw new IOException("No cache registered as " + fileName);
            write(this, fileName, map);
        } catch (IOException e) {
            result = "ERROR";
        }
        Intent intent = new Intent("com.velvino.lguandrarsptioffln.AudioCacheSaver.broadcast." + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
