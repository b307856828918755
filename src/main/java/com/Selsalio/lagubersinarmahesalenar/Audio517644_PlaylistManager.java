/*
 * Loads, expands and saves playlists in a background IntentService, which handles one request at a
 * time on its worker thread and reports each outcome as a local broadcast. Each step sets a status
 * that is kept in a volatile field and also committed to private SharedPreferences, so other
 * components can query it through readStatus and the is… helpers. The playlist that was loaded or
 * expanded is held in a static field shared by every instance; expand and save read it, so one of
 * them needs a successful load or a setCurrentPlaylist call first. Cancellation arrives through
 * onStartCommand on the main thread, which raises a flag and signals the current loader or
 * expander while the worker thread may still be running.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio517644_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives any one service instance. It is replaced only after a successful load
     * or expand, and expand and save read it.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Written on the worker thread and read in onDestroy on the main thread, hence volatile.
     * broadcastError and the not-loaded broadcast send its name, so setStatus must run before
     * those broadcasts are built.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set in onCreate, which runs before any onHandleIntent call; every result and error broadcast
     * goes through it.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Only ACTION_CANCEL sets this, and nothing in this class sets it back to false, so it stays
     * true for the rest of this instance's life.
     */
    private volatile boolean cancelled;
    /**
     * Kept in fields so the main thread can cancel the work in progress. loader is replaced for
     * both reads and writes, and expander is left set after an expand.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    public Audio517644_PlaylistManager() {
        super("Audio517644_PlaylistManager");
    }

    /**
     * getActionPrefix is a static method, so it can be called while these static fields are
     * initialised. Actions use the prefix with the Audio517644 segment, while the extras below are
     * spelled out with a different prefix.
     */
    static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    static final String EXTRA_FILENAME = "com.Selsalio.lagubersinarmahesalenar.PlaylistManager.extra.FILENAME";
    static final String EXTRA_PLAYLIST_ID = "com.Selsalio.lagubersinarmahesalenar.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * A value of 0 or less turns off the staleness check in loadPlaylist; onHandleIntent uses one
     * day when the extra is missing.
     */
    static final String EXTRA_MAX_AGE_MILLISECS = "com.Selsalio.lagubersinarmahesalenar.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * These must be the IDs of string-array resources; expand passes them straight to
     * Resources.getStringArray.
     */
    static final String EXTRA_FILES_RES_ID = "com.Selsalio.lagubersinarmahesalenar.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.Selsalio.lagubersinarmahesalenar.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.Selsalio.lagubersinarmahesalenar.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.Selsalio.lagubersinarmahesalenar.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.Selsalio.lagubersinarmahesalenar.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    static final String EXTRA_STATUS = "com.Selsalio.lagubersinarmahesalenar.PlaylistManager.extra.STATUS";

    /**
     * readStatus opens the same preferences file and key, which is how callers see the status this
     * service writes.
     */
    private static final String PREFS_NAME = "com.example.audioplayer.Audio517644.PlaylistManager";
    private static final String PREF_KEY_STATUS = "STATUS";

    public static String getActionPrefix() {
        return "com.Selsalio.lagubersinarmahesalenar.Audio517644.PlaylistManager.";
    }



    /**
     * Builds an explicit ACTION_LOAD intent for this service. The max age is set to 0, so a
     * playlist loaded through this intent is accepted whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {

        Intent intentLoadService = new Intent(
                Audio517644_PlaylistManager.ACTION_LOAD,
                null,
                context,
                Audio517644_PlaylistManager.class);

        intentLoadService.putExtra(
                Audio517644_PlaylistManager.EXTRA_FILENAME,
                filename);

        intentLoadService.putExtra(
                Audio517644_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0l);

        return intentLoadService;
    }

    /**
     * Returns a playlist only if the read is neither cancelled nor failed and its age is within
     * the limit. Otherwise it returns null and sets STALE, NOT_FOUND or ERROR_LOADING, or leaves
     * the status unchanged after a cancel or failure. Example: with maxAgeMillis 86400000 and a
     * file stamped 90000000 ms before now, the age is over the limit, so the result is STALE and
     * null.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist importedPlaylist = null;

        // Stored in the field before reading so onStartCommand can mark it cancelled mid-read.
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {

            try {
                // now is taken before the read, so the time spent reading does not count toward
                // the age.
                long now = System.currentTimeMillis();

                loader.read(this, filename);

                if (loader.isCancelled() || loader.hasFailed()) {
                    //We probably stopped before completing...
                } else {

                    long ageMillis = now - loader.timestampMillis;

                    // A timestamp in the future gives a negative age, which counts as stale when a
                    // limit is set.
                    if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                        //Older than maxAgeMillis
                        setStatus(PlaylistStatus.STALE);
                    } else {

                        // FRESH is set and AudioService is told before onHandleIntent sends its
                        // broadcast.
                        importedPlaylist =
                                loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        //Inform the service of the new playlist
                        AudioService.onPlaylistLoaded(importedPlaylist);
                    }
                }

            } catch (FileNotFoundException e) {
                //If the file wasn't found, report as such.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e1) {
                e1.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return importedPlaylist;
    }




    /**
     * Runs on the IntentService worker thread. Each action sets a starting status, does its work
     * and ends with a final status plus a broadcast.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Committed first so isLoadingOrExpanding reports true while the file is read.
                setStatus(PlaylistStatus.LOADING);
                final String intentFileName = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                // A missing or empty name is rejected before any read. With a null name the error
                // broadcast carries no filename extra, because broadcastError skips null.
                if (intentFileName == null || "".equals(intentFileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(intentFileName, null);
                } else {

                    Playlist playlist = loadPlaylist(intentFileName, maxAgeMillis);


                    // Checked after loading, so a cancel wins even when a playlist came back. The
                    // expander check picks up any expander left from an earlier expand on this
                    // instance.
                    if (cancelled ||
                            (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(intentFileName, null);
                    } else if (playlist == null) {
                        Intent playlistNotLoaded = new Intent();
                        playlistNotLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        playlistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                        playlistNotLoaded.putExtra(EXTRA_STATUS, status.name());
                        playlistNotLoaded.putExtra(EXTRA_FILENAME, intentFileName);

                        broadcastManager.sendBroadcast(playlistNotLoaded);
                    } else if (playlist != null) {

                        Intent playlistLoadedIntent = new Intent();
                        playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced before the broadcast, so receivers that call getCurrentPlaylist
                        // see the new playlist.
                        currentPlaylist = playlist;
                        playlistLoadedIntent.putExtra(EXTRA_FILENAME, intentFileName);
                        playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(playlistLoadedIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion works on the shared current playlist; when there is none, the outer
                // else reports ERROR_EXPANDING with no filename or id.
                Playlist playlist = currentPlaylist;
                Playlist expandedPlaylist = null;


                if (playlist != null) {
                    // All four IDs default to 0, and Resources.getStringArray throws
                    // Resources.NotFoundException for an ID that is not found, so callers need to
                    // supply real array IDs.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String saveExpandedPlaylistToFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs a filename other than "" and the boolean extra set to true. A
                    // null filename passes this test, but savePlaylist then rejects it and reports
                    // ERROR_SAVING.
                    boolean saveExpandedFile = !("".equals(saveExpandedPlaylistToFilename));
                    saveExpandedFile &= intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Checked before any resources are read; the return skips the expansion and
                    // the later checks.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {

                        Resources resources = getResources();

                        if (resources != null) {
                            // Stored in the field before expand runs so onStartCommand and
                            // onDestroy can cancel it. Id and name come from the current playlist.
                            expander = new Playlist.PlaylistExpander(
                                    playlist.id,
                                    playlist.name
                            );

                            if (expander != null) {

                                String[] fileNames = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // Copies the remaining metadata so the expanded playlist keeps the
                                // original description, image, author and creation time.
                                expander.description = playlist.description;
                                expander.imageUri = playlist.imageUri;
                                expander.author = playlist.author;
                                expander.created = playlist.created;

                                expandedPlaylist =
                                        expander.expand(fileNames, titles, descriptions, trackTypes).
                                                build();
                            }
                        }
                    }

                    // A cancel during expansion takes priority over any result expand returned.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService is told before the expanded playlist becomes current and
                        // before the broadcast goes out.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            Intent expandedPlaylistIntent = new Intent();
                            expandedPlaylistIntent.setAction((BROADCAST_PLAYLIST_EXPANDED));
                            expandedPlaylistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // From here on, a later save or expand works on the expanded playlist.
                            currentPlaylist = expandedPlaylist;
                            expandedPlaylistIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(expandedPlaylistIntent);
                        }

                        // Runs after the EXPANDED broadcast, so the status then moves on to SAVING
                        // and ends as SAVED or ERROR_SAVING.
                        if (saveExpandedFile) {
                            savePlaylist(expandedPlaylist, saveExpandedPlaylistToFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlist.id);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is current; savePlaylist reports ERROR_SAVING if none is
                // set or the filename is missing.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = getCurrentPlaylist();
                String saveFileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, saveFileName);
            } else if (ACTION_CANCEL.equals(action)) {
                //ACTION_CANCEL is handled in onStartCommand
            }
        }
    }

    /**
     * The error flag starts true and is cleared only after the write and the SAVED broadcast
     * succeed. A null playlist, a null or empty filename, or an IOException all end in
     * ERROR_SAVING and an error broadcast carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        boolean savePlaylistError = true;

        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field with a writing loader, which onDestroy checks through
            // isWriting.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    //Create and send a broadcast intent
                    Intent savePlaylistComplete = new Intent();
                    savePlaylistComplete.setAction(BROADCAST_PLAYLIST_SAVED);
                    savePlaylistComplete.addCategory(Intent.CATEGORY_DEFAULT);
                    savePlaylistComplete.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(savePlaylistComplete);


                    savePlaylistError = false;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (savePlaylistError) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit writes the preferences synchronously, so once this returns, readStatus in another
     * component sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(PREF_KEY_STATUS, status.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * Sends the current status name, so callers set the failure status first. filename and
     * playlistId are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction((BROADCAST_ERROR));
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Lets other code set the playlist that a later expand or save acts on, without a load.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns UNKNOWN when the key has never been written. valueOf would throw on a name that is
     * not a PlaylistStatus constant; here only setStatus writes the key, and it always stores
     * name().
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_KEY_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Reads the persisted status, so it reflects the last step committed by the service, even when
     * the service is not running.
     */
    static boolean isExpanding(ContextWrapper context) {
        boolean expanding = false;

        PlaylistStatus status = readStatus(context);

        if (status == PlaylistStatus.EXPANDING) {
            expanding = true;
        }

        return expanding;
    }

    /**
     * True while a load or an expand is the latest committed step.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        boolean loadingOrExpanding = false;

        PlaylistStatus status = readStatus(context);

        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
            loadingOrExpanding = true;
        }

        return loadingOrExpanding;
    }

    /**
     * True while a save or an expand is the latest committed step.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        boolean savingOrExpanding = false;

        PlaylistStatus status = readStatus(context);

        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
            savingOrExpanding = true;
        }

        return savingOrExpanding;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread, so a cancel takes effect while onHandleIntent is still busy. The
     * cancel intent is still passed to super and queued, and when onHandleIntent reaches it, it
     * does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
            if (intent != null) {
                if (ACTION_CANCEL.equals(intent.getAction())) {
                    cancelled = true;
                    if (loader != null) {
                        // The loader is cancelled by setting its state directly, while the
                        // expander uses cancel().
                        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                    }

                    if (expander != null) {
                        expander.cancel();
                    }

                    stopSelf();
                }
            }
        return super.onStartCommand(intent, flags, startId);
    }


    @Override
    public void onDestroy() {
        // The loader is marked cancelled only when it is reading or writing and the status is not
        // SAVING.
        if (status != PlaylistStatus.SAVING &&
                loader != null && (loader.isReading() || loader.isWriting())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null) {
            // The expander is cancelled only if it has started or is running.
            if (expander.isRunning() || expander.isStarted())
            {
                expander.cancel();
            }
        }

        super.onDestroy();
    }
}
