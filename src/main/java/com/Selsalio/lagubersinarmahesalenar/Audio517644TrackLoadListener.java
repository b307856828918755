package com.Selsalio.lagubersinarmahesalenar;

/**
 * Callback for loading track info for the captured item.
 */
final class Audio517644$16 implements StreamMetadataTask.Listener {
    @Override
    public final void onInfoLoaded(ShoutcastInfo trackInfo) {
        Audio517644.showTrackInfo(Audio517644$16.this.audio, Audio517644$16.this.item, trackInfo);
    }

    @Override
    public final void onLoadFailed(String html, int rc) {
        // The failed HTML is kept only for codes -3 and -1; other codes leave lastBadHtml as it
        // was.
        if (rc == -3 || rc == -1) {
            Audio517644$16.this.audio.lastBadHtml = html;
        }
    }
    final Audio517644 audio;
    final AudioItem item;

    Audio517644$16(Audio517644 paramAudio, AudioItem paramAudioItem)
    {
        this.audio = paramAudio;
        this.item = paramAudioItem;
    }
}
