/*
 * Connects this screen to AudioPlayer's hooks. Each hook returns a new object bound to this player
 * and, for per-item hooks, to the given item, while infoFields hands back the six track strings in
 * a fixed order.
 */
package com.velvino.lguandrarsptioffln;

/**
 * The player screen of build 1615116604_9221ad1356: AudioPlayer with its own callbacks and the
 * fields they fill.
 */
public class Audioplayer_1615116604_9221ad1356 extends AudioPlayer {
    String trackTitle, trackArtist, trackAlbum, trackYear, trackComment, trackPath;
    boolean trackInfoShown;

    @Override
    TrackInfoListener trackInfoListener(AudioItem item) {
        return new TrackInfoLoadCallback(this, item);
    }

    @Override
    Runnable noTrackInfo(AudioItem item) {
        return new EmptyTrackInfoRunnable(this, item);
    }

    @Override
    Runnable trackInfoFailed() {
        return new TrackInfoErrorRunnable(this);
    }

    @Override
    Downloader.Callback albumArtCallback(AudioItem item) {
        return new DownloadResultCallback(this, item);
    }

    @Override
    String[] infoFields() {
        // A new array on every call, ordered title, artist, album, year, comment, path; a field
        // never assigned appears as null.
        return new String[] {trackTitle, trackArtist, trackAlbum, trackYear, trackComment, trackPath};
    }
}
