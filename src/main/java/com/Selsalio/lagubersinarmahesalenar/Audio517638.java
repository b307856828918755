/*
 * Connects one playlist screen to its playlist manager and to a track-info lookup. On create, the
 * controls get the manager's load intent, its three broadcast names, a getter for the manager's
 * playlist and expandPlaylist as the step that builds the playlist afresh. A "track info" menu
 * pick starts the lookup with four callbacks. Each callback closes the progress dialog, writes the
 * package-private trackInfo fields and then calls the static helpers below. Those fields are the
 * only way into the info dialog: bindTrackInfo copies them into its view, so they must hold their
 * new values before it and before showDialog run.
 */
package com.Selsalio.lagubersinarmahesalenar;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

/**
 * A playlist screen: the first run expands its playlist from its arrays in Audio517638_PlaylistManager,
 * which saves it; later runs load the saved file. Tracks play through AudioService from the list and the
 * music controls. The track menu's "track info" looks a track up through TrackLoadListener and the classes
 * at the end, which call back into the static methods below.
 */
public class Audio517638 extends MusicScreen {

	/**
	 * The same name goes to the load intent and to the expand request, so an expanded playlist is
	 * saved where later loads read it.
	 */
	private static final String FILENAME_PLAYLIST = "Audio517638_playlist.json";
	/**
	 * Key of the empty playlist that expansion fills; it is passed on unchanged.
	 */
	private static final String PLAYLIST_KEY = "Audio517638/playlist_956957_417767_517638";
	/** The manager keeps its names private; its broadcasts are its action prefix + "broadcast.*". */
	private static final String MANAGER_PREFIX = Audio517638_PlaylistManager.getActionPrefix();
	/**
	 * Prefix of the expand request's extras; unlike the broadcast names it is not taken from the
	 * manager, so a change to the manager's extra names must be copied here by hand.
	 */
	private static final String MANAGER_EXTRA = "com.Marlo.lagubersinarmahesalenar.PlaylistManager.extra.";

	/**
	 * Content of the info dialog; it is null until that dialog is first created, and the bind and
	 * scroll helpers do nothing while it is null.
	 */
	private View trackInfoView;

	/**
	 * Package-private so the nested callbacks can write them; whatever they hold is what the info
	 * dialog shows on its next bind.
	 */
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * True from the moment a callback opens the info dialog until that dialog is dismissed.
	 */
	boolean showingTrackInfo;
	/** A stream URL that answered with a web page or an HTTP error; it is not looked up again. */
	volatile String lastBadHtml;

	public Audio517638() {
		super(R.string.Audio517638_activity_title, R.layout.audio_list_row_audio517638);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The broadcast names are the manager's own prefix plus a suffix, so they follow any
		// change to that prefix.
		controls.loadPlaylist(Audio517638_PlaylistManager.createLoadIntent(this, FILENAME_PLAYLIST),
				MANAGER_PREFIX + "broadcast.PLAYLIST_LOADED", MANAGER_PREFIX + "broadcast.PLAYLIST_EXPANDED",
				MANAGER_PREFIX + "broadcast.PLAYLIST_NOT_LOADED", Audio517638_PlaylistManager::getLoadedPlaylist,
				this::expandPlaylist);
	}

