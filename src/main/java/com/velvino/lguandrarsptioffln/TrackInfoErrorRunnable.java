package com.velvino.lguandrarsptioffln;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports the failure; dialog 2 does not follow and progress is not dismissed
 * here. The two screens that use it are its toast's Context.
 */
final class TrackInfoErrorRunnable implements Runnable
{
   TrackInfoErrorRunnable(Audioplayer_1615116604_9221ad1356 player)
   {
      this.outer = player;
   }

   TrackInfoErrorRunnable(final Audioplayer_1615117175_47790c9423 owner) {
      this.outer = owner;
   }

   @Override
   public void run()
   {
      outer.removeDialog(3);
      // outer serves as the Toast context.
      Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }

   private final AudioPlayer outer;
}
