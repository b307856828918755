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
 * An {@link IntentService} subclass for managing playlist operations in
 * a background worker thread. This service loads, saves, or
 * expands a playlist.
 */
public class Audio517633_PlaylistManager extends IntentService {
    
    /**
     * Since the PlaylistManager service runs in a separate thread,
     * status is mostly managed by broadcasting public Intent's.
     * See onHandleIntent().
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Written on the main thread by onStartCommand and read on the worker thread by
     * onHandleIntent, so it must stay volatile.
     */
    private volatile boolean cancelled;
    
    /**
     * Replaced by each load and save on the worker thread, and read from onDestroy and
     * onStartCommand on the main thread.
     */
    private volatile Playlist.PlaylistLoader fileHandler;
    
    // The currently expanding playlist, if any.
    private volatile Playlist.PlaylistExpander expander;
    
    // The broadcast manager.
    private LocalBroadcastManager broadcaster;
    
    // The playlist shared with this Service's clients.
    private static Playlist sharedPlaylist;
    
    /**
     * Every action, extra and preference name is built from this, so changing it renames the
     * preference file and older stored status is no longer found.
     */
    private static final String PACKAGE_NAME = "com.example.lagubersinarmahesalenar";
    private static final String APP_ID = PACKAGE_NAME + ".Audio517633";
    
    // Used when a load Intent carries no maximum age (one day).
    private static final long DEFAULT_MAX_STALENESS_MILLIS = 86400000L;
    
    /* Preference keys. */
    private static final String PLAYLIST_MANAGER_SHARED_PREF =
            APP_ID + ".PlaylistManager";
    /**
     * Holds PlaylistStatus.name(); readStatus parses it back with valueOf.
     */
    private static final String STATUS_PREF_KEY = "STATUS";
    
    /* Public API for Activities. */
    
    public static final String ACTION_PREFIX =
            APP_ID + ".PlaylistManager.";
    
    // Actions sent to the Service.
    public static final String ACTION_LOAD =
            ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND =
            ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE =
            ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL =
            ACTION_PREFIX + "action.CANCEL";
    
    // Broadcast actions sent to interested Activities.
    public static final String BROADCAST_ACTION_PREFIX =
            ACTION_PREFIX + "broadcast.";
    public static final String PLAYLIST_LOADED_BROADCAST_ACTION =
            BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
    public static final String PLAYLIST_NOT_LOADED_BROADCAST_ACTION =
            BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_EXPANDED_BROADCAST_ACTION =
            BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
    public static final String PLAYLIST_SAVED_BROADCAST_ACTION =
            BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
    public static final String ERROR_BROADCAST_ACTION =
            BROADCAST_ACTION_PREFIX + "ERROR";
    