	/** Hands the manager an empty playlist with this screen's id and key, to expand from the arrays and save. */
	private void expandPlaylist() {
		// The empty playlist is handed over before the service starts, so the EXPAND request finds
		// it in place when it runs.
		Audio517638_PlaylistManager.setLoadedPlaylist(emptyPlaylist(PLAYLIST_KEY));
		Intent intent = new Intent(MANAGER_PREFIX + "action.EXPAND", null, this, Audio517638_PlaylistManager.class);
		// Four parallel array resources (files, titles, descriptions, types); the manager gets
		// their resource ids, not their contents.
		intent.putExtra(MANAGER_EXTRA + "FILES_RES_ID", R.array.Audio517638_track_files);
		intent.putExtra(MANAGER_EXTRA + "TITLES_RES_ID", R.array.Audio517638_track_titles);
		intent.putExtra(MANAGER_EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio517638_track_descriptions);
		intent.putExtra(MANAGER_EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio517638_track_types);
		intent.putExtra(MANAGER_EXTRA + "FILENAME", FILENAME_PLAYLIST);
		// Saving after expanding writes FILENAME_PLAYLIST, the file that the load intent in
		// onCreate reads on later runs.
		intent.putExtra(MANAGER_EXTRA + "SAVE_AFTER_EXPANDING", true);
		startService(intent);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Group 6 holds the track-info items; picks from every other group go to MusicScreen.
		if (item.getGroupId() == 6) {
			// Track info; the item's id is the track's index. Dialog 3 shows while the lookup runs.
			AudioItem track = controls.getPlaylist().getItem(item.getItemId());
			// Each callback captures this screen and the chosen track, so the results land in this
			// screen's fields for that track.
			lookup.start(controls.getPlaylist(), track, lastBadHtml, new TrackLoadListener(this, track),
					new TrackInfoReceiver(this, track), new TrackInfoUpdater(this, track), new TrackInfoErrorToast(this));
			return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case DIALOG_TRACK_INFO:
				// Android makes a managed dialog once per id and reuses it until it is removed.
				// The first time, the callback's bindTrackInfo ran while the view was still null,
				// so the fields are bound here instead.
				trackInfoView = getLayoutInflater().inflate(R.layout.audio_track_info, null);
				bindTrackInfo(this);
				// Dismissing the info dialog clears showingTrackInfo.
				return lookup.createInfoDialog(trackInfoView, dialog -> showingTrackInfo = false);
			case DIALOG_GETTING_TRACK_INFO:
				// The callbacks remove this dialog rather than dismiss it, so a fresh progress
				// dialog is built for each lookup.
				return lookup.createProgressDialog();
		}
		return super.onCreateDialog(id);
	}

	/**
	 * Stream info into dialog 2, as for a track without tags: the station's name under the item's title, and
	 * what the stream tells. Empty info (the lookup failed) gives the error toast.
	 */
	static void showTrackInfo(Audio517638 activity, AudioItem item, ShoutcastInfo info) {
		// The comparison is by identity: only the shared empty instance counts as a failed lookup.
		if (info != ShoutcastInfo.empty()) {
			// The updater runs first because it blanks every field, title and stream text
			// included, and opens the dialog. The next two lines then overwrite the title and
			// stream text, and bindTrackInfo shows them in the dialog that is now open.
			new TrackInfoUpdater(activity, item).run();
			activity.trackInfoTitle = TrackInfoLookup.withStation(item, info);
			activity.trackInfoShoutcast = TrackInfoLookup.describe(activity, info);
			bindTrackInfo(activity);
		} else {
			// The lookup is ended here, because the error toast only closes the progress dialog.
			resetTrackInfo(activity);
			new TrackInfoErrorToast(activity).run();
		}
	}

	/** The lookup has ended. */
	static void resetTrackInfo(Audio517638 activity) {
		activity.lookup.finished();
	}

	/** Fills the dialog's view from the trackInfo fields, once it has been made. */
	static void bindTrackInfo(Audio517638 activity) {
		// Skipping is harmless: onCreateDialog binds the same fields as soon as it inflates the
		// view.
		if (activity.trackInfoView != null) {
			TrackInfoLookup.showInfo(activity.trackInfoView, activity.trackInfoTitle, activity.trackInfoArtist,
					activity.trackInfoAlbum, activity.trackInfoYear, activity.trackInfoShoutcast,
					activity.trackInfoDescription);
		}
	}

	/** A new track's info starts at the top of the dialog. */
	static void refreshTrackInfoView(Audio517638 activity) {
		if (activity.trackInfoView != null) {
			// Only the scroll position is reset; the values are left to bindTrackInfo.
			activity.trackInfoView.scrollTo(0, 0);
		}
	}

