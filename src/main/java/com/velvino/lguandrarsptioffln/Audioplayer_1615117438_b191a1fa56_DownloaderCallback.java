/*
 * Ties one album-art download to the player and the AudioItem it was started for, so results from
 * several downloads stay matched to their items.
 */
package com.velvino.lguandrarsptioffln;

final class Audioplayer_1615117438_b191a1fa56_DownloaderCallback implements Downloader.Callback
{
    final Audioplayer_1615117438_b191a1fa56 player;
    final AudioItem item;

    Audioplayer_1615117438_b191a1fa56_DownloaderCallback(final Audioplayer_1615117438_b191a1fa56 outer, final AudioItem item) {
        this.player = outer;
        this.item = item;
    }
    
    @Override
    public final void onResult(final AudioItemResult audioItemResult) {
        // The result is forwarded together with the item captured when this callback was built.
        this.player.onAlbumArtDownloaded(this.item, audioItemResult);
    }
    
    @Override
    public final void onError(final String url, final int code) {
        // Only these two codes keep the URL as failedAlbumArtUrl. A cancel is ignored.
        if (code == Downloader.ERROR_HTTP_STATUS || code == Downloader.ERROR_IO) {
            // Each recorded failure replaces the previous URL. Downloader then posts onResult as
            // well, so onAlbumArtDownloaded still runs with a result that has no path.
            this.player.failedAlbumArtUrl = url;
        }
    }
}
