/*
 * Shows track info built from the AudioItem alone: after removing dialog 3 and resetting, it sets
 * title and description from mTrack, empties artist, album, year and shoutcast, binds the fields
 * and shows dialog 2.
 */
package com.Selsalio.lagubersinarmahesalenar;

final class Audio517632TrackInfoUpdater implements Runnable {



	final Audio517632 mOwner;
	final AudioItem mTrack;



	Audio517632TrackInfoUpdater(
		final Audio517632 owner,
		final AudioItem track
	) {

		mOwner = owner;
		mTrack = track;
	}



	@Override
	public final void run() {

		mOwner.removeDialog(3);
		mOwner.resetTrackInfo();
		mOwner.prepareTrackInfo();

		mOwner.trackInfoTitle = mTrack.title;
		mOwner.trackInfoArtist = "";
		mOwner.trackInfoAlbum = "";
		mOwner.trackInfoYear = "";
		mOwner.trackInfoShoutcast = "";
		mOwner.trackInfoDescription = mTrack.description;

		mOwner.bindTrackInfo();
		mOwner.showingTrackInfo = true;
		mOwner.showDialog(2);


	}
}
