package com.Selsalio.lagubersinarmahesalenar;

final class Audio517638$18
  implements Runnable
{
  final Audio517638 this$0;
  final AudioItem val$item;
  
  Audio517638$18(Audio517638 paramAudio, AudioItem paramAudioItem)
  {
    this$0 = paramAudio;
    val$item = paramAudioItem;
  }
  
  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    Audio517638.resetTrackInfo(this$0);
    // Here the view is refreshed before the fields are filled and before showingTrackInfo is set.
    Audio517638.refreshTrackInfoView(this$0);
    this$0.trackInfoTitle = val$item.title;
    this$0.trackInfoArtist = "";
    this$0.trackInfoAlbum = "";
    this$0.trackInfoYear = "";
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$item.description;
    Audio517638.bindTrackInfo(this$0);
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
  }
}
