package com.Selsalio.lagubersinarmahesalenar;

/**
 * Receives stream metadata results for one item and forwards them to the owner.
 */
final class Audio517639$16 implements StreamMetadataTask.Listener {
    final Audio517639 owner;
    final AudioItem item;

    Audio517639$16(Audio517639 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onInfoLoaded(ShoutcastInfo shoutcastInfo) {
        owner.showTrackInfo(item, shoutcastInfo);
    }

    @Override
    public final void onLoadFailed(String responseString, int attemptCount) {
        // Only attempt counts -3 and -1 store the response. Any other count leaves lastBadHtml
        // unchanged.
        if ((attemptCount == -3)
                || (attemptCount == -1)) {
            owner.lastBadHtml = responseString;
        }
    }
}
