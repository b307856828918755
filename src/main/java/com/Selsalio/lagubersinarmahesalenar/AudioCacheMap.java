/*
 * Holds per-URL cache items in a concurrent map. An item is created on the first write for its
 * URL, and state and downloaded changes are reported to the status listener. Reads never add
 * items; they fall back to CacheItem.empty(). Only file names are stored, and full paths are
 * joined to the static cacheDirectory at call time.
 */
package com.Selsalio.lagubersinarmahesalenar;

import android.net.Uri;

import java.io.File;
import java.io.Serializable;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache items of one cache file, keyed by track URL. AudioCacheSaver writes it to that file with
 * Java serialisation and AudioCacheLoader reads it back; the listeners are not kept.
 */
public class AudioCacheMap implements Serializable {

	/**
	 * Fixed at 1, so saved files still match this class after changes that serialisation treats as
	 * compatible.
	 */
	private static final long serialVersionUID = 1L;

	public interface DeleteListener {
		void onDeleted(String filename, String path, boolean success);
	}

	/**
	 * One shared map with no delete listener.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	/** The app's cache folder, which holds the offline copies; set by AudioCacheService */
	static String cacheDirectory;

	public transient BoundServiceHolder.StatusListener statusListener;
	public transient DeleteListener deleteListener;

	/** Written by the service's thread while a saver may be writing it out */
	private final ConcurrentHashMap<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();

	public AudioCacheMap(DeleteListener deleteListener) {
		this.deleteListener = deleteListener;
	}

	/** Takes in the other map's items; they replace this map's items of the same URL. */
	public void merge(AudioCacheMap other) {
		// The CacheItem objects are shared, not copied, so a later change through either map shows
		// in both; items that exist only in this map stay.
		items.putAll(other.items);
	}

	/**
	 * Creates and stores an item on first use, so setters work for any new URL; a null URL throws,
	 * because ConcurrentHashMap takes no null keys.
	 */
	private CacheItem item(String url) {
		CacheItem item = items.get(url);
		if (item == null) {
			item = new CacheItem();
			items.put(url, item);
		}
		return item;
	}

	private void changed(String url, CacheItem item) {
		// Only state and downloaded changes are reported; setProgress reaches no listener.
		if (statusListener != null) statusListener.onStatusChanged(url, item.state);
	}

	public void setProgress(String url, int progress) {
		item(url).progress = progress;
	}

	public void setState(String url, CacheItem.CacheState state) {
		CacheItem item = item(url);
		item.state = state;
		changed(url, item);
	}

	public CacheItem.CacheState getState(String url) {
		return getItem(url).state;
	}

	public void setDownloaded(String url, boolean downloaded) {
		CacheItem item = item(url);
		item.downloaded = downloaded;
		changed(url, item);
	}

	public boolean isDownloaded(String url) {
		return getItem(url).downloaded;
	}

	/** The item of the URL, or the empty item */
	public CacheItem getItem(String url) {
		// The null check is needed because ConcurrentHashMap.get throws on a null key.
		CacheItem item = (url != null) ? items.get(url) : null;
		return (item != null) ? item : CacheItem.empty();
	}

	public boolean contains(String url) {
		return (url != null) && items.containsKey(url);
	}

	/** Full path of the URL's offline copy; "" when it has none */
	public String getFilePath(String url) {
		String fileName = getItem(url).fileName;
		// An empty name means there is no copy. With cacheDirectory "/data/cache" and name
		// "ab_x.mp3" the result is "/data/cache/ab_x.mp3"; before cacheDirectory is set, File
		// treats the null parent as absent and gives the bare name.
		return (fileName.length() > 0) ? new File(cacheDirectory, fileName).getPath() : "";
	}

	/** Keeps the copy's name only: the map holds no path of this install. */
	public void setFilePath(String url, String path) {
		item(url).fileName = new File(path).getName();
	}

	/** A path in the cache folder for the URL's copy, e.g. "…/cache/1a2b3c_song.mp3" */
	public String createFilePath(String url) {
		String name = Uri.parse(url).getLastPathSegment();
		// The hash tells apart copies whose URLs share a last segment, unless their hashes
		// collide. A negative hash gives eight hex digits, e.g. -100 gives "ffffff9c". A URL with
		// no path gives a name that ends in "_".
		return new File(cacheDirectory, Integer.toHexString(url.hashCode()) + "_"
				+ ((name != null) ? name.replace('/', '_') : "")).getPath();
	}

	public String getCacheDirectory() {
		return cacheDirectory;
	}
}
