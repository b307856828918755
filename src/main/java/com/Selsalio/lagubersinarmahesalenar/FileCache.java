/*
 * Both switches return true unconditionally, so a caller checking either one always takes its
 * enabled path.
 */
package com.Selsalio.lagubersinarmahesalenar;

/**
 * Whether offline copies are used and queued downloads are started again. The app has no setting
 * for either, so both are on.
 */
public final class FileCache {

	/** Copies on disk count as the track's offline copy */
	public static boolean isCacheEnabled() {
		return true;
	}

	/** Downloads left QUEUED are queued again */
	public static boolean isDownloadEnabled() {
		return true;
	}
}
