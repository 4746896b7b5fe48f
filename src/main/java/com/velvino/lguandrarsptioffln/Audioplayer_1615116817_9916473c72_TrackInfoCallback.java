/*
 * Turns track info for one AudioItem into the owner's info fields: title and location from the
 * item, artist, album and genre from the TrackInfo, and the comment cleared. It then refreshes the
 * views, sets showingTrackInfo and shows dialog 2, with the progress updater paused throughout.
 */
package com.velvino.lguandrarsptioffln;

/**
 * Fills the owner's info fields from the item and the track info, then shows dialog 2.
 */
final class Audioplayer_1615116817_9916473c72_TrackInfoCallback
  implements TrackInfoListener
{
  final Audioplayer_1615116817_9916473c72 owner;
  final AudioItem item;

  Audioplayer_1615116817_9916473c72_TrackInfoCallback(Audioplayer_1615116817_9916473c72 activity, AudioItem audioItem)
  {
    this.owner = activity;
    this.item = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // Dialog 3 is removed before dialog 2 is shown.
    this.owner.removeDialog(3);
    // Restarted only after the fields and showingTrackInfo are set, just before dialog 2 is shown.
    this.owner.stopProgressUpdater();
    this.owner.infoTitle = this.item.title;
    // Null track info leaves the artist, album and genre empty rather than null.
    if (trackInfo != null)
    {
      this.owner.infoArtist = trackInfo.artist;
      this.owner.infoAlbum = trackInfo.album;
      this.owner.infoGenre = trackInfo.genre;
    }
    else
    {
      this.owner.infoArtist = "";
      this.owner.infoAlbum = "";
      this.owner.infoGenre = "";
    }
    // The comment is always cleared. The title and location come from the item, not from the track
    // info.
    this.owner.infoComment = "";
    this.owner.infoLocation = this.item.location;
    this.owner.updateTrackInfoViews();
    this.owner.showingTrackInfo = true;
    this.owner.restartProgressUpdater();
    this.owner.showDialog(2);
  }
}
