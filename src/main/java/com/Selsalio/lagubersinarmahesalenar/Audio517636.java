/*
 * Music screen whose playlist comes from a JSON file through Audio517636_PlaylistManager, using
 * broadcast action names built from the manager's BROADCAST_BASE. When no playlist loads,
 * expandPlaylist has the manager expand it from resource arrays and save it. A track's info lookup
 * ends in one of four callbacks that share the trackInfo fields on the activity. TrackInfoReceiver
 * and TrackInfoUpdater remove dialog 2 before showing it, so onCreateDialog inflates a fresh view
 * from the current fields each time.
 */
package com.Selsalio.lagubersinarmahesalenar;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

/**
 * A playlist screen. Its playlist is expanded from its arrays by Audio517636_PlaylistManager on the first run
 * and saved; later runs load the saved file. A tapped track plays through AudioService, which the music
 * controls drive; the track menu's "track info" looks the track up (TrackLoadListener and the classes below) into dialog 2.
 */
public class Audio517636 extends MusicScreen {

	private static final String FILENAME_PLAYLIST = "Audio517636_playlist.json";
	private static final String PLAYLIST_KEY = "Audio517636/playlist_956957_417767_517636";
	/**
	 * The loaded, expanded and not-loaded actions are this prefix plus a suffix.
	 */
	private static final String BROADCAST_BASE = Audio517636_PlaylistManager.BROADCAST_BASE;

	/**
	 * The view of the current dialog 2, replaced each time the dialog is built again.
	 */
	private View trackInfoView;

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
	/** A stream URL that answered with a web page or an HTTP error; it is not looked up again. */
	volatile String lastBadHtml;

	public Audio517636() {
		super(R.string.Audio517636_activity_title, R.layout.audio_list_row_audio517636);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A saved playlist that did not load is expanded.
		controls.loadPlaylist(Audio517636_PlaylistManager.createLoadIntent(this, FILENAME_PLAYLIST),
				BROADCAST_BASE + "PLAYLIST_LOADED", BROADCAST_BASE + "PLAYLIST_EXPANDED",
				BROADCAST_BASE + "PLAYLIST_NOT_LOADED", Audio517636_PlaylistManager::getCurrentPlaylist,
				this::expandPlaylist);
	}

	/**
	 * Expands the playlist from the arrays in the manager, which saves it after expanding. The manager
	 * takes the playlist to expand (its id and key) from setCurrentPlaylist.
	 */
	private void expandPlaylist() {
		Audio517636_PlaylistManager.setCurrentPlaylist(emptyPlaylist(PLAYLIST_KEY));
		// The empty playlist is set on the manager before the service starts. The extras name only
		// the arrays, the file and the save flag.
		startService(new Intent(Audio517636_PlaylistManager.ACTION_EXPAND, null, this, Audio517636_PlaylistManager.class)
				.putExtra(Audio517636_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Audio517636_track_files)
				.putExtra(Audio517636_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Audio517636_track_titles)
				.putExtra(Audio517636_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio517636_track_descriptions)
				.putExtra(Audio517636_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Audio517636_track_types)
				.putExtra(Audio517636_PlaylistManager.EXTRA_BASE + "FILENAME", FILENAME_PLAYLIST)
				.putExtra(Audio517636_PlaylistManager.EXTRA_BASE + "SAVE_AFTER_EXPANDING", true));
	}

