package com.velvino.lguandrarsptioffln;

/**
 * Download callback that hands loaded items to the player and records load errors.
 */
final class TrackLoadCallback implements Downloader.Callback {
    final Audioplayer_1615117175_47790c9423 owner;
    final AudioItem item;

    TrackLoadCallback(final Audioplayer_1615117175_47790c9423 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    /**
     * Callback - passes the loaded result for the item to the player
     */
    @Override
    public final void onResult(final AudioItemResult result) {
        owner.onAlbumArtDownloaded(item, result);
    }

    /**
     * Callback - keeps the URL for an HTTP status or I/O error
     */
    @Override
    public final void onError(final String url, final int code) {
        // Only these two codes set owner.failedAlbumArtUrl; a cancel is dropped without a trace.
        if (code == Downloader.ERROR_HTTP_STATUS || code == Downloader.ERROR_IO) {
            owner.failedAlbumArtUrl = url;
        }
    }

}
