/*
 * Ties one album-art download to the player and the AudioItem it was started for. A result is
 * passed on with that item, and an HTTP-status or I/O error leaves its URL in the player's
 * failedAlbumArtUrl.
 */
package com.velvino.lguandrarsptioffln;

final class Audioplayer_1615035882_c4b245ce47_DownloaderCallback
        implements Downloader.Callback
{
    Audioplayer_1615035882_c4b245ce47_DownloaderCallback(
            Audioplayer_1615035882_c4b245ce47 player,
            AudioItem audioItem)
    {
        this.outer = player;
        this.item = audioItem;
    }

    final Audioplayer_1615035882_c4b245ce47 outer;
    final AudioItem item;

    @Override
    public final void onResult(AudioItemResult result)
    {
        // On a failed download Downloader posts onError first, so failedAlbumArtUrl is already set
        // when this runs with a result that has no path.
        outer.onAlbumArtDownloaded(item, result);
    }

    @Override
    public final void onError(String url, int code)
    {
        // Only these two codes record the URL as failed. A cancel is ignored, and each recorded
        // URL overwrites the previous one.
        if (code == Downloader.ERROR_HTTP_STATUS || code == Downloader.ERROR_IO)
        {
            outer.failedAlbumArtUrl = url;
        }
    }
}
