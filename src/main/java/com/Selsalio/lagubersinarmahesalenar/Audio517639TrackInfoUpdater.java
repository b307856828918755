/*
 * Shows one item in dialog 2 as a track without tags: artist, album, year and stream text are
 * blank, and title and description come from the item.
 */
package com.Selsalio.lagubersinarmahesalenar;

final class Audio517639TrackInfoUpdater implements Runnable {
    final Audio517639 owner;
    final AudioItem item;

    Audio517639TrackInfoUpdater(Audio517639 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        // Unlike in the receiver, clearPendingTrackItem runs here before the fields are written
        // and before showingTrackInfo is set.
        owner.removeDialog(3);
        owner.clearPendingTask();
        owner.clearPendingTrackItem();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.prepareTrackInfo();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
