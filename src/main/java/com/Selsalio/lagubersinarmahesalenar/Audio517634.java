/*
 * Music screen whose playlist is loaded from a JSON file through Audio517634_PlaylistManager. When
 * no file loads, the playlist is expanded from resource arrays and saved. Choosing track info in a
 * track's context menu starts a lookup that ends in one of four callbacks: a stream's station
 * info, a TrackInfo of tags, a fallback with no details, or an error toast. The callbacks fill the
 * info fields on the activity, close the progress dialog, end the lookup and show the track info
 * dialog. bindTrackInfo copies those fields into the dialog's view whenever that view exists.
 */
package com.Selsalio.lagubersinarmahesalenar;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Plays its playlist through AudioService with the music controls. The playlist is expanded from the
 * Audio517634 arrays by Audio517634_PlaylistManager and saved on the first run, and loaded from that file later.
 * A track's menu shows its info: the station info of a live stream, or the tags of an asset or a file.
 */
public class Audio517634 extends MusicScreen {

	/**
	 * The file the playlist is loaded from and, after expansion, saved to.
	 */
	private static final String FILENAME_PLAYLIST = "Audio517634_playlist.json";
	/**
	 * The key of the empty playlist handed to the manager for expansion.
	 */
	private static final String PLAYLIST_KEY = "Audio517634/playlist_956957_417767_517634";

	/** The URL of a stream whose lookup answered with a page or an HTTP error: it is not looked up again. */
	String lastBadHtml;
	/** What the track info dialog shows: the track's name, its tags, the stream's notes, its description. */
	String infoName;
	String infoArtist;
	String infoTitle;
	String infoAlbum;
	String infoNotes;
	String infoDescription;
	/**
	 * Set true whenever dialog 2 is shown, and false again when it is dismissed.
	 */
	boolean showingTrackInfo;

