/*
 * Holds the URI-to-CacheItem entries of one cache file in an access-ordered LinkedHashMap, so
 * eviction drops the least recently touched entry. Setters create missing entries through item().
 * Getters return CacheItem.empty() for absent ones and insert nothing. write and read use
 * iteration order, so the recency order survives a save and a reload.
 */
package com.velvino.lguandrarsptioffln;

import android.net.Uri;
import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The in-memory cache of one cache file: which URI lies at which path and in what state. It keeps
 * at most its capacity of entries; the least recently used one is dropped past it, and its file is
 * deleted. The loader and saver services use it from their worker threads, hence the locking.
 */
public class AudioCacheMap {
    public interface FileDeleteListener {
        void onFileDeleted(String fileName, String path, boolean deleted);
    }

    /**
     * Shared sentinel for "no cache"; nothing is meant to be stored in it.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Both listeners are public and unsynchronised. Each use reads the field once into a local, so
     * setting it to null concurrently cannot lead to a call on null.
     */
    public AudioCache.StatusListener statusListener;
    public FileDeleteListener deleteListener;

    private final Map<String, CacheItem> items;

    public AudioCacheMap(final int capacity, FileDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        // The third argument, true, selects access order. containsKey is not an access, so
        // contains leaves the order alone, while getItem and every setter move the entry to the
        // recent end.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // This runs after each new key is added. With capacity 2, adding a third URI makes
                // the size 3, so the eldest entry's file is deleted and the entry removed. EMPTY's
                // capacity of 0 evicts every new entry at once.
                if (size() <= capacity)
                    return false;
                deleteFile(eldest.getKey(), eldest.getValue().path);
                return true;
            }
        };
    }

    private void deleteFile(final String fromUri, final String path) {
        // Entries with an empty path, or whose file is already gone, are skipped, and no listener
        // hears of them.
        if (path.length() > 0 && new File(path).exists()) {
            new FileDeleteTask(new FileDeleteTask.Callback() {
                @Override
                public void onDeleted(boolean result) {
                    FileDeleteListener listener = deleteListener;
                    if (listener != null)
                        listener.onFileDeleted(fromUri, path, result);
                }
            }).execute(path);
        }
    }

    /**
     * Inserting here can evict the eldest entry. Every caller already holds this map's lock.
     */
    private CacheItem item(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            items.put(fromUri, item);
        }
        return item;
    }

    public synchronized boolean contains(String fromUri) {
        return items.containsKey(fromUri);
    }

    public synchronized boolean isCached(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null && item.active;
    }

    public synchronized CacheItem getItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null ? item : CacheItem.empty();
    }

    public String getPath(String fromUri) {
        return getItem(fromUri).path;
    }

    public synchronized void setPath(String fromUri, String path) {
        item(fromUri).path = path;
    }

    /**
     * A path of the URI's own: in a folder of the cache directory named after the URI's digest, a
     * file named after the URI's last segment, or its hash when it has none.
     */
    public String createPath(String fromUri) {
        String name = Uri.parse(fromUri).getLastPathSegment();
        if (name == null || name.length() == 0)
            name = Integer.toHexString(fromUri.hashCode());
        String folder = UUID.nameUUIDFromBytes(fromUri.getBytes()).toString();
        return new File(new File(getDirectory(), folder), name).getPath();
    }

    public String getFileName(String fromUri) {
        return new File(getPath(fromUri)).getName();
    }

    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "AudioCache").getPath();
    }

    public CacheItem.Status getStatus(String fromUri) {
        return getItem(fromUri).status;
    }

    /**
     * The status listener hears of the change outside the lock.
     */
    public void setStatus(String fromUri, CacheItem.Status status) {
        synchronized (this) {
            CacheItem item = item(fromUri);
            // Setting the current status again returns early, so the listener hears only real
            // changes. The entry is still created if it was absent.
            if (item.status == status)
                return;
            item.status = status;
        }
        AudioCache.StatusListener listener = statusListener;
        if (listener != null)
            listener.onStatusChanged(fromUri, status);
    }

    public synchronized void setActive(String fromUri, boolean active) {
        item(fromUri).active = active;
    }

    public synchronized void setPieceStatus(String fromUri, int pieceIndex, CacheItem.Status status) {
        item(fromUri).pieceStatus.put(pieceIndex, status);
    }

    public synchronized void setPieceIndex(String fromUri, int pieceIndex) {
        item(fromUri).pieceIndex = pieceIndex;
    }

    /**
     * The other map's entries are added, replacing those of the same URI here.
     */
    public void mergeFrom(AudioCacheMap other) {
        // The other map is copied under its own lock first, so the two locks are never held at the
        // same time here.
        Map<String, CacheItem> copy;
        synchronized (other) {
            copy = new LinkedHashMap<String, CacheItem>(other.items);
        }
        synchronized (this) {
            // Each new key counts as an insertion, so merged entries can evict this map's older
            // entries once the size passes capacity.
            items.putAll(copy);
        }
    }

    /**
     * The cache file: the entry count, then each entry's URI, path, status, active flag, piece
     * index and piece statuses.
     */
    synchronized void write(DataOutputStream out) throws IOException {
        // writeUTF stores modified UTF-8 behind a two-byte length, so a URI or path longer than
        // 65535 encoded bytes makes this throw UTFDataFormatException.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.path);
            // Statuses are stored by constant name, so renaming a constant makes older files fail
            // to read.
            out.writeUTF(item.status.name());
            out.writeBoolean(item.active);
            out.writeInt(item.pieceIndex);
            out.writeInt(item.pieceStatus.size());
            for (Map.Entry<Integer, CacheItem.Status> piece : item.pieceStatus.entrySet()) {
                out.writeInt(piece.getKey());
                out.writeUTF(piece.getValue().name());
            }
        }
    }

    synchronized void read(DataInputStream in) throws IOException {
        try {
            // Fields are read in exactly the order write emits them. A count of zero or less reads
            // no entries.
            for (int count = in.readInt(); count > 0; count--) {
                // item() inserts through put, so a file with more entries than the capacity evicts
                // the earliest ones read and deletes their files.
                CacheItem item = item(in.readUTF());
                item.path = in.readUTF();
                item.status = CacheItem.Status.valueOf(in.readUTF());
                item.active = in.readBoolean();
                item.pieceIndex = in.readInt();
                for (int pieces = in.readInt(); pieces > 0; pieces--) {
                    item.pieceStatus.put(in.readInt(), CacheItem.Status.valueOf(in.readUTF()));
                }
            }
        } catch (IllegalArgumentException e) {
            // valueOf throws for an unknown name, and rewrapping it lets callers treat this like
            // any other read failure. Entries read before the failure stay in the map.
            throw new IOException(e);
        }
    }
}
