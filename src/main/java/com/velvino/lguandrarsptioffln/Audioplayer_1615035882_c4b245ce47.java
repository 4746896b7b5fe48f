/*
 * Replaces the four result hooks and infoFields, so tag results fill infoFileName plus the
 * inherited info fields. trackInfoReady is this class's own flag, separate from infoReady.
 */
package com.velvino.lguandrarsptioffln;

/**
 * The player screen of build 1615035882_c4b245ce47: AudioPlayer with its own callbacks and the fields they fill.
 */
public class Audioplayer_1615035882_c4b245ce47 extends AudioPlayer {
    String infoFileName;
    boolean trackInfoReady;

    @Override
    TrackInfoListener trackInfoListener(AudioItem item) {
        return new Audioplayer_1615035882_c4b245ce47_TrackInfoCallback(this, item);
    }

    @Override
    Runnable noTrackInfo(AudioItem item) {
        return new Audioplayer_1615035882_c4b245ce47_DefaultInfoRunnable(this, item);
    }

    @Override
    Runnable trackInfoFailed() {
        return new Audioplayer_1615035882_c4b245ce47_TrackInfoFailedRunnable(this);
    }

    @Override
    Downloader.Callback albumArtCallback(AudioItem item) {
        return new Audioplayer_1615035882_c4b245ce47_DownloaderCallback(this, item);
    }

    @Override
    String[] infoFields() {
        // These sit one place off from INFO_VIEWS: infoFileName shows in the title view, infoTitle
        // in the artist view and infoAlbum in the genre view. infoGenre is not shown at all.
        return new String[] {infoFileName, infoTitle, infoArtist, infoAlbum, infoComment, infoDescription};
    }
}
