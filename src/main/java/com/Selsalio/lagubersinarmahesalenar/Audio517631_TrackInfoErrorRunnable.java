package com.Selsalio.lagubersinarmahesalenar;

import android.widget.Toast;

/**
 * Removes dialog 3 and reports the failure in a toast.
 */
final   class Audio517631_TrackInfoErrorRunnable implements Runnable
      {
            final Audio517631 activity;

            Audio517631_TrackInfoErrorRunnable(Audio517631 activity) {
                  this.activity = activity;

            }

            @Override
            public final void run() {
                  activity.removeDialog(3);
                  // The literal 1 is the value of Toast.LENGTH_LONG.
                  Toast.makeText(activity,
                                 R.string.unable_to_get_track_info,
                                 1).show();
            }

      }
