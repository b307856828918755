package com.Selsalio.lagubersinarmahesalenar;

final class Audio517633TrackInfoReceiver implements TrackInfoCallback {



	final Audio517633 mOwner;
	final AudioItem mTrack;



	Audio517633TrackInfoReceiver(
		final Audio517633 owner,
		final AudioItem track
	) {
		mOwner = owner;
		mTrack = track;
	}



	@Override
	public final void onTrackInfoReceived(final TrackInfo trackInfo) {

		// Title and description always come from the track. A null result still shows dialog 2,
		// with artist, album and year left empty.
		mOwner.removeDialog(3);
		mOwner.resetTrackInfo();

		mOwner.trackInfoTitle = mTrack.title;

		if (null != trackInfo) {
			mOwner.trackInfoArtist = trackInfo.artist;
			mOwner.trackInfoAlbum = trackInfo.album;
			mOwner.trackInfoYear = trackInfo.year;
		} else {
			mOwner.trackInfoArtist = "";
			mOwner.trackInfoAlbum = "";
			mOwner.trackInfoYear = "";
		}

		mOwner.trackInfoShoutcast = "";
		mOwner.trackInfoDescription = mTrack.description;

		mOwner.bindTrackInfo();
		mOwner.showingTrackInfo = true;
		mOwner.prepareTrackInfo();
		mOwner.showDialog(2);
	}
}
