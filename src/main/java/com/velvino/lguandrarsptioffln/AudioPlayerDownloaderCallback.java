package com.velvino.lguandrarsptioffln;

final class AudioPlayerDownloaderCallback
        implements Downloader.Callback
{
    final AudioPlayer player;
    final AudioItem item;

    AudioPlayerDownloaderCallback(AudioPlayer ap, AudioItem item)
    {this.player = ap; this.item = item;}

    @Override
    public final void onResult(AudioItemResult albumArtFile) {
        player.onAlbumArtDownloaded(item, albumArtFile);
    }

    @Override
    public final void onError(String url, int code) {
        // Only these two codes record the URL as failed. A cancel leaves failedAlbumArtUrl as it
        // was.
        if (code == Downloader.ERROR_HTTP_STATUS || code == Downloader.ERROR_IO) {
            player.failedAlbumArtUrl = url;
        }
    }
}
