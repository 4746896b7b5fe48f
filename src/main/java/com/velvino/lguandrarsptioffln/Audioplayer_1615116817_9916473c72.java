package com.velvino.lguandrarsptioffln;

/**
 * The player screen of build 1615116817_9916473c72: AudioPlayer with its own callbacks and the fields they fill.
 */
public class Audioplayer_1615116817_9916473c72 extends AudioPlayer {
    String infoLocation;
    boolean showingTrackInfo;
    /**
     * The URL of the album art that failed; it is shown and not fetched again.
     */
    String lastErrorMessage;

    @Override
    TrackInfoListener trackInfoListener(AudioItem item) {
        return new Audioplayer_1615116817_9916473c72$17(this, item);
    }

    @Override
    Runnable noTrackInfo(AudioItem item) {
        return new Audioplayer_1615116817_9916473c72$18(this, item);
    }

    @Override
    Runnable trackInfoFailed() {
        return new Audioplayer_1615116817_9916473c72$19(this);
    }

    @Override
    Downloader.Callback albumArtCallback(AudioItem item) {
        return new Audioplayer_1615116817_9916473c72$16(this, item);
    }

    @Override
    String[] infoFields() {
        return new String[] {infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoLocation};
    }

    @Override
    String albumArtError() {
        return lastErrorMessage;
    }
}
