package com.Selsalio.lagubersinarmahesalenar;

/**
 * Opens the track info dialog without extra track details.
 */
final class Audio517636$18 implements Runnable {
	final Audio517636 this$0;
	final AudioItem val$aitem;

	Audio517636$18(Audio517636 activity, AudioItem audioitem) {

		this$0 = activity;
		val$aitem = audioitem;
	}

	@Override
	public final void run() {

		this$0.removeDialog(3);
		this$0.saveTrackInfoOptions();

		// The fields are cleared so details from an earlier track do not show.
		this$0.closeTrackInfoDialog();
		this$0.trackInfoTitle = val$aitem.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$aitem.description;
		this$0.setTrackInfoDialogValues();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
