package com.velvino.lguandrarsptioffln;

final class Audioplayer_1615117438_b191a1fa56$17 implements TrackInfoListener
{
    final Audioplayer_1615117438_b191a1fa56 this$0;
    final AudioItem val$a;

    Audioplayer_1615117438_b191a1fa56$17(final Audioplayer_1615117438_b191a1fa56 outer, final AudioItem item) {
        this.this$0 = outer;
        this.val$a = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        Audioplayer_1615117438_b191a1fa56.access$5300(this.this$0);
        this.this$0.infoTitle = this.val$a.title;
        // With no TrackInfo, artist, album and genre become empty strings rather than null.
        if (trackInfo != null) {
            this.this$0.infoArtist = trackInfo.artist;
            this.this$0.infoAlbum = trackInfo.album;
            this.this$0.infoGenre = trackInfo.genre;
        }
        else {
            this.this$0.infoArtist = "";
            this.this$0.infoAlbum = "";
            this.this$0.infoGenre = "";
        }
        // The comment field is always cleared, whatever the TrackInfo holds.
        this.this$0.infoComment = "";
        this.this$0.infoUrl = this.val$a.url;
        Audioplayer_1615117438_b191a1fa56.access$5100(this.this$0);
        // The fields and trackInfoReady are set before showDialog(2), so they are in place when
        // dialog 2 is shown.
        this.this$0.trackInfoReady = true;
        Audioplayer_1615117438_b191a1fa56.access$5500(this.this$0);
        this.this$0.showDialog(2);
    }
}
