package com.Selsalio.lagubersinarmahesalenar;

/**
 * Forwards the result of a stream metadata lookup for one item to the activity, keeping strong
 * references to both until it is dropped.
 */
final   class Audio517631_TrackLoadListener implements StreamMetadataTask.Listener
      {
            final Audio517631 activity;
            final AudioItem item;


            Audio517631_TrackLoadListener(Audio517631 activity,
                                          AudioItem item) {
                  this.activity = activity;
                  this.item = item;

            }

            @Override
            public final void onInfoLoaded(ShoutcastInfo info) {
                 Audio517631.showShoutcastInfo(activity, item, info);
            }

            @Override
            public final void onLoadFailed(String message,
                                           int code) {
                  // only the failure text of codes -3 and -1 is kept
                  if (code != -3 && code != -1) {
                        return;
                  }
                  // Any other code is dropped with no trace.
                  activity.lastBadHtml = message;
            }
           }
