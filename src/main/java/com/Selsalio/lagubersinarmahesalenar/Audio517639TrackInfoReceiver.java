package com.Selsalio.lagubersinarmahesalenar;

final class Audio517639$17 implements TrackInfoCallback {
    final Audio517639 owner;
    final AudioItem item;

    Audio517639$17(Audio517639 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfoReceived(TrackInfo info) {
        owner.removeDialog(3);
        owner.generateTrackInfoMessage();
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
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoMessage();
        // Set before updateProgressDialog and showDialog(2) so both see the track info as showing.
        owner.showingTrackInfo = true;
        owner.updateProgressDialog();
        owner.showDialog(2);
    }
}
