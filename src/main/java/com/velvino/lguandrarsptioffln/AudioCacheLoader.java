/*
 * Runs on an IntentService worker thread. It reads the named private cache file into a new map and
 * registers that map with AudioCacheService only if the read succeeds. It then broadcasts the
 * outcome locally, so only receivers in this process hear it.
 */
package com.velvino.lguandrarsptioffln;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import static com.velvino.lguandrarsptioffln.AudioCacheService.*;

/**
 * Reads the cache file EXTRA_FILENAME into a new AudioCacheMap, registers it under that name and
 * reports LOADED, FILE_NOT_FOUND or ERROR, passing EXTRA_MERGE_AND_DELETE back.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * AudioCacheUpdater uses this too. The map gets no delete listener, and the stream is closed
     * in finally even when parsing throws; the exception still reaches the caller.
     */
    static AudioCacheMap read(Context context, String fileName) throws IOException {
        AudioCacheMap map = new AudioCacheMap(defaultCacheSize(), null);
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)));
        try {
            map.read(in);
        } finally {
            in.close();
        }
        return map;
    }

    @Override
    protected void onHandleIntent(Intent request) {
        if (request == null)
            return;
        String fileName = request.getStringExtra(EXTRA_FILENAME);
        String result = "LOADED";
        try {
            registerCache(fileName, read(this, fileName));
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }
        Intent intent = new Intent("com.velvino.lguandrarsptioffln.AudioCacheLoader.broadcast." + result);
        // A receiver's filter must include the default category as well, since every category of
        // an intent has to be in a matching filter.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MERGE_AND_DELETE, request.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
