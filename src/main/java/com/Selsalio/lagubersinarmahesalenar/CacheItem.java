/*
 * Serializable record per track URL; the one shared empty() instance is handed out for every URL
 * the cache lacks, so callers must not modify it.
 */
package com.Selsalio.lagubersinarmahesalenar;

import java.io.Serializable;

/**
 * What the cache keeps of one track URL: its state, its offline copy and its playback position.
 */
public class CacheItem implements Serializable {

	/**
	 * A fixed version lets stored items be read back as long as the fields stay compatible.
	 */
	private static final long serialVersionUID = 1L;

	public enum CacheState {
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
	}

	private static final CacheItem EMPTY = new CacheItem();

	/** The offline copy is on disk */
	public boolean downloaded;
	/** Name of the offline copy in the app's cache folder; "" while there is none */
	public String fileName = "";
	public CacheState state = CacheState.NONE;
	/** Playback position kept for the track, in ms */
	public int progress;

	/** The item of an URL the cache does not hold; read only. */
	public static CacheItem empty() {
		return EMPTY;
	}
}
