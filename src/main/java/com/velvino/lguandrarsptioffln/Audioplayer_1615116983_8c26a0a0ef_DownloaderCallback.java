/*
 * Ties one album-art download to the player and the item it was started for. Only an HTTP-status
 * or I/O error touches failedAlbumArtUrl, and each replaces the previous value.
 */
package com.velvino.lguandrarsptioffln;

/**
 * Passes a download result for the item on to the activity.
 */
final class Audioplayer_1615116983_8c26a0a0ef_DownloaderCallback implements Downloader.Callback {
    final Audioplayer_1615116983_8c26a0a0ef player;
    final AudioItem item;

    Audioplayer_1615116983_8c26a0a0ef_DownloaderCallback(Audioplayer_1615116983_8c26a0a0ef activity, AudioItem item) {
        player = activity;
        this.item = item;
    }

    @Override
    public final void onResult(AudioItemResult r) {
        // Also runs for a failed download, since Downloader posts onError and then onResult, whose
        // result has no path.
        player.onAlbumArtDownloaded(item, r);
    }

    @Override
    public final void onError(String url, int code) {
        // Only these two codes store the URL in failedAlbumArtUrl. A cancel leaves it unchanged.
        if (code == Downloader.ERROR_HTTP_STATUS || code == Downloader.ERROR_IO) {
            player.failedAlbumArtUrl = url;
        }
    }
}
