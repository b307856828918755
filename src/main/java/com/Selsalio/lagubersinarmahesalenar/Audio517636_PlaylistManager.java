/*
 * Runs playlist work on an IntentService worker thread, one queued intent at a time: it loads a
 * saved playlist file, expands the current playlist from string-array resources, and saves it.
 * Each step records a PlaylistStatus in a volatile field and in private shared preferences, so the
 * static readStatus, isLoading, isSaving and isExpanding helpers can query progress from any
 * context. Outcomes go out as local broadcasts whose actions start with BROADCAST_BASE, and errors
 * carry the status name. EXPAND and SAVE act on the static currentPlaylist, so a successful LOAD
 * or a setCurrentPlaylist call must come first. CANCEL is handled on the main thread in
 * onStartCommand, which flags the running loader or expander.
 */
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

public class Audio517636_PlaylistManager extends IntentService {

	final public static String ACTION_PREFIX = "com.example.lagubersinarmahesalenar.Audio517636.PlaylistManager.";
	final public static String ACTION_BASE = ACTION_PREFIX + "action.";
	final public static String BROADCAST_BASE = ACTION_PREFIX + "broadcast.";
	final public static String ACTION_LOAD = ACTION_BASE + "LOAD";
	final public static String ACTION_EXPAND = ACTION_BASE + "EXPAND";
	final public static String ACTION_SAVE = ACTION_BASE + "SAVE";
	final public static String ACTION_CANCEL = ACTION_BASE + "CANCEL";
	/**
	 * Extra keys are built from their own base rather than ACTION_PREFIX, so changing one prefix
	 * leaves the other keys unchanged.
	 */
	final public static String EXTRA_BASE = "com.example.lagubersinarmahesalenar.PlaylistManager.extra.";
	final public static String EXTRA_STATUS = EXTRA_BASE + "STATUS";
	final public static String EXTRA_MAX_AGE_MILLISECONDS =  EXTRA_BASE + "MAX_AGE_MILLISECS";
	final public static String EXTRA_PLAYLIST_ID = EXTRA_BASE + "PLAYLIST_ID";
	final public static String EXTRA_FILES_RES_ID =  EXTRA_BASE + "FILES_RES_ID";
	final public static String EXTRA_TITLES_RES_ID = EXTRA_BASE + "TITLES_RES_ID";
	final public static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "DESCRIPTIONS_RES_ID";
	final public static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_FILENAME = EXTRA_BASE + "FILENAME";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "SAVE_AFTER_EXPANDING";
	// The shared preferences file is named after the action prefix without its trailing dot.
	private static final String PREFERENCES_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
	private static final String STATUS_PREFERENCE = "STATUS";
	
	/**
	 * Volatile because the worker thread writes it while onDestroy and broadcastError read it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile so that onStartCommand and onDestroy, on the main thread, see the loader or
	 * expander that the worker thread last created.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static so the playlist outlives each service instance, because an IntentService stops itself
	 * once its queue is empty and a new instance starts with fresh instance fields.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Only ever set to true, and only by CANCEL, so it stays set for the rest of this service
	 * instance.
	 */
	private volatile boolean cancelled;

	/**
	 * A max age of 0 turns off the staleness test in loadPlaylist, so any readable saved file is
	 * accepted however old it is.
	 */
	static Intent createLoadIntent (Context context, String filename) {
		
		final Intent intent = new Intent (ACTION_LOAD, null, context, Audio517636_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECONDS, 0L);

		return intent;
	}

	public Audio517636_PlaylistManager () {
		
		super(Audio517636_PlaylistManager.class.getSimpleName());
	}

	public static String getActionPrefix () {
		
		return (ACTION_PREFIX);
	}

