/*
 * Two static slots that the playlist managers write. They are volatile, so a value set on a worker
 * thread is seen by other threads without locking.
 */
package com.velvino.lguandrarsptioffln;

/**
 * Told by the playlist managers of each fresh load and each expansion; it keeps the playlist it
 * was last told of for each.
 */
public class AudioService {
    static volatile Playlist loadedPlaylist;
    static volatile Playlist expandedPlaylist;

    static void onPlaylistLoaded(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * The managers pass the expanded playlist.
     */
    static void onPlaylistExpanded(Playlist playlist) {
        expandedPlaylist = playlist;
    }
}
