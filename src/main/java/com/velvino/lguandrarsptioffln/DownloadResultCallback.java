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
   public void onError(String result, int progress)
   {
      // Keep the message reported with an error code.
      if ((progress == -3)
              || (progress == -1))
         {
         // Only the latest such message is kept; other progress values leave downloadError
         // unchanged.
         outer.downloadError = result;
      }
   }

   @Override
   public void onResult(AudioItemResult result)
   {
      outer.handleDownloadResult(item, result);
   }

   private final Audioplayer_1615116604_9221ad1356 outer;
   private final AudioItem item;
}
