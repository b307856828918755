package com.Selsalio.lagubersinarmahesalenar;

final class Audio517638$17
  implements TrackInfoCallback
{
  final Audio517638 this$0;
  final AudioItem val$item;
  
  Audio517638$17(Audio517638 paramAudio, AudioItem paramAudioItem)
  {
    this$0 = paramAudio;
    val$item = paramAudioItem;
  }
  
  @Override
  public final void onTrackInfoReceived(TrackInfo paramTrackInfo)
  {
    this$0.removeDialog(3);
    Audio517638.resetTrackInfo(this$0);
    this$0.trackInfoTitle = val$item.title;
    // A null result blanks artist, album and year so nothing from an earlier item remains.
    if (paramTrackInfo != null)
    {
      this$0.trackInfoArtist = paramTrackInfo.artist;
      this$0.trackInfoAlbum = paramTrackInfo.album;
      this$0.trackInfoYear = paramTrackInfo.year;
    }
    else
    {
      this$0.trackInfoArtist = "";
      this$0.trackInfoAlbum = "";
      this$0.trackInfoYear = "";
    }
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$item.description;
    // All fields are set before binding, and showingTrackInfo is set before the refresh and the
    // dialog.
    Audio517638.bindTrackInfo(this$0);
    this$0.showingTrackInfo = true;
    Audio517638.refreshTrackInfoView(this$0);
    this$0.showDialog(2);
  }
}
