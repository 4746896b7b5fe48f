package com.velvino.lguandrarsptioffln;

/**
 * The player screen of build 1615116604_9221ad1356: AudioPlayer with its own callbacks, the
 * fields they fill and the names they call AudioPlayer's methods by.
 */
public class Audioplayer_1615116604_9221ad1356 extends AudioPlayer {
    String trackTitle, trackArtist, trackAlbum, trackYear, trackComment, trackPath;
    boolean trackInfoShown;
    /**
     * The URL of the album art that failed; it is shown and not fetched again.
     */
    String downloadError;

    final void handleDownloadResult(AudioItem item, AudioItemResult result) {
        onAlbumArtDownloaded(item, result);
    }

    final void dismissProgress() {
        stopProgressUpdater();
    }

    final void refreshPlayerViews() {
        restartProgressUpdater();
    }

    final void updateTrackInfoViews() {
        updateViewPager();
    }

    @Override
    TrackInfoListener trackInfoListener(AudioItem item) {
        return new TrackInfoLoadCallback(this, item);
    }

    @Override
    Runnable noTrackInfo(AudioItem item) {
        return new EmptyTrackInfoRunnable(this, item);
    }

    @Override
    Runnable trackInfoFailed() {
        return new TrackInfoErrorRunnable(this);
    }

    @Override
    Downloader.Callback albumArtCallback(AudioItem item) {
        return new DownloadResultCallback(this, item);
    }

    @Override
    String[] infoFields() {
        return new String[] {trackTitle, trackArtist, trackAlbum, trackYear, trackComment, trackPath};
    }

    @Override
    String albumArtError() {
        return downloadError;
    }
}
