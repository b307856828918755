package com.Selsalio.lagubersinarmahesalenar;

/**
 * Passes loaded track info on to the owner; load errors only record the URL, and only for some
 * statuses.
 */
final class Audio517632TrackLoadListener implements StreamMetadataTask.Listener {



	final Audio517632 mOwner;
	final AudioItem mTrack;



	Audio517632TrackLoadListener(
		final Audio517632 owner,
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
	 * Remembers the URL only for the error codes ERROR_HTTP and ERROR_HTML.
	 */
	@Override
	public final void onLoadFailed(
		final String url,
		final int code
	) {

		// Only codes ERROR_HTTP and ERROR_HTML store the URL on the owner; any other code is ignored.
		switch (code) {

		case StreamMetadataTask.ERROR_HTTP:
		case StreamMetadataTask.ERROR_HTML:

			mOwner.lastErrorHtml = url;

			break;
		}
	}
}
