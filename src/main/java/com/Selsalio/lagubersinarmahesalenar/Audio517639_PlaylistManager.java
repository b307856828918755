package com.Selsalio.lagubersinarmahesalenar;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p/>
 * This PlaylistManager handles asynchronous load, save, and expand operation
 * requests for the current Playlist.
 * 
 * Start a Load operation by calling startService() with the
 * ACTION_LOAD action. You must supply a fileInputPath parameter to the PlaylistManager. If you
 * wish a Load operation to fail if the stored Playlist is older than a certain age, then
 * you can supply a maxAgeMillisecs parameter. You can
 * use PlaylistManager.createLoadIntent() to get an Intent for this action that
 * populates the required fileInputPath parameter and sets no maximum age.
 * 
 * Start an Expand operation by calling startService() with the ACTION_EXPAND
 * action. The current Playlist will be expanded. The
 * expanded version of the Playlist becomes the NEW current Playlist if the
 * expansion operation succeeds. The parameters that you supply are:
 * 
 * 1. A String array resource id representing a set of file names for an expanded Playlist.
 * 2. A String array resource id representing a set of titles for the expanded
 * Playlist.
 * 3. A String array resource id representing a set of descriptions for the
 * expanded Playlist. 4. A String array resource id representing a set of track
 * types for the expanded Playlist.
 * 
 * In addition, you can instruct the PlaylistManager to "Save After Expanding" the Playlist. If
 * you do this, then you must supply the boolean save-after-expanding extra and a
 * file name extra. The expanded Playlist will be saved if the expansion operation
 * completes successfully.
 * 
 * You can start a Save operation by calling startService() with the
 * ACTION_SAVE action. When supplying an Intent to this action, you must supply
 * a file name parameter that tells the PlaylistManager where to write the
 * current Playlist.
 * 
 * You can use PlaylistManager.getStatus() to obtain the current status of the
 * PlaylistManager
 * 
 * When a Load or Expand operation has been completed successfully, the
 * PlaylistManager will issue a Broadcast Intent that you can listen for in a
 * BroadcastReceiver. If the Load operation failed, the PlaylistManager will
 * issue a different Broadcast Intent that you can use to determine the reason
 * for failure.
 * 
 * To receive Broadcasts, use the getPrefix() method to determine the prefix
 * that is used by the Broadcast Intents thrown by this PlaylistManager. If for
 * instance you register the following action in your IntentFilter:
 * 
 * (PlaylistManager.getPrefix() + "broadcast.ERROR")
 * 
 * Then your BroadcastReceiver can listen for the event indicating that a Load,
 * Expand, or Save operation resulted in an Error.
 * 
 * The following are important actions you can listen for within your
 * BroadcastReceiver:
 * 
 * broadcast.PLAYLIST_LOADED
 * broadcast.PLAYLIST_NOT_LOADED
 * broadcast.PLAYLIST_EXPANDED
 * broadcast.PLAYLIST_SAVED
 * broadcast.ERROR
 */
public class Audio517639_PlaylistManager extends IntentService {
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread. This field mirrors the last value passed to setStatus.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so the playlist outlives this service instance; the IntentService stops after its
	 * queue drains, and later Expand and Save requests read this field.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Set from the main thread by ACTION_CANCEL and never reset, so every later request handled by
	 * this instance sees it as true.
	 */
	private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private LocalBroadcastManager broadcastManager;
    
    private static final String PREFIX = "com.example.audioplayer.Audio517639.PlaylistManager.";
    private static final String PREFERENCES_NAME = "com.Tarvik.lagubersinarmahesalenar.Audio517639.PlaylistManager";
    private static final String EXTRA_PREFIX = "com.example.audioplayer.PlaylistManager.extra.";
    private static final String ACTION_LOAD = PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_FILES_RESOURCE_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RESOURCE_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RESOURCE_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RESOURCE_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	private static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
	
	private static final String SETTING_STATUS = "STATUS";
	
