/*
 * Lists the states of the load, expand and save steps, each with in-progress, success, error and
 * cancelled outcomes. The values are stored and sent by name, so renaming a constant changes what
 * is stored and broadcast.
 */
package com.Selsalio.lagubersinarmahesalenar;

/**
 * What a playlist manager last did. Stored in its preferences and sent in its broadcasts by name.
 */
public enum PlaylistStatus {
	UNKNOWN,
	LOADING,
	/** Loaded, and not older than the maximum age asked for. */
	FRESH,
	/** A saved playlist older than the maximum age asked for: not loaded. */
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING
}