	/**
	 * Null until dialog 2 is first built, and bindTrackInfo skips writing while it is null.
	 */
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
		// The extras name the four resource arrays and the file to save into. The empty playlist
		// itself goes through setLoadedPlaylist, which is set before the service is started.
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
		// The menu item's id is used as the track's index in the current playlist.
		AudioItem audioItem = controls.getPlaylist().getItem(item.getItemId());
		// lastBadHtml is read at each start, so a URL recorded by one failed lookup is passed to
		// the next. Each callback captures this item.
		lookup.start(controls.getPlaylist(), audioItem, lastBadHtml, new TrackLoadListener(this, audioItem),
				new TrackInfoReceiver(this, audioItem), new TrackInfoUpdater(this, audioItem), new TrackInfoErrorToast(this));
		return true;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case DIALOG_TRACK_INFO:
				// The view is kept so that later results can be written into a dialog that is
				// already built.
				trackInfoView = getLayoutInflater().inflate(R.layout.audio_track_info, null);
				// The year's row holds the title tag here.
				((TextView) trackInfoView.findViewById(R.id.year_heading)).setText(R.string.title);
				// Filled at build time from whatever the callbacks stored before they called
				// showDialog.
				bindTrackInfo(this);
				// Dismissing the dialog clears showingTrackInfo.
				return lookup.createInfoDialog(trackInfoView, dialog -> showingTrackInfo = false);
			case DIALOG_GETTING_TRACK_INFO:
				return lookup.createProgressDialog();
			default:
				return super.onCreateDialog(id);
		}
	}

	/** A stream's info (TrackLoadListener): shown as the dialog of a track without tags, then with the station's. */
	static void showTrackInfo(Audio517634 activity, AudioItem item, ShoutcastInfo info) {
		// Runs the no-tags path first, which ends the lookup and shows dialog 2 with empty tags.
		// The name and notes are then replaced by the station's, and bindTrackInfo rewrites the
		// view that is showing.
		new TrackInfoReceiver(activity, item).onTrackInfoReceived(null);
		activity.infoName = TrackInfoLookup.withStation(item, info);
		activity.infoNotes = TrackInfoLookup.describe(activity, info);
		bindTrackInfo(activity);
	}

	/** The lookup is over. */
	static void resetTrackInfo(Audio517634 activity) {
		activity.lookup.finished();
	}

	/** Shows the info fields in the track info dialog, once it has been made. */
	static void bindTrackInfo(Audio517634 activity) {
		if (activity.trackInfoView != null) {
			// infoTitle goes in the year position, which matches the heading relabelled in
			// onCreateDialog.
			TrackInfoLookup.showInfo(activity.trackInfoView, activity.infoName, activity.infoArtist,
					activity.infoAlbum, activity.infoTitle, activity.infoNotes, activity.infoDescription);
		}
	}

	/** Redraws the options menu, as Audio517635.updateOptionsMenu does at the same place. */
	static void updateOptionsMenu(Audio517634 activity) {
		activity.supportInvalidateOptionsMenu();
	}

	/**
	 * Receives the Shoutcast info for a streaming audio item.
	 */
	static final class TrackLoadListener implements StreamMetadataTask.Listener {

		@Override
		public final void onInfoLoaded(ShoutcastInfo shoutcastInfo) {
			showTrackInfo(activity, audioItem, shoutcastInfo);
		}

		/**
		 * Remembers the URL when the result code is ERROR_HTTP or ERROR_HTML.
		 */
		@Override
		public final void onLoadFailed(String url, int code) {
			// ERROR_HTTP and ERROR_HTML both record the URL. Any other code leaves lastBadHtml
			// unchanged.
			switch (code) {
				case StreamMetadataTask.ERROR_HTTP:
					activity.lastBadHtml = url;
					break;
				case StreamMetadataTask.ERROR_HTML:
					activity.lastBadHtml = url;
					break;
				default:
					break;
			}
		}

		/**
		 * The outer instance and the item are captured when the listener is created. Callbacks use
		 * these, not whatever item is current later.
		 */
		final Audio517634 activity;
		final AudioItem audioItem;

		TrackLoadListener(Audio517634 activity, AudioItem audioItem)
		{
			this.activity = activity;
			this.audioItem = audioItem;
		}
	}

	/**
	 * Receives the TrackInfo for the current track and displays the track info dialog.
	 */
	static final class TrackInfoReceiver implements TrackInfoCallback
	{

		final Audio517634 activity;
		final AudioItem audioItem;

		TrackInfoReceiver(Audio517634 activity, AudioItem audioItem)
		{
			this.activity = activity;
			this.audioItem = audioItem;
		}

		@Override
		public final void onTrackInfoReceived(TrackInfo trackInfo)
		{
			// Dialog 3 is removed before dialog 2 is shown, whichever way the lookup ended.
			activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
			// Ends the lookup before any field changes, on this path as on the no-tags one.
			resetTrackInfo(activity);

			activity.infoName = audioItem.title;

			if (trackInfo != null) {
				activity.infoArtist = trackInfo.artist;
				activity.infoTitle = trackInfo.title;
				activity.infoAlbum = trackInfo.album;
			} else {
				// A null trackInfo gives empty strings, so these fields are never left null from this
				// path.
				activity.infoArtist = "";
				activity.infoTitle = "";
				activity.infoAlbum = "";
			}
			// Notes are always cleared, with or without trackInfo.
			activity.infoNotes = "";
			// The description always comes from the playlist item, never from the tags.
			activity.infoDescription = audioItem.description;

			bindTrackInfo(activity);
			// Set before showDialog(2).
			activity.showingTrackInfo = true;
			updateOptionsMenu(activity);
			// showDialog builds dialog 2 through onCreateDialog only the first time, and later
			// calls reuse it, so the bindTrackInfo call above is what refreshes its view.
			activity.showDialog(DIALOG_TRACK_INFO);
		}
	}

	/**
	 * Displays the track info dialog without fetched track details.
	 */
	static final class TrackInfoUpdater implements Runnable
	{

		final Audio517634 activity;
		final AudioItem audioItem;

		TrackInfoUpdater(Audio517634 activity, AudioItem audioItem)
		{
			this.activity = activity;
			this.audioItem = audioItem;
		}

		@Override
		public final void run()
		{
			// Same result as a null TrackInfo, except that updateOptionsMenu runs before the fields are
			// filled in, not after showingTrackInfo is set.
			activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
			resetTrackInfo(activity);
			updateOptionsMenu(activity);
			activity.infoName = audioItem.title;
			activity.infoArtist = "";
			activity.infoTitle = "";
			activity.infoAlbum = "";
			activity.infoNotes = "";
			activity.infoDescription = audioItem.description;

			bindTrackInfo(activity);
			activity.showingTrackInfo = true;
			activity.showDialog(DIALOG_TRACK_INFO);
		}
	}

	/**
	 * Displays a Toast when TrackInfo could not be obtained.
	 */
	static final class TrackInfoErrorToast implements Runnable
	{

		final Audio517634 activity;

		TrackInfoErrorToast(Audio517634 activity)
		{
			this.activity = activity;
		}

		@Override
		public final void run()
		{
			// Dialog 3 is removed first, as on the success path.
			activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
			Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
}
