package com.Selsalio.lagubersinarmahesalenar;

final class Audio517635$18
  implements Runnable
{
  final Audio517635 activity;
  final AudioItem item;

  Audio517635$18(Audio517635 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  /**
   * Fallback with no track details: fills the same fields as the null-info case of Audio517635$17
   * and opens the same dialog.
   */
  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    this.activity.hideProgress();
    this.activity.updateOptionsMenu();
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.addTrackToClipboard();
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
