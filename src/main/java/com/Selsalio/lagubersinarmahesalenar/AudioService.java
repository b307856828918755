/*
 * Keeps one MediaPlayer for the held playlist and drives a small state machine. PLAY starts or
 * resumes a track. A new track goes to Preparing, then to Playing in onPrepared. Completion
 * advances the playlist, and errors or an invalid index end in Stopped. Every state change goes
 * through setState, which mirrors it into the playlist, starts or drops the foreground
 * notification and broadcasts it. Commands arrive as start intents, while bound screens call the
 * public methods directly. A PLAY for a playlist not yet held is parked and finished by
 * onPlaylistLoaded, which the managers reach through the static instance.
 */
package com.Selsalio.lagubersinarmahesalenar;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays a screen's playlist with MediaPlayer: assets (relative to the playlist's folder), files and http
 * tracks, going on to the next track by the playlist's shuffle and repeat modes. It runs in the foreground with
 * a notification while it plays, and reports to the screens through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	/**
	 * Stopped has no player; Preparing has a player that is not yet ready; Playing and Paused have
	 * a prepared player.
	 */
	public enum PlaybackState { Stopped, Preparing, Playing, Paused }

	private static final String PREFIX = "com.Selsalio.lagubersinarmahesalenar.";
	public static final String ACTION_START = PREFIX + "audio.action.START";
	public static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
	public static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
	public static final String ACTION_STOP = PREFIX + "audio.action.STOP";
	public static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
	public static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";

	public static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
	public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
	public static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
	public static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
	public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

	public static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
	public static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
	public static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
	public static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
	public static final String EXTRA_STATE = PREFIX + "extra.STATE";
	public static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
	public static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
	public static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

	private static final String CHANNEL_ID = "audio_playback";
	/**
	 * A fixed id, so each startForeground replaces the one playback notification.
	 */
	private static final int NOTIFICATION_ID = 5176;

	/** The running service, which the playlist managers hand loaded and expanded playlists to. */
	private static AudioService instance;

	/** A track index that a screen hands on with its playlist; reset to 0 on each hand-over. */
	public int startIndex;

	private boolean autoPlay;
	private Playlist playlist;
	private MediaPlayer player;
	private PlaybackState state = PlaybackState.Stopped;
	private AudioItem currentTrack;
	/** The current http track plays its offline copy. */
	private boolean playingCopy;
	/** A PLAY whose playlist is being loaded: its playlist id and track index. */
	private String pendingPlaylistId;
	/**
	 * -1 means no index was given; the loaded playlist's current index is then played.
	 */
	private int pendingIndex = -1;
	private LocalBroadcastManager broadcastManager;

	@Override
	public void onCreate() {
		super.onCreate();
		// Set here and cleared in onDestroy only if it still points to this object, so the static
		// callbacks reach the live service or none.
		instance = this;
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binding screens get this object through ServiceBinder and call its methods directly.
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A restart with no intent does nothing, and START_NOT_STICKY below keeps the system from
		// recreating the service after it is killed.
		String action = intent != null ? intent.getAction() : null;
		if (ACTION_PLAY.equals(action)) {
			play(intent);
		} else if (ACTION_PAUSE.equals(action)) {
			pause();
		} else if (ACTION_STOP.equals(action)) {
			stop();
		} else if (ACTION_PREVIOUS.equals(action) && playlist != null) {
			playlist.previous();
			playTrack(playlist.getCurrentIndex());
		} else if (ACTION_NEXT.equals(action) && playlist != null) {
			// The playlist picks the next index by its modes; playTrack stops playback if that
			// index is not valid.
			playlist.advance(Playlist.AdvanceReason.MANUAL);
			playTrack(playlist.getCurrentIndex());
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}

	/**
	 * Resumes a paused track, or plays the track at the intent's index. A PLAY for another playlist than the
	 * one held (sent after a download, when the screen may be gone) loads that playlist first.
	 */
	private void play(Intent intent) {
		// -1 is the default when the extra is absent and means no particular track.
		int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
		String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
		PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
		// A load is needed only when both the id and the load intent are given and the id differs
		// from the held playlist's. A later PLAY overwrites the parked id and index.
		if (playlistId != null && loadIntent != null
				&& (playlist == null || !playlistId.equals(playlist.playlistId))) {
			pendingPlaylistId = playlistId;
			pendingIndex = index;
			try {
				// The result of this load comes back through onPlaylistLoaded.
				loadIntent.send();
			} catch (PendingIntent.CanceledException e) {
				broadcastError(e.getMessage());
			}
		} else if (state == PlaybackState.Paused && player != null
				&& (index == -1 || (playlist != null && index == playlist.getCurrentIndex()))) {
			player.start();
			setState(PlaybackState.Playing);
		} else if (playlist != null) {
			playTrack(index != -1 ? index : playlist.getCurrentIndex());
		}
	}

	private void playTrack(int index) {
		// Any index the playlist rejects ends in stop() rather than an exception.
		if (playlist == null || !playlist.isValidIndex(index)) {
			stop();
			return;
		}
		// The index is recorded before the source is set, so a failed setup still leaves the
		// playlist on this track.
		playlist.setCurrentIndex(index);
		currentTrack = playlist.getItem(index);
		// Each track gets a new MediaPlayer, and the old one is released first.
		releasePlayer();
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			String url = currentTrack.url;
			if (currentTrack.isAsset()) {
				String folder = playlist.folder;
				// Asset names are relative to the playlist's folder: folder "songs" and url
				// "a.mp3" open "songs/a.mp3", and an empty or null folder opens the bare name.
				AssetFileDescriptor fd = getAssets().openFd(
						folder != null && !folder.isEmpty() ? folder + "/" + url : url);
				player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				// MediaPlayer's documented contract lets the caller close the descriptor once
				// setDataSource returns.
				fd.close();
			} else {
				// An http track with an offline copy plays the copy.
				AudioCacheMap cache = AudioCacheService.getAudioCacheMap(AudioCacheService.SHARED_CACHE_FILE);
				// The shared cache decides this; a file path, or an http track with no downloaded
				// copy, is played as given.
				playingCopy = currentTrack.isHttp() && cache != null && cache.isDownloaded(url);
				if (playingCopy) {
					url = cache.getFilePath(url);
				}
				player.setDataSource(url);
			}
			// Preparing starts the foreground notification before the async prepare, and the
			// screens hear of the new track before it can sound.
			setState(PlaybackState.Preparing);
			broadcast(new Intent(BROADCAST_TRACK_CHANGED));
			broadcastNowPlayingText();
			player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			fail(e.getMessage());
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// Called once prepareAsync finishes; playback starts at once.
		mp.start();
		setState(PlaybackState.Playing);
	}

	/** Goes on by the playlist's modes: the same track again, the next one, or a stop at the end of the list. */
	@Override
	public void onCompletion(MediaPlayer mp) {
		if (playlist == null) {
			stop();
		} else {
			playlist.advance(Playlist.AdvanceReason.COMPLETED);
			playTrack(playlist.getCurrentIndex());
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		fail(getString(R.string.error_invalid_track));
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion and move on to the next track.
		return true;
	}

	private void fail(String message) {
		releasePlayer();
		setState(PlaybackState.Stopped);
		// A failure without a message still reports the invalid-track text.
		broadcastError(message != null ? message : getString(R.string.error_invalid_track));
	}

	private void pause() {
		// Pause works only from Playing; during Preparing it is ignored.
		if (state == PlaybackState.Playing && player != null) {
			player.pause();
			setState(PlaybackState.Paused);
		}
	}

	private void stop() {
		releasePlayer();
		setState(PlaybackState.Stopped);
		// The state is already Stopped, so the text sent is empty.
		broadcastNowPlayingText();
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	/** Records the state in the playlist, keeps the foreground notification in step and tells the screens. */
	private void setState(PlaybackState newState) {
		state = newState;
		if (playlist != null) {
			playlist.playbackState = newState;
		}
		if (newState == PlaybackState.Playing || newState == PlaybackState.Preparing) {
			// Every Preparing or Playing change posts the notification again with the current
			// title.
			startForeground(NOTIFICATION_ID, buildNotification());
		} else {
			// Paused leaves the notification up but ends the foreground state; Stopped removes the
			// notification as well.
			stopForeground(newState == PlaybackState.Stopped);
		}
		Intent intent = new Intent(BROADCAST_STATE_CHANGED);
		intent.putExtra(EXTRA_STATE, newState.name());
		intent.putExtra(EXTRA_PLAYER_TYPE, 0);
		broadcast(intent);
	}

	private Notification buildNotification() {
		NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Notification channels exist from API 26; this one is created once and found on later
		// calls.
		if (Build.VERSION.SDK_INT >= 26 && manager.getNotificationChannel(CHANNEL_ID) == null) {
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
					getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
		}
		// The notification opens the screen that the playlist belongs to.
		Intent screen = new Intent().setClassName(this, playlist.playlistId)
				.putExtra("fromNotification", true);
		// The playlist id is used as the class name of the screen to open. Request code 0 with
		// FLAG_UPDATE_CURRENT keeps one PendingIntent, whose target follows the latest playlist.
		return new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(android.R.drawable.ic_media_play)
				.setContentTitle(getString(R.string.app_name))
				.setContentText(getTrackTitle())
				.setContentIntent(PendingIntent.getActivity(this, 0, screen,
						PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
				.setOngoing(true)
				.build();
	}

	private void broadcastNowPlayingText() {
		Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
		intent.putExtra(EXTRA_NOW_PLAYING_TEXT, getTrackTitle());
		broadcast(intent);
	}

	private void broadcastError(String message) {
		Intent intent = new Intent(BROADCAST_ERROR);
		intent.putExtra(EXTRA_ERROR_MESSAGE, message);
		broadcast(intent);
	}

	private void broadcast(Intent intent) {
		// Every broadcast carries the default category, so a receiver's filter must list that
		// category to match.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.sendBroadcast(intent);
	}

	/** A loaded playlist that a pending PLAY waits for is taken and played; another replaces a held copy. */
	static void onPlaylistLoaded(Playlist loaded) {
		// Read once into a local, because instance is cleared when the service is destroyed.
		AudioService service = instance;
		if (service == null || loaded == null) {
			return;
		}
		// Only the playlist that the parked PLAY names is taken and played.
		if (loaded.playlistId != null && loaded.playlistId.equals(service.pendingPlaylistId)) {
			service.pendingPlaylistId = null;
			service.playlist = loaded;
			service.playTrack(service.pendingIndex != -1 ? service.pendingIndex : loaded.getCurrentIndex());
		} else if (service.state == PlaybackState.Stopped && loaded.isSamePlaylist(service.playlist)) {
			service.playlist = loaded;
		}
	}

	/** An expanded playlist is taken as a loaded one; while playing, the screen hands it over in the track's place. */
	static void onPlaylistExpanded(Playlist expanded) {
		onPlaylistLoaded(expanded);
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/** With auto-play on, the new playlist plays from startIndex. */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		if (autoPlay) {
			// startIndex is read at the moment of the hand-over.
			playTrack(startIndex);
		}
	}

	/** Whether a screen's hand-over starts playback by itself. */
	public void setAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
	}

	public PlaybackState getPlaybackState() {
		return state;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	public boolean isStreaming() {
		// Paused and Preparing http tracks count as streaming; a track played from its offline
		// copy does not.
		return state != PlaybackState.Stopped && currentTrack != null && currentTrack.isHttp() && !playingCopy;
	}

	/** A track is prepared: its duration and position are known. */
	public boolean hasTrack() {
		// During Preparing a player exists but is not ready, so getDuration and getPosition return
		// -1 until onPrepared.
		return player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused);
	}

	public AudioItem getCurrentItem() {
		return currentTrack;
	}

	/** The playing track's title, or "" when stopped. */
	public String getTrackTitle() {
		return state != PlaybackState.Stopped && currentTrack != null ? currentTrack.title : "";
	}

	/** In milliseconds; -1 when unknown. */
	public int getDuration() {
		return hasTrack() ? player.getDuration() : -1;
	}

	/** In milliseconds; -1 when unknown. */
	public int getPosition() {
		return hasTrack() ? player.getCurrentPosition() : -1;
	}

	public void seekTo(int millis) {
		// Seeks and broadcasts only when a prepared track is loaded; otherwise the call does
		// nothing.
		if (hasTrack()) {
			player.seekTo(millis);
			Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
			intent.putExtra(EXTRA_SEEK_POSITION, millis);
			broadcast(intent);
		}
	}

	public Playlist.ShuffleMode getShuffleMode() {
		// With no playlist held, the defaults SEQUENTIAL and OFF are reported.
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {
		// Without a playlist the mode is dropped, not kept for later.
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
	}

	/**
	 * Screens get the command actions from these getters and send them back as start intents.
	 */
	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getPrevAction() {
		return ACTION_PREVIOUS;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}
}
