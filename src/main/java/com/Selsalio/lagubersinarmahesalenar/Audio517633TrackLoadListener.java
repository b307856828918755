package com.Selsalio.lagubersinarmahesalenar;

/**
 * Passes loaded track info on to the owner; load errors only record the URL, and only for some
 * statuses.
 */
final class Audio517633TrackLoadListener implements StreamMetadataTask.Listener {



	final Audio517633 mOwner;
	final AudioItem mTrack;



	Audio517633TrackLoadListener(
		final Audio517633 owner,
		final AudioItem track
	) {
		mOwner = owner;
		mTrack = track;
	}



	@Override
	public final void onInfoLoaded(final ShoutcastInfo trackInfo) {

		mOwner.showTrackInfo(mTrack, trackInfo);
	}



	/**
	 * Remembers the URL only for the error codes -3 and -1.
	 */
	@Override
	public final void onLoadFailed(
		final String url,
		final int status
	) {

		// Only statuses -3 and -1 store the URL on the owner; any other status is ignored.
		switch (status) {

		case -3:
		case -1:

			mOwner.lastBadHtml = url;

			break;
		}
	}
}
