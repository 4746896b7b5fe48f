package com.velvino.lguandrarsptioffln;

/**
 * Shows dialog 2 with only the title and location filled. The artist, album, genre and comment are
 * all cleared.
 */
final class Audioplayer_1615116817_9916473c72$18
  implements Runnable
{
  final Audioplayer_1615116817_9916473c72 owner;
  final AudioItem item;

  Audioplayer_1615116817_9916473c72$18(Audioplayer_1615116817_9916473c72 activity, AudioItem audioItem)
  {
    this.owner = activity;
    this.item = audioItem;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    Audioplayer_1615116817_9916473c72.access$5300(this.owner);
    // Runs before the info fields are set, which is the reverse of the order in the track-info
    // callback.
    Audioplayer_1615116817_9916473c72.access$5500(this.owner);
    this.owner.infoTitle = this.item.title;
    this.owner.infoArtist = "";
    this.owner.infoAlbum = "";
    this.owner.infoGenre = "";
    this.owner.infoComment = "";
    this.owner.infoLocation = this.item.location;
    Audioplayer_1615116817_9916473c72.access$5100(this.owner);
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(2);
  }
}
