package com.velvino.lguandrarsptioffln;

/** Track info callback that shows the result in the track info dialog */
final class TrackInfoCallback implements TrackInfoListener {
    final Audioplayer_1615117175_47790c9423 owner;
    final AudioItem item;

    TrackInfoCallback(final Audioplayer_1615117175_47790c9423 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    /**
     * A null info still opens the dialog, with empty title, artist and album. Genre is always
     * cleared. The fields are set before updateTrackInfoViews and showDialog so both show them.
     */
    @Override
    public final void onTrackInfo(final TrackInfo info) {
        owner.removeDialog(3);
        owner.stopProgressUpdater();
        owner.trackId = item.id;
        if (info != null) {
            owner.title = info.title;
            owner.artist = info.artist;
            owner.album = info.album;
        } else {
            owner.title = "";
            owner.artist = "";
            owner.album = "";
        }
        owner.genre = "";
        owner.trackPath = item.path;
        owner.updateTrackInfoViews();
        owner.showTrackInfo = true;
        owner.restartProgressUpdater();
        owner.showDialog(2);

    }
}
