/*
 * Completes a metadata load for Audio517640: copies the item and the loaded tags into the owner's
 * track info fields, then swaps dialog 3 for dialog 2.
 */
package com.Selsalio.lagubersinarmahesalenar;

final class MetadataLoadCallback implements TrackInfoCallback {
    final Audio517640 owner;
    final AudioItem item;
    
    MetadataLoadCallback(Audio517640 audio517640, AudioItem item) {
        owner = audio517640;
        this.item = item;
    }
    
    /**
     * A null metadata result still opens the info dialog with empty artist, album and year. The
     * title and description always come from the item.
     */
    @Override
    public final void onTrackInfoReceived(TrackInfo trackMetadata) {
        owner.removeDialog(3);
        owner.clearLoadTask();

        owner.trackInfoTitle = item.title;
        if (trackMetadata != null) {
            owner.trackInfoArtist = trackMetadata.artist;
            owner.trackInfoAlbum = trackMetadata.album;
            owner.trackInfoYear = trackMetadata.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // Always blanked here, whatever the metadata holds.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // Called only once all six fields are set, and before showDialog(2) opens the dialog.
        owner.prepareTrackInfo();
        owner.showingTrackInfo = true;
        // The pending item is cleared just before the dialog opens, after its title and
        // description were read.
        owner.clearPendingItem();
        owner.showDialog(2);
    }
}
