/*
 * A one-value enum; PodcastPreferences.getPlayerType always returns STREAM.
 */
package com.Selsalio.lagubersinarmahesalenar;

/** How the screens' tracks are played: streamed by AudioService. */
public enum PlayerType {
	STREAM
}
