/*
 * Takes a tag lookup's result for one item, writes the owner's track-info fields from the item and
 * the tags, and opens dialog 2 once dialog 3 is closed.
 */
package com.Selsalio.lagubersinarmahesalenar;

final class Audio517639TrackInfoReceiver implements TrackInfoCallback {
    final Audio517639 owner;
    final AudioItem item;

    Audio517639TrackInfoReceiver(Audio517639 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfoReceived(TrackInfo info) {
        // Dialog 3 is closed and clearPendingTask runs before any field is written.
        owner.removeDialog(3);
        owner.clearPendingTask();
        owner.trackInfoTitle = item.title;
        // Without track info, artist, album and year become empty strings rather than keeping
        // earlier values.
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // A tag result carries no stream text, so the Shoutcast field is always blanked.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // prepareTrackInfo runs only after every field holds its new value.
        owner.prepareTrackInfo();
        // Set before clearPendingTrackItem and showDialog(2) so both see the track info as showing.
        owner.showingTrackInfo = true;
        owner.clearPendingTrackItem();
        owner.showDialog(2);
    }
}
