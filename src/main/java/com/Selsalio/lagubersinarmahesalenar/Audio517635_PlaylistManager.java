/*
 * Runs playlist loading, expanding and saving one request at a time on the IntentService worker
 * thread, choosing the work from the action of each incoming intent and reporting every outcome as
 * a local broadcast. Each status change is kept in a volatile field and also committed to private
 * shared preferences, so the static helpers can query progress without a service instance. The
 * static current playlist links the steps: a load or expand replaces it, while expand and save
 * read it, so those two need an earlier load or a call to setCurrentPlaylist. Cancel intents are
 * caught in onStartCommand on the main thread, where they set flags that the running worker
 * checks.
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

public class Audio517635_PlaylistManager extends IntentService {

	/**
	 * Names the private preferences file that holds the persisted status, and is also the base of
	 * tagPrefix.
	 */
	static final String sPrefsName = "com.Kestrin.lagubersinarmahesalenar.Audio517635.PlaylistManager";
	static final String sLoadAction = "com.Kestrin.lagubersinarmahesalenar.Audio517635.PlaylistManager.action.LOAD";
	static final String sSaveAction = "com.Kestrin.lagubersinarmahesalenar.Audio517635.PlaylistManager.action.SAVE";
	static final String sExpandAction = "com.Kestrin.lagubersinarmahesalenar.Audio517635.PlaylistManager.action.EXPAND";
	static final String sCancelAction = "com.Kestrin.lagubersinarmahesalenar.Audio517635.PlaylistManager.action.CANCEL";
	/**
	 * Result broadcasts go through LocalBroadcastManager with CATEGORY_DEFAULT, so only receivers
	 * inside this app that are registered for these actions see them.
	 */
	static final String sLoadedAction = "com.Kestrin.lagubersinarmahesalenar.Audio517635.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String sNotLoadedAction = "com.Kestrin.lagubersinarmahesalenar.Audio517635.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String sSavedAction = "com.Kestrin.lagubersinarmahesalenar.Audio517635.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String sExpandedAction = "com.Kestrin.lagubersinarmahesalenar.Audio517635.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String sErrorAction = "com.Kestrin.lagubersinarmahesalenar.Audio517635.PlaylistManager.broadcast.ERROR";

	static final String tagPrefix = sPrefsName + ".";
	/**
	 * Extras use their own prefix, separate from the action names; senders and receivers must use
	 * these constants for the keys to match.
	 */
	static final String extraPrefix = "com.Kestrin.lagubersinarmahesalenar.PlaylistManager.extra.";
	static final String keyPlaylistId = extraPrefix + "PLAYLIST_ID";
	static final String keyFileName = extraPrefix + "FILENAME";
	static final String keyFilesResId = extraPrefix + "FILES_RES_ID";
	static final String keyTitlesResId = extraPrefix + "TITLES_RES_ID";
	static final String keyDescriptionsResId = extraPrefix + "DESCRIPTIONS_RES_ID";
	static final String keyTrackTypesResId = extraPrefix + "TRACK_TYPES_RES_ID";
	static final String keySaveAfterExpanding = extraPrefix + "SAVE_AFTER_EXPANDING";
	static final String keyStatus = extraPrefix + "STATUS";
	static final String keyMaxAgeMillis = extraPrefix + "MAX_AGE_MILLISECS";

	// Key of the last status in the shared preferences.
	static final String statusPrefKey = "STATUS";

	// One day.
	static final long defaultMaxAgeMillis = 24 * 60 * 60 * 1000;

	/**
	 * Static, so it outlives a single service instance; onHandleIntent writes it on the worker
	 * thread and setCurrentPlaylist writes it from callers.
	 */
	static private Playlist currentPlaylist = null;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Volatile because onStartCommand and onDestroy read these on the main thread while
	 * onHandleIntent replaces them on the worker.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander expander;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;

	/**
	 * Returns UNKNOWN when nothing is stored; a stored name that is not a PlaylistStatus constant
	 * makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper baseContext) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = baseContext.getSharedPreferences(sPrefsName,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(statusPrefKey)) {
				String statusName = prefs.getString(statusPrefKey, status.name());
				status = PlaylistStatus.valueOf(statusName);
			}
		}
		return status;
	}

	public Audio517635_PlaylistManager() {
		super("Audio517635_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist; a load intent without this
	 * extra falls back to the one-day default.
	 */
	static Intent buildLoadIntent(Context context, String fileName) {

		Intent intent = new Intent(sLoadAction, null, context,
				Audio517635_PlaylistManager.class);

		intent.putExtra(keyFileName, fileName);
		intent.putExtra(keyMaxAgeMillis, 0L); // ignore age (always load)
		return intent;
	}

	/**
	 * Returns null when the playlist is stale, missing, unreadable, cancelled or failed; only the
	 * first three set a status here. Example: with maxAgeMillis 86,400,000 and a timestamp
	 * 90,000,000 ms old, the age exceeds the limit, so the status is STALE and null is returned.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {

		Playlist result = null;
		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore != null) {
			try {
				// The clock is read before the file, so time spent reading does not add to the
				// age; a timestamp in the future gives a negative age, which also counts as stale.
				long currentTime = System.currentTimeMillis();
				playlistStore.read(this, fileName);
				if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
					long age = currentTime - playlistStore.timestampMillis;
					// Only a positive maximum age can make the playlist stale.
					if (maxAgeMillis > 0) {
						if ((age < 0) || (age > maxAgeMillis)) {
							setStatus(PlaylistStatus.STALE);
							return result;
						}
					}
					result = playlistStore.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService gets the new playlist before the loaded broadcast is sent.
					AudioService.onPlaylistLoaded(result);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	public static String getPrefix() {
		return tagPrefix;
	}

	static void setCurrentPlaylist(Playlist newPlaylist) {
		currentPlaylist = newPlaylist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These helpers read the persisted status rather than the field, so they reflect the last
	 * setStatus without a reference to the service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper baseContext) {
		PlaylistStatus status = readStatus(baseContext);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isExpanding(ContextWrapper baseContext) {
		PlaylistStatus status = readStatus(baseContext);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper baseContext) {
		PlaylistStatus status = readStatus(baseContext);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast path uses this manager, so it must be set before any intent is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Stop loading and expanding work that is still running; saving is
		// left alone.
		if (status != PlaylistStatus.SAVING) {
			if (playlistStore != null) {
				if (playlistStore.isReading() || playlistStore.isWriting()) {
					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		// The expander is cancelled whatever the status, unlike the loader above, which is left
		// alone while saving.
		if (expander != null) {
			if (expander.isStarted() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (sLoadAction.equals(action)) {
				// LOADING is committed before the file is read, so isLoadingOrExpanding returns
				// true for the whole load.
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(keyFileName);
				final long maxAgeMillis = intent.getLongExtra(keyMaxAgeMillis,
						defaultMaxAgeMillis);
				// A null or empty file name skips loading and ends in ERROR_LOADING with an error
				// broadcast.
				if ((fileName != null) && !"".equals(fileName)) {
					final Playlist playlist = loadPlaylist(fileName,
							maxAgeMillis);
					// Once set by a cancel intent, cancelled stays true for the life of this
					// service instance, so later loads in it are reported as cancelled; an
					// expander left from an earlier expand also counts.
					if (!cancelled
							&& ((playlistStore == null) || !playlistStore.isCancelled())
							&& ((expander == null) || !expander
									.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								Intent bcastIntent = new Intent();
								bcastIntent.setAction(sLoadedAction);
								bcastIntent
										.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								bcastIntent = bcastIntent.putExtra(keyFileName,
										fileName);
								bcastIntent = bcastIntent.putExtra(
										keyPlaylistId, playlist.id);
								broadcastManager.sendBroadcast(bcastIntent);
							}
						} else {
							// The not-loaded broadcast carries the current status: STALE,
							// NOT_FOUND or ERROR_LOADING, or still LOADING when the loader
							// reported failure without throwing.
							Intent bcastIntent = new Intent();
							bcastIntent.setAction(sNotLoadedAction);
							bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							bcastIntent = bcastIntent.putExtra(keyStatus,
									status.name());
							bcastIntent = bcastIntent.putExtra(keyFileName,
									fileName);
							broadcastManager.sendBroadcast(bcastIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			} else if (sExpandAction.equals(action)) {
				Playlist result = null;
				setStatus(PlaylistStatus.EXPANDING);
				// With no current playlist, expansion ends in ERROR_EXPANDING and an error
				// broadcast with neither a file name nor an id.
				Playlist inputPlaylist = currentPlaylist;
				if (inputPlaylist != null) {
					String id = inputPlaylist.id;
					// Missing resource ID extras give 0, which getStringArray cannot resolve, so
					// it throws Resources.NotFoundException.
					int filesResId = intent.getIntExtra(keyFilesResId, 0);
					int titlesResId = intent.getIntExtra(keyTitlesResId, 0);
					int descriptionsResId = intent.getIntExtra(
							keyDescriptionsResId, 0);
					int trackTypesResId = intent.getIntExtra(
							keyTrackTypesResId, 0);
					String fileName = intent.getStringExtra(keyFileName);
					// Saving needs a non-empty name and a true extra; a null name still reads the
					// extra, and savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = ("".equals(fileName)) ? false
							: intent.getBooleanExtra(keySaveAfterExpanding,
									false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, inputPlaylist.id);
						return;
					} else {
						if (inputPlaylist != null) {
							Resources res = getResources();
							if (res != null) {
								expander = new Playlist.PlaylistExpander(
										inputPlaylist.id, inputPlaylist.name);
								if (expander != null) {
									String[] files = res
											.getStringArray(filesResId);
									String[] titles = res
											.getStringArray(titlesResId);
									String[] descriptions = res
											.getStringArray(descriptionsResId);
									String[] trackTypes = res
											.getStringArray(trackTypesResId);
									// The expanded playlist keeps the input's description,
									// image, author and created time.
									expander.description = inputPlaylist.description;
									expander.imageUri = inputPlaylist.imageUri;
									expander.author = inputPlaylist.author;
									expander.created = inputPlaylist.created;

									result = expander.expand(files, titles,
											descriptions, trackTypes).build();
								}
							}
						}
					}
					// A cancel that arrives while expand runs is only seen here, after build has
					// returned.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					} else {
						if (result != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService gets the expanded playlist before it replaces the
							// current playlist and before the broadcast is sent.
							AudioService.onPlaylistExpanded(result);
							if (result != null) {
								Intent bcastIntent = new Intent();
								bcastIntent.setAction(sExpandedAction);
								bcastIntent
										.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = result;
								bcastIntent = bcastIntent.putExtra(
										keyPlaylistId, result.id);
								broadcastManager.sendBroadcast(bcastIntent);
							}
							// Saving runs on the same worker call after the expanded broadcast,
							// moving the status from EXPANDED to SAVING and then to SAVED or
							// ERROR_SAVING.
							if (saveAfterExpanding) {
								savePlaylist(result, fileName);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, id);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (sSaveAction.equals(action)) {
				// A save writes whatever playlist is current at the moment the intent is handled.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist,
						intent.getStringExtra(keyFileName));
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// onStartCommand runs on the main thread as soon as the intent arrives, so a cancel
			// reaches the job already running instead of waiting in the queue behind it.
			if (sCancelAction.equals(action)) {
				cancelled = true;
				if (playlistStore != null) {
					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// The cancel intent is still handed to the superclass, which queues it, but
				// onHandleIntent has no branch for this action.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Every failure (null playlist, empty or null name, IOException) falls through to ERROR_SAVING
	 * and an error broadcast; only a successful write returns early.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if ((playlist != null) && (fileName != null) && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			// playlistStore re-used in case of onDestroy.
			playlistStore = new Playlist.PlaylistLoader(playlist);
			if (playlistStore == null) {
				return;
			}
			try {
				playlistStore.write(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				Intent bcastIntent = new Intent();
				bcastIntent.setAction(sSavedAction);
				bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				bcastIntent = bcastIntent.putExtra(keyFileName, fileName);
				broadcastManager.sendBroadcast(bcastIntent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	private void setStatus(PlaylistStatus newStatus) {
		// The field is updated first for in-process readers; commit writes synchronously, so
		// readStatus sees the new value as soon as this returns.
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(sPrefsName,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(statusPrefKey, newStatus.name()); // use valueOf to
																	// reconstruct
				editor.commit();
			}
		}
	}

	/**
	 * The status name tells receivers which stage failed; the file name and id are added only when
	 * they are known.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent bcastIntent = new Intent();
		bcastIntent.setAction(sErrorAction);
		bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		bcastIntent = bcastIntent.putExtra(keyStatus, status.name());
		if (fileName != null) {
			bcastIntent = bcastIntent.putExtra(keyFileName, fileName);
		}
		if (playlistId != null) {
			bcastIntent = bcastIntent.putExtra(keyPlaylistId, playlistId);
		}
		broadcastManager.sendBroadcast(bcastIntent);
	}
}
