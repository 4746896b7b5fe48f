package com.velvino.lguandrarsptioffln;

final class Audioplayer_1615035635_7525d3ba5e$17 implements TrackInfoListener {
    final Audioplayer_1615035635_7525d3ba5e this$0;
    final AudioItem val$item;

    Audioplayer_1615035635_7525d3ba5e$17(Audioplayer_1615035635_7525d3ba5e audioplayer_1615035635_7525d3ba5e, AudioItem audioItem) {
        this.this$0 = audioplayer_1615035635_7525d3ba5e;
        this.val$item = audioItem;
    }

    /**
     * Title and url always come from the item. The other fields are blanked when trackInfo is
     * null, so values from an earlier track never remain. trackInfoLoaded is set before dialog 2
     * is shown.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        Audioplayer_1615035635_7525d3ba5e.access$5300(this.this$0);
        this.this$0.trackTitle = this.val$item.title;
        if (trackInfo != null) {
            this.this$0.trackArtist = trackInfo.artist;
            this.this$0.trackAlbum = trackInfo.album;
            this.this$0.trackComment = trackInfo.comment;
        } else {
            this.this$0.trackArtist = "";
            this.this$0.trackAlbum = "";
            this.this$0.trackComment = "";
        }
        this.this$0.trackDetails = "";
        this.this$0.trackUrl = this.val$item.url;
        Audioplayer_1615035635_7525d3ba5e.access$5100(this.this$0);
        this.this$0.trackInfoLoaded = true;
        Audioplayer_1615035635_7525d3ba5e.access$5500(this.this$0);
        this.this$0.showDialog(2);
    }
}
