package com.velvino.lguandrarsptioffln;

final class Audioplayer_1615035882_c4b245ce47$16
        implements Downloader.Callback
{
    Audioplayer_1615035882_c4b245ce47$16(
            Audioplayer_1615035882_c4b245ce47 arg1,
            AudioItem audioItem)
    {
        this.outer = arg1;
        this.item = audioItem;
    }

    final Audioplayer_1615035882_c4b245ce47 outer;
    final AudioItem item;

    @Override
    public final void onResult(AudioItemResult result)
    {
        Audioplayer_1615035882_c4b245ce47.access$3300(outer, item, result);
    }

    @Override
    public final void onError(String tag, int priority)
    {
        // Only priorities -3 and -1 are recorded as the error message. Others are ignored, and
        // each recorded message overwrites the previous one.
        if (priority == -3 || priority == -1)
        {
            outer.errorMessage = tag;
        }
    }
}
