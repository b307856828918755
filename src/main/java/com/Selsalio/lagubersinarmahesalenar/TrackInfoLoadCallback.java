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
        owner.showTrackInfoAsync(item, trackInfo);
    }
    
    @Override
    public final void onLoadFailed(String s, int i) {
        // Only codes -3 and -1 store the message on the owner; every other code is ignored.
        switch (i) {
        case -3: 
        case -1: 
            owner.lastBadHtml = s;
            // fall through
        
        default:
            break;
        }
    }
}