	public Audio517639_PlaylistManager() {
		super("Audio517639_PlaylistManager");
	}
	
	/**
	 * Reads the status persisted by setStatus, so other components can query it without binding.
	 * Returns UNKNOWN when nothing has been stored yet; valueOf throws IllegalArgumentException if
	 * the stored text is not a PlaylistStatus name.
	 */
	static PlaylistStatus getStatus(ContextWrapper wrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = wrapper.getSharedPreferences(PREFERENCES_NAME,
				Context.MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains(SETTING_STATUS)) {
			String statusString = sharedPreferences.getString(SETTING_STATUS, PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(statusString);
		}
		return result;
	}
	
	public static String getPrefix() {
		return PREFIX;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper wrapper) {
		return getStatus(wrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Requests run one at a time on the worker thread, in the order they were started.
	 * ACTION_CANCEL reaches this method only after onStartCommand has already acted on it.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (null == intent) {
			return;
		}
		
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// Status is written before the path is checked, so getStatus reports LOADING even for
			// a request that fails at once.
			setStatus(PlaylistStatus.LOADING);
			final String fileInputPath = intent.getStringExtra(EXTRA_FILENAME);
			// defaults to one day
			long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
					86400000L);
			if (null == fileInputPath || "".equals(fileInputPath)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileInputPath, null);
				return;
			}
			
			Playlist playlist = loadPlaylist(fileInputPath, maxAgeMillisecs);
			// Any of these conditions discards the loaded result and leaves currentPlaylist
			// unchanged.
			if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
					|| (playlistExpander != null && playlistExpander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(fileInputPath, null);
				return;
			}
			
			// A null result covers STALE, NOT_FOUND, ERROR_LOADING, or a loader cancelled or
			// failed; the broadcast carries whatever status loadPlaylist left.
			if (null == playlist) {
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, fileInputPath);
				broadcastManager.sendBroadcast(broadcastIntent);
			} else {
				if (playlist != null) {
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// currentPlaylist is replaced only on a successful load.
					currentPlaylist = playlist;
					broadcastIntent.putExtra(EXTRA_FILENAME, fileInputPath);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			int filesResourceId, titlesResourceId, descriptionsResourceId, trackTypesResourceId;
			Playlist playlist = null, oldPlaylist = null;
			String savePlaylistFilename = null;
			boolean saveAfterExpanding = false;
			
			// Expansion builds on the current playlist, so without one the request ends with
			// ERROR_EXPANDING.
			oldPlaylist = currentPlaylist;
			if (oldPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			
			String oldPlaylistId = oldPlaylist.playlistId;
			
			// A missing resource id defaults to 0; Resources.getStringArray throws
			// Resources.NotFoundException for it, and this method does not catch that.
			filesResourceId = intent.getIntExtra(EXTRA_FILES_RESOURCE_ID, 0);
			titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RESOURCE_ID, 0);
			descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESOURCE_ID, 0);
			trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RESOURCE_ID, 0);
			
