/*
 * Fills the player's track fields with only the item's title and path, blanks the rest, and then
 * shows dialog 2 in place of dialog 3.
 */
package com.velvino.lguandrarsptioffln;

final class EmptyTrackInfoRunnable implements Runnable
{
   EmptyTrackInfoRunnable(Audioplayer_1615116604_9221ad1356 player, AudioItem audioItem)
   {
      this.outer = player;
      this.item = audioItem;
   }

   @Override
   public void run()
   {
      outer.removeDialog(3);

      // The progress updater is stopped and restarted at once, before any field changes.
      outer.stopProgressUpdater();
      outer.restartProgressUpdater();
      outer.trackTitle      = item.title;
      outer.trackArtist       = "";
      outer.trackAlbum      = "";
      outer.trackYear = "";
      outer.trackComment = "";
      outer.trackPath = item.path;
      outer.updateTrackInfoViews();
      outer.trackInfoShown = true;
      outer.showDialog(2);
   }

   private final Audioplayer_1615116604_9221ad1356 outer;
   private final AudioItem item;
}
