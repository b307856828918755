/*
 * Runs the audio player screen for one fixed playlist: a track list with play, pause, stop,
 * previous, next, shuffle and repeat controls, and a context menu for each track. The playlist is
 * either built from resource arrays or obtained through the playlist manager service, whose
 * broadcasts swap it in and pass it to the bound playback service. The playback service's
 * broadcasts then drive the seek bar, time labels, title and play or pause buttons. A background
 * CacheSyncTask keeps the cache service's per-track states in line with files on disk and with
 * playback. onStart binds both services and registers every receiver, and onStop undoes each of
 * those steps; shuffle and repeat choices persist in shared preferences and win over whatever a
 * loaded playlist carries.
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
import android.media.RingtoneManager;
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
import android.support.v4.view.MenuItemCompat;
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
 * Passes itself to TrackListAdapter as both the row click listener and the context menu builder
 * (see refreshList), and to every control button as the click listener in onCreate. onClick,
 * onTrackClick and onCreateTrackMenu are therefore the entry points for user input.
 */
public class Audio517644 extends AndromoActivity implements View.OnClickListener,
        TrackListAdapter.TrackClickListener, TrackListAdapter.ContextMenuListener {

    private static boolean firstRun = true;
    /**
     * Shared by all instances; isParentReachable asks it whether the "material" parent can be
     * reached from this screen.
     */
    private static AndromoActivity.ParentChecker featureChecker = new AndromoActivity.ParentChecker();

    /**
     * Ids for the managed dialogs passed to showDialog and handled in onCreateDialog and
     * onPrepareDialog. GET_TRACK_INFO_DIALOG is the indeterminate progress shown while metadata is
     * fetched; a successful fetch ends by removing it and showing TRACK_INFO_DIALOG.
     */
    final static int TRACK_INFO_DIALOG = 2;
    final static int GET_TRACK_INFO_DIALOG = 3;

    /**
     * Handles the playback service's local broadcasts: state changes, seek position ticks,
     * now-playing text and errors. It is created and registered in onStart, and unregistered and
     * dropped in onStop, so it only runs while the screen is started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every action is ignored while the service is working on a different playlist, so
            // this screen never shows another list's position, title or state. This filter also
            // applies to errors and now-playing text.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.Selsalio.lagubersinarmahesalenar.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.Selsalio.lagubersinarmahesalenar.extra.STATE");
                intent.getIntExtra("com.Selsalio.lagubersinarmahesalenar.extra.PLAYER_TYPE", 0);
                // Enum valueOf throws IllegalArgumentException for a name that is not a
                // PlaybackState constant, and NullPointerException when the extra is missing, so
                // the service has to send a valid state name every time.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Preparing: {
                        if (audioService != null) {
                            // A new track is being prepared, so the title is taken from the
                            // service and the position is reset to the start before any
                            // POSITION_CHANGED arrives.
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        resetBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }
                    case Stopped: {
                        if (seekBar == null) {
                            // onStop clears the cached seekBar, so it is looked up again here in
                            // case a Stopped broadcast is the first update after a restart.
                            seekBar = (SeekBar)Audio517644.this.findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        resetBlink();
                        // Clear the title unless it already shows "no track".
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        // refreshPlayerUi reads duration, position and title from the service and
                        // restarts the once-a-second progressUpdater loop, which stops itself when
                        // the service is no longer playing.
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        resetBlink();
                        break;
                    }
                    // Paused is the only state that starts blinkTimer. Preparing, Stopped and
                    // Playing all go through resetBlink, which stops it.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    }
                    default:
                        break;
                }
                // Runs after every state change so the cache records move to PLAYING, STREAMING,
                // PAUSED or STOPPED for the current item. The rows are redrawn right away, and the
                // sync task redraws them again if it changed anything.
                startCacheSync();
                // recyclerView is assigned in onCreate, before onStart registers this receiver.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.Selsalio.lagubersinarmahesalenar.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Uses the same units as the seek bar's max, which refreshPlayerUi sets from
                    // getDuration, and TimeFormat turns it into the current-time label. A missing
                    // extra counts as position 0.
                    int seekPos = intent.getIntExtra("com.Selsalio.lagubersinarmahesalenar.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTime(TimeFormat.format(seekPos));
                }
            }
            else if ("com.Selsalio.lagubersinarmahesalenar.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.Selsalio.lagubersinarmahesalenar.extra.NOW_PLAYING_TEXT");
                // An empty or absent text shows the no_track string instead of a blank title.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else {
                    // While the service is stopped, a new text replaces the title only if the
                    // title currently reads no_track; otherwise the title is kept blank, as the
                    // Stopped case leaves it. For example, with statusText "" the title stays "",
                    // but with statusText equal to no_track the incoming text is shown.
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.Selsalio.lagubersinarmahesalenar.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.Selsalio.lagubersinarmahesalenar.broadcast.ERROR".equals(action)) {
                // Only a message carried in the intent replaces the title; an error without one
                // leaves the title unchanged.
                String errorMessage = intent.getStringExtra("com.Selsalio.lagubersinarmahesalenar.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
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
     * Any cache status broadcast redraws every row; the intent's contents are not read.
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
     * Handles replies from the playlist manager service, which loadPlaylist, expandPlaylist and
     * savePlaylist start. The resulting playlist is not carried in the intent; it is read from the
     * manager's static current-playlist slot.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Selsalio.lagubersinarmahesalenar.Audio517644.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // True when the service exists and holds either no playlist or the same playlist
                // as the local one, checked before the local field is replaced. The cases are: no
                // service gives false, a service with no playlist gives true, a service on this
                // playlist gives true, and a service on another list gives false.
                boolean playlistWasPlaying = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));

                // The stored modes are read first and stamped onto the incoming playlist, so the
                // user's saved shuffle and repeat choices replace whatever the saved or expanded
                // copy carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // A null slot means there is nothing to apply, and the current local playlist is
                // kept.
                Playlist loadedPlaylist = Audio517644_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Carries the service's current track index over to the new object and hands
                    // it to the service, so a track that keeps playing stays selected in the list.
                    mergeIntoServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Writes the freshly loaded copy back through the manager, which also
                    // refreshes its slot with this object. The expanded branch below skips this
                    // because expandPlaylist already asks the manager to save after expanding.
                    savePlaylist();
                    if (playlistWasPlaying) {
                        // audioService is non-null here, since playlistWasPlaying is false
                        // whenever it is null.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    // refreshPlayerUi does not look at the paused state for the blink. A paused
                    // service therefore gets its blink started here, the same way the Paused
                    // broadcast does.
                    refreshPlayerUi();
                    // Uses the same check as onServiceConnected: the blink is started for a paused
                    // service only when it is on this playlist.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            }
            else if ("com.Selsalio.lagubersinarmahesalenar.Audio517644.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved copy came back, so the playlist is rebuilt from the track
                // resource arrays; that reply arrives as PLAYLIST_EXPANDED.
                expandPlaylist();
            }
            else if ("com.Selsalio.lagubersinarmahesalenar.Audio517644.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playlistWasPlaying = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio517644_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergeIntoServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (playlistWasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Ends the progress action that expandPlaylist showed, even when the manager's
                // slot was empty.
                hideRefreshAction();
            }
            else if ("com.Selsalio.lagubersinarmahesalenar.Audio517644.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.Selsalio.lagubersinarmahesalenar.Audio517644.PlaylistManager.broadcast.ERROR".equals(action)) {
                // This local shadows the statusText field, so manager errors never change the
                // title.
                String statusText = intent.getStringExtra("com.Selsalio.lagubersinarmahesalenar.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // valueOf throws for a status name that is not a PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_SAVING: {
                            break;
                        }
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            // Only an expanding failure hides the refresh progress, because
                            // expandPlaylist is the only request that shows it. Save and load
                            // failures keep the current list as it is.
                            hideRefreshAction();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Intent extra naming the playlist index to start once the playlist and service are ready; -1
     * when absent.
     */
    private final static String AUTO_PLAY_TRACK = "AutoPlayTrack";

    /**
     * Whether the track arrays need expanding by the manager instead of being built in place. It
     * decides between loadPlaylist and a direct build in onCreate, makes onStop save the list, and
     * makes onRestart reload or re-expand it. It is kept across recreation in the instance state.
     */
    private boolean playlistExpandable;
    /**
     * Scroll offset of the track info dialog's scroll view, read in onSaveInstanceState and
     * reapplied by onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * When set, track 0 is played once the playlist and the service are both there.
     * onServiceConnected and refreshList clear it after use, and autoPlayTrackIndex takes
     * precedence over it.
     */
    private boolean autoPlayPending;

    private SeekBar seekBar;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Last text put in the title view. Several paths compare it with the no_track string to decide
     * whether a title may be overwritten, and it is saved and restored so a recreated screen shows
     * the same title.
     */
    String statusText;

    private boolean activityPaused;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item, held only while needsRefresh keeps it in the menu; it is null otherwise
     * and before onCreateOptionsMenu runs.
     */
    private MenuItem refreshItem;
    /**
     * True while a progress display was requested before the menu existed; onCreateOptionsMenu
     * applies it. It is saved in the instance state so the request survives recreation.
     */
    private boolean refreshInProgress;
    /**
     * Whether the refresh item stays in the options menu; it is set for expandable playlists.
     */
    private boolean needsRefresh;

    /**
     * True while the track info dialog is meant to be on screen. Its OK button and cancel clear
     * it, and onSaveInstanceState captures the dialog's scroll position only while it is set.
     */
    boolean showingTrackInfo;

    private Playlist playlist;

    /**
     * The track info dialog's content view, inflated in onCreateDialog and filled in
     * onPrepareDialog.
     */
    View trackInfoView;
    /**
     * Text shown by the track info dialog, filled by showTrackInfo and the metadata helpers. It is
     * saved in the instance state so a recreated dialog shows the same text, and an empty or null
     * field hides its section.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose metadata is being fetched; non-null means a fetch is in progress. It is parcelled
     * into the instance state so a recreated screen knows a fetch was running, and it is cleared
     * on cancel, on failure, on success and in onDestroy.
     */
    AudioItem pendingTrackItem;
    /**
     * The running metadata task, cancelled when the progress dialog is cancelled and in onDestroy.
     */
    PlaylistStatusTaskHolder infoTask;
    /**
     * Stream URL compared by hasNewHtml: when a live item's URL equals it, no stream lookup is
     * made and the dialog opens with no station details. It is volatile so a write from another
     * thread is seen by the main thread.
     */
    volatile String lastBadHtml;
    private final static String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private final static String LAST_BAD_HTML_KEY = "LastBad7Html";
    private final static String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private final static String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";

    /**
     * The no-argument Handler attaches to the looper of the thread creating the activity, which is
     * the main thread, so every Runnable posted through it runs on the UI thread.
     */
    private final Handler mainHandler = new Handler();

    /**
     * serviceBound is set when the connection arrives, and serviceBinding is set as soon as
     * bindService is called. onStart binds only when both are false; onStop unbinds when either is
     * true and then clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioService audioService;
    /**
     * Connection to the playback service. On connect it adopts or supplies the playlist, runs any
     * pending autoplay and updates the controls.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service; the null checks below cover the case
            // where that reference yields null.
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            serviceBound = true;
            // Runs before the playlists are reconciled, so the controls first show the service's
            // current state.
            refreshPlayerUi();
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }
            // There are three cases. If the service has no tracks, it takes the local list. If the
            // service already runs this playlist, the local field switches to the service's object
            // and the adapter is pointed at it. If the service runs another list, that list is
            // left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // Use the local playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // Use the playlist that is already in use by the service.
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    // After this the adapter, the local field and the service share one Playlist
                    // object, so index and state changes made by the service show up in the rows.
                    TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // An index from the launching intent wins over autoPlayPending; both are cleared
                // so the request runs only once.
                if (autoPlayTrackIndex >= 0) {
                    playTrackAt(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // The indicators reflect the stored preferences, which win over the playlist's own
            // modes.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * cacheBound is set on connect and cleared on disconnect and in onStop. cacheService stays
     * non-null after that, and several paths test cacheService rather than cacheBound.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private BoundServiceHolder cacheConnectionBinder;
    /**
     * Connection to the cache service. On connect it names the cache files and starts a sync pass,
     * which needs both this service and a playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Uses the same binder pattern as the playback connection.
            cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheBound = true;
            // setCurrentFile and preloadCache are given two different file names; the second one
            // is specific to this screen.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.preloadCache("Audio517644_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheConnectionBinder = null;
        }
    };
    /**
     * Each receiver field is non-null exactly while that receiver is registered: onStart creates
     * and registers it, and onStop unregisters it and sets the field back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * The sync pass in flight, if any. startCacheSync cancels it before starting another, and
     * onStop cancels and clears it.
     */
    private CacheSyncTask cacheSyncTask;

    /** Starts a cache pass once the playlist and the cache service are there; a pass still running is cancelled. */
    private void startCacheSync() {
        if (playlist != null && cacheService != null) {
            // cancel(true) also interrupts the worker. doInBackground checks isCancelled before
            // each item, and AsyncTask calls onCancelled instead of onPostExecute for a cancelled
            // task, so the old pass never redraws the list.
            if (cacheSyncTask != null) {
                cacheSyncTask.cancel(true);
            }
            cacheSyncTask = new CacheSyncTask();
            // The task reads the activity's fields from its worker thread through this reference.
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    /**
     * A pending sound-setting request, kept across the settings screen and the permission dialogs.
     * requestIndex holds the context menu group, such as TRACK_RINGTONE, and requestPosition holds
     * the playlist index; -1 in either means nothing is pending.
     */
    private int requestIndex = -1;
    private int requestPosition = -1;

    /**
     * Read from preferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is created and reused by showToast, so rapid shuffle or repeat changes update the
     * same toast instead of queuing several.
     */
    private Toast toast = null;

    /**
     * Blinks the current-time label while playback is paused. A Paused broadcast starts it, as
     * does finding a paused service on connect; resetBlink stops it and leaves the label visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                // The label is set from blinkVisible and then the flag flips, so ticks alternate;
                // starting from false, the first tick hides the label and the next one shows it.
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Updates the seek bar and time label once a second while the service plays. It reposts itself
     * through the seek bar only while isPlaying is true, so it ends by itself when playback pauses
     * or stops, and refreshPlayerUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int currentPosition = audioService.getPosition();
                // -1 means the service has no position. In that case the bar is given -1, which
                // ProgressBar clamps to 0, and the label shows 0:00.
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTime(TimeFormat.format(currentPosition));
                }
                else {
                    seekBar.setProgress(currentPosition);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Reconciles the cache service's record for each playlist item with the files on disk, with
     * the cache settings and, when the playback service is known, with what is playing.
     * doInBackground runs on a worker thread and returns whether any record changed; onPostExecute
     * then redraws the rows on the UI thread. The task uses raw AsyncTask types, so its result
     * travels as an Object holding a Boolean.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio517644 activity;

        @Override
        protected Object doInBackground(Object[] objects) {
            // The playlist may have been cleared between execute and this pass.
            if (activity.playlist == null) {
                return new Boolean(false);
            }
            boolean needsRefresh = false;
            if (activity.cacheService != null) {
                // Downloaded files only count while caching is enabled; when it is off, every
                // record marked downloaded is cleared below. downloadQueued decides whether QUEUED
                // items are handed to the downloader again.
                boolean keepCachedFiles = FileCache.isCacheEnabled();
                boolean downloadQueued = FileCache.isDownloadEnabled();
                if (activity.audioService != null) {
                    // Computed once per pass; an item is treated as current only when the service
                    // runs this same playlist.
                    boolean isPlayingThisPlaylist = (activity.playlist.isSamePlaylist(activity.audioService.getPlaylist()));
                    // When the service is on another list, an empty item is used so that matches
                    // below has something to compare with and no item counts as current.
                    AudioItem currentItem = (isPlayingThisPlaylist) ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int playlistSize = activity.playlist.size();
                    for (int index = 0; index < playlistSize; index++) {
                        // Stops early with what was found so far; a cancelled task never delivers
                        // that result to onPostExecute.
                        if (isCancelled()) {
                            return new Boolean(needsRefresh);
                        }
                        AudioItem item = activity.playlist.getItem(index);
                        if (item == null) {
                            continue;
                        }
                        // The cache is keyed by the item's URL.
                        String key = item.url;
                        boolean isCurrentItem = item.matches(currentItem);
                        if (activity.cacheService.hasItem(key)) {
                            CacheItem cacheItem = activity.cacheService.getItem(key);
                            // A record marked downloaded loses the mark when its file is gone or
                            // caching is off. For example, with keepCachedFiles false, every
                            // downloaded record is reset here.
                            if (cacheItem.downloaded) {
                                if (!(keepCachedFiles && activity.cachedFileExists(cacheItem.fileName))) {
                                    activity.cacheService.setDownloaded(key, false);
                                    needsRefresh = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (keepCachedFiles && activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.cacheService.setDownloaded(key, true);
                                }
                                else {
                                    activity.cacheService.setState(key, CacheItem.CacheState.NONE);
                                }
                                needsRefresh = true;
                            }
                            // Read from the record fetched above.
                            CacheItem.CacheState beforeState = cacheItem.state;
                            // Queued HTTP items that are not live are handed to the downloader
                            // again, but only while downloads are enabled.
                            if (downloadQueued && beforeState == CacheItem.CacheState.QUEUED) {
                                if (item.isHttp() && !item.trackType.isLive()) {
                                    activity.cacheService.enqueueDownload(item.url);
                                }
                            }
                            else if (beforeState == CacheItem.CacheState.PLAYING || beforeState == CacheItem.CacheState.STREAMING) {
                                if (!(isPlayingThisPlaylist && isCurrentItem)) {
                                    activity.cacheService.setState(key, CacheItem.CacheState.STOPPED);
                                    needsRefresh = true;
                                }
                            }
                        }
                        // The current item's record is set from the service whether or not the
                        // cache held one before: STREAMING or PLAYING while playing, PAUSED while
                        // paused. A stopped service leaves the record as it is.
                        if (isPlayingThisPlaylist && isCurrentItem) {
                            if (activity.audioService.isPlaying()) {
                                CacheItem.CacheState nowState = (activity.audioService.isStreaming()) ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                activity.cacheService.setState(key, nowState);
                                needsRefresh = true;
                            }
                            else if (activity.audioService.isPaused()) {
                                activity.cacheService.setState(key, CacheItem.CacheState.PAUSED);
                                needsRefresh = true;
                            }
                        }
                    }
                }
                else {
                    // Nothing is known about playback, so only the download states are checked.
                    int playlistSize = activity.playlist.size();
                    for (int index = 0; index < playlistSize; index++) {
                        if (isCancelled()) {
                            return new Boolean(needsRefresh);
                        }
                        AudioItem item = activity.playlist.getItem(index);
                        if (item == null) {
                            continue;
                        }
                        String key = item.url;
                        if (activity.cacheService.hasItem(key)) {
                            CacheItem cacheItem = activity.cacheService.getItem(key);
                            if (cacheItem.downloaded) {
                                if (!(keepCachedFiles && activity.cachedFileExists(cacheItem.fileName))) {
                                    activity.cacheService.setDownloaded(key, false);
                                    needsRefresh = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (keepCachedFiles && activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.cacheService.setDownloaded(key, true);
                                }
                                else {
                                    activity.cacheService.setState(key, CacheItem.CacheState.NONE);
                                }
                                needsRefresh = true;
                            }
                        }
                    }
                }
            }
            // Also reached when the cache service is null, giving false.
            return new Boolean(needsRefresh);
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Runs on the UI thread after a pass that was not cancelled.
         */
        @Override
        protected void onPostExecute(Object object) {
            Boolean needsRefresh = (Boolean)object;
            // Nothing is redrawn when no record changed.
            if (isCancelled() || !needsRefresh) {
                return;
            }
            // recyclerView is read through the activity reference the task was given.
            if (activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Returns false for a null or empty name, or when there is no cache service; otherwise it
     * checks for the file at the path the cache service builds from the name.
     */
    private boolean cachedFileExists(String filename) {
        return cacheService != null
                && filename != null
                && filename.length() > 0
                && new File(cacheService.getCacheFilePath(filename)).exists();
    }

    /**
     * Hands playlist to the playback service, first carrying over the service's current track when
     * the service already runs the same playlist in another object. When the service runs an
     * unrelated playlist, it returns without handing anything over. Both callers pass the playlist
     * field itself, after assigning the new object to it.
     */
    private void mergeIntoServicePlaylist(Playlist playlist) {
        if (audioService == null || playlist == null) {
            return;
        }
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            // Called before the comparisons below.
            Playlist.ensureLoaded();
            // Compares against the field. Since callers pass the field, a match means the service
            // already holds this object and no index needs carrying over.
            if (!servicePlaylist.isSameAs(this.playlist)) {
                if (!servicePlaylist.isSamePlaylist(playlist)) {
                    return;
                }
                // Select the track that the service is currently on.
                int newIndex = servicePlaylist.getCurrentIndex();
                // The service's own index is trusted only while it still points at the item the
                // service reports as current. Otherwise the item is looked up in the new list,
                // first as an item and then by URL. For example, an item at index 3 of the old
                // copy that is found at index 5 of the new one selects index 5.
                if (newIndex == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(newIndex), audioService.getCurrentItem())) {
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        newIndex = playlist.indexOf(currentItem);
                        if (newIndex == -1) {
                            newIndex = playlist.indexOf(currentItem.url);
                        }
                    }
                    else {
                        newIndex = -1;
                    }
                }
                // An index of -1 or one out of range leaves the new list's selection as it was.
                if (playlist.isValidIndex(newIndex)) {
                    playlist.setCurrentIndex(newIndex);
                }
            }
            // Copies the state so that savePlaybackState and the rows see the service's state on
            // the new object.
            playlist.playbackState = audioService.getPlaybackState();
        }
        // Reached when the service has no playlist at all, or when the index was carried across.
        // Every hand-over to the service in this class also resets startIndex to 0.
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
    }

    /**
     * Updates statusText even when the view cannot be found yet, so the text is still saved and
     * restored.
     */
    private void setTrackTitle(String nowPlayingText) {
        statusText = nowPlayingText;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(nowPlayingText);
        }
    }

    /**
     * Builds "title (album, artist, year)", leaving out empty parts; for example, artist "A" and
     * year "1999" without an album give "Song (A, 1999)". Shareable items get their source
     * appended. With no title, the source alone is used. The result is wrapped in the
     * listening_to string; with neither it is "".
     */
    private String describeTrack(AudioItem item) {
        String listeningToText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                String trackDescription = title;
                if (hasAlbum || hasArtist || hasYear) {
                    trackDescription = title + " (";
                    if (hasAlbum) {
                        trackDescription = trackDescription + album;
                        if (hasArtist) {
                            trackDescription = trackDescription + ", " + artist;
                        }
                        if (hasYear) {
                            trackDescription = trackDescription + ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        trackDescription = trackDescription + artist;
                        if (hasYear) {
                            trackDescription = trackDescription + ", " + year;
                        }
                    }
                    else if (hasYear) {
                        trackDescription = trackDescription + year;
                    }
                    trackDescription = trackDescription + ")";
                }
                // Stream items append the URL after a space; for example, "Song (A)" with stream
                // URL U gives "Song (A) U" before the listening_to wrapping.
                if (item.isStream()) {
                    String shareDescription = (trackDescription.length() > 0) ? trackDescription + " " : trackDescription;
                    listeningToText = shareDescription + item.url;
                }
                else {
                    listeningToText = trackDescription;
                }
            }
            else {
                String source = item.url;
                if (source != null && source.length() > 0) {
                    listeningToText = item.url;
                }
            }
        }
        // getString formats listening_to with the built text as its argument.
        return listeningToText.length() > 0 ? getString(R.string.listening_to, listeningToText) : "";
    }

    private void setCurrentTime(String currentTimeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTimeText);
        }
    }

    private void setTotalTime(String totalTimeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTimeText);
        }
    }

    /**
     * The pause button shows only when playing is reported and the service runs this playlist; in
     * every other case the play button shows. For example, with the service playing another list,
     * isPlaying is true but the play button stays visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isPlayingThisPlaylist = (isPlaying && isPlayingThisPlaylist());
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingThisPlaylist) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // Utility stuff.

    private SharedPreferences getPrefs() {
        // Application-wide shared preferences holding REPEAT_MODE and PLAYLIST_MODE. The list
        // position and track state go to the activity's own getPreferences file instead.
        return getSharedPreferences("com.Selsalio.lagubersinarmahesalenar.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Returns true for a non-null URL that differs from lastBadHtml; null gives false.
     */
    private boolean hasNewHtml(String source) {
        return source != null && !source.equals(lastBadHtml);
    }

    /**
     * Both buttons report to the same listener, which tells them apart by the which argument;
     * back-key or outside-touch cancels go to cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The playlist is put in the manager's static slot before the service starts, since the intent
     * carries only the action and the file name. The manager replies with PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.Selsalio.lagubersinarmahesalenar.Audio517644.PlaylistManager.action.SAVE", null, this, Audio517644_PlaylistManager.class);
        intent.putExtra("com.Selsalio.lagubersinarmahesalenar.PlaylistManager.extra.FILENAME", "Audio517644_playlist.json");
        Audio517644_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager to read the saved playlist file, accepting a copy no older than maxAge
     * milliseconds. The reply is PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. Callers pass either
     * 86400000, which is 24 hours, or 0.
     */
    private void loadPlaylist(long maxAge) {
        final Intent intent = new Intent("com.Selsalio.lagubersinarmahesalenar.Audio517644.PlaylistManager.action.LOAD", null, this, Audio517644_PlaylistManager.class);
        intent.putExtra("com.Selsalio.lagubersinarmahesalenar.PlaylistManager.extra.FILENAME", "Audio517644_playlist.json");
        intent.putExtra("com.Selsalio.lagubersinarmahesalenar.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Puts a fresh playlist shell with this screen's key, modes and id in the manager's slot, and
     * sends the resource array ids the manager expands from, asking it to save the result
     * afterwards. The reply is PLAYLIST_EXPANDED, or ERROR with ERROR_EXPANDING; either one hides
     * the refresh progress shown here.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.Selsalio.lagubersinarmahesalenar.Audio517644.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio517644_PlaylistManager.class);
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistKey = "Audio517644/playlist_956957_417767_517644";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        // The class name serves as the playlist id, the same value the direct build in onCreate
        // uses.
        expander.playlistId = this.getClass().getName();
        Audio517644_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.Selsalio.lagubersinarmahesalenar.PlaylistManager.extra.FILES_RES_ID", R.array.Audio517644_track_files);
        intent.putExtra("com.Selsalio.lagubersinarmahesalenar.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio517644_track_titles);
        intent.putExtra("com.Selsalio.lagubersinarmahesalenar.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio517644_track_descriptions);
        intent.putExtra("com.Selsalio.lagubersinarmahesalenar.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio517644_track_types);
        intent.putExtra("com.Selsalio.lagubersinarmahesalenar.PlaylistManager.extra.FILENAME", "Audio517644_playlist.json");
        intent.putExtra("com.Selsalio.lagubersinarmahesalenar.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * The adapter is created once and later only given the new playlist. The list scrolls to the
     * saved listIndex. Autoplay runs only when the service is stopped, or paused on another list.
     * In every case the request is cleared.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        // Started before the adapter changes, so the pass already runs against the new playlist
        // field.
        startCacheSync();
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio517644));
        }
        else {
            TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Uses the activity's own preferences, where savePlaybackState stores listIndex; the index
        // is 0 when nothing was saved.
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int index = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        // Autoplay needs both a playlist and a connected service; without them the request stays
        // pending for onServiceConnected.
        if (playlist == null || audioService == null) {
            return;
        }
        if (autoPlayTrackIndex >= 0) {
            boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            // Autoplay never interrupts playback. A stopped service plays, and a paused service
            // plays only when it is paused on another list. A playing service, or one paused on
            // this list, is left alone, but the request is still cleared.
            if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist)) {
                playTrackAt(autoPlayTrackIndex);
            }
            autoPlayTrackIndex = -1;
            autoPlayPending = false;
        }
        else if (autoPlayPending) {
            boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist)) {
                playTrackAt(0);
            }
            autoPlayPending = false;
        }
    }

    /**
     * Selects the index, then starts that track through the service. The item is taken from the
     * adapter, so nothing plays when the adapter or the service is missing, though the selection
     * still changes. A service that is not yet bound is bound with the same intent; otherwise the
     * controls are refreshed at once.
     */
    private void playTrackAt(int playlistIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(playlistIndex);
        }
        TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem)adapter.getItem(playlistIndex) : null;
        if (item != null && audioService != null) {
            // The local playlist is handed over before the play action so the index in the intent
            // refers to this list.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.Selsalio.lagubersinarmahesalenar.extra.TRACK_INDEX", playlistIndex);
            startService(playIntent);
            // Look the title view up again on the next update.
            titleView = null;
            // Binding here lets onServiceConnected refresh the controls once the service is up.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                refreshPlayerUi();
            }
        }
    }

    /**
     * Index from the launching intent's AUTO_PLAY_TRACK extra; -1 means none, and the field is
     * cleared once used.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * True only when both a service and a local playlist exist and the service's playlist is the
     * same playlist.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Does nothing until the time label has been found, so the label is never left hidden by a
     * stopped blink.
     */
    private void resetBlink() {
        if (blinkTimer != null) {
            if (currentTimeView != null) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Visibility the next blink tick applies.
     */
    private boolean blinkVisible = false;

    /**
     * Looks the seek bar up again on every call and rebuilds the control state from the service.
     * When the service is missing or runs another list, everything is reset to the empty state.
     * Otherwise the duration, position, title and buttons come from the service, a new seek
     * listener is installed, and the progress loop is started while playing.
     */
    private void refreshPlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetBlink();
                // recyclerView must be set here; this method is first called from
                // onServiceConnected or onStart, both of which run after onCreate.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            seekBar.setEnabled(true);
            // Without a track, only the position is reset; the duration, labels and title are left
            // as they are.
            boolean hasTrack = audioService.hasTrack();
            if (hasTrack) {
                seekBar.setMax(audioService.getDuration());
                // The title comes from the service only when none is shown yet or it reads
                // no_track, so a now-playing text or error message already shown is not
                // overwritten.
                if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getTrackTitle());
                }
                int currentPosition = audioService.getPosition();
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTime(TimeFormat.format(currentPosition));
                }
                else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                int duration = audioService.getDuration();
                // -1 is an unknown duration and is shown as 0:00.
                if (duration != -1) {
                    setTotalTime(TimeFormat.format(duration));
                }
                else {
                    setTotalTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                seekBar.setProgress(0);
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // setProgress calls from the progress loop and from broadcasts also reach this
                    // method, with fromUser false, so only drags by the user seek the service.
                    if (fromUser && audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormat.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            // The final button state uses the service's isPlaying, which updatePlayPauseButtons
            // narrows to this playlist.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * SHUFFLE keeps the current drawable and lights it with lightColor; SEQUENTIAL and any other
     * value set the plain shuffle drawable in themeColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIcon = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    shuffleIcon.setColorFilter(lightColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Applies the mode to the local list and to the service's list, updates the indicator, stores
     * the choice under PLAYLIST_MODE and shows the optional toast. A null or empty message shows
     * nothing, which is how the options menu calls it.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is shuffled only when isSameContent does not match it with
                // the local list, so a list whose content already matches the shuffled local one
                // is not reshuffled.
                if (playlist == null || !servicePlaylist.isSameContent(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the next getShuffleMode call reads the new
                // value.
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * OFF uses the plain repeat drawable in themeColor, ONE_TRACK the repeat-one drawable in
     * lightColor, and ALL_TRACKS the plain drawable in lightColor, so a lit icon means some repeat
     * mode is active.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            switch (repeatMode) {
                case OFF: {
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(lightColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIcon.setColorFilter(lightColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Follows the same pattern as setShuffleMode: the service, the local list, the indicator and
     * the REPEAT_MODE preference all get the new value.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Null or empty messages are dropped.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The stored preference wins, with OFF as its default, so the fallbacks to the playlist, the
     * service and OFF are reached only when no preferences object is returned. valueOf throws when
     * the stored text is not a RepeatMode constant.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            String storedRepeatMode = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(storedRepeatMode);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Uses the same order as getRepeatMode, with SEQUENTIAL as the default and PLAYLIST_MODE as
     * the key.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            String storedShuffleMode = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(storedShuffleMode);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row as listIndex, which refreshList scrolls back to, plus the
     * playlist's state and selected index. NO_POSITION, for example on an empty list, is stored as
     * 0; a list whose first fully visible row is 7 stores 7.
     */
    private void savePlaybackState() {
        if (layoutManager == null) {
            return;
        }
        // Save the first fully visible list position.
        int position = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (position == RecyclerView.NO_POSITION) {
            position = 0;
        }
        int index = position;
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putInt("listIndex", index);
                if (playlist != null) {
                    // playbackState is written by name, so it must be set on the playlist.
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Rotation read in onCreate.
     */
    private int displayRotation = -1;

    /**
     * With the menu ready, the refresh item shows a progress view at once; otherwise
     * refreshInProgress defers it to onCreateOptionsMenu. The flag is cleared once the progress is
     * shown, so the saved state carries only a request that is still deferred.
     */
    private void showRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            refreshInProgress = false;
        }
        else {
            // The menu is not ready yet, so show the progress once it is.
            refreshInProgress = true;
        }
    }

    /**
     * Also clears the deferred request, so a later menu build does not show progress.
     */
    private void hideRefreshAction() {
        refreshInProgress = false;
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
    }

    /**
     * Dispatches the control buttons by view id. Play, pause and stop go to the service as intents
     * and need a connected service. Previous and next go to the service only when it runs this
     * playlist, and otherwise just move the local selection. Shuffle toggles, and repeat cycles
     * through its three modes.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService == null) {
                return;
            }
            // The list is handed over before the play intent, as in playTrackAt, so the index
            // refers to this list.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            // The selected index of the local list, or 0 without a playlist.
            int playlistIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
            playIntent.putExtra("com.Selsalio.lagubersinarmahesalenar.extra.TRACK_INDEX", playlistIndex);
            playIntent.putExtra("com.Selsalio.lagubersinarmahesalenar.extra.PLAYER_TYPE", 0);
            startService(playIntent);
            getEventName();
            getActivityTitleForAnalytics();
        }
        else if (id == R.id.pause) {
            if (audioService == null) {
                return;
            }
            final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(pauseIntent);
        }
        else if (id == R.id.stop) {
            if (audioService == null) {
                return;
            }
            final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(stopIntent);
        }
        else if (id == R.id.prev) {
            // When this playlist is not playing, the selection moves on the local list only and
            // the rows are redrawn; nothing starts playing.
            if (isPlayingThisPlaylist()) {
                final Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(prevIntent);
            }
            else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                final Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            }
            else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Toggles: SEQUENTIAL turns shuffle on, and any other value turns it off.
            Playlist.ShuffleMode currentMode = getShuffleMode();
            if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode currentMode = getRepeatMode();
            // Cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each with its own toast.
            switch (currentMode) {
                case OFF: {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Saves the track info dialog and fetch state, the refresh flags and the title text; onCreate
     * reads them back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is stored as a Parcelable, so AudioItem must be parcelable; the key is
        // absent when no fetch runs.
        if (pendingTrackItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO_KEY, pendingTrackItem);
        }
        outState.putString(LAST_BAD_HTML_KEY, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        // Save the scroll position if the dialog is showing.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("StatusText", statusText);
    }

    /**
     * Resource id of the app name, resolved once in onCreate and used for the share text when no
     * track can be described.
     */
    private int titleId = -1;

    /**
     * Colors used for the controls, replaced by applyToolbarColors from onCreate and again when
     * the toolbar swatch is ready.
     */
    private int toolbarColor;
    private int themeColor = -536870913;
    private int lightColor = -536870913;

    /**
     * lightColor comes from the swatch when one is given, otherwise from the toolbar theme's
     * normal color; themeColor is then derived from the toolbar theme and lightColor. Buttons and
     * time labels use lightColor, while the shuffle and repeat indicators use themeColor. -1 means
     * no swatch, which is what onCreate passes.
     */
    private void applyToolbarColors(int swatchColor) {
        if (swatchColor != -1) {
            lightColor = swatchColor;
        }
        else {
            int resId = ThemeUtils.getToolbarThemeId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                lightColor = ThemeUtils.getNormalColor(ThemeUtils.getToolbarTheme(this, resId));
            }
        }
        // themeColor equals lightColor when no toolbar theme is found.
        themeColor = lightColor;

        int resId = ThemeUtils.getToolbarThemeId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            themeColor = ThemeUtils.deriveActiveColor(ThemeUtils.getToolbarTheme(this, resId), lightColor);
        }

        {
            ImageView iconView = (ImageView)findViewById(R.id.play);
            if (iconView != null) {
                iconView.setColorFilter(lightColor, PorterDuff.Mode.SRC_IN);
            }
        }
        {
            ImageView iconView = (ImageView)findViewById(R.id.pause);
            if (iconView != null) {
                iconView.setColorFilter(lightColor, PorterDuff.Mode.SRC_IN);
            }
        }
        {
            TextView titleView = (TextView)findViewById(R.id.track_title);
            if (titleView != null) {
                titleView.setTextColor(lightColor);
            }
        }
        {
            TextView titleView = (TextView)findViewById(R.id.time_current);
            if (titleView != null) {
                titleView.setTextColor(lightColor);
            }
        }
        {
            ImageView iconView = (ImageView)findViewById(R.id.prev);
            if (iconView != null) {
                iconView.setColorFilter(lightColor, PorterDuff.Mode.SRC_IN);
            }
        }
        {
            ImageView iconView = (ImageView)findViewById(R.id.next);
            if (iconView != null) {
                iconView.setColorFilter(lightColor, PorterDuff.Mode.SRC_IN);
            }
        }
        {
            ImageView iconView = (ImageView)findViewById(R.id.indicator_shuffle);
            if (iconView != null) {
                iconView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
            }
        }
        {
            ImageView iconView = (ImageView)findViewById(R.id.indicator_repeat);
            if (iconView != null) {
                iconView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
            }
        }
        {
            TextView titleView = (TextView)findViewById(R.id.time_total);
            if (titleView != null) {
                titleView.setTextColor(lightColor);
            }
        }
    }

    /**
     * Sets up in a fixed order: controls and listeners, the list, restored state, the autoplay
     * extra, then the playlist. The playlist comes from the manager's slot when a load or expand
     * is already running, from loadPlaylist when it is expandable, and otherwise is built at once
     * from the resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio517644_activity_title);
        ViewStub musicControlsView = (ViewStub)findViewById(R.id.music_controls);
        if (musicControlsView != null) {
            musicControlsView.setLayoutResource(R.layout.music_controls);
            musicControlsView.setInflatedId(-1);
            // When the stub inflates nothing, the area is hidden.
            if (musicControlsView.inflate() == null) {
                musicControlsView.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        {
            ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
            if (prevButton != null) {
                prevButton.setOnClickListener(this);
            }
        }
        {
            ImageButton nextButton = (ImageButton)findViewById(R.id.next);
            if (nextButton != null) {
                nextButton.setOnClickListener(this);
            }
        }
        {
            ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
            if (shuffleButton != null) {
                shuffleButton.setOnClickListener(this);
            }
        }
        {
            ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
            if (repeatButton != null) {
                repeatButton.setOnClickListener(this);
            }
        }
        {
            ImageButton stopButton = (ImageButton)findViewById(R.id.stop);
            if (stopButton != null) {
                stopButton.setOnClickListener(this);
            }
        }
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // The list's size does not depend on its contents, which lets RecyclerView skip full
        // layout passes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (titleId == -1) {
            titleId = AppInfo.getNameResId(this);
        }
        // True when a recreated screen was in the middle of fetching track info.
        boolean isGettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_KEY);
            pendingTrackItem = (AudioItem)savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            isGettingTrackInfo = (pendingTrackItem != null);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved title is shown right away, before any service state arrives.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrackIndex = intent.getIntExtra(AUTO_PLAY_TRACK, -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // A request is already running, for example after a rotation, so none is started; its
        // broadcast later replaces the playlist shown here.
        if (Audio517644_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                // Only a first launch computes these; a recreated screen keeps the saved values.
                playlistExpandable = needsRefresh = Playlist.isExpandable(this, R.array.Audio517644_track_types, R.array.Audio517644_track_files);
            }
            if (Audio517644_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
            // Until its broadcast comes, the list shows the playlist the manager holds.
            playlist = Audio517644_PlaylistManager.getCurrentPlaylist();
            refreshList();
        }
        else {
            // Start with the original playlist.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio517644_track_types, R.array.Audio517644_track_files);
            if (playlistExpandable) {
                needsRefresh = true;
                // A saved copy up to one day old is accepted; the max age is 0 when track info was
                // showing or being fetched.
                loadPlaylist((!showingTrackInfo && !isGettingTrackInfo) ? 86400000L : 0L);
            }
            else {
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistKey = "Audio517644/playlist_956957_417767_517644";
                // Non-expandable playlists are built directly from the four track arrays with the
                // same key, modes and id that expandPlaylist uses.
                final Playlist.PlaylistExpander sourcesExpander = expander.withTracks(this, R.array.Audio517644_track_files, R.array.Audio517644_track_titles, R.array.Audio517644_track_descriptions, R.array.Audio517644_track_types);
                sourcesExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                sourcesExpander.shuffleMode = getShuffleMode();
                sourcesExpander.repeatMode = getRepeatMode();
                sourcesExpander.playlistId = this.getClass().getName();
                playlist = sourcesExpander.build();
                refreshList();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.showBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        applyToolbarColors(-1);
    }

    @Override
    protected void onDestroy() {
        // A fetch still running is cancelled so it does not call into a destroyed screen.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrackItem = null;
        // Dropped so nothing keeps using the service after the screen is gone.
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * TRACK_INFO_DIALOG fills the dialog view from the trackInfo fields, and GET_TRACK_INFO_DIALOG
     * starts the metadata fetch for pendingTrackItem. The fetch uses StreamMetadataTask for live
     * items, AssetMetadataTask for asset items and FileMetadataTask for the rest.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        switch (dialogId) {
            case TRACK_INFO_DIALOG: {
                // Nothing is filled when the dialog is not meant to show or its view is missing.
                if (!showingTrackInfo || trackInfoView == null) {
                    return;
                }
                TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    String description = (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title);
                    titleTextView.setText(description);
                }
                // Each section has a heading, a line and a text view, shown together when its
                // field is non-empty and all hidden otherwise; album, year, station details and
                // description repeat the pattern.
                View artistHeaderView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeaderView != null) {
                        artistHeaderView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeaderView != null) {
                        artistHeaderView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }
                View albumHeaderView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeaderView != null) {
                        albumHeaderView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeaderView != null) {
                        albumHeaderView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }
                View yearHeaderView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeaderView != null) {
                        yearHeaderView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeaderView != null) {
                        yearHeaderView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeaderView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeaderView != null) {
                        shoutcastHeaderView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeaderView != null) {
                        shoutcastHeaderView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }
                View descriptionHeaderView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeaderView != null) {
                        descriptionHeaderView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        // Restore the saved scroll position.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the new text is laid out; scrolling
                            // earlier would be limited by the old height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeaderView != null) {
                        descriptionHeaderView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
                break;
            }
            case GET_TRACK_INFO_DIALOG: {
                // Without an item there is nothing to fetch. The dialog removal and the error
                // toast are posted so they run after this prepare call returns.
                if (pendingTrackItem == null) {
                    if (mainHandler != null) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(GET_TRACK_INFO_DIALOG);
                                Toast.makeText(Audio517644.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                    return;
                }
                final AudioItem item = pendingTrackItem;
                if (item.trackType.isLive()) {
                    final String streamUrl = item.url;
                    // A live item whose URL matches lastBadHtml skips the network lookup and opens
                    // the info dialog with empty station details.
                    if (hasNewHtml(streamUrl)) {
                        pendingTrackItem = item;
                        final StreamMetadataTask.Listener listener = new Audio517644TrackLoadListener(this, item);
                        StreamMetadataTask streamTask = new StreamMetadataTask(listener);
                        infoTask = streamTask;
                        streamTask.execute(new String[]{streamUrl});
                    }
                    else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                }
                else {
                    pendingTrackItem = item;
                    final TrackInfoCallback listener = new Audio517644TrackInfoReceiver(this, item);
                    if (item.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                        infoTask = assetTask;
                        try {
                            String source = item.url;
                            String folder = playlist != null ? playlist.folder : null;
                            // A non-empty playlist folder is prefixed; for example, folder "music"
                            // and URL "a.mp3" give "music/a.mp3".
                            String fileName = (folder != null && !"".equals(folder)) ? folder + "/" + source : source;
                            // openFd throws IOException when the asset cannot be opened as a file
                            // descriptor.
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
                        }
                        catch (IOException e) {
                            // On failure the fetch state is cleared and the updater helper is
                            // posted to the UI thread with the item.
                            e.printStackTrace();
                            infoTask = null;
                            pendingTrackItem = null;
                            if (mainHandler != null) {
                                mainHandler.post(new Audio517644TrackInfoUpdater(this, item));
                            }
                        }
                    }
                    else {
                        FileMetadataTask fileTask = new FileMetadataTask(listener);
                        infoTask = fileTask;
                        fileTask.execute(new String[]{item.url});
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * TRACK_INFO_DIALOG inflates its view once into trackInfoView and clears showingTrackInfo on
     * OK or cancel. GET_TRACK_INFO_DIALOG is an indeterminate progress dialog whose cancel stops
     * the fetch.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog = null;
        switch (dialogId) {
            case TRACK_INFO_DIALOG: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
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
                        });
                dialog = builder.create();
                break;
            }
            case GET_TRACK_INFO_DIALOG: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrackItem = null;
                            // Removing rather than dismissing makes the next showDialog build a
                            // new dialog.
                            removeDialog(GET_TRACK_INFO_DIALOG);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }
            default: {
                dialog = super.onCreateDialog(dialogId);
                break;
            }
        }
        return dialog;
    }

    /**
     * Clears the fetch state, then on the UI thread replaces the progress dialog with the info
     * dialog. With station info, the title gets the station name after a blank line, and the
     * station section lists the status plus listener and bitrate lines. Without station info, only
     * the item title and description are shown. Artist, album and year are always blank here.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        infoTask = null;
        pendingTrackItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GET_TRACK_INFO_DIALOG);
                    String status = "";
                    String currentListeners = "";
                    String peakListeners = "";
                    String maxListeners = "";
                    String bitRate = "";
                    // Compared by reference, so only the object empty() returns counts as no
                    // station info.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        // Station information found.
                        String lineSeparator = System.getProperty("line.separator");
                        // With a non-empty name, title "Song" and name "Station" give "Song", two
                        // line separators, then "Station"; an empty name leaves just "Song".
                        trackInfoTitle = (info.getName().length() > 0) ? item.title + lineSeparator + lineSeparator + info.getName() : item.title;
                        // A non-zero streamStatus counts as online.
                        if (info.streamStatus != 0) {
                            status = getString(R.string.metadata_status_online);
                        }
                        else {
                            status = getString(R.string.metadata_status_offline);
                        }
                        currentListeners = getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        peakListeners = getString(R.string.metadata_peak_listeners, info.peakListeners);
                        maxListeners = getString(R.string.metadata_max_listeners, info.maxListeners);
                        bitRate = getString(R.string.metadata_bitrate, info.bitrate);
                        trackInfoShoutcast = status +
                                lineSeparator + currentListeners +
                                lineSeparator + peakListeners +
                                lineSeparator + maxListeners +
                                lineSeparator + bitRate;
                    }
                    else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A fresh dialog starts at the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    hasNewHtml(item.url);
                }
            });
        }
    }

    /**
     * The track-info helpers Audio517644TrackLoadListener, Audio517644TrackInfoReceiver and
     * Audio517644TrackInfoUpdater reach the screen's methods through these. A stream lookup that
     * found nothing (the empty info) ends with the error toast of Audio517644TrackInfoErrorToast.
     */
    static void showTrackInfo(Audio517644 audio, AudioItem item, ShoutcastInfo info) {
        // Also compared by reference with empty(). A lookup that found nothing clears the fetch
        // state here, because the instance showTrackInfo, which would otherwise do so, is not
        // called.
        if (info == ShoutcastInfo.empty()) {
            audio.infoTask = null;
            audio.pendingTrackItem = null;
            audio.mainHandler.post(new Audio517644TrackInfoErrorToast(audio));
        }
        else {
            audio.showTrackInfo(item, info);
        }
    }

    static void resetBlink(Audio517644 audio) {
        audio.resetBlink();
    }

    static void refreshList(Audio517644 audio) {
        audio.refreshList();
    }

    static void showRefreshAction(Audio517644 audio) {
        audio.showRefreshAction();
    }

    /**
     * Negative indexes, such as RecyclerView's NO_POSITION, are ignored.
     */
    @Override
    public void onTrackClick(int playlistIndex) {
        if (playlistIndex < 0) {
            return;
        }
        playTrackAt(playlistIndex);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio517644_activity_title);
    }

    /**
     * Share stays on the action bar while shareMenuShown is set and is removed otherwise. The
     * refresh item is kept only while needsRefresh is set, and a deferred progress request is
     * applied to it now that it exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuShown) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (needsRefresh) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                showRefreshAction();
            }
        }
        else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.showBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    // Context menu groups and permission request codes.
    private final static int TRACK_RINGTONE = 1;
    private final static int TRACK_NOTIFICATION_SOUND = 2;
    private final static int TRACK_ALARM_SOUND = 3;
    private final static int TRACK_SHARE = 4;
    /**
     * Request code for the system write-settings screen; the group ids above double as request
     * codes for the storage permission.
     */
    private final static int REQUEST_WRITE_SETTINGS = 50;

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Asks the shared checker using the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return featureChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Each time the menu opens, checks the submenu entries that match the stored shuffle and
     * repeat modes; any shuffle mode other than SEQUENTIAL checks the on entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu menu2 = menuItem.getSubMenu();
            if (menu2 != null) {
                switch (getShuffleMode()) {
                    case SEQUENTIAL: {
                        menuItem = menu2.findItem(R.id.shuffle_mode_off);
                        break;
                    }
                    default: {
                        menuItem = menu2.findItem(R.id.shuffle_mode_on);
                        break;
                    }
                }
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu menu2 = menuItem.getSubMenu();
            if (menu2 != null) {
                switch (getRepeatMode()) {
                    case ONE_TRACK: {
                        menuItem = menu2.findItem(R.id.repeat_mode_single);
                        break;
                    }
                    case ALL_TRACKS: {
                        menuItem = menu2.findItem(R.id.repeat_mode_all);
                        break;
                    }
                    default: {
                        menuItem = menu2.findItem(R.id.repeat_mode_off);
                        break;
                    }
                }
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Menu stop goes to the service when it is connected, and the repeat entries need a playlist.
     * Refresh saves the list state before re-expanding, and share builds plain text. Items not
     * handled here go to the base activity.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.stop: {
                if (audioService != null) {
                    final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            // The list position and track state are saved first, so the list scrolls back to the
            // same rows when the expanded playlist arrives.
            case R.id.refresh: {
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.goto_current_track:
                // Shows a toast only.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.share:
                String shareTitle;
                String shareSource;
                // With a track loaded in the service, the service's title is used, and a title
                // equal to no_track counts as none. Stream items append their URL after a space,
                // so a stream with no title shares just the URL.
                if (audioService != null && audioService.hasTrack()) {
                    String currentTitle = audioService.getTrackTitle();
                    shareTitle = (currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(getString(R.string.no_track))) ? getString(R.string.listening_to, currentTitle) : "";
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isStream()) {
                        String description = (shareTitle.length() > 0) ? shareTitle + " " : shareTitle;
                        shareSource = description + currentItem.url;
                    }
                    else {
                        shareSource = shareTitle;
                    }
                }
                else {
                    // Nothing is playing right now, so use the currently selected item.
                    if (playlist != null) {
                        int currentIndex = playlist.getCurrentIndex();
                        // Without a selected track the text is empty.
                        if (currentIndex != -1) {
                            shareTitle = describeTrack(playlist.getCurrentTrack());
                        }
                        else {
                            shareTitle = "";
                        }
                    }
                    else {
                        shareTitle = "";
                    }
                    shareSource = shareTitle;
                }
                // Empty text falls back to listening_to with the app's title.
                String intentTitle = (shareSource.length() == 0) ? getString(R.string.listening_to, AppInfo.getAppTitle(this, titleId)) : shareSource;
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, intentTitle);
                startActivity(shareIntent);
                handled = true;
                break;
            default:
                break;
        }
        if (handled) {
            return true;
        }
        if (super.onOptionsItemSelected(item)) {
            return true;
        }
        return false;
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Saves the list position and track state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        activityPaused = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        activityPaused = true;
        Object object = super.onRetainCustomNonConfigurationInstance();
        return object;
    }

    /**
     * Binds the playback service only when it is neither bound nor binding, and binds the cache
     * service on every start. It then registers each of the four receivers that is not already
     * registered and refreshes the controls; onStop reverses each step.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            // Bind to the service. The service's broadcasts will update the UI.
            serviceBinding = true;
            // Binding with BIND_AUTO_CREATE creates the service if it is not running.
            final Intent startIntent = new Intent("com.Selsalio.lagubersinarmahesalenar.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.Selsalio.lagubersinarmahesalenar.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        bindService(new Intent("com.Orvan.lagubersinarmahesalenar.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Selsalio.lagubersinarmahesalenar.broadcast.STATE_CHANGED");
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
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Orvan.lagubersinarmahesalenar.AudioCache.broadcast.STATUS_CHANGE");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, filter);
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Selsalio.lagubersinarmahesalenar.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.Selsalio.lagubersinarmahesalenar.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Selsalio.lagubersinarmahesalenar.Audio517644.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.Selsalio.lagubersinarmahesalenar.Audio517644.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.Selsalio.lagubersinarmahesalenar.Audio517644.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.Selsalio.lagubersinarmahesalenar.Audio517644.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.Selsalio.lagubersinarmahesalenar.Audio517644.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Runs before the connection arrives; if audioService is still null, the controls show the
        // empty state until onServiceConnected refreshes them.
        refreshPlayerUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, then cancels
     * the sync pass, unbinds both services, unregisters all four receivers, drops the cached views
     * and hides the refresh progress.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio517644_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        unbindService(cacheConnection);
        cacheBound = false;
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Drop the cached views; they are looked up again on the next start.
        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * The request code is the context menu group stored in requestIndex; when the first permission
     * is granted, the sound is saved for requestPosition. The pending request is cleared in every
     * case, including a denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case TRACK_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    saveItemAsSound(requestPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case TRACK_NOTIFICATION_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    saveItemAsSound(requestPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case TRACK_ALARM_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    saveItemAsSound(requestPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        requestIndex = -1;
        requestPosition = -1;
    }

    /**
     * Runs on return from the write-settings screen. Without the right, the request is dropped;
     * with it, the storage permission step follows for the stored group and index.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case (REQUEST_WRITE_SETTINGS): {
                boolean canWriteSettings = canWriteSettings();
                if (!canWriteSettings) {
                    requestIndex = -1;
                    requestPosition = -1;
                    break;
                }
                if (requestIndex != -1 && requestPosition != -1) {
                    requestStoragePermissionThenSave(requestIndex, requestPosition);
                }
                break;
            }
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Before API 23, the write-settings right needs no runtime check.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Stores the pending request and asks the user first. OK opens the system screen for this
     * package with REQUEST_WRITE_SETTINGS, whose result comes back in onActivityResult; cancel and
     * the other buttons clear the request.
     */
    private void requestWriteSettingsPermission(int requestIndex, int requestPosition) {
        this.requestIndex = requestIndex;
        this.requestPosition = requestPosition;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio517644.this.requestIndex = -1;
                                Audio517644.this.requestPosition = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.Selsalio.lagubersinarmahesalenar"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;

                            default:
                                Audio517644.this.requestIndex = -1;
                                Audio517644.this.requestPosition = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        Audio517644.this.requestIndex = -1;
                        Audio517644.this.requestPosition = -1;
                    }
                });
    }

    /**
     * Stores the request, then saves at once if writing to storage is granted. Otherwise it asks
     * for the permission, after an explanation dialog when the system suggests one, using the
     * group id as the request code; onRequestPermissionsResult then finishes the job.
     */
    private void requestStoragePermissionThenSave(int requestIndex, int trackIndex) {
        this.requestIndex = requestIndex;
        this.requestPosition = trackIndex;
        int permission = ContextCompat.checkSelfPermission(Audio517644.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        Audio517644.this.requestIndex = -1;
                                        requestPosition = -1;
                                        break;

                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio517644.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio517644.this.requestIndex);
                                        break;

                                    default:
                                        Audio517644.this.requestIndex = -1;
                                        requestPosition = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                Audio517644.this.requestIndex = -1;
                                requestPosition = -1;
                            }
                        });
            }
            else {
                ActivityCompat.requestPermissions(Audio517644.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestIndex);
            }
            // Continues in onRequestPermissionsResult.
            return;
        }
        // A group other than the three sound groups saves nothing; the request is cleared either
        // way.
        switch (requestIndex) {
            case TRACK_RINGTONE: {
                saveItemAsSound(requestPosition, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case TRACK_NOTIFICATION_SOUND: {
                saveItemAsSound(requestPosition, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case TRACK_ALARM_SOUND: {
                saveItemAsSound(requestPosition, RingtoneManager.TYPE_ALARM);
                break;
            }
            default:
                break;
        }
        this.requestIndex = -1;
        requestPosition = -1;
    }

    /**
     * Label for the toasts below; a type other than the three ringtone types throws
     * IllegalArgumentException.
     */
    private String getSoundTypeLabel(int soundType) {
        String typeLabel;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE: {
                typeLabel = getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                typeLabel = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                typeLabel = getString(R.string.alarm_sound);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + soundType);
            }
        }
        return typeLabel;
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the index is valid,
     * the item is not a live stream, and telephony is present for ringtones. Each failure ends
     * with its own toast. The item, folder and type then go to SetRingtoneService, which reports
     * back through the broadcasts SetRingtoneReceiver listens for.
     */
    private void saveItemAsSound(int trackIndex, int soundType) {
        if (!"mounted".equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(soundType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (item.trackType.isLive()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(soundType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.Selsalio.lagubersinarmahesalenar.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.Selsalio.lagubersinarmahesalenar.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.Selsalio.lagubersinarmahesalenar.SetRingtoneService.RINGTONE_TYPE", soundType);
        startService(intent);
    }

    /**
     * A missing telephony manager counts as having phone service; only PHONE_TYPE_NONE counts as
     * none.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * For expandable playlists, the manager's stored status decides what to re-request: EXPANDED
     * re-expands, SAVED reloads a copy up to one day old, and any other status requests nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio517644_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * A swatch color of -1 leaves the controls background as it is; the body text color is passed
     * on as the light color.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchBodyTextColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(swatchBodyTextColor);
    }

    /**
     * Each entry's group id selects the action, and its item id carries the playlist index, which
     * onContextItemSelected reads back. Group 6 opens track info, and the ringtone entry also
     * needs phone service.
     */
    @Override
    public void onCreateTrackMenu(ContextMenu menu, int playlistIndex) {
        if (playlist == null || !playlist.isValidIndex(playlistIndex)) {
            return;
        }
        AudioItem item = playlist.getItem(playlistIndex);
        if (item != null) {
            menu.setHeaderTitle(item.title);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (item != null) {
            int groupId = 6;
            int itemId = playlistIndex;
            int order = Menu.NONE;
            int titleResId = R.string.audio_context_menu_track_info;
            menu.add(groupId, itemId, order, titleResId);
        }
        if (ringtoneAllowed && hasPhoneService()) {
            menu.add(TRACK_RINGTONE, playlistIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(TRACK_NOTIFICATION_SOUND, playlistIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(TRACK_ALARM_SOUND, playlistIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(TRACK_SHARE, playlistIndex, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareMenuShown = true;

    /**
     * The item id is the playlist index set in onCreateTrackMenu, and -1 goes straight to the base
     * activity. Groups 1 to 4 are the sound and share entries; groups 6 and 11 to 19 are the track
     * info, download, playback and cache actions.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemIndex = item.getItemId();
        if (itemIndex == -1) {
            return super.onContextItemSelected(item);
        }
        boolean returnValue = true;
        switch (item.getGroupId()) {
            case TRACK_RINGTONE: {
                if (!ringtoneAllowed) {
                    break;
                }
                // Setting a system sound needs the write-settings right first and then the storage
                // permission.
                boolean canWrite = canWriteSettings();
                if (canWrite) {
                    requestStoragePermissionThenSave(TRACK_RINGTONE, itemIndex);
                }
                else {
                    requestWriteSettingsPermission(TRACK_RINGTONE, itemIndex);
                }
                break;
            }
            case TRACK_NOTIFICATION_SOUND: {
                if (!notificationAllowed) {
                    break;
                }
                boolean canWrite = canWriteSettings();
                if (canWrite) {
                    requestStoragePermissionThenSave(TRACK_NOTIFICATION_SOUND, itemIndex);
                }
                else {
                    requestWriteSettingsPermission(TRACK_NOTIFICATION_SOUND, itemIndex);
                }
                break;
            }
            case TRACK_ALARM_SOUND: {
                if (!alarmAllowed) {
                    break;
                }
                boolean canWrite = canWriteSettings();
                if (canWrite) {
                    requestStoragePermissionThenSave(TRACK_ALARM_SOUND, itemIndex);
                }
                else {
                    requestWriteSettingsPermission(TRACK_ALARM_SOUND, itemIndex);
                }
                break;
            }
            case TRACK_SHARE: {
                if (!shareAllowed) {
                    break;
                }
                Intent intent = null;
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        String trackTitle = describeTrack(audioItem);
                        // An item that describes to "" shares listening_to with the app title
                        // instead.
                        String shareTitle = (trackTitle.length() == 0) ? getString(R.string.listening_to, AppInfo.getAppTitle(this, titleId)) : trackTitle;
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, shareTitle);
                    }
                    else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (intent != null) {
                    startActivity(intent);
                }
                break;
            }
            // Download the item and play it when the download completes. Each PendingIntent gets a
            // fresh request code from IdGenerator. Without FLAG_UPDATE_CURRENT, getService returns an existing
            // PendingIntent unchanged when the request code and intent match, which would keep its
            // old extras.
            case 11: {
                // Downloads the item and has it played when done. The cache service is given a
                // PendingIntent for the play action carrying the index, playlist id, manager
                // prefix, optional title, and a PendingIntent that reloads the saved playlist.
                // Without a bound cache service, the same data goes in a DOWNLOAD intent. Only
                // HTTP items that are not live qualify.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        if (audioItem.isHttp() && !audioItem.trackType.isLive()) {
                            final int requestCode = IdGenerator.next();
                            final Playlist list = playlist;
                            String title = audioItem.title;
                            final Intent playIntent = new Intent("com.Selsalio.lagubersinarmahesalenar.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.Selsalio.lagubersinarmahesalenar.extra.TRACK_INDEX", itemIndex);
                            playIntent.putExtra("com.Selsalio.lagubersinarmahesalenar.extra.PLAYER_TYPE", 0);
                            if (list != null) {
                                playIntent.putExtra("com.Selsalio.lagubersinarmahesalenar.extra.PLAYLIST_ID", list.id);
                            }
                            playIntent.putExtra("com.Selsalio.lagubersinarmahesalenar.extra.PLAYLIST_MANAGER_PREFIX", Audio517644_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.Selsalio.lagubersinarmahesalenar.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio517644_PlaylistManager.createLoadIntent(this, "Audio517644_playlist.json");
                            playIntent.putExtra("com.Selsalio.lagubersinarmahesalenar.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
                            final PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
                            if (pendingIntent != null) {
                                if (cacheService != null) {
                                    cacheService.downloadFile(audioItem.url, false, true, pendingIntent);
                                }
                                else {
                                    final Intent downloadIntent = new Intent("com.Orvan.lagubersinarmahesalenar.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.Orvan.lagubersinarmahesalenar.extra.FROM_URI", audioItem.url);
                                    downloadIntent.putExtra("com.Orvan.lagubersinarmahesalenar.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.Orvan.lagubersinarmahesalenar.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(downloadIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
            }
            // Queues the download without autoplay, under the same HTTP and non-live rule.
            case 12: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        if (audioItem.isHttp() && !audioItem.trackType.isLive()) {
                            if (cacheService != null) {
                                cacheService.enqueueDownload(audioItem.url);
                            }
                            else {
                                final Intent downloadIntent = new Intent("com.Orvan.lagubersinarmahesalenar.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.Orvan.lagubersinarmahesalenar.extra.FROM_URI", audioItem.url);
                                downloadIntent.putExtra("com.Orvan.lagubersinarmahesalenar.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                }
                break;
            }
            case 13: {
                // Cancelling needs a bound cache service; nothing happens otherwise.
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.url);
                    }
                }
                break;
            }
            case 14:
            case 15: {
                // Both groups play the item as a row click does.
                playTrackAt(itemIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case 16: {
                // Pause playback if the selected item is playing.
                if (audioService != null && playlist != null) {
                    // The check is on the list and on isCurrentIndex(itemIndex), not on which item the
                    // service is on, so the pause goes to the track that is currently playing.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                        // startIndex and autoplay are reset before the pause intent, as on every
                        // other hand-over to the service.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;
            }
            case 17: {
                // Stop playback if the selected item is playing.
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            }
            case 18: {
                // Reset the saved position of the selected item, and seek to the start if it is playing.
                if (audioService != null && playlist != null) {
                    // Records whether any saved position was reset, so the rows are redrawn only
                    // then. When the item is current on the service, playback also seeks to 0;
                    // otherwise only the cache's stored progress is reset, which needs the cache
                    // service.
                    boolean setPosition = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUrl(itemIndex), 0);
                        }
                        setPosition = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUrl(itemIndex), 0);
                        setPosition = true;
                    }
                    if (setPosition) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 19: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            // Deletes the cached file through the bound service or, without one,
                            // with a DELETE intent.
                            cacheService.deleteCache(audioItem.url);
                        }
                        else {
                            final Intent deleteIntent = new Intent("com.Orvan.lagubersinarmahesalenar.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.Orvan.lagubersinarmahesalenar.extra.FROM_URI", audioItem.url);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            }
            case 6: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        audioItem.trackType.isLive();
                        // The item is stored first because onPrepareDialog reads it to start the
                        // fetch when the progress dialog is shown.
                        pendingTrackItem = audioItem;
                        showDialog(GET_TRACK_INFO_DIALOG);
                    }
                }
                break;
            }
            default: {
                returnValue = super.onContextItemSelected(item);
                break;
            }
        }
        return returnValue;
    }

}
