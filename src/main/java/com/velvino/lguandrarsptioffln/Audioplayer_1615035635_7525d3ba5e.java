/*
 * Replaces all four result hooks and infoFields, so tag results fill this class's track fields
 * instead of the inherited info ones.
 */
package com.velvino.lguandrarsptioffln;

/**
 * The player screen of build 1615035635_7525d3ba5e: AudioPlayer with its own callbacks and the fields they fill.
 */
public class Audioplayer_1615035635_7525d3ba5e extends AudioPlayer {
    String trackTitle, trackArtist, trackAlbum, trackComment, trackDetails, trackUrl;
    boolean trackInfoLoaded;

    @Override
    TrackInfoListener trackInfoListener(AudioItem item) {
        return new Audioplayer_1615035635_7525d3ba5e_TrackInfoCallback(this, item);
    }

    @Override
    Runnable noTrackInfo(AudioItem item) {
        return new Audioplayer_1615035635_7525d3ba5e_DefaultInfoRunnable(this, item);
    }

    @Override
    Runnable trackInfoFailed() {
        return new Audioplayer_1615035635_7525d3ba5e_TrackInfoFailedRunnable(this);
    }

    @Override
    Downloader.Callback albumArtCallback(AudioItem item) {
        return new Audioplayer_1615035635_7525d3ba5e_DownloaderCallback(this, item);
    }

    @Override
    String[] infoFields() {
        // These pair with INFO_VIEWS by index, so trackComment shows in the genre view,
        // trackDetails in the comment view and trackUrl in the description view.
        return new String[] {trackTitle, trackArtist, trackAlbum, trackComment, trackDetails, trackUrl};
    }
}
