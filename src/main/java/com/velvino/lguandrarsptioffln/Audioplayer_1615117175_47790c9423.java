package com.velvino.lguandrarsptioffln;

/**
 * The player screen of build 1615117175_47790c9423: AudioPlayer with its own callbacks, the
 * fields they fill and the names they call AudioPlayer's methods by.
 */
public class Audioplayer_1615117175_47790c9423 extends AudioPlayer {
    String trackId, title, artist, album, genre, trackPath;
    boolean showTrackInfo;
    /**
     * The URL of the album art that failed; it is shown and not fetched again.
     */
    String lastError;

    final void onLoadTrack(AudioItem item, AudioItemResult result) {
        onAlbumArtDownloaded(item, result);
    }

    final void removeNowPlayingDialog() {
        stopProgressUpdater();
    }

    final void updateMediaControllerUI() {
        restartProgressUpdater();
    }

    final void updateTrackDetails() {
        updateViewPager();
    }

    @Override
    TrackInfoListener trackInfoListener(AudioItem item) {
        return new TrackInfoCallback(this, item);
    }

    @Override
    Runnable noTrackInfo(AudioItem item) {
        return new TrackInfoRunnable(this, item);
    }

    @Override
    Runnable trackInfoFailed() {
        return new TrackInfoErrorRunnable(this);
    }

    @Override
    Downloader.Callback albumArtCallback(AudioItem item) {
        return new TrackLoadCallback(this, item);
    }

    @Override
    String[] infoFields() {
        return new String[] {trackId, title, artist, album, genre, trackPath};
    }

    @Override
    String albumArtError() {
        return lastError;
    }
}
