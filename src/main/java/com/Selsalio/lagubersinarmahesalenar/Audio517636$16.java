package com.Selsalio.lagubersinarmahesalenar;

/**
 * Stream metadata listener for an audio item. Hands the result to the
 * activity.
 */
final class Audio517636$16 implements StreamMetadataTask.Listener {
	final Audio517636 this$0;
	final AudioItem val$aitem;

	Audio517636$16(Audio517636 activity, AudioItem audioitem) {

		this$0 = activity;
		val$aitem = audioitem;
	}

	@Override
	public final void onInfoLoaded(ShoutcastInfo shoutcastInfo) {

		// Passes along the item this lookup was started for, not whatever is current.
		this$0.displayShoutcastInfo(val$aitem, shoutcastInfo);
	}

	@Override
	public final void onLoadFailed(String badResponse, int streamNotFound) {

		// Only the error codes -3 and -1 keep the response.
		if (streamNotFound == -3 || streamNotFound == -1) {

			this$0.lastBadHtml = badResponse;
		}
	}
}
