package com.Selsalio.lagubersinarmahesalenar;

/**
 * Fills the track-info fields for the captured item from metadata. Null metadata leaves artist,
 * album and year as empty strings instead of null.
 */
final class Audio517644$17 implements TrackInfoCallback {
    @Override
    public final void onTrackInfoReceived(TrackInfo trackMetadata) {
        Audio517644$17.this.audio.removeDialog(3);
        Audio517644.resetBlink(Audio517644$17.this.audio);
        Audio517644$17.this.audio.trackInfoTitle = Audio517644$17.this.item.title;
        if (trackMetadata != null) {
            Audio517644$17.this.audio.trackInfoArtist = trackMetadata.artist;
            Audio517644$17.this.audio.trackInfoAlbum = trackMetadata.album;
            Audio517644$17.this.audio.trackInfoYear = trackMetadata.year;
        } else {
            Audio517644$17.this.audio.trackInfoArtist = "";
            Audio517644$17.this.audio.trackInfoAlbum = "";
            Audio517644$17.this.audio.trackInfoYear = "";
        }
        // Always cleared, whether or not metadata arrived.
        Audio517644$17.this.audio.trackInfoShoutcast = "";
        Audio517644$17.this.audio.trackInfoDescription = Audio517644$17.this.item.description;
        Audio517644.refreshList(Audio517644$17.this.audio);
        // Set before showRefreshAction and showDialog(2) run.
        Audio517644$17.this.audio.showingTrackInfo = true;
        Audio517644.showRefreshAction(Audio517644$17.this.audio);
        Audio517644$17.this.audio.showDialog(2);
    }
    final Audio517644 audio;
    final AudioItem item;

    Audio517644$17(Audio517644 paramAudio, AudioItem paramAudioItem)
    {
        this.audio = paramAudio;
        this.item = paramAudioItem;
    }
}
