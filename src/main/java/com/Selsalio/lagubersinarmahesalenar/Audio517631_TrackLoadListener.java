/*
 * Listener for a stream metadata lookup about one AudioItem: a success hands the ShoutcastInfo to
 * Audio517631.showShoutcastInfo, and a failure may record the failing URL in the activity's
 * lastBadHtml.
 */
package com.Selsalio.lagubersinarmahesalenar;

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
            public final void onLoadFailed(String url,
                                           int code) {
                  // only the URL of codes ERROR_HTTP and ERROR_HTML is kept
                  if (code != StreamMetadataTask.ERROR_HTTP && code != StreamMetadataTask.ERROR_HTML) {
                        return;
                  }
                  // Any other failure code leaves the earlier lastBadHtml value as it was.
                  activity.lastBadHtml = url;
            }
           }
