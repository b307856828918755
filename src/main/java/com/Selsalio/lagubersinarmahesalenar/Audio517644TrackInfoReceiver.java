/*
 * Callback for a tag lookup on one Audio517644 item. It removes the progress dialog, calls
 * resetBlink and writes the six track-info fields. It then runs refreshList, showRefreshAction and
 * showDialog in that order.
 */
package com.Selsalio.lagubersinarmahesalenar;

/**
 * Fills the track-info fields for the captured item from metadata. Null metadata leaves artist,
 * album and year as empty strings instead of null.
 */
final class Audio517644TrackInfoReceiver implements TrackInfoCallback {
    @Override
    public final void onTrackInfoReceived(TrackInfo trackMetadata) {
        // Removed rather than dismissed, so the owner builds a new progress dialog for the next
        // lookup.
        audio.removeDialog(Audio517644.GET_TRACK_INFO_DIALOG);
        Audio517644.resetBlink(audio);
        audio.trackInfoTitle = item.title;
        if (trackMetadata != null) {
            audio.trackInfoArtist = trackMetadata.artist;
            audio.trackInfoAlbum = trackMetadata.album;
            audio.trackInfoYear = trackMetadata.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // Always cleared, whether or not metadata arrived.
        audio.trackInfoShoutcast = "";
        // Title and description always come from the item, never from the metadata.
        audio.trackInfoDescription = item.description;
        Audio517644.refreshList(audio);
        // Set before showRefreshAction and showDialog run.
        audio.showingTrackInfo = true;
        Audio517644.showRefreshAction(audio);
        audio.showDialog(Audio517644.TRACK_INFO_DIALOG);
    }
    final Audio517644 audio;
    final AudioItem item;

    Audio517644TrackInfoReceiver(Audio517644 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }
}
