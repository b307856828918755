/*
 * Implementations must handle null, which does not tell missing tags apart from a read error.
 */
package com.Selsalio.lagubersinarmahesalenar;

/**
 * Result of a FileMetadataTask or AssetMetadataTask: the tags found, or null when the track has
 * none or cannot be read.
 */
public interface TrackInfoCallback {

	void onTrackInfoReceived(TrackInfo info);
}
