/*
 * Ignores the context and always returns STREAM; no preference is read.
 */
package com.Selsalio.lagubersinarmahesalenar;

import android.content.Context;

/** Playback preferences; the one player here streams. */
public class PodcastPreferences {

	public static PlayerType getPlayerType(Context context) {
		return PlayerType.STREAM;
	}
}
