/*
 * Loads, expands and saves a playlist on the IntentService worker thread, one request intent at a
 * time, and reports each outcome as a local broadcast. Every step records a PlaylistStatus through
 * setStatus, which also commits it to shared preferences, so the static helpers such as readStatus
 * and isExpanding can query progress from other components. A loaded or expanded playlist is kept
 * in the static currentPlaylist, which ACTION_EXPAND and ACTION_SAVE read, so a successful load or
 * a setCurrentPlaylist call has to come first. Cancellation arrives through onStartCommand on the
 * main thread, which sets volatile fields that the worker checks.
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

public class Audio517632_PlaylistManager extends IntentService {



	public static final String ACTION_PREFIX =
		"com.example.player.Audio517632.PlaylistManager.";

	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

	/**
	 * These broadcasts go through LocalBroadcastManager, so only receivers registered inside this
	 * app process get them.
	 */
	public static final String BROADCAST_ERROR =
		ACTION_PREFIX + "broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED =
		ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED =
		ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
		ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED =
		ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

	public static final String EXTRA_FILENAME =
		"com.example.player.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID =
		"com.example.player.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS =
		"com.example.player.PlaylistManager.extra.STATUS";

	public static final String EXTRA_TITLES_RES_ID =
		"com.example.player.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_FILES_RES_ID =
		"com.example.player.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
		"com.example.player.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =
		"com.example.player.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
		"com.example.player.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Maximum age in milliseconds of a saved playlist that may still be loaded.
	 * Zero or less loads the playlist whatever its age.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS =
		"com.example.player.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * 24 × 3600 = 86,400 seconds, which gives 86,400,000 ms; onHandleIntent uses this when a load
	 * intent has no EXTRA_MAX_AGE_MILLISECS.
	 */
	public static final long DEFAULT_LOAD_SECONDS = 24 * 3600;
	public static final long DEFAULT_LOAD_MILLISECONDS = DEFAULT_LOAD_SECONDS * 1000L;
	/**
	 * loadPlaylist applies the age check only when the max age is greater than this value, so 0 or
	 * a negative value loads a playlist of any age.
	 */
	public static final long MAX_AGE_CLEAR_PAST = 0;

	/**
	 * Static, so the playlist outlives each service instance and stays visible to
	 * getCurrentPlaylist after the service stops.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Volatile because the worker writes these fields while onStartCommand and onDestroy read or
	 * change them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Only ever set to true, by ACTION_CANCEL in onStartCommand; the worker checks it after a load
	 * and before an expansion starts.
	 */
	private volatile boolean cancelled;



	public Audio517632_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio517632_PlaylistManager");
	}



	/**
	 * Creates an Intent that can be used to cause this service to load a playlist from a file.
	 */
	static Intent createLoadIntent(final Context context, final String playlistName) {

		final Intent result = new Intent(
			ACTION_LOAD, null, context, com.Selsalio.lagubersinarmahesalenar.Audio517632_PlaylistManager.class
		);

		result.putExtra(EXTRA_FILENAME, playlistName);
		// Passing MAX_AGE_CLEAR_PAST makes loads started by this intent skip the age check.
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_CLEAR_PAST);

		return result;
	}



	/**
	 * Loads a {@link Playlist}
	 * 
	 * @return the playlist, or null if it could not be loaded or is too old
	 */
	private Playlist loadPlaylist(final String playlistName, final long maxAgeMillis) {

		Playlist result = null;

		// Kept in a field so onStartCommand and onDestroy can mark it CANCELLED while read is
		// still running.
		loader = new Playlist.PlaylistLoader();

		if (null == loader) return result;

		try {

			// Taken before loading so the load's own duration is not counted. Example: a max of
			// 86,400,000 with timestampMillis 90,000,000 ms before now gives STALE.
			final long now = System.currentTimeMillis();

			loader.read(this, playlistName);
			// A cancelled or failed read leaves the result null and does not set a status here, so
			// the status stays LOADING from onHandleIntent.
			if (!loader.isCancelled() && !loader.hasFailed()) {

				final long ageMillis = now - loader.timestampMillis;

				// Example: with maxAgeMillis 0 this branch is skipped entirely, and a playlist
				// saved a week ago is still loaded as FRESH.
				if (
					maxAgeMillis > MAX_AGE_CLEAR_PAST &&
					(ageMillis < 0 || ageMillis > maxAgeMillis)
				) {
					/*
					 * The saved time lies in the future or is older than allowed.
					 */
					setStatus(PlaylistStatus.STALE);

				} else {
					// AudioService is notified here, before onHandleIntent checks for
					// cancellation, so it can receive a playlist that is then reported as
					// cancelled.
					result = loader.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(result);
				}
			}

		} catch (final FileNotFoundException e) {
			// This catch must come before the IOException one, because FileNotFoundException is a
			// subclass and Java rejects a catch that can never be reached.
			setStatus(PlaylistStatus.NOT_FOUND);

		} catch (final IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return result;
	}



	/**
	 * Returns UNKNOWN when no status was ever written; valueOf throws IllegalArgumentException if
	 * the stored name is not a PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {

		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		final SharedPreferences preferences = context.getSharedPreferences(
			"com.example.lagubersinarmahesalenar.Audio517632.PlaylistManager", Context.MODE_PRIVATE
		);

		if (null != preferences && preferences.contains("STATUS")) {
			final String statusName = preferences.getString(
				"STATUS",
				PlaylistStatus.UNKNOWN.name()
			);

			result = PlaylistStatus.valueOf(statusName);
		}

		return result;
	}



	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}



	/**
	 * Replaces the shared playlist without changing the stored status or sending a broadcast.
	 */
	static void setCurrentPlaylist(final Playlist p) {
		currentPlaylist = p;
	}



	/**
	 * A null playlist or a null or empty name skips the write and goes straight to ERROR_SAVING
	 * with an error broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String playlistName) {

		boolean success = false;

		if (null != playlist && null != playlistName && !"".equals(playlistName)) {

			setStatus(PlaylistStatus.SAVING);

			// Replaces any earlier loader, so a later cancel reaches this writer.
			loader = new Playlist.PlaylistLoader(playlist);

			if (null == loader) return;

			try {

				loader.write(this, playlistName);
				// Set only after write returns, so an IOException leaves it false and leads to the
				// ERROR_SAVING branch.
				success = true;

				setStatus(PlaylistStatus.SAVED);
				final Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, playlistName);
				broadcastManager.sendBroadcast(broadcast);

			} catch (final IOException e) {
				e.printStackTrace();
			}
		}

		if (!success) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistName, null);
		}
	}



	/**
	 * The field is updated first for this instance; commit then writes synchronously, blocking the
	 * worker thread until the value reaches storage.
	 */
	private void setStatus(final PlaylistStatus status) {

		this.status = status;

		final SharedPreferences preferences = getSharedPreferences(
			"com.example.lagubersinarmahesalenar.Audio517632.PlaylistManager", Context.MODE_PRIVATE
		);

		if (null == preferences) return;

		final SharedPreferences.Editor settings = preferences.edit();

		if (null == settings) return;

		settings.putString("STATUS", status.name());
		settings.commit();
	}



	/**
	 * Carries the current status name, and adds the filename and playlist id extras only when they
	 * are not null.
	 */
	private void broadcastError(final String playlistName, final String playlistId) {

		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());

		if (null != playlistName) {
			broadcast.putExtra(EXTRA_FILENAME, playlistName);
		}

		if (null != playlistId) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(broadcast);
	}



	static Playlist getCurrentPlaylist() {

		return currentPlaylist;
	}



	/**
	 * These helpers read the committed preference rather than the field, so they reflect the last
	 * setStatus even when no service instance is running.
	 */
	static boolean isExpanding(final ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}



	static boolean isLoadingOrExpanding(final ContextWrapper context) {

		final PlaylistStatus status = readStatus(context);

		return
			status == PlaylistStatus.LOADING ||
			status == PlaylistStatus.EXPANDING;
	}



	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);

		return
			status == PlaylistStatus.SAVING ||
			status == PlaylistStatus.EXPANDING;
	}



	@Override
	public void onCreate() {
		super.onCreate();
		// Created here, before any onHandleIntent runs, because every broadcast path uses it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}



	/**
	 * Cancels a running load or expansion; a running save is left to finish.
	 */
	@Override
	public void onDestroy() {

		// A loader is left alone while SAVING so the write can finish; during a load it is marked
		// CANCELLED.
		if (
			status != PlaylistStatus.SAVING &&
			null != loader &&
			(loader.isReading() || loader.isWriting())
		) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (
			null != expander &&
			(expander.isStarted() || expander.isRunning())
		) {
			expander.cancel();
		}

		super.onDestroy();
	}



	/**
	 * Handles load, expand and save requests on the worker thread.
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {

		// A null intent does nothing and leaves the stored status as it was.
		if (null == intent) return;

		final String action = intent.getAction();

		if (ACTION_LOAD.equals(action)) {

			// LOADING is stored before the name is checked, so an empty name moves LOADING to
			// ERROR_LOADING.
			setStatus(PlaylistStatus.LOADING);

			final String playlistName = intent.getStringExtra(EXTRA_FILENAME);
			final long maxAgeMillis = intent.getLongExtra(
				EXTRA_MAX_AGE_MILLISECS,
				DEFAULT_LOAD_MILLISECONDS
			);

			if (null == playlistName || "".equals(playlistName)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(playlistName, null);
				return;
			}

			final Playlist playlist = loadPlaylist(playlistName, maxAgeMillis);

			// Any cancellation from the flag, the loader or the expander wins over the result,
			// giving CANCELLED_LOADING even when a playlist was read.
			if (!cancelled && (null == loader || !loader.isCancelled()) &&
				(null == expander || !expander.isCancelled())
			) {

				// The broadcast status tells why: STALE, NOT_FOUND or ERROR_LOADING, or LOADING
				// after a read that failed without an exception.
				if (null == playlist) {

					final Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, playlistName);

					broadcastManager.sendBroadcast(broadcast);

				} else if (null != playlist) {

					final Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);

					// Only this path replaces currentPlaylist, so a stale or missing file keeps
					// the previous playlist in place.
					currentPlaylist = playlist;

					broadcast.putExtra(EXTRA_FILENAME, playlistName);
					broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

					broadcastManager.sendBroadcast(broadcast);
				}

			} else {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(playlistName, null);
			}

		} else if (ACTION_EXPAND.equals(action)) {

			setStatus(PlaylistStatus.EXPANDING);

			// Read once into a local so the rest of the expansion uses one playlist even if the
			// static field changes.
			final Playlist current = currentPlaylist;

			if (null == current) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			final String playlistId = current.id;
			// A missing extra gives 0, which is never a valid resource id, so getStringArray would
			// throw Resources.NotFoundException; all four ids must be supplied.
			final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String playlistName = intent.getStringExtra(EXTRA_FILENAME);

			// A null name passes the empty check, so flag true with no filename reaches
			// savePlaylist and ends in ERROR_SAVING.
			final boolean saveAfterExpanding = (
				!"".equals(playlistName) &&
				intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)
			);

			final Playlist expanded;

			// A cancel that arrived before this intent was handled stops the expansion before any
			// resources are read.
			if (cancelled) {
				expanded = null;

				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, current.id);
				return;

			} else if (null != current) {

				final Resources resources = getResources();

				if (null != resources) {

					// Stored in the field so onStartCommand and onDestroy can cancel it while
					// expand runs.
					expander = new Playlist.PlaylistExpander(
						current.id,
						current.name
					);

					if (null != expander) {

						final String[] files =
							resources.getStringArray(filesResourceId);

						final String[] titles =
							resources.getStringArray(titlesResourceId);

						final String[] descriptions =
							resources.getStringArray(descriptionsResourceId);

						final String[] trackTypes =
							resources.getStringArray(trackTypesResourceId);

						// Copies the current playlist's metadata so the expanded playlist keeps
						// it.
						expander.description = current.description;
						expander.imageUri = current.imageUri;
						expander.author = current.author;
						expander.created = current.created;

						expanded = expander.expand(
							files,
							titles,
							descriptions,
							trackTypes
						).build();

					} else {
						expanded = null;
					}

				} else {
					expanded = null;
				}

			} else {
				expanded = null;
			}

			// Cancellation during expand takes priority over any result that was built.
			if (
				null != expander &&
				expander.isCancelled()
			) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}

			if (null != expanded) {

				// Order: store EXPANDED, notify AudioService, replace currentPlaylist, broadcast,
				// then optionally save, which moves the status on to SAVING and then SAVED or
				// ERROR_SAVING.
				setStatus(PlaylistStatus.EXPANDED);

				AudioService.onPlaylistExpanded(expanded);

				if (null == expanded) {
					return;
				}

				final Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);

				currentPlaylist = expanded;

				broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);

				broadcastManager.sendBroadcast(broadcast);

				if (saveAfterExpanding) {
					savePlaylist(expanded, playlistName);
				}

			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}

		} else if (ACTION_SAVE.equals(action)) {
			// savePlaylist stores SAVING again; a null currentPlaylist ends in ERROR_SAVING with
			// an error broadcast.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(
				Audio517632_PlaylistManager.currentPlaylist,
				intent.getStringExtra(EXTRA_FILENAME)
			);

		} else if (ACTION_CANCEL.equals(action)) {
			/*
			 * Cancelling is handled in onStartCommand().
			 */
		}
	}



	/**
	 * We use {@link #onStartCommand(Intent, int, int)} to interpret a
	 * cancellation of the intent.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {

		// Runs on the main thread while the worker may be busy, so cancelling takes effect at once
		// and does not wait in the queue. stopSelf then leads to onDestroy, and super still queues
		// the intent, which onHandleIntent ignores.
		if (
			null != intent &&
			ACTION_CANCEL.equals(intent.getAction())
		) {
			cancelled = true;

			if (null != loader) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}

			if (null != expander) {
				expander.cancel();
			}

			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
