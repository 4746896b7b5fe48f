package com.velvino.lguandrarsptioffln;

/**
 * Fallback that fills the track fields with the title and path only, leaving the others empty,
 * then shows dialog 2.
 */
final class Audioplayer_1615117945_a0764b3518$18 implements Runnable {
    final Audioplayer_1615117945_a0764b3518 outer;
    final AudioItem item;

    Audioplayer_1615117945_a0764b3518$18(Audioplayer_1615117945_a0764b3518 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Audioplayer_1615117945_a0764b3518.access$5300(outer);
        Audioplayer_1615117945_a0764b3518.access$5500(outer);
        outer.trackTitle = item.title;
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackGenre = "";
        outer.trackComment = "";
        outer.trackPath = item.path;
        Audioplayer_1615117945_a0764b3518.access$5100(outer);
        outer.trackInfoLoaded = true;
        outer.showDialog(2);
    }
}
