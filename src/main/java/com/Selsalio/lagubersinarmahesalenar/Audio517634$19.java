package com.Selsalio.lagubersinarmahesalenar;

import android.widget.Toast;

 /**
  * Displays a Toast when TrackInfo could not be obtained.
  */
 final class Audio517634$19 implements Runnable
 {
     
     final Audio517634 this$0;
     
     Audio517634$19(Audio517634 audio517634)
     {
         this$0 = audio517634;
     }
     
     @Override
     public final void run()
     {
         this$0.removeDialog(3);
         // Duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed first, as on the success path.
         Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
     }
 }
