package com.velvino.lguandrarsptioffln;

/**
 * Passes the download outcome for one audio item back to the player that created it.
 */
final class DownloadResultCallback implements Downloader.Callback
{
   DownloadResultCallback(Audioplayer_1615116604_9221ad1356 player, AudioItem audioItem)
   {
      this.outer = player;
      this.item = audioItem;
   }

   @Override
   public void onError(String url, int code)
   {
      // Keep the URL reported with an HTTP status or I/O error.
      if (code == Downloader.ERROR_HTTP_STATUS
              || code == Downloader.ERROR_IO)
         {
         // Only the latest such URL is kept; other codes leave failedAlbumArtUrl unchanged.
         outer.failedAlbumArtUrl = url;
      }
   }

   @Override
   public void onResult(AudioItemResult result)
   {
      outer.onAlbumArtDownloaded(item, result);
   }

   private final Audioplayer_1615116604_9221ad1356 outer;
   private final AudioItem item;
}
