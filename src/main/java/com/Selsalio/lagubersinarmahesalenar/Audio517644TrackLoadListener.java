/*
 * Forwards a stream metadata task's result for one item to Audio517644.showTrackInfo. On an HTTP
 * or HTML error it stores the URL in the owner's lastBadHtml.
 */
package com.Selsalio.lagubersinarmahesalenar;

/**
 * Callback for loading track info for the captured item.
 */
final class Audio517644TrackLoadListener implements StreamMetadataTask.Listener {
    @Override
    public final void onInfoLoaded(ShoutcastInfo trackInfo) {
        // The info is passed on unchanged, empty results included.
        Audio517644.showTrackInfo(audio, item, trackInfo);
    }

    @Override
    public final void onLoadFailed(String url, int code) {
        // The URL is kept only for codes ERROR_HTTP and ERROR_HTML; other codes leave lastBadHtml as it
        // was.
        if (code == StreamMetadataTask.ERROR_HTTP || code == StreamMetadataTask.ERROR_HTML) {
            audio.lastBadHtml = url;
        }
    }
    final Audio517644 audio;
    final AudioItem item;

    Audio517644TrackLoadListener(Audio517644 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }
}