			// check for save after expanding
			savePlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
			if (!"".equals(savePlaylistFilename))
				saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			Resources resources;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, oldPlaylist.playlistId);
				return;
			} else if (oldPlaylist != null
					&& (resources = getResources()) != null) {
				playlistExpander = new Playlist.PlaylistExpander(oldPlaylist.playlistId,
						oldPlaylist.name);
				if (null != playlistExpander) {
					String[] files = resources.getStringArray(filesResourceId);
					String[] titles = resources.getStringArray(titlesResourceId);
					String[] descriptions = resources.getStringArray(descriptionsResourceId);
					String[] trackTypes = resources.getStringArray(trackTypesResourceId);
					// The expander is seeded with the old playlist's metadata before
					// expand receives the arrays read from resources.
					playlistExpander.description = oldPlaylist.description;
					playlistExpander.imageUri = oldPlaylist.imageUri;
					playlistExpander.author = oldPlaylist.author;
					playlistExpander.created = oldPlaylist.created;
					playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
				}
			}
			
			// Checked after build, so a cancel issued from onStartCommand during the build
			// overrides a non-null result.
			if (playlistExpander != null && playlistExpander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, oldPlaylistId);
				return;
			}
			if (null == playlist) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, oldPlaylistId);
				return;
			}
			// AudioService is handed the new playlist; currentPlaylist is swapped only after this
			// call.
			setStatus(PlaylistStatus.EXPANDED);
			AudioService.onPlaylistExpanded(playlist);
			if (playlist != null) {
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				currentPlaylist = playlist;
				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
				broadcastManager.sendBroadcast(broadcastIntent);
			}
			// The save runs after the EXPANDED broadcast. A failed save sets ERROR_SAVING but
			// keeps the expanded playlist as current.
			if (saveAfterExpanding) {
				savePlaylist(playlist, savePlaylistFilename);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			final String fileOutputPath = intent.getStringExtra(EXTRA_FILENAME);
			// Saves whatever currentPlaylist holds right now; a null playlist or an empty path
			// ends in ERROR_SAVING.
			savePlaylist(currentPlaylist, fileOutputPath);
		} else if (ACTION_CANCEL.equals(action)) {
			// cancellation is handled in onStartCommand()
		}
	}
	
	/**
	 * Returns null unless the loader is neither cancelled nor failed after read() and the age check
	 * passes. The status field records which case applied.
	 */
	private Playlist loadPlaylist(String fileInputPath, long maxAgeMillisecs) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (null == playlistLoader) {
			return null;
		}
		try {
			long startTime = System.currentTimeMillis();
			playlistLoader.read(this, fileInputPath);
			if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
				// Age is measured from when this call began. For example, a start of 10,000 and a
				// loader timestampMillis of 4,000 give 6,000 ms. A negative age also counts as stale,
				// and a maxAgeMillisecs of 0 or less skips the check.
				long fileAge = startTime - playlistLoader.timestampMillis;
				if (maxAgeMillisecs > 0 && (fileAge < 0 || fileAge > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					playlist = playlistLoader.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String fileOutputPath) {
		if (playlist == null || fileOutputPath == null || "".equals(fileOutputPath)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileOutputPath, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Replaces playlistLoader, so a cancel that arrives during the save targets this save
			// loader.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (null == playlistLoader) {
				return;
			}
			try {
				playlistLoader.write(this, fileOutputPath);
				setStatus(PlaylistStatus.SAVED);
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, fileOutputPath);
				broadcastManager.sendBroadcast(broadcastIntent);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(fileOutputPath, null);
			}
		}
	}
	
	/**
	 * Sets the in-memory field first, then persists it. commit() writes synchronously, so
	 * getStatus in another component sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(SETTING_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Error broadcasts always carry the current status name. The filename and playlist id are
	 * added only when they are non-null.
	 */
	private void broadcastError(String filename, String oldPlaylistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (oldPlaylistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, oldPlaylistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Max age 0 means the stored playlist is accepted whatever its age.
	 */
	static Intent createLoadIntent(Context context, String fileInputPath) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio517639_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileInputPath);
		// meaning there is no maximum age
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// broadcastManager is assigned only here; IntentService calls onCreate before any
		// onHandleIntent.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect while the
	 * worker is still busy with an earlier request. The cancel intent is still passed on to the
	 * queue.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null)
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (playlistExpander != null)
					playlistExpander.cancel();
				// Asks the service to stop even if other requests are still queued.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// On destroy, a loader that is still loading or saving is cancelled, unless the recorded
		// status is SAVING; in that case an ongoing save is left to finish.
		if (status != PlaylistStatus.SAVING
				&& (playlistLoader != null && (playlistLoader.isReading() || playlistLoader
						.isWriting()))) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null
				&& (playlistExpander.isRunning() || playlistExpander.isStarted())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
}
