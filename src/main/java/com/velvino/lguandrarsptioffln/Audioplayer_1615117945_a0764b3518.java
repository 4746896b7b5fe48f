/*
 * Connects this screen to AudioPlayer's hooks, each returning a new object bound to this player
 * and, where given, the item. The track-info and no-info paths write the track fields below and
 * trackInfoLoaded, and infoFields reads them back.
 */
package com.velvino.lguandrarsptioffln;

/**
 * The player screen of build 1615117945_a0764b3518: AudioPlayer with its own callbacks and the fields they fill.
 */
public class Audioplayer_1615117945_a0764b3518 extends AudioPlayer {
    String trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackPath;
    boolean trackInfoLoaded;

    @Override
    TrackInfoListener trackInfoListener(AudioItem item) {
        return new Audioplayer_1615117945_a0764b3518_TrackInfoCallback(this, item);
    }

    @Override
    Runnable noTrackInfo(AudioItem item) {
        return new Audioplayer_1615117945_a0764b3518_DefaultInfoRunnable(this, item);
    }

    @Override
    Runnable trackInfoFailed() {
        return new Audioplayer_1615117945_a0764b3518_TrackInfoFailedRunnable(this);
    }

    @Override
    Downloader.Callback albumArtCallback(AudioItem item) {
        return new Audioplayer_1615117945_a0764b3518_DownloaderCallback(this, item);
    }

    @Override
    String[] infoFields() {
        // A new array each call, ordered title, artist, album, genre, comment, path; unassigned
        // fields appear as null.
        return new String[] {trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackPath};
    }
}
