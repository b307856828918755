/*
 * Names the kinds of playlist entry, read back from stored ordinal strings; only STREAM counts as
 * live.
 */
package com.Selsalio.lagubersinarmahesalenar;

/**
 * Kind of a playlist entry; the screens' _track_types arrays hold these ordinals.
 */
public enum TrackType {
	/** An asset (relative to the playlist's folder) or a file path. */
	FILE,
	/** A live http stream (Shoutcast/Icecast): no ringtone, no offline copy. */
	STREAM,
	/** An audio file on an http server, which can be kept as an offline copy. */
	REMOTE_FILE;

	public boolean isLive() {
		return this == STREAM;
	}

	/** The type whose ordinal the string holds; FILE when it holds none. */
	public static TrackType fromOrdinal(String ordinal) {
		// Any runtime failure gives FILE: " 2 " gives REMOTE_FILE, while "7", "x" or null give
		// FILE.
		try {
			return values()[Integer.parseInt(ordinal.trim())];
		} catch (RuntimeException e) {
			return FILE;
		}
	}
}
