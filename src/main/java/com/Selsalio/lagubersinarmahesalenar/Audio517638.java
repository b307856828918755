package com.Selsalio.lagubersinarmahesalenar;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;

/**
 * A playlist screen: the first run expands its playlist from its arrays in Audio517638_PlaylistManager,
 * which saves it; later runs load the saved file. Tracks play through AudioService from the list and the
 * music controls. The track menu's "track info" looks a track up through Audio517638$16..$19, which call
 * back into the static methods below.
 */
public class Audio517638 extends AndromoActivity implements View.OnClickListener,
		TrackListAdapter.TrackClickListener, TrackListAdapter.ContextMenuListener {

	private static final String FILENAME_PLAYLIST = "Audio517638_playlist.json";
	private static final String PLAYLIST_KEY = "Audio517638/playlist_956957_417767_517638";
	/** The manager keeps its names private; its broadcasts are its action prefix + "broadcast.*". */
	private static final String MANAGER_PREFIX = Audio517638_PlaylistManager.getActionPrefix();
	private static final String MANAGER_EXTRA = "com.Marlo.lagubersinarmahesalenar.PlaylistManager.extra.";

	protected static final int DIALOG_TRACK_INFO = 2;
	protected static final int DIALOG_GETTING_TRACK_INFO = 3;

	private AudioService audioService;
	private Playlist playlist;
	private TrackListAdapter adapter;
	private SeekBar seekBar;
	private View trackInfoView;

	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	boolean showingTrackInfo;
	/** A stream URL that answered with a web page or an HTTP error; it is not looked up again. */
	volatile String lastBadHtml;
	AudioItem pendingItem;
	PlaylistStatusTaskHolder currentTask;

	private final ServiceConnection audioConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			audioService = (AudioService) ((ServiceBinder<?>) binder).serviceRef.get();
			showPlaylist(playlist);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			audioService = null;
		}
	};

	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if ((MANAGER_PREFIX + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
				expandPlaylist();
			} else {
				showPlaylist(Audio517638_PlaylistManager.getLoadedPlaylist());
			}
		}
	};

	private final BroadcastReceiver audioServiceReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			adapter.notifyDataSetChanged();
			updateControls();
		}
	};

	private final Runnable positionUpdater = this::updateControls;

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio517638_activity_title);
		ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
		controls.setLayoutResource(R.layout.music_controls);
		controls.inflate();
		findViewById(R.id.play).setOnClickListener(this);
		findViewById(R.id.pause).setOnClickListener(this);
		findViewById(R.id.prev).setOnClickListener(this);
		findViewById(R.id.next).setOnClickListener(this);
		findViewById(R.id.indicator_shuffle).setOnClickListener(this);
		findViewById(R.id.indicator_repeat).setOnClickListener(this);
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
				if (fromUser && holdsThisPlaylist()) {
					audioService.seekTo(progress);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar bar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar bar) {
			}
		});
		adapter = new TrackListAdapter(this, this, this, null, R.layout.audio_list_row_audio517638);
		RecyclerView list = (RecyclerView) findViewById(R.id.recycler);
		list.setLayoutManager(new LinearLayoutManager(this));
		list.setAdapter(adapter);

		LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
		IntentFilter filter = new IntentFilter(MANAGER_PREFIX + "broadcast.PLAYLIST_LOADED");
		filter.addAction(MANAGER_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
		filter.addAction(MANAGER_PREFIX + "broadcast.PLAYLIST_EXPANDED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.registerReceiver(playlistReceiver, filter);
		filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
		filter.addAction(AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED);
		filter.addAction(AudioService.BROADCAST_POSITION_CHANGED);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.registerReceiver(audioServiceReceiver, filter);

		startService(Audio517638_PlaylistManager.createLoadIntent(this, FILENAME_PLAYLIST));
		updateControls();
	}

	@Override
	protected void onStart() {
		super.onStart();
		bindService(new Intent(AudioService.ACTION_START, null, this, AudioService.class), audioConnection,
				Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onStop() {
		seekBar.removeCallbacks(positionUpdater);
		unbindService(audioConnection);
		audioService = null;
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(audioServiceReceiver);
		if (currentTask != null) {
			currentTask.cancel(true);
		}
		super.onDestroy();
	}

	/** Hands the manager an empty playlist with this screen's id and key, to expand from the arrays and save. */
	private void expandPlaylist() {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.playlistKey = PLAYLIST_KEY;
		Audio517638_PlaylistManager.setLoadedPlaylist(expander.build());
		Intent intent = new Intent(MANAGER_PREFIX + "action.EXPAND", null, this, Audio517638_PlaylistManager.class);
		intent.putExtra(MANAGER_EXTRA + "FILES_RES_ID", R.array.Audio517638_track_files);
		intent.putExtra(MANAGER_EXTRA + "TITLES_RES_ID", R.array.Audio517638_track_titles);
		intent.putExtra(MANAGER_EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio517638_track_descriptions);
		intent.putExtra(MANAGER_EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio517638_track_types);
		intent.putExtra(MANAGER_EXTRA + "FILENAME", FILENAME_PLAYLIST);
		intent.putExtra(MANAGER_EXTRA + "SAVE_AFTER_EXPANDING", true);
		startService(intent);
	}

	/** A playlist that AudioService already holds is shown as the service has it (its track, its modes). */
	private void showPlaylist(Playlist loaded) {
		playlist = loaded;
		if (holdsThisPlaylist()) {
			playlist = audioService.getPlaylist();
		}
		adapter.setPlaylist(playlist);
		updateControls();
	}

	private boolean holdsThisPlaylist() {
		return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/** Title, times, seek bar, play or pause and the mode indicators, as AudioService plays this playlist. */
	private void updateControls() {
		boolean active = holdsThisPlaylist() && !audioService.isStopped();
		int duration = active && audioService.hasTrack() ? audioService.getDuration() : 0;
		int position = active && audioService.hasTrack() ? audioService.getPosition() : 0;
		((TextView) findViewById(R.id.track_title)).setText(active ? audioService.getTrackTitle() : getString(R.string.no_track));
		((TextView) findViewById(R.id.time_current)).setText(TimeFormat.format(position));
		((TextView) findViewById(R.id.time_total)).setText(TimeFormat.format(duration));
		seekBar.setEnabled(duration > 0);
		seekBar.setMax(Math.max(duration, 0));
		seekBar.setProgress(position);
		boolean playing = active && audioService.isPlaying();
		findViewById(R.id.play).setVisibility(playing ? View.GONE : View.VISIBLE);
		findViewById(R.id.pause).setVisibility(playing ? View.VISIBLE : View.GONE);
		// An indicator whose mode is off is dimmed; repeating one track shows its own icon.
		Playlist.RepeatMode repeat = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
		indicator.setImageResource(repeat == Playlist.RepeatMode.ONE_TRACK ? R.drawable.ic_repeat_one_black_24dp : R.drawable.ic_repeat_black_24dp);
		indicator.setImageAlpha(repeat != Playlist.RepeatMode.OFF ? 255 : 96);
		indicator = (ImageView) findViewById(R.id.indicator_shuffle);
		indicator.setImageAlpha(playlist != null && playlist.shuffleMode == Playlist.ShuffleMode.SHUFFLE ? 255 : 96);
		seekBar.removeCallbacks(positionUpdater);
		if (playing) {
			seekBar.postDelayed(positionUpdater, 1000);
		}
	}

	@Override
	public void onClick(View v) {
		if (playlist == null) {
			return;
		}
		switch (v.getId()) {
			case R.id.play:
				// The current track, resumed when paused; the first one when there is none.
				onTrackClick(playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0);
				break;
			case R.id.pause:
			case R.id.prev:
			case R.id.next:
				// Only while the service holds this screen's playlist.
				if (holdsThisPlaylist()) {
					String action = v.getId() == R.id.next ? audioService.getNextAction()
							: v.getId() == R.id.prev ? audioService.getPrevAction() : audioService.getPauseAction();
					startService(new Intent(action, null, this, AudioService.class));
				}
				break;
			case R.id.indicator_shuffle:
				if (playlist.shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
					playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				} else {
					playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
					playlist.shuffle();
				}
				updateControls();
				break;
			case R.id.indicator_repeat:
				// OFF, ONE_TRACK, ALL_TRACKS and round again.
				playlist.repeatMode = Playlist.RepeatMode.values()[(playlist.repeatMode.ordinal() + 1) % 3];
				updateControls();
				break;
		}
	}

	@Override
	public void onTrackClick(int index) {
		if ((audioService == null) || (playlist == null) || !playlist.isValidIndex(index)) {
			return;
		}
		audioService.setPlaylist(playlist);
		Intent intent = new Intent(audioService.getPlayAction(), null, this, AudioService.class);
		intent.putExtra(AudioService.EXTRA_TRACK_INDEX, index);
		startService(intent);
	}

	@Override
	public void onCreateTrackMenu(ContextMenu menu, int index) {
		AudioItem track = (AudioItem) adapter.getItem(index);
		if (track != null) {
			menu.setHeaderTitle(track.title);
			menu.add(6, index, 0, R.string.audio_context_menu_track_info);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (item.getGroupId() == 6) {
			// Track info; the item's id is the track's index.
			pendingItem = (AudioItem) adapter.getItem(item.getItemId());
			showDialog(DIALOG_GETTING_TRACK_INFO);
			return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case DIALOG_TRACK_INFO:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.track_info_dialog_title);
				builder.setView(trackInfoView);
				builder.setPositiveButton(android.R.string.ok, null);
				return builder.create();
			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog progress = new ProgressDialog(this);
				progress.setIndeterminate(true);
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setOnCancelListener(d -> {
					// Cancelling stops the lookup; its result never comes.
					if (currentTask != null) {
						currentTask.cancel(true);
					}
					resetTrackInfo(this);
				});
				return progress;
		}
		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			bindTrackInfo(this);
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			lookUp(pendingItem);
		}
	}

	/**
	 * Starts the lookup for dialog 3: stream info of a live stream, tags of an asset or a file. A stream URL
	 * that answered with a web page before goes straight to the dialog, without stream info. With no item,
	 * or an asset that cannot be opened, the error toast; posted, as dialog 3 is still being shown.
	 */
	private void lookUp(final AudioItem item) {
		if (item == null) {
			seekBar.post(new Audio517638$19(this));
		} else if (!item.trackType.isLive()) {
			Audio517638$17 callback = new Audio517638$17(this, item);
			if (!item.isAsset()) {
				currentTask = (FileMetadataTask) new FileMetadataTask(callback).execute(item.url);
			} else {
				try {
					currentTask = (AssetMetadataTask) new AssetMetadataTask(callback).execute(getAssets().openFd(item.url));
				} catch (IOException e) {
					seekBar.post(new Audio517638$19(this));
				}
			}
		} else if (!item.url.equals(lastBadHtml)) {
			currentTask = (StreamMetadataTask) new StreamMetadataTask(new Audio517638$16(this, item)).execute(item.url);
		} else {
			seekBar.post(new Audio517638$18(this, item));
		}
	}

	/**
	 * Stream info into dialog 2: the station's name under the item's title; in the stream section, on air
	 * or not, the title on air and the bitrate. Empty info (the lookup failed) gives the error toast.
	 */
	static void showTrackInfo(Audio517638 activity, AudioItem item, ShoutcastInfo info) {
		resetTrackInfo(activity);
		if (info == ShoutcastInfo.empty()) {
			new Audio517638$19(activity).run();
			return;
		}
		activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
		String station = info.getName();
		activity.trackInfoTitle = station.length() > 0 ? item.title + "\n\n" + station : item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = activity.getString(info.streamStatus != 0
				? R.string.metadata_status_online : R.string.metadata_status_offline) + "\n"
				+ info.getSongTitle() + "\n" + activity.getString(R.string.metadata_bitrate, info.bitrate);
		activity.trackInfoDescription = item.description;
		bindTrackInfo(activity);
		activity.showingTrackInfo = true;
		refreshTrackInfoView(activity);
		activity.showDialog(DIALOG_TRACK_INFO);
	}

	/** The lookup has ended: its task and item are forgotten. */
	static void resetTrackInfo(Audio517638 activity) {
		activity.currentTask = null;
		activity.pendingItem = null;
	}

	/** Fills the dialog's view from the trackInfo fields; an empty section is hidden with its heading and line. */
	static void bindTrackInfo(Audio517638 activity) {
		View view = activity.trackInfoView;
		if (view == null) {
			return;
		}
		String title = activity.trackInfoTitle;
		((TextView) view.findViewById(R.id.title_text)).setText(
				title != null && title.length() > 0 ? title : activity.getString(R.string.track_has_no_title));
		bindSection(view, R.id.artist_heading, R.id.artist_line, R.id.artist_text, activity.trackInfoArtist);
		bindSection(view, R.id.album_heading, R.id.album_line, R.id.album_text, activity.trackInfoAlbum);
		bindSection(view, R.id.year_heading, R.id.year_line, R.id.year_text, activity.trackInfoYear);
		bindSection(view, R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, activity.trackInfoShoutcast);
		bindSection(view, R.id.description_heading, R.id.description_line, R.id.description_text,
				activity.trackInfoDescription);
	}

	private static void bindSection(View view, int headingId, int lineId, int textId, String text) {
		int visibility = text != null && text.length() > 0 ? View.VISIBLE : View.GONE;
		view.findViewById(headingId).setVisibility(visibility);
		view.findViewById(lineId).setVisibility(visibility);
		TextView textView = (TextView) view.findViewById(textId);
		textView.setText(text);
		textView.setVisibility(visibility);
	}

	/** A new track's info starts at the top of the dialog. */
	static void refreshTrackInfoView(Audio517638 activity) {
		if (activity.trackInfoView != null) {
			activity.trackInfoView.scrollTo(0, 0);
		}
	}
}
