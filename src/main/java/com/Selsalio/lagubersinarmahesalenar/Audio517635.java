/*
 * Music screen whose playlist comes from a JSON file through Audio517635_PlaylistManager, which
 * reports by broadcast action whether the playlist loaded, was expanded or did not load. In the
 * last case, expandPlaylist has the manager expand the playlist from resource arrays and save it.
 * A track's info lookup ends in one of four callbacks, and each closes the progress dialog and
 * ends the lookup. All but the error toast fill the trackInfo fields, copy them to the clipboard
 * and show the track info dialog.
 */
package com.Selsalio.lagubersinarmahesalenar;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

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
	/**
	 * Each of these fields feeds one argument of TrackInfoLookup.showInfo, in the order title,
	 * artist, album, year, notes, description.
	 */
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * True from the moment a callback shows dialog 2 until that dialog is dismissed.
	 */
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
		// The empty playlist is handed over through the manager's static slot, which is set before
		// the service is started.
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
			// The menu item's id indexes the playlist. lastBadHtml is read here, so a URL stored
			// by an earlier failed lookup affects this one.
			lookup.start(controls.getPlaylist(), audioItem, lastBadHtml, new TrackLoadListener(this, audioItem),
					new TrackInfoReceiver(this, audioItem), new TrackInfoUpdater(this, audioItem), new TrackInfoErrorToast(this));
			return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == DIALOG_TRACK_INFO) {
			View view = getLayoutInflater().inflate(R.layout.audio_track_info, null);
			// The view is filled once, from the fields as they stand when the dialog is first
			// built, and showDialog reuses it until it is removed.
			TrackInfoLookup.showInfo(view, trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear,
					trackInfoShoutcast, trackInfoDescription);
			// Dismissing the dialog sets showingTrackInfo back to false.
			return lookup.createInfoDialog(view, dialog -> showingTrackInfo = false);
		}
		if (id == DIALOG_GETTING_TRACK_INFO) {
			return lookup.createProgressDialog();
		}
		return super.onCreateDialog(id);
	}

	/** The stream lookup's result (TrackLoadListener): the item with its station info, in the track info dialog. */
	void showStreamMetadata(AudioItem item, ShoutcastInfo info) {
		removeDialog(DIALOG_GETTING_TRACK_INFO);
		hideProgress();
		// The station info supplies the title and the notes, and the tag fields are blanked.
		trackInfoTitle = TrackInfoLookup.withStation(item, info);
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoShoutcast = TrackInfoLookup.describe(this, info);
		trackInfoDescription = item.description;
		// The clipboard gets the same values before the dialog is shown.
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
		// The title always starts the text, and each other field is added on its own line only
		// when it is non-null and non-empty. Example: title "Song", artist "Band", album "", year
		// null, notes "" and description "Live" give "Song\nBand\nLive".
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

	static final class TrackLoadListener
		implements StreamMetadataTask.Listener
	{
		final Audio517635 activity;
		final AudioItem item;

		TrackLoadListener(Audio517635 activity, AudioItem item)
		{
			this.activity = activity;
			this.item = item;
		}

		/**
		 * Passes the item captured at creation, so the result stays tied to the item it was requested
		 * for.
		 */
		@Override
		public final void onInfoLoaded(ShoutcastInfo metadata)
		{
			this.activity.showStreamMetadata(this.item, metadata);
		}

		// Only the codes ERROR_HTTP and ERROR_HTML keep the URL
		@Override
		public final void onLoadFailed(String url, int code)
		{
			// Any other code leaves lastBadHtml unchanged.
			if (code != StreamMetadataTask.ERROR_HTTP && code != StreamMetadataTask.ERROR_HTML)
			{
				return;
			}
			this.activity.lastBadHtml = url;
		}
	}

	static final class TrackInfoReceiver
		implements TrackInfoCallback
	{
		final Audio517635 activity;
		final AudioItem item;

		TrackInfoReceiver(Audio517635 activity, AudioItem item)
		{
			this.activity = activity;
			this.item = item;
		}

		@Override
		public final void onTrackInfoReceived(TrackInfo info)
		{
			// The progress dialog is removed and the lookup ended before any field changes.
			this.activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
			this.activity.hideProgress();
			this.activity.trackInfoTitle = this.item.title;
			// Null info still opens the dialog. Artist, album and year are set to empty, so no values from
			// an earlier track remain.
			if (info != null)
			{
				this.activity.trackInfoArtist = info.artist;
				this.activity.trackInfoAlbum = info.album;
				this.activity.trackInfoYear = info.year;
			}
			else
			{
				this.activity.trackInfoArtist = "";
				this.activity.trackInfoAlbum = "";
				this.activity.trackInfoYear = "";
			}
			// Cleared on both paths; this callback never supplies Shoutcast text.
			this.activity.trackInfoShoutcast = "";
			this.activity.trackInfoDescription = this.item.description;
			// Copied after every field is set, so the clipboard matches the dialog's values.
			this.activity.addTrackToClipboard();
			this.activity.showingTrackInfo = true;
			this.activity.updateOptionsMenu();
			this.activity.showDialog(DIALOG_TRACK_INFO);
		}
	}

	static final class TrackInfoUpdater
		implements Runnable
	{
		final Audio517635 activity;
		final AudioItem item;

		TrackInfoUpdater(Audio517635 activity, AudioItem item)
		{
			this.activity = activity;
			this.item = item;
		}

		/**
		 * Fallback with no track details: fills the same fields as the null-info case of TrackInfoReceiver
		 * and opens the same dialog.
		 */
		@Override
		public final void run()
		{
			this.activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
			this.activity.hideProgress();
			// Unlike TrackInfoReceiver, this invalidates the menu before the fields change, not
			// after showingTrackInfo is set.
			this.activity.updateOptionsMenu();
			this.activity.trackInfoTitle = this.item.title;
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
			this.activity.trackInfoShoutcast = "";
			this.activity.trackInfoDescription = this.item.description;
			this.activity.addTrackToClipboard();
			this.activity.showingTrackInfo = true;
			this.activity.showDialog(DIALOG_TRACK_INFO);
		}
	}

	static final class TrackInfoErrorToast
		implements Runnable
	{
		final Audio517635 activity;

		TrackInfoErrorToast(Audio517635 activity)
		{
			this.activity = activity;
		}

		@Override
		public final void run()
		{
			// The lookup is ended on failure too, as on the other paths.
			this.activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
			this.activity.hideProgress();
			// Dialog 2 is not opened here.
			Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
}