	/** Group 6, track info: the item id is the track's index; dialog 3 shows while the lookup runs. */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (item.getGroupId() != 6) {
			return super.onContextItemSelected(item);
		}
		AudioItem audioItem = controls.getPlaylist().getItem(item.getItemId());
		// lastBadHtml is read at each start, so a URL recorded by one failed lookup is passed to
		// the next.
		lookup.start(controls.getPlaylist(), audioItem, lastBadHtml, new TrackLoadListener(this, audioItem),
				new TrackInfoReceiver(this, audioItem), new TrackInfoUpdater(this, audioItem), new TrackInfoErrorToast(this));
		return true;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == DIALOG_TRACK_INFO) {
			trackInfoView = getLayoutInflater().inflate(R.layout.audio_track_info, null);
			// The new view shows the fields as the callbacks left them before calling showDialog.
			setTrackInfoDialogValues();
			// Dismissing the dialog clears showingTrackInfo.
			return lookup.createInfoDialog(trackInfoView, dialog -> showingTrackInfo = false);
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			return lookup.createProgressDialog();
		}
		return super.onCreateDialog(id);
	}

	/**
	 * A live stream's info, in the dialog of a track without tags: the station's name under the title, and
	 * what the stream tells. A lookup that found nothing ends in the error toast.
	 */
	void displayShoutcastInfo(AudioItem item, ShoutcastInfo info) {
		// The lookup is ended before either outcome.
		resetTrackInfo();
		// Compares by reference with the instance that ShoutcastInfo.empty() returns.
		if (info == ShoutcastInfo.empty()) {
			new TrackInfoErrorToast(this).run();
			return;
		}
		// The no-details path builds a fresh dialog 2 with blank tags. The station title and notes
		// then replace two fields, and setTrackInfoDialogValues writes them into that fresh view,
		// which showDialog built before returning.
		new TrackInfoUpdater(this, item).run();
		trackInfoTitle = TrackInfoLookup.withStation(item, info);
		trackInfoShoutcast = TrackInfoLookup.describe(this, info);
		setTrackInfoDialogValues();
	}

	/** The lookup is over. */
	void resetTrackInfo() {
		lookup.finished();
	}

	/** Puts the fields into the track info dialog, once it has been made. */
	void setTrackInfoDialogValues() {
		if (trackInfoView != null) {
			TrackInfoLookup.showInfo(trackInfoView, trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear,
					trackInfoShoutcast, trackInfoDescription);
		}
	}

	/** Drops an earlier track's dialog, so that the next one is built for the new values. */
	void closeTrackInfoDialog() {
		removeDialog(DIALOG_TRACK_INFO);
	}

	/**
	 * Stream metadata listener for an audio item. Hands the result to the
	 * activity.
	 */
	static final class TrackLoadListener implements StreamMetadataTask.Listener {
		final Audio517636 activity;
		final AudioItem item;

		TrackLoadListener(Audio517636 activity, AudioItem item) {

			this.activity = activity;
			this.item = item;
		}

		@Override
		public final void onInfoLoaded(ShoutcastInfo shoutcastInfo) {

			// Passes along the item this lookup was started for, not whatever is current.
			activity.displayShoutcastInfo(item, shoutcastInfo);
		}

		@Override
		public final void onLoadFailed(String url, int code) {

			// Only the error codes ERROR_HTTP and ERROR_HTML keep the URL.
			if (code == StreamMetadataTask.ERROR_HTTP || code == StreamMetadataTask.ERROR_HTML) {

				activity.lastBadHtml = url;
			}
		}
	}

	/**
	 * TrackInfo Callback Listener. Puts the result on screen by opening the track
	 * info dialog.
	 */
	static final class TrackInfoReceiver implements TrackInfoCallback {
		final Audio517636 activity;
		final AudioItem item;

		TrackInfoReceiver(Audio517636 activity, AudioItem item) {

			this.activity = activity;
			this.item = item;
		}

		@Override
		public final void onTrackInfoReceived(TrackInfo trackInfo) {

			activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
			activity.resetTrackInfo();

			// The title and the description come from the playlist item, and the tags from the
			// TrackInfo.
			activity.trackInfoTitle = item.title;
			// A null result still opens the dialog, with artist, album and year blank.
			if (trackInfo != null) {
				activity.trackInfoArtist = trackInfo.artist;
				activity.trackInfoAlbum = trackInfo.album;
				activity.trackInfoYear = trackInfo.year;
			} else {
				activity.trackInfoArtist = "";
				activity.trackInfoAlbum = "";
				activity.trackInfoYear = "";
			}
			activity.trackInfoShoutcast = "";
			activity.trackInfoDescription = item.description;
			// The fields must be set before this call so the dialog shows the new values.
			activity.setTrackInfoDialogValues();

			activity.showingTrackInfo = true;

			// Removing dialog 2 makes showDialog call onCreateDialog again, which inflates a new
			// view and fills it from the fields just set.
			activity.closeTrackInfoDialog();
			activity.showDialog(DIALOG_TRACK_INFO);
		}
	}

	/**
	 * Opens the track info dialog without extra track details.
	 */
	static final class TrackInfoUpdater implements Runnable {
		final Audio517636 activity;
		final AudioItem item;

		TrackInfoUpdater(Audio517636 activity, AudioItem item) {

			this.activity = activity;
			this.item = item;
		}

		@Override
		public final void run() {

			activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
			activity.resetTrackInfo();

			// The fields are cleared so details from an earlier track do not show.
			activity.closeTrackInfoDialog();
			activity.trackInfoTitle = item.title;
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
			activity.trackInfoShoutcast = "";
			activity.trackInfoDescription = item.description;
			// Writes into the view of the dialog just removed. The showDialog below builds a new
			// one from the same fields.
			activity.setTrackInfoDialogValues();
			activity.showingTrackInfo = true;
			activity.showDialog(DIALOG_TRACK_INFO);
		}
	}

	/**
	 * Tells the user that the track info could not be fetched.
	 */
	static final class TrackInfoErrorToast implements Runnable {
		final Audio517636 activity;

		TrackInfoErrorToast(Audio517636 activity) {

			this.activity = activity;
		}

		@Override
		public final void run() {

			// Dialog 3 is removed on failure too, before the toast.
			activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
			// No dialog 2 follows, and showingTrackInfo keeps its earlier value.
			Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
}
