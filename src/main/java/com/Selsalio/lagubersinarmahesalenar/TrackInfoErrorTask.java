/*
 * Runnable that, when run, removes dialog 3 from its owner and shows a long toast reporting that
 * track info was unavailable.
 */
package com.Selsalio.lagubersinarmahesalenar;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
    final Audio517640 owner;
    
    TrackInfoErrorTask(Audio517640 audio517640) {
        owner = audio517640;
    }
    
    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
