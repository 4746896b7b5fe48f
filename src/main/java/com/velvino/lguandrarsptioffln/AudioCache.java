/*
 * Declares what clients can do with the offline audio cache, keyed by source URI: start, queue,
 * cancel and delete downloads, look up paths and items, and set each entry's status, active flag
 * and piece progress. setCacheFile and mergeCache name the cache file behind it.
 */
package com.velvino.lguandrarsptioffln;

import android.app.PendingIntent;

/**
 * The offline audio cache as its clients hold it: AudioCacheService, reached through its binder.
 */
public interface AudioCache {
    /**
     * Told of every status change of a cached URI.
     */
    interface StatusListener {
        /**
         * AudioCacheMap.setStatus calls this with the URI key as fileName, outside its lock, and
         * only when the status really changed.
         */
        void onStatusChanged(String fileName, CacheItem.Status status);
    }

    void setStatusListener(StatusListener listener);

    void setCacheFile(String fileName);

    void mergeCache(String fileName);

    boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean queueDownload(String fromUri);

    void cancel(String fromUri);

    boolean delete(String fromUri);

    String getDirectory();

    String getPath(String fromUri);

    String getFileName(String fromUri);

    CacheItem getItem(String fromUri);

    boolean contains(String fromUri);

    boolean isCached(String fromUri);

    void setStatus(String fileName, CacheItem.Status status);

    void setActive(String fileName, boolean active);

    void setPieceStatus(String fileName, int pieceIndex, CacheItem.Status status);

    void setPieceIndex(String fileName, int pieceIndex);
}
