package com.velvino.lguandrarsptioffln;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports the failure; dialog 2 does not follow and progress is not dismissed
 * here.
 */
final class TrackInfoErrorRunnable implements Runnable
{
   TrackInfoErrorRunnable(Audioplayer_1615116604_9221ad1356 player)
   {
      this.outer = player;
   }

   @Override
   public void run()
   {
      outer.removeDialog(3);
      // outer serves as the Toast context.
      Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }

   private final Audioplayer_1615116604_9221ad1356 outer;
}
