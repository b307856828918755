/*
 * Listener for a stream metadata task on one item. Loaded info goes to the owner's showTrackInfo,
 * and a failure with an HTTP or HTML code records the URL in the owner's lastBadHtml.
 */
package com.Selsalio.lagubersinarmahesalenar;

/**
 * Receives stream metadata results for one item and forwards them to the owner.
 */
final class Audio517639TrackLoadListener implements StreamMetadataTask.Listener {
    final Audio517639 owner;
    final AudioItem item;

    Audio517639TrackLoadListener(Audio517639 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onInfoLoaded(ShoutcastInfo shoutcastInfo) {
        // The info is passed on unchanged, whatever it holds; the owner decides what an empty
        // result means.
        owner.showTrackInfo(item, shoutcastInfo);
    }

    @Override
    public final void onLoadFailed(String url, int code) {
        // Only the codes ERROR_HTTP and ERROR_HTML store the URL. Any other code leaves lastBadHtml
        // unchanged.
        if ((code == StreamMetadataTask.ERROR_HTTP)
                || (code == StreamMetadataTask.ERROR_HTML)) {
            owner.lastBadHtml = url;
        }
    }
}
