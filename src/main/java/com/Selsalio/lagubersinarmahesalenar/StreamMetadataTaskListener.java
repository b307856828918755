/*
 * A single callback that StreamMetadataTask's adapting constructor calls once per task, from
 * onPostExecute on the main thread.
 */
package com.Selsalio.lagubersinarmahesalenar;

/**
 * Result of a StreamMetadataTask made with an item: the item, its station info
 * (ShoutcastInfo.empty() when the lookup failed), and the stream's URL when the server answered
 * with a web page or an HTTP error (null otherwise), so that the URL is not looked up again.
 */
public interface StreamMetadataTaskListener {

	void onStreamMetadataTaskFinished(AudioItem item, ShoutcastInfo info, String html);
}
