/*
 * Mutable record for one cached audio entry, holding an overall status beside a status for each
 * piece. Callers read and write its public fields directly.
 */
package com.velvino.lguandrarsptioffln;

import java.util.Map;
import java.util.TreeMap;

/**
 * One entry of the audio cache: where the file of a URI lies and in what state it is.
 */
public class CacheItem {
    public enum Status {
        QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY
    }

    public String path = "";
    /**
     * A new item starts with an empty path and status READY, not QUEUED.
     */
    public Status status = Status.READY;
    /**
     * True while the file at path holds the whole download.
     */
    public boolean active;
    public int pieceIndex;
    /**
     * The status of each piece, by its index.
     */
    public final Map<Integer, Status> pieceStatus = new TreeMap<Integer, Status>();

    /**
     * Returns a new instance on every call, so two callers never share one item.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
