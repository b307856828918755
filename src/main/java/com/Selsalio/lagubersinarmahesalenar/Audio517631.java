/*
 * Runs a track-list screen with playback controls on top of a bound AudioService and
 * AudioCacheService, and moves its playlist between the activity, the services and a playlist
 * manager service. The playlist is either built straight from resource arrays or, when it is
 * expandable, loaded or expanded by the manager, whose results come back as local broadcasts to
 * PlaylistManagerReceiver. Control taps go to the audio service as intents, and its broadcasts
 * update the seek bar, title and buttons in return. Both services are bound and four receivers
 * registered in onStart, then released in onStop. A PlaylistCacheTask matches the cache records
 * against the files on disk and the playback state. Each track's context menu leads to a metadata
 * dialog, permission steps for setting it as a ringtone, notification or alarm sound, sharing, and
 * cache actions.
 */
package com.Selsalio.lagubersinarmahesalenar;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Implements the click listener for the control buttons and both TrackListAdapter callbacks, so
 * the adapter passes this activity to its constructor three times and row taps and row context
 * menus come back here.
 */
public class Audio517631 extends AndromoActivity implements View.OnClickListener, 
		TrackListAdapter.TrackClickListener, TrackListAdapter.ContextMenuListener 
		{
		
	/**
	 * Together with PLAYLIST_DIGEST and THIS_ID this builds the playlist key in expandPlaylist and
	 * onCreate: "Audio517631" + "/playlist_" + "956957_417767" + "_" + 517631 gives
	 * "Audio517631/playlist_956957_417767_517631".
	 */
	private static final String GLOBALS_KEY = "Audio517631";
	
	/**
	 * Name of the file the playlist manager loads from and saves to, passed with every load, save
	 * and expand intent.
	 */
	private static final String FILENAME_PLAYLIST = "Audio517631_playlist.json";
	
	/**
	 * getActivityTypeForAnalytics returns this as it is, and getAnalyticsEventName lowercases it
	 * and appends "_event".
	 */
	private static final String ANALYTICS_EVENT_NAME = "Audio";
	private static final int THIS_ID = 517631;
	private static final String PLAYLIST_DIGEST = "956957_417767";
	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000, which still fits in an int before it is widened to long.
	 * It is the maximum age passed to loadPlaylist on a normal start and in onRestart.
	 */
	private static final long DAY_MILLISECONDS = 1000 * 60 * 60 * 24;	// 24 hours
	
	/**
	 * Bundle keys written in onSaveInstanceState and read back in onCreate, so an open track info
	 * dialog, a running lookup, the status text and the refresh flags survive recreation.
	 */
	private static final String STATE_TRACK_INFO_VIEW = "ShowingTrackInfo";
	private static final String STATE_GOT_TRACKS_ITEM = "GettingTrackInfo";
	private static final String STATE_LAST_BAD_7_HTML = "LastBad7Html";
	private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String STATE_START_REFRESH_PROGRESS = "StartProgressWhenActionReady";
	private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String STATE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
	private static final String STATUS_TEXT = "StatusText";
    
    /**
     * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog: the
     * finished metadata view and the indeterminate progress shown while a lookup runs.
     */
    protected static final int DIALOG_TRACK_INFO = 2;
    protected static final int DIALOG_GETTING_TRACK_INFO = 3;

	private static boolean active = true;
	/**
	 * Shared by all instances and used only by isParentReachable.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	private int toolbarColor;
	/**
	 * -1 means the app name resource is not yet resolved. onCreate fills it in, and the share
	 * fallbacks use it for the "listening to" text.
	 */
	int appNameRes = -1;
	/**
	 * Mirrors the text last put into the title view, even when the view is missing. Several
	 * branches compare it to the no_track string to decide whether a new title may replace it, and
	 * it is saved in the bundle.
	 */
	private String statusText;

	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Set only by cacheConnection. onStart binds only while it is false, and onStop unbinds only
	 * while it is true.
	 */
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;

	/**
	 * At most one pass runs at a time, because startCacheSync cancels the previous pass before it
	 * starts a new one and onStop cancels and drops it.
	 */
	private PlaylistCacheTask cacheTask;


	/**
	 * The inflated content of the track info dialog. onPrepareDialog fills it and
	 * onSaveInstanceState reads its scroll position. The String fields below hold the values shown
	 * in it.
	 */
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * The item whose metadata lookup is in progress. onPrepareDialog reads it to start the lookup,
	 * it is parcelled into the bundle, and a non-null value on restore counts as a track info
	 * dialog being restored.
	 */
	AudioItem pendingItem;
	/**
	 * The running metadata task. Cancelling the progress dialog or destroying the activity cancels
	 * it. The static helpers and showTrackInfo clear it.
	 */
	PlaylistStatusTaskHolder currentTask;

	/**
	 * Declared volatile, so a value written on one thread is seen by reads on any other.
	 * isNewBadHtml compares a stream URL against it before deciding whether to start a new lookup.
	 */
	volatile String lastBadHtml;

	/**
	 * True when the track arrays need expanding by the playlist manager. It decides whether the
	 * playlist is loaded in onCreate, saved in onStop and reloaded or re-expanded in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the first track starts once both the service and the playlist are present.
	 * refreshList and onServiceConnected clear it after using it.
	 */
	private boolean needsAutoRefresh;
	/**
	 * Set in onRetainCustomNonConfigurationInstance, which the framework calls during a
	 * configuration change, and cleared in onPause.
	 */
	private boolean configChanging;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private MenuItem refreshMenuItem;
	/**
	 * True while progress should show but the refresh menu item does not exist yet.
	 * onCreateOptionsMenu applies it later, and it is saved in the bundle.
	 */
	private boolean refreshInProgress;
	/**
	 * Whether the refresh item stays in the options menu. It is set in onCreate when the playlist
	 * is expandable and restored from the bundle.
	 */
	private boolean needRefreshAction;


	boolean showingTrackInfo;

	/**
	 * The activity's playlist. When it matches the service's playlist it may be replaced by the
	 * service's own object, so both share the current index and order.
	 */
	private Playlist playlist;
	private CacheObserver cacheObserver;

	/**
	 * Request code and track index that wait through the rationale dialog, the system permission
	 * prompt or the write-settings screen. -1 in either means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	
    private PlayerType playerType = PlayerType.STREAM;

	private Toast toast = null;

	/**
	 * Starting tint for the control icons. applyToolbarTheme overwrites both fields from the
	 * toolbar theme or the given icon color.
	 */
	private int normalIconColor = -536870913;
	private int activeIconColor = -536870913;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * serviceStarting is true from the moment bindService is called until onStop, so onStart does
	 * not bind a second time before the connection arrives. onStop unbinds if either flag is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarting = false;
	/**
	 * Switches for the context menu entries. onCreateTrackMenu adds entries only while these are
	 * on, and onContextItemSelected also checks them before acting.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	/**
	 * Flipped on every run of the blink runnable, so successive runs alternate between hiding and
	 * showing the current time.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created while the activity is constructed on the main thread, so runnables posted to it from
	 * lookup callbacks run on the UI thread and may touch dialogs and views.
	 */
	private final Handler handler = new Handler();
	private TextView titleView;

    private int rotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none. It is used at
     * most once, whichever of refreshList or onServiceConnected first finds the playlist and the
     * service both present.
     */
    private int autoPlayTrack = -1;

	/**
	 * Connection to the audio service. On connect it takes the service object, brings the UI and
	 * the indicators up to date and reconciles the activity's playlist with the service's.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder carries a reference to the service, and get() can yield null, which is
			// why the steps below check audioService before using it.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			refreshPlayerUi();
			// If this playlist was paused before the activity bound again, the current time starts
			// blinking again as it would after a Paused broadcast.
			if ((audioService != null) && isPlayingCurrentPlaylist()
					&& (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
				BlinkTimer timer = blinkHandler;
				if (timer != null) {
					timer.start();
				}
			}
			// If the service already holds a non-empty playlist that isSamePlaylist matches, the
			// activity and the adapter switch to the service's object so position and order come
			// from the service. If the service holds none or an empty one, the activity's playlist
			// is handed over instead.
			if ((playlist != null) && (audioService != null)) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				// An index from the launching intent takes precedence over needsAutoRefresh. Both
				// are reset here, so a later reconnect does not start playback again.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					needsAutoRefresh = false;
				} else if (needsAutoRefresh) {
					playTrackAt(0);
					needsAutoRefresh = false;
				}
			}
			// The indicators are redrawn from the stored preferences, which now also match the
			// modes the service had when it connected.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * Connection to the cache service. Once it connects, the service is pointed at its cache files
	 * and a cache pass starts, because startCacheSync does nothing while audioCacheService is
	 * null.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheServiceBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.preloadCache("Audio517631_cache.dat");
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			cacheObserver = null;
		}
	};

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio517631_activity_title);
	}

	/**
	 * Maps a ringtone type code to its label: 1 is ringtone, 2 is notification sound and 4 is
	 * alarm sound. Any other value throws IllegalArgumentException. Request code 3 elsewhere is
	 * turned into type 4 before it reaches this method.
	 */
	private String getRingtoneTypeName(int id) {
		int resId;
		switch (id) {
			case 1:
				resId = R.string.ringtone;
				break;
			case 2:
				resId = R.string.notification_sound;
				break;
			case 4:
				resId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + id);
		}
		return getString(resId);
	}


	/**
	 * Records the text in statusText before touching the view, so the text is saved even when the
	 * title view is absent. The view is looked up only when no cached reference exists.
	 */
	private void setTrackTitle(String trackTitle) {
		statusText = trackTitle;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(trackTitle);
		}
	}

	/**
	 * Moves the playlist to the index, then plays only if the adapter has an item there and the
	 * service is present. Otherwise just the index changes. Starting the service with the play
	 * action and the TRACK_INDEX extra keeps it running beyond the binding.
	 */
	private void playTrackAt(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
		final AudioItem item = adapter != null 
				? (AudioItem) adapter.getItem(index)
				: null;
		if ((item != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			final Intent intent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());
			intent.putExtra("com.Selsalio.lagubersinarmahesalenar.extra.TRACK_INDEX", index);
			startService(intent);
			// Dropping the cached title view makes refreshPlayerUi treat the title as unset, so it
			// takes the new track's title from the service.
			titleView = null;
			// After onStop the service may be unbound. Binding again here lets onServiceConnected
			// refresh the UI. When already bound, the refresh happens at once.
			if (serviceBound == false) {
				serviceStarting = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlayerUi();
			}
		}
	}

	/** Starts a cache pass once the playlist and the cache service are there; a pass still running is cancelled. */
	private void startCacheSync() {
		if ((playlist != null) && (audioCacheService != null)) {
			if (cacheTask != null) {
				cacheTask.cancel(true);
			}
			cacheTask = new PlaylistCacheTask();
			cacheTask.activity = this;
			cacheTask.execute();
		}
	}

	/**
	 * Creates the adapter the first time, or gives the existing adapter the current playlist, then
	 * restores the list position that savePlaylistState stored as "listIndex". Because
	 * getPreferences(int) is the activity's own preference file, this position is kept apart from
	 * the shuffle and repeat modes.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		startCacheSync();
		if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new TrackListAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio517631));
		} else {
			TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			final int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		// Auto-play starts only when the service is stopped, or paused on a different playlist, so
		// it never interrupts this playlist's playback. autoPlayTrack is cleared whether or not it
		// was used.
		if ((playlist != null) && (audioService != null)) {
			if (autoPlayTrack >= 0) {
				final boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				if (!needsAutoRefresh) {
					return;
				}
				final boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
					playTrackAt(0);
				}
			}
			needsAutoRefresh = false;
		}
	}
	
	/**
	 * Asks the playlist manager service to read FILENAME_PLAYLIST, giving the maximum acceptable
	 * age in milliseconds. The answer arrives in PlaylistManagerReceiver as PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED, and the latter falls back to expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMilliseconds) {
		final Intent intent = new Intent("com.Kaldor.lagubersinarmahesalenar.Audio517631.PlaylistManager.action.LOAD",
				null, this, Audio517631_PlaylistManager.class);
		intent.putExtra("com.Kaldor.lagubersinarmahesalenar.PlaylistManager.extra.FILENAME", FILENAME_PLAYLIST);
		intent.putExtra("com.Kaldor.lagubersinarmahesalenar.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(intent);
	}

	/**
	 * The playlist is placed in the manager's static slot before the SAVE intent is sent, so the
	 * service writes this object to FILENAME_PLAYLIST.
	 */
	private void savePlaylist() {
		final Intent intent = new Intent("com.Kaldor.lagubersinarmahesalenar.Audio517631.PlaylistManager.action.SAVE",
				null, this, Audio517631_PlaylistManager.class);
		intent.putExtra("com.Kaldor.lagubersinarmahesalenar.PlaylistManager.extra.FILENAME", FILENAME_PLAYLIST);
		Audio517631_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Builds a playlist shell with the same key, modes and id as the one built in onCreate, hands
	 * it to the manager, and asks the manager to fill it from the four track arrays and then save
	 * it. Progress shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
	 */
	private void expandPlaylist() {
		final Intent intent = new Intent("com.Kaldor.lagubersinarmahesalenar.Audio517631.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio517631_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.playlistKey = GLOBALS_KEY  + "/playlist_" + PLAYLIST_DIGEST + "_" + THIS_ID;
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.playlistId = getClass().getName();
		Audio517631_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.Kaldor.lagubersinarmahesalenar.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio517631_track_files);
		intent.putExtra("com.Kaldor.lagubersinarmahesalenar.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio517631_track_titles);
		intent.putExtra("com.Kaldor.lagubersinarmahesalenar.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio517631_track_descriptions);
		intent.putExtra("com.Kaldor.lagubersinarmahesalenar.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio517631_track_types);
		intent.putExtra("com.Kaldor.lagubersinarmahesalenar.PlaylistManager.extra.FILENAME", FILENAME_PLAYLIST);
		intent.putExtra("com.Kaldor.lagubersinarmahesalenar.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshProgress();
	}

	/**
	 * Shows the refresh progress on the refresh action, or remembers to show it
	 * once the refresh action exists.
	 */
	private void showRefreshProgress() {
		final MenuItem refresh = refreshMenuItem;
		if (refresh != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refresh, R.layout.refresh_progress);
			// Cleared once the progress is on the item, so a later onCreateOptionsMenu does not
			// apply it a second time.
			refreshInProgress = false;
		} else {
			refreshInProgress = true;
		}
	}
	
	/**
	 * Hides the refresh progress on the refresh action.
	 */
	private void hideRefreshProgress() {
		final MenuItem refresh = refreshMenuItem;
		if (refresh != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refresh, (View) null);
		}
		refreshInProgress = false;
	}
	
	/**
	 * True only for a non-null URL that differs from lastBadHtml. For example, with lastBadHtml
	 * null and URL "u" the result is true, and with lastBadHtml already "u" it is false. A null
	 * URL always gives false.
	 */
	private boolean isNewBadHtml(String audioUrl) {
		boolean audioUrlChanged = false;
		if ((audioUrl != null) && (audioUrl.equals(lastBadHtml) == false)) {
			audioUrlChanged = true;
		}
		return audioUrlChanged;
	}

	/**
	 * The gate used by most control paths and by AudioServiceReceiver. It is true only while the
	 * service is bound and its playlist passes isSamePlaylist against the activity's playlist.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return (audioService != null) && (playlist != null)
				&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Requires the cache service, a non-empty file name and an existing file at the path the
	 * service maps that name to. PlaylistCacheTask calls it from its background thread.
	 */
	private boolean isCachedFileAvailable(String fileName) {
		return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
				&& new File(audioCacheService.getCacheFilePath(fileName)).exists();
	}

	/**
	 * Hands a newly loaded playlist to the service while keeping its position. If the service
	 * holds a different playlist, not the activity's object and not the same playlist as the new
	 * one, the method returns and the service is left alone. Otherwise the service's current index
	 * is reused, or looked up again when it does not point at the track actually playing.
	 */
	private void adoptPlaylist(Playlist newPlaylist) {
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.ensureLoaded();
				if (!servicePlaylist.isSameAs(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// Example: the service's index is 1 but the playing track is "b", which sits
					// at 3 in the new playlist. indexOf on the item finds 3, and failing that
					// indexOf on its URL is tried. An index that is still invalid leaves the new
					// playlist's own current index in place.
					if ((index == -1)
							|| !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentTrack = audioService.getCurrentItem();
						if (currentTrack != null) {
							index = newPlaylist.indexOf(currentTrack);
							if (index == -1) {
								index = newPlaylist.indexOf(currentTrack.url);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Copying the state lets savePlaylistState and the list rows see whether the
				// service was playing, paused or stopped.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Rebuilds the control bar from the service. When the service plays this playlist, the bar
	 * shows the title, position and duration, with -1 shown as "0:00", and schedules ticking if it
	 * is playing. Otherwise every control goes back to idle. Nothing happens when the layout has
	 * no seek bar.
	 */
	private void refreshPlayerUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if ((audioService != null) && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The service's title replaces the shown text only when none is shown or the
					// text is no_track. A text set by a broadcast, such as an error message, is
					// left in place.
					if ((titleView == null) || (statusText == null)
							|| statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getTrackTitle());
					}
					String timeString = "0:00";
					final int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						timeString = TimeFormat.format(position);
					} else {
						seekBar.setProgress(0);
					}
					setCurrentTimeText(timeString);
					timeString = "0:00";
					final int duration = audioService.getDuration();
					if (duration != -1) {
						timeString = TimeFormat.format(duration);
					}
					setTotalTimeText(timeString);
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						// Nothing to do
					}
					
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
						// Nothing to do
					}
					
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,
							boolean fromUser) {
						// Only drags by the user seek. The setProgress calls from progressRunnable
						// and the broadcasts arrive with fromUser false, so they never feed back
						// into seekTo.
						if (fromUser && (audioService != null)) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormat.format(progress));
						}
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				resetBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Stops blinking and forces the time visible, because a blink may have left it hidden. Nothing
	 * happens unless both the timer and the view exist.
	 */
	private void resetBlink() {
		final BlinkTimer timer = blinkHandler;
		if ((timer != null) && (currentTimeView != null)) {
			timer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}
	
	// Toggles the current time's visibility while playback is paused.
	private BlinkTimer blinkHandler = new BlinkTimer(new Runnable() {
		
		@Override
		public void run() {
			if (currentTimeView != null) {
				// The first run after blinkVisible was false hides the time and the next one shows
				// it again.
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Checks, in order, that external storage is mounted, that a playlist exists, that the index
	 * is valid, that the track is not a live stream and, for type 1, that the device has
	 * telephony. Each failure shows its own toast. Only when all checks pass does
	 * SetRingtoneService start, with the item, the playlist folder and the type.
	 */
	private void startSetRingtoneService(int index, int type) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem audioItem = playlist.isValidIndex(index)
						? (AudioItem) playlist.getItem(index)
						: null;
				if (audioItem != null) {
					if (audioItem.trackType.isLive()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream,
										getRingtoneTypeName(type)),
										Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && (type == 1)) {
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.Selsalio.lagubersinarmahesalenar.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.Selsalio.lagubersinarmahesalenar.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.Selsalio.lagubersinarmahesalenar.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, 
							getRingtoneTypeName(type)),
							Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Reposts itself every second while the service is playing, and the chain ends when playback
	 * stops or the service or seek bar is gone. onStop nulls seekBar for this reason. A position
	 * of -1 shows "0:00", and the bar clamps the -1 progress to its minimum.
	 */
	private Runnable progressRunnable = new Runnable() {

		@Override
		public void run() {
			if ((audioService != null) && (seekBar != null)) {
				final int currentPosition = audioService.getPosition();
				String timeString = "0:00";
				if (currentPosition != -1) {
					seekBar.setProgress(currentPosition);
					timeString = TimeFormat.format(currentPosition); 
				} else {
					seekBar.setProgress(currentPosition);
				}
				setCurrentTimeText(timeString);
				if (audioService.isPlaying()) {
					seekBar.postDelayed(this, 1000L);
				}
			}
		}
	};

	/**
	 * Applies the mode to the activity's playlist first and shuffles it for SHUFFLE. The service's
	 * playlist is shuffled as well only when it is not isSameContent with the activity's playlist
	 * or the activity has none, so a shared order is not shuffled twice. The mode name is then
	 * committed synchronously to the named preference file.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist audioPlaylist = audioService != null
				? audioService.getPlaylist()
				: null;
		if (audioPlaylist != null) {
			audioPlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// Reshuffle if the playlists aren't identical.
				// Also reshuffle if there's no playlist in the activity.
				if (((playlist != null) ? !audioPlaylist.isSameContent(playlist) : true)) {
					audioPlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences sharedPrefs = getPreferences();
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if ((toastText != null) && (toastText.length() > 0)) {
			showToast(toastText);
		}
	}

	/**
	 * The stored name wins. It defaults to SEQUENTIAL when absent, and an unknown name makes
	 * valueOf throw IllegalArgumentException. The playlist, the service and finally SEQUENTIAL are
	 * used only when no preferences object is available.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences sharedPrefs = getPreferences();
		if (sharedPrefs != null) {
			final String defaultValue = Playlist.ShuffleMode.SEQUENTIAL.name();
			final String modeName = sharedPrefs.getString("PLAYLIST_MODE", defaultValue);
			mode = Playlist.ShuffleMode.valueOf(modeName);
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * The service gets the mode directly, while the playlist only has its field set. The mode is
	 * stored under "REPEAT_MODE" in the same file getRepeatMode reads.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences sharedPrefs = getPreferences();
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if ((toastText != null) && (toastText.length() > 0)) {
			showToast(toastText);
		}
	}

	/**
	 * Mirrors getShuffleMode with OFF as the default. The same valueOf rule applies to a stored
	 * name that matches no constant.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences sharedPrefs = getPreferences();
		if (sharedPrefs != null) {
			final String defaultValue = Playlist.RepeatMode.OFF.name();
			final String modeName = sharedPrefs.getString("REPEAT_MODE", defaultValue); 
			mode = Playlist.RepeatMode.valueOf(modeName);
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * SEQUENTIAL draws the shuffle icon in activeIconColor and SHUFFLE keeps the current drawable
	 * and uses normalIconColor, so the two states differ only in tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleView = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			int color;
			switch (shuffleMode) {
				case SEQUENTIAL:
					shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = activeIconColor;
					break;
				case SHUFFLE:
					color = normalIconColor;
					break;
				default:
					shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			shuffleView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * OFF shows the plain repeat icon in activeIconColor. ONE_TRACK swaps to the repeat-one icon
	 * and ALL_TRACKS to the plain repeat icon, both tinted normalIconColor by the SRC_IN filter
	 * set after the switch.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			int color;
			switch (repeatMode) {
				case OFF:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = activeIconColor;
					break;
				case ONE_TRACK:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = normalIconColor;
					break;
				case ALL_TRACKS:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					color = normalIconColor;
					break;
				default:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Pause shows only when playback is on and the service holds this playlist, and play shows
	 * otherwise. Exactly one of the two is visible, and the buttons are looked up once and cached.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean showPause = isPlaying && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Assumes telephony when no TelephonyManager is available. Otherwise any phone type other than
	 * PHONE_TYPE_NONE counts. This hides the ringtone menu entry and refuses type 1 in
	 * startSetRingtoneService.
	 */
	private boolean hasTelephony() {
		boolean hasTelephony = true;
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			hasTelephony = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}
		return hasTelephony;
	}

	/**
	 * Named preference file holding the shuffle and repeat modes. It is separate from the
	 * activity-default file that getPreferences(int) returns, which holds the list position.
	 */
	private SharedPreferences getPreferences() {
		return getSharedPreferences("com.Kaldor.lagubersinarmahesalenar.AudioActivity", MODE_PRIVATE);
	}
	
	private static String getAnalyticsEventName() {
		return ANALYTICS_EVENT_NAME.toLowerCase() + "_event";
	}

	/**
	 * Stores the first fully visible row, with NO_POSITION becoming 0, plus the playlist's
	 * playback state name and current index. It runs in onPause and before a refresh, and
	 * refreshList scrolls back to the stored row.
	 */
	private void savePlaylistState() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}
	
	/**
	 * From API 23 this asks Settings.System.canWrite. Below that it returns true without checking.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
				? Settings.System.canWrite(this)
				: true;
		return canWrite;
	}

	/**
	 * The OK and Cancel buttons share one listener, which tells them apart by the which argument.
	 * Dismissing the dialog any other way goes to cancelListener.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		AlertDialog dialog = builder.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create();
		dialog.show();
	}

	/**
	 * Stores the code and index first so the dialog, onRequestPermissionsResult and
	 * onActivityResult can continue the request. Without write-storage permission it shows a
	 * rationale or asks the system directly. With permission it maps request codes 1, 2 and 3 to
	 * types 1, 2 and 4, starts the service and clears the pending pair.
	 */
	private void requestSetAsPermission(final int requestCode, final int index) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = index;
		final int permissionResult = ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionResult != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Uses pendingRequestCode rather than the parameter, so the
								// system's answer arrives in onRequestPermissionsResult under the
								// same code the menu chose.
								ActivityCompat.requestPermissions(Audio517631.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				};
				String message = getString(R.string.file_save_permission_request);
				showPermissionDialog(message, listener, cancelListener);
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			switch (requestCode) {
				case 1:
					startSetRingtoneService(index, 1);
					break;
				case 2:
					startSetRingtoneService(index, 2);
					break;
				case 3:
					startSetRingtoneService(index, 4);
					break;
				default:
					break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Explains the need first, and OK opens the system write-settings page for this package under
	 * request code 50. onActivityResult checks the grant again and then continues with
	 * requestSetAsPermission for the stored code and index.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int index) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = index;
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						// App doesn't have permission, so request it.
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:" + Audio517631.this.getPackageName()));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		};
		String message = getString(R.string.write_settings_permission_request);
		showPermissionDialog(message, listener, cancelListener);
	}
	
	/**
	 * Builds share text as title plus "(artist, album, year)", leaving out missing parts, and adds
	 * the URL for streams. For example, title "Song", artist "A" and year "1999" give "Song (A,
	 * 1999)"; as a stream with URL u the text becomes "Song (A, 1999) u". Without a title only the
	 * URL is used. The text is wrapped in the listening_to string; with neither it is "".
	 */
	private String buildTrackDescription(AudioItem audioItem) {
		String description = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if ((title != null) && (title.length() > 0)) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year; 
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0); 
				String artistAlbum = title;
				if (hasArtist || hasAlbum || hasYear) {
					artistAlbum += " (";
					if (hasArtist) {
						artistAlbum += artist;
						if (hasAlbum) {
							artistAlbum += ", " + album;
						}
						if (hasYear) {
							artistAlbum += ", " + year;
						}
					} else if (hasAlbum) {
						artistAlbum += album;
						if (hasYear) {
							artistAlbum += ", " + year;
						}
					} else if (hasYear) {
						artistAlbum += year;
					}
					artistAlbum += ")";
				}
				title = artistAlbum;
				if (audioItem.isStream()) {
					String url = audioItem.url;
					if (title.length() > 0) {
						title += " ";
					}
					description = title + url;
				} else {
					description = title;
				}
			} else {
				String url = audioItem.url;
				if ((url != null) && (url.length() > 0)) {
					description = audioItem.url;
				}
			}
		}
		// The listening_to format receives the whole description, and an empty description stays
		// "" so callers can fall back to the app title.
		String listeningTo = description.length() > 0 ? getString(R.string.listening_to, description) : "";
		return listeningTo; 
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return ANALYTICS_EVENT_NAME;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Names of the activities that count as this screen's parents, read from a string array
		// resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	/**
	 * The share item shows as an icon in the bar or is removed. The refresh item is kept only when
	 * needRefreshAction is set, and a progress requested before the menu existed is applied now.
	 * refreshMenuItem is nulled otherwise, so the show and hide methods treat the item as absent.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (showShareAction) {
			final MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);				
				}
			}
		} else {
			menu.removeItem(R.id.share);				
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshInProgress) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
	/**
	 * Checks the submenu entries that match the stored modes before the menu opens. Any shuffle
	 * mode other than SEQUENTIAL checks "on", and any repeat mode other than the two named cases
	 * checks "off".
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		int checkMenuId;
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				checkMenuId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on;
				MenuItem item = subMenu.findItem(checkMenuId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case ONE_TRACK:
						checkMenuId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						checkMenuId = R.id.repeat_mode_all;
						break;
					default:
						checkMenuId = R.id.repeat_mode_off;
						break;
				}
				MenuItem item = subMenu.findItem(checkMenuId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Each case sets handled, and unhandled items go to the superclass, whose answer is returned.
	 * The shuffle cases apply the mode but still pass the item on. The repeat cases act only when
	 * a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final int id = item.getItemId();
		boolean handled = true;
		Intent intent;
		String title = "";
		switch (id) {
			case R.id.share:
				title = "";
				// Share text comes from the service's title, with the stream URL appended, for
				// example "listening to <title> <url>". Without a loaded track it comes from the
				// playlist's current track, and when both give nothing it falls back to the app
				// title.
				if ((audioService != null) && audioService.hasTrack()) {
					String nowPlaying = audioService.getTrackTitle();
					if ((nowPlaying != null) && (nowPlaying.length() > 0)
							&& !nowPlaying.equals(getString(R.string.no_track))) {
						title = getString(R.string.listening_to, nowPlaying);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if ((audioItem != null) && audioItem.isStream()) {
						if (title.length() > 0) {
							title += " ";
						}
						title += audioItem.url;
					}
				} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					title = buildTrackDescription(playlist.getCurrentTrack());
				}
				if (title.length() == 0) {
					title = getString(R.string.listening_to, AppInfo.getAppTitle(Audio517631.this, appNameRes));
				}
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, title);
				startActivity(intent);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					handled = false;
				}
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			case R.id.refresh:
				// The list position is saved before expanding, so refreshList can scroll back to
				// it when PLAYLIST_EXPANDED arrives.
				savePlaylistState();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			case R.id.stop:
				if (audioService != null) {
					intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
				break;
			default:
				handled = false;
				break;
		}
		if (!handled) {
			if (!super.onOptionsItemSelected(item)) {
				handled = false;
			} else {
				handled = true;
			}
		}
		return handled;
	}

	/**
	 * The info dialog keeps its inflated view in trackInfoView for onPrepareDialog and
	 * onSaveInstanceState, and closing it by OK or cancel clears showingTrackInfo. Cancelling the
	 * progress dialog cancels the lookup and calls removeDialog, so the next showDialog builds a
	 * fresh one.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		LayoutInflater inflater;
		switch (id) {
			case DIALOG_TRACK_INFO:
				inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			case DIALOG_GETTING_TRACK_INFO:
				final ProgressDialog progress = new ProgressDialog(this);
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					
					@Override
					public void onCancel(DialogInterface dialog) {
						if (currentTask != null) {
							currentTask.cancel(true);
							currentTask = null;
							pendingItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				dialog = progress;
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}
	
	/**
	 * For the info dialog, fills the title, with a placeholder when empty, and for each of artist,
	 * album, year, stream details and description either hides the heading, line and text or fills
	 * and shows them. Preparing the progress dialog is what starts the metadata lookup for
	 * pendingItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		AudioItem audioItem;
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case DIALOG_TRACK_INFO:
				if (showingTrackInfo && (trackInfoView != null)) {
					String text;
					TextView textView;
					View viewHeading;
					View viewLine;
					textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						if ((trackInfoTitle == null) || (trackInfoTitle.length() == 0)) {
							text = getString(R.string.track_has_no_title);
						} else {
							text = trackInfoTitle;
						}
						textView.setText(text);
	
					}
					viewHeading = trackInfoView.findViewById(R.id.artist_heading);
					viewLine = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if ((trackInfoArtist == null) || (trackInfoArtist.length() == 0)) {
						if (viewHeading != null) {
							viewHeading.setVisibility(View.GONE);
						}
						if (viewLine != null) {
							viewLine.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					} else {
						if (viewHeading != null) {
							viewHeading.setVisibility(View.VISIBLE);
						}
						if (viewLine != null) {
							viewLine.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					}
					
					viewHeading = trackInfoView.findViewById(R.id.album_heading);
					viewLine = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if ((trackInfoAlbum == null) || (trackInfoAlbum.length() == 0)) {
						if (viewHeading != null) {
							viewHeading.setVisibility(View.GONE);
						}
						if (viewLine != null) {
							viewLine.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}						
					} else {
						if (viewHeading != null) {
							viewHeading.setVisibility(View.VISIBLE);
						}
						if (viewLine != null) {
							viewLine.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					}
	
					viewHeading = trackInfoView.findViewById(R.id.year_heading);
					viewLine = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if ((trackInfoYear == null) || (trackInfoYear.length() == 0)) {
						if (viewHeading != null) {
							viewHeading.setVisibility(View.GONE);
						}
						if (viewLine != null) {
							viewLine.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}						
					} else {
						if (viewHeading != null) {
							viewHeading.setVisibility(View.VISIBLE);
						}
						if (viewLine != null) {
							viewLine.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					}
					
					viewHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					viewLine = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if ((trackInfoShoutcast == null) || (trackInfoShoutcast.length() == 0)) {
						if (viewHeading != null) {
							viewHeading.setVisibility(View.GONE);
						}
						if (viewLine != null) {
							viewLine.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}						
					} else {
						if (viewHeading != null) {
							viewHeading.setVisibility(View.VISIBLE);
						}
						if (viewLine != null) {
							viewLine.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					}
					
					viewHeading = trackInfoView.findViewById(R.id.description_heading);
					viewLine = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if ((trackInfoDescription == null) || (trackInfoDescription.length() == 0)) {
						if (viewHeading != null) {
							viewHeading.setVisibility(View.GONE);
						}
						if (viewLine != null) {
							viewLine.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}						
					} else {
						if (viewHeading != null) {
							viewHeading.setVisibility(View.VISIBLE);
						}
						if (viewLine != null) {
							viewLine.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
		                    if (scrollView != null) {
		                        // Posted so the scroll runs after the dialog's layout pass, when
		                        // the content height is known and trackInfoScrollY can be reached.
		                        scrollView.post(new Runnable() { 
		                        	@Override
		                            public void run() 
		                            { 
		                            	scrollView.scrollTo(0, trackInfoScrollY); 
		                            }
		                        });
		                    }
						}
					}
				}
				break;
			case DIALOG_GETTING_TRACK_INFO:
				audioItem = pendingItem;
				if (audioItem != null) {
					TrackType trackType = audioItem.trackType;
					if (trackType.isLive()) {
						String url = audioItem.url;
						// A new lookup for a live stream starts only when isNewBadHtml allows it.
						// Otherwise the already loaded info is shown through a posted runnable.
						if (isNewBadHtml(url)) {
							pendingItem = audioItem;
							StreamMetadataTaskListener listener = new StreamMetadataTaskListener() {
								
								@Override
								public void onStreamMetadataTaskFinished(AudioItem item, ShoutcastInfo info, String html) {
									lastBadHtml = html;
									showTrackInfo(item, info);
								}
							};
							StreamMetadataTask streamTask = new StreamMetadataTask(new Audio517631_TrackLoadListener(this, audioItem));
							currentTask = streamTask;
							streamTask.execute(new String[]{url});
						} else {
							handler.post(new Audio517631_TrackInfoLoadedRunnable(this, audioItem));
						}
					} else {
						// Local file.
						pendingItem = audioItem;
						FileMetadataTaskListener listener = new FileMetadataTaskListener() {
							
							@Override
							public void onFileMetadataTaskFinished(AudioItem item) {
								currentTask = null;
								pendingItem = null;
								if (handler != null) {
									final AudioItem itemCopy = item;
									handler.post(new Runnable() {
										
										@Override
										public void run() {
											removeDialog(DIALOG_GETTING_TRACK_INFO);
											trackInfoTitle = itemCopy.title;
											trackInfoAlbum = itemCopy.album;
											trackInfoArtist = itemCopy.artist;
											trackInfoYear = itemCopy.year;
											trackInfoShoutcast = "";
											trackInfoDescription = itemCopy.description;
											trackInfoScrollY = 0;
											showingTrackInfo = true;
											showDialog(DIALOG_TRACK_INFO);
										}
									});
								}
							}
						};
						if (audioItem.isAsset()) {
							AssetMetadataTask assetTask = new AssetMetadataTask(new Audio517631_TrackInfoReceiver(this, audioItem));
							currentTask = assetTask;
							try {
								String fileName = audioItem.url;
								String folder = playlist != null ? playlist.folder : null;
								// The asset path is relative to the playlist folder. For example,
								// folder "tracks" and URL "a.mp3" open "tracks/a.mp3", while a
								// null or empty folder opens "a.mp3".
								if ((folder != null) && !"".equals(folder)) {
									fileName = folder + "/" + fileName;
								}
								// A missing asset, or one openFd cannot open as a descriptor,
								// throws IOException. The catch then drops the task, closes the
								// progress dialog and shows track_does_not_exist.
								assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
							} catch (IOException e) {
								e.printStackTrace();
								currentTask = null;
								pendingItem = null;
								if (handler != null) {
									final AudioItem itemCopy = audioItem;
									handler.post(new Runnable() {
										
										@Override
										public void run() {
											removeDialog(DIALOG_GETTING_TRACK_INFO);
											Toast.makeText(Audio517631.this,
													getString(R.string.track_does_not_exist, itemCopy.url),
													Toast.LENGTH_LONG).show();
										}
									});
								}
							}
						} else {
							FileMetadataTask fileTask = new FileMetadataTask(new Audio517631_TrackInfoReceiver(this, audioItem));
							currentTask = fileTask;
							fileTask.execute(new String[]{audioItem.url});
						}
					}
				} else {
					// With no pending item, for example after it was cleared, the progress dialog
					// is closed again and an invalid-track toast shown, posted so it runs after
					// the prepare call returns.
					if (handler != null) {
						handler.post(new Runnable() {
							
							@Override
							public void run() {
								removeDialog(DIALOG_GETTING_TRACK_INFO);
								Toast.makeText(Audio517631.this, R.string.error_invalid_track, Toast.LENGTH_LONG).show();
							}
						});
					}
				}
				break;
		}
	}

	/** Forgets the running metadata lookup and its item. */
	static void clearTrackInfoTask(Audio517631 activity) {
		activity.currentTask = null;
		activity.pendingItem = null;
	}

	/** A fresh track info dialog opens scrolled to the top. */
	static void prepareTrackInfoDialog(Audio517631 activity) {
		activity.trackInfoScrollY = 0;
	}

	/** Refills the track info dialog from the trackInfo fields while it is open. */
	static void updateTrackInfoDialog(Audio517631 activity) {
		if (activity.showingTrackInfo && (activity.trackInfoView != null)) {
			activity.showDialog(DIALOG_TRACK_INFO);
		}
	}

	/**
	 * Ends a stream lookup: its info is shown, and a lookup that found nothing (the empty info) closes the
	 * progress dialog with an error toast.
	 */
	static void showShoutcastInfo(Audio517631 activity, AudioItem item, ShoutcastInfo info) {
		// Compared by identity, so only the instance that ShoutcastInfo.empty() returns counts as
		// no result.
		if (info == ShoutcastInfo.empty()) {
			clearTrackInfoTask(activity);
			activity.handler.post(new Audio517631_TrackInfoErrorRunnable(activity));
		} else {
			activity.showTrackInfo(item, info);
		}
	}

	/**
	 * Clears the task state at once, then posts the UI work to the main thread. The title gets the
	 * stream name after a blank line, for example "Radio" + separator + separator + "Jazz".
	 * Artist, album and year are blanked, and the stream block lists online or offline status,
	 * listeners, peak, maximum and bitrate on separate lines.
	 */
	private void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo info) {
		currentTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() { 
				
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					String shoutcastText;
					if ((info != null) && (info != ShoutcastInfo.empty())) {
						final String separator = System.getProperty("line.separator");
						int resId;
						if (info.getName().length() > 0) {
							trackInfoTitle = audioItem.title + separator + separator + info.getName();
						} else {
							trackInfoTitle = audioItem.title;
						}
						// Any non-zero streamStatus counts as online, and 0 as offline.
						resId = info.streamStatus != 0
								? R.string.metadata_status_online
								: R.string.metadata_status_offline;
						shoutcastText = getString(resId) 
								+ separator
								+ getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
								+ separator
								+ getString(R.string.metadata_peak_listeners, info.peakListeners)
								+ separator
								+ getString(R.string.metadata_max_listeners, info.maxListeners)
								+ separator
								+ getString(R.string.metadata_bitrate, info.bitrate);
					} else {
						trackInfoTitle = audioItem.title;
						shoutcastText = "";
					}
					trackInfoShoutcast = shoutcastText;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewBadHtml(audioItem.url);
				}
			});
		}
	}
	
	/**
	 * The item id carries the track index and the group id the action: 1 to 3 set as sound, 4
	 * share, 6 info, 11 download and play, 12 queue a download, 13 cancel it, 14 and 15 play, 16
	 * pause, 17 stop, 18 reset progress, 19 delete the cached file. Unknown groups and index -1 go
	 * to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final int trackIndex = item.getItemId();
		if (trackIndex != -1) {
			Intent intent = null;
			AudioItem audioItem;
			int groupId = item.getGroupId();
			int pendingId;
			switch (groupId) {
				case 1:
					if (ringtoneEnabled) {
						// The write-settings grant is needed first, and only then is write-storage
						// permission checked, through requestSetAsPermission.
						if (canWriteSettings()) {
							requestSetAsPermission(1, trackIndex);
						} else {
							requestWriteSettingsPermission(1, trackIndex);
						}
					}
					break;
				case 2:
					if (notificationEnabled) {
						if (canWriteSettings()) {
							requestSetAsPermission(2, trackIndex);
						} else {
							requestWriteSettingsPermission(2, trackIndex);
						}
					}
					break;
				case 3:
					if (alarmEnabled) {
						if (canWriteSettings()) {
							requestSetAsPermission(3, trackIndex);
						} else {
							requestWriteSettingsPermission(3, trackIndex);
						}
					}
					break;
				case 4:
					if (shareEnabled) {
						String trackDescription;
						if (playlist != null) {
							audioItem = playlist.getItem(trackIndex);
							if (audioItem != null) {
								trackDescription = buildTrackDescription(audioItem);
								if (trackDescription.length() == 0) {
									trackDescription = getString(R.string.listening_to, AppInfo.getAppTitle(Audio517631.this, appNameRes));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, trackDescription);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
				case 6:
					if (playlist != null) {
						audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							// The checkpoint is the progress dialog. Setting pendingItem before
							// showDialog is what lets onPrepareDialog start the lookup.
							audioItem.trackType.isLive();
							pendingItem = audioItem;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					break;
				case 11:
					if (playlist != null) {
						AudioItem product = playlist.getItem(trackIndex);
						if ((product != null)
								&& product.isHttp()
								&& !product.trackType.isLive()) {
							// Each PendingIntent gets its own request code from IdGenerator. The
							// system reuses a PendingIntent whose intent and request code match an
							// existing one, so distinct codes keep the play and load intents
							// apart.
							pendingId = IdGenerator.next();
							Playlist playlistCopy = playlist;
							String title = product.title;
							intent = new Intent("com.Selsalio.lagubersinarmahesalenar.audio.action.PLAY",
									null, this, AudioService.class);
							intent.putExtra("com.Selsalio.lagubersinarmahesalenar.extra.TRACK_INDEX", trackIndex);
							intent.putExtra("com.Selsalio.lagubersinarmahesalenar.extra.PLAYER_TYPE", 0);
							if (playlistCopy != null) {
								intent.putExtra("com.Selsalio.lagubersinarmahesalenar.extra.PLAYLIST_ID", playlistCopy.playlistId);
							}
							intent.putExtra("com.Selsalio.lagubersinarmahesalenar.extra.PLAYLIST_MANAGER_PREFIX",
									Audio517631_PlaylistManager.getActionPrefix());
							if ((title != null) && !title.isEmpty()) {
								intent.putExtra("com.Selsalio.lagubersinarmahesalenar.extra.TITLE", title);
							}
							Intent loadIntent = Audio517631_PlaylistManager
									.createLoadIntent(this, FILENAME_PLAYLIST);
							intent.putExtra("com.Selsalio.lagubersinarmahesalenar.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, IdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
							PendingIntent pendingIntent = PendingIntent.getService(this, pendingId,
									intent, PendingIntent.FLAG_IMMUTABLE);
							if (pendingIntent != null) {
								// When the cache service is bound it is called directly, with the
								// play PendingIntent to fire after the download. Otherwise the
								// service is started with a DOWNLOAD intent carrying the URL, an
								// autoplay flag and the same PendingIntent.
								if (audioCacheService != null) {
									audioCacheService.downloadFile(product.url, false, true, pendingIntent);
								} else {
									intent = new Intent("com.Orvan.lagubersinarmahesalenar.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.Orvan.lagubersinarmahesalenar.extra.FROM_URI", product.url);
									intent.putExtra("com.Orvan.lagubersinarmahesalenar.extra.AUTOPLAY", true);
									intent.putExtra("com.Orvan.lagubersinarmahesalenar.extra.AUTOPLAY_INTENT", pendingIntent);
									startService(intent);
								}
								getAnalyticsEventName();
								getActivityTitleForAnalytics();
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				case 12:
					if (playlist != null) {
						AudioItem product = playlist.getItem(trackIndex);
						if ((product != null)
								&& product.isHttp()
								&& !product.trackType.isLive()) {
							if (audioCacheService != null) {
								audioCacheService.enqueueDownload(product.url);
							} else {
								intent = new Intent("com.Orvan.lagubersinarmahesalenar.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.Orvan.lagubersinarmahesalenar.extra.FROM_URI", product.url);
								intent.putExtra("com.Orvan.lagubersinarmahesalenar.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				case 13:
					if ((playlist != null) && (audioCacheService != null)) {
						AudioItem product = playlist.getItem(trackIndex);
						if (product != null) {
							audioCacheService.cancelDownload(product.url);
						}
					}
					break;
				case 14:
				case 15:
					playTrackAt(trackIndex);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					break;
				case 16:
					// Pause and stop act only when the chosen row is the current track of the
					// playlist the service is playing, so they never affect another playlist.
					if ((audioService != null) && (playlist != null)
							&& playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(trackIndex)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						intent = new Intent(audioService.getPauseAction(),
								null, this, audioService.getClass());
						startService(intent);
					}
					break;
				case 17:
					if ((audioService != null) && (playlist != null)
							&& playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(trackIndex)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						intent = new Intent(audioService.getStopAction(),
								null, this, audioService.getClass());
						startService(intent);
					}
					break;
				case 18:
					// On the playing track this seeks to 0 and clears the cached progress. On any
					// other track only the cached progress is cleared, which needs the cache
					// service. The rows are redrawn only if something was reset.
					if ((audioService != null) && (playlist != null)) {
						boolean isReset = false;
						if (playlist.isSamePlaylist(audioService.getPlaylist())
								&& playlist.isCurrentIndex(trackIndex)) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUrl(trackIndex), 0);
							}
							isReset = true;
						} else if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUrl(trackIndex), 0);
							isReset = true;
						}
						if (isReset) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case 19:
					if (playlist != null) {
						AudioItem product = playlist.getItem(trackIndex);
						if (product != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteCache(product.url);
							} else {
								intent = new Intent("com.Orvan.lagubersinarmahesalenar.AudioCache.action.DELETE",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.Orvan.lagubersinarmahesalenar.extra.FROM_URI", product.url);
								startService(intent);
							}
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The list position is stored each time the screen leaves the foreground, and refreshList
		// reads it back.
		savePlaylistState();
		configChanging = false;
	}

	@Override
	protected void onUserLeaveHint() {
	}


	/**
	 * Inflates the control bar, wires the buttons, sets up the list and restores saved state
	 * before choosing where the playlist comes from. If the manager is idle, an expandable
	 * playlist is loaded through it and any other is built from the arrays at once. If the manager
	 * is busy, the list shows its current playlist until the broadcast arrives.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio517631_activity_title);
		boolean restoringTrackInfo = false;
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource( R.layout.music_controls);
			// An inflated id of -1, which is View.NO_ID, leaves the id declared by the inflated
			// layout's root in place.
			stub.setInflatedId(-1);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.stop);
		if (button != null) {
			button.setOnClickListener(this);
		}
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (appNameRes == -1) {
			appNameRes = AppInfo.getNameResId(this);
		}
		// A restored pendingItem means a lookup was running, so it counts as restoring track info
		// even when the dialog flag itself was false.
		if (savedInstanceState != null) {
			restoringTrackInfo = savedInstanceState.getBoolean(STATE_TRACK_INFO_VIEW);
			showingTrackInfo = restoringTrackInfo;
			lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_7_HTML);
			pendingItem = savedInstanceState.getParcelable(STATE_GOT_TRACKS_ITEM);
			if (pendingItem != null) {
				restoringTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(STATUS_TEXT);
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			refreshInProgress = savedInstanceState.getBoolean(STATE_START_REFRESH_PROGRESS);
			needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_EXPANDABLE);
		}
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
		    intent.getBooleanExtra("fromNotification", false);
        }
		needsAutoRefresh = false;
		boolean isLoading = Audio517631_PlaylistManager.isLoading(this);
		if(!isLoading) {
			playlistExpandable = Playlist.isExpandable(this, 
					R.array.Audio517631_track_types, R.array.Audio517631_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// A normal start accepts a saved playlist up to 86,400,000 ms old. While a track
				// info dialog is being restored, 0 is passed as the maximum age.
				long maxAgeMilliseconds = !showingTrackInfo && !restoringTrackInfo
						? DAY_MILLISECONDS
						: 0;
				loadPlaylist(maxAgeMilliseconds);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.playlistKey = GLOBALS_KEY + "/playlist_" + PLAYLIST_DIGEST + "_" + THIS_ID;
				Playlist.PlaylistExpander tracks = expander.withTracks(this, R.array.Audio517631_track_files,
						R.array.Audio517631_track_titles, R.array.Audio517631_track_descriptions,
						R.array.Audio517631_track_types);
				tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
				tracks.shuffleMode = getShuffleMode();
				tracks.repeatMode = getRepeatMode();
				tracks.playlistId = getClass().getName();
				playlist = tracks.build();
				refreshList();
			}
		} else {
			// On a fresh start these flags are computed again, because no bundle supplied them.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio517631_track_types, R.array.Audio517631_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio517631_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
			// Until its broadcast comes, the list shows the playlist the manager holds.
			playlist = Audio517631_PlaylistManager.getCurrentPlaylist();
			refreshList();
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.showBanner(this, adLayout);
        Display display =  ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

		// -1 means no icon color is given yet, so the colors come from the toolbar theme.
		applyToolbarTheme(-1);
	}

	/**
	 * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. With
	 * the grant and a pending pair, the flow continues to the storage permission. Without the
	 * grant, the pair is cleared.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 50:
				if (canWriteSettings()) {
					if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
						requestSetAsPermission(pendingRequestCode, pendingTrackIndex);
					}
				} else {
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Codes 1, 2 and 3 become types 1, 2 and 4. An empty grantResults array, as from an
	 * interrupted request, starts nothing. The pending pair is cleared for every code.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					startSetRingtoneService(pendingTrackIndex, 1);
				}
				break;
			case 2:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					startSetRingtoneService(pendingTrackIndex, 2);
				}
				break;
			case 3:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					startSetRingtoneService(pendingTrackIndex, 4);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * The item is saved only while a lookup runs. The scroll position of an open info dialog is
	 * read from its ScrollView, so onPrepareDialog can restore it after recreation.
	 */
	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		AudioItem audioItem = pendingItem;
		if (audioItem != null) {
			bundle.putParcelable(STATE_GOT_TRACKS_ITEM, audioItem);
		}
		bundle.putString(STATE_LAST_BAD_7_HTML, lastBadHtml);
		bundle.putBoolean(STATE_TRACK_INFO_VIEW, showingTrackInfo);
		if (showingTrackInfo && (trackInfoView != null)) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				int scrollY = view.getScrollY();
				trackInfoScrollY = scrollY;
				bundle.putInt(STATE_TRACK_INFO_SCROLL_Y, scrollY);
			}
		}
		bundle.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
		bundle.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
		bundle.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
		bundle.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
		bundle.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		bundle.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		bundle.putBoolean(STATE_START_REFRESH_PROGRESS, refreshInProgress);
		bundle.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
		bundle.putBoolean(STATE_PLAYLIST_EXPANDABLE, playlistExpandable);
		bundle.putString(STATUS_TEXT, statusText);
	}


	/**
	 * Negative indexes are ignored. Any other tap plays that row through playTrackAt.
	 */
	@Override
	public void onTrackClick(int index) {
		if (index < 0) {
			return;
		}
		playTrackAt(index);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Uses the group id for the action and the item id for the track index, matching
	 * onContextItemSelected. The ringtone entry also needs telephony, and nothing is added for an
	 * invalid index.
	 */
	@Override
	public void onCreateTrackMenu(ContextMenu menu, int index) {
		if ((playlist != null) && playlist.isValidIndex(index)) {
			AudioItem audioItem = playlist.getItem(index);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}


	/**
	 * Binds the audio service only when neither bound nor already binding, binds the cache
	 * service, and registers each local receiver only if it is absent, so a repeated onStart never
	 * registers twice. onStop undoes each step.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if(!serviceBound && !serviceStarting) {
			serviceStarting = true;
			final Intent intent = new Intent("com.Selsalio.lagubersinarmahesalenar.audio.action.START",
					null, this, AudioService.class);
			intent.putExtra("com.Selsalio.lagubersinarmahesalenar.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound) {
			bindService(new Intent("com.Orvan.lagubersinarmahesalenar.AudioCache.action.START", null, this,
					AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.Selsalio.lagubersinarmahesalenar.broadcast.STATE_CHANGED");
			filter.addAction("com.Selsalio.lagubersinarmahesalenar.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.Selsalio.lagubersinarmahesalenar.broadcast.POSITION_CHANGED");
			filter.addAction("com.Selsalio.lagubersinarmahesalenar.broadcast.TRACK_CHANGED");
			filter.addAction("com.Selsalio.lagubersinarmahesalenar.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		
		if (audioCacheServiceReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.Orvan.lagubersinarmahesalenar.AudioCache.broadcast.STATUS_CHANGE");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			broadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
		}

		if (setRingtoneReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.Selsalio.lagubersinarmahesalenar.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.Selsalio.lagubersinarmahesalenar.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		
		if (playlistManagerReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.Kaldor.lagubersinarmahesalenar.Audio517631.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.Kaldor.lagubersinarmahesalenar.Audio517631.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.Kaldor.lagubersinarmahesalenar.Audio517631.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.Kaldor.lagubersinarmahesalenar.Audio517631.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.Kaldor.lagubersinarmahesalenar.Audio517631.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		refreshPlayerUi();
	}

	/**
	 * Saves an expandable playlist unless the manager is busy, cancels the cache pass, unbinds
	 * both services and unregisters and nulls every receiver. The cached title view and seek bar
	 * are dropped, so the next start looks them up again and progressRunnable stops.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable && !Audio517631_PlaylistManager.isBusy(this)) {
			savePlaylist();
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (serviceBound || serviceStarting) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceStarting = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (audioCacheServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		titleView = null;
		seekBar = null;
		hideRefreshProgress();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.showBanner(this, adLayout);
	}

	/**
	 * Only for an expandable playlist. The manager's status chooses between expanding again, for
	 * EXPANDED, and loading the saved file with a day's maximum age, for SAVED. Any other status
	 * does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio517631_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DAY_MILLISECONDS);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * The lookup is cancelled and the references dropped, so a late callback finds no task or item
	 * to work on.
	 */
	@Override
	protected void onDestroy() {
		if (currentTask != null) {
			currentTask.cancel(true);
			currentTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * A background of -1 means none was found, and the control bar then keeps its color. The icon
	 * color is applied in either case.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarBackColor, int iconColor) {
		if (toolbarBackColor != -1) {
			toolbarColor = toolbarBackColor;
			LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (linearLayout != null) {
				linearLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarTheme(iconColor);
	}

	/**
	 * Normal and active colors come from the given icon color or the toolbar theme. Without a
	 * theme, active equals normal. Playback buttons and texts get the normal color, and the
	 * shuffle and repeat indicators the active one.
	 */
	private void applyToolbarTheme(int iconColor) {
		if (iconColor == -1) {
			// Take the icon color from the toolbar theme, if the app theme specifies one.
			int resId = ThemeUtils.getToolbarThemeId(this, R.attr.toolbar_theme);
			if (resId != 0) {
				normalIconColor = ThemeUtils.getNormalColor(ThemeUtils.getToolbarTheme(this, resId));
			}
		} else {
			normalIconColor = iconColor;
		}
		activeIconColor = normalIconColor;
		int resId = ThemeUtils.getToolbarThemeId(this, R.attr.toolbar_theme);
		if (resId != 0) {
			activeIconColor = ThemeUtils.deriveActiveColor(
					ThemeUtils.getToolbarTheme(this, resId), normalIconColor);
		}
		ImageView view = (ImageView) findViewById(R.id.play);
		if (view != null) {
			view.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.pause);
		if (view != null) {
			view.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(normalIconColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(normalIconColor);
		}
		view = (ImageView) findViewById(R.id.prev);
		if (view != null) {
			view.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.next);
		if (view != null) {
			view.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.indicator_shuffle);
		if (view != null) {
			view.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null) {
			view.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(normalIconColor);
		}
	}

	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}
		Intent intent;
		switch (v.getId()) {
			case R.id.play:
				if (audioService != null) {
					// The service is given the activity's playlist before the play intent, and the
					// current index is sent with it, or 0 when there is no playlist.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					intent = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());
					int index = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.Selsalio.lagubersinarmahesalenar.extra.TRACK_INDEX", index);
					intent.putExtra("com.Selsalio.lagubersinarmahesalenar.extra.PLAYER_TYPE", 0);
					startService(intent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
				break;
			case R.id.pause:
				if (audioService != null) {
					intent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case R.id.prev:
				// When the service plays this playlist, prev and next go to the service. Otherwise
				// only the activity's playlist index moves and the rows are redrawn.
				if (isPlayingCurrentPlaylist()) { 
					intent = new Intent(audioService.getPrevAction(),
							null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;
			case R.id.next:
				if (isPlayingCurrentPlaylist()) { 
					intent = new Intent(audioService.getNextAction(),
							null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;
			case R.id.indicator_shuffle:
				Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SEQUENTIAL;
				String modeText = getString(R.string.audio_shuffle_is_off);
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					newMode = Playlist.ShuffleMode.SHUFFLE;
					modeText = getString(R.string.audio_shuffle_is_on);
				}
				setShuffleMode(newMode, modeText);
				break;
			// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, with a toast
			// naming the new mode.
			case R.id.indicator_repeat:
				Playlist.RepeatMode mode = getRepeatMode();
				String toastText;
				switch (mode) {
					case ALL_TRACKS:
						mode = Playlist.RepeatMode.OFF;
						toastText = getString(R.string.repeat_is_off);
						break;
					case ONE_TRACK:
						mode = Playlist.RepeatMode.ALL_TRACKS;
						toastText = getString(R.string.repeating_all_songs);
						break;
					case OFF:
						mode = Playlist.RepeatMode.ONE_TRACK;
						toastText = getString(R.string.repeating_current_song);
						break;
					default:
						return;
				}
				setRepeatMode(mode, toastText);
				break;
		}
	}

	/**
	 * Keeps one Toast and changes its text, so quick taps replace the message instead of queueing
	 * several toasts.
	 */
	private void showToast(String toastText) {
		if (toastText != null && toastText.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(toastText);
				toast.show();
			}
		}
	}

	/**
	 * Ignores every broadcast while the service is not playing this playlist. STATE_CHANGED takes
	 * the state name through valueOf, and a missing or unknown name throws. After any state
	 * change, a cache pass runs and the rows are redrawn.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (!isPlayingCurrentPlaylist()) {
				return;
			}
			if ("com.Selsalio.lagubersinarmahesalenar.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.Selsalio.lagubersinarmahesalenar.extra.STATE");
				intent.getIntExtra("com.Selsalio.lagubersinarmahesalenar.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
				switch (state) {
					case Playing:
						refreshPlayerUi();
						updatePlayPauseButtons(true);
						resetBlink();
						break;
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						resetBlink();
						// When playback stops, a shown track title is replaced by "", while a
						// no_track text stays.
						if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getTrackTitle());
						}
						updatePlayPauseButtons(true);
						resetBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Paused:
						updatePlayPauseButtons(false);
						BlinkTimer timer = blinkHandler;
						if (timer != null) {
							timer.start();
						}
						break;
					default:
						break;
				}
				startCacheSync();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.Selsalio.lagubersinarmahesalenar.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					final int position = intent.getIntExtra("com.Selsalio.lagubersinarmahesalenar.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormat.format(position));
				}
			} else if ("com.Selsalio.lagubersinarmahesalenar.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.Selsalio.lagubersinarmahesalenar.extra.NOW_PLAYING_TEXT");
				// An empty text shows no_track. A text that arrives while the service is stopped
				// and a title is already shown is turned into "", matching what the Stopped branch
				// does.
				if (nowPlayingText == null || (nowPlayingText.length() == 0)) {
					nowPlayingText = getString(R.string.no_track);
				} else if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
						&& (statusText != null) 
						&& (!statusText.equals(getString(R.string.no_track)))) {
					nowPlayingText = "";
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.Selsalio.lagubersinarmahesalenar.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.Selsalio.lagubersinarmahesalenar.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Any cache status change may alter a row's download state, so the whole list is redrawn.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * PLAYLIST_LOADED and PLAYLIST_EXPANDED both take the manager's playlist with the stored
	 * modes, adopt it into the service and refresh the list and indicators. Only LOADED saves it
	 * again, while EXPANDED was requested with SAVE_AFTER_EXPANDING and hides the progress. A
	 * failed load falls back to expansion.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.Kaldor.lagubersinarmahesalenar.Audio517631.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist field is replaced, so it compares the service's
				// list with the old playlist. It is false when the service is missing, which also
				// keeps audioService non-null inside the later if block.
				boolean isSamePlaylist = (audioService != null)
						&& ((audioService.getPlaylist() == null)
								|| audioService.getPlaylist().isSamePlaylist(playlist));
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				final Playlist newPlaylist = Audio517631_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					adoptPlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					savePlaylist();
					if (isSamePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					refreshPlayerUi();
					if ((audioService != null) && isPlayingCurrentPlaylist()
							&& (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
						BlinkTimer timer = blinkHandler;
						if (timer != null) {
							timer.start();
						}
					}
				}
			} else if ("com.Kaldor.lagubersinarmahesalenar.Audio517631.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.Kaldor.lagubersinarmahesalenar.Audio517631.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isSamePlaylist = (audioService != null)
						&& ((audioService.getPlaylist() == null)
								|| audioService.getPlaylist().isSamePlaylist(playlist));
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				final Playlist newPlaylist = Audio517631_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					adoptPlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (isSamePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				hideRefreshProgress();
			} else if ("com.Kaldor.lagubersinarmahesalenar.Audio517631.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only ERROR_EXPANDING needs action, because expansion is the only step that shows
				// progress. Save and load errors are ignored.
				String statusString = intent.getStringExtra("com.Kaldor.lagubersinarmahesalenar.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;
						case ERROR_SAVING:
						case ERROR_LOADING:
						default:
							break;
					}
				}
			}
		}
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.Selsalio.lagubersinarmahesalenar.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.Selsalio.lagubersinarmahesalenar.SetRingtoneService.ERROR".equals(action);
			}
		}
	}
	
	/**
	 * Background pass that brings the cache service's records in line with the files and with the
	 * service's playback. It returns true when anything was changed, so onPostExecute redraws the
	 * rows. The activity field must be set before execute, as startCacheSync does.
	 */
	final class PlaylistCacheTask extends AsyncTask<Void, Void, Boolean> {

		Audio517631 activity;
		
		@Override
		protected Boolean doInBackground(Void... params) {
			boolean result = false;
			if ((activity.playlist != null) && (activity.audioCacheService != null)) {
				boolean enableCache = FileCache.isCacheEnabled();
				boolean enableDownload = FileCache.isDownloadEnabled();
				if ((activity.audioService != null)) {
					boolean isThisPlaylistActive = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentTrack = isThisPlaylistActive
							? activity.audioService.getCurrentItem()
							: AudioItem.empty(); // Ensure currentTrack != null.
					int count = activity.playlist.size();
					for (int i = 0; i < count; ++i) {
						// Cancellation from startCacheSync or onStop is seen at the next item, and
						// the pass ends there.
						if (isCancelled()) {
							break;
						}
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String url = audioItem.url;
							boolean isThisTrackActive = audioItem.matches(currentTrack);
							if (activity.audioCacheService.hasItem(url)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(url);
								// A record marked downloaded whose file is gone, or with caching
								// disabled, loses the flag. A DOWNLOADED state without the flag
								// gains the flag when the file exists and is reset to NONE when it
								// does not.
								if (cacheItem.downloaded) {
									boolean isCachedLocally = enableCache && activity.isCachedFileAvailable(cacheItem.fileName);
									if (!isCachedLocally) {
										activity.audioCacheService.setDownloaded(url, false);
										result = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean isCached = enableCache && activity.isCachedFileAvailable(cacheItem.fileName);
									if (isCached) {
										activity.audioCacheService.setDownloaded(url, true);
									} else {
										activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
									}
									result = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// With downloads enabled, a QUEUED http track that is not live is
								// handed to the download queue again. A track marked PLAYING or
								// STREAMING that is not the active one goes back to STOPPED.
								if (enableDownload && (state == CacheItem.CacheState.QUEUED)) {
									if (audioItem.isHttp() && !audioItem.trackType.isLive()) {
										activity.audioCacheService.enqueueDownload(audioItem.url);
									}
								} else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
									if (!isThisPlaylistActive || !isThisTrackActive) {
										activity.audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
										result = true;
									}
								}
							}
							// The active track's state comes from the service: STREAMING or
							// PLAYING while it plays, PAUSED while paused, and no change when
							// stopped.
							if (isThisPlaylistActive && isThisTrackActive) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setState(url, CacheItem.CacheState.STREAMING);
										result = true;
									} else {
										activity.audioCacheService.setState(url, CacheItem.CacheState.PLAYING);
										result = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setState(url, CacheItem.CacheState.PAUSED);
									result = true;
								}
							}
						}
					}
				} else {
					// Without the audio service only the files are checked. The same downloaded
					// and DOWNLOADED rules apply, and records that need no change are skipped
					// without setting the result.
					int count = activity.playlist.size();
					for (int i = 0; i < count; ++i) {
						if (isCancelled()) {
							break;
						}
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String url = audioItem.url;
							if (activity.audioCacheService.hasItem(url)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(url);
								if (cacheItem.downloaded) {
									if (!(enableCache && activity.isCachedFileAvailable(cacheItem.fileName))) {
										activity.audioCacheService.setDownloaded(url, false);
									} else {
										continue;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean isCached = enableCache && activity.isCachedFileAvailable(cacheItem.fileName);
									if (isCached) {
										activity.audioCacheService.setDownloaded(url, true);
									} else {
										activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
									}
								} else {
									continue;
								}
								result = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService cacheService = activity.audioCacheService;
			}
			return new Boolean(result);
		}
		
		@Override
		protected void onPostExecute(Boolean changed) {
			// A cancelled pass or one that changed nothing leaves the list as it is.
			if (!isCancelled() && changed && (activity.recyclerView != null)) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
		
		@Override
		protected void onCancelled() {
		}
	}
}
