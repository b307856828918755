/*
 * Reads an asset's metadata tags on a background thread and hands the resulting TrackInfo, or
 * null, to a callback on the main thread. The tag reading and the cleanup are shared with
 * FileMetadataTask.
 */
package com.Selsalio.lagubersinarmahesalenar;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Reads the tags of an asset with MediaMetadataRetriever, as FileMetadataTask does for a file, and
 * closes the descriptor.
 */
public class AssetMetadataTask extends AsyncTask<AssetFileDescriptor, Void, TrackInfo> implements PlaylistStatusTaskHolder {

	private final TrackInfoCallback callback;

	public AssetMetadataTask(TrackInfoCallback callback) {
		this.callback = callback;
	}

	/** Writes the tags found into the item, then hands it back. */
	public AssetMetadataTask(FileMetadataTaskListener listener, AudioItem item) {
		this(FileMetadataTask.intoItem(listener, item));
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... assets) {
		// Only the first descriptor passed to execute is read.
		AssetFileDescriptor asset = assets[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
			return FileMetadataTask.readTags(retriever);
		} catch (RuntimeException e) {
			// A data source the retriever cannot open gives null rather than an exception, and the
			// callback still runs.
			return null;
		} finally {
			// This runs on both paths, so the retriever and the descriptor are released even after
			// a failure.
			FileMetadataTask.release(retriever, asset);
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		callback.onTrackInfoReceived(info);
	}
}
