/*
 * Holds only the listener type for per-item cache state changes and declares no service methods
 * itself.
 */
package com.Selsalio.lagubersinarmahesalenar;

/**
 * A service that the screens bind and hold (AudioCacheService).
 */
public interface BoundServiceHolder {

	/** Told of each change of a cache item; filename is the item's key, its URL. */
	interface StatusListener {
		void onStatusChanged(String filename, CacheItem.CacheState status);
	}
}
