/*
 * Drives an audio playlist screen: a RecyclerView of tracks, a control bar (play, pause, stop,
 * previous, next, shuffle, repeat, seek bar) and per-track context actions. onCreate builds the
 * views and either builds the playlist from resource arrays or asks the playlist manager service
 * to load or expand it. onStart binds the playback and cache services and registers local
 * broadcast receivers, and onStop undoes both, so every service call depends on the bind callbacks
 * having run. The playlist field is replaced by manager broadcasts and handed to the playback
 * service when that service holds the same content, while playback and cache broadcasts refresh
 * the controls and list. Shuffle and repeat modes persist in a named preferences file, and
 * ringtone, share, download and track-info actions run from the context menu through permission
 * prompts and dialogs 2 and 3.
 */
package com.Selsalio.lagubersinarmahesalenar;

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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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
 * Acts as the click listener for every control button wired in onCreate, and as both the track
 * click and context menu listener of the TrackListAdapter it creates in refreshPlaylistView by
 * passing itself three times.
 */
public class Audio517640 extends AndromoActivity implements
        android.view.View.OnClickListener,
        TrackListAdapter.TrackClickListener,
        TrackListAdapter.ContextMenuListener {
    private static boolean useDefaultTheme = true;
    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached
     * for the "material" style.
     */
    private static AndromoActivity.ParentChecker helper = new AndromoActivity.ParentChecker();
    private LocalBroadcastManager broadcastManager;
    /**
     * Each receiver is created and registered in onStart only while its field is null, and
     * unregistered and set back to null in onStop, so a non-null field means the receiver is
     * registered.
     */
    private Audio517640.AudioServiceReceiver audioServiceReceiver;
    private Audio517640.AudioCacheServiceReceiver audioCacheServiceReceiver;
    private Audio517640.SetRingtoneReceiver setRingtoneReceiver;
    private Audio517640.PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Root of the inflated track info layout; replaced each time onCreateDialog builds dialog 2,
     * and searched by onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track info text. onSaveInstanceState reads it from the live scroll
     * view, onCreate restores it, and onPrepareDialog scrolls back to it; it resets to 0 whenever
     * new info is shown.
     */
    int trackInfoScrollY;
    /**
     * The six trackInfo strings are the content of dialog 2. showTrackInfoAsync or the metadata
     * callbacks fill them, onPrepareDialog copies them into the views and hides any section whose
     * string is null or empty, and they survive rotation through the saved state bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info lookup is running or about to start. Saved under "GettingTrackInfo" so a
     * recreated activity knows a lookup was under way; cleared once info is shown, on cancel, on
     * an asset open failure and in onDestroy.
     */
    AudioItem pendingItem;
    /**
     * Running metadata lookup; the progress dialog's cancel listener and onDestroy call
     * cancel(true) on it.
     */
    PlaylistStatusTaskHolder loadTask;
    /**
     * Compared with a live stream URL in isNewBadHtml: a stream whose URL equals this value skips
     * the network lookup and shows empty stream info. Marked volatile and kept across rotation in
     * the saved bundle.
     */
    volatile String lastBadHtml;
    /**
     * True when the track arrays need the playlist manager to expand them. It chooses between
     * loading through the manager and building the playlist directly in onCreate, and gates saving
     * in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private boolean expandingOnResume;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * startRefreshAnimation sets this only when the menu item does not exist yet, so
     * onCreateOptionsMenu can start the spinner once the item is there; saved as
     * "StartProgressWhenActionReady".
     */
    private boolean refreshAnimating;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; set when the playlist is
     * expandable.
     */
    private boolean refreshAvailable;
    boolean showingTrackInfo;
    /**
     * The list the screen shows. It may be the same object the playback service holds: the bind
     * callback adopts the service's instance when contents match, and the manager broadcasts push
     * the activity's instance to the service.
     */
    private Playlist playlist;
    private Audio517640.CacheSyncTask syncTask;
    private BoundServiceHolder cacheState;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * String resource id of the app name, looked up once in onCreate while still -1; share actions
     * fall back to "listening to" plus this name.
     */
    int appNameRes = -1;
    /**
     * Permission request code (1 ringtone, 2 notification, 3 alarm) kept while a rationale dialog,
     * the system permission prompt or the write-settings screen is open; -1 means nothing is
     * waiting.
     */
    private int pendingRequestCode = -1;
    /**
     * Holds the track index passed to startRingtoneRequest or requestWriteSettingsPermission, so
     * the ringtone can be set after the user answers a prompt; -1 means nothing is waiting.
     */
    private int pendingRingtoneType = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Starting colour values; applyThemeColors in onCreate and onToolbarSwatchReady replace both
     * before the indicators are tinted.
     */
    private int accentColor = -536870913;
    private int tintColor = -536870913;
    /**
     * serviceBound is set by the bind callback; serviceBindPending marks a bindService call made
     * but not yet unbound. onStart binds only when both are false, and onStop unbinds when either
     * is true.
     */
    private boolean serviceBound = false;
    private boolean serviceBindPending = false;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * Visibility the blink runnable applies next; it flips after each tick so the time text
     * alternates between visible and invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that constructs the activity, so runnables posted from metadata tasks
     * run on the UI thread where dialogs and views may be touched.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none. Whichever of
     * the bind callback and refreshPlaylistView first has both a playlist and a service plays it
     * and resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Mirror of the title text last set through setTrackTitle. Compared with the no_track string
     * to decide whether the title may be replaced, and kept across rotation as "StatusText".
     */
    private String statusText;
    private int toolbarColor;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    /**
     * Callback for the playback service bind made in onStart or playTrackAt; it takes the service
     * from the binder, refreshes the controls and reconciles the service's playlist with the
     * activity's.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is taken to be a ServiceBinder; any other binder type throws
            // ClassCastException here.
            Audio517640.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Audio517640.this.serviceBound = true;
            // Runs before the playlist checks below, so the controls reflect whatever the service
            // is doing at bind time; a paused track of this playlist also starts the blinking
            // time.
            Audio517640.this.refreshPlayerUi();
            if (Audio517640.this.audioService != null && Audio517640.this.isPlayingOurPlaylist()
                    && Audio517640.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                Audio517640.this.startBlinking();
            }
            if (Audio517640.this.playlist != null && Audio517640.this.audioService != null) {
                Playlist servicePlaylist = Audio517640.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // When the service already plays the same tracks, the activity takes over the
                    // service's Playlist object so the current index and state shown in the list
                    // are the service's own.
                    if (Audio517640.this.playlist.isSameContent(servicePlaylist)) {
                        Audio517640.this.playlist = servicePlaylist;
                        Audio517640.this.audioService.startIndex = 0;
                        Audio517640.this.audioService.setAutoPlay(false);
                        TrackListAdapter adapter = (TrackListAdapter) Audio517640.this.playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service has no tracks yet, so it receives this activity's playlist; auto
                    // play is turned off so nothing starts until a track is chosen or an auto-play
                    // request below fires.
                    Audio517640.this.audioService.setPlaylist(Audio517640.this.playlist);
                    Audio517640.this.audioService.startIndex = 0;
                    Audio517640.this.audioService.setAutoPlay(false);
                }
                // An explicit track from the launch intent wins over the general pending flag;
                // either way both markers are cleared so the request plays once. For example,
                // AutoPlayTrack 2 plays index 2 and resets autoPlayTrack to -1.
                if (Audio517640.this.autoPlayTrack >= 0) {
                    Audio517640.this.playTrackAt(Audio517640.this.autoPlayTrack);
                    Audio517640.this.autoPlayTrack = -1;
                    Audio517640.this.autoPlayPending = false;
                } else if (Audio517640.this.autoPlayPending) {
                    Audio517640.this.playTrackAt(0);
                    Audio517640.this.autoPlayPending = false;
                }
            }
            Audio517640.this.updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            Audio517640.this.serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The cache service is told which cache file to use and preloads another, and only
            // then does startCacheSync run, since the sync reads the service's items.
            Audio517640.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Audio517640.this.cacheServiceBound = true;
            Audio517640.this.audioCacheService.setCurrentFile("audio_cache.dat");
            Audio517640.this.audioCacheService.preloadCache("Audio517640_cache.dat");
            Audio517640.this.startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio517640.this.cacheServiceBound = false;
            // Dropping cacheState here means nothing stale remains from the lost connection.
            Audio517640.this.cacheState = null;
        }
    };
    // Toggles the current time text to make it blink while paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // currentTimeView is looked up lazily by setCurrentTimeText, so until the time has
            // been shown once a tick does nothing.
            if (Audio517640.this.currentTimeView != null) {
                if (Audio517640.this.blinkVisible) {
                    Audio517640.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio517640.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Audio517640.this.blinkVisible = !Audio517640.this.blinkVisible;
            }
        }
    });
    /**
     * Posted on the seek bar, so it runs on the UI thread. Each run copies the service position
     * into the bar and time text, and reposts itself one second later only while the service is
     * playing, so pausing or stopping ends the loop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio517640.this.audioService != null) {
                if (Audio517640.this.seekBar != null) {
                    int position = Audio517640.this.audioService.getPosition();
                    // A position of -1 from the service means there is no position, so the text
                    // shows 0:00.
                    if (position != -1) {
                        Audio517640.this.seekBar.setProgress(position);
                        Audio517640.this.setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        Audio517640.this.seekBar.setProgress(position);
                        Audio517640.this.setCurrentTimeText("0:00");
                    }
                    if (Audio517640.this.audioService.isPlaying()) {
                        Audio517640.this.seekBar.postDelayed(Audio517640.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Writes to the activity-private preferences, not the named file used for modes: the first
     * fully visible row (0 when none is fully visible, as RecyclerView then reports -1), plus the
     * playlist's state name and current index. commit writes synchronously during onPause.
     */
    private void savePlaylistState() {
        if (this.layoutManager != null) {
            int firstPos = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstPos == -1) {
                firstPos = 0;
            }

            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", firstPos);
                    if (this.playlist != null) {
                        ed.putString("playerState", this.playlist.playbackState.name());
                        ed.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    ed.commit();
                }
            }
        }

    }

    /**
     * Asks the playlist manager service to read the saved JSON playlist; the result comes back as
     * a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver.
     * maxAge is in milliseconds, so 86400000 means 24 hours.
     */
    private void loadPlaylist(long maxAge) {
        Intent i = new Intent("com.Arlen.lagubersinarmahesalenar.Audio517640.PlaylistManager.action.LOAD", (Uri) null, this, Audio517640_PlaylistManager.class);
        i.putExtra("com.Arlen.lagubersinarmahesalenar.PlaylistManager.extra.FILENAME", "Audio517640_playlist.json");
        i.putExtra("com.Arlen.lagubersinarmahesalenar.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(i);
    }

    private void savePlaylist() {
        Intent i = new Intent("com.Arlen.lagubersinarmahesalenar.Audio517640.PlaylistManager.action.SAVE", (Uri) null, this, Audio517640_PlaylistManager.class);
        i.putExtra("com.Arlen.lagubersinarmahesalenar.PlaylistManager.extra.FILENAME", "Audio517640_playlist.json");
        // The playlist is handed over through the manager's static slot before the SAVE intent
        // starts the service, which saves that playlist.
        Audio517640_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(i);
    }

    /**
     * Builds a fresh, empty playlist with the stored shuffle and repeat modes, places it in the
     * manager's static slot, and sends the resource array ids so the manager can fill it. The
     * manager saves after expanding and answers with PLAYLIST_EXPANDED or ERROR, and the refresh
     * spinner runs until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.Arlen.lagubersinarmahesalenar.Audio517640.PlaylistManager.action.EXPAND", (Uri) null, this.getApplicationContext(), Audio517640_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistKey = "Audio517640/playlist_956957_417767_517640";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = this.getRepeatMode();
        expander.playlistId = this.getClass().getName();
        Audio517640_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.Arlen.lagubersinarmahesalenar.PlaylistManager.extra.FILES_RES_ID", R.array.Audio517640_track_files);
        intent.putExtra("com.Arlen.lagubersinarmahesalenar.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio517640_track_titles);
        intent.putExtra("com.Arlen.lagubersinarmahesalenar.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio517640_track_descriptions);
        intent.putExtra("com.Arlen.lagubersinarmahesalenar.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio517640_track_types);
        intent.putExtra("com.Arlen.lagubersinarmahesalenar.PlaylistManager.extra.FILENAME", "Audio517640_playlist.json");
        intent.putExtra("com.Arlen.lagubersinarmahesalenar.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshAnimation();
    }

    /**
     * Brings the cache states in line with the playlist, once both the playlist and the cache
     * service are there. A scan still running is cancelled first.
     */
    private void startCacheSync() {
        if (this.playlist != null && this.audioCacheService != null) {
            if (this.syncTask != null) {
                this.syncTask.cancel(true);
            }

            // owner must be set before execute, because doInBackground reads the activity's fields
            // through it on a worker thread.
            this.syncTask = new Audio517640.CacheSyncTask();
            this.syncTask.owner = this;
            this.syncTask.execute();
        }
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
     * list position saved by savePlaylistState, starts a cache sync and handles any pending auto
     * play.
     */
    private void refreshPlaylistView() {
        if (this.playlistView != null) {
            if (this.playlistView.getAdapter() == null) {
                this.playlistView.setAdapter(new TrackListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio517640));
            } else {
                TrackListAdapter adapter = (TrackListAdapter) this.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                // Restores the first fully visible row saved on pause; 0 when nothing was saved.
                int firstPos = prefs.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(firstPos);
                }
            }

            this.startCacheSync();

            // Auto play here starts only when the service is stopped, or paused on another
            // playlist, so a track already playing or paused on this playlist is left alone.
            if (this.playlist != null && this.audioService != null) {
                boolean ours;
                if (this.autoPlayTrack >= 0) {
                    ours = this.playlist.isSameContent(this.audioService.getPlaylist());
                    // && binds tighter than ||, so this reads isStopped() || (isPaused() &&
                    // !ours). Playback starts while the service is stopped, or when it is paused
                    // on another playlist.
                    if (this.audioService.isStopped() || this.audioService.isPaused() && !ours) {
                        this.playTrackAt(this.autoPlayTrack);
                    }

                    // The explicit track request is consumed even when the check above did not
                    // start playback.
                    this.autoPlayTrack = -1;
                } else if (this.autoPlayPending) {
                    ours = this.playlist.isSameContent(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || this.audioService.isPaused() && !ours) {
                        this.playTrackAt(0);
                    }
                } else {
                    // Neither kind of auto play was requested, so the flag clear below is skipped.
                    return;
                }

                this.autoPlayPending = false;
            }

        }
    }

    /**
     * Applies the repeat mode to the service, to the activity's playlist and to the indicator,
     * persists it as REPEAT_MODE, and shows the toast when a message is given; menu callers pass
     * null and get no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMsg) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        this.updateRepeatIndicator(mode);
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }

        if (toastMsg != null && toastMsg.length() > 0) {
            this.showToast(toastMsg);
        }

    }

    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastMsg) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            // Choosing SHUFFLE reshuffles the activity's list; going back to SEQUENTIAL only
            // changes the mode field.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist pl = null;
        if (this.audioService != null) {
            pl = this.audioService.getPlaylist();
        }

        if (pl != null) {
            pl.shuffleMode = mode;
            // The service's list is shuffled only when its content differs from the activity's, so
            // when both are the same list after the bind callback it is not shuffled twice. With
            // no activity playlist the ternary yields true and the service list is shuffled.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !pl.isSameContent(this.playlist) : true)) {
                pl.shuffle();
            }
        }

        this.updateShuffleIndicator(mode);
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", mode.name());
                ed.commit();
            }
        }

        if (toastMsg != null && toastMsg.length() > 0) {
            this.showToast(toastMsg);
        }

    }

    /**
     * Modes live in this fixed-name preferences file, apart from the activity-private preferences
     * used for the list position and playback state.
     */
    private SharedPreferences getPrefs() {
        SharedPreferences prefs = this.getSharedPreferences("com.Arlen.lagubersinarmahesalenar.AudioActivity", Context.MODE_PRIVATE);
        return prefs;
    }

    /**
     * prefs is null only if getSharedPreferences returns null; then the playlist's mode, then the
     * service's, then OFF is used. Otherwise the stored name decides, defaulting to OFF, and
     * valueOf throws IllegalArgumentException for a name that is not a RepeatMode.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = this.getPrefs();
        Playlist.RepeatMode mode = null;
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (mode == null) {
            if (this.playlist != null) {
                return this.playlist.repeatMode;
            }
            if (this.audioService != null) {
                return this.audioService.getRepeatMode();
            }
            mode = Playlist.RepeatMode.OFF;
        }

        return mode;
    }

    /**
     * Same lookup order as getRepeatMode with the PLAYLIST_MODE key: stored value, else
     * SEQUENTIAL; the playlist and service fallbacks apply only without a preferences object.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = this.getPrefs();
        Playlist.ShuffleMode mode = null;
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (mode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * True only with a bound service and a playlist whose content matches the service's; most UI
     * updates and service broadcasts are gated on it.
     */
    private boolean isPlayingOurPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameContent(this.audioService.getPlaylist());
    }

    /**
     * Before API 23 (Android 6.0) writing system settings needs no runtime grant, so it counts as
     * allowed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < 23 ? true : Settings.System.canWrite(this);
    }

    /**
     * getPhoneType() returns 0 (PHONE_TYPE_NONE) on devices without telephony; with no
     * TelephonyManager the device is assumed to have a phone.
     */
    private boolean hasPhoneService() {
        boolean result = true;
        TelephonyManager manager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            result = manager.getPhoneType() != 0;
        }

        return result;
    }

    /**
     * With the menu item present, a progress view replaces it and refreshAnimating stays false;
     * without it, the flag becomes true so onCreateOptionsMenu starts the animation later.
     */
    private void startRefreshAnimation() {
        boolean result = true;
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, R.layout.refresh_progress);
            result = false;
        }

        this.refreshAnimating = result;
    }

    /**
     * Clears the action view and the pending flag, so a later menu rebuild does not restart the
     * spinner.
     */
    private void stopRefreshAnimation() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, (View) null);
        }

        this.refreshAnimating = false;
    }

    /**
     * Checks storage write permission. If held, it maps the request code to a ringtone type (1 to
     * 1, 2 to 2, 3 to 4) and sets it at once; if not, it shows a rationale dialog or asks
     * directly, leaving the code and track waiting. For example, the alarm action calls this with
     * code 3 and track 5, giving setAsRingtone(5, 4).
     */
    private void startRingtoneRequest(int permissionRequestCode, int trackIndex) {
        this.pendingRequestCode = permissionRequestCode;
        this.pendingRingtoneType = trackIndex;
        boolean accessStorage = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == 0;
        if (!accessStorage) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                DialogInterface.OnClickListener ok = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int i) {
                        // The same listener serves both buttons: -2 is the negative (cancel)
                        // button and clears the waiting request, -1 is the positive (OK) button
                        // and opens the system prompt.
                        switch (i) {
                            case -2:
                                Audio517640.this.pendingRequestCode = -1;
                                Audio517640.this.pendingRingtoneType = -1;
                                break;
                            case -1:
                                ActivityCompat.requestPermissions(Audio517640.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio517640.this.pendingRequestCode);
                                break;
                            default:
                                Audio517640.this.pendingRequestCode = -1;
                                Audio517640.this.pendingRingtoneType = -1;
                        }

                    }
                };
                DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio517640.this.pendingRequestCode = -1;
                        Audio517640.this.pendingRingtoneType = -1;
                    }
                };
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), ok, cancel);
            } else {
                // The answer arrives in onRequestPermissionsResult with this same code, which
                // resumes from the stored track index.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, permissionRequestCode);
            }
        } else {
            switch (permissionRequestCode) {
                case 1:
                    this.setAsRingtone(trackIndex, 1);
                    break;
                case 2:
                    this.setAsRingtone(trackIndex, 2);
                    break;
                case 3:
                    this.setAsRingtone(trackIndex, 4);
            }

            this.pendingRequestCode = -1;
            this.pendingRingtoneType = -1;
        }

    }

    /**
     * Checks in order: external storage mounted, playlist present, valid index, not a live stream,
     * and a phone for the ringtone type. Only then does SetRingtoneService receive the item, its
     * folder and the type; each failing check shows its own toast.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item = null;
                if (this.playlist.isValidIndex(trackIndex)) {
                    item = this.playlist.getItem(trackIndex);
                }

                if (item != null) {
                    if (item.trackType.isLive()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!this.hasPhoneService() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.Selsalio.lagubersinarmahesalenar.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.Selsalio.lagubersinarmahesalenar.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.Selsalio.lagubersinarmahesalenar.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Used when WRITE_SETTINGS is not granted. OK opens the system screen for this package with
     * request code 50, and onActivityResult picks the stored request back up; cancel or back
     * clears it.
     */
    private void requestWriteSettingsPermission(int permissionRequestCode, int trackIndex) {
        this.pendingRequestCode = permissionRequestCode;
        this.pendingRingtoneType = trackIndex;
        DialogInterface.OnClickListener ok = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int i) {
                switch (i) {
                    case -2:
                        Audio517640.this.pendingRequestCode = -1;
                        Audio517640.this.pendingRingtoneType = -1;
                        break;
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // getPackageName() here is the activity's own method, so the settings
                        // screen opens for this app.
                        intent.setData(Uri.parse("package:" + getPackageName()));
                        Audio517640.this.startActivityForResult(intent, 50);
                        break;
                    default:
                        Audio517640.this.pendingRequestCode = -1;
                        Audio517640.this.pendingRingtoneType = -1;
                }

            }
        };
        DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Audio517640.this.pendingRequestCode = -1;
                Audio517640.this.pendingRingtoneType = -1;
            }
        };
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), ok, cancel);
    }

    /**
     * Both buttons share one listener, which tells them apart by the button id it receives; the
     * cancel listener covers back presses and taps outside.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    private void stopBlinking() {
        if (this.blinkTimer != null && this.currentTimeView != null) {
            this.blinkTimer.stop();
            // The timer may have stopped on an invisible tick, so the text is forced visible
            // again.
            this.currentTimeView.setVisibility(View.VISIBLE);
        }

    }

    private void startBlinking() {
        if (this.blinkTimer != null) {
            this.blinkTimer.start();
        }
    }

    /**
     * The seek bar is looked up again if onStop cleared it, then reset to zero along with the time
     * text.
     */
    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }

        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }

        this.setCurrentTimeText("0:00");
    }

    private void updateModeIndicators() {
        this.updateShuffleIndicator(this.getShuffleMode());
        this.updateRepeatIndicator(this.getRepeatMode());
    }

    /**
     * True only with a bound cache service, a non-empty name, and a file at the path the service
     * gives for it; the disk check runs on the CacheSyncTask worker thread.
     */
    private boolean hasCachedFile(String filename) {
        return this.audioCacheService != null && filename != null && filename.length() > 0
                && new File(this.audioCacheService.getCacheFilePath(filename)).exists();
    }

    /**
     * Yields "audio_event".
     */
    private static String analyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps the ringtone types used in this class to their display labels; any value other than 1,
     * 2 or 4 throws IllegalArgumentException.
     */
    private String getRingtoneTypeLabel(int ringtoneType) {
        int labelRes;
        switch (ringtoneType) {
            case 1:
                labelRes = R.string.ringtone;
                break;
            case 2:
                labelRes = R.string.notification_sound;
                break;
            case 4:
                labelRes = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return this.getString(labelRes);
    }

    /**
     * False for null or for the URL stored in lastBadHtml; true for any other URL, which sends a
     * live stream to the network lookup.
     */
    private boolean isNewBadHtml(String html) {
        return html != null && !html.equals(this.lastBadHtml);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio517640_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return helper.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Exactly one of the two buttons is shown: pause when playback is running on this playlist,
     * play otherwise. For example, playing=true while the service plays another list still shows
     * play.
     */
    private void updatePlayButtons(boolean playing) {
        boolean isPlayingOurPlaylist = playing && this.isPlayingOurPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (isPlayingOurPlaylist) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (isPlayingOurPlaylist) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Builds the share text. For example, title "T", album "Al", artist "Ar" and year "Y" give "T
     * (Al, Ar, Y)". Artist and year alone give "T (Ar, Y)". Items that show their URL get it
     * appended after a space. Without a title the label is just the URL. The result is wrapped
     * in the listening_to string; with neither it is "".
     */
    private String buildTrackLabel(AudioItem item) {
        String label = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = false;
                if (album != null && album.length() > 0) {
                    hasAlbum = true;
                }

                boolean hasArtist = false;
                if (artist != null && artist.length() > 0) {
                    hasArtist = true;
                }

                boolean hasYear = false;
                if (year != null && year.length() > 0) {
                    hasYear = true;
                }

                if (hasAlbum || hasArtist || hasYear) {
                    String details = title + " (";
                    if (hasAlbum) {
                        details = details + album;
                        if (hasArtist) {
                            details = details + ", " + artist;
                        }

                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasArtist) {
                        details = details + artist;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }

                    title = details + ")";
                }

                label = title;
                // Stream items get their URL after the title: title "T" with URL "u" and no
                // details gives "T u" before the listening_to wrapping.
                if (item.isStream()) {
                    if (label.length() > 0) {
                        label = label + " ";
                    }

                    label = label + item.url;
                }
            } else {
                String url = item.url;
                if (url != null && url.length() > 0) {
                    label = item.url;
                }
            }
        }

        return label.length() > 0 ? this.getString(R.string.listening_to, label) : "";
    }

    /**
     * One Toast is reused, so quick taps on the mode buttons replace the message instead of
     * queuing several toasts.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(msg);
                this.toast.show();
            }

        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with the accent colour; SEQUENTIAL and any
     * other mode reset the plain drawable with the tint colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        switch (mode) {
            case SEQUENTIAL:
                if (shuffleButton != null) {
                    shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                }
                break;
            case SHUFFLE:
                if (shuffleButton != null) {
                    shuffleButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                }
                break;
            default:
                if (shuffleButton != null) {
                    shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                }
        }

    }

    /**
     * ONE_TRACK switches to the repeat-one icon; ONE_TRACK and ALL_TRACKS use the accent colour,
     * OFF and others the tint colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView) this.findViewById(R.id.indicator_repeat);
        switch (mode) {
            case OFF:
                if (indicator != null) {
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                }
                break;
            case ONE_TRACK:
                if (indicator != null) {
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                }
                break;
            case ALL_TRACKS:
                if (indicator != null) {
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                }
                break;
            default:
                if (indicator != null) {
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                }
        }

    }

    /**
     * Marks the index as current, then plays it only when the adapter has an item there and the
     * service is bound. The service receives the playlist and a play intent with the index; if the
     * activity is not bound yet it also binds with that intent, otherwise the controls refresh at
     * once.
     */
    private void playTrackAt(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        AudioItem item = null;
        // playlistView must already exist; onCreate sets it before any track can be chosen.
        TrackListAdapter adapter = (TrackListAdapter) this.playlistView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }

        if (item != null) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.startIndex = 0;
                this.audioService.setAutoPlay(false);
                Intent i = new Intent(this.audioService.getPlayAction(), (Uri) null, this, this.audioService.getClass());
                i.putExtra("com.Selsalio.lagubersinarmahesalenar.extra.TRACK_INDEX", index);
                this.startService(i);
                // Clearing the cached view makes refreshPlayerUi take the title from the service
                // again instead of keeping the old one.
                this.trackTitleView = null;
                if (!this.serviceBound) {
                    this.serviceBindPending = true;
                    this.bindService(i, this.playbackConnection, Context.BIND_AUTO_CREATE);
                } else {
                    this.refreshPlayerUi();
                }
            }

        }
    }

    /**
     * Re-reads the seek bar and sets every control from the service. While this playlist is
     * playing, the bar gets duration, position and a seek listener, and progress updates start if
     * playback runs. Otherwise the controls reset to zero, show no_track and redraw the list.
     */
    private void refreshPlayerUi() {
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingOurPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is refreshed when the view was dropped, when no title was
                    // recorded, or when it still reads no_track, so a title set by a broadcast is
                    // kept on later refreshes.
                    if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        String name = this.audioService.getTrackTitle();
                        this.setTrackTitle(name);
                    }

                    String text = "";
                    int position = this.audioService.getPosition();
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        text = TimeFormat.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        text = "0:00";
                    }

                    this.setCurrentTimeText(text);
                    text = "";
                    int duration = this.audioService.getDuration();
                    if (duration != -1) {
                        text = TimeFormat.format(duration);
                    } else {
                        text = "0:00";
                    }

                    this.setTotalTimeText(text);
                    if (this.audioService.isPlaying()) {
                        // Starts the one-second progress loop; the updater keeps it going only
                        // while playing.
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                // Only user drags seek, and only while this playlist is playing; the time text
                // follows the thumb in both cases, while progress set from code is ignored.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && Audio517640.this.audioService != null) {
                            if (Audio517640.this.isPlayingOurPlaylist()) {
                                Audio517640.this.audioService.seekTo(progress);
                            }

                            Audio517640.this.setCurrentTimeText(TimeFormat.format(progress));
                        }

                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                this.updatePlayButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayButtons(false);
                this.setCurrentTimeText("0:00");
                this.setTotalTimeText("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                this.stopBlinking();
                RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    /**
     * statusText is updated even when the view cannot be found, so the value saved for rotation
     * stays current.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }

        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }

    }

    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }

    }

    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }

        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }

    }

    /**
     * Reads the player type, binds the playback service unless already bound or binding, binds the
     * cache service, and registers one receiver each for playback, cache, ringtone and playlist
     * manager broadcasts; the refresh at the end covers a service that is already bound.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBindPending) {
            this.serviceBindPending = true;
            Intent i = new Intent("com.Selsalio.lagubersinarmahesalenar.audio.action.START", (Uri) null, this, AudioService.class);
            i.putExtra("com.Selsalio.lagubersinarmahesalenar.extra.PLAYER_TYPE", 0);
            // Binding alone creates the service because of BIND_AUTO_CREATE; playback begins later
            // through startService intents.
            this.bindService(i, this.playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is bound on every start; onStop unbinds it unconditionally.
        this.bindService(new Intent("com.Orvan.lagubersinarmahesalenar.AudioCache.action.START", (Uri) null, this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        if (this.audioServiceReceiver == null) {
            IntentFilter iFilter = new IntentFilter("com.Selsalio.lagubersinarmahesalenar.broadcast.STATE_CHANGED");
            iFilter.addAction("com.Selsalio.lagubersinarmahesalenar.broadcast.NOW_PLAYING_TEXT_CHANGED");
            iFilter.addAction("com.Selsalio.lagubersinarmahesalenar.broadcast.POSITION_CHANGED");
            iFilter.addAction("com.Selsalio.lagubersinarmahesalenar.broadcast.TRACK_CHANGED");
            iFilter.addAction("com.Selsalio.lagubersinarmahesalenar.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new Audio517640.AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, iFilter);
            }
        }

        if (this.audioCacheServiceReceiver == null) {
            IntentFilter iFilter = new IntentFilter("com.Orvan.lagubersinarmahesalenar.AudioCache.broadcast.STATUS_CHANGE");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioCacheServiceReceiver = new Audio517640.AudioCacheServiceReceiver();
            this.broadcastManager.registerReceiver(this.audioCacheServiceReceiver, iFilter);
        }

        if (this.setRingtoneReceiver == null) {
            IntentFilter iFilter = new IntentFilter("com.Selsalio.lagubersinarmahesalenar.SetRingtoneService.RINGTONE_SET");
            iFilter.addAction("com.Selsalio.lagubersinarmahesalenar.SetRingtoneService.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, iFilter);
            }
        }

        if (this.playlistManagerReceiver == null) {
            IntentFilter iFilter = new IntentFilter("com.Arlen.lagubersinarmahesalenar.Audio517640.PlaylistManager.broadcast.PLAYLIST_LOADED");
            iFilter.addAction("com.Arlen.lagubersinarmahesalenar.Audio517640.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            iFilter.addAction("com.Arlen.lagubersinarmahesalenar.Audio517640.PlaylistManager.broadcast.PLAYLIST_SAVED");
            iFilter.addAction("com.Arlen.lagubersinarmahesalenar.Audio517640.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            iFilter.addAction("com.Arlen.lagubersinarmahesalenar.Audio517640.PlaylistManager.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new Audio517640.PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, iFilter);
            }
        }

        this.refreshPlayerUi();
    }

    /**
     * Saves the playlist first if it came from the manager and no save is running, cancels the
     * cache scan, unbinds both services, unregisters all four receivers, and drops the cached
     * views so the next start looks them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio517640_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }

        if (this.syncTask != null) {
            this.syncTask.cancel(true);
            this.syncTask = null;
        }

        this.unbindService(this.cacheConnection);
        this.cacheServiceBound = false;
        if (this.serviceBound || this.serviceBindPending) {
            this.unbindService(this.playbackConnection);
            this.serviceBound = false;
            this.serviceBindPending = false;
        }

        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.audioCacheServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioCacheServiceReceiver);
            this.audioCacheServiceReceiver = null;
        }

        if (this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        this.trackTitleView = null;
        // A null seek bar also keeps the POSITION_CHANGED branch from touching it until the next
        // refresh.
        this.seekBar = null;
        this.stopRefreshAnimation();
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position and playback state are written on every pause, so a recreated activity
        // scrolls back to the same row.
        this.savePlaylistState();
        this.expandingOnResume = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Coming back to a stopped screen: if the manager last expanded the playlist it expands
        // again; if it last saved, the saved file is loaded when it is under 24 hours (86400000
        // ms) old.
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio517640_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }

    }

    /**
     * Fills dialog 2 from the trackInfo fields, hiding a section's heading, rule and text when its
     * value is null or empty. For dialog 3 it starts the metadata lookup for pendingItem, since
     * the progress dialog is showing by then.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // A missing title shows the track_has_no_title text instead of an empty line.
                    titleView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
                }

                View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                View line = this.trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                boolean show = this.trackInfoArtist != null && this.trackInfoArtist.length() > 0;
                if (show) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(this.trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                show = this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0;
                if (show) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(this.trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                show = this.trackInfoYear != null && this.trackInfoYear.length() > 0;
                if (show) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(this.trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                show = this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0;
                if (show) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(this.trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                show = this.trackInfoDescription != null && this.trackInfoDescription.length() > 0;
                if (show) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(this.trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so it runs after the new text is laid out; scrolling earlier
                            // would be clamped to the old content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio517640.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Live streams go to the network stream lookup unless the URL matches lastBadHtml;
            // other tracks read tags from a bundled asset or from the file at their URL.
            // Completion is reported through the callback objects.
            final AudioItem item = this.pendingItem;
            if (item != null) {
                if (item.trackType.isLive()) {
                    if (this.isNewBadHtml(item.url)) {
                        this.pendingItem = item;
                        StreamMetadataTask task = new StreamMetadataTask(new TrackInfoLoadCallback(this, item));
                        this.loadTask = task;
                        task.execute(new String[]{item.url});
                    } else {
                        this.showTrackInfoAsync(item, ShoutcastInfo.empty());
                    }
                } else {
                    this.pendingItem = item;
                    TrackInfoCallback itemComplete = new MetadataLoadCallback(this, item);
                    if (item.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(itemComplete);
                        this.loadTask = task;

                        try {
                            String assetName = item.url;

                            // Assets sit under the playlist folder when one is set: folder "music"
                            // and URL "a.mp3" give "music/a.mp3"; with no folder the URL is used
                            // as is.
                            if (this.playlist != null && this.playlist.folder != null && !"".equals(playlist.folder)) {
                                assetName = playlist.folder + "/" + assetName;
                            }

                            AssetFileDescriptor afd = this.getAssets().openFd(assetName);
                            task.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.loadTask = null;
                            this.pendingItem = null;
                            if (this.handler != null) {
                                this.handler.post(new TrackInfoFallbackTask(this, item));
                            }
                        }
                    } else {
                        FileMetadataTask task = new FileMetadataTask(itemComplete);
                        this.loadTask = task;
                        task.execute(new String[]{item.url});
                    }
                }
            } else if (this.handler != null) {
                // Dialog 3 was shown with no item, so an error runnable is posted instead of a
                // lookup.
                this.handler.post(new TrackInfoErrorTask(this));
            }
        }

    }

    /**
     * The lookup has ended, so there is no task left to cancel.
     */
    void clearLoadTask() {
        this.loadTask = null;
    }

    /**
     * The fields hold a new track's info, so the dialog shows it from the top.
     */
    void prepareTrackInfo() {
        this.trackInfoScrollY = 0;
    }

    /**
     * No item waits for its info any more, so a rotation does not bring the progress dialog back.
     */
    void clearPendingItem() {
        this.pendingItem = null;
    }

    /**
     * Clears the lookup state, then on the UI thread removes the progress dialog, fills the
     * trackInfo fields from the item and optional stream info, and shows dialog 2 scrolled to the
     * top. Artist, album and year are set empty, so those sections are hidden.
     */
    void showTrackInfoAsync(final AudioItem item, final ShoutcastInfo info) {
        this.loadTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio517640.this.removeDialog(3);
                    String shoutcastInfo = "";
                    // Stream details are used only for a non-null info that is not the
                    // ShoutcastInfo.empty() object, compared by reference.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String newline = System.getProperty("line.separator");
                        if (info.getName().length() > 0) {
                            // A station name is appended under the title after a blank line: title
                            // "T" and name "N" give "T", blank line, "N".
                            Audio517640.this.trackInfoTitle = item.title + newline + newline + info.getName();
                        } else {
                            Audio517640.this.trackInfoTitle = item.title;
                        }

                        // Five lines: online or offline from streamStatus (non-zero means online),
                        // current and unique listeners, peak, maximum listeners and bitrate, each
                        // from its string resource.
                        shoutcastInfo = Audio517640.this.getString(info.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline + Audio517640.this.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline + Audio517640.this.getString(R.string.metadata_peak_listeners, info.peakListeners) + newline + Audio517640.this.getString(R.string.metadata_max_listeners, info.maxListeners) + newline + Audio517640.this.getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        Audio517640.this.trackInfoTitle = item.title;
                    }

                    Audio517640.this.trackInfoShoutcast = shoutcastInfo;
                    Audio517640.this.trackInfoArtist = "";
                    Audio517640.this.trackInfoAlbum = "";
                    Audio517640.this.trackInfoYear = "";
                    Audio517640.this.trackInfoDescription = item.description;
                    Audio517640.this.trackInfoScrollY = 0;
                    Audio517640.this.showingTrackInfo = true;
                    Audio517640.this.showDialog(2);
                    Audio517640.this.isNewBadHtml(item.url);
                }
            });
        }

    }

    /**
     * Dialog 2 wraps a freshly inflated track info view and clears showingTrackInfo on OK or
     * cancel; dialog 3 is an indeterminate progress dialog whose cancel stops the lookup. The
     * content of both is set in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int i) {
                                Audio517640.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                Audio517640.this.showingTrackInfo = false;
                            }
                        })
                        .create();
            case 3:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(this.getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling only acts while a lookup is running; it stops the task,
                        // forgets the item and removes the dialog so it is rebuilt next time.
                        if (Audio517640.this.loadTask != null) {
                            Audio517640.this.loadTask.cancel(true);
                            Audio517640.this.loadTask = null;
                            Audio517640.this.pendingItem = null;
                            Audio517640.this.removeDialog(3);
                        }

                    }
                });
                return dialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Return from the write-settings screen opened with code 50. If access is now allowed and
        // a request is still waiting, the storage permission step runs next with the stored code
        // and track; otherwise the request is dropped.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingRingtoneType != -1) {
                    this.startRingtoneRequest(this.pendingRequestCode, this.pendingRingtoneType);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingRingtoneType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Inflates the options menu, pins the share item as an always-shown action with its icon or
     * removes it, and keeps or removes the refresh item. A spinner requested before the menu
     * existed starts now that the item is found.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (this.refreshAvailable) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.refreshAnimating) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Radio-style submenu items are checked to match the stored modes each time the menu
        // opens, so changes made with the indicator buttons show up here too.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                int shuffleId;
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleId = R.id.shuffle_mode_off;
                } else {
                    shuffleId = R.id.shuffle_mode_on;
                }

                MenuItem shuffleItem = sub.findItem(shuffleId);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                // Starts at the OFF entry, so any mode outside the three cases checks OFF.
                int repeatId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        repeatId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatId = R.id.repeat_mode_all;
                }

                MenuItem repeatItem = sub.findItem(repeatId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem mi) {
        // Context menu entries are added with the track index as item id and the action as group
        // id, as in onCreateTrackMenu. An id of -1 is passed to super.
        int position = mi.getItemId();
        Intent intent;
        if (position != -1) {
            switch (mi.getGroupId()) {
                // Groups 1 to 3 set the track as ringtone, notification or alarm sound, each only
                // when that option is on; without write-settings access the settings screen comes
                // first, then the storage permission.
                case 1:
                    if (this.ringtoneEnabled) {
                        if (this.canWriteSettings()) {
                            this.startRingtoneRequest(1, position);
                        } else {
                            this.requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                case 2:
                    if (this.notificationEnabled) {
                        if (this.canWriteSettings()) {
                            this.startRingtoneRequest(2, position);
                        } else {
                            this.requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                case 3:
                    if (this.alarmEnabled) {
                        if (this.canWriteSettings()) {
                            this.startRingtoneRequest(3, position);
                        } else {
                            this.requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                // Shares the track label from buildTrackLabel, or "listening to" plus the app name
                // when the label is empty, as plain text through the system share chooser.
                case 4:
                    if (this.shareEnabled) {
                        intent = null;
                        if (this.playlist != null) {
                            AudioItem item = this.playlist.getItem(position);
                            if (item != null) {
                                String text = this.buildTrackLabel(item);
                                if (text.length() == 0) {
                                    text = this.getString(R.string.listening_to, AppInfo.getAppTitle(this, this.appNameRes));
                                }

                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            this.startActivity(intent);
                        }
                    }
                    break;
                // Track info: the item is stored and dialog 3 shown, whose onPrepareDialog starts
                // the lookup.
                case 6:
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(position);
                        if (item != null) {
                            item.trackType.isLive();
                            this.pendingItem = item;
                            this.showDialog(3);
                        }
                    }
                    break;
                // Download then play, for non-live HTTP tracks. A PendingIntent for a PLAY intent
                // carrying the track index, playlist id, manager prefix, title and a load intent
                // is handed to the cache service, directly when bound or through a DOWNLOAD
                // intent. Each PendingIntent gets a request code from IdGenerator.next(), and the
                // system treats PendingIntents with different request codes as distinct.
                case 11:
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(position);
                        if (item != null && item.isHttp() && !item.trackType.isLive()) {
                            int requestCode = IdGenerator.next();
                            Playlist currentPlaylist = this.playlist;
                            String title = item.title;
                            Intent playIntent = new Intent("com.Selsalio.lagubersinarmahesalenar.audio.action.PLAY", (Uri) null, this, AudioService.class);
                            playIntent.putExtra("com.Selsalio.lagubersinarmahesalenar.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.Selsalio.lagubersinarmahesalenar.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.Selsalio.lagubersinarmahesalenar.extra.PLAYLIST_ID", currentPlaylist.id);
                            }

                            playIntent.putExtra("com.Arlen.lagubersinarmahesalenar.extra.PLAYLIST_MANAGER_PREFIX", Audio517640_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.Selsalio.lagubersinarmahesalenar.extra.TITLE", title);
                            }

                            Intent loadIntent = Audio517640_PlaylistManager.createLoadIntent(this, "Audio517640_playlist.json");
                            PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE);
                            playIntent.putExtra("com.Selsalio.lagubersinarmahesalenar.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                            PendingIntent completionIntent = PendingIntent.getService(this, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
                            if (completionIntent != null) {
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.downloadFile(item.url, false, true, completionIntent);
                                } else {
                                    intent = new Intent("com.Orvan.lagubersinarmahesalenar.AudioCache.action.DOWNLOAD", (Uri) null, this.getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.Orvan.lagubersinarmahesalenar.extra.FROM_URI", item.url);
                                    intent.putExtra("com.Orvan.lagubersinarmahesalenar.extra.AUTOPLAY", true);
                                    intent.putExtra("com.Orvan.lagubersinarmahesalenar.extra.AUTOPLAY_INTENT", completionIntent);
                                    this.startService(intent);
                                }

                                analyticsEventName();
                                this.getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Queues a download of a non-live HTTP track without playing it, through the bound
                // service or a DOWNLOAD intent with AUTOPLAY false.
                case 12:
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(position);
                        if (item != null && item.isHttp() && !item.trackType.isLive()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.enqueueDownload(item.url);
                            } else {
                                intent = new Intent("com.Orvan.lagubersinarmahesalenar.AudioCache.action.DOWNLOAD", (Uri) null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.Orvan.lagubersinarmahesalenar.extra.FROM_URI", item.url);
                                intent.putExtra("com.Orvan.lagubersinarmahesalenar.extra.AUTOPLAY", false);
                                this.startService(intent);
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; without it nothing happens.
                case 13:
                    if (this.playlist != null && this.audioCacheService != null) {
                        AudioItem item = this.playlist.getItem(position);
                        if (item != null) {
                            this.audioCacheService.cancelDownload(item.url);
                        }
                    }
                    break;
                // Both groups play the chosen track the same way a row tap does.
                case 14:
                case 15:
                    this.playTrackAt(position);
                    analyticsEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                // Pause is sent only when the service plays this playlist and the chosen row is
                // its current track; groups 17 and 18 apply the same test.
                case 16:
                    boolean doPause = false;
                    if (this.audioService != null && this.playlist != null) {
                        doPause = this.playlist.isSameContent(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position);
                    }

                    if (doPause) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        intent = new Intent(this.audioService.getPauseAction(), (Uri) null, this, this.audioService.getClass());
                        this.startService(intent);
                    }
                    break;
                case 17:
                    boolean doStop = false;
                    if (this.audioService != null && this.playlist != null) {
                        doStop = this.playlist.isSameContent(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position);
                    }

                    if (doStop) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        intent = new Intent(this.audioService.getStopAction(), (Uri) null, this, this.audioService.getClass());
                        this.startService(intent);
                    }
                    break;
                // Rewind to the start: for the current track the service also seeks to 0; for any
                // track the stored cache progress is set to 0 when the cache service is bound. The
                // list redraws only if something changed.
                case 18:
                    boolean changed = false;
                    if (this.audioService != null && this.playlist != null) {
                        if (this.playlist.isSameContent(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoPlay(false);
                            changed = true;
                            this.audioService.seekTo(0);
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setProgress(this.playlist.getUrl(position), 0);
                            }
                        } else if (this.audioCacheService != null) {
                            changed = true;
                            this.audioCacheService.setProgress(this.playlist.getUrl(position), 0);
                        }

                        if (changed) {
                            RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached file of the track, through the bound service or a DELETE
                // intent when unbound.
                case 19:
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(position);
                        if (item != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.deleteCache(item.url);
                            } else {
                                intent = new Intent("com.Orvan.lagubersinarmahesalenar.AudioCache.action.DELETE", (Uri) null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.Orvan.lagubersinarmahesalenar.extra.FROM_URI", item.url);
                                this.startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(mi);
            }

            return true;
        } else {
            return super.onContextItemSelected(mi);
        }
    }

    /**
     * Writes everything onCreate reads back: pending item, stream URL, dialog state with its live
     * scroll offset, dialog text, refresh flags, expandability and the title text.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.refreshAnimating);
        outState.putBoolean("NeedRefreshAction", this.refreshAvailable);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * The saved values are read back in onCreate, so nothing more happens here.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            Intent intent;
            // Play hands the service this playlist and starts at its current index, or 0 without a
            // playlist.
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    intent = new Intent(this.audioService.getPlayAction(), (Uri) null, this, this.audioService.getClass());
                    int index = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.Selsalio.lagubersinarmahesalenar.extra.TRACK_INDEX", index);
                    intent.putExtra("com.Selsalio.lagubersinarmahesalenar.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    analyticsEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    intent = new Intent(this.audioService.getPauseAction(), (Uri) null, this, this.audioService.getClass());
                    this.startService(intent);
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    intent = new Intent(this.audioService.getStopAction(), (Uri) null, this, this.audioService.getClass());
                    this.startService(intent);
                }
            } else if (id == R.id.prev) {
                if (this.isPlayingOurPlaylist()) {
                    intent = new Intent(this.audioService.getPrevAction(), (Uri) null, this, this.audioService.getClass());
                    this.startService(intent);
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (this.isPlayingOurPlaylist()) {
                    intent = new Intent(this.audioService.getNextAction(), (Uri) null, this, this.audioService.getClass());
                    this.startService(intent);
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE based on the stored
                // mode.
                if (id == R.id.indicator_shuffle) {
                    if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                    } else {
                        this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                    }
                } else if (id == R.id.indicator_repeat) {
                    // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF,
                    // with a toast naming the new mode.
                    Playlist.RepeatMode currentMode = this.getRepeatMode();
                    switch (currentMode) {
                        case OFF:
                            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                }

            }
        }
    }

    /**
     * result starts true; cases that leave it false, including unknown ids and the shuffle
     * entries, also give the base class a chance, and its true answer becomes the return value.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        int pos = item.getItemId();
        Intent intent;
        switch (pos) {
            case R.id.refresh:
                this.savePlaylistState();
                this.expandPlaylist();
                analyticsEventName();
                this.getActivityTitleForAnalytics();
                break;
            case R.id.share:
                // Prefers the service's current title, skipping the no_track text and appending a
                // stream's URL; without a service track it labels the playlist's current item. An
                // empty label falls back to "listening to" plus the app name.
                String trackLabel = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String title = this.audioService.getTrackTitle();
                    if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                        trackLabel = this.getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isStream()) {
                        if (trackLabel.length() > 0) {
                            trackLabel = trackLabel + " ";
                        }

                        trackLabel = trackLabel + currentItem.url;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    trackLabel = this.buildTrackLabel(this.playlist.getCurrentTrack());
                }

                if (trackLabel.length() == 0) {
                    trackLabel = this.getString(R.string.listening_to, AppInfo.getAppTitle(this, this.appNameRes));
                }

                intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", trackLabel);
                this.startActivity(intent);
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    intent = new Intent(this.audioService.getStopAction(), (Uri) null, this, this.audioService.getClass());
                    this.startService(intent);
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    result = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    result = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    result = false;
                }
                break;
            case R.id.shuffle_mode_off:
                result = false;
                this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                result = false;
                this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            default:
                result = false;
        }

        if (!result && super.onOptionsItemSelected(item)) {
            result = true;
        }

        return result;
    }

    /**
     * Codes 1 to 3 map to ringtone types 1, 2 and 4 and run only when the first result is granted
     * (0). The waiting request is cleared in every case, granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsRingtone(this.pendingRingtoneType, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsRingtone(this.pendingRingtoneType, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsRingtone(this.pendingRingtoneType, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        this.pendingRequestCode = -1;
        this.pendingRingtoneType = -1;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.expandingOnResume = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.showBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Negative positions, such as -1 when a row is no longer bound, are ignored.
     */
    @Override
    public void onTrackClick(int track) {
        if (track < 0) {
            return;
        }

        this.playTrackAt(track);
        analyticsEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Each entry uses the action as its group id and the track index as its item id, which
     * onContextItemSelected relies on. Track info is offered only with a real item, the ringtone
     * entry only on devices with a phone.
     */
    @Override
    public void onCreateTrackMenu(ContextMenu menu, int track) {
        if (this.playlist != null && this.playlist.isValidIndex(track)) {
            AudioItem item = this.playlist.getItem(track);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, track, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (this.ringtoneEnabled && this.hasPhoneService()) {
                menu.add(1, track, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.notificationEnabled) {
                menu.add(2, track, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmEnabled) {
                menu.add(3, track, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareEnabled) {
                menu.add(4, track, 0, R.string.audio_context_menu_share);
            }
        }

    }

    /**
     * Cancels any running lookup and drops the service reference before the base class tears down.
     */
    @Override
    protected void onDestroy() {
        if (this.loadTask != null) {
            this.loadTask.cancel(true);
            this.loadTask = null;
        }

        this.pendingItem = null;

        this.audioService = null;

        super.onDestroy();
    }

    /**
     * Wires the controls, restores dialog and refresh state from the bundle, reads the auto-play
     * extra, then gets the playlist: from the manager while it is loading, by asking the manager
     * to load when the tracks are expandable, or by building it directly. Themed colours are
     * applied last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio517640_activity_title);
        // The control bar is inflated from a stub; if inflation yields nothing the stub is hidden.
        ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton) this.findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) this.findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) this.findViewById(R.id.stop);
        if (button != null) {
            button.setOnClickListener(this);
        }

        this.playlistView = (RecyclerView) this.findViewById(R.id.recycler);
        this.playlistView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.playlistView.setLayoutManager(this.layoutManager);
        if (this.appNameRes == -1) {
            this.appNameRes = AppInfo.getNameResId(this);
        }

        // True when a track info dialog was showing or a lookup was under way before recreation.
        boolean trackInfoPending;
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoPending;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                trackInfoPending = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshAvailable = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        Intent intent = this.getIntent();
        if (intent != null) {
            // -1 when the extra is absent, meaning no auto play.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.autoPlayPending = false;
        // A load already in progress keeps going; otherwise expandable tracks are loaded through
        // the manager and the rest built directly.
        if (!Audio517640_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio517640_track_types, R.array.Audio517640_track_files);
            if (this.playlistExpandable) {
                this.refreshAvailable = true;
                // Passes a max age of 0 instead of 86400000 ms when a track info dialog was
                // showing or pending.
                this.loadPlaylist(!this.showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                // Non-expandable tracks are built here from the four resource arrays with the
                // stored modes, and the list is shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistKey = "Audio517640/playlist_956957_417767_517640";
                Playlist.PlaylistExpander withTracks = expander.withTracks(this, R.array.Audio517640_track_files,
                        R.array.Audio517640_track_titles,
                        R.array.Audio517640_track_descriptions,
                        R.array.Audio517640_track_types);
                withTracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                withTracks.shuffleMode = this.getShuffleMode();
                withTracks.repeatMode = this.getRepeatMode();
                withTracks.playlistId = this.getClass().getName();
                this.playlist = withTracks.build();
                this.refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                // Only a fresh start recomputes the flags; after rotation they came from the
                // bundle.
                this.refreshAvailable = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio517640_track_types, R.array.Audio517640_track_files);
            }

            if (Audio517640_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
            // Until its broadcast comes, the list shows the playlist the manager holds.
            this.playlist = Audio517640_PlaylistManager.getCurrentPlaylist();
            this.refreshPlaylistView();
        }

        // Stream 3 is AudioManager.STREAM_MUSIC, so the volume keys change media volume on this
        // screen.
        this.setVolumeControlStream(3);
        AdManager.showBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }

        this.applyThemeColors(-1);
    }

    /**
     * A value of -1 means no toolbar colour, so the control bar keeps its background; the title
     * colour is passed on as the accent.
     */
    @Override
    protected void onToolbarSwatchReady(int rgb, int titleRgb) {
        if (rgb != -1) {
            this.toolbarColor = rgb;
            LinearLayout controlsView = (LinearLayout) this.findViewById(R.id.music_controls);
            if (controlsView != null) {
                controlsView.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyThemeColors(titleRgb);
    }

    /**
     * With -1 the accent comes from the toolbar theme when there is one, else the current value
     * stays. The tint colour starts equal to the accent and is derived from it when a theme
     * exists; play, pause, previous, next and the time texts use the accent, the mode indicators
     * the tint.
     */
    private void applyThemeColors(int accentColor) {
        if (accentColor == -1) {
            int themeStyle = ThemeUtils.getToolbarThemeId(this, R.attr.toolbar_theme);
            if (themeStyle != 0) {
                accentColor = ThemeUtils.getNormalColor(ThemeUtils.getToolbarTheme(this, themeStyle));
                this.accentColor = accentColor;
            }
        } else {
            this.accentColor = accentColor;
        }

        this.tintColor = this.accentColor;
        int themeStyle = ThemeUtils.getToolbarThemeId(this, R.attr.toolbar_theme);
        if (themeStyle != 0) {
            this.tintColor = ThemeUtils.deriveActiveColor(ThemeUtils.getToolbarTheme(this, themeStyle), this.accentColor);
        }

        ImageView imgView = (ImageView) this.findViewById(R.id.play);
        if (imgView != null) {
            imgView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        imgView = (ImageView) this.findViewById(R.id.pause);
        if (imgView != null) {
            imgView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }

        textView = (TextView) this.findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }

        imgView = (ImageView) this.findViewById(R.id.prev);
        if (imgView != null) {
            imgView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        imgView = (ImageView) this.findViewById(R.id.next);
        if (imgView != null) {
            imgView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        imgView = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (imgView != null) {
            imgView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }

        imgView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imgView != null) {
            imgView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) this.findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }

    }

    /**
     * Walks the playlist on a worker thread and corrects each track's cache record: the downloaded
     * flag against the file on disk, queued downloads, and the playing, streaming or paused state
     * of the service's current track. The loops stop early once the task is cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio517640 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist ownerPlaylist = this.owner.playlist;
            boolean changed = false;
            if (ownerPlaylist != null && this.owner.audioCacheService != null) {
                boolean cacheEnabled = FileCache.isCacheEnabled();
                boolean autoDownload = FileCache.isDownloadEnabled();
                AudioItem item;
                if (this.owner.audioService != null) {
                    boolean isPlaying = this.owner.playlist.isSameContent(this.owner.audioService.getPlaylist());
                    // When another playlist is playing, the current item is the empty item, so no
                    // row matches it.
                    AudioItem current = isPlaying ? this.owner.audioService.getCurrentItem() : AudioItem.empty();

                    int i = 0;

                    for (int count = this.owner.playlist.size(); i < count && !this.isCancelled(); ++i) {
                        item = this.owner.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            boolean isCurrent = item.matches(current);
                            if (this.owner.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = this.owner.audioCacheService.getItem(url);
                                // A record marked downloaded is cleared when caching is off or its
                                // file is gone; a record in the DOWNLOADED state without the flag
                                // gets the flag when the file exists, or falls back to NONE.
                                if (cacheItem.downloaded) {
                                    if (!(cacheEnabled && this.owner.hasCachedFile(cacheItem.fileName))) {
                                        this.owner.audioCacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && this.owner.hasCachedFile(cacheItem.fileName)) {
                                        this.owner.audioCacheService.setDownloaded(url, true);
                                    } else {
                                        this.owner.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // With automatic downloads on, a queued record is enqueued again,
                                // but only for non-live HTTP tracks.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isHttp() && !item.trackType.isLive()) {
                                        this.owner.audioCacheService.enqueueDownload(item.url);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isPlaying || !isCurrent)) {
                                    this.owner.audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track gets STREAMING or PLAYING while playing and PAUSED
                            // while paused; when neither, continue skips it and changed is left
                            // unset for that row.
                            if (isPlaying && isCurrent) {
                                if (this.owner.audioService.isPlaying()) {
                                    if (this.owner.audioService.isStreaming()) {
                                        this.owner.audioCacheService.setState(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.owner.audioCacheService.setState(url, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!this.owner.audioService.isPaused()) {
                                        continue;
                                    }

                                    this.owner.audioCacheService.setState(url, CacheItem.CacheState.PAUSED);
                                }

                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a playback service only the downloaded flags are checked; rows whose
                    // records already agree are skipped with continue.
                    int i = 0;

                    for (int count = this.owner.playlist.size(); i < count && !this.isCancelled(); ++i) {
                        item = this.owner.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            if (this.owner.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = this.owner.audioCacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    if (!(cacheEnabled && this.owner.hasCachedFile(cacheItem.fileName))) {
                                        this.owner.audioCacheService.setDownloaded(url, false);
                                    } else {
                                        continue;
                                    }
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if (cacheEnabled && this.owner.hasCachedFile(cacheItem.fileName)) {
                                        this.owner.audioCacheService.setDownloaded(url, true);
                                    } else {
                                        this.owner.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                }

                                changed = true;
                            }
                        }
                    }
                }
            } else if (this.owner.playlist != null) {
                AudioCacheService service = this.owner.audioCacheService;
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the UI thread; the list is redrawn only when a record changed and the task was
         * not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!this.isCancelled() && changed && this.owner.playlistView != null) {
                RecyclerView.Adapter adapter = this.owner.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }

    /**
     * Any cache status change redraws the whole list so row download states stay current.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            RecyclerView.Adapter adapter = Audio517640.this.playlistView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * LOADED and EXPANDED replace the activity's playlist with the manager's and reapply the
     * stored modes; NOT_LOADED starts an expansion; an ERROR with ERROR_EXPANDING stops the
     * refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Arlen.lagubersinarmahesalenar.Audio517640.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean isPlayingCurrent = false;
                // This is worked out before the playlist field is replaced, because isSameContent()
                // compares against the old list. A service with no playlist counts as playing
                // ours, so it is given the loaded one.
                if (Audio517640.this.audioService != null && (Audio517640.this.audioService.getPlaylist() == null || Audio517640.this.audioService.getPlaylist().isSameContent(Audio517640.this.playlist))) {
                    isPlayingCurrent = true;
                }

                // Stored modes are read while the old playlist is still in place, then written
                // onto the new list.
                Playlist.RepeatMode repeatMode = Audio517640.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio517640.this.getShuffleMode();
                Playlist pl = Audio517640_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    Audio517640.this.playlist = pl;
                    Audio517640.this.playlist.repeatMode = repeatMode;
                    Audio517640.this.playlist.shuffleMode = shuffleMode;
                    syncPlaylist(Audio517640.this.playlist);
                    Audio517640.this.refreshPlaylistView();
                    Audio517640.this.updateModeIndicators();
                    // A loaded list is saved back through the manager; the expand request already
                    // asks the manager to save afterwards.
                    Audio517640.this.savePlaylist();
                    if (isPlayingCurrent) {
                        Audio517640.this.audioService.setPlaylist(Audio517640.this.playlist);
                        Audio517640.this.audioService.startIndex = 0;
                    }

                    Audio517640.this.refreshPlayerUi();
                    if (Audio517640.this.audioService != null && Audio517640.this.isPlayingOurPlaylist() && Audio517640.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        Audio517640.this.startBlinking();
                    }
                }
            } else if ("com.Arlen.lagubersinarmahesalenar.Audio517640.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio517640.this.expandPlaylist();
            } else if ("com.Arlen.lagubersinarmahesalenar.Audio517640.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlayingCurrent = false;
                // Same test as for a loaded list, evaluated before the field changes.
                if (Audio517640.this.audioService != null && (Audio517640.this.audioService.getPlaylist() == null || Audio517640.this.audioService.getPlaylist().isSameContent(Audio517640.this.playlist))) {
                    isPlayingCurrent = true;
                }

                Playlist.RepeatMode repeatMode = Audio517640.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio517640.this.getShuffleMode();
                Playlist pl = Audio517640_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    Audio517640.this.playlist = pl;
                    Audio517640.this.playlist.repeatMode = repeatMode;
                    Audio517640.this.playlist.shuffleMode = shuffleMode;
                    syncPlaylist(Audio517640.this.playlist);
                    Audio517640.this.refreshPlaylistView();
                    Audio517640.this.updateModeIndicators();
                    if (isPlayingCurrent) {
                        Audio517640.this.audioService.setPlaylist(Audio517640.this.playlist);
                        Audio517640.this.audioService.startIndex = 0;
                    }
                }

                Audio517640.this.stopRefreshAnimation();
            } else if (!"com.Arlen.lagubersinarmahesalenar.Audio517640.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.Arlen.lagubersinarmahesalenar.Audio517640.PlaylistManager.broadcast.ERROR".equals(action)) {
                // valueOf throws IllegalArgumentException if the status extra is not a
                // PlaylistStatus name.
                String statusText = intent.getStringExtra("com.Arlen.lagubersinarmahesalenar.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Audio517640.this.stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }

        }

        // Carries the service's current track position and state over to the new playlist.
        private void syncPlaylist(Playlist dest) {
            if (Audio517640.this.audioService != null && dest != null) {
                Playlist sourcePl = Audio517640.this.audioService.getPlaylist();
                if (sourcePl != null) {
                    Playlist.ensureLoaded();
                    // Both callers assign dest to the playlist field first, so this compares the
                    // service's list with dest. When not the same and the content matches, the
                    // current index is carried over.
                    if (!sourcePl.isSameAs((Object) Audio517640.this.playlist)) {
                        if (!sourcePl.isSameContent(dest)) {
                            return;
                        }

                        int index = sourcePl.getCurrentIndex();
                        // The service list's index is kept when its item is the track the service
                        // reports; otherwise the track is searched in dest by item, then by URL.
                        // For example, if the service plays "b.mp3" and dest has it at row 4, row
                        // 4 becomes current.
                        if (index == -1 || !AudioItem.isSameTrack(sourcePl.getItem(index), Audio517640.this.audioService.getCurrentItem())) {
                            AudioItem current = Audio517640.this.audioService.getCurrentItem();
                            if (current != null) {
                                index = dest.indexOf(current);
                                if (index == -1) {
                                    index = dest.indexOf(current.url);
                                }
                            } else {
                                index = -1;
                            }
                        }

                        if (dest.isValidIndex(index)) {
                            dest.setCurrentIndex(index);
                        }
                    }

                    // The playback state is copied whenever the service has a list, and dest then
                    // becomes the service's playlist.
                    dest.playbackState = Audio517640.this.audioService.getPlaybackState();
                }

                Audio517640.this.audioService.setPlaylist(dest);
                Audio517640.this.audioService.startIndex = 0;
            }

        }
    }

    /**
     * Broadcasts from the playback service are ignored unless it is playing this playlist. State
     * changes drive the buttons, blinking and time, and then resync the cache and redraw the list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isPlaying = Audio517640.this.isPlayingOurPlaylist();
            if (isPlaying) {
                if ("com.Selsalio.lagubersinarmahesalenar.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.Selsalio.lagubersinarmahesalenar.extra.STATE");
                    intent.getIntExtra("com.Selsalio.lagubersinarmahesalenar.extra.PLAYER_TYPE", 0);
                    // valueOf throws IllegalArgumentException if the STATE extra is not a
                    // PlaybackState name.
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                    switch (playbackState) {
                        case Playing:
                            Audio517640.this.refreshPlayerUi();
                            Audio517640.this.updatePlayButtons(true);
                            Audio517640.this.stopBlinking();
                            break;
                        case Paused:
                            Audio517640.this.updatePlayButtons(false);
                            Audio517640.this.startBlinking();
                            break;
                        case Preparing:
                            if (Audio517640.this.audioService != null) {
                                Audio517640.this.setTrackTitle(Audio517640.this.audioService.getTrackTitle());
                            }

                            Audio517640.this.updatePlayButtons(true);
                            Audio517640.this.stopBlinking();
                            if (Audio517640.this.seekBar != null) {
                                Audio517640.this.seekBar.setProgress(0);
                            }

                            Audio517640.this.setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            Audio517640.this.resetSeekBar();
                            Audio517640.this.updatePlayButtons(false);
                            Audio517640.this.stopBlinking();
                            // A stopped service clears the title unless it already reads no_track.
                            if (Audio517640.this.statusText != null && !Audio517640.this.statusText.equals(Audio517640.this.getString(R.string.no_track))) {
                                Audio517640.this.setTrackTitle("");
                            }
                            break;
                        default:
                            break;
                    }

                    Audio517640.this.startCacheSync();
                    RecyclerView.Adapter adapter = Audio517640.this.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.Selsalio.lagubersinarmahesalenar.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio517640.this.seekBar != null) {
                        int position = intent.getIntExtra("com.Selsalio.lagubersinarmahesalenar.extra.SEEK_POSITION", 0);
                        Audio517640.this.seekBar.setProgress(position);
                        String text = TimeFormat.format(position);
                        Audio517640.this.setCurrentTimeText(text);
                    }
                } else if ("com.Selsalio.lagubersinarmahesalenar.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String newText = intent.getStringExtra("com.Selsalio.lagubersinarmahesalenar.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes no_track; a new text while the service is stopped and
                    // the title is not no_track becomes empty.
                    if (newText == null || newText.length() == 0) {
                        newText = Audio517640.this.getString(R.string.no_track);
                    } else if (Audio517640.this.audioService != null && Audio517640.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && Audio517640.this.statusText != null && !Audio517640.this.statusText.equals(Audio517640.this.getString(R.string.no_track))) {
                        newText = "";
                    }

                    Audio517640.this.setTrackTitle(newText);
                } else if (!"com.Selsalio.lagubersinarmahesalenar.broadcast.TRACK_CHANGED".equals(action) && "com.Selsalio.lagubersinarmahesalenar.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.Selsalio.lagubersinarmahesalenar.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        Audio517640.this.setTrackTitle(errorMessage);
                    }
                }

            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Selsalio.lagubersinarmahesalenar.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.Selsalio.lagubersinarmahesalenar.SetRingtoneService.ERROR".equals(action)) {
            }

        }
    }
}
