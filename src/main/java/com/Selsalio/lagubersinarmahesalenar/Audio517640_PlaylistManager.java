/*
 * An IntentService that loads a playlist from a file, expands the held playlist with track data
 * from string-array resources, saves it to a file, and cancels work in progress. onHandleIntent
 * runs on the worker thread and dispatches on the intent action. Each branch records a
 * PlaylistStatus through setStatus, which keeps it in a volatile field and also commits it to
 * private SharedPreferences, so the static helpers can read it from any context. The static
 * currentPlaylist links the actions: load and expand replace it, while expand and save read it.
 * Results go out as local broadcasts, and cancel requests are handled in onStartCommand on the
 * main thread.
 */
package com.Selsalio.lagubersinarmahesalenar;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio517640_PlaylistManager extends IntentService {
    // Current status of the service
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set only by onStartCommand on a CANCEL intent and never cleared in this class, so any LOAD
     * or EXPAND handled afterwards by this instance reports cancellation.
     */
    private volatile boolean cancelled;

    // Playlist loader
    private volatile Playlist.PlaylistLoader loader;

    // Playlist currently held by the service
    private static Playlist currentPlaylist;

    // Local broadcaster
    private android.support.v4.content.LocalBroadcastManager broadcaster;

	// Playlist expander
	private volatile Playlist.PlaylistExpander expander;

    // Shared preferences name
    private static final String pref = "com.example.songapp.Audio517640.PlaylistManager";

    /**
     * BROADCAST_PREFIX holds the same string, and getActionPrefix returns it so callers can build
     * matching action names.
     */
    private static final String ACTION_PREFIX = "com.Arlen.lagubersinarmahesalenar.Audio517640.PlaylistManager.";

    // Incoming intent actions
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    /**
     * Key under which setStatus stores the enum name and getStatus reads it back.
     */
    private static final String STATUS = "STATUS";

    // Incoming intent extras
	private static final String EXTRA_PREFIX = "com.Arlen.lagubersinarmahesalenar.PlaylistManager.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    // Outgoing broadcast actions
    private static final String BROADCAST_PREFIX = "com.Arlen.lagubersinarmahesalenar.Audio517640.PlaylistManager.";
	private static final String BROADCAST_LOADED = BROADCAST_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_NOT_LOADED = BROADCAST_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_EXPANDED = BROADCAST_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_SAVED = BROADCAST_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "broadcast.ERROR";

    /**
     * One day: 24 × 60 × 60 × 1000 = 86,400,000 ms. It applies only when a LOAD intent carries no
     * max-age extra.
     */
    private static final long DEFAULT_MAX_AGE = 24 * 60 * 60 * 1000L;

    // Outgoing broadcast extras
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    // Constructor
    public Audio517640_PlaylistManager() {
        super(Audio517640_PlaylistManager.class.getSimpleName());
    }

    /**
     * Sets max age to 0, which loadPlaylist treats as no limit because its age check needs maxAge
     * > 0. A load built here therefore never ends STALE.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio517640_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Keeps the loader in this.loader so onStartCommand and onDestroy can cancel it mid-read. If
     * the loader is cancelled or failed, it returns null without changing status, so the status
     * stays as the caller set it (LOADING).
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        PlaylistStatus error;
        Playlist playlist = null;
        // Load playlist from file
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader == null) {
            return playlist;
        }
        try {
            // Taken before the read, so the age is measured from when loading began.
            long now = System.currentTimeMillis();
            this.loader.read(this, filename);
            if (this.loader.isCancelled() || this.loader.hasFailed()) {
                return playlist;
            }
            long age = now - this.loader.timestampMillis;
            // Example: with maxAge 86,400,000, a timestamp 90,000,000 ms before now gives an age
            // over the limit, so the result is STALE and null. A timestamp in the future gives a
            // negative age and is also treated as stale.
            if (maxAge > 0 && (age < 0 || age > maxAge)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            playlist = this.loader.createPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService hears of the playlist before the caller stores it in currentPlaylist
            // and broadcasts it.
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
        } catch (FileNotFoundException e) {
            error = PlaylistStatus.NOT_FOUND;
        } catch (IOException e) {
            e.printStackTrace();
            error = PlaylistStatus.ERROR_LOADING;
        }
        setStatus(error);
        return playlist;
    }

    // Gets the stored status
    static PlaylistStatus getStatus(ContextWrapper context) {
    	// Returns UNKNOWN when nothing is stored. valueOf throws IllegalArgumentException if the
    	// stored string matches no enum name.
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(pref, Context.MODE_PRIVATE);
		if (prefs == null) {
			return status;
		}
		if (prefs.contains(STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
    }

    // Sets the playlist
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }

    // Prefix shared by the service's actions and broadcasts
    public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }

    /**
     * EXPANDING counts as loading here. isSaving counts it too, so during an expansion isLoading,
     * isExpanding and isSaving all return true.
     */
    static boolean isLoading(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
    	return getStatus(context) == PlaylistStatus.EXPANDING;
    }

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

    /**
     * A null playlist or a null or empty filename skips the write and ends in ERROR_SAVING with an
     * error broadcast. An IOException reaches the same ending. Only a successful write returns
     * early with SAVED.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	// Save the playlist to the given file
    	if (playlist != null && filename != null && !"".equals(filename)) {
    		setStatus(PlaylistStatus.SAVING);
    		this.loader = new Playlist.PlaylistLoader(playlist);
    	    if (this.loader == null) {
    	    	return;
    	    }
    	    try {
				this.loader.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				// Broadcast that the playlist was saved
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(broadcastIntent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
    	}
    	setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

    /**
     * The field is updated first, so broadcastError sees the new status even if preferences are
     * unavailable. commit writes synchronously, so a receiver that calls getStatus after the
     * following broadcast reads the new value.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	SharedPreferences prefs = getSharedPreferences(pref, Context.MODE_PRIVATE);
    	if (prefs == null) {
    		return;
    	}
    	SharedPreferences.Editor editor = prefs.edit();
    	if (editor == null) {
    		return;
    	}
    	editor.putString(STATUS, status.name());
    	editor.commit();
   }

    private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status serves as the error reason, which is why every caller sets the status
		// before calling this.
		broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here, before any intent is handled. All broadcasts from this service use this
        // local, in-process manager.
        this.broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
    	// While status is SAVING, an active loader is not marked cancelled here.
    	if (this.status != PlaylistStatus.SAVING && this.loader != null &&
				(this.loader.isReading() || this.loader.isWriting())) {
			this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (this.expander != null && (this.expander.isRunning() || this.expander.isStarted())) {
			this.expander.cancel();
		}
    	super.onDestroy();
    }

	@Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
        	setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE);
        	if (filename == null || "".equals(filename)) {
        		setStatus(PlaylistStatus.ERROR_LOADING);
        		broadcastError(filename, null);
                return;
        	}
        	// Because this.loader is replaced inside loadPlaylist, the check below looks at the
        	// loader just used.
        	Playlist newPlaylist = loadPlaylist(filename, maxAge);
    		// Cancellation is checked even after a successful load, and a cancel wins over the
    		// loaded result.
    		if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
    			setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
    			return;
    		}
        	if (newPlaylist != null) {
		    	if (newPlaylist != null) {
		    		Intent broadcastIntent = new Intent();
		    		broadcastIntent.setAction(BROADCAST_LOADED);
		    		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    		currentPlaylist = newPlaylist;
		    		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		    		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
		    		broadcaster.sendBroadcast(broadcastIntent);
		    	}
		    	return;
        	}
    		// Reached without cancellation. The status sent is then STALE, NOT_FOUND,
    		// ERROR_LOADING, or LOADING if the loader failed.
    		Intent broadcastIntent = new Intent();
    		broadcastIntent.setAction(BROADCAST_NOT_LOADED);
    		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    		broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
   			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
       		broadcaster.sendBroadcast(broadcastIntent);
	    } else if (ACTION_EXPAND.equals(action)) {
	    	// Expansion needs currentPlaylist, set by an earlier load, an earlier expand or
	    	// setCurrentPlaylist.
	    	setStatus(PlaylistStatus.EXPANDING);
			String rootId = null;
            Playlist rootPlaylist = currentPlaylist;
			if (rootPlaylist != null) {
				rootId = rootPlaylist.id;
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
            Playlist newPlaylist = null;
	        // All four resource ids default to 0 when the extra is missing, and each one is passed
	        // to getStringArray.
	        int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	        int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	        int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	        int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	        String filename = intent.getStringExtra(EXTRA_FILENAME);
	        // A missing filename is null, and !"".equals(null) is true. So with the flag set,
	        // savePlaylist receives null and reports ERROR_SAVING after a successful expansion.
	        boolean saveAfterExpanding = !"".equals(filename) &&
	        		intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	        if (this.cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, rootPlaylist.id);
				return;
	        } else if (rootPlaylist != null) {
	        	Resources resources = getResources();
	        	if (resources != null) {
	        		// The expanded playlist keeps the root's id, name, description, image, author and
	        		// created time.
	        		this.expander = new Playlist.PlaylistExpander(rootPlaylist.id, rootPlaylist.name);
	        		if (this.expander != null) {
		        		String[] files = resources.getStringArray(filesResId);
		        		String[] titles = resources.getStringArray(titlesResId);
		        		String[] descriptions = resources.getStringArray(descriptionsResId);
		        		String[] trackTypes = resources.getStringArray(trackTypesResId);
	                    this.expander.description = rootPlaylist.description;
	                    this.expander.imageUri = rootPlaylist.imageUri;
	                    this.expander.author = rootPlaylist.author;
	                    this.expander.created = rootPlaylist.created;
		        		newPlaylist = this.expander.expand(files, titles, descriptions, trackTypes).build();
	        		}
	        	}
	        }
	        // Checked after expand returns: a cancel requested meanwhile discards any built
	        // playlist.
	        if (this.expander != null && this.expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, rootId);
    			return;
			}
	        if (newPlaylist != null) {
	        	// After EXPANDED, an optional save moves the status on to SAVING, then to SAVED or
	        	// ERROR_SAVING.
	        	setStatus(PlaylistStatus.EXPANDED);
            	// AudioService receives the expanded playlist, not the root one.
            	AudioService.onPlaylistExpanded(newPlaylist);
	        	if (newPlaylist != null) {
		    		Intent broadcastIntent = new Intent();
		    		broadcastIntent.setAction(BROADCAST_EXPANDED);
		    		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    		currentPlaylist = newPlaylist;
		    		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
		    		broadcaster.sendBroadcast(broadcastIntent);
	        	}
		        if (saveAfterExpanding) {
		        	savePlaylist(newPlaylist, filename);
		        }
	        } else {
	        	setStatus(PlaylistStatus.ERROR_EXPANDING);
	        	broadcastError(null, rootId);
	        }
	    } else if (ACTION_SAVE.equals(action)) {
	    	// savePlaylist sets SAVING again itself. It writes currentPlaylist, so saving needs an
	    	// earlier load, expand or setCurrentPlaylist.
	    	setStatus(PlaylistStatus.SAVING);
	    	savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
	    } else if (ACTION_CANCEL.equals(action)) {
	    	// Cancellation is handled in onStartCommand
	    }
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread while onHandleIntent may be busy on the worker thread, so
		// setting these flags lets the running load or expand notice the cancel. The CANCEL intent
		// is still queued by the super call, and onHandleIntent then ignores it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
		    this.cancelled = true;
		    if (this.loader != null) {
		        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
		    if (this.expander != null) {
		        this.expander.cancel();
            }
		    stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
