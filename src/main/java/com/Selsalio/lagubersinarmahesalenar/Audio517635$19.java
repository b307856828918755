package com.Selsalio.lagubersinarmahesalenar;

import android.widget.Toast;

final class Audio517635$19
  implements Runnable
{
  final Audio517635 activity;

  Audio517635$19(Audio517635 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    this.activity.hideProgress();
    // Dialog 2 is not opened here; a duration of 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
  }
}
