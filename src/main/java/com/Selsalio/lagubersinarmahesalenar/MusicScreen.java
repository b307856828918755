/*
 * Base activity for the music screens. It shows the shared layout and titles the toolbar with the
 * id the subclass passes in. It also ties one MusicControls object to the lifecycle: created in
 * onCreate, started in onStart, stopped in onStop and destroyed in onDestroy. The track info
 * lookup is created with the screen and cancelled when the screen is destroyed.
 */
package com.Selsalio.lagubersinarmahesalenar;

import android.os.Bundle;

/**
 * The frame of the screens Audio517634, Audio517635, Audio517636 and Audio517638: audio_main with the screen's title, its track list and the music controls, bound to AudioService
 * while the screen shows, and the track info lookup with its dialogs 2 and 3.
 */
abstract class MusicScreen extends AndromoActivity {

	protected static final int DIALOG_TRACK_INFO = 2;
	protected static final int DIALOG_GETTING_TRACK_INFO = 3;

	private final int titleId;
	private final int rowLayout;
	MusicControls controls;
	/**
	 * Built at field initialisation with this screen as its context, so it exists before onCreate
	 * and lives as long as the activity.
	 */
	final TrackInfoLookup lookup = new TrackInfoLookup(this);

	MusicScreen(int titleId, int rowLayout) {
		this.titleId = titleId;
		this.rowLayout = rowLayout;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(titleId);
		// controls stays null until this line, and onStart, onStop and onDestroy all dereference
		// it, so they rely on onCreate having run first.
		controls = new MusicControls(this, rowLayout);
	}

	/** An empty playlist of this screen under the key, for its manager to expand from the arrays. */
	Playlist emptyPlaylist(String playlistKey) {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.playlistKey = playlistKey;
		// The expander takes this screen's class name as its id and holds no tracks, so the result
		// has size 0, current index -1 and sequential, no-repeat modes.
		return expander.build();
	}

	@Override
	protected void onStart() {
		super.onStart();
		controls.start();
	}

	@Override
	protected void onStop() {
		// Controls stop before the base class stops, the reverse of onStart, where they start
		// after it.
		controls.stop();
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		controls.destroy();
		// Cancelled here so a lookup still running cannot report back to a destroyed screen.
		lookup.cancel();
		super.onDestroy();
	}
}
