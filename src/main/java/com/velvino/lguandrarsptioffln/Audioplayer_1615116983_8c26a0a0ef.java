package com.velvino.lguandrarsptioffln;

/**
 * The player screen of build 1615116983_8c26a0a0ef: AudioPlayer with its own callbacks and the fields they fill.
 */
public class Audioplayer_1615116983_8c26a0a0ef extends AudioPlayer {
    String detailTitle, detailArtist, detailAlbum, detailGenre, detailComment, detailDescription;
    boolean detailsLoaded;
    /**
     * The URL of the album art that failed; it is shown and not fetched again.
     */
    String errorMessage;

    @Override
    TrackInfoListener trackInfoListener(AudioItem item) {
        return new Audioplayer_1615116983_8c26a0a0ef$17(this, item);
    }

    @Override
    Runnable noTrackInfo(AudioItem item) {
        return new Audioplayer_1615116983_8c26a0a0ef$18(this, item);
    }

    @Override
    Runnable trackInfoFailed() {
        return new Audioplayer_1615116983_8c26a0a0ef$19(this);
    }

    @Override
    Downloader.Callback albumArtCallback(AudioItem item) {
        return new Audioplayer_1615116983_8c26a0a0ef$16(this, item);
    }

    @Override
    String[] infoFields() {
        return new String[] {detailTitle, detailArtist, detailAlbum, detailGenre, detailComment, detailDescription};
    }

    @Override
    String albumArtError() {
        return errorMessage;
    }
}
