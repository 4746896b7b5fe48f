package com.velvino.lguandrarsptioffln;

/**
 * The player screen of build 1615117438_b191a1fa56: AudioPlayer with its own callbacks and the fields they fill.
 */
public class Audioplayer_1615117438_b191a1fa56 extends AudioPlayer {
    String infoUrl;
    boolean trackInfoReady;
    /**
     * The URL of the album art that failed; it is shown and not fetched again.
     */
    String errorMessage;

    @Override
    TrackInfoListener trackInfoListener(AudioItem item) {
        return new Audioplayer_1615117438_b191a1fa56$17(this, item);
    }

    @Override
    Runnable noTrackInfo(AudioItem item) {
        return new Audioplayer_1615117438_b191a1fa56$18(this, item);
    }

    @Override
    Runnable trackInfoFailed() {
        return new Audioplayer_1615117438_b191a1fa56$19(this);
    }

    @Override
    Downloader.Callback albumArtCallback(AudioItem item) {
        return new Audioplayer_1615117438_b191a1fa56$16(this, item);
    }

    @Override
    String[] infoFields() {
        return new String[] {infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoUrl};
    }

    @Override
    String albumArtError() {
        return errorMessage;
    }
}
