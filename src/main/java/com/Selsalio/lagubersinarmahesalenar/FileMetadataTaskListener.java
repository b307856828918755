/*
 * Called even when no tags were found, with the item's tags then left as they were.
 */
package com.Selsalio.lagubersinarmahesalenar;

/**
 * Result of a FileMetadataTask or AssetMetadataTask made with an item: the item, with the artist,
 * album and year tags found written into it.
 */
public interface FileMetadataTaskListener {

	void onFileMetadataTaskFinished(AudioItem item);
}
