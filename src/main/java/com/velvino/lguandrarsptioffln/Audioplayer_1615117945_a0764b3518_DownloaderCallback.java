/*
 * Ties an album-art download to the player and one item. Only an HTTP-status or I/O error touches
 * failedAlbumArtUrl, each one replacing the last, and a cancel changes nothing.
 */
package com.velvino.lguandrarsptioffln;

/**
 * Download callback bound to one item. On completion, the result is handed to the outer class
 * together with that item.
 */
final class Audioplayer_1615117945_a0764b3518_DownloaderCallback implements Downloader.Callback {
    final Audioplayer_1615117945_a0764b3518 outer;
    final AudioItem item;

    Audioplayer_1615117945_a0764b3518_DownloaderCallback(Audioplayer_1615117945_a0764b3518 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onResult(AudioItemResult audioItemResult) {
        // Runs even for a failed download, because Downloader posts onError and then onResult.
        outer.onAlbumArtDownloaded(item, audioItemResult);
    }

    @Override
    public final void onError(String url, int code) {
        // remember the url only for these two failure codes
        if (code == Downloader.ERROR_HTTP_STATUS || code == Downloader.ERROR_IO) {
            outer.failedAlbumArtUrl = url;
        }
    }
}
