package com.velvino.lguandrarsptioffln;

/**
 * The player screen of build 1615035882_c4b245ce47: AudioPlayer with its own callbacks and the fields they fill.
 */
public class Audioplayer_1615035882_c4b245ce47 extends AudioPlayer {
    String infoFileName;
    boolean trackInfoReady;
    /**
     * The URL of the album art that failed; it is shown and not fetched again.
     */
    String errorMessage;

    @Override
    TrackInfoListener trackInfoListener(AudioItem item) {
        return new Audioplayer_1615035882_c4b245ce47$17(this, item);
    }

    @Override
    Runnable noTrackInfo(AudioItem item) {
        return new Audioplayer_1615035882_c4b245ce47$18(this, item);
    }

    @Override
    Runnable trackInfoFailed() {
        return new Audioplayer_1615035882_c4b245ce47$19(this);
    }

    @Override
    Downloader.Callback albumArtCallback(AudioItem item) {
        return new Audioplayer_1615035882_c4b245ce47$16(this, item);
    }

    @Override
    String[] infoFields() {
        return new String[] {infoFileName, infoTitle, infoArtist, infoAlbum, infoComment, infoDescription};
    }

    @Override
    String albumArtError() {
        return errorMessage;
    }
}
