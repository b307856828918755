package com.Selsalio.lagubersinarmahesalenar;

import android.widget.Toast;

final class Audio517644$19 implements Runnable {
    @Override
    public final void run() {
        Audio517644$19.this.audio.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(Audio517644$19.this.audio, R.string.unable_to_get_track_info, 1).show();
    }
    final Audio517644 audio;

    Audio517644$19(Audio517644 paramAudio)
    {
        this.audio = paramAudio;
    }
}
