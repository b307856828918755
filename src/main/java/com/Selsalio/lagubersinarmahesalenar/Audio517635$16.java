package com.Selsalio.lagubersinarmahesalenar;

final class Audio517635$16
  implements StreamMetadataTask.Listener
{
  final Audio517635 activity;
  final AudioItem item;

  Audio517635$16(Audio517635 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  /**
   * Passes the item captured at creation, so the result stays tied to the item it was requested
   * for.
   */
  @Override
  public final void onInfoLoaded(ShoutcastInfo metadata)
  {
    this.activity.showStreamMetadata(this.item, metadata);
  }

  // Only the codes -1 and -3 keep the returned text
  @Override
  public final void onLoadFailed(String html, int trigger)
  {
    // Any other code leaves lastBadHtml unchanged.
    if (trigger != -3 && trigger != -1)
    {
      return;
    }
    this.activity.lastBadHtml = html;
  }
}
