package com.velvino.lguandrarsptioffln;

final class Audioplayer_1615117438_b191a1fa56$18 implements Runnable
{
    final Audioplayer_1615117438_b191a1fa56 this$0;
    final AudioItem val$a;

    Audioplayer_1615117438_b191a1fa56$18(final Audioplayer_1615117438_b191a1fa56 outer, final AudioItem item) {
        this.this$0 = outer;
        this.val$a = item;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Audioplayer_1615117438_b191a1fa56.access$5300(this.this$0);
        // Same field values as a null TrackInfo in the callback, except that access$5500 runs here
        // before the fields are assigned.
        Audioplayer_1615117438_b191a1fa56.access$5500(this.this$0);
        this.this$0.infoTitle = this.val$a.title;
        this.this$0.infoArtist = "";
        this.this$0.infoAlbum = "";
        this.this$0.infoGenre = "";
        this.this$0.infoComment = "";
        this.this$0.infoUrl = this.val$a.url;
        Audioplayer_1615117438_b191a1fa56.access$5100(this.this$0);
        // Only the title and url carry data; every other info field is empty.
        this.this$0.trackInfoReady = true;
        this.this$0.showDialog(2);
    }
}
