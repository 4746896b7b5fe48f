package com.velvino.lguandrarsptioffln;

/**
 * Forwards a resolved track to the owner activity together with the item it was requested for.
 */
final class Audioplayer_1615116817_9916473c72$16
  implements Downloader.Callback
{
  final Audioplayer_1615116817_9916473c72 owner;
  final AudioItem item;

  Audioplayer_1615116817_9916473c72$16(Audioplayer_1615116817_9916473c72 activity, AudioItem audioItem)
  {
    this.owner = activity;
    this.item = audioItem;
  }

  @Override
  public final void onResult(AudioItemResult result)
  {
    Audioplayer_1615116817_9916473c72.access$3300(this.owner, this.item, result);
  }

  @Override
  public final void onError(String message, int code)
  {
    // Only codes -3 and -1 record the message. Other failures are ignored.
    if ((code == -3) || (code == -1))
      this.owner.lastErrorMessage = message;
  }
}
