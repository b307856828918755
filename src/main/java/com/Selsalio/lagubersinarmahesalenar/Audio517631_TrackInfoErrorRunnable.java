/*
 * Reports a failed track-info lookup on the given activity: when run, it removes the
 * DIALOG_GETTING_TRACK_INFO progress dialog and shows a long toast with the
 * unable_to_get_track_info message.
 */
package com.Selsalio.lagubersinarmahesalenar;

import android.widget.Toast;

final   class Audio517631_TrackInfoErrorRunnable implements Runnable
      {
            final Audio517631 activity;

            Audio517631_TrackInfoErrorRunnable(Audio517631 activity) {
                  this.activity = activity;

            }

            @Override
            public final void run() {
                  activity.removeDialog(Audio517631.DIALOG_GETTING_TRACK_INFO);
                  Toast.makeText(activity,
                                 R.string.unable_to_get_track_info,
                                 Toast.LENGTH_LONG).show();
            }

      }
