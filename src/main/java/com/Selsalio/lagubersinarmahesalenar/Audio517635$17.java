package com.Selsalio.lagubersinarmahesalenar;

final class Audio517635$17
  implements TrackInfoCallback
{
  final Audio517635 activity;
  final AudioItem item;

  Audio517635$17(Audio517635 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfoReceived(TrackInfo info)
  {
    this.activity.removeDialog(3);
    this.activity.hideProgress();
    this.activity.trackInfoTitle = this.item.title;
    // Null info still opens the dialog. Artist, album and year are set to empty, so no values from
    // an earlier track remain.
    if (info != null)
    {
      this.activity.trackInfoArtist = info.artist;
      this.activity.trackInfoAlbum = info.album;
      this.activity.trackInfoYear = info.year;
    }
    else
    {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    // Cleared on both paths; this callback never supplies Shoutcast text.
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.addTrackToClipboard();
    this.activity.showingTrackInfo = true;
    this.activity.updateOptionsMenu();
    this.activity.showDialog(2);
  }
}
