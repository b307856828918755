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
 * A playlist screen. Its playlist is expanded from its arrays by Audio517636_PlaylistManager on the first run
 * and saved; later runs load the saved file. A tapped track plays through AudioService, which the music
 * controls drive; the track menu's "track info" looks the track up (Audio517636$16..$19) into dialog 2.
 */
public class Audio517636 extends AndromoActivity implements View.OnClickListener,
		TrackListAdapter.TrackClickListener, TrackListAdapter.ContextMenuListener {

	private static final String FILENAME_PLAYLIST = "Audio517636_playlist.json";
	private static final String PLAYLIST_KEY = "Audio517636/playlist_956957_417767_517636";
	private static final String BROADCAST_BASE = Audio517636_PlaylistManager.BROADCAST_BASE;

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
	/** The item being looked up, and its lookup. */
	AudioItem pendingItem;
	PlaylistStatusTaskHolder currentTask;

	private final ServiceConnection audioConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			audioService = (AudioService) ((ServiceBinder<?>) binder).serviceRef.get();
			setPlaylist(playlist);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			audioService = null;
		}
	};

	/** The manager's playlist broadcasts: a saved playlist that did not load is expanded. Then AudioService's. */
	private final BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ((BROADCAST_BASE + "PLAYLIST_NOT_LOADED").equals(action)) {
				expandPlaylist();
			} else if (action.startsWith(BROADCAST_BASE)) {
				setPlaylist(Audio517636_PlaylistManager.getCurrentPlaylist());
			} else {
				adapter.notifyDataSetChanged();
				refreshPlayerUi();
			}
		}
	};

	private final Runnable progressTick = this::refreshPlayerUi;

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio517636_activity_title);
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		stub.setLayoutResource(R.layout.music_controls);
		stub.inflate();
		for (int id : new int[] {R.id.play, R.id.pause, R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat}) {
			findViewById(id).setOnClickListener(this);
		}
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
				if (fromUser && isPlayingCurrentPlaylist()) {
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
		RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		adapter = new TrackListAdapter(this, this, this, null, R.layout.audio_list_row_audio517636);
		recyclerView.setAdapter(adapter);
		IntentFilter filter = new IntentFilter(BROADCAST_BASE + "PLAYLIST_LOADED");
		filter.addAction(BROADCAST_BASE + "PLAYLIST_NOT_LOADED");
		filter.addAction(BROADCAST_BASE + "PLAYLIST_EXPANDED");
		filter.addAction(AudioService.BROADCAST_STATE_CHANGED);
		filter.addAction(AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED);
		filter.addAction(AudioService.BROADCAST_POSITION_CHANGED);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
		startService(Audio517636_PlaylistManager.createLoadIntent(this, FILENAME_PLAYLIST));
		refreshPlayerUi();
	}

	@Override
	protected void onStart() {
		super.onStart();
		bindService(new Intent(AudioService.ACTION_START, null, this, AudioService.class), audioConnection,
				Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onStop() {
		unbindService(audioConnection);
		audioService = null;
		seekBar.removeCallbacks(progressTick);
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
		if (currentTask != null) {
			currentTask.cancel(true);
		}
		super.onDestroy();
	}

	/**
	 * Expands the playlist from the arrays in the manager, which saves it after expanding. The manager
	 * takes the playlist to expand (its id and key) from setCurrentPlaylist.
	 */
	private void expandPlaylist() {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.playlistKey = PLAYLIST_KEY;
		Audio517636_PlaylistManager.setCurrentPlaylist(expander.build());
		startService(new Intent(Audio517636_PlaylistManager.ACTION_EXPAND, null, this, Audio517636_PlaylistManager.class)
				.putExtra(Audio517636_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Audio517636_track_files)
				.putExtra(Audio517636_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Audio517636_track_titles)
				.putExtra(Audio517636_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio517636_track_descriptions)
				.putExtra(Audio517636_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Audio517636_track_types)
				.putExtra(Audio517636_PlaylistManager.EXTRA_BASE + "FILENAME", FILENAME_PLAYLIST)
				.putExtra(Audio517636_PlaylistManager.EXTRA_BASE + "SAVE_AFTER_EXPANDING", true));
	}

	/** Lists the playlist; while AudioService holds this screen's playlist, the screen shares the service's copy. */
	private void setPlaylist(Playlist newPlaylist) {
		playlist = newPlaylist;
		if (isPlayingCurrentPlaylist()) {
			playlist = audioService.getPlaylist();
		}
		adapter.setPlaylist(playlist);
		refreshPlayerUi();
	}

	private boolean isPlayingCurrentPlaylist() {
		return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Shows what AudioService does with this screen's playlist: the title (no_track when stopped), the
	 * times and the seek bar, play or pause, and the shuffle and repeat modes; ticks once a second while
	 * playing.
	 */
	private void refreshPlayerUi() {
		boolean ours = isPlayingCurrentPlaylist();
		boolean prepared = ours && audioService.hasTrack();
		boolean playing = ours && audioService.isPlaying();
		int position = prepared ? audioService.getPosition() : 0;
		int duration = prepared ? audioService.getDuration() : 0;
		String title = ours ? audioService.getTrackTitle() : "";
		((TextView) findViewById(R.id.track_title)).setText(title.isEmpty() ? getString(R.string.no_track) : title);
		((TextView) findViewById(R.id.time_current)).setText(TimeFormat.format(position));
		((TextView) findViewById(R.id.time_total)).setText(TimeFormat.format(duration));
		seekBar.setEnabled(prepared);
		seekBar.setMax(Math.max(duration, 0));
		seekBar.setProgress(position);
		findViewById(R.id.play).setVisibility(playing ? View.GONE : View.VISIBLE);
		findViewById(R.id.pause).setVisibility(playing ? View.VISIBLE : View.GONE);
		// A mode that is off shows dimmed.
		boolean shuffle = (playlist != null) && (playlist.shuffleMode == Playlist.ShuffleMode.SHUFFLE);
		Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
		((ImageView) findViewById(R.id.indicator_shuffle)).setImageAlpha(shuffle ? 255 : 96);
		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		repeat.setImageResource(repeatMode == Playlist.RepeatMode.ONE_TRACK
				? R.drawable.ic_repeat_one_black_24dp
				: R.drawable.ic_repeat_black_24dp);
		repeat.setImageAlpha(repeatMode == Playlist.RepeatMode.OFF ? 96 : 255);
		seekBar.removeCallbacks(progressTick);
		if (playing) {
			seekBar.postDelayed(progressTick, 1000);
		}
	}

	/**
	 * Play plays the current track (resuming it when paused); pause, previous and next go to AudioService
	 * while it holds this screen's playlist. Shuffle turns on and off; repeat goes OFF, ONE_TRACK,
	 * ALL_TRACKS and back.
	 */
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (playlist == null) {
			return;
		}
		if (id == R.id.play) {
			onTrackClick(Math.max(playlist.getCurrentIndex(), 0));
		} else if (id == R.id.indicator_shuffle) {
			boolean shuffle = playlist.shuffleMode != Playlist.ShuffleMode.SHUFFLE;
			playlist.shuffleMode = shuffle ? Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL;
			if (shuffle) {
				playlist.shuffle();
			}
			refreshPlayerUi();
		} else if (id == R.id.indicator_repeat) {
			Playlist.RepeatMode[] modes = Playlist.RepeatMode.values();
			playlist.repeatMode = modes[(playlist.repeatMode.ordinal() + 1) % modes.length];
			refreshPlayerUi();
		} else if (isPlayingCurrentPlaylist()) {
			String action = id == R.id.pause ? audioService.getPauseAction()
					: id == R.id.prev ? audioService.getPrevAction() : audioService.getNextAction();
			startService(new Intent(action, null, this, AudioService.class));
		}
	}

	@Override
	public void onTrackClick(int index) {
		if ((audioService != null) && (playlist != null) && playlist.isValidIndex(index)) {
			audioService.setPlaylist(playlist);
			startService(new Intent(audioService.getPlayAction(), null, this, AudioService.class)
					.putExtra(AudioService.EXTRA_TRACK_INDEX, index));
		}
	}

	@Override
	public void onCreateTrackMenu(ContextMenu menu, int index) {
		AudioItem item = (AudioItem) adapter.getItem(index);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, index, 0, R.string.audio_context_menu_track_info);
		}
	}

	/** Group 6, track info: the item id is the track's index. */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (item.getGroupId() != 6) {
			return super.onContextItemSelected(item);
		}
		pendingItem = (AudioItem) adapter.getItem(item.getItemId());
		showDialog(DIALOG_GETTING_TRACK_INFO);
		return true;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == DIALOG_TRACK_INFO) {
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			return new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, null)
					.create();
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			ProgressDialog progress = new ProgressDialog(this);
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			progress.setOnCancelListener(dialog -> {
				if (currentTask != null) {
					currentTask.cancel(true);
				}
				saveTrackInfoOptions();
			});
			return progress;
		}
		return super.onCreateDialog(id);
	}

	/**
	 * Dialog 3 starts the lookup of the pending item: stream info for a live stream, the tags of an asset or
	 * a file. A stream URL that answered with a web page before goes to the dialog without stream info;
	 * no item, or an asset that cannot be opened, ends in the error toast (posted, as dialog 3 is still
	 * being shown).
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		final AudioItem item = pendingItem;
		if (id == DIALOG_TRACK_INFO) {
			setTrackInfoDialogValues();
		} else if (id != DIALOG_GETTING_TRACK_INFO) {
			return;
		} else if (item == null) {
			seekBar.post(new Audio517636$19(this));
		} else if (item.trackType.isLive() && item.url.equals(lastBadHtml)) {
			seekBar.post(new Audio517636$18(this, item));
		} else if (item.trackType.isLive()) {
			StreamMetadataTask task = new StreamMetadataTask(new Audio517636$16(this, item));
			currentTask = task;
			task.execute(item.url);
		} else if (item.isAsset()) {
			try {
				AssetMetadataTask task = new AssetMetadataTask(new Audio517636$17(this, item));
				task.execute(getAssets().openFd(item.url));
				currentTask = task;
			} catch (IOException e) {
				seekBar.post(new Audio517636$19(this));
			}
		} else {
			FileMetadataTask task = new FileMetadataTask(new Audio517636$17(this, item));
			currentTask = task;
			task.execute(item.url);
		}
	}

	/**
	 * A live stream's info: the station's name under the title, and in the stream section whether it is on
	 * air, the title on air and the bitrate. A lookup that found nothing ends in the error toast.
	 */
	void displayShoutcastInfo(AudioItem item, ShoutcastInfo info) {
		saveTrackInfoOptions();
		if (info == ShoutcastInfo.empty()) {
			new Audio517636$19(this).run();
			return;
		}
		removeDialog(DIALOG_GETTING_TRACK_INFO);
		trackInfoTitle = info.getName().isEmpty() ? item.title : item.title + "\n\n" + info.getName();
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoShoutcast = getString(info.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
				+ "\n" + info.getSongTitle() + "\n" + getString(R.string.metadata_bitrate, info.bitrate);
		trackInfoDescription = item.description;
		setTrackInfoDialogValues();
		showingTrackInfo = true;
		closeTrackInfoDialog();
		showDialog(DIALOG_TRACK_INFO);
	}

	/** The lookup is over: what the dialog shows is kept in the fields, its task and item are let go. */
	void saveTrackInfoOptions() {
		currentTask = null;
		pendingItem = null;
	}

	/** Puts the fields into the track info dialog; a section with nothing to show is hidden with its heading. */
	void setTrackInfoDialogValues() {
		if (trackInfoView == null) {
			return;
		}
		((TextView) trackInfoView.findViewById(R.id.title_text)).setText(
				(trackInfoTitle == null) || trackInfoTitle.isEmpty() ? getString(R.string.track_has_no_title) : trackInfoTitle);
		int[][] sections = {
				{R.id.artist_heading, R.id.artist_line, R.id.artist_text},
				{R.id.album_heading, R.id.album_line, R.id.album_text},
				{R.id.year_heading, R.id.year_line, R.id.year_text},
				{R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text},
				{R.id.description_heading, R.id.description_line, R.id.description_text}};
		String[] texts = {trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast, trackInfoDescription};
		for (int i = 0; i < sections.length; i++) {
			int visibility = (texts[i] == null) || texts[i].isEmpty() ? View.GONE : View.VISIBLE;
			for (int viewId : sections[i]) {
				trackInfoView.findViewById(viewId).setVisibility(visibility);
			}
			((TextView) trackInfoView.findViewById(sections[i][2])).setText(texts[i]);
		}
	}

	/** Drops an earlier track's dialog, so that the next one is built for the new values. */
	void closeTrackInfoDialog() {
		removeDialog(DIALOG_TRACK_INFO);
	}
}
