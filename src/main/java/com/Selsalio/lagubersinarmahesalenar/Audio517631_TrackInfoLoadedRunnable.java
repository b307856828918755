/*
 * Shows track info built from an AudioItem alone. When run, it closes the progress dialog, clears
 * the activity's track-info task and prepares the dialog. It then fills the title and description
 * from the item and shows DIALOG_TRACK_INFO.
 */
package com.Selsalio.lagubersinarmahesalenar;

final   class Audio517631_TrackInfoLoadedRunnable implements Runnable
         {
            final Audio517631 activity;
            final AudioItem item;

            Audio517631_TrackInfoLoadedRunnable(Audio517631 activity,
                                                AudioItem item) {
                  this.activity = activity;
                  this.item = item;
            }

            @Override
            public final void run() {
                  activity.removeDialog(Audio517631.DIALOG_GETTING_TRACK_INFO);
                  Audio517631.clearTrackInfoTask(activity);
                  Audio517631.prepareTrackInfoDialog(activity);
                  activity.trackInfoTitle = item.title;
                  // Artist, album, year and shoutcast are blanked so values from an earlier lookup
                  // on the same activity are not shown.
                  activity.trackInfoArtist = "";
                  activity.trackInfoAlbum = "";
                  activity.trackInfoYear = "";
                  activity.trackInfoShoutcast = "";
                  activity.trackInfoDescription = item.description;
                  Audio517631.updateTrackInfoDialog(activity);
                  activity.showingTrackInfo = true;
                  activity.showDialog(Audio517631.DIALOG_TRACK_INFO);
            }
      }
