/*
 * Plain serializable record of one playlist track. Its fields are public and mutable, and whoever
 * builds the playlist fills them.
 */
package com.velvino.lguandrarsptioffln;

import java.io.Serializable;

/**
 * One track of a playlist.
 */
public class AudioItem implements Serializable {
    /**
     * Fixed so the serialized form stays readable across compatible field changes.
     */
    private static final long serialVersionUID = 1L;

    public String id;
    public String title;
    public String description;
    /**
     * The track's file as the playlist gives it: a URL or a local path.
     */
    public String location;
    /**
     * The local file, or null for a track that is only at a URL.
     */
    public String path;
    public String url;
    public String fileName;
    public String trackType;
}
