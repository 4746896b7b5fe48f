/*
 * Ties one album-art download to the owner and the item it was requested for. HTTP-status and I/O
 * errors leave the URL in failedAlbumArtUrl, each one replacing the last.
 */
package com.velvino.lguandrarsptioffln;

/**
 * Forwards a resolved track to the owner activity together with the item it was requested for.
 */
final class Audioplayer_1615116817_9916473c72_DownloaderCallback
  implements Downloader.Callback
{
  final Audioplayer_1615116817_9916473c72 owner;
  final AudioItem item;

  Audioplayer_1615116817_9916473c72_DownloaderCallback(Audioplayer_1615116817_9916473c72 activity, AudioItem audioItem)
  {
    this.owner = activity;
    this.item = audioItem;
  }

  @Override
  public final void onResult(AudioItemResult result)
  {
    // This still runs for a failed download, because Downloader posts onError and then onResult.
    this.owner.onAlbumArtDownloaded(this.item, result);
  }

  @Override
  public final void onError(String url, int code)
  {
    // Only these two codes record the URL. A cancel is ignored.
    if (code == Downloader.ERROR_HTTP_STATUS || code == Downloader.ERROR_IO)
      this.owner.failedAlbumArtUrl = url;
  }
}
