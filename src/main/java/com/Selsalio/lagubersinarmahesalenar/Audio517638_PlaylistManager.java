/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each result as a local broadcast whose action begins with getActionPrefix(). Each
 * step records a PlaylistStatus in an instance field and in private SharedPreferences, so the
 * static isLoading, isSaving and isExpanding checks can query progress through any ContextWrapper.
 * A successful load or expand replaces the static loadedPlaylist and notifies AudioService, and a
 * later SAVE writes that playlist out. A CANCEL request is caught in onStartCommand on the main
 * thread, flags the loader and expander the worker is using, and stops the service.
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

/**
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio517638_PlaylistManager extends IntentService {
    /**
     * Request actions: CANCEL is handled in onStartCommand before queuing, and LOAD, EXPAND and
     * SAVE are handled on the worker thread in onHandleIntent.
     */
    private static final String ACTION_LOAD = "com.Marlo.lagubersinarmahesalenar.Audio517638.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.Marlo.lagubersinarmahesalenar.Audio517638.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.Marlo.lagubersinarmahesalenar.Audio517638.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.Marlo.lagubersinarmahesalenar.Audio517638.PlaylistManager.action.CANCEL";
    /**
     * Suffixes appended to getActionPrefix() to form the broadcast actions, so a successful load
     * is announced as the prefix followed by broadcast.PLAYLIST_LOADED.
     */
    private static final String BROADCAST_ACTION_PLAYLIST_LOADED = "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ACTION_PLAYLIST_SAVED = "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ACTION_ERROR = "broadcast.ERROR";
    private static final String EXTRA_FILENAME = "com.Marlo.lagubersinarmahesalenar.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS = "com.Marlo.lagubersinarmahesalenar.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.Marlo.lagubersinarmahesalenar.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.Marlo.lagubersinarmahesalenar.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.Marlo.lagubersinarmahesalenar.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.Marlo.lagubersinarmahesalenar.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.Marlo.lagubersinarmahesalenar.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.Marlo.lagubersinarmahesalenar.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.Marlo.lagubersinarmahesalenar.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Preferences file that holds the current status under PREF_STATUS as an enum name, written by
     * setStatus and read by readStatus.
     */
    private static final String PREFS_NAME = "com.Marlo.lagubersinarmahesalenar.Audio517638.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Static, so it outlives a single service instance and is shared with callers through
     * getLoadedPlaylist and setLoadedPlaylist; EXPAND starts from it and SAVE writes it.
     */
    private static Playlist loadedPlaylist;

    private LocalBroadcastManager broadcastManager;
    /**
     * Set on the main thread in onStartCommand and read on the worker thread, hence volatile; once
     * set it stays true for this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Replaced by each load or save and by each expand, so a CANCEL on the main thread reaches
     * whichever object the worker is currently using.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * In-memory copy of the last status written by setStatus; broadcastError and the not-loaded
     * broadcast take their EXTRA_STATUS from it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio517638_PlaylistManager() {
        // The name given to the IntentService worker thread.
        super("Audio517638_PlaylistManager");
    }

    /**
     * Also true while EXPANDING, because an expand may be followed by a save of the new playlist.
     */
    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Also true while EXPANDING, since an expand produces a new loaded playlist.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns UNKNOWN when the preferences are null or hold no status; otherwise converts the
     * stored name back to the enum.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences settings = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains(PREF_STATUS)) {
                status = PlaylistStatus.valueOf(settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist loadedPlaylist) {
        Audio517638_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a saved file of any age is
     * accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio517638_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Shared prefix for every broadcast action sent here, so a receiver must register for this
     * prefix plus the suffix.
     */
    public static String getActionPrefix() {
        return "com.Marlo.lagubersinarmahesalenar.Audio517638.PlaylistManager.";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this manager, so it must exist before the first intent is
        // handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is left running so a write in progress is not abandoned; a read
        // or write at any other status is marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isReading() || loader.isWriting()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        // The expander is cancelled regardless of status.
        if (expander != null) {
            if (expander.isRunning() || expander.isStarted()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is missing, the default of 86400000 ms, 24 hours, is the allowed
                // age; createLoadIntent always sets 0.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if ((filename != null) && !("".equals(filename))) {
                    final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
                    // The expander checked here can be left over from an earlier EXPAND handled by
                    // this same instance.
                    if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (loadedPlaylist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(getActionPrefix() + BROADCAST_ACTION_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Published before the broadcast is sent, so a receiver calling
                            // getLoadedPlaylist sees the new playlist.
                            Audio517638_PlaylistManager.loadedPlaylist = loadedPlaylist;
                            loadedIntent.putExtra(EXTRA_FILENAME, filename);
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                            broadcastManager.sendBroadcast(loadedIntent);
                        } else {
                            Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction(getActionPrefix() + BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status tells receivers why nothing loaded, e.g. STALE, NOT_FOUND
                            // or ERROR_LOADING, or LOADING if the read failed without an
                            // exception.
                            notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                            notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(notLoadedIntent);
                        }
                    }
                } else {
                    // A null or empty filename is rejected before any file access.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist oldPlaylist = getLoadedPlaylist();
                if (oldPlaylist != null) {
                    String oldPlaylistId = oldPlaylist.id;
                    Playlist newPlaylist = null;
                    int resFilesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int resTitlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int resDescriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int resTrackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, so with SAVE_AFTER_EXPANDING true
                    // savePlaylist is reached and reports ERROR_SAVING; an empty filename skips
                    // the save.
                    boolean saveAfterExpanding = !("".equals(filename));
                    saveAfterExpanding = saveAfterExpanding && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    } else {
                        if (oldPlaylist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // The expander keeps the old playlist's id, name, description,
                                // image, author and creation time, and gets its tracks from the
                                // four string-array resources named in the extras.
                                expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
                                if (expander != null) {
                                    String[] files = resources.getStringArray(resFilesId);
                                    String[] titles = resources.getStringArray(resTitlesId);
                                    String[] descriptions = resources.getStringArray(resDescriptionsId);
                                    String[] trackTypes = resources.getStringArray(resTrackTypesId);
                                    expander.description = oldPlaylist.description;
                                    expander.imageUri = oldPlaylist.imageUri;
                                    expander.author = oldPlaylist.author;
                                    expander.created = oldPlaylist.created;
                                    newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // A CANCEL on the main thread can cancel the expander while expand or build
                    // is running.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                    } else {
                        if (newPlaylist != null) {
                            // EXPANDED is recorded before any save, so with saveAfterExpanding the
                            // final stored status becomes SAVED or ERROR_SAVING.
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is told about the new playlist before the static field
                            // is replaced.
                            AudioService.onPlaylistExpanded(newPlaylist);
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(getActionPrefix() + BROADCAST_ACTION_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio517638_PlaylistManager.loadedPlaylist = newPlaylist;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcastManager.sendBroadcast(expandedIntent);
                            if (saveAfterExpanding) {
                                savePlaylist(newPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, oldPlaylistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever the static loadedPlaylist holds at this moment; if it is null,
                // savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is handled here on the main thread instead of in the queue, because the worker
        // may be busy with the very request being cancelled.
        if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Stopping the service leads to onDestroy, which cancels again using the same rules.
            stopSelf();
        }
        // The CANCEL intent is still passed on and queued, but no branch in onHandleIntent matches
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Order matters: the field is set first so broadcasts sent afterwards carry this status, and
     * commit writes synchronously, so readStatus sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        // Stored in the field before reading so a CANCEL can mark this loader while read is in
        // progress.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long startTime = System.currentTimeMillis();
                loader.read(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // A saved playlist older than the allowed age is not read.
                    long loadTime = startTime - loader.timestampMillis;
                    // Age is measured from when the read started: with start 1,000,000 and
                    // timestamp 900,000 the age is 100,000 ms, fresh under a 24-hour limit; a
                    // timestamp after the start gives a negative age, which also counts as STALE.
                    if ((maxAgeMillis > 0L) && ((loadTime < 0L) || (loadTime > maxAgeMillis))) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    playlist = loader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is notified here, before onHandleIntent publishes the playlist
                    // to the static field and broadcasts it.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {
                playlist = null;
                // A missing file is reported as NOT_FOUND rather than a load error, so callers can
                // tell the two cases apart.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                playlist = null;
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlistToSave, String filename) {
        boolean playlistBeingSaved = false;
        // Null playlist, null filename and empty filename all fall through to the ERROR_SAVING
        // path below.
        if ((playlistToSave != null) && (filename != null) && !("".equals(filename))) {
            playlistBeingSaved = true;
            setStatus(PlaylistStatus.SAVING);

            // This writer becomes the current loader, and because the status is SAVING, onDestroy
            // leaves it running.
            loader = new Playlist.PlaylistLoader(playlistToSave);
            if (loader == null) {
                playlistBeingSaved = false;
            }
            if (playlistBeingSaved) {
                try {
                    loader.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent savedIntent = new Intent();
                    savedIntent.setAction(getActionPrefix() + BROADCAST_ACTION_PLAYLIST_SAVED);
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(savedIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    playlistBeingSaved = false;
                }
            }
        }
        // Reached for rejected input and for a failed write; both end as ERROR_SAVING with the
        // filename in the error broadcast.
        if (!playlistBeingSaved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void broadcastError(String filename, String oldPlaylistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(getActionPrefix() + BROADCAST_ACTION_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is read from the field, so every caller sets the matching error or cancel
        // status before calling this.
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (oldPlaylistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, oldPlaylistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }
}
