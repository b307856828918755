package com.Selsalio.lagubersinarmahesalenar;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays a screen's playlist. So far it holds only what the playlist managers hand over; playback comes with
 * its own issue.
 */
public class AudioService extends Service {

	public enum PlaybackState { Stopped, Preparing, Playing, Paused }

	/** The service while it runs, else null: playback sets it. */
	static AudioService running;

	/** The playlist the service plays. */
	Playlist playlist;

	/** A manager loaded a saved playlist: the running service takes it when it plays the same playlist. */
	static void onPlaylistLoaded(Playlist loaded) {
		AudioService service = running;
		if (service != null && loaded != null && loaded.isSamePlaylist(service.playlist)) {
			service.playlist = loaded;
		}
	}

	/** A manager expanded a playlist; it hands over the playlist as it was before expanding. */
	static void onPlaylistExpanded(Playlist playlist) {
		onPlaylistLoaded(playlist);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