    // Extras that can be passed to or retrieved from an Intent.
    public static final String EXTRA_PREFIX =
            PACKAGE_NAME + ".PlaylistManager." + "extra.";
    public static final String PLAYLIST_ID_EXTRA =
            EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String FILENAME_EXTRA =
            EXTRA_PREFIX + "FILENAME";
    public static final String STATUS_EXTRA =
            EXTRA_PREFIX + "STATUS";
    /**
     * A long in milliseconds. Zero or a negative value turns off the expiry check in loadPlaylist.
     */
    public static final String MAX_AGE_EXTRA =
            EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String FILES_RES_ID_EXTRA =
            EXTRA_PREFIX + "FILES_RES_ID";
    public static final String TITLES_RES_ID_EXTRA =
            EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String DESCRIPTIONS_RES_ID_EXTRA =
            EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String TRACK_TYPES_RES_ID_EXTRA =
            EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    /**
     * Ignored when FILENAME_EXTRA is the empty string.
     */
    public static final String SAVE_AFTER_EXPANDING_EXTRA =
            EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    
    /**
     * Creates an IntentService.  Invoked by your subclass's constructor.
     */
    public Audio517633_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio517633_PlaylistManager");
    }
    
    /**
     * Convenience method for building an Intent to load a playlist.
     * @param userContext The Context of the Activity creating the Intent.
     * @param filename The filename of the playlist to load.
     * @return an Intent to pass to startService().
     */
    static Intent createLoadIntent(Context userContext, String filename) {
        // The explicit component sends the Intent only to this service, whatever other apps
        // declare for ACTION_LOAD.
        Intent loadIntent = new Intent(ACTION_LOAD,
                null, userContext, Audio517633_PlaylistManager.class);
        loadIntent.putExtra(FILENAME_EXTRA, filename);
        loadIntent.putExtra(MAX_AGE_EXTRA, 0L); // 0L causes playlist not to expire.
        return loadIntent;
    }
    
    /**
     * Synchronously loads a playlist from a file.
     * @param filename
     * @param maxAgeMillis
     * @return A Playlist, or null if it is stale or could not be loaded.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        
        // Kept in the field, not a local, so onStartCommand and onDestroy can mark a running load
        // as cancelled.
        fileHandler = new Playlist.PlaylistLoader();
        if (fileHandler != null) {
            // This performs the load in the current thread, which is ok because we're not
            // on the UI thread.
            try {
                // Read before the load, so time spent loading is not counted in the playlist's
                // age.
                long currentTime = System.currentTimeMillis();
                fileHandler.read(this, filename);
                
                // If either cancel flag is set, no status is written and null is returned. Status
                // stays LOADING until onHandleIntent sets CANCELLED_LOADING.
                if (!fileHandler.isCancelled() && !fileHandler.hasFailed()) {
                    // Example: with the default limit of 86400000 ms and a file modified two days
                    // ago, the age is 172800000 ms, so the playlist is STALE. A negative age
                    // (lastModified after currentTime) is also treated as stale.
                    long playlistAge = currentTime - fileHandler.timestampMillis;
                    
                    // Check for playlist expiration.
                    if (maxAgeMillis > 0 &&
                            (playlistAge < 0 || playlistAge > maxAgeMillis)) {
                        // No playlist is returned. The caller then broadcasts NOT_LOADED with
                        // STATUS_EXTRA set to STALE.
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = fileHandler.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        
                        // Hand the loaded playlist to the AudioService.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                
            } catch (FileNotFoundException e) {
                // Must come before the IOException clause, because FileNotFoundException is a
                // subclass of IOException.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    
    /**
     * Reads the persisted status, not the field, so callers need no reference to a running
     * service.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        
        SharedPreferences playlistManagerPreferences =
                cw.getSharedPreferences(PLAYLIST_MANAGER_SHARED_PREF, Context.MODE_PRIVATE);
        
        if ((playlistManagerPreferences != null) && playlistManagerPreferences.contains(STATUS_PREF_KEY)) {
            // valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
            // name. setStatus only ever stores name() values.
            status = PlaylistStatus.valueOf(playlistManagerPreferences.getString(STATUS_PREF_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    
    /**
     * Returns the prefix shared by this service's actions.
     *
     * @return ACTION_PREFIX
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
    
    /**
     * Sets the Playlist.
     * @param playlist
     */
    static void setPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }
    
    /**
     * Saves a playlist to a file and broadcasts the result.
     * @param playlist
     * @param filename
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Null and empty filenames are both rejected. With a null filename the error broadcast
        // carries no FILENAME_EXTRA.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;   
        }
        
        setStatus(PlaylistStatus.SAVING);
        
        fileHandler = new Playlist.PlaylistLoader(playlist);
        if (fileHandler == null) {
            return;
        }
        
        try {
            // This writes to the file in the current worker thread.
            fileHandler.write(this, filename);
            // SAVED is set and broadcast only if save returns without throwing.
            setStatus(PlaylistStatus.SAVED);
            
            Intent playlistSavedIntent = new Intent();
            playlistSavedIntent.setAction(PLAYLIST_SAVED_BROADCAST_ACTION);
            playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Associate the result with its corresponding request.
            playlistSavedIntent.putExtra(FILENAME_EXTRA, filename);
            broadcaster.sendBroadcast(playlistSavedIntent);
            
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
    
    /**
     * Sets the Playlistmanager status and stores it in the {@link SharedPreferences}. This
     * allows clients to query the service for its current status.
     *
     * @param playlistStatus
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        // Mode 0 is Context.MODE_PRIVATE.
        this.status = playlistStatus;
        
        // Save the status to shared preferences.
        SharedPreferences playlistManagerPreferences =
                getSharedPreferences(PLAYLIST_MANAGER_SHARED_PREF, Context.MODE_PRIVATE);
        
        if (playlistManagerPreferences != null) {
            SharedPreferences.Editor prefEditor = playlistManagerPreferences.edit();
            if (prefEditor != null) {
                prefEditor.putString(STATUS_PREF_KEY, playlistStatus.name());
                // commit() writes synchronously, so readStatus sees the new value as soon as
                // setStatus returns.
                prefEditor.commit();
            }
        }
    }
    
    /**
     * Sends a detailed error message with the specified filename and playlistId as extras.
     * @param filename
     * @param playlistId
     */
    private void broadcastError(String filename, String playlistId) {
        
        Intent errorIntent = new Intent();
        errorIntent.setAction(ERROR_BROADCAST_ACTION);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        
        // Associate the result with its corresponding request.
        errorIntent.putExtra(STATUS_EXTRA, status.name());
        
        if (filename != null) {
            errorIntent.putExtra(FILENAME_EXTRA, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
        }
        broadcaster.sendBroadcast(errorIntent);
    }
    
    /**
     * Returns the current playlist.
     *
     * @return The shared Playlist.
     */
    static Playlist getPlaylist() {
        return sharedPlaylist;
    }
    
    /**
     * Is a playlist currently expanding?
     *
     * @return true if the PlaylistManager's status is EXPANDING.
     */
    static boolean isExpanding(ContextWrapper cw) {
        return readStatus(cw) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Is the PlaylistManager currently loading or expanding a playlist?
     * @return true if the PlaylistManager's status is LOADING or EXPANDING.
     */
    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    
    /**
     * Is the PlaylistManager currently saving or expanding a playlist?
     * @return true if the PlaylistManager's status is SAVING or EXPANDING.
     */
    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    
    /* Service implementation. */
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this, so nothing may broadcast before onCreate has run.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        
        // Don't cancel the save operation.
        if (status != PlaylistStatus.SAVING && fileHandler != null &&
                (fileHandler.isReading() || fileHandler.isWriting())) {
            fileHandler.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isStarted() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }
    
    /**
     * Handles actions when receiving Intents sent by Activities by invoking
     * startService(Intent). Intents are queued on a worker thread and
     * handled in the order received.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService can pass null when the service is restarted after its process was killed.
        if (intent == null)
            return;
        
        final String action = intent.getAction();
        Playlist result = null;
        
        // Load the playlist synchronously.
        if (ACTION_LOAD.equals(action)) {
            
            setStatus(PlaylistStatus.LOADING);
            
            String filename = intent.getStringExtra(FILENAME_EXTRA);
            // A missing extra means one day. createLoadIntent always sends 0, so its loads never
            // expire.
            long maxStalenessMillis = intent.getLongExtra(MAX_AGE_EXTRA,
                    DEFAULT_MAX_STALENESS_MILLIS);
            
            // The filename can't be empty or null.
            boolean loadOK = true;
            if (filename == null || "".equals(filename)) {
                loadOK = false;
            }
            if (!loadOK) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            
            result = loadPlaylist(filename, maxStalenessMillis);
            
            // Indicate _LOADED or _NOT_LOADED accordingly.
            if (!cancelled && (fileHandler == null || !fileHandler.isCancelled())
                    && (expander == null || !expander.isCancelled())) {
                
                if (result != null) {
                    if (result != null) {
                        Intent playistLoadedIntent = new Intent();
                        playistLoadedIntent.setAction(PLAYLIST_LOADED_BROADCAST_ACTION);
                        playistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Associate the result with its corresponding request.
                        sharedPlaylist = result;
                        playistLoadedIntent.putExtra(FILENAME_EXTRA, filename);
                        playistLoadedIntent.putExtra(PLAYLIST_ID_EXTRA, result.id);
                        broadcaster.sendBroadcast(playistLoadedIntent);
                    }
                } else {
                    Intent playistNotLoadedIntent = new Intent();
                    playistNotLoadedIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST_ACTION);
                    playistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Associate the result with its corresponding request.
                    playistNotLoadedIntent.putExtra(STATUS_EXTRA, status.name());
                    playistNotLoadedIntent.putExtra(FILENAME_EXTRA, filename);
                    broadcaster.sendBroadcast(playistNotLoadedIntent);
                }
            } else {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            }
            
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            
            // Expand the shared playlist.
            Playlist playlist = sharedPlaylist;
            
            if (playlist != null) {
                String playlistId = playlist.id;
                
                // A missing id defaults to 0. Resources.getStringArray(0) throws
                // NotFoundException, so callers must supply all four ids.
                int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
                int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
                int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
                int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
                String filename = intent.getStringExtra(FILENAME_EXTRA);
                boolean saveAfterExpanding = false;
                // A null filename passes this check. savePlaylist then rejects it with
                // ERROR_SAVING.
                if (!"".equals(filename)) {
                    saveAfterExpanding = intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);
                }
                
                // Don't expand after a cancel request.
                boolean expandOK = true;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    result = null;
                    expandOK = false;
                    return;
                } else if (playlist == null) {
                    expandOK = false;
                }
                
                if (expandOK && playlist != null) {
                    expandOK = true;
                    
                    Resources appResources = getResources();
                    if (appResources == null) {
                        expandOK = false;
                        
                    } else {
                        // A new expander is made for each request and stored in the field, so a
                        // cancel can reach it while it runs.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (expander == null) {
                            expandOK = false;
                        }
                    }
                    if (expandOK) {
                        // Load the track data from the resources and expand the playlist.
                        String[] filenames = appResources.getStringArray(filesResId);
                        String[] titles = appResources.getStringArray(titlesResId);
                        String[] descriptions = appResources.getStringArray(descriptionsResId);
                        String[] trackTypes = appResources.getStringArray(trackTypesResId);
                        
                        // The expander takes only id and name, so the other metadata is copied
                        // over from the source playlist.
                        expander.imageUri = playlist.imageUri;
                        expander.description = playlist.description;
                        expander.author = playlist.author;
                        expander.created = playlist.created;
                        result = expander.expand(filenames, titles,
                                descriptions, trackTypes).build();
                    }
                    
                }
                // Stop if the expander was cancelled.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                
                // Indicate _EXPANDED or _ERROR accordingly.
                if (result != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    
                    // Hand the playlist to the AudioService.
                    AudioService.onPlaylistExpanded(result);
                    
                    if (result != null) {
                        Intent playistExpandedIntent = new Intent();
                        playistExpandedIntent.setAction(PLAYLIST_EXPANDED_BROADCAST_ACTION);
                        playistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Associate the result with its corresponding request.
                        sharedPlaylist = result;
                        playistExpandedIntent.putExtra(PLAYLIST_ID_EXTRA, result.id);
                        broadcaster.sendBroadcast(playistExpandedIntent);
                    }
                    
                    // Runs after the EXPANDED broadcast, so status then goes to SAVING and ends as
                    // SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(result, filename);
                    }
                    
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
            
        } else if (ACTION_SAVE.equals(action)) {
            
            // If sharedPlaylist is null, savePlaylist replaces this with ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            
            Playlist playlist = sharedPlaylist;
            String filename = intent.getStringExtra(FILENAME_EXTRA);
            
            savePlaylist(playlist, filename);
            
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand().
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread while the worker may still be busy. A queued CANCEL Intent would
        // reach onHandleIntent only after the current job, so the flags are set here.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (fileHandler != null) {
                fileHandler.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Stop the service immediately.
            stopSelf();
        }
        // The super call still queues the CANCEL Intent, and onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
    
}
