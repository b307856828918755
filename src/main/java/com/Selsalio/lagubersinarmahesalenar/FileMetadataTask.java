/*
 * Opens one source with MediaMetadataRetriever on a background thread, reads four tags, and passes
 * a TrackInfo or null to a TrackInfoCallback on the main thread. The second constructor wraps a
 * FileMetadataTaskListener through intoItem, so the tags land in an AudioItem.
 */
package com.Selsalio.lagubersinarmahesalenar;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a file (a path, or the URL of a file on an http server) with
 * MediaMetadataRetriever.
 */
public class FileMetadataTask extends AsyncTask<String, Void, TrackInfo> implements PlaylistStatusTaskHolder {

	private final TrackInfoCallback callback;

	public FileMetadataTask(TrackInfoCallback callback) {
		this.callback = callback;
	}

	/** Writes the tags found into the item, then hands it back. */
	public FileMetadataTask(FileMetadataTaskListener listener, AudioItem item) {
		this(intoItem(listener, item));
	}

	@Override
	protected TrackInfo doInBackground(String... urls) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// Only the first argument is read; a source starting with http uses the overload that
			// takes request headers, here an empty map, and anything else is treated as a local
			// path.
			if (urls[0].startsWith("http")) {
				retriever.setDataSource(urls[0], new HashMap<String, String>());
			} else {
				retriever.setDataSource(urls[0]);
			}
			return readTags(retriever);
		} catch (RuntimeException e) {
			// A runtime exception from the retriever gives null, which the callback cannot tell
			// apart from a file without tags.
			return null;
		} finally {
			release(retriever, null);
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		callback.onTrackInfoReceived(info);
	}

	/** The tags of the retriever's source; null when it has none. */
	static TrackInfo readTags(MediaMetadataRetriever retriever) {
		TrackInfo info = new TrackInfo();
		info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
		info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		// extractMetadata gives null for a missing key, so a file with only a year still yields
		// info with the other three fields null.
		boolean none = (info.title == null) && (info.artist == null) && (info.album == null) && (info.year == null);
		return none ? null : info;
	}

	/** Releases the retriever, and closes the asset if there is one. */
	static void release(MediaMetadataRetriever retriever, AssetFileDescriptor asset) {
		try {
			retriever.release();
			if (asset != null) {
				asset.close();
			}
		} catch (IOException e) {
			// A failure here is printed and not rethrown, so callers need no handling.
			e.printStackTrace();
		}
	}

	/** A callback that writes artist, album and year into the item and hands the item on. */
	static TrackInfoCallback intoItem(final FileMetadataTaskListener listener, final AudioItem item) {
		return new TrackInfoCallback() {

			@Override
			public void onTrackInfoReceived(TrackInfo info) {
				// With null info the item keeps its old tags, and the title is never overwritten;
				// the listener is told in both cases.
				if (info != null) {
					item.artist = info.artist;
					item.album = info.album;
					item.year = info.year;
				}
				listener.onFileMetadataTaskFinished(item);
			}
		};
	}
}
