/*
 * Copies artist, album and year from the received TrackInfo into the player, or blanks them when
 * it is null, then shows dialog 2 in place of dialog 3.
 */
package com.velvino.lguandrarsptioffln;

final class TrackInfoLoadCallback implements TrackInfoListener
{
   TrackInfoLoadCallback(Audioplayer_1615116604_9221ad1356 player, AudioItem audioItem)
   {
      this.outer = player;
      this.item = audioItem;
   }

   @Override
   public void onTrackInfo(TrackInfo trackInfo)
   {
      outer.removeDialog(3);

      outer.stopProgressUpdater();
      outer.trackTitle    = item.title;
      if (trackInfo != null)
      {
         outer.trackArtist      = trackInfo.artist;
         outer.trackAlbum     = trackInfo.album;
         outer.trackYear = trackInfo.year;
      }
      else
      {
         outer.trackArtist      = "";
         outer.trackAlbum     = "";
         outer.trackYear = "";
      }
      // The comment is blanked in both cases; only artist, album and year come from TrackInfo.
      outer.trackComment = "";
      outer.trackPath = item.path;
      outer.updateTrackInfoViews();
      outer.trackInfoShown = true;

      // The updater restarts only after the views are updated, which is later than in
      // EmptyTrackInfoRunnable.
      outer.restartProgressUpdater();

      outer.showDialog(2);
   }

   private final Audioplayer_1615116604_9221ad1356 outer;
   private final AudioItem item;
}
