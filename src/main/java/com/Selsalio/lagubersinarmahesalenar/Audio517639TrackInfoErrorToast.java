/*
 * Closes the owner's dialog 3 and shows a long "unable to get track info" toast; the owner's
 * fields and pending state stay untouched.
 */
package com.Selsalio.lagubersinarmahesalenar;

import android.widget.Toast;

final class Audio517639TrackInfoErrorToast implements Runnable {
    final Audio517639 owner;

    Audio517639TrackInfoErrorToast(Audio517639 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
