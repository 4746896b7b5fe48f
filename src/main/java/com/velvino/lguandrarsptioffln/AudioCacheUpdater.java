/*
 * Acts only on ACTION_SET_DOWNLOADED; a null intent or any other action is dropped without a
 * broadcast. It finds or loads the map for the named cache file, marks the key as an active
 * DOWNLOADED entry at the given path, and writes the file back.
 */
package com.velvino.lguandrarsptioffln;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

import static com.velvino.lguandrarsptioffln.AudioCacheService.*;

/**
 * Started in the foreground: records one finished download (EXTRA_KEY at EXTRA_PATH) in the cache
 * file EXTRA_AUDIO_CACHE_FILENAME, which is not the current one, and reports SAVED or ERROR with
 * the request's extras, the autoplay ones among them.
 */
public class AudioCacheUpdater extends IntentService {
    static final String ACTION_SET_DOWNLOADED = "com.velvino.lguandrarsptioffln.AudioCacheUpdater.action.SET_DOWNLOADED";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent request) {
        if (request == null || !ACTION_SET_DOWNLOADED.equals(request.getAction()))
            return;
        startForeground(R.id.audio_cache_file_notification, AudioCacheSaver.notification(this));
        String fileName = request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String fromUri = request.getStringExtra(EXTRA_KEY);
        String result = "SAVED";
        try {
            // A map still registered under the name is newer than its file.
            AudioCacheMap map = findCache(fileName);
            // With no registered map, the file is read. A file that does not exist yet starts an
            // empty map. Any other read error goes to the outer catch and reports ERROR.
            if (map == null) {
                try {
                    map = AudioCacheLoader.read(this, fileName);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(defaultCacheSize(), null);
                }
            }
            map.setPath(fromUri, request.getStringExtra(EXTRA_PATH));
            map.setActive(fromUri, true);
            // A registered map's statusListener hears this change; a map read here has no
            // listener.
            map.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
            // The file is rewritten even for a registered map, so the file and the map agree
            // afterwards.
            AudioCacheSaver.write(this, fileName, map);
        } catch (IOException e) {
            result = "ERROR";
        }
        Intent intent = new Intent("com.velvino.lguandrarsptioffln.AudioCacheUpdater.broadcast." + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