	/**
	 * Forwards the metadata for the captured item to showTrackInfo.
	 */
	static final class TrackLoadListener
		implements StreamMetadataTask.Listener
	{
		final Audio517638 activity;
		final AudioItem item;

		TrackLoadListener(Audio517638 activity, AudioItem item)
		{
			this.activity = activity;
			this.item = item;
		}

		@Override
		public final void onInfoLoaded(ShoutcastInfo shoutcastInfo)
		{
			// Both success and the empty-info failure pass through showTrackInfo, which tells them
			// apart.
			showTrackInfo(activity, item, shoutcastInfo);
		}

		@Override
		public final void onLoadFailed(String url, int code)
		{
			// Only codes ERROR_HTTP and ERROR_HTML keep the URL in lastBadHtml. Other failures are ignored.
			if ((code == StreamMetadataTask.ERROR_HTTP) || (code == StreamMetadataTask.ERROR_HTML)) {
				activity.lastBadHtml = url;
			}
		}
	}

	static final class TrackInfoReceiver
		implements TrackInfoCallback
	{
		final Audio517638 activity;
		final AudioItem item;

		TrackInfoReceiver(Audio517638 activity, AudioItem item)
		{
			this.activity = activity;
			this.item = item;
		}

		@Override
		public final void onTrackInfoReceived(TrackInfo trackInfo)
		{
			// The progress dialog is removed and the lookup ended before any field changes.
			activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
			resetTrackInfo(activity);
			// Title and description always come from the playlist item; only artist, album and
			// year come from the lookup.
			activity.trackInfoTitle = item.title;
			// A null result blanks artist, album and year so nothing from an earlier item remains.
			if (trackInfo != null)
			{
				activity.trackInfoArtist = trackInfo.artist;
				activity.trackInfoAlbum = trackInfo.album;
				activity.trackInfoYear = trackInfo.year;
			}
			else
			{
				activity.trackInfoArtist = "";
				activity.trackInfoAlbum = "";
				activity.trackInfoYear = "";
			}
			// A tag result carries no stream text, so any text left by an earlier stream lookup is
			// cleared.
			activity.trackInfoShoutcast = "";
			activity.trackInfoDescription = item.description;
			// All fields are set before binding, and showingTrackInfo is set before the refresh and the
			// dialog.
			bindTrackInfo(activity);
			activity.showingTrackInfo = true;
			refreshTrackInfoView(activity);
			activity.showDialog(DIALOG_TRACK_INFO);
		}
	}

	static final class TrackInfoUpdater
		implements Runnable
	{
		final Audio517638 activity;
		final AudioItem item;

		TrackInfoUpdater(Audio517638 activity, AudioItem item)
		{
			this.activity = activity;
			this.item = item;
		}

		@Override
		public final void run()
		{
			// Shows the item as a track without tags: artist, album, year and stream text are
			// blanked, and title and description come from the item. showTrackInfo runs this
			// before it writes the stream fields.
			activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
			resetTrackInfo(activity);
			// Here the view is refreshed before the fields are filled and before showingTrackInfo is set.
			refreshTrackInfoView(activity);
			activity.trackInfoTitle = item.title;
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
			activity.trackInfoShoutcast = "";
			activity.trackInfoDescription = item.description;
			bindTrackInfo(activity);
			activity.showingTrackInfo = true;
			activity.showDialog(DIALOG_TRACK_INFO);
		}
	}

	static final class TrackInfoErrorToast
		implements Runnable
	{
		final Audio517638 activity;

		TrackInfoErrorToast(Audio517638 activity)
		{
			this.activity = activity;
		}

		@Override
		public final void run()
		{
			// Dialog 3 is closed first.
			activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
			// Nothing here ends the lookup; the failure path in showTrackInfo calls resetTrackInfo
			// before it runs this.
			Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
}
