/*
 * Failure path for a track-info request. Apart from closing dialog 3 and the toast it changes
 * nothing, so the info fields and showingTrackInfo keep their earlier values.
 */
package com.velvino.lguandrarsptioffln;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and shows a long toast in place of track info.
 */
final class Audioplayer_1615116817_9916473c72_TrackInfoFailedRunnable
  implements Runnable
{
  final Audioplayer_1615116817_9916473c72 owner;

  Audioplayer_1615116817_9916473c72_TrackInfoFailedRunnable(Audioplayer_1615116817_9916473c72 activity)
  {
    this.owner = activity;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
