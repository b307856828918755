package com.Selsalio.lagubersinarmahesalenar;

import android.widget.Toast;

final class Audio517638$19
  implements Runnable
{
  final Audio517638 this$0;
  
  Audio517638$19(Audio517638 paramAudio)
  {
    this$0 = paramAudio;
  }
  
  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    // Dialog 3 is closed first. A duration of 1 is Toast.LENGTH_LONG.
    Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
