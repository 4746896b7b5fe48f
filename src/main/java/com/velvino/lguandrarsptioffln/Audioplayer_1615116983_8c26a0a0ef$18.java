package com.velvino.lguandrarsptioffln;

/**
 * Runs when no track info is available. Only title and description come from val$a, the rest are
 * blanked, and dialog 2 is shown as with track info.
 */
final class Audioplayer_1615116983_8c26a0a0ef$18 implements Runnable {
    final Audioplayer_1615116983_8c26a0a0ef this$0;
    final AudioItem val$a;

    Audioplayer_1615116983_8c26a0a0ef$18(Audioplayer_1615116983_8c26a0a0ef activity, AudioItem item) {
        this$0 = activity;
        val$a = item;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Audioplayer_1615116983_8c26a0a0ef.access$5300(this$0);
        Audioplayer_1615116983_8c26a0a0ef.access$5500(this$0);
        this$0.detailTitle = val$a.title;
        this$0.detailArtist = "";
        this$0.detailAlbum = "";
        this$0.detailGenre = "";
        this$0.detailComment = "";
        this$0.detailDescription = val$a.description;
        Audioplayer_1615116983_8c26a0a0ef.access$5100(this$0);
        this$0.detailsLoaded = true;
        this$0.showDialog(2);
    }
}
