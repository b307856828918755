package com.Selsalio.lagubersinarmahesalenar;

/**
 * TrackInfo Callback Listener. Puts the result on screen by opening the track
 * info dialog.
 */
final class Audio517636$17 implements TrackInfoCallback {
	final Audio517636 this$0;
	final AudioItem val$aitem;

	Audio517636$17(Audio517636 activity, AudioItem audioitem) {

		this$0 = activity;
		val$aitem = audioitem;
	}

	@Override
	public final void onTrackInfoReceived(TrackInfo trackInfo) {

		this$0.removeDialog(3);
		this$0.saveTrackInfoOptions();

		this$0.trackInfoTitle = val$aitem.title;
		// A null result still opens the dialog, with artist, album and year blank.
		if (trackInfo != null) {
			this$0.trackInfoArtist = trackInfo.artist;
			this$0.trackInfoAlbum = trackInfo.album;
			this$0.trackInfoYear = trackInfo.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$aitem.description;
		// The fields must be set before this call so the dialog shows the new values.
		this$0.setTrackInfoDialogValues();

		this$0.showingTrackInfo = true;

		this$0.closeTrackInfoDialog();
		this$0.showDialog(2);
	}
}
