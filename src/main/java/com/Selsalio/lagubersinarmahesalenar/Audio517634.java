package com.Selsalio.lagubersinarmahesalenar;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

/**
 * Plays its playlist through AudioService with the music controls. The playlist is expanded from the
 * Audio517634 arrays by Audio517634_PlaylistManager and saved on the first run, and loaded from that file later.
 * A track's menu shows its info: the station info of a live stream, or the tags of an asset or a file.
 */
public class Audio517634 extends MusicScreen {

	private static final String FILENAME_PLAYLIST = "Audio517634_playlist.json";
	private static final String PLAYLIST_KEY = "Audio517634/playlist_956957_417767_517634";

	/** The URL of a stream whose lookup answered with a page or an HTTP error: it is not looked up again. */
	String failedEntryId;
	/** What the track info dialog shows: the track's name, its tags, the stream's notes, its description. */
	String infoName;
	String infoArtist;
	String infoTitle;
	String infoAlbum;
	String infoNotes;
	String infoDescription;
	boolean showingTrackInfo;

	private View trackInfoView;

	public Audio517634() {
		super(R.string.Audio517634_activity_title, R.layout.audio_list_row_audio517634);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// No saved playlist (the first run) is expanded from the arrays.
		controls.loadPlaylist(Audio517634_PlaylistManager.createLoadIntent(this, FILENAME_PLAYLIST),
				Audio517634_PlaylistManager.ACTION_BROADCAST_PLAYLIST_LOADED,
				Audio517634_PlaylistManager.ACTION_BROADCAST_PLAYLIST_EXPANDED,
				Audio517634_PlaylistManager.ACTION_BROADCAST_PLAYLIST_NOT_LOADED,
				Audio517634_PlaylistManager::getLoadedPlaylist, this::expandPlaylist);
	}

	/** Hands the manager an empty playlist of this screen to expand from the arrays and to save. */
	private void expandPlaylist() {
		Audio517634_PlaylistManager.setLoadedPlaylist(emptyPlaylist(PLAYLIST_KEY));
		startService(new Intent(Audio517634_PlaylistManager.ACTION_EXPAND, null, this, Audio517634_PlaylistManager.class)
				.putExtra(Audio517634_PlaylistManager.DATAKEY_FILES_RES_ID, R.array.Audio517634_track_files)
				.putExtra(Audio517634_PlaylistManager.DATAKEY_TITLES_RES_ID, R.array.Audio517634_track_titles)
				.putExtra(Audio517634_PlaylistManager.DATAKEY_DESCRIPTIONS_RES_ID, R.array.Audio517634_track_descriptions)
				.putExtra(Audio517634_PlaylistManager.DATAKEY_TRACK_TYPES_RES_ID, R.array.Audio517634_track_types)
				.putExtra(Audio517634_PlaylistManager.DATAKEY_FILENAME, FILENAME_PLAYLIST)
				.putExtra(Audio517634_PlaylistManager.DATAKEY_SAVE_AFTER_EXPANDING, true));
	}

	/** Group 6, track info: the lookup runs while dialog 3 shows; its result comes in dialog 2 or a toast. */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (item.getGroupId() != 6) {
			return super.onContextItemSelected(item);
		}
		AudioItem audioItem = controls.getPlaylist().getItem(item.getItemId());
		lookup.start(controls.getPlaylist(), audioItem, failedEntryId, new Audio517634$16(this, audioItem),
				new Audio517634$17(this, audioItem), new Audio517634$18(this, audioItem), new Audio517634$19(this));
		return true;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case DIALOG_TRACK_INFO:
				trackInfoView = getLayoutInflater().inflate(R.layout.audio_track_info, null);
				// The year's row holds the title tag here.
				((TextView) trackInfoView.findViewById(R.id.year_heading)).setText(R.string.title);
				access$5100(this);
				return lookup.createInfoDialog(trackInfoView, dialog -> showingTrackInfo = false);
			case DIALOG_GETTING_TRACK_INFO:
				return lookup.createProgressDialog();
			default:
				return super.onCreateDialog(id);
		}
	}

	/** A stream's info ($16): shown as the dialog of a track without tags, then with the station's. */
	static void access$3300(Audio517634 activity, AudioItem item, ShoutcastInfo info) {
		new Audio517634$17(activity, item).onTrackInfoReceived(null);
		activity.infoName = TrackInfoLookup.withStation(item, info);
		activity.infoNotes = TrackInfoLookup.describe(activity, info);
		access$5100(activity);
	}

	/** The lookup is over. */
	static void access$5300(Audio517634 activity) {
		activity.lookup.finished();
	}

	/** Shows the info fields in the track info dialog, once it has been made. */
	static void access$5100(Audio517634 activity) {
		if (activity.trackInfoView != null) {
			TrackInfoLookup.showInfo(activity.trackInfoView, activity.infoName, activity.infoArtist,
					activity.infoAlbum, activity.infoTitle, activity.infoNotes, activity.infoDescription);
		}
	}

	/** Redraws the options menu, as Audio517635.updateOptionsMenu does at the same place. */
	static void access$5500(Audio517634 activity) {
		activity.supportInvalidateOptionsMenu();
	}
}
