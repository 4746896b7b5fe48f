package com.velvino.lguandrarsptioffln;

/**
 * The player screen of build 1615035635_7525d3ba5e: AudioPlayer with its own callbacks and the fields they fill.
 */
public class Audioplayer_1615035635_7525d3ba5e extends AudioPlayer {
    String trackTitle, trackArtist, trackAlbum, trackComment, trackDetails, trackUrl;
    boolean trackInfoLoaded;
    /**
     * The URL of the album art that failed; it is shown and not fetched again.
     */
    String errorMessage;

    @Override
    TrackInfoListener trackInfoListener(AudioItem item) {
        return new Audioplayer_1615035635_7525d3ba5e$17(this, item);
    }

    @Override
    Runnable noTrackInfo(AudioItem item) {
        return new Audioplayer_1615035635_7525d3ba5e$18(this, item);
    }

    @Override
    Runnable trackInfoFailed() {
        return new Audioplayer_1615035635_7525d3ba5e$19(this);
    }

    @Override
    Downloader.Callback albumArtCallback(AudioItem item) {
        return new Audioplayer_1615035635_7525d3ba5e$16(this, item);
    }

    @Override
    String[] infoFields() {
        return new String[] {trackTitle, trackArtist, trackAlbum, trackComment, trackDetails, trackUrl};
    }

    @Override
    String albumArtError() {
        return errorMessage;
    }
}
