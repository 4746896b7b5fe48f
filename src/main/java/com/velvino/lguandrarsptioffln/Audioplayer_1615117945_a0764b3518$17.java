package com.velvino.lguandrarsptioffln;

final class Audioplayer_1615117945_a0764b3518$17 implements TrackInfoListener {
    final Audioplayer_1615117945_a0764b3518 outer;
    final AudioItem item;

    Audioplayer_1615117945_a0764b3518$17(Audioplayer_1615117945_a0764b3518 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo result) {
        // Dialog 3 is removed before dialog 2 is shown.
        outer.removeDialog(3);
        Audioplayer_1615117945_a0764b3518.access$5300(outer);
        outer.trackTitle = item.title;
        if (result != null) {
            outer.trackArtist = result.artist;
            outer.trackAlbum = result.album;
            outer.trackGenre = result.genre;
        } else {
            // When there is no result, these fields are blanked so values from a previous track do
            // not remain.
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackGenre = "";
        }
        outer.trackComment = "";
        outer.trackPath = item.path;
        Audioplayer_1615117945_a0764b3518.access$5100(outer);
        // Set before showDialog so the dialog is built from the fields filled in above.
        outer.trackInfoLoaded = true;
        Audioplayer_1615117945_a0764b3518.access$5500(outer);

        outer.showDialog(2);
    }
}