	@Override
	public void onCreate() {
		
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
		
		if (intent != null) {
			final String action = intent.getAction();
			// onStartCommand runs before the intent is queued, so a cancel can reach a load or
			// expand that is already running on the worker thread instead of waiting behind it.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		// The cancel intent is still queued through super, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {

		// A save that is in progress is left running when the service is destroyed, while a load
		// that is reading or writing is marked cancelled.
		if (status != PlaylistStatus.SAVING)
			if (loader != null && (loader.isReading() || loader.isWriting()))
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expander != null && (expander.isStarted() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent (Intent intent) {
		
		// Always write the new status to shared preferences.
		
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus (PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Single default for the max age of a cached playlist in milliseconds: 86,400,000 (24 hours).
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECONDS, 86400000);
				// A null or empty filename skips loading and ends as ERROR_LOADING with an error
				// broadcast.
				if (filename != null && ! "".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked before the result, so a load that was cancelled
					// reports CANCELLED_LOADING even if a playlist came back.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						// The loader or expander was cancelled.
						setStatus (PlaylistStatus.CANCELLED_LOADING);
						broadcastError (filename, null);
					} else if (playlist != null) {
						// The playlist loaded.
						if (playlist != null) {
							final Intent loadedIntent = new Intent();
							loadedIntent.setAction(BROADCAST_BASE + "PLAYLIST_LOADED");
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							loadedIntent.putExtra(EXTRA_FILENAME, filename);
							loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
							broadcastManager.sendBroadcast(loadedIntent);
						}
					} else {
						// The playlist was not loaded.
						final Intent loadedIntent = new Intent();
						loadedIntent.setAction(BROADCAST_BASE + "PLAYLIST_NOT_LOADED");
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries whatever status loadPlaylist left: STALE, NOT_FOUND or
						// ERROR_LOADING. If the read failed, loadPlaylist returns without setting
						// a status, so this reports LOADING.
						loadedIntent.putExtra(EXTRA_STATUS, status.name());
						loadedIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(loadedIntent);
					}
				} else {
					setStatus (PlaylistStatus.ERROR_LOADING);
					broadcastError (filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus (PlaylistStatus.EXPANDING);
				// Takes a local copy of the shared playlist so the whole expansion works on one
				// object even if currentPlaylist is replaced meanwhile.
				final Playlist unexpandedPlaylist = currentPlaylist;
				if (unexpandedPlaylist != null) {
					Playlist expandedPlaylist = null;
					final String playlistId = unexpandedPlaylist.playlistId;
					// All four resource ids must be supplied. A missing extra reads as 0, which
					// names no resource, so getStringArray would throw.
					final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
					final boolean saveAfterExpanding;
					// Saving happens only when the boolean extra is true and the filename is not
					// empty.
					if (! "".equals(saveFilename))
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					else
						saveAfterExpanding = false;
					
					// A cancel that arrived before expansion started ends the intent here, without
					// building anything.
					if (cancelled) {
						setStatus (PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError (null, unexpandedPlaylist.playlistId);
						return;
					} else if (unexpandedPlaylist != null) {

						final Resources resources = this.getResources();
						if (resources != null) {

							// Perform the expansion.
							
							expander = new Playlist.PlaylistExpander (unexpandedPlaylist.playlistId, unexpandedPlaylist.name);
							if (expander != null) {
								final String[] files = resources.getStringArray(filesId);
								final String[] titles = resources.getStringArray(titlesId);
								final String[] descriptions = resources.getStringArray(descriptionsId);
								final String[] trackTypeIntegers = resources.getStringArray(trackTypesId);
								// Copies the unexpanded playlist's metadata so the built playlist
								// keeps its description, image, author and creation value.
								expander.description = unexpandedPlaylist.description;
								expander.imageUri = unexpandedPlaylist.imageUri;
								expander.author = unexpandedPlaylist.author;
								expander.created = unexpandedPlaylist.created;
								
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypeIntegers).build();
							}
						}
					}
					
					// Cancellation wins over a built result, as it does in the load branch.
					if (expander != null && expander.isCancelled()) {
						
						// Expanding was cancelled.
						
						setStatus (PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError (null, playlistId);
					} else if (expandedPlaylist != null) {
						
						// Expanding was successful.
						
						setStatus (PlaylistStatus.EXPANDED);
						// AudioService is told before currentPlaylist is replaced and the expanded
						// broadcast goes out.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							final Intent expandedIntent = new Intent();
							expandedIntent.setAction(BROADCAST_BASE + "PLAYLIST_EXPANDED");
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.playlistId);
							broadcastManager.sendBroadcast(expandedIntent);
						}
						// On this path the status moves from EXPANDED to SAVING and then to SAVED
						// or ERROR_SAVING.
						if (saveAfterExpanding)
							savePlaylist (expandedPlaylist, saveFilename);
					} else {
						
						// Expanding failed.
						
						setStatus (PlaylistStatus.ERROR_EXPANDING);
						broadcastError (null, playlistId);
					}
				} else {
					setStatus (PlaylistStatus.ERROR_EXPANDING);
					broadcastError (null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves the shared playlist. If no playlist has been loaded or set, savePlaylist
				// reports ERROR_SAVING.
				setStatus (PlaylistStatus.SAVING);
				savePlaylist (currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Do nothing here because onStartCommand() has already captured this action.
			}
		}
	}
	
	/**
	 * Writes through a PlaylistLoader built around the playlist. The loader is stored in the field
	 * so that onDestroy can see it. A null playlist, a null or empty filename, or an IOException
	 * each lead to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist (Playlist playlist, String filename) {
		
		boolean error = false;
		if (playlist != null && filename != null && ! "".equals(filename)) {
			setStatus (PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.write(this, filename);
					setStatus (PlaylistStatus.SAVED);
					final Intent savedIntent = new Intent();
					savedIntent.setAction(BROADCAST_BASE + "PLAYLIST_SAVED");
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(savedIntent);
				} catch (IOException e) {
					e.printStackTrace();
					error = true;
				}
			}
		} else {
			error = true;
		}
		if (error == true) {
			setStatus (PlaylistStatus.ERROR_SAVING);
			broadcastError (filename, null);
		}
	}
	
	/**
	 * Uses commit, which writes synchronously, so a readStatus call from another context sees the
	 * new value once this returns.
	 */
	private void setStatus (PlaylistStatus newStatus) {
		
		status = newStatus;
		final SharedPreferences settings = this.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			final SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(STATUS_PREFERENCE, newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Adds the filename and playlist id only when they are non-null, so receivers must treat both
	 * extras as optional.
	 */
	private void broadcastError (String filename, String playlistId) {
		
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_BASE + "ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	private Playlist loadPlaylist (String filename, long maxAgeMilliseconds) {
		
		Playlist playlist = null;
		// This local shadows the field and is only written to preferences on the exception paths.
		PlaylistStatus status = PlaylistStatus.ERROR_LOADING;
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null) {
			try {
				// The time is taken before the read, so the age is measured from when loading
				// began.
				final long now = System.currentTimeMillis();
				loader.read(this, filename);
				if (loader.isCancelled() || loader.hasFailed())
					return (null);
				// Example: with maxAge 86,400,000 and timestampMillis 90,000,000 ms before now,
				// age is 90,000,000, so the result is STALE. A negative age, where timestampMillis
				// is after now, is also stale.
				final long age = now - loader.timestampMillis;
				// Example: with maxAge 86,400,000 and timestampMillis 90,000,000 ms before now, age is
				// 90,000,000, so the result is STALE. A negative age, where timestampMillis is after now,
				// is also stale.
				if (maxAgeMilliseconds > 0 && (age < 0 || age > maxAgeMilliseconds)) {
					setStatus (PlaylistStatus.STALE);
					return (null);
				} else {
					playlist = loader.createPlaylist(this);
					setStatus (PlaylistStatus.FRESH);
					// AudioService is told only about fresh playlists. Stale or failed reads
					// return null before this call.
					AudioService.onPlaylistLoaded(playlist);
					return (playlist);
				}
			} catch (FileNotFoundException e) {
				status = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				status = PlaylistStatus.ERROR_LOADING;
			}
			setStatus (status);
		}
		return (playlist);
	}

	/**
	 * The stored value must be a PlaylistStatus name, which setStatus ensures. Returns UNKNOWN if
	 * setStatus has never run.
	 */
	static PlaylistStatus readStatus (ContextWrapper context) {

		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences settings = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			if (settings.contains(STATUS_PREFERENCE))
				status = PlaylistStatus.valueOf(settings.getString(STATUS_PREFERENCE, PlaylistStatus.UNKNOWN.name()));
		}
		return (status);
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving, so both return true while an
	 * expand runs.
	 */
	static boolean isLoading (ContextWrapper context) {
		
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving (ContextWrapper context) {
		
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding (ContextWrapper context) {
		
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	static Playlist getCurrentPlaylist () {
		
		return (currentPlaylist);
	}
	
	/**
	 * Lets callers seed the playlist that EXPAND and SAVE act on without running a LOAD.
	 */
	static void setCurrentPlaylist (Playlist unexpandedPlaylist) {
		
		currentPlaylist = unexpandedPlaylist;
	}

}
