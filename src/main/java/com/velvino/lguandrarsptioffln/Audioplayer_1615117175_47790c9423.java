/*
 * Connects this screen to AudioPlayer's hooks. Each returns a new object bound to this player and,
 * for per-item hooks, the given item, while infoFields reports this class's six track strings.
 */
package com.velvino.lguandrarsptioffln;

/**
 * The player screen of build 1615117175_47790c9423: AudioPlayer with its own callbacks and the
 * fields they fill.
 */
public class Audioplayer_1615117175_47790c9423 extends AudioPlayer {
    String trackId, title, artist, album, genre, trackPath;
    boolean showTrackInfo;

    @Override
    TrackInfoListener trackInfoListener(AudioItem item) {
        return new TrackInfoCallback(this, item);
    }

    @Override
    Runnable noTrackInfo(AudioItem item) {
        return new TrackInfoRunnable(this, item);
    }

    @Override
    Runnable trackInfoFailed() {
        return new TrackInfoErrorRunnable(this);
    }

    @Override
    Downloader.Callback albumArtCallback(AudioItem item) {
        return new TrackLoadCallback(this, item);
    }

    @Override
    String[] infoFields() {
        // A new array each call, ordered trackId, title, artist, album, genre, trackPath;
        // unassigned fields appear as null.
        return new String[] {trackId, title, artist, album, genre, trackPath};
    }
}
