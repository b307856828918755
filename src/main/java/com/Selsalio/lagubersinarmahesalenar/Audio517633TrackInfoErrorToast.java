package com.Selsalio.lagubersinarmahesalenar;

import android.widget.Toast;

/**
 * Closes the progress dialog and tells the user that the track info could not be fetched.
 */
final class Audio517633TrackInfoErrorToast implements Runnable {



	final Audio517633 mOwner;



	Audio517633TrackInfoErrorToast(final Audio517633 owner) {

		mOwner = owner;
	}



	@Override
	public final void run() {

		mOwner.removeDialog(3);
		// Toast.makeText takes the owner as its Context, so the owner must be a Context.
		Toast.makeText(mOwner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
