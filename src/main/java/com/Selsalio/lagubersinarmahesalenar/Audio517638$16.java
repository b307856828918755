package com.Selsalio.lagubersinarmahesalenar;

/**
 * Forwards the metadata for the captured item to showTrackInfo.
 */
final class Audio517638$16
  implements StreamMetadataTask.Listener
{
  final Audio517638 this$0;
  final AudioItem val$item;
  
  Audio517638$16(Audio517638 paramAudio, AudioItem paramAudioItem)
  {
    this$0 = paramAudio;
    val$item = paramAudioItem;
  }
  
  @Override
  public final void onInfoLoaded(ShoutcastInfo paramShoutcastInfo)
  {
    Audio517638.showTrackInfo(this$0, val$item, paramShoutcastInfo);
  }
  
  @Override
  public final void onLoadFailed(String paramString, int paramInt)
  {
    // Only codes -3 and -1 keep the failure text in lastBadHtml. Other failures are ignored.
    if ((paramInt == -3) || (paramInt == -1)) {
      this$0.lastBadHtml = paramString;
    }
  }
}
