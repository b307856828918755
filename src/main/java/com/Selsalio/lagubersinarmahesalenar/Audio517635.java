package com.Selsalio.lagubersinarmahesalenar;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

/**
 * Plays its playlist through AudioService with the music controls. Audio517635_PlaylistManager loads the
 * playlist from its file, or, when there is none yet, expands it from the Audio517635 arrays and saves it. A
 * track's menu shows its info (station info or tags), which is also put on the clipboard.
 */
public class Audio517635 extends MusicScreen {

	private static final String FILENAME_PLAYLIST = "Audio517635_playlist.json";
	private static final String PLAYLIST_KEY = "Audio517635/playlist_956957_417767_517635";

	/** The URL of a stream that answered with a page or an HTTP error, which is not looked up again. */
	volatile String lastBadHtml;
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	boolean showingTrackInfo;


	public Audio517635() {
		super(R.string.Audio517635_activity_title, R.layout.audio_list_row_audio517635);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		controls.loadPlaylist(Audio517635_PlaylistManager.buildLoadIntent(this, FILENAME_PLAYLIST),
				Audio517635_PlaylistManager.sLoadedAction, Audio517635_PlaylistManager.sExpandedAction,
				Audio517635_PlaylistManager.sNotLoadedAction, Audio517635_PlaylistManager::getCurrentPlaylist,
				this::expandPlaylist);
	}

	/** The manager expands an empty playlist of this screen from the arrays, then saves it. */
	private void expandPlaylist() {
		Audio517635_PlaylistManager.setCurrentPlaylist(emptyPlaylist(PLAYLIST_KEY));
		Intent intent = new Intent(Audio517635_PlaylistManager.sExpandAction, null, this, Audio517635_PlaylistManager.class);
		intent.putExtra(Audio517635_PlaylistManager.keyFilesResId, R.array.Audio517635_track_files);
		intent.putExtra(Audio517635_PlaylistManager.keyTitlesResId, R.array.Audio517635_track_titles);
		intent.putExtra(Audio517635_PlaylistManager.keyDescriptionsResId, R.array.Audio517635_track_descriptions);
		intent.putExtra(Audio517635_PlaylistManager.keyTrackTypesResId, R.array.Audio517635_track_types);
		intent.putExtra(Audio517635_PlaylistManager.keyFileName, FILENAME_PLAYLIST);
		intent.putExtra(Audio517635_PlaylistManager.keySaveAfterExpanding, true);
		startService(intent);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (item.getGroupId() == 6) {
			// Track info: dialog 3 shows while the lookup runs, then dialog 2 or a toast.
			AudioItem audioItem = controls.getPlaylist().getItem(item.getItemId());
			lookup.start(controls.getPlaylist(), audioItem, lastBadHtml, new Audio517635$16(this, audioItem),
					new Audio517635$17(this, audioItem), new Audio517635$18(this, audioItem), new Audio517635$19(this));
			return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == DIALOG_TRACK_INFO) {
			View view = getLayoutInflater().inflate(R.layout.audio_track_info, null);
			TrackInfoLookup.showInfo(view, trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear,
					trackInfoShoutcast, trackInfoDescription);
			return lookup.createInfoDialog(view, dialog -> showingTrackInfo = false);
		}
		if (id == DIALOG_GETTING_TRACK_INFO) {
			return lookup.createProgressDialog();
		}
		return super.onCreateDialog(id);
	}

	/** The stream lookup's result ($16): the item with its station info, in the track info dialog. */
	void showStreamMetadata(AudioItem item, ShoutcastInfo info) {
		removeDialog(DIALOG_GETTING_TRACK_INFO);
		hideProgress();
		trackInfoTitle = TrackInfoLookup.withStation(item, info);
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoShoutcast = TrackInfoLookup.describe(this, info);
		trackInfoDescription = item.description;
		addTrackToClipboard();
		showingTrackInfo = true;
		updateOptionsMenu();
		showDialog(DIALOG_TRACK_INFO);
	}

	/** The lookup that dialog 3 showed the progress of is over. */
	void hideProgress() {
		lookup.finished();
	}

	/** Puts the track's info, as the dialog shows it, on the clipboard. */
	void addTrackToClipboard() {
		StringBuilder text = new StringBuilder(trackInfoTitle);
		for (String line : new String[] { trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast, trackInfoDescription }) {
			if ((line != null) && !line.isEmpty()) {
				text.append('\n').append(line);
			}
		}
		((ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(
				ClipData.newPlainText(getString(R.string.track_info_dialog_title), text));
	}

	void updateOptionsMenu() {
		supportInvalidateOptionsMenu();
	}
}
