package com.velvino.lguandrarsptioffln;

final class Audioplayer_1615035635_7525d3ba5e$18 implements Runnable {
    final Audioplayer_1615035635_7525d3ba5e this$0;
    final AudioItem val$item;

    Audioplayer_1615035635_7525d3ba5e$18(Audioplayer_1615035635_7525d3ba5e audioplayer_1615035635_7525d3ba5e, AudioItem audioItem) {
        this.this$0 = audioplayer_1615035635_7525d3ba5e;
        this.val$item = audioItem;
    }

    /**
     * Fallback without track info: only title and url are filled. Unlike the track-info callback,
     * access$5500 runs before the fields are set.
     */
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Audioplayer_1615035635_7525d3ba5e.access$5300(this.this$0);
        Audioplayer_1615035635_7525d3ba5e.access$5500(this.this$0);
        this.this$0.trackTitle = this.val$item.title;
        this.this$0.trackArtist = "";
        this.this$0.trackAlbum = "";
        this.this$0.trackComment = "";
        this.this$0.trackDetails = "";
        this.this$0.trackUrl = this.val$item.url;
        Audioplayer_1615035635_7525d3ba5e.access$5100(this.this$0);
        this.this$0.trackInfoLoaded = true;
        this.this$0.showDialog(2);
    }
}
