package com.Selsalio.lagubersinarmahesalenar;

import android.widget.Toast;

/**
 * Tells the user that the track info could not be fetched.
 */
final class Audio517636$19 implements Runnable {
	final Audio517636 this$0;

	Audio517636$19(Audio517636 activity) {

		this$0 = activity;
	}

	@Override
	public final void run() {

		// Dialog 3 is removed on failure too, before the toast.
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
