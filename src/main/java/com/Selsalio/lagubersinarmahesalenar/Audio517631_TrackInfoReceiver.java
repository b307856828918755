/*
 * Receives the result of a track-info lookup for one AudioItem and shows it. It closes the
 * progress dialog, clears the pending task and fills the activity's fields from the item and the
 * TrackInfo. It then updates, prepares and shows DIALOG_TRACK_INFO.
 */
package com.Selsalio.lagubersinarmahesalenar;

final    class Audio517631_TrackInfoReceiver implements TrackInfoCallback
      {
            final Audio517631 activity;
            final AudioItem item;

            Audio517631_TrackInfoReceiver(Audio517631 activity,
                                          AudioItem item) {
                  this.activity = activity;
                  this.item = item;

            }

           @Override
           public final void onTrackInfoReceived(TrackInfo trackInfo) {
                  activity.removeDialog(Audio517631.DIALOG_GETTING_TRACK_INFO);
                  Audio517631.clearTrackInfoTask(activity);
                  activity.trackInfoTitle = item.title;
                  // A null TrackInfo still shows the dialog, with blank artist, album and year and
                  // only the item's title and description.
                  if (trackInfo != null) {
                     activity.trackInfoArtist = trackInfo.artist;
                     activity.trackInfoAlbum = trackInfo.album;
                     activity.trackInfoYear = trackInfo.year;
                  } else {
                     activity.trackInfoArtist = "";
                     activity.trackInfoAlbum = "";
                     activity.trackInfoYear = "";
                  }
                  activity.trackInfoShoutcast = "";
                  activity.trackInfoDescription = item.description;
                  Audio517631.updateTrackInfoDialog(activity);
                  activity.showingTrackInfo = true;
                  // Here the dialog is updated before prepareTrackInfoDialog runs, the reverse of
                  // the order in the loaded runnable.
                  Audio517631.prepareTrackInfoDialog(activity);
                  activity.showDialog(Audio517631.DIALOG_TRACK_INFO);
         }
      }
