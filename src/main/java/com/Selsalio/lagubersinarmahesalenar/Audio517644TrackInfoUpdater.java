/*
 * Run for one item when its info is shown without tags. Every field is written, so nothing from an
 * earlier lookup stays.
 */
package com.Selsalio.lagubersinarmahesalenar;

/**
 * Fills the track-info fields as if no metadata came back, with only the title and description
 * taken from the item.
 */
final class Audio517644TrackInfoUpdater implements Runnable {
    @Override
    public final void run() {
        // Opens like the receiver: the progress dialog is removed and resetBlink runs.
        audio.removeDialog(Audio517644.GET_TRACK_INFO_DIALOG);
        Audio517644.resetBlink(audio);
        // Called here before the fields are set and before showingTrackInfo becomes true.
        Audio517644.showRefreshAction(audio);
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // refreshList runs only after all six fields hold their new values.
        Audio517644.refreshList(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(Audio517644.TRACK_INFO_DIALOG);
    }
    final Audio517644 audio;
    final AudioItem item;

    Audio517644TrackInfoUpdater(Audio517644 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }
}
