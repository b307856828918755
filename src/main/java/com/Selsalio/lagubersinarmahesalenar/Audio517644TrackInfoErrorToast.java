/*
 * Closes the owner's GET_TRACK_INFO_DIALOG and shows a long toast saying track info could not be
 * got; nothing else on the owner changes.
 */
package com.Selsalio.lagubersinarmahesalenar;

import android.widget.Toast;

final class Audio517644TrackInfoErrorToast implements Runnable {
    @Override
    public final void run() {
        audio.removeDialog(Audio517644.GET_TRACK_INFO_DIALOG);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
    final Audio517644 audio;

    Audio517644TrackInfoErrorToast(Audio517644 audio)
    {
        this.audio = audio;
    }
}
