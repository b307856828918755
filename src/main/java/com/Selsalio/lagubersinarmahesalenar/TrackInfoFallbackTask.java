/*
 * Runs once for one item. It removes the progress dialog and clears the owner's lookup state, then
 * fills the owner's track info fields from the item alone and opens dialog 2.
 */
package com.Selsalio.lagubersinarmahesalenar;

/**
 * Fills the same fields and dialog as MetadataLoadCallback, but with only the item's title and
 * description; every metadata field is empty.
 */
final class TrackInfoFallbackTask implements Runnable {
    final Audio517640 owner;
    final AudioItem item;
    
    TrackInfoFallbackTask(Audio517640 audio517640, AudioItem item) {
        owner = audio517640;
        this.item = item;
    }
    
    @Override
    public final void run() {
        // removeDialog discards dialog 3 entirely, so it is created afresh the next time it is
        // shown.
        owner.removeDialog(3);
        owner.clearLoadTask();
        owner.clearPendingItem();

        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // Runs only after every field is set, and before the dialog is shown.
        owner.prepareTrackInfo();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
