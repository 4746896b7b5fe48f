package com.velvino.lguandrarsptioffln;

final class Audioplayer_1615116983_8c26a0a0ef$17 implements TrackInfoListener {
    final Audioplayer_1615116983_8c26a0a0ef this$0;
    final AudioItem val$a;

    Audioplayer_1615116983_8c26a0a0ef$17(Audioplayer_1615116983_8c26a0a0ef activity, AudioItem item) {
        this$0 = activity;
        val$a = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this$0.removeDialog(3);
        Audioplayer_1615116983_8c26a0a0ef.access$5300(this$0);
        this$0.detailTitle = val$a.title;
        if (info != null) {
            this$0.detailArtist = info.artist;
            this$0.detailAlbum = info.album;
            this$0.detailGenre = info.genre;
        } else {
            this$0.detailArtist = "";
            this$0.detailAlbum = "";
            this$0.detailGenre = "";
        }
        this$0.detailComment = "";
        this$0.detailDescription = val$a.description;
        Audioplayer_1615116983_8c26a0a0ef.access$5100(this$0);
        this$0.detailsLoaded = true;
        Audioplayer_1615116983_8c26a0a0ef.access$5500(this$0);
        this$0.showDialog(2);
    }
}
