/*
 * Binds a screen's track list and control bar to AudioService. start() binds the service and
 * subscribes to its broadcasts; once connected, setPlaylist is re-run so the screen may adopt the
 * service's own playlist object. Every click, broadcast and connection change ends in refresh(),
 * which redraws from the service's state and re-posts itself every second while playing.
 * loadPlaylist() and destroy() form a second pair for the manager's playlist broadcasts; stop()
 * must follow start(), and destroy() must follow loadPlaylist().
 */
package com.Selsalio.lagubersinarmahesalenar;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * The track list (audio_main's recycler) and the music controls (layout music_controls, in audio_main's stub) of
 * a screen, joined to AudioService: a tapped track plays; play, pause, stop, previous, next, seek, the shuffle
 * and repeat indicators, the track's title and times. A long press opens the track menu with its track info entry
 * (group 6), which the screen handles. The screen binds the service with start(), unbinds it with stop() and
 * shows its playlist with setPlaylist(). Used by the screens of MusicScreen (Audio517634, Audio517635,
 * Audio517636, Audio517638).
 */
class MusicControls implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, ServiceConnection,
		TrackListAdapter.TrackClickListener, TrackListAdapter.ContextMenuListener {

	/** The playlist that the screen's manager loaded or expanded last. */
	interface PlaylistSource {
		Playlist get();
	}

	private final Activity activity;
	private final TrackListAdapter adapter;
	/**
	 * Bound to the thread that builds this object, so progressTick runs where the views live.
	 */
	private final Handler handler = new Handler();
	/**
	 * One shared Runnable, so removeCallbacks in refresh can cancel the pending tick.
	 */
	private final Runnable progressTick = this::refresh;
	private final TextView titleView;
	private final TextView currentTimeView;
	private final TextView totalTimeView;
	private final SeekBar seekBar;
	private final ImageButton playButton;
	private final ImageButton pauseButton;
	private final ImageButton shuffleButton;
	private final ImageButton repeatButton;
	private final int activeColor;
	/**
	 * Null until onServiceConnected and again after stop() or a disconnect, and while null the
	 * controls show no track.
	 */
	private AudioService audioService;
	/**
	 * The playlist the adapter shows; it may be the service's own object (see setPlaylist), so
	 * changing its modes changes playback.
	 */
	private Playlist playlist;
	private BroadcastReceiver playlistReceiver;

	/** Any change of the service's state, track, title or position redraws the controls and the rows. */
	private final BroadcastReceiver audioReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			refresh();
			adapter.notifyDataSetChanged();
			// refresh runs first, so an error text replaces the title it just set; errors while
			// another playlist plays are not shown.
			String error = intent.getStringExtra(AudioService.EXTRA_ERROR_MESSAGE);
			if ((error != null) && isPlayingCurrentPlaylist()) {
				titleView.setText(error);
			}
		}
	};

	MusicControls(Activity activity, int rowLayout) {
		this.activity = activity;
		adapter = new TrackListAdapter(activity, this, this, null, rowLayout);
		adapter.offersCopies = false;
		RecyclerView recyclerView = (RecyclerView) activity.findViewById(R.id.recycler);
		recyclerView.setLayoutManager(new LinearLayoutManager(activity));
		recyclerView.setAdapter(adapter);
		// Needs the screen's content view to hold the recycler and the music_controls stub before
		// this runs; inflating replaces the stub.
		ViewStub stub = (ViewStub) activity.findViewById(R.id.music_controls);
		stub.setLayoutResource(R.layout.music_controls);
		View controls = stub.inflate();
		titleView = (TextView) controls.findViewById(R.id.track_title);
		currentTimeView = (TextView) controls.findViewById(R.id.time_current);
		totalTimeView = (TextView) controls.findViewById(R.id.time_total);
		seekBar = (SeekBar) controls.findViewById(R.id.seekbar);
		seekBar.setOnSeekBarChangeListener(this);
		playButton = (ImageButton) controls.findViewById(R.id.play);
		pauseButton = (ImageButton) controls.findViewById(R.id.pause);
		shuffleButton = (ImageButton) controls.findViewById(R.id.indicator_shuffle);
		repeatButton = (ImageButton) controls.findViewById(R.id.indicator_repeat);
		// All seven buttons go to onClick, which tells them apart by id.
		for (int id : new int[] { R.id.play, R.id.pause, R.id.stop, R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat }) {
			controls.findViewById(id).setOnClickListener(this);
		}
		activeColor = ThemeUtils.getAttrColor(activity, R.attr.colorAccent);
		// With no service yet, this shows no track, a disabled seek bar and the indicators for no
		// playlist.
		refresh();
	}

	/**
	 * Has the screen's manager load its playlist (loadIntent) and shows it once loaded or expanded; when there
	 * is none to load (notLoaded), runs expand. destroy() stops listening.
	 */
	void loadPlaylist(Intent loadIntent, String loaded, String expanded, final String notLoaded,
			final PlaylistSource source, final Runnable expand) {
		playlistReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				// notLoaded means nothing to show yet, so expand runs; either of the other two
				// actions shows whatever source returns.
				if (notLoaded.equals(intent.getAction())) {
					expand.run();
				} else {
					setPlaylist(source.get());
				}
			}
		};
		IntentFilter filter = new IntentFilter(loaded);
		filter.addAction(expanded);
		filter.addAction(notLoaded);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Registered before startService so that the manager's reply finds a listener; destroy()
		// removes only the receiver of the latest call.
		LocalBroadcastManager.getInstance(activity).registerReceiver(playlistReceiver, filter);
		activity.startService(loadIntent);
	}

	void destroy() {
		LocalBroadcastManager.getInstance(activity).unregisterReceiver(playlistReceiver);
	}

	void start() {
		// BIND_AUTO_CREATE creates the service if needed; the connection arrives later, through
		// onServiceConnected.
		activity.bindService(new Intent(AudioService.ACTION_START, null, activity, AudioService.class), this,
				Context.BIND_AUTO_CREATE);
		IntentFilter filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
		filter.addAction(AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED);
		filter.addAction(AudioService.BROADCAST_POSITION_CHANGED);
		filter.addAction(AudioService.BROADCAST_TRACK_CHANGED);
		filter.addAction(AudioService.BROADCAST_ERROR);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(activity).registerReceiver(audioReceiver, filter);
	}

	void stop() {
		LocalBroadcastManager.getInstance(activity).unregisterReceiver(audioReceiver);
		// Unbinding without a prior bind throws IllegalArgumentException.
		activity.unbindService(this);
		audioService = null;
		// Drops a pending tick; with the service gone, refresh would not post another anyway.
		handler.removeCallbacks(progressTick);
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder binder) {
		audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
		// The held playlist is re-evaluated now that the service's playlist can be compared.
		setPlaylist(playlist);
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		audioService = null;
	}

	Playlist getPlaylist() {
		return playlist;
	}

	/**
	 * Shows the screen's playlist; while the service plays its own copy of it, that copy, so that the screen
	 * and the service share one current track.
	 */
	void setPlaylist(Playlist newPlaylist) {
		// Example: the screen reloads the list the service is playing, so the service's object is
		// kept and its current index and modes carry on; once the service is stopped, the fresh
		// list replaces it.
		Playlist held = audioService != null ? audioService.getPlaylist() : null;
		playlist = (newPlaylist != null) && newPlaylist.isSamePlaylist(held) && !audioService.isStopped()
				? held
				: newPlaylist;
		adapter.setPlaylist(playlist);
		refresh();
	}

	@Override
	public void onCreateTrackMenu(ContextMenu menu, int index) {
		menu.setHeaderTitle(playlist.getItem(index).title);
		// The row index doubles as the item id, for the screen's handler of group 6 to read back.
		menu.add(6, index, 0, R.string.audio_context_menu_track_info);
	}

	@Override
	public void onTrackClick(int index) {
		play(index);
	}

	/** Hands the playlist to the service and plays the track at index (resumes it when it is paused). */
	private void play(int index) {
		// Does nothing while unbound, with no playlist, or for an invalid index.
		if ((audioService != null) && (playlist != null) && playlist.isValidIndex(index)) {
			// The service gets this playlist first, so the index sent below refers to it.
			audioService.setPlaylist(playlist);
			activity.startService(new Intent(AudioService.ACTION_PLAY, null, activity, AudioService.class)
					.putExtra(AudioService.EXTRA_TRACK_INDEX, index));
		}
	}

	private boolean isPlayingCurrentPlaylist() {
		return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.play:
				// Resumes at the current index when it is valid, else starts at 0.
				play(playlist != null && playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0);
				break;
			case R.id.pause:
			case R.id.stop:
			case R.id.prev:
			case R.id.next:
				// Pause, stop, previous and next act on this playlist only while the service holds it.
				if (isPlayingCurrentPlaylist()) {
					// The service supplies each action string, so these buttons send whatever it
					// returns.
					String action = v.getId() == R.id.pause ? audioService.getPauseAction()
							: v.getId() == R.id.stop ? audioService.getStopAction()
							: v.getId() == R.id.prev ? audioService.getPrevAction() : audioService.getNextAction();
					activity.startService(new Intent(action, null, activity, AudioService.class));
				}
				break;
			case R.id.indicator_shuffle:
				if (playlist != null) {
					// shuffle is true when turning shuffle on; only then is the list reshuffled,
					// while switching back only changes the mode.
					boolean shuffle = playlist.shuffleMode == Playlist.ShuffleMode.SEQUENTIAL;
					playlist.shuffleMode = shuffle ? Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL;
					if (shuffle) {
						playlist.shuffle();
					}
				}
				break;
			case R.id.indicator_repeat:
				// OFF, then the current track, then all tracks.
				if (playlist != null) {
					// Example: ordinal 2 gives (2 + 1) % 3 = 0, back to the first value.
					playlist.repeatMode = Playlist.RepeatMode.values()[(playlist.repeatMode.ordinal() + 1) % 3];
				}
				break;
		}
		// Every branch ends here, so the indicators redraw even when nothing was sent to the
		// service.
		refresh();
	}

	@Override
	public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
		// fromUser filters out refresh's own setProgress calls, which would otherwise seek the
		// track to where it already is every second.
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

	/**
	 * Shows the service's track while it holds this playlist (no track otherwise), its times once a second
	 * while it plays, play or pause, and the playlist's modes: a mode that is on in the accent colour, one that is
	 * off grey and dimmed.
	 */
	private void refresh() {
		// When the service holds another playlist, this screen shows no track and a stopped state.
		boolean ours = isPlayingCurrentPlaylist();
		boolean playing = ours && audioService.isPlaying();
		playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		String title = ours ? audioService.getTrackTitle() : "";
		titleView.setText(title.isEmpty() ? activity.getString(R.string.no_track) : title);
		// -1 marks no track; the seek bar is then disabled, with max and progress clamped to 0.
		int duration = ours ? audioService.getDuration() : -1;
		int position = ours ? audioService.getPosition() : -1;
		seekBar.setEnabled(duration > 0);
		seekBar.setMax(Math.max(duration, 0));
		seekBar.setProgress(Math.max(position, 0));
		currentTimeView.setText(TimeFormat.format(position));
		totalTimeView.setText(TimeFormat.format(duration));
		boolean shuffle = (playlist != null) && (playlist.shuffleMode == Playlist.ShuffleMode.SHUFFLE);
		Playlist.RepeatMode repeat = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
		shuffleButton.setColorFilter(shuffle ? activeColor : Color.GRAY);
		// 96 of 255 is about 38% opacity for a mode that is off.
		shuffleButton.setImageAlpha(shuffle ? 255 : 96);
		repeatButton.setImageResource(repeat == Playlist.RepeatMode.ONE_TRACK
				? R.drawable.ic_repeat_one_black_24dp
				: R.drawable.ic_repeat_black_24dp);
		repeatButton.setColorFilter(repeat != Playlist.RepeatMode.OFF ? activeColor : Color.GRAY);
		repeatButton.setImageAlpha(repeat != Playlist.RepeatMode.OFF ? 255 : 96);
		// Removing before posting keeps at most one tick pending, since refresh runs from many
		// places; each tick calls refresh, which posts the next.
		handler.removeCallbacks(progressTick);
		if (playing) {
			handler.postDelayed(progressTick, 1000);
		}
	}
}
