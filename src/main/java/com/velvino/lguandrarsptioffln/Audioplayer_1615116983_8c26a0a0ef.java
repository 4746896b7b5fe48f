/*
 * Connects this screen to AudioPlayer's hooks, each returning a new object bound to this player
 * and, where given, the item. The track-info and no-info paths write the detail fields below and
 * detailsLoaded, and infoFields reads them back.
 */
package com.velvino.lguandrarsptioffln;

/**
 * The player screen of build 1615116983_8c26a0a0ef: AudioPlayer with its own callbacks and the fields they fill.
 */
public class Audioplayer_1615116983_8c26a0a0ef extends AudioPlayer {
    String detailTitle, detailArtist, detailAlbum, detailGenre, detailComment, detailDescription;
    boolean detailsLoaded;

    @Override
    TrackInfoListener trackInfoListener(AudioItem item) {
        return new Audioplayer_1615116983_8c26a0a0ef_TrackInfoCallback(this, item);
    }

    @Override
    Runnable noTrackInfo(AudioItem item) {
        return new Audioplayer_1615116983_8c26a0a0ef_DefaultInfoRunnable(this, item);
    }

    @Override
    Runnable trackInfoFailed() {
        return new Audioplayer_1615116983_8c26a0a0ef_TrackInfoFailedRunnable(this);
    }

    @Override
    Downloader.Callback albumArtCallback(AudioItem item) {
        return new Audioplayer_1615116983_8c26a0a0ef_DownloaderCallback(this, item);
    }

    @Override
    String[] infoFields() {
        // A new array each call, ordered title, artist, album, genre, comment, description;
        // unassigned fields appear as null.
        return new String[] {detailTitle, detailArtist, detailAlbum, detailGenre, detailComment, detailDescription};
    }
}
