/*
 * Runs an audio playlist screen. It builds or loads a Playlist, shows it in a RecyclerView through
 * TrackListAdapter, and sends play, pause, stop, seek and skip requests to a bound AudioService by
 * starting it with action intents. Playback state comes back through four local-broadcast
 * receivers, which are registered in onStart and dropped in onStop; they drive the seek bar, time
 * labels, title text, play/pause buttons and a blinking time display. A second bound
 * AudioCacheService keeps per-track download state, and PlaybackSyncTask brings that state in line
 * with the cache files and the service's current track in the background. Loading, expanding and
 * saving the playlist go through Audio517639_PlaylistManager, whose broadcasts swap in the new
 * playlist but keep the saved shuffle and repeat modes.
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
 * Implements three listener interfaces: View.OnClickListener for the music-control buttons, and
 * TrackListAdapter's track-click and context-menu callbacks, so the adapter is given this activity
 * as both listeners when it is created in refreshTrackList.
 */
public class Audio517639 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.ContextMenuListener
{
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio517639_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Sets retainingInstance when the activity is kept across a configuration change. onPause
     * resets it to false, so the flag is true only between this call and the next pause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }






    /**
     * Non-static inner receiver, so it reads and writes the activity's fields directly, such as
     * seekBar, statusText and audioService. onStart registers it on the local broadcast manager
     * for the five service actions, and onStop unregisters it. Every callback therefore runs on
     * the main thread while the activity is started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Compared against literal action strings. These must match the IntentFilter built in
            // onStart, or the broadcast never arrives here.
            String action = intent.getAction();

            // Ignore broadcasts unless the service is playing the current playlist
            if(!isPlayingCurrentPlaylist())
                return;

            // Audio state changed
            if("com.Selsalio.lagubersinarmahesalenar.broadcast.STATE_CHANGED".equals(action))
            {
                String stateStr = intent.getStringExtra("com.Selsalio.lagubersinarmahesalenar.extra.STATE");
                intent.getIntExtra("com.Selsalio.lagubersinarmahesalenar.extra.PLAYER_TYPE", 0);
                // Enum valueOf throws IllegalArgumentException if the extra holds a name that is
                // not a PlaybackState constant, and NullPointerException if the STATE extra is
                // missing. The sender must always include a valid name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                switch(state)
                {
                    // A new track is being prepared, so the seek bar and the current time start
                    // again from zero. The title is taken from the service, and the pause button
                    // is shown ahead of actual playback.
                    case Preparing:
                        if(audioService != null)
                            setTrackTitleText(audioService.getTrackTitle());
                        updatePlayControls(true);
                        stopBlinking();
                        if(seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    // refreshPlayerUi rereads duration and position from the service and posts
                    // progressUpdater again, which restarts the once-a-second seek bar updates.
                    case Playing:
                        refreshPlayerUi();
                        updatePlayControls(true);
                        stopBlinking();
                        break;

                    // While paused, the play button returns and the current-time label starts
                    // blinking through the blinker runnable.
                    case Paused:
                        updatePlayControls(false);
                        startBlinking();
                        break;

                    // onStop sets seekBar to null, so a Stopped broadcast that arrives before the
                    // next refresh looks the view up again rather than skip the reset.
                    case Stopped:
                        if(seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if(seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTimeText("0:00");
                        updatePlayControls(false);
                        stopBlinking();
                        // Any title other than the no_track text is cleared to an empty string on
                        // stop. If no_track is already shown, it stays on screen.
                        if((statusText != null) && !(statusText.equals(getString(R.string.no_track))))
                            setTrackTitleText("");

                        break;

                    default:
                        break;
                }

                // Whatever the new state is, a fresh cache sync pass runs so each row's PLAYING,
                // PAUSED or STOPPED marker follows the service. The adapter is also redrawn at
                // once with the current data, before the sync finishes.
                startCacheSync();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            }

            // Position changed
            else if("com.Selsalio.lagubersinarmahesalenar.broadcast.POSITION_CHANGED".equals(action))
            {
                if(seekBar != null)
                {
                    // Set seek bar progress
                    int position = intent.getIntExtra("com.Selsalio.lagubersinarmahesalenar.extra.SEEK_POSITION", 0);
                    // The seek bar max comes from getDuration in refreshPlayerUi, so this position
                    // is taken in the same units as the duration. TimeFormat turns it into the
                    // text shown.
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            }

            // Now playing text changed
            else if("com.Selsalio.lagubersinarmahesalenar.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingStatus = intent.getStringExtra("com.Selsalio.lagubersinarmahesalenar.extra.NOW_PLAYING_TEXT");
                // Null or empty text falls back to no_track. Non-empty text is blanked when the
                // service is stopped and something other than no_track is on screen, so a stopped
                // player does not keep showing the last track name.
                if((nowPlayingStatus == null) || (nowPlayingStatus.length() == 0))
                    nowPlayingStatus = getString(R.string.no_track);
                else if(                                                                        (audioService != null)
                        &&                                                                      (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                        && (
                                                                                                    (statusText != null)
                                                                                                &&  !(statusText.equals(getString(R.string.no_track)))
                           )
                       )
                    nowPlayingStatus = "";

                setTrackTitleText(nowPlayingStatus);
            }

            // Track changed
            else if("com.Selsalio.lagubersinarmahesalenar.broadcast.TRACK_CHANGED".equals(action))
            {
            }

            // Error
            else if("com.Selsalio.lagubersinarmahesalenar.broadcast.ERROR".equals(action))
            {
                // An error message replaces the title text. It also becomes statusText, so
                // refreshPlayerUi then leaves it alone unless it equals no_track.
                String errorMessage = intent.getStringExtra("com.Selsalio.lagubersinarmahesalenar.extra.ERROR_MESSAGE");
                if(errorMessage != null)
                    setTrackTitleText(errorMessage);
            }
        }
    }





    /**
     * Receives the ringtone service's RINGTONE_SET and ERROR broadcasts, which onStart registers.
     * Neither branch changes anything on this screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if("com.Selsalio.lagubersinarmahesalenar.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if("com.Selsalio.lagubersinarmahesalenar.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }





    /**
     * Background pass started only by startCacheSync. It reads the activity's playlist,
     * audioService and audioCacheService from the worker thread and returns a Boolean telling
     * whether the track list must be redrawn. The activity field must be set before execute, as
     * startCacheSync does.
     */
    final class PlaybackSyncTask extends AsyncTask
    {
        /**
         * Set by startCacheSync before execute, because doInBackground reaches every service and
         * the playlist through it.
         */
        Audio517639 activity;

        @Override
        protected void onCancelled()
        {
        }

        /**
         * Two loops, chosen by whether the audio service is bound. With it, rows are also marked
         * PLAYING, STREAMING, PAUSED or STOPPED from the service; without it, only the downloaded
         * flags are checked against the files on disk.
         */
        @Override
        protected Object doInBackground(Object[] params)
        {
            // Bring the cache states of the playlist's tracks up to date
            boolean shouldUpdateTrackList = false;

            // Without a playlist or a bound cache service nothing is checked, and false is
            // returned, so no redraw happens.
            if((activity.playlist != null) && (activity.audioCacheService != null))
            {
                // Is download allowed?
                boolean downloadAllowed = FileCache.isCacheEnabled();
                // downloadAllowed comes from FileCache.isCacheEnabled and cleanupEnabled from
                // FileCache.isDownloadEnabled. The first decides whether cached files count; the
                // second decides whether QUEUED items are handed to enqueueDownload.
                boolean cleanupEnabled = FileCache.isDownloadEnabled();

                // When another playlist is playing, playingCurrentPlaylist is false, so no row of
                // this list can reach the PLAYING or PAUSED branch below.
                if(activity.audioService != null)
                {
                    boolean playingCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another playlist is playing, playingItem is AudioItem.empty() and the
                    // checks below also require playingCurrentPlaylist, so no track of this list
                    // is treated as the one being played.
                    AudioItem playingItem = playingCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int trackCount = activity.playlist.size();
                    for(int i = 0; i < trackCount; i++)
                    {
                        // Checked once per track, so a cancel(true) from startCacheSync or onStop
                        // stops mid-list. AsyncTask then calls onCancelled instead of
                        // onPostExecute, so a partial pass never redraws the list.
                        if(isCancelled())
                            break;

                        AudioItem audioItem = activity.playlist.getItem(i);
                        if(audioItem != null)
                        {
                            // Get file's media Uri
                            String audioUri = audioItem.url;

                            // Is this the file we're currently playing?
                            boolean isBeingPlayed = audioItem.matches(playingItem);

                            // Get file's cached state
                            boolean fileCached = activity.audioCacheService.hasItem(audioUri);
                            // Tracks the cache service has no record of skip the downloaded
                            // checks, but they can still be marked as playing further down if they
                            // are the service's current item.
                            if(fileCached)
                            {
                                // File is in cache service so get details
                                CacheItem cacheItem = activity.audioCacheService.getItem(audioUri);
                                // The flag says the file is downloaded but the file is missing, or
                                // caching is off, so the flag is cleared. Example: a cached item
                                // whose file was deleted gives isCacheFileAvailable false, which
                                // leads to setDownloaded(false) and a redraw.
                                if(cacheItem.downloaded)
                                {
                                    // File is cached
                                    boolean useCacheFile = downloadAllowed && activity.isCacheFileAvailable(cacheItem.fileName);
                                    if(!useCacheFile)
                                    {
                                        // Non-existent cache file - invalidate
                                        activity.audioCacheService.setDownloaded(audioUri, false);
                                        shouldUpdateTrackList = true;
                                    }
                                }
                                else
                                {
                                    // The flag is off but the state reads DOWNLOADED. If the file
                                    // exists and caching is on, the flag is turned back on;
                                    // otherwise the state drops to NONE. Either way the list is
                                    // redrawn.
                                    if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                    {
                                        boolean useCacheFile = downloadAllowed && activity.isCacheFileAvailable(cacheItem.fileName);
                                        if(useCacheFile)
                                        {
                                            // Set cached flag
                                            activity.audioCacheService.setDownloaded(audioUri, true);
                                        }
                                        else
                                        {
                                            // Non-existent cache file - invalidate
                                            activity.audioCacheService.setState(audioUri, CacheItem.CacheState.NONE);
                                        }
                                        shouldUpdateTrackList = true;
                                    }
                                }

                                // Look for queued files that need to be removed from the queue
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // A QUEUED item is passed to enqueueDownload again only when
                                // cleanupEnabled is true, the item is fetched over http, and its
                                // track type is not live.
                                if(cleanupEnabled && (cacheState == CacheItem.CacheState.QUEUED))
                                {
                                    if(audioItem.isHttp() && !(audioItem.trackType.isLive()))
                                        activity.audioCacheService.enqueueDownload(audioItem.url);
                                }
                                else if((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING))
                                {
                                    // A row still marked PLAYING or STREAMING that is not the
                                    // service's current item becomes STOPPED. Example: after the
                                    // service moves from track 2 to track 3, row 2 keeps its
                                    // PLAYING marker until this pass clears it.
                                    if(!playingCurrentPlaylist || !isBeingPlayed)
                                    {
                                        activity.audioCacheService.setState(audioUri, CacheItem.CacheState.STOPPED);
                                        shouldUpdateTrackList = true;
                                    }
                                }
                            }
                            // The current track gets STREAMING or PLAYING while the service plays,
                            // and PAUSED while it is paused. In any other service state the row's
                            // cache state is left as it was.
                            if(playingCurrentPlaylist && isBeingPlayed)
                            {
                                if(activity.audioService.isPlaying())
                                {
                                    if(activity.audioService.isStreaming())
                                        activity.audioCacheService.setState(audioUri, CacheItem.CacheState.STREAMING);
                                    else
                                        activity.audioCacheService.setState(audioUri, CacheItem.CacheState.PLAYING);
                                    shouldUpdateTrackList = true;
                                }
                                else if(activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setState(audioUri, CacheItem.CacheState.PAUSED);
                                    shouldUpdateTrackList = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Same downloaded-flag checks as above, used while the audio service is not
                    // yet bound. No row is marked playing or stopped here.
                    int trackCount = activity.playlist.size();
                    for(int i = 0; i < trackCount; i++)
                    {
                        if(isCancelled())
                            break;

                        AudioItem audioItem = activity.playlist.getItem(i);
                        if(audioItem != null)
                        {
                            // Get file's media Uri
                            String audioUri = audioItem.url;

                            // Get file's cached state
                            boolean fileCached = activity.audioCacheService.hasItem(audioUri);
                            if(fileCached)
                            {
                                // File is in cache service so get details
                                CacheItem cacheItem = activity.audioCacheService.getItem(audioUri);
                                if(cacheItem.downloaded)
                                {
                                    // File is cached
                                    boolean useCacheFile = downloadAllowed && activity.isCacheFileAvailable(cacheItem.fileName);
                                    if(!useCacheFile)
                                    {
                                        // Non-existent cache file - invalidate
                                        activity.audioCacheService.setDownloaded(audioUri, false);
                                        shouldUpdateTrackList = true;
                                    }
                                }
                                else
                                {
                                    if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                    {
                                        boolean useCacheFile = downloadAllowed && activity.isCacheFileAvailable(cacheItem.fileName);
                                        if(useCacheFile)
                                        {
                                            // Set cached flag
                                            activity.audioCacheService.setDownloaded(audioUri, true);
                                        }
                                        else
                                        {
                                            // Non-existent cache file - invalidate
                                            activity.audioCacheService.setState(audioUri, CacheItem.CacheState.NONE);
                                        }
                                        shouldUpdateTrackList = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Boxed because the task uses the raw AsyncTask type; onPostExecute casts it back to
            // Boolean.
            return new Boolean(shouldUpdateTrackList);
        }


        /**
         * Runs on the main thread. It only redraws the list, because the cache service calls above
         * already changed the stored states.
         */
        @Override
        protected void onPostExecute(Object result)
        {
            Boolean shouldUpdateTrackList = (Boolean)result;
            // A cancelled pass or one that changed nothing leaves the list as it is, which avoids
            // a redraw on every sync.
            if(!isCancelled() && shouldUpdateTrackList)
            {
                // Update track list
                if(activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if(adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }






    /**
     * Redraws the whole track list on any STATUS_CHANGE broadcast from the cache service.
     * recyclerView is set in onCreate, before onStart registers this receiver.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if(adapter != null)
                adapter.notifyDataSetChanged();
        }
    }






    /**
     * Handles the playlist manager's LOAD, EXPAND and SAVE results. PLAYLIST_LOADED and
     * PLAYLIST_EXPANDED swap in the manager's current playlist, PLAYLIST_NOT_LOADED falls back to
     * expanding, and ERROR_EXPANDING only stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Handle "playlist loaded" broadcast
            if("com.example.audioplayer.Audio517639.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Enable repeat and shuffle?
                boolean enableRepeatAndShuffle = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                // enableRepeatAndShuffle and the two modes are read before playlist is replaced.
                // The comparison must use the old list, and the modes come from preferences, so
                // the newly loaded object gets the user's current choice rather than what was
                // stored with it.
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();

                // Get playlist from service
                Playlist newPlaylist = Audio517639_PlaylistManager.getCurrentPlaylist();
                // A null playlist from the manager leaves the screen on its current list. Nothing
                // else in this branch runs.
                if(newPlaylist != null)
                {
                    // Update playlist object
                    playlist = newPlaylist;
                    // The saved modes overwrite whatever the loaded playlist carried, so
                    // indicators, menus and the service all agree with preferences.
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;

                    // Update playlist in service
                    syncServicePlaylist(playlist);

                    // Refresh list of tracks
                    refreshTrackList();

                    // Update repeat and shuffle indicators
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Save playlist to configured file so that it persists when the app is terminated
                    savePlaylist();

                    // Enable repeat and shuffle?
                    if(enableRepeatAndShuffle)
                    {
                        // The service is handed this list only if it had none or had the same
                        // playlist. A different playlist that is playing elsewhere is not
                        // replaced. startIndex is reset to 0 each time the service gets a list.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // Refresh player UI
                    refreshPlayerUi();

                    // Start blinking again if necessary
                    if                                                                         (    (audioService != null)
                                                                                                            && isPlayingCurrentPlaylist()
                                                                                                            && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                                                                                                   )
                    {
                        // Replacing the list and calling refreshPlayerUi calls stopBlinking, so a
                        // paused player gets its blinking time display back here.
                        startBlinking();
                    }
                }
            }

            // Handle "playlist not loaded" broadcast
            else if("com.example.audioplayer.Audio517639.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
                expandPlaylist();

            // Handle "playlist expanded" broadcast
            else if("com.example.audioplayer.Audio517639.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Enable repeat and shuffle?
                boolean enableRepeatAndShuffle = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                // Same steps as the loaded case, without savePlaylist and refreshPlayerUi.
                // expandPlaylist already asks the manager to save after expanding. The spinner is
                // stopped even when no playlist came back.
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();

                // Get playlist from service
                Playlist newPlaylist = Audio517639_PlaylistManager.getCurrentPlaylist();
                if(newPlaylist != null)
                {
                    // Update playlist object
                    playlist = newPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;

                    // Update playlist in service
                    syncServicePlaylist(playlist);

                    // Refresh list of tracks
                    refreshTrackList();

                    // Update repeat and shuffle indicators
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Enable repeat and shuffle?
                    if(enableRepeatAndShuffle)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Stop refresh animation
                stopRefreshAnimation();
            }

            // Handle "playlist saved" broadcast
            else if("com.example.audioplayer.Audio517639.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }

            // Handle error broadcast
            else if("com.example.audioplayer.Audio517639.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The STATUS extra key differs from the action prefix used by the filter, so both
                // strings must match what the manager sends.
                String statusStr = intent.getStringExtra("com.example.audioplayer.PlaylistManager.extra.STATUS");
                if(statusStr != null)
                {
                    // valueOf throws for a status name that is not a PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch(status)
                    {
                        // Only an expand failure changes the UI, by stopping the refresh spinner
                        // that expandPlaylist started. Save and load errors are ignored here.
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        case ERROR_SAVING:
                            break;

                        case ERROR_LOADING:
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }


    /**
     * Parent activity class names come from the activity_000_classes string array resource.
     */
    @Override
    public String[] getParentClassNamesArray(){ return getResources().getStringArray(R.array.activity_000_classes); }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Reachability of the parent is asked of the shared static themeHelper with the "material"
     * key.
     */
    @Override
    protected boolean isParentReachable()
    {
        return themeHelper.isReachable(this, "material");
    }

    /**
     * Order matters here. localBroadcastManager must exist before onStart registers receivers, the
     * controls stub must be inflated before the buttons are looked up, and recyclerView and
     * layoutManager must be set before refreshTrackList or the playlist branches below use them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Every receiver in this activity is local, so broadcasts stay inside the app process.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio517639_activity_title);

        // Inflate music controls
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        // The stub is missing from some layouts; then no controls are inflated, and every later
        // lookup of a control returns null and is skipped.
        if(stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated view keeps the id from its own layout rather than being
            // given a new one.
            stub.setInflatedId(View.NO_ID);
            // If inflation yields nothing, the stub is hidden so it takes no space.
            if(stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }

        // Set up control buttons
        if(playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        // Play and pause are kept in fields because updatePlayControls swaps their visibility
        // often. The other buttons are only given this activity as their click listener.
        if(playButton != null)
            playButton.setOnClickListener(this);
        if(pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if(prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if(nextButton != null)
            nextButton.setOnClickListener(this);
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(shuffleButton != null)
            shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if(repeatButton != null)
            repeatButton.setOnClickListener(this);
        ImageButton stopButton = (ImageButton)findViewById(R.id.stop);
        if(stopButton != null)
            stopButton.setOnClickListener(this);

        // Set up track list
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip re-measuring itself when adapter contents change,
        // which happens on every notifyDataSetChanged here.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // appNameRes is -1 until first resolved; the app title it names is used for share text
        // when nothing better is available.
        if(appNameRes == -1)
            appNameRes = AppInfo.getNameResId(this);

        // Restore saved state
        boolean trackInfoPending;
        // Restores the fields written by onSaveInstanceState under the same keys, including
        // "LastBad7Html" for lastBadHtml.
        if(savedInstanceState != null)
        {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A non-null pending item means a metadata lookup was running when the activity was
            // destroyed. trackInfoPending then changes the maxAge used to load the playlist below.
            pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if(pendingTrackItem != null)
                trackInfoPending = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The saved title is shown again at once. setTrackTitleText also puts it back in
            // statusText.
            statusText = savedInstanceState.getString("StatusText");
            if(statusText != null)
                setTrackTitleText(statusText);
            // The refresh spinner cannot run before the menu exists, so this flag is kept and
            // onCreateOptionsMenu starts the animation once refreshMenuItem is found.
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
            trackInfoPending = false;

        // Auto play?
        Intent intent = getIntent();
        if(intent != null)
        {
            // -1 means no autoplay. The index is used by refreshTrackList or onServiceConnected,
            // whichever first finds both a playlist and a bound service, and is then reset to -1.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // autoPlayPending starts false for each creation. The shown code assigns it only false.
        autoPlayPending = false;

        // Load or build the playlist
        if(!Audio517639_PlaylistManager.isLoadingOrExpanding(this))
        {
            // An expandable playlist is loaded from its saved file asynchronously. The maximum age
            // is 86400000 ms (24 hours), or 0 when the track-info dialog was showing or pending.
            // The result arrives through PlaylistManagerReceiver.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio517639_track_types, R.array.Audio517639_track_files);
            if(playlistExpandable)
            {
                needRefreshAction = true;
                startPlaylistLoad(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            }
            else
            {
                // A non-expandable playlist is built in place from the four resource arrays of
                // files, titles, descriptions and types, using the current shuffle and repeat
                // preferences and the class name as id.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistKey = "Audio517639/playlist_956957_417767_517639";
                Playlist.PlaylistExpander resourceExpander = expander.withTracks(this, R.array.Audio517639_track_files, R.array.Audio517639_track_titles, R.array.Audio517639_track_descriptions, R.array.Audio517639_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.playlistId = getClass().getName();
                playlist = resourceExpander.build();
                refreshTrackList();
            }
        }
        else
        {
            // The manager is already loading or expanding, so no new request is sent.
            // Expandability is recomputed only on a fresh start, because a restored bundle already
            // carries it.
            if(savedInstanceState == null)
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio517639_track_types, R.array.Audio517639_track_files);
            // Only expansion shows the spinner; a plain load runs without it.
            if(Audio517639_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
            // Until its broadcast comes, the list shows the playlist the manager holds.
            playlist = Audio517639_PlaylistManager.getCurrentPlaylist();
            // Until the manager's broadcast arrives, the list shows the playlist the manager
            // currently holds, which may be null.
            refreshTrackList();
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.showBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Remember display rotation
        Display defaultDisplay = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // Rotation is stored in displayRotation, which stays -1 when no default display is
        // available.
        if(defaultDisplay != null)
            displayRotation = defaultDisplay.getRotation();

        // -1 asks updateControlColors to take the active color from the toolbar theme.
        updateControlColors(-1);
    }

    /**
     * When the activity comes back from being stopped, an expandable playlist is refreshed
     * according to what the manager reports.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if(playlistExpandable)
        {
            AdManager.refresh();

            // Is playlist saved or needs to be expanded?
            PlaylistStatus status = Audio517639_PlaylistManager.getStatus(this);
            // EXPANDED starts a new expansion. SAVED reloads from the file with a maximum age of
            // 1440 × 60000 = 86,400,000 ms, the same as onCreate uses. Other statuses leave the
            // list alone.
            if(status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if(status == PlaylistStatus.SAVED)
                startPlaylistLoad(1440 * 60000);
        }

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Writes the keys that onCreate reads back. The track-info text is saved every time, so a
     * dialog shown before recreation can be refilled without fetching metadata again.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        // A running lookup is saved only as its item; onCreate uses it to tell that track info was
        // pending.
        if(pendingTrackItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view only while it is showing. Otherwise
        // no key is written, and onCreate's default of 0 applies.
        if(showingTrackInfo && (trackInfoView != null))
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Checks the radio item in each submenu that matches the stored preferences, every time the
     * menu is about to show. This keeps it in step with changes made through the control buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Is the shuffle off or on?
        MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
        if(shuffleModeMenuItem != null)
        {
            SubMenu subMenu = shuffleModeMenuItem.getSubMenu();
            if(subMenu != null)
            {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Any shuffle mode other than SEQUENTIAL checks the "on" item.
                int itemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem menuItem = subMenu.findItem(itemId);
                if(menuItem != null)
                    menuItem.setChecked(true);
            }
        }

        // Change the repeat based on current setting
        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if(repeatModeMenuItem != null)
        {
            SubMenu subMenu = repeatModeMenuItem.getSubMenu();
            if(subMenu != null)
            {
                Playlist.RepeatMode playlistMode = getRepeatMode();
                // Starts at repeat_mode_off, so a mode outside the three cases still checks the
                // off item.
                int itemId = R.id.repeat_mode_off;
                switch(playlistMode)
                {
                    case OFF:           itemId = R.id.repeat_mode_off; break;
                    case ALL_TRACKS:    itemId = R.id.repeat_mode_all; break;
                    case ONE_TRACK:     itemId = R.id.repeat_mode_single; break;
                }
                MenuItem menuItem = subMenu.findItem(itemId);
                if(menuItem != null)
                    menuItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Builds the menu once per invalidation. The share item is kept or removed by
     * shareMenuVisible, and the refresh item by needRefreshAction.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share?
        if(shareMenuVisible)
        {
            MenuItem menuItem = menu.findItem(R.id.share);
            if(menuItem != null)
            {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if(menuItem != null)
                {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        // Refresh?
        if(needRefreshAction)
        {
            // The refresh item is stored so startRefreshAnimation and stopRefreshAnimation can
            // swap its action view. A spinner requested before the menu existed starts here.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(refreshAnimating)
                startRefreshAnimation();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Returns true for handled items; otherwise it passes the item to the base class. The shuffle
     * cases leave handled false, so those items reach the base class as well.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch(item.getItemId())
        {
            // The list position is saved first, so refreshTrackList can scroll back to it when the
            // expanded playlist arrives.
            case R.id.refresh:
                // Save list position before expanding
                savePlaybackState();

                expandPlaylist();
                handled = true;

                // Local events
                getEventAction();
                getActivityTitleForAnalytics();
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // Repeat options need a playlist. With none, the item falls through to the base class.
            case R.id.repeat_mode_off:
                if(playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if(playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if(playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            // Stopping is a request to the service through startService with its own stop action,
            // not a direct method call.
            case R.id.stop:
                if(audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                handled = true;
                break;

            // This screen always answers the "go to current track" item with the no_current_track
            // toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // Share text is built from the service's current track first, then from the playlist's
            // current item, and finally from the app title. Example: service title "Song" on a
            // stream item with url u gives listening_to("Song") followed by " u".
            case R.id.share:
            {
                String theText = "";
                // A title equal to the no_track text is not shared; only a stream url, if any, is
                // used.
                if((audioService != null) && audioService.hasTrack())
                {
                    String trackTitle = audioService.getTrackTitle();
                    if((trackTitle != null) && (trackTitle.length() > 0) && !(trackTitle.equals(getString(R.string.no_track))))
                        theText = getString(R.string.listening_to, trackTitle);
                    AudioItem audioItem = audioService.getCurrentItem();
                    if((audioItem != null) && audioItem.isStream())
                    {
                        if(theText.length() > 0)
                            theText += " ";
                        theText += audioItem.url;
                    }
                }
                else if((playlist != null) && (playlist.getCurrentIndex() != -1))
                    theText = describeItem(playlist.getCurrentTrack());
                // When neither source gave text, the app title is used, so the share text is never
                // empty.
                if(theText.length() == 0)
                    theText = getString(R.string.listening_to, AppInfo.getAppTitle(this, appNameRes));

                // Plain-text ACTION_SEND lets the user pick any app that accepts shared text.
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, theText);

                startActivity(shareIntent);

                handled = true;
                break;
            }
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Binds both services and registers the four receivers each time the activity becomes visible;
     * onStop undoes all of it. refreshPlayerUi runs at the end so the controls reflect the last
     * known service state.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        // Reload preferences
        playerType = PodcastPreferences.getPlayerType(this);

        // Start service if it isn't already running
        if(!serviceBound && !serviceBindRequested)
        {
            // Set before bindService, so a second onStart or playTrackAt does not bind again while
            // the connection is still pending.
            serviceBindRequested = true;
            // The START action and PLAYER_TYPE 0 go to the service with the bind, and
            // BIND_AUTO_CREATE creates it if it is not running.
            Intent intent = new Intent("com.Selsalio.lagubersinarmahesalenar.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.Selsalio.lagubersinarmahesalenar.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start with no guard flag, matching the unconditional
        // unbind in onStop.
        bindService(new Intent("com.Orvan.lagubersinarmahesalenar.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);

        // Create broadcast receiver to receive user information status updates from the service
        if(audioServiceReceiver == null)
        {
            // These five actions are exactly those AudioServiceReceiver compares against. An
            // action added to one place needs to be added to the other.
            IntentFilter filter = new IntentFilter("com.Selsalio.lagubersinarmahesalenar.broadcast.STATE_CHANGED");
            filter.addAction("com.Selsalio.lagubersinarmahesalenar.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.Selsalio.lagubersinarmahesalenar.broadcast.POSITION_CHANGED");
            filter.addAction("com.Selsalio.lagubersinarmahesalenar.broadcast.TRACK_CHANGED");
            filter.addAction("com.Selsalio.lagubersinarmahesalenar.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        // Create broadcast receiver to receive cache state changes from the audio cache service
        if(audioCacheServiceReceiver == null)
        {
            // One action is enough, because AudioCacheServiceReceiver redraws on anything it
            // receives.
            IntentFilter filter = new IntentFilter("com.Orvan.lagubersinarmahesalenar.AudioCache.broadcast.STATUS_CHANGE");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }

        // Create broadcast receiver to receive events from the set ringtone service
        if(setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.Selsalio.lagubersinarmahesalenar.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.Selsalio.lagubersinarmahesalenar.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if(setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        // Create broadcast receiver to receive events from the playlist manager service
        if(playlistManagerReceiver == null)
        {
            // The SAVED and ERROR actions are registered alongside the load and expand results, so
            // PlaylistManagerReceiver sees failures as well.
            IntentFilter filter = new IntentFilter("com.example.audioplayer.Audio517639.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.example.audioplayer.Audio517639.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.example.audioplayer.Audio517639.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.example.audioplayer.Audio517639.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.example.audioplayer.Audio517639.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if(playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // Update player UI
        refreshPlayerUi();
    }

    /**
     * Undoes onStart in order: saves the playlist if no save or expansion is running, cancels the
     * sync task, unbinds both services, unregisters the receivers, drops cached views and stops
     * the spinner.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // Save playlist
        if(playlistExpandable && !Audio517639_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        // Stop audio cache sync task
        if(cacheTask != null)
        {
            // Cancelling with interrupt stops the background pass from touching services that are
            // about to be unbound. The field is cleared so startCacheSync creates a new task.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind from service
        if(serviceBound || serviceBindRequested)
        {
            // Also unbinds when only a request was made, because bindService was already called in
            // that case.
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        // Clearing cacheBound does not clear audioCacheService, so code run later may still use
        // the old reference.
        unbindService(cacheServiceConnection);
        cacheBound = false;

        // Unregister broadcast receivers
        if(audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if(audioCacheServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        if(setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if(playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clear view variables
        trackTitleView = null;
        // With trackTitleView and seekBar set to null, setTrackTitleText and refreshPlayerUi look
        // the views up again. progressUpdater also stops reposting itself, because it needs a
        // non-null seekBar.
        seekBar = null;

        // Stop refresh button animation
        stopRefreshAnimation();
    }

    /**
     * List position and playback state are written on every pause, so they survive the process
     * being killed while the screen is in the background.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Cancels a running metadata lookup so its listener does not post results to a destroyed
     * activity. The service reference is dropped last, before the base class is torn down.
     */
    @Override
    protected void onDestroy()
    {
        // The same cancel step runs when the progress dialog is cancelled.
        if(pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.showBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Called once the base class has a toolbar color. The controls bar gets that background, and
     * the text color becomes the active control color.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor)
    {
        // -1 means no swatch was found, so the controls keep their current background.
        if(swatchColor != -1)
        {
            toolbarColor = swatchColor;
            LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if(controlsLayout != null)
                controlsLayout.setBackgroundColor(toolbarColor);
        }
        // If textColor is -1 too, updateControlColors falls back to the theme color.
        updateControlColors(textColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Managed dialogs: id 2 is the track-info view and id 3 the "getting track info" progress
     * dialog. The Activity creates each once and reuses it, so onPrepareDialog refreshes the
     * content before every show.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch(id)
        {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView, so onPrepareDialog can fill its
                // fields and onSaveInstanceState can read its scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                builder.setPositiveButton(
                          android.R.string.ok,
                          new DialogInterface.OnClickListener()
                          {
                              @Override
                              public void onClick(DialogInterface dialog, int id)
                              {
                                  // OK and cancel both clear showingTrackInfo, so a later save
                                  // stores false and onPrepareDialog stops filling the view.
                                  showingTrackInfo = false;
                              }
                           }
                         );
                builder.setOnCancelListener(
                          new DialogInterface.OnCancelListener()
                          {
                              @Override
                              public void onCancel(DialogInterface dialog)
                              {
                                  showingTrackInfo = false;
                              }
                          }
                         );

                dialog = builder.create();
                break;

            case 3:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                                                   new DialogInterface.OnCancelListener()
                                                   {
                                                       @Override
                                                       public void onCancel(DialogInterface dialog)
                                                       {
                                                           // Cancelling the progress dialog cancels the lookup
                                                           // and clears its item. removeDialog(3) discards the
                                                           // dialog, so the next request creates a fresh one.
                                                           if(pendingTask != null)
                                                           {
                                                               pendingTask.cancel(true);
                                                               pendingTask = null;
                                                               pendingTrackItem = null;
                                                               removeDialog(3);
                                                           }
                                                       }
                                                   }
                                                  );

                dialog = progressDialog;
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * For id 2 it fills the track-info view from the trackInfo fields. For id 3 it starts the
     * metadata lookup, so showing the progress dialog is what starts the work.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch(id)
        {
            case 2:
                // Runs only while showingTrackInfo is true, which showTrackInfo sets just before
                // showDialog(2).
                if(showingTrackInfo && (trackInfoView != null))
                {
                    // Title
                    TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if(titleText != null)
                        titleText.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));

                    // Artist
                    View artistViewTemp = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineViewTemp = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    // Each optional field shows its heading, divider and text only when non-empty.
                    // Example: an empty trackInfoArtist hides all three artist views, while a
                    // title always shows, falling back to track_has_no_title.
                    if((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                    {
                        if(artistViewTemp != null)
                            artistViewTemp.setVisibility(View.VISIBLE);
                        if(artistLineViewTemp != null)
                            artistLineViewTemp.setVisibility(View.VISIBLE);
                        if(artistTextView != null)
                        {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if(artistViewTemp != null)
                            artistViewTemp.setVisibility(View.GONE);
                        if(artistLineViewTemp != null)
                            artistLineViewTemp.setVisibility(View.GONE);
                        if(artistTextView != null)
                            artistTextView.setVisibility(View.GONE);
                    }

                    // Album
                    View albumViewTemp = trackInfoView.findViewById(R.id.album_heading);
                    View albumLineViewTemp = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                    {
                        if(albumViewTemp != null)
                            albumViewTemp.setVisibility(View.VISIBLE);
                        if(albumLineViewTemp != null)
                            albumLineViewTemp.setVisibility(View.VISIBLE);
                        if(albumTextView != null)
                        {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if(albumViewTemp != null)
                            albumViewTemp.setVisibility(View.GONE);
                        if(albumLineViewTemp != null)
                            albumLineViewTemp.setVisibility(View.GONE);
                        if(albumTextView != null)
                            albumTextView.setVisibility(View.GONE);
                    }

                    // Year
                    View yearViewTemp = trackInfoView.findViewById(R.id.year_heading);
                    View yearLineViewTemp = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if((trackInfoYear != null) && (trackInfoYear.length() > 0))
                    {
                        if(yearViewTemp != null)
                            yearViewTemp.setVisibility(View.VISIBLE);
                        if(yearLineViewTemp != null)
                            yearLineViewTemp.setVisibility(View.VISIBLE);
                        if(yearTextView != null)
                        {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if(yearViewTemp != null)
                            yearViewTemp.setVisibility(View.GONE);
                        if(yearLineViewTemp != null)
                            yearLineViewTemp.setVisibility(View.GONE);
                        if(yearTextView != null)
                            yearTextView.setVisibility(View.GONE);
                    }

                    // Shoutcast
                    View shoutcastViewTemp = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineViewTemp = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                    {
                        if(shoutcastViewTemp != null)
                            shoutcastViewTemp.setVisibility(View.VISIBLE);
                        if(shoutcastLineViewTemp != null)
                            shoutcastLineViewTemp.setVisibility(View.VISIBLE);
                        if(shoutcastTextView != null)
                        {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if(shoutcastViewTemp != null)
                            shoutcastViewTemp.setVisibility(View.GONE);
                        if(shoutcastLineViewTemp != null)
                            shoutcastLineViewTemp.setVisibility(View.GONE);
                        if(shoutcastTextView != null)
                            shoutcastTextView.setVisibility(View.GONE);
                    }

                    // Description
                    View descriptionViewTemp = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineViewTemp = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                    {
                        if(descriptionViewTemp != null)
                            descriptionViewTemp.setVisibility(View.VISIBLE);
                        if(descriptionLineViewTemp != null)
                            descriptionLineViewTemp.setVisibility(View.VISIBLE);
                        if(descriptionTextView != null)
                        {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);

                            ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if(scrollView != null)
                            {
                                final ScrollView finalScrollView = scrollView;
                                // Scrolling is posted so it runs after the filled view has been
                                // laid out. The offset is 0 after showTrackInfo and the saved
                                // value after a recreation.
                                scrollView.post(
                                                new Runnable()
                                                {
                                                    @Override
                                                    public void run()
                                                    {
                                                        finalScrollView.scrollTo(0, trackInfoScrollY);
                                                    }
                                                }
                                               );
                            }
                        }
                    }
                    else
                    {
                        if(descriptionViewTemp != null)
                            descriptionViewTemp.setVisibility(View.GONE);
                        if(descriptionLineViewTemp != null)
                            descriptionLineViewTemp.setVisibility(View.GONE);
                        if(descriptionTextView != null)
                            descriptionTextView.setVisibility(View.GONE);
                    }
                }
                break;

            case 3:
                // The item comes from pendingTrackItem, which onContextItemSelected sets before
                // showDialog(3) and onCreate may restore from the bundle.
                final AudioItem audioItem = pendingTrackItem;
                if(audioItem != null)
                {
                    if(audioItem.trackType.isLive())
                    {
                        // A live url equal to lastBadHtml skips the network lookup and shows the
                        // dialog with ShoutcastInfo.empty(), so only the item's own title and
                        // description appear.
                        if(isDifferentFromLastBad(audioItem.url))
                        {
                            pendingTrackItem = audioItem;

                            // StreamMetadataTask reports through this listener, which holds the
                            // activity and the item. The task is kept in pendingTask so onDestroy
                            // or a cancel can stop it.
                            StreamMetadataTask.Listener showTrackListener = new Audio517639TrackLoadListener(this, audioItem);

                            StreamMetadataTask task = new StreamMetadataTask(showTrackListener);
                            pendingTask = task;
                            task.execute(new String[]{audioItem.url});
                        }
                        else
                            showTrackInfo(audioItem, ShoutcastInfo.empty());
                    }
                    else
                    {
                        // Non-live tracks get file metadata, read either from the app's assets or
                        // from a file path.
                        pendingTrackItem = audioItem;

                        // Create background task to get track info in separate thread
                        TrackInfoCallback showTrackListener = new Audio517639TrackInfoReceiver(this, audioItem);

                        // Get metadata from an asset file
                        if(audioItem.isAsset())
                        {
                            // Assets are opened through AssetFileDescriptor. Example: playlist
                            // folder "music" and url "a.mp3" open "music/a.mp3"; a null or empty
                            // folder uses the url alone.
                            AssetMetadataTask task = new AssetMetadataTask(showTrackListener);
                            pendingTask = task;
                            try
                            {
                                String audioUri = audioItem.url;
                                String assetsFolder = playlist != null ? playlist.folder : null;
                                if((assetsFolder != null) && !"".equals(assetsFolder))
                                    audioUri = assetsFolder + "/" + audioUri;
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(audioUri)});
                            }
                            catch(IOException e)
                            {
                                // If the asset cannot be opened, the pending state is cleared and
                                // an updater is posted to the UI thread, so the progress dialog is
                                // not left waiting.
                                e.printStackTrace();
                                pendingTask = null;
                                pendingTrackItem = null;
                                if(uiHandler != null)
                                {
                                    uiHandler.post(new Audio517639TrackInfoUpdater(this, audioItem));
                                }
                            }
                        }

                        // Get metadata from a file
                        else
                        {
                            // Any non-asset, non-live item is read as a path through
                            // FileMetadataTask.
                            FileMetadataTask task = new FileMetadataTask(showTrackListener);
                            pendingTask = task;
                            task.execute(new String[]{audioItem.url});
                        }
                    }
                }
                else
                {
                    // No item to look up, so only an error toast is posted.
                    if(uiHandler != null)
                        uiHandler.post(new Audio517639TrackInfoErrorToast(this));
                }
                break;
        }
    }

    /**
     * Stores the list position and the playlist's playback state and current index in this
     * activity's own preferences file, separate from the shuffle and repeat file.
     */
    private void savePlaybackState()
    {
        if(layoutManager == null)
            return;

        // Get first visible item
        int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
        // -1 means no row is fully visible, for example an empty list; 0 is stored so the later
        // scrollToPosition stays in range.
        if(firstVisibleItem == -1)
            firstVisibleItem = 0;

        // Save playback state to preferences
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if(preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null)
            {
                // Save first item on screen
                editor.putInt("listIndex", firstVisibleItem);

                // Save the player state and current track
                if(playlist != null)
                {
                    // Stored as the enum name; currentTrack may be -1 when the playlist has no
                    // current item.
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                // Apply changes
                editor.commit();
            }
        }
    }

    /**
     * True only when both the service and a playlist exist and isSamePlaylist matches them. Many
     * receiver and control paths depend on this to tell this screen's playback from another
     * playlist's.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before API 23 no runtime permission for system settings exists, so true is returned.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite = true;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            canWrite = Settings.System.canWrite(this);

        return canWrite;
    }

    /**
     * Defaults to true, so a missing TelephonyManager still allows ringtone items. Only
     * PHONE_TYPE_NONE counts as no telephony.
     */
    private boolean hasTelephony()
    {
        boolean hasTelephony = true;
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if((telephonyManager != null) && (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE))
            hasTelephony = false;
        return hasTelephony;
    }

    /**
     * With the menu item present, the progress layout replaces it at once and the deferred flag is
     * cleared. Without it, refreshAnimating is set so onCreateOptionsMenu starts the animation
     * later.
     */
    private void startRefreshAnimation()
    {
        // Animate now if the menu item exists, otherwise once it is created
        if(refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            refreshAnimating = false;
        }
        else
            refreshAnimating = true;
    }

    /**
     * Clears the deferred flag even when no menu item exists, so a spinner requested earlier is
     * not started later.
     */
    private void stopRefreshAnimation()
    {
        // Stop refresh animating
        if(refreshMenuItem != null)
            MenuItemCompat.setActionView(refreshMenuItem, (View)null);
        refreshAnimating = false;
    }

    /**
     * Rebuilds the controls from the service. Seek bar, times, title and play/pause reflect the
     * service only when it is playing this playlist; otherwise everything resets to the idle
     * no_track state.
     */
    private void refreshPlayerUi()
    {
        // Update track info
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if(seekBar != null)
        {
            // Is service running and playing the current playlist?
            if((audioService != null) && isPlayingCurrentPlaylist())
            {
                // When the media is prepared, the max is set to getDuration. The title is replaced
                // only when no title view is cached yet, statusText is null or it shows no_track,
                // so an error message stays visible.
                seekBar.setEnabled(true);

                // Is media prepared?
                if(audioService.hasTrack())
                {
                    // Set seek bar and total time
                    seekBar.setMax(audioService.getDuration());

                    // Status empty and no current track name?
                    if((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track)))
                        setTrackTitleText(audioService.getTrackTitle());

                    // Set seek bar progress
                    String positionString = "0:00";
                    // -1 means the position is unknown, and the bar and label then show 0.
                    int position = audioService.getPosition();
                    if(position != -1)
                    {
                        seekBar.setProgress(position);
                        positionString = TimeFormat.format(position);
                    }
                    else
                        seekBar.setProgress(0);
                    setCurrentTimeText(positionString);

                    String durationString = "0:00";
                    int duration = audioService.getDuration();
                    if(duration != -1)
                        durationString = TimeFormat.format(duration);
                    // While playing, progressUpdater is posted after 1000 ms and keeps reposting
                    // itself; this is where the periodic updates start again after a pause or
                    // rebinding.
                    setTotalTimeText(durationString);

                    // Start progress updater
                    if(audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
                else
                    seekBar.setProgress(0);
                // A new listener is set on every refresh and replaces the last one. Only user
                // drags seek, and only on this playlist, but the time label follows the drag
                // either way.
                seekBar.setOnSeekBarChangeListener(
                                                   new SeekBar.OnSeekBarChangeListener()
                                                   {
                                                       @Override
                                                       public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                                                       {
                                                           if(fromUser && (audioService != null))
                                                           {
                                                               // Seek
                                                               if(isPlayingCurrentPlaylist())
                                                                   audioService.seekTo(progress);

                                                               // Set time display even if we didn't seek
                                                               setCurrentTimeText(TimeFormat.format(progress));
                                                           }
                                                       }

                                                       @Override
                                                       public void onStartTrackingTouch(SeekBar seekBar)
                                                       {
                                                       }

                                                       @Override
                                                       public void onStopTrackingTouch(SeekBar seekBar)
                                                       {
                                                       }
                                                   }
                                                  );
                // Play/pause visibility follows the service's actual playing flag.
                updatePlayControls(audioService.isPlaying());
            }
            else
            {
                // The idle state also redraws the list, so rows lose any playing marker at once.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayControls(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));

                // Make sure current track isn't blinking
                stopBlinking();

                // recyclerView must already be set, which onCreate does before any path reaches
                // here.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Gives the adapter the current playlist, restores the saved scroll position and, when the
     * service is bound, handles autoplay. It also starts a cache sync, so row states are refreshed
     * alongside.
     */
    private void refreshTrackList()
    {
        // Called by receivers and onCreate; returns early while no list view exists.
        if(recyclerView == null)
            return;
        startCacheSync();

        // Create the adapter or give it the current playlist
        if(recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio517639));
        else
        {
            // An existing adapter is reused and given the new playlist rather than replaced, which
            // keeps the RecyclerView's state.
            TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
            if(adapter != null)
                adapter.setPlaylist(playlist);
        }

        // Restore list position
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if(preferences != null)
        {
            // The saved index is written by savePlaybackState; 0 is used when nothing is stored.
            int listIndex = preferences.getInt("listIndex", 0);
            if(layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        // Auto play?
        if((playlist != null) && (audioService != null))
        {
            // Autoplay never interrupts playback. It plays only if the service is stopped, or
            // paused on a different playlist. Example: AutoPlayTrack 3 while paused on this same
            // playlist plays nothing, and the index is still reset to -1.
            if(autoPlayTrackIndex >= 0)
            {
                boolean sameContents = playlist.isSamePlaylist(audioService.getPlaylist());
                if(audioService.isStopped() || (audioService.isPaused() && !sameContents))
                    playTrackAt(autoPlayTrackIndex);
                autoPlayTrackIndex = -1;
            }
            else
            {
                // With no pending autoplay it returns here, before autoPlayPending is reset.
                if(!autoPlayPending)
                    return;
                boolean sameContents = playlist.isSamePlaylist(audioService.getPlaylist());
                if(audioService.isStopped() || (audioService.isPaused() && !sameContents))
                    playTrackAt(0);
            }
            // Reached only after an autoplay branch ran.
            autoPlayPending = false;
        }
    }

    /**
     * Gives the service newPlaylist while keeping the track it is playing. If the service already
     * holds a list, newPlaylist gets that list's current index and playback state before being
     * handed over.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Without a bound service or a list there is nothing to sync.
        if((audioService != null) && (newPlaylist != null))
        {
            // Update playlist in service?
            Playlist serviceList = audioService.getPlaylist();
            // A service with no list simply receives newPlaylist, with index and state as loaded.
            if(serviceList != null)
            {
                Playlist.ensureLoaded();
                // Compared with the playlist field, which the receivers set to newPlaylist before
                // calling this. A service list that isSamePlaylist rejects is left untouched, and
                // the method returns early.
                if(!serviceList.isSameAs(playlist))
                {
                    // Leave the service alone if its playlist has different contents
                    if(!serviceList.isSamePlaylist(newPlaylist))
                        return;

                    // Set new playlist's index to track index of currently playing track
                    int trackIndex = serviceList.getCurrentIndex();
                    // The service list's index is trusted only if it still points at the service's
                    // current item. Otherwise newPlaylist is searched, first by item and then by
                    // url. Example: the index was 4 but the item moved, indexOf finds 6, and
                    // newPlaylist's current index becomes 6; -1 leaves it unchanged.
                    if((trackIndex == -1) || !AudioItem.isSameTrack(serviceList.getItem(trackIndex), audioService.getCurrentItem()))
                    {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if(audioItem != null)
                        {
                            trackIndex = newPlaylist.indexOf(audioItem);
                            if(trackIndex == -1)
                                trackIndex = newPlaylist.indexOf(audioItem.url);
                        }
                        else
                            trackIndex = -1;
                    }
                    if(newPlaylist.isValidIndex(trackIndex))
                        newPlaylist.setCurrentIndex(trackIndex);
                }

                // The playback state is copied from the service, so rows and controls built from
                // newPlaylist show the real state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // startIndex is reset to 0 each time the service receives a list here, as in the other
            // places this file hands over a playlist.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Asks the playlist manager to write the current playlist to its JSON file. The object is
     * handed over through a static setter before the service is started, because the intent
     * carries only the file name.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.example.audioplayer.Audio517639.PlaylistManager.action.SAVE", null, this, Audio517639_PlaylistManager.class);
        intent.putExtra("com.example.audioplayer.PlaylistManager.extra.FILENAME", "Audio517639_playlist.json");
        Audio517639_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Starts an asynchronous expansion. The manager receives a fresh base playlist with the
     * current modes and class-name id, plus the four resource array ids. It is asked to save
     * afterwards, and the spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast.
     */
    private void expandPlaylist()
    {
        final String PLAYLIST_FILENAME = "Audio517639_playlist.json";

        // Start the Playlist Manager to expand the playlist on a separate thread
        Intent intent = new Intent("com.example.audioplayer.Audio517639.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio517639_PlaylistManager.class);
        // The key and id match those used when onCreate builds a non-expandable list, so
        // isSamePlaylist can match the expanded list with the one the service holds.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistKey = "Audio517639/playlist_956957_417767_517639";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.playlistId = getClass().getName();
        Audio517639_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.example.audioplayer.PlaylistManager.extra.FILES_RES_ID", R.array.Audio517639_track_files);
        intent.putExtra("com.example.audioplayer.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio517639_track_titles);
        intent.putExtra("com.example.audioplayer.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio517639_track_descriptions);
        intent.putExtra("com.example.audioplayer.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio517639_track_types);
        intent.putExtra("com.example.audioplayer.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // Saving after expanding is why the expanded branch of PlaylistManagerReceiver does not
        // call savePlaylist itself.
        intent.putExtra("com.example.audioplayer.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Start animating refresh button
        startRefreshAnimation();
    }

    /**
     * Asks the manager to load the saved JSON playlist. PLAYLIST_LOADED delivers it;
     * PLAYLIST_NOT_LOADED makes the receiver expand instead.
     */
    private void startPlaylistLoad(long maxAge)
    {
        final String PLAYLIST_FILENAME = "Audio517639_playlist.json";

        // Start the Playlist Manager to load the playlist on a separate thread
        Intent intent = new Intent("com.example.audioplayer.Audio517639.PlaylistManager.action.LOAD", null, this, Audio517639_PlaylistManager.class);
        intent.putExtra("com.example.audioplayer.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The maximum age travels as a long in milliseconds; callers pass 86400000 or 0.
        intent.putExtra("com.example.audioplayer.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Called by the metadata listeners, possibly off the UI thread, so all dialog work is posted
     * to uiHandler. The pending fields are cleared at once, so a save during the hop does not
     * record the lookup as still running.
     */
    void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo)
    {
        // Remove progress dialog
        pendingTask = null;
        pendingTrackItem = null;
        // uiHandler is final and set when the activity is constructed, so this null check never
        // skips the post.
        Handler handler = uiHandler;
        if(handler != null)
        {
            handler.post(
                         new Runnable()
                         {
                             @Override
                             public void run()
                             {
                                 // The progress dialog is discarded rather than dismissed, so the
                                 // next lookup creates a fresh one.
                                 removeDialog(3);

                                 // Compared by identity, so only the exact object returned by
                                 // ShoutcastInfo.empty() counts as having no stream info.
                                 if((shoutcastInfo != null) && (shoutcastInfo != ShoutcastInfo.empty()))
                                 {
                                     String ls = System.getProperty("line.separator");

                                     // With a stream song title the dialog title is the item
                                     // title, a blank line, then the song. Example: "Radio" and
                                     // "Song" give "Radio", two line separators, then "Song".
                                     trackInfoTitle = shoutcastInfo.getSongTitle().length() > 0 ? (audioItem.title + ls + ls + shoutcastInfo.getSongTitle()) : audioItem.title;
                                     trackInfoArtist = "";
                                     trackInfoAlbum = "";
                                     trackInfoYear = "";
                                     // A non-zero streamStatus shows the online text, and 0 shows
                                     // offline. The listener, bitrate and count lines follow, each
                                     // separated by the platform line separator.
                                     String shoutcastOnlineStatus = getString(shoutcastInfo.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                                     trackInfoShoutcast = shoutcastOnlineStatus   + ls                                                                                                        +
                                                          getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners)   + ls +
                                                          getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners)                       + ls +
                                                          getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners)                        + ls +
                                                          getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                                     trackInfoDescription = audioItem.description;
                                 }
                                 else
                                 {
                                     trackInfoTitle = audioItem.title;
                                     trackInfoArtist = "";
                                     trackInfoAlbum = "";
                                     trackInfoYear = "";
                                     trackInfoShoutcast = "";
                                     trackInfoDescription = audioItem.description;
                                 }

                                 // A new lookup always opens the dialog at its top.
                                 trackInfoScrollY = 0;

                                 // The flag must be set before showDialog, because onPrepareDialog
                                 // fills the view only when it is true.
                                 showingTrackInfo = true;
                                 showDialog(2);

                                 isDifferentFromLastBad(audioItem.url);
                             }
                         }
                        );
        }
    }

    /**
     * The lookup is over: no task is pending.
     */
    void clearPendingTask()
    {
        pendingTask = null;
    }

    /**
     * The track info dialog opens at its top.
     */
    void prepareTrackInfo()
    {
        trackInfoScrollY = 0;
    }

    /**
     * The progress dialog has no item left to get, so a recreated screen does not show it again.
     */
    void clearPendingTrackItem()
    {
        pendingTrackItem = null;
    }

    /**
     * False for a null uri, so a missing url takes the same path as a known-bad one and no stream
     * lookup is started.
     */
    private boolean isDifferentFromLastBad(String uri)
    {
        return (uri != null) && !uri.equals(lastBadHtml);
    }

    /**
     * Called from PlaybackSyncTask's worker thread. It is true only with a bound cache service, a
     * non-empty name and an existing file at the path the service resolves; a null or empty name
     * gives false without touching disk.
     */
    boolean isCacheFileAvailable(String path)
    {
        return (audioCacheService != null) && (path != null) && (path.length() > 0) && new File(audioCacheService.getCacheFilePath(path)).exists();
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument.
     * Dismissing the dialog goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
    {
        // The dialog is built and shown at once and is not kept, so it is not restored after a
        // configuration change.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * requestType 1, 2 or 3 stands for ringtone, notification or alarm, and doubles as the
     * permission request code, so onRequestPermissionsResult can map the answer back. Type and
     * index are stored first because the answer may come later.
     */
    private void requestRingtonePermission(int requestType, int trackIndex)
    {
        // Wait until permission is available
        permissionRequestType = requestType;
        pendingTrackIndex = trackIndex;
        // With storage permission already granted, the sound is set at once and the pending fields
        // are reset.
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
        {
            // A type other than 1, 2 or 3 sets nothing, but the pending fields are still reset.
            switch(requestType)
            {
                case 1:             setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE); break;
                case 2:             setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION); break;
                case 3:             setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM); break;
            }
            permissionRequestType = -1;
            pendingTrackIndex = -1;
        }
        else if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
        {
            // When Android says a rationale should be shown, the request waits for OK in the
            // confirm dialog; cancel or dismissal drops the pending request.
            showConfirmDialog(
                      getString(R.string.file_save_permission_request),
                      new DialogInterface.OnClickListener()
                      {
                          @Override
                          public void onClick(DialogInterface dialog, int which)
                          {
                              switch(which)
                              {
                                  case DialogInterface.BUTTON_POSITIVE:
                                      // Uses the stored permissionRequestType, the same value
                                      // passed in as requestType.
                                      ActivityCompat.requestPermissions(Audio517639.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestType);
                                      break;

                                  case DialogInterface.BUTTON_NEGATIVE:
                                      permissionRequestType = -1;
                                      pendingTrackIndex = -1;
                                      break;

                                  default:
                                      permissionRequestType = -1;
                                      pendingTrackIndex = -1;
                                      break;
                              }
                          }
                      },
                      new DialogInterface.OnCancelListener()
                      {
                          @Override
                          public void onCancel(DialogInterface dialog)
                          {
                              permissionRequestType = -1;
                              pendingTrackIndex = -1;
                          }
                      }
                     );
        }
        else
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
    }

    /**
     * From API 23, writing system settings needs the user to allow it on a system screen. This
     * confirm dialog leads there and stores the type and index so onActivityResult can continue
     * with the storage permission.
     */
    private void requestWriteSettingsPermission(int requestType, int trackIndex)
    {
        // Wait until permission is available
        permissionRequestType = requestType;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(
                  getString(R.string.write_settings_permission_request),
                  new DialogInterface.OnClickListener()
                  {
                      @Override
                      public void onClick(DialogInterface dialog, int which)
                      {
                          switch(which)
                          {
                              case DialogInterface.BUTTON_POSITIVE:
                                  // The package: data opens this app's own entry in the
                                  // write-settings screen.
                                  Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                  intent.setData(Uri.parse("package:" + getPackageName()));
                                  // Request code 50 is the one onActivityResult checks.
                                  startActivityForResult(intent, 50);
                                  break;

                              case DialogInterface.BUTTON_NEGATIVE:
                                  permissionRequestType = -1;
                                  pendingTrackIndex = -1;
                                  break;

                              default:
                                  permissionRequestType = -1;
                                  pendingTrackIndex = -1;
                                  break;
                          }
                      }
                  },
                  new DialogInterface.OnCancelListener()
                  {
                      @Override
                      public void onCancel(DialogInterface dialog)
                      {
                          permissionRequestType = -1;
                          pendingTrackIndex = -1;
                      }
                  }
                 );
    }

    /**
     * Back from the write-settings screen, the flow continues with the storage permission step
     * only if writing is now allowed and a request is still stored. Otherwise the stored request
     * is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if(requestCode == 50)
        {
            // The result code is ignored; canWriteSettings asks the system directly.
            if(canWriteSettings())
            {
                if((permissionRequestType != -1) && (pendingTrackIndex != -1))
                    requestRingtonePermission(permissionRequestType, pendingTrackIndex);
            }
            else
            {
                permissionRequestType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1, 2 and 3 match the ringtone types passed to requestRingtonePermission. An
     * empty grantResults, as when the request is interrupted, sets nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch(requestCode)
        {
            case 1:
                // pendingTrackIndex still holds the row chosen before the permission prompt.
                if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // Cleared after every result, including codes handled by the base class.
        permissionRequestType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * onCreateTrackMenu adds items with the track position as item id and the action as group id,
     * so the group picks the action and the id picks the track.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Handle item selection
        int position = item.getItemId();
        // An id of -1 is passed straight to the base class.
        if(position != -1)
        {
            boolean handled = false;
            // Groups 11 to 19 are handled here even though onCreateTrackMenu adds only groups 1,
            // 2, 3, 4 and 6.
            switch(item.getGroupId())
            {
                // The write-settings permission is needed first; requestWriteSettingsPermission
                // comes back through onActivityResult into requestRingtonePermission.
                case 1: // Ringtone
                    if(ringtoneAllowed)
                    {
                        if(canWriteSettings())
                            requestRingtonePermission(1, position);
                        else
                            requestWriteSettingsPermission(1, position);
                    }
                    break;

                case 2: // Notification
                    if(notificationAllowed)
                    {
                        if(canWriteSettings())
                            requestRingtonePermission(2, position);
                        else
                            requestWriteSettingsPermission(2, position);
                    }
                    break;

                case 3: // Alarm
                    if(alarmAllowed)
                    {
                        if(canWriteSettings())
                            requestRingtonePermission(3, position);
                        else
                            requestWriteSettingsPermission(3, position);
                    }
                    break;

                // Shares the chosen row's description, falling back to the app title. A missing
                // playlist or item gives a toast and nothing is sent.
                case 4: // Share
                    if(shareAllowed)
                    {
                        // Get audio item
                        Intent shareIntent = null;
                        if(playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(position);
                            if(audioItem != null)
                            {
                                // Get description of audio item
                                String itemDescription = describeItem(audioItem);
                                if(itemDescription.length() == 0)
                                    itemDescription = getString(R.string.listening_to, AppInfo.getAppTitle(this, appNameRes));

                                // Create the intent
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, itemDescription);
                            }
                            else
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                        else
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                        // Launch the activity if the intent was created
                        if(shareIntent != null)
                            startActivity(shareIntent);
                    }
                    break;

                // Both track types take the same route: the item is stored, then showDialog(3),
                // whose onPrepareDialog picks the stream or file lookup.
                case 6: // Track info
                    if(playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if(audioItem != null)
                        {
                            // Is this a streaming audio file?
                            if(audioItem.trackType.isLive())
                            {
                                pendingTrackItem = audioItem;
                                showDialog(3);
                            }
                            else
                            {
                                pendingTrackItem = audioItem;
                                showDialog(3);
                            }
                        }
                    }
                    break;

                // Downloads an http, non-live track and attaches a PendingIntent that tells
                // AudioService to play this position once the download is done. Other items return
                // true at once, without the analytics calls.
                case 11: // Cache selected audio item
                    if(playlist != null)
                    {
                        // Get audio item at selected position
                        AudioItem audioItem = playlist.getItem(position);
                        if((audioItem != null) && audioItem.isHttp() && !(audioItem.trackType.isLive()))
                        {
                            // Create pending intent to play track
                            int uniqueCode = IdGenerator.next();
                            Intent autoPlayIntent = null;

                            // Create playback pending intent
                            Playlist currentPlaylist = playlist;
                            String trackTitle = audioItem.title;
                            // The play intent carries the track index, player type, playlist id,
                            // manager prefix and, when present, the title, so the service can
                            // start the right track without this activity.
                            autoPlayIntent = new Intent("com.Selsalio.lagubersinarmahesalenar.audio.action.PLAY", null, this, AudioService.class);
                            autoPlayIntent.putExtra("com.Selsalio.lagubersinarmahesalenar.extra.TRACK_INDEX", position);
                            autoPlayIntent.putExtra("com.Selsalio.lagubersinarmahesalenar.extra.PLAYER_TYPE", 0);
                            if(currentPlaylist != null)
                                autoPlayIntent.putExtra("com.Selsalio.lagubersinarmahesalenar.extra.PLAYLIST_ID", currentPlaylist.id);
                            autoPlayIntent.putExtra("com.Selsalio.lagubersinarmahesalenar.extra.PLAYLIST_MANAGER_PREFIX", Audio517639_PlaylistManager.getPrefix());
                            if((trackTitle != null) && !trackTitle.isEmpty())
                                autoPlayIntent.putExtra("com.Selsalio.lagubersinarmahesalenar.extra.TITLE", trackTitle);
                            // A second PendingIntent lets the service ask the playlist manager to
                            // load the saved JSON file, in case it does not hold the playlist when
                            // the download finishes.
                            Intent loadIntent = Audio517639_PlaylistManager.createLoadIntent(this, "Audio517639_playlist.json");
                            autoPlayIntent.putExtra("com.Selsalio.lagubersinarmahesalenar.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
                            // FLAG_IMMUTABLE keeps the receiving side from filling in or changing
                            // the extras.
                            PendingIntent pendingIntent = PendingIntent.getService(this, uniqueCode, autoPlayIntent, PendingIntent.FLAG_IMMUTABLE);
                            if(pendingIntent != null)
                            {
                                // Request download
                                if(audioCacheService != null)
                                    audioCacheService.downloadFile(audioItem.url, false, true, pendingIntent);
                                else
                                {
                                    // Without a bound cache service, the download is requested by
                                    // starting the service with the DOWNLOAD action and the same
                                    // url and autoplay extras.
                                    Intent launchIntent = new Intent("com.Orvan.lagubersinarmahesalenar.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    launchIntent.putExtra("com.Orvan.lagubersinarmahesalenar.extra.FROM_URI", audioItem.url);
                                    launchIntent.putExtra("com.Orvan.lagubersinarmahesalenar.extra.AUTOPLAY", true);
                                    launchIntent.putExtra("com.Orvan.lagubersinarmahesalenar.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(launchIntent);
                                }
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                // The early returns report the item as handled and skip the
                                // analytics calls below.
                                return true;
                            }
                        }
                        else
                            return true;
                    }
                    else
                        return true;

                    // Local events
                    getEventAction();
                    getActivityTitleForAnalytics();
                    break;

                // Queues an http, non-live track without autoplay, either directly or by starting
                // the cache service with AUTOPLAY false.
                case 12: // Enqueue selected audio item
                    if(playlist != null)
                    {
                        // Get audio item at selected position
                        AudioItem audioItem = playlist.getItem(position);
                        if((audioItem != null) && audioItem.isHttp() && !(audioItem.trackType.isLive()))
                        {
                            // Add this item to the queue
                            if(audioCacheService != null)
                                audioCacheService.enqueueDownload(audioItem.url);
                            else
                            {
                                // The AUTOPLAY extra is false here, so no play intent is attached.
                                Intent launchIntent = new Intent("com.Orvan.lagubersinarmahesalenar.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                launchIntent.putExtra("com.Orvan.lagubersinarmahesalenar.extra.FROM_URI", audioItem.url);
                                launchIntent.putExtra("com.Orvan.lagubersinarmahesalenar.extra.AUTOPLAY", false);
                                startService(launchIntent);
                            }
                        }
                    }
                    break;

                // Cancelling needs a bound cache service; there is no fallback intent here.
                case 13: // Cancel selected audio item
                    if((playlist != null) && (audioCacheService != null))
                    {
                        // Get audio item at current position
                        AudioItem audioItem = playlist.getItem(position);
                        if(audioItem != null)
                            audioCacheService.cancelDownload(audioItem.url);
                    }
                    break;

                // Both group 14 and group 15 play the chosen track.
                case 14:
                case 15: // Play selected audio item
                    playTrackAt(position);

                    // Local events
                    getEventAction();
                    getActivityTitleForAnalytics();

                    break;

                // Pause is sent only when the chosen row is the current track of the playlist the
                // service is playing. Autoplay is turned off first, so the service does not move
                // on by itself.
                case 16: // Pause selected audio item
                    if((audioService != null) && (playlist != null))
                    {
                        // The same check guards stop and reset below.
                        if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                        {
                            // Playing current playlist
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;

                case 17: // Stop selected audio item
                    if((audioService != null) && (playlist != null))
                    {
                        if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                        {
                            // Playing current playlist
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;

                // For the current track of the playing list, the service rewinds to 0 and the
                // cached progress is cleared. Any other row only has its cached progress cleared,
                // which needs a bound cache service.
                case 18: // Reset selected audio item
                    if((audioService != null) && (playlist != null))
                    {
                        if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);      // Rewind
                            handled = true;
                            if(audioCacheService != null)
                                audioCacheService.setProgress(playlist.getUrl(position), 0);
                        }
                        else if(audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getUrl(position), 0);
                            handled = true;
                        }

                        // The list is redrawn only when something was reset, so progress markers
                        // in rows update.
                        if(handled)
                        {
                            // Refresh track list
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if(adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;

                // Deletes the cached file directly, or by starting the cache service with the
                // DELETE action if it is not bound.
                case 19: // Delete cache of selected audio item
                    if(playlist != null)
                    {
                        // Get audio item at current position
                        AudioItem audioItem = playlist.getItem(position);
                        if(audioItem != null)
                        {
                            if(audioCacheService != null)
                                audioCacheService.deleteCache(audioItem.url);
                            else
                            {
                                Intent launchIntent = new Intent("com.Orvan.lagubersinarmahesalenar.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                launchIntent.putExtra("com.Orvan.lagubersinarmahesalenar.extra.FROM_URI", audioItem.url);
                                startService(launchIntent);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
            // Every handled group returns true, even when its conditions blocked the action.
            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Starts playback of a row. The local playlist index is moved, the service gets this playlist,
     * and a play intent with the row index is sent; if the service is not bound yet, the same
     * intent is used to bind it.
     */
    private void playTrackAt(int adapterPosition)
    {
        // Mark new position in UI and current playlist object
        if(playlist != null)
            playlist.setCurrentIndex(adapterPosition);

        // Update adapter
        TrackListAdapter trackListAdapter = (TrackListAdapter)recyclerView.getAdapter();
        // The item is taken from the adapter. An adapter returning null for the position, or no
        // adapter at all, means nothing is sent.
        AudioItem playItem = (trackListAdapter != null) ? (AudioItem)trackListAdapter.getItem(adapterPosition) : null;
        if(playItem != null)
        {
            // Send intent to audio service to start playback
            if(audioService != null)
            {
                // Make sure that audio service has this playlist
                audioService.setPlaylist(playlist);
                // startIndex is reset to 0 whenever the service receives this playlist.
                audioService.startIndex = 0;
                // The service's autoplay is turned off until its playlist is synced with this one.
                audioService.setAutoPlay(false);      // Disable shuffle and repeat until the service's playlist gets synced with ours

                // Setup auto play
                Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // The service receives the adapter position as TRACK_INDEX, so adapter and
                // playlist order must agree.
                startIntent.putExtra("com.Selsalio.lagubersinarmahesalenar.extra.TRACK_INDEX", adapterPosition);
                startService(startIntent);

                // Reset static title so that the new track title is picked up in refreshPlayerUI
                trackTitleView = null;

                // Once bound, the UI is refreshed right away; otherwise onServiceConnected
                // refreshes it when binding completes.
                if(serviceBound)
                    refreshPlayerUi();
                else
                {
                    // Bind to service to receive playback broadcasts
                    serviceBindRequested = true;
                    // Binding with the play intent both starts the service and connects it;
                    // serviceBindRequested stops onStart from binding a second time.
                    bindService(startIntent, audioServiceConnection, BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * Button ids pick the action. Transport buttons go to the service as start intents, and
     * shuffle and repeat toggle the preference-backed modes with a toast.
     */
    @Override
    public void onClick(View button)
    {
        if(button != null)
        {
            switch(button.getId())
            {
                case R.id.play:
                    if(audioService != null)
                    {
                        // Play always hands this playlist to the service first, so it plays from
                        // this screen's list even if another list was loaded.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        // The playlist's current index is sent, or 0 when there is no playlist.
                        startIntent.putExtra("com.Selsalio.lagubersinarmahesalenar.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                        startIntent.putExtra("com.Selsalio.lagubersinarmahesalenar.extra.PLAYER_TYPE", 0);
                        startService(startIntent);

                        // Local events
                        getEventAction();
                        getActivityTitleForAnalytics();
                    }
                    break;

                case R.id.pause:
                    if(audioService != null)
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    break;

                case R.id.stop:
                    if(audioService != null)
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    break;

                case R.id.prev:
                    // When the service plays this list, it is asked to skip. Otherwise only the
                    // local current index moves and the list is redrawn, with no playback started.
                    if(isPlayingCurrentPlaylist())
                        startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                    else if(playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    break;

                case R.id.next:
                    if(isPlayingCurrentPlaylist())
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    else if(playlist != null)
                    {
                        // A manual advance moves the local index only; no service call is made.
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    break;

                // Toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
                case R.id.indicator_shuffle:
                    if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    else
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    break;

                case R.id.indicator_repeat:
                    // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, each step with its own toast.
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    switch(repeatMode)
                    {
                        case OFF: setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song)); break;
                        case ONE_TRACK: setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs)); break;
                        case ALL_TRACKS: setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off)); break;
                    }
                    break;
            }
        }
    }

    /**
     * Final, so subclasses cannot replace the click handling.
     */
    @Override
    public final void onTrackClick(int position)
    {
        // Negative positions, such as RecyclerView's -1 for a row no longer bound, are ignored.
        if(position < 0)
            return;

        playTrackAt(position);

        // Local events
        getEventAction();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's context menu. The position is the item id and the group selects the action in
     * onContextItemSelected. An invalid index adds no header and no items.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int position)
    {
        // Get audio item at current position
        if(playlist != null)
        {
            // isValidIndex guards getItem, so a stale position from a list that shrank adds
            // nothing.
            if(playlist.isValidIndex(position))
            {
                AudioItem audioItem = playlist.getItem(position);
                if(audioItem != null)
                    // Set title to audio item's title
                    menu.setHeaderTitle(audioItem.title);
                else
                    // Set generic title
                    menu.setHeaderTitle(R.string.audio_context_menu_title);

                // "Track info" item - select: 6
                if(audioItem != null)
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);

                // The ringtone item also needs telephony, so devices without a phone function do
                // not offer it. Notification and alarm depend only on their flags.
                if(ringtoneAllowed && hasTelephony())
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                if(notificationAllowed)
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                if(alarmAllowed)
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                if(shareAllowed)
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Looks the view up once and caches it; a missing view makes the call do nothing.
     */
    private void setCurrentTimeText(String text)
    {
        if(currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if(currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * Same lazy lookup for the total-time label.
     */
    private void setTotalTimeText(String text)
    {
        if(totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if(totalTimeView != null)
            totalTimeView.setText(text);
    }

    private void setTrackTitleText(String text)
    {
        // Update status buffer
        statusText = text;

        // Set static control text
        if(trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        // statusText is updated even when no title view exists, so it is still saved in the bundle
        // and compared against no_track elsewhere.
        if(trackTitleView != null)
            trackTitleView.setText(text);
    }

    /**
     * Preferences decide the mode. The fallback chain of playlist, then service, then OFF runs
     * only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getAudioPreferences();
        if(preferences != null)
        {
            String repeatModeName = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            // valueOf throws if the stored name is not a RepeatMode constant. A missing key gives
            // "OFF", which always parses.
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }
        if(repeatMode == null)
        {
            if(playlist != null)
                repeatMode = playlist.repeatMode;
            else if(audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode, under the PLAYLIST_MODE key, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getAudioPreferences();
        if(preferences != null)
        {
            String shuffleModeName = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
        }
        if(shuffleMode == null)
        {
            if(playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if(audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Applies a repeat mode to the service, the local playlist and the indicator, then stores it,
     * so getRepeatMode returns it everywhere. The toast is optional, and menu calls pass null.
     */
    private void setRepeatMode(Playlist.RepeatMode newRepeatMode, String toastText)
    {
        if(audioService != null)
            audioService.setRepeatMode(newRepeatMode);
        if(playlist != null)
            playlist.repeatMode = newRepeatMode;
        updateRepeatIndicator(newRepeatMode);

        // Save repeat mode
        SharedPreferences preferences = getAudioPreferences();
        if(preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null)
            {
                // commit writes synchronously, so a following getRepeatMode sees the new value.
                editor.putString("REPEAT_MODE", newRepeatMode.name());
                editor.commit();
            }
        }


        // Show toast
        if((toastText != null) && (toastText.length() > 0))
            showToast(toastText);
    }

    /**
     * Applies a shuffle mode to the local playlist and to the service's playlist, updates the
     * indicator and stores the choice. The toast is shown only when text is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode newShuffleMode, String toastText)
    {
        Playlist audioServicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if(playlist != null)
        {
            // Choosing SHUFFLE reshuffles the local list every time, even if it was already
            // shuffled.
            playlist.shuffleMode = newShuffleMode;
            if(newShuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        if(audioServicePlaylist != null)
        {
            // The service's list is reshuffled only when its content differs from the local one;
            // with equal content only its mode changes.
            audioServicePlaylist.shuffleMode = newShuffleMode;
            if(newShuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // Re-shuffle playlist only if we've selected a different playlist than the one that the service currently has
                if((playlist == null) || !audioServicePlaylist.isSameContent(playlist))
                    audioServicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(newShuffleMode);

        // Save shuffle mode
        SharedPreferences preferences = getAudioPreferences();
        if(preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null)
            {
                editor.putString("PLAYLIST_MODE", newShuffleMode.name());
                editor.commit();
            }
        }

        // Show toast
        if((toastText != null) && (toastText.length() > 0))
            showToast(toastText);
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts. Callers pass only the three
     * mapped types; anything else throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        int resourceId;
        switch(ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:             resourceId = R.string.ringtone; break;
            case RingtoneManager.TYPE_NOTIFICATION:         resourceId = R.string.notification_sound; break;
            case RingtoneManager.TYPE_ALARM:                resourceId = R.string.alarm_sound; break;
            default: throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resourceId);
    }

    /**
     * Checks that external storage is mounted, that a playlist and a valid item exist, that the
     * track is not live and, for ringtones, that the device has telephony. Then it hands the work
     * to SetRingtoneService, which broadcasts its outcome to SetRingtoneReceiver.
     */
    private void setAsRingtone(int position, int ringtoneType)
    {
        // Make sure external storage is available
        if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            // Make sure we have a playlist
            if(playlist != null)
            {
                // Make sure we have a valid item
                AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if(audioItem != null)
                {
                    // Is this a streaming track?
                    if(audioItem.trackType.isLive())
                    {
                        // Live streams cannot be saved as sounds; the toast names the type asked
                        // for.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Is this the ringtone set request for a device without telephony?
                    if(!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Launch service
                    Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                    // The item is sent as an intent extra together with the playlist folder, so
                    // the service can find asset files the way the asset metadata path does.
                    setRingtoneIntent.putExtra("com.Selsalio.lagubersinarmahesalenar.SetRingtoneService.AUDIO_ITEM", audioItem);
                    setRingtoneIntent.putExtra("com.Selsalio.lagubersinarmahesalenar.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    setRingtoneIntent.putExtra("com.Selsalio.lagubersinarmahesalenar.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(setRingtoneIntent);
                }
                else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }

        // External storage not available
        else
        {
            // Without mounted external storage, nothing is started and a toast names the type.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }




    /**
     * One Toast is reused, so rapid shuffle or repeat taps replace its text instead of queuing
     * several toasts.
     */
    private void showToast(String text)
    {
        // Create a new toast if necessary
        if((text != null) && (text.length() > 0))
        {
            if(toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            // Display toast
            if(toast != null)
            {
                // Setting text on the existing toast before show updates a toast that is already
                // visible.
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Pause is shown only when playing is true and the service plays this playlist; otherwise play
     * is shown. Example: another playlist playing with playing true still shows play here.
     */
    private void updatePlayControls(boolean playing)
    {
        // Is service running, playing the current playlist and playing?
        boolean servicePlaying = playing && isPlayingCurrentPlaylist();

        // Display "Play" button
        if(playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        // Each button is looked up lazily and skipped when missing.
        if(playButton != null)
        {
            if(servicePlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        // Display "Pause" button
        if(pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null)
            if(servicePlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
    }

    /**
     * Sets activeColor from the argument, or from the toolbar theme when -1 is passed, then
     * derives inactiveColor and tints each control. Shuffle and repeat start inactive; the
     * indicator updates recolor them per mode.
     */
    private void updateControlColors(int color)
    {
        // Take the active color from the toolbar theme when none is given
        if(color == -1)
        {
            // A theme id of 0 means no toolbar theme, so activeColor keeps its previous value.
            int toolbarTheme = ThemeUtils.getToolbarThemeId(this, R.attr.toolbar_theme);
            if(toolbarTheme != 0)
                activeColor = ThemeUtils.getNormalColor(ThemeUtils.getToolbarTheme(this, toolbarTheme));
        }
        else
            activeColor = color;

        // Inactive color is derived from the active one
        inactiveColor = activeColor;
        // inactiveColor starts equal to activeColor and is replaced only when a toolbar theme
        // exists.
        int toolbarTheme = ThemeUtils.getToolbarThemeId(this, R.attr.toolbar_theme);
        if(toolbarTheme != 0)
            inactiveColor = ThemeUtils.deriveActiveColor(ThemeUtils.getToolbarTheme(this, toolbarTheme), activeColor);

        // Play, pause, prev, next and both time labels use the active color, so they match the
        // toolbar text.
        ImageView playView = (ImageView)findViewById(R.id.play);
        if(playView != null)
            playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if(pauseView != null)
            pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        TextView titleView = (TextView)findViewById(R.id.track_title);
        if(titleView != null)
            titleView.setTextColor(activeColor);
        TextView currentView = (TextView)findViewById(R.id.time_current);
        if(currentView != null)
            currentView.setTextColor(activeColor);
        ImageView prevView = (ImageView)findViewById(R.id.prev);
        if(prevView != null)
            prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView nextView = (ImageView)findViewById(R.id.next);
        if(nextView != null)
            nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        // The indicators get the inactive tint here; updateShuffleIndicator and
        // updateRepeatIndicator apply the per-mode tint afterwards.
        ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
        if(shuffleView != null)
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if(repeatView != null)
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        TextView totalView = (TextView)findViewById(R.id.time_total);
        if(totalView != null)
            totalView.setTextColor(activeColor);
    }

    /**
     * Shows the repeat state through icon and tint: ONE_TRACK uses the repeat-one icon, ALL_TRACKS
     * the plain icon in active color, and OFF or any other value the plain icon in inactive color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatImageView = (ImageView)findViewById(R.id.indicator_repeat);
        if(repeatImageView != null)
            switch(repeatMode)
            {
                // The icon is set in every case, because ONE_TRACK swaps it and the next mode has
                // to put it back.
                case OFF: repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp)); repeatImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN); break;
                case ONE_TRACK: repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp)); repeatImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN); break;
                case ALL_TRACKS: repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp)); repeatImageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary)); repeatImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN); break;
                default: repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp)); repeatImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN); break;
            }
    }

    /**
     * Shows shuffle through the tint: active for SHUFFLE, inactive with the plain icon for
     * SEQUENTIAL and anything else.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(shuffleButton != null)
            switch(shuffleMode)
            {
                case SEQUENTIAL: shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp)); shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN); break;
                // The SHUFFLE case changes only the tint and keeps the current icon.
                case SHUFFLE: shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN); break;
                default: shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp)); shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN); break;
            }
    }

    /**
     * Example: title "T", album "A", artist "R" and no shoutcast give "T (A, R)"; a remote item
     * then gets " " and its uri appended. Without a title only the uri is used. The result goes
     * through the listening_to string; with neither it is "".
     */
    private String describeItem(AudioItem audioItem)
    {
        String desc = "";
        if(audioItem != null)
        {
            String title = audioItem.title;
            if((title != null) && (title.length() > 0))
            {
                String album = audioItem.album;
                String artist = audioItem.artist;
                // The third part in parentheses is taken from audioItem.year.
                String shoutcast = audioItem.year;

                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasShoutcast = (shoutcast != null) && (shoutcast.length() > 0);
                // Parts are joined with ", " in the order album, artist, year. Example: artist "R"
                // and year "Y" with no album give "T (R, Y)"; a title alone gives "T".
                if(hasAlbum || hasArtist || hasShoutcast)
                {
                    desc = title + " (";
                    if(hasAlbum)
                    {
                        desc += album;
                        if(hasArtist)
                            desc += (", " + artist);
                        if(hasShoutcast)
                            desc += (", " + shoutcast);
                    }
                    else if(hasArtist)
                    {
                        desc += artist;
                        if(hasShoutcast)
                            desc += (", " + shoutcast);

                    }
                    else if(hasShoutcast)
                        desc += shoutcast;
                    desc += ")";
                }
                else
                    desc = title;

                // Append the item's address
                if(audioItem.isStream())
                    desc = ((desc.length() > 0) ? desc + " " : desc) + audioItem.url;
            }
            else
            {
                // With no title, the url is used as is when it is non-empty; nothing is added
                // after it.
                String partialUri = audioItem.url;
                if((partialUri != null) && (partialUri.length() > 0))
                    desc = audioItem.url;
            }
        }
        // Empty input gives an empty result rather than a listening_to text with nothing in it, so
        // callers can test its length and fall back to the app title.
        return (desc.length() > 0) ? getString(R.string.listening_to, desc) : "";
    }

    /**
     * Shuffle and repeat live in this named preferences file. List position and playback state use
     * getPreferences, which is a separate file for this activity.
     */
    private SharedPreferences getAudioPreferences()
    {
        return getSharedPreferences("com.example.audioplayer.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Returns "audio_event"; callers in this file discard the result.
     */
    private static String getEventAction()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Does nothing until the blinker exists, which happens when the activity object is created.
     */
    private void startBlinking()
    {
        if(blinker != null)
            blinker.start();
    }

    /**
     * Stopping can leave the label invisible mid-blink, so it is made visible again. Both steps
     * are skipped while currentTimeView is still null.
     */
    private void stopBlinking()
    {
        if((blinker != null) && (currentTimeView != null))
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }



    private static boolean firstRun = true;
    /**
     * Static, so every instance shares one parent checker.
     */
    private static AndromoActivity.ParentChecker themeHelper = new AndromoActivity.ParentChecker();

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    /**
     * True while a refresh spinner is wanted but the menu item does not exist yet. It is saved
     * under the "StartProgressWhenActionReady" key.
     */
    private boolean refreshAnimating;
    /**
     * Whether the menu keeps its refresh item. It is set when the playlist is expandable and saved
     * in the bundle.
     */
    private boolean needRefreshAction;
    /**
     * Whether the playlist comes from the playlist manager (load, expand, save) rather than being
     * built directly from resources.
     */
    private boolean playlistExpandable;
    /**
     * Null when the menu lacks the refresh item or has not been created yet; both animation
     * methods check it.
     */
    private MenuItem refreshMenuItem;






    /**
     * The list this screen shows. It is replaced by manager results and, in onServiceConnected, by
     * the service's own object when both hold the same playlist, after which changes to one are
     * changes to the other.
     */
    private Playlist playlist;















    // Stuff to save across instances
    int appNameRes = -1;
    /**
     * Last toolbar swatch color, applied to the controls background.
     */
    private int toolbarColor;
    /**
     * Last text given to setTrackTitleText. Several paths compare it with the no_track string to
     * decide whether to overwrite or clear the title.
     */
    private String statusText;








    // Track info dialog
    boolean showingTrackInfo;
    /**
     * Text shown in the track-info dialog. showTrackInfo fills these fields, onPrepareDialog reads
     * them, and they survive recreation through the bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;







    // Pending metadata task
    PlaylistStatusTaskHolder pendingTask;
    /**
     * The item whose metadata is being fetched. It is set before showDialog(3) and cleared when
     * the lookup ends, fails or is cancelled.
     */
    AudioItem pendingTrackItem;

    // Previous bad url
    volatile String lastBadHtml;

    // Permission request type
    private int permissionRequestType = -1;
    /**
     * -1 means no request is waiting. It is set together with permissionRequestType and cleared
     * after each permission or settings outcome.
     */
    private int pendingTrackIndex = -1;

    // Context menu and share options
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    /**
     * Decides whether onCreateOptionsMenu keeps the share action and shows it as an always-visible
     * icon.
     */
    private boolean shareMenuVisible = true;

    // Audio service
    private PlayerType playerType = PlayerType.STREAM;





    /**
     * Offset at which the description scroll view is restored. It is read from the live view on
     * save and reset to 0 for each new lookup.
     */
    int trackInfoScrollY;
    /**
     * Created with dialog 2 and reused on each show.
     */
    private View trackInfoView;
















    /**
     * Set in onCreate before any receiver or task can use it. Several paths call getAdapter on it
     * without a null check.
     */
    protected RecyclerView recyclerView;
    /**
     * Used to save and restore the first fully visible row.
     */
    protected LinearLayoutManager layoutManager;

    // Misc
    private Toast toast = null;
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * Display rotation captured in onCreate; -1 when no display was available.
     */
    private int displayRotation = -1;
    /**
     * Set to null when the cache service disconnects.
     */
    private BoundServiceHolder serviceSession;
    /**
     * True between onServiceConnected and onServiceDisconnected or onStop.
     */
    private boolean serviceBound = false;
    /**
     * True from a bindService call until onStop, so no second bind is issued while one is pending.
     */
    private boolean serviceBindRequested = false;


    /**
     * Stays set after onStop and onServiceDisconnected, and is cleared only in onDestroy. Null
     * checks on it therefore only cover the time before the first connection.
     */
    private AudioService audioService;
    /**
     * On connection, it takes the service object from the binder, refreshes the UI, restores
     * blinking, reconciles playlists and runs any pending autoplay.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            // Get audio service instance
            audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();

            // Service is now bound
            serviceBound = true;

            // Refresh player UI
            refreshPlayerUi();

            // Are we currently blinking?
            if((audioService != null) && isPlayingCurrentPlaylist() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
                startBlinking();

            // Have the service load the playlist if it isn't already set
            if((playlist != null) && (audioService != null))
            {
                // Set the audio service's playlist if it isn't already set
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service without a playlist, or with an empty one, is given this screen's list
                // with autoplay off.
                if((servicePlaylist == null) || (servicePlaylist.size() == 0))
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // Update playlist and list if audio service's playlist contents are updated
                else if(playlist.isSamePlaylist(servicePlaylist))
                {
                    // The local field takes the service's object, so index and state changes made
                    // by the service show in this list at once.
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);      // Disable shuffle and repeat until the service's playlist gets synced with ours

                    // The adapter must also get the service's object, or it would keep drawing the
                    // old copy.
                    TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
                    if(adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                }

                // Auto play?
                if(autoPlayTrackIndex >= 0)
                {
                    // Start playback at specified location
                    playTrackAt(autoPlayTrackIndex);
                    // Plays whatever service state is current, unlike refreshTrackList, which
                    // plays only when the service is stopped or paused on another list.
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                }
                else if(autoPlayPending)
                {
                    // Start playback at the first track
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // Update shuffle and repeat mode indicators
            updateShuffleIndicator(getShuffleMode());
            // The indicators are redrawn from preferences after any playlist swap above.
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared; the service reference and the receivers stay in place.
            serviceBound = false;
        }
    };

    // Audio cache service
    private AudioCacheService audioCacheService;
    /**
     * On connection, it points the cache service at its data files and starts a sync pass, since
     * this is often the moment both the playlist and the cache service first exist.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            // Get audio cache service instance
            audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();

            // Service is now bound
            cacheBound = true;

            // The cache service is given "audio_cache.dat" as its current file and told to preload
            // "Audio517639_cache.dat" before the first sync pass reads its states.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preloadCache("Audio517639_cache.dat");
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0)
        {
            cacheBound = false;
            // Also clears serviceSession when the cache service disconnects.
            serviceSession = null;
        }
    };








    /**
     * Set on cache connection and cleared in onStop and on disconnect.
     */
    private boolean cacheBound;






    /**
     * Each receiver field is null while unregistered. onStart creates and registers it only when
     * null, and onStop unregisters and nulls it, so receivers are never registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Obtained in onCreate, before onStart needs it.
     */
    private LocalBroadcastManager localBroadcastManager;


    /**
     * Track to play once playlist and service are both ready; -1 means none.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * Requests playback of the first track once playlist and service are ready.
     */
    private boolean autoPlayPending;




    // Controls
    private SeekBar seekBar;
    /**
     * Also the view the blinker toggles, so blinking does nothing until setCurrentTimeText or
     * stopBlinking has looked it up.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Set to null by onStop and playTrackAt, which makes refreshPlayerUi take the title from the
     * service again.
     */
    private TextView trackTitleView;
    /**
     * Cached button references for updatePlayControls.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Visibility for the next blink step; it flips on every run.
     */
    private boolean blinkVisible = false;











    /**
     * Created during construction on the main thread, so posted runnables run on the UI thread
     * even when callers are background tasks.
     */
    private final Handler uiHandler = new Handler();
    /**
     * The running sync pass, if any. startCacheSync cancels it before starting another, and onStop
     * cancels and nulls it.
     */
    private PlaybackSyncTask cacheTask;

    /**
     * Starts a cache sync pass once the playlist and the cache service are there; a pass still
     * running is cancelled first.
     */
    private void startCacheSync()
    {
        if((playlist != null) && (audioCacheService != null))
        {
            // A running pass is cancelled with interrupt; its onPostExecute is then skipped.
            if(cacheTask != null)
                cacheTask.cancel(true);
            cacheTask = new PlaybackSyncTask();
            // Must be set before execute, because doInBackground reads every service and the
            // playlist through this reference.
            cacheTask.activity = this;
            cacheTask.execute();
        }
    }










    /**
     * The runnable flips the current-time label on each tick; blinkVisible starts false, so the
     * first tick hides the label. startBlinking and stopBlinking control the timer.
     */
    private BlinkTimer blinker = new BlinkTimer(
                             new Runnable()
                             {
                                 @Override
                                 public void run()
                                 {
                                     // Toggle the current time display
                                     if(currentTimeView != null)
                                     {
                                         currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                                         blinkVisible = !blinkVisible;
                                     }
                                 }
                             });
    /**
     * Created in the instance initializer below, so it can refer to itself when it reposts.
     */
    private Runnable progressUpdater;
    {
        // Every 1000 ms, it copies the service position to the seek bar and time label, then
        // reposts itself only while the service is still playing. It stops once playback pauses,
        // seekBar is nulled by onStop, or the service reference is null.
        progressUpdater =
                          new Runnable()
                          {
                              @Override
                              public void run()
                              {
                                  // Service started and bound?
                                  if(audioService != null)
                                  {
                                      if(seekBar != null)
                                      {
                                          // Set seek bar progress
                                          int position = audioService.getPosition();
                                          // A known position updates both controls; -1 resets the
                                          // label to 0:00.
                                          if(position != -1)
                                          {
                                              seekBar.setProgress(position);
                                              setCurrentTimeText(TimeFormat.format(position));
                                          }
                                          else
                                          {
                                              seekBar.setProgress(position); // -1 = unknown
                                              setCurrentTimeText("0:00");
                                          }

                                          // Restart progress thread
                                          if(audioService.isPlaying())
                                              seekBar.postDelayed(progressUpdater, 1000);
                                      }
                                  }
                              }
                          };
    }
}
