/*
 * Connects this screen to AudioPlayer's hooks, each returning a new object bound to this player
 * and, where given, the item. Those objects write the info fields and showingTrackInfo, or forward
 * album-art downloads to onAlbumArtDownloaded.
 */
package com.velvino.lguandrarsptioffln;

/**
 * The player screen of build 1615116817_9916473c72: AudioPlayer with its own callbacks and the fields they fill.
 */
public class Audioplayer_1615116817_9916473c72 extends AudioPlayer {
    String infoLocation;
    boolean showingTrackInfo;

    @Override
    TrackInfoListener trackInfoListener(AudioItem item) {
        return new Audioplayer_1615116817_9916473c72_TrackInfoCallback(this, item);
    }

    @Override
    Runnable noTrackInfo(AudioItem item) {
        return new Audioplayer_1615116817_9916473c72_DefaultInfoRunnable(this, item);
    }

    @Override
    Runnable trackInfoFailed() {
        return new Audioplayer_1615116817_9916473c72_TrackInfoFailedRunnable(this);
    }

    @Override
    Downloader.Callback albumArtCallback(AudioItem item) {
        return new Audioplayer_1615116817_9916473c72_DownloaderCallback(this, item);
    }

    @Override
    String[] infoFields() {
        // Only infoLocation is declared here; the other five are inherited. The order is title,
        // artist, album, genre, comment, location.
        return new String[] {infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoLocation};
    }
}
