/*
 * Adapts StreamMetadataTask.Listener for Audio517640. A failure records the URL on the owner. The
 * result, station info or ShoutcastInfo.empty() after a failure, goes to showTrackInfoAsync
 * together with the item captured at construction.
 */
package com.Selsalio.lagubersinarmahesalenar;

/**
 * Keeps the requested item so the track info is shown for that item rather than whatever is
 * current.
 */
final class TrackInfoLoadCallback implements StreamMetadataTask.Listener {
    final Audio517640 owner;
    final AudioItem item;
    
    TrackInfoLoadCallback(Audio517640 audio517640, AudioItem item) {
        owner = audio517640;
        this.item = item;
    }
    
    @Override
    public final void onInfoLoaded(ShoutcastInfo trackInfo) {
        // On failure this runs after onLoadFailed, so lastBadHtml is already set when
        // showTrackInfoAsync runs.
        owner.showTrackInfoAsync(item, trackInfo);
    }
    
    @Override
    public final void onLoadFailed(String url, int code) {
        // Only codes ERROR_HTTP and ERROR_HTML store the URL on the owner; every other code is ignored.
        switch (code) {
        case StreamMetadataTask.ERROR_HTTP: 
        case StreamMetadataTask.ERROR_HTML: 
            owner.lastBadHtml = url;
            // fall through
        
        default:
            break;
        }
    }
}
