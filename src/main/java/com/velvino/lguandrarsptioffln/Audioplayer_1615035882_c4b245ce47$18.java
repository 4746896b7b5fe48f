package com.velvino.lguandrarsptioffln;

final class Audioplayer_1615035882_c4b245ce47$18
        implements Runnable
{
    Audioplayer_1615035882_c4b245ce47$18(
            Audioplayer_1615035882_c4b245ce47 arg1,
            AudioItem audioItem)
    {
        this.outer = arg1;
        this.item = audioItem;
    }

    final Audioplayer_1615035882_c4b245ce47 outer;
    final AudioItem item;

    @Override
    public final void run()
    {
        // Used when no track info is available. It ends in the same state as a null trackInfo,
        // with title, artist, album and comment blanked before dialog 2 opens.
        outer.removeDialog(3);
        Audioplayer_1615035882_c4b245ce47.access$5300(outer);
        Audioplayer_1615035882_c4b245ce47.access$5500(outer);
        outer.infoFileName = item.fileName;
        outer.infoTitle = "";
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoComment = "";
        outer.infoDescription = item.description;
        Audioplayer_1615035882_c4b245ce47.access$5100(outer);
        outer.trackInfoReady = true;
        outer.showDialog(2);
    }
}
