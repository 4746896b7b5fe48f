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
    public final void onError(String albumArtUrl, int cancelReason) {
        // Only reasons -3 and -1 record the URL as failed. Other codes leave failedAlbumArtUrl as
        // it was.
        if ((cancelReason == -3) || (cancelReason == -1)) {
            player.failedAlbumArtUrl = albumArtUrl;
        }
    }
}
