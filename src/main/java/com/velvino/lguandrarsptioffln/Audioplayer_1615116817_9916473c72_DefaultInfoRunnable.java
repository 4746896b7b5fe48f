/*
 * Runnable for an item with no track info. It writes the owner's info fields from the item alone
 * and shows dialog 2, ending in the same state as the track-info callback given a null TrackInfo.
 */
package com.velvino.lguandrarsptioffln;

/**
 * Shows dialog 2 with only the title and location filled. The artist, album, genre and comment are
 * all cleared.
 */
final class Audioplayer_1615116817_9916473c72_DefaultInfoRunnable
  implements Runnable
{
  final Audioplayer_1615116817_9916473c72 owner;
  final AudioItem item;

  Audioplayer_1615116817_9916473c72_DefaultInfoRunnable(Audioplayer_1615116817_9916473c72 activity, AudioItem audioItem)
  {
    this.owner = activity;
    this.item = audioItem;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    this.owner.stopProgressUpdater();
    // Runs before the info fields are set, which is the reverse of the order in the track-info
    // callback.
    this.owner.restartProgressUpdater();
    this.owner.infoTitle = this.item.title;
    this.owner.infoArtist = "";
    this.owner.infoAlbum = "";
    this.owner.infoGenre = "";
    this.owner.infoComment = "";
    this.owner.infoLocation = this.item.location;
    this.owner.updateTrackInfoViews();
    // Set before showDialog(2), so the flag is already true while dialog 2 is shown.
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(2);
  }
}
