/*
 * Lets the screen cancel any of the lookup tasks through one type; the signature matches
 * AsyncTask.cancel, so AsyncTask subclasses implement it without extra code.
 */
package com.Selsalio.lagubersinarmahesalenar;

/**
 * A running track info lookup that the screen can cancel (StreamMetadataTask, FileMetadataTask,
 * AssetMetadataTask); AsyncTask's cancel implements it.
 */
public interface PlaylistStatusTaskHolder {

	boolean cancel(boolean mayInterruptIfRunning);
}
