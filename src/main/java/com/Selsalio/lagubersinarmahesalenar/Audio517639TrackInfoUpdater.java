package com.Selsalio.lagubersinarmahesalenar;

final class Audio517639$18 implements Runnable {
    final Audio517639 owner;
    final AudioItem item;

    Audio517639$18(Audio517639 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.generateTrackInfoMessage();
        owner.updateProgressDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoMessage();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
