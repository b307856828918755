package com.Selsalio.lagubersinarmahesalenar;

/**
 * Fills the track-info fields as if no metadata came back, with only the title and description
 * taken from the item.
 */
final class Audio517644$18 implements Runnable {
    @Override
    public final void run() {
        Audio517644$18.this.audio.removeDialog(3);
        Audio517644.resetBlink(Audio517644$18.this.audio);
        // Called here before the fields are set and before showingTrackInfo becomes true.
        Audio517644.showRefreshAction(Audio517644$18.this.audio);
        Audio517644$18.this.audio.trackInfoTitle = Audio517644$18.this.item.title;
        Audio517644$18.this.audio.trackInfoArtist = "";
        Audio517644$18.this.audio.trackInfoAlbum = "";
        Audio517644$18.this.audio.trackInfoYear = "";
        Audio517644$18.this.audio.trackInfoShoutcast = "";
        Audio517644$18.this.audio.trackInfoDescription = Audio517644$18.this.item.description;
        Audio517644.refreshList(Audio517644$18.this.audio);
        Audio517644$18.this.audio.showingTrackInfo = true;
        Audio517644$18.this.audio.showDialog(2);
    }
    final Audio517644 audio;
    final AudioItem item;

    Audio517644$18(Audio517644 paramAudio, AudioItem paramAudioItem)
    {
        this.audio = paramAudio;
        this.item = paramAudioItem;
    }
}
