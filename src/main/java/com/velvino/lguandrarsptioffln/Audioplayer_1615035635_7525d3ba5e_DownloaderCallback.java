/*
 * Holds the player and the tapped item, so a finished album art download reaches
 * onAlbumArtDownloaded.
 */
package com.velvino.lguandrarsptioffln;

/**
 * Passes download results to the player. The URL of a failed download is kept only for an HTTP
 * status or I/O error; a cancel is dropped.
 */
final class Audioplayer_1615035635_7525d3ba5e_DownloaderCallback implements Downloader.Callback {
    final Audioplayer_1615035635_7525d3ba5e player;
    final AudioItem item;

    Audioplayer_1615035635_7525d3ba5e_DownloaderCallback(Audioplayer_1615035635_7525d3ba5e player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void onResult(AudioItemResult result) {
        this.player.onAlbumArtDownloaded(this.item, result);
    }

    @Override
    public final void onError(String url, int code) {
        // Any other code leaves failedAlbumArtUrl unchanged, so the next tap requests the art
        // again. Once a URL is recorded, onItemClick skips it from then on.
        if (code == Downloader.ERROR_HTTP_STATUS || code == Downloader.ERROR_IO) {
            this.player.failedAlbumArtUrl = url;
        }
    }
}
