/*
 * Reports storage as available on every call, so callers never get a false case.
 */
package com.Selsalio.lagubersinarmahesalenar;

/**
 * Where offline copies may be kept. They go to the app's own cache folder, which is always there.
 */
public final class CachePolicy {

	public static boolean isStorageAvailable() {
		return true;
	}
}
