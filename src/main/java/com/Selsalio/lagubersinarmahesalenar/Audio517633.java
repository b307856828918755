/*
 * Runs one audio screen: a track list in a RecyclerView above a bar of music controls, bound to
 * AudioService for playback and to AudioCacheService for per-track download and play states. The
 * playlist is either built at once from the Audio517633 resource arrays or loaded or expanded in
 * the background by Audio517633_PlaylistManager, whose broadcasts replace the playlist field, pass
 * it to the service through syncPlaylist and redraw the list through refreshList. onStart binds
 * both services and registers four local receivers, and onStop saves, unbinds and unregisters
 * them, so every service reference is valid only between those calls. Row context menus lead to
 * track info dialogs filled by background metadata tasks, to sharing, to cache actions and to a
 * permission chain that ends in SetRingtoneService.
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
import android.text.format.DateUtils;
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

import com.Selsalio.lagubersinarmahesalenar.AudioService.PlaybackState;
import com.Selsalio.lagubersinarmahesalenar.CacheItem.CacheState;
import com.Selsalio.lagubersinarmahesalenar.Playlist.RepeatMode;
import com.Selsalio.lagubersinarmahesalenar.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is the click listener for every control button and receives row taps and row
 * context menu creation from TrackListAdapter, so all user input reaches the methods below.
 */
public class Audio517633 extends AndromoActivity 
  implements View.OnClickListener, // For the media control buttons
             TrackListAdapter.TrackClickListener,
             TrackListAdapter.ContextMenuListener
{
  private static boolean logEnabled = true;
  private static AndromoActivity.ParentChecker sharedHelper = new AndromoActivity.ParentChecker(); // Checks whether the parent activity is reachable
  
  private int toolbarColor; // The color of the music controls background
  
  private AudioService audioService; // Reference to audio service
  /**
   * Set true by onServiceConnected and false by onServiceDisconnected or onStop; together with
   * serviceBinding it keeps onStart from binding a second time.
   */
  private boolean serviceBound; // Determines if the audio service is bound to this activity

  private AudioCacheService audioCacheService; // Reference to the audio cache service
  
  private LocalBroadcastManager broadcastManager; // Used to receive broadcast messages
  private AudioServiceReceiver audioServiceReceiver; // Receiver used to receive broadcast messages from the audio service
  private AudioCacheServiceReceiver audioCacheServiceReceiver; // Receiver used to receive broadcast messages from the AudioCacheService
  private SetRingtoneReceiver setRingtoneReceiver; // Receiver used to receive broadcast messages from the SetRingtoneService
  private PlaylistManagerReceiver playlistManagerReceiver; // Receiver used to receive broadcast messages from the PlaylistManager

  private CacheSyncTask cacheSyncTask; // The task used to synchronize the cache with the playlist
  
  private Playlist playlist; // The playlist passed to and updated by the audio service

  private SeekBar seekBar; // Used to display and control the progress of a sound
  private TextView currentTimeView; // Displays the current playback time of a sound
  private TextView totalTimeView; // Displays the time of the current sound track
  private TextView trackTitleView; // Displays the title of the current sound track
  private ImageButton playButton; // Play button
  private ImageButton pauseButton; // Pause button

  private String statusText; // The text in the trackTitleView box

  private View trackInfoView; // View for the 'Track info' dialog box
  boolean showingTrackInfo; // Is the track info dialog box showing?
  /**
   * Captured in onSaveInstanceState only while the box is open, restored in onCreate, and reset to
   * 0 whenever a new box is filled, so only a recreated box reopens at its old scroll position.
   */
  int trackInfoScrollY; // Used to restore the scrollview position in the track info dialog box
  // Track info attributes
  String trackInfoTitle;
  /**
   * Each trackInfo field feeds one section of dialog 2; a null or empty value hides that section's
   * heading, line and text in onPrepareDialog. All six are saved and restored with the instance
   * state, so an open box survives recreation.
   */
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;

  /**
   * Saved as the parcelable "GettingTrackInfo"; if it is present when onCreate restores state, the
   * playlist is loaded with a maximum age of 0 instead of one day.
   */
  AudioItem pendingTrack; // Holds the track for which we are obtaining metadata or null.
  
  PlaylistStatusTaskHolder currentTask; // Asynchronous task used to get the track info that will be displayed in the dialog box
  /**
   * Written and read from different threads, hence volatile; shouldFetchMetadata skips the stream
   * lookup for a url equal to this value, and it is saved under "LastBad7Html" so the rule
   * outlives recreation.
   */
  volatile String lastBadHtml; // Stream url whose metadata should not be fetched again

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  private MenuItem refreshItem; // The refresh button in the toolbar, animated while the playlist is refreshed.
  
  /**
   * -1 means not looked up yet; onCreate fills it once through AppInfo.getNameResId, and it feeds
   * the fallback share text.
   */
  int appNameRes = -1; // The string resource of the app's name

  /**
   * When true the list comes from the playlist manager and onStop asks it to save; when false
   * onCreate builds the playlist straight from the resource arrays and no refresh item is shown.
   */
  private boolean playlistExpandable; // Is expanding the playlist allowed?
  private boolean autoPlayPending; // Should auto play be used if it was requested?
  private int autoPlayTrack = -1; // Play this track when the list is updated.
  private boolean retainingInstance; // Are we changing a configuration that will be retained?
  private boolean refreshRunning; // Should the refresh animation be started once the refresh item is created?
  /**
   * Keeps the refresh item in the toolbar menu; onCreateOptionsMenu removes the item when this is
   * false. Set in onCreate for expandable playlists and carried across recreation as
   * "NeedRefreshAction".
   */
  private boolean needsRefresh;
  
  /**
   * Both pending fields are -1 when no ringtone request is in progress; every path that ends a
   * request, whether granted, denied or cancelled, sets them back to -1.
   */
  private int pendingRequestCode = -1; // The pending permission request code, see RequestCode_* fields.
  private int pendingRequestIndex = -1; // The index of the track the pending request is for
  private PlayerType playerType = PlayerType.STREAM; // The type of player we use for playback

  private Toast toast = null; // Toast message used to show messages
  
  /**
   * applyThemeColors replaces both colors from onCreate and again from onToolbarSwatchReady, so
   * these initial values matter only before that first call.
   */
  private int accentColor = 0xdfffffff; // The accent color
  private int iconColor  = 0xdfffffff; // The color of the icons
  
  /**
   * True from the moment bindService is called until onStop, so a second onStart while the
   * connection is still pending does not bind again.
   */
  private boolean serviceBinding = false; 
  private boolean cacheBound = false;
  
  private boolean ringtoneEnabled = true; // Determines if the 'ringtone' item is shown in the context menu
  private boolean notificationEnabled = true;   // Determines if the 'notification sound' item is shown in the context menu
  private boolean alarmEnabled = true; // Determines if the 'alarm sound' item is shown in the context menu
  private boolean shareEnabled = true; // Determines if the 'share' item is shown in the context menu
  private boolean shareVisible = true; // Determines if the 'share' item is shown in the action bar
  
  private BoundServiceHolder cacheReference;
  
  private boolean blinkVisible = false; // Blinking should start with invisible
  /**
   * Each tick of the timer flips the current-time view; blinkVisible starts false, so the first
   * tick hides the text, the second shows it, and so on. It does nothing once onStop has let the
   * view go, and stopBlinking leaves the view visible.
   */
  private BlinkTimer progressBlinker = new BlinkTimer(new Runnable(){
      @Override
      public void run(){
        if (currentTimeView != null){
          currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
          blinkVisible = !blinkVisible;
        }
      }
    });

  /**
   * Created with the activity on the main thread, so runnables posted from task callbacks change
   * dialogs and fields on that thread.
   */
  private final Handler handler = new Handler();
  private int lastRotation = -1; // The rotation of the display when the activity was created
  
  @Override
  public void onTrackClick(int position){
    if (position < 0)
      return;
    playTrack(position);
    getEventName();
    getActivityTitleForAnalytics();
  }

  @Override
  public void onCreateTrackMenu(ContextMenu menu, int position){
    if (playlist != null && playlist.isValidIndex(position)){
      AudioItem audioItem = playlist.getItem(position);
      if (audioItem != null){
        menu.setHeaderTitle(audioItem.title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info); // Track info
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      
      if (ringtoneEnabled && isPhoneCapable()){
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone); // Set as ringtone
      }
      
      if (notificationEnabled){
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound); // Set as notification sound
      }
      
      if (alarmEnabled){
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound); // Set as alarm sound
      }
      
      if (shareEnabled){
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
    }
  }
  
  // Defines the callbacks for the service binding, passed to bindService()
  // The activity audioService object is set in the onServiceConnected method and used by many other methods. 
  // Also calls refreshPlaybackUi() to make sure the UI is up-to-date.
  private ServiceConnection serviceConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName className, IBinder binder) {
        // The binder is the app's ServiceBinder holding a reference to the service; the null
        // checks on audioService below cover a reference that yields nothing.
        ServiceBinder serviceBinder = (ServiceBinder)binder;
        audioService = (AudioService)serviceBinder.serviceRef.get();
        serviceBound = true;
        // Update the UI if the service is already playing a file.
        refreshPlaybackUi();
        if (audioService != null && isPlaybackActive() && audioService.getPlaybackState() == PlaybackState.Paused){
          startBlinking(Audio517633.this);
        }
    
        // Synchronize the playlist with the player service
        if (playlist != null && audioService != null){
          Playlist newPlaylist = audioService.getPlaylist();
          // A service with a non-empty playlist keeps it: if it is this screen's playlist, the
          // service's copy is adopted so its current index and playback state show in the list; if
          // it is another playlist, nothing is replaced. Only an empty service receives this
          // screen's playlist.
          if (newPlaylist != null && newPlaylist.size() != 0){ // The service has a playlist 
            if (playlist.isSamePlaylist(newPlaylist)){
              // Replace the current playlist
              playlist = newPlaylist;
              // Every hand-over to the service in this class resets startIndex to 0 and, here,
              // turns off auto play, so the service starts nothing until a play intent names a
              // track.
              audioService.startIndex = 0;
              audioService.setAutoPlay(false);
              TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
              if (adapter != null)
                adapter.setPlaylist(newPlaylist);
            }
          } else { // No playlist in service
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
          }

          // An explicit track from the launching intent's "AutoPlayTrack" extra wins over a plain
          // pending auto play, which starts track 0; both requests are consumed here so a later
          // reconnection does not replay them.
          if (autoPlayTrack >= 0){
            playTrack(autoPlayTrack);
            autoPlayTrack = -1;
            autoPlayPending = false;
          } else if (autoPlayPending){
            playTrack(0);
            autoPlayPending = false;
          }
        }
        // The icons are redrawn after the playlist sync because getShuffleMode and getRepeatMode
        // may fall back to the playlist or the service.
        updateIconsFor(Audio517633.this);
      }

      @Override
      public final void onServiceDisconnected(ComponentName name){
        serviceBound = false;
      }
    };
  
  private ServiceConnection cacheConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName className, IBinder binder){
        // Keep a reference to the bound cache service and tell it which cache files to use
        ServiceBinder serviceBinder = (ServiceBinder)binder;
        // Once the cache service is known it is told which cache file to use and which file to
        // preload, and the cache sync starts now because CacheSyncTask does nothing while
        // audioCacheService is null.
        audioCacheService = (AudioCacheService)serviceBinder.serviceRef.get();
        cacheBound = true;
        audioCacheService.setCurrentFile("audio_cache.dat");
        audioCacheService.preloadCache("Audio517633_cache.dat");
        startCacheSync();
      }

      @Override
      public final void onServiceDisconnected(ComponentName name){
        cacheBound = false;
        cacheReference = null;
      }
    };
  
  // Runnable used to update the progress bar every second while playing
  private Runnable progressTicker = new Runnable(){
      @Override
      public void run(){
        if (audioService == null)
          return;
        if (seekBar != null){
          int position = audioService.getPosition();
          // A position of -1 means the service has none; ProgressBar clamps the -1 progress to its
          // minimum and the time text shows "0:00".
          if (position != -1){
            seekBar.setProgress(position);
            String timeStr = TimeFormat.format(position);
            setCurrentTimeText(timeStr);
          } else {
            seekBar.setProgress(position);
            setCurrentTimeText("0:00");
          }
          if (audioService.isPlaying())
            seekBar.postDelayed(progressTicker, 1000);
        }
      }
    };

  @Override
  protected String getActivityTitleForAnalytics(){
    return getString(R.string.Audio517633_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics(){
    return "Audio";
  }

  @Override
  protected boolean getHandleCustomWindowColor(){
    return false;
  }

  @Override
  public String[] getParentClassNamesArray(){
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isParentReachable(){
    return sharedHelper.isReachable(this, "material");
  }

  @Override
  protected boolean isDetailActivity(){
    return false;
  }

  @Override
  protected boolean isToolbarEnabled(){
    return true;
  }

  @Override
  protected void setContentView(){
    setContentView(R.layout.audio_main);
  }

  // Shows a short toast message
  private void showToast(String message){
    if (message != null && message.length() > 0){
      if (toast == null)
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      if (toast != null){
        toast.setText(message);
        toast.show();
      }
    }
  }
  
  @Override
  public void onBackPressed(){
    super.onBackPressed();
  }

  // Called when the options menu is first created.
  @Override
  public boolean onCreateOptionsMenu(Menu menu){
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    if (shareVisible){
      // Flag the share action as "always show"
      MenuItem item = menu.findItem(R.id.share);
      if (item != null){
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (item != null){
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }
    if (needsRefresh){
      refreshItem = menu.findItem(R.id.refresh);
      if (refreshRunning){
        startRefreshAnimation();
      }
    } else {
      refreshItem =  null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public boolean onContextItemSelected(MenuItem item){
    int id;
    int group;
    if ((id = item.getItemId()) == -1)
      return super.onContextItemSelected(item);
    else if ((group = item.getGroupId()) == 6){ // Track info
      // Track info does no lookup here: it stores the track in pendingTrack and shows progress
      // dialog 3, whose onPrepareDialog starts the matching metadata task.
      if (playlist != null){
        AudioItem audioItem = playlist.getItem(id);
        if (audioItem != null){
          audioItem.trackType.isLive();
          pendingTrack = audioItem;
          showDialog(3);
        }
      }
      return true;
    }
    
    switch (group){
    case 1: // Set as ringtone
      // Setting a system sound needs two grants: if the app may already write system settings, the
      // storage permission is requested at once; otherwise the settings screen is opened first and
      // onActivityResult resumes with the same type and index. The group numbers 1 to 3 double as
      // the RequestCode_* values.
      if (ringtoneEnabled){
        if (canWriteSettings())
          requestStoragePermission(1, id);
        else
          requestWriteSettings(1, id);
        return true;
      }
      return true;
    case 2: // Set as notification sound
      if (notificationEnabled){
        if (canWriteSettings())
          requestStoragePermission(2, id);
        else
          requestWriteSettings(2, id);
        return true;
      }
      return true;
    case 3: // Set as alarm sound
      if (alarmEnabled){
        if (canWriteSettings())
          requestStoragePermission(3, id);
        else
          requestWriteSettings(3, id);
        return true;
      }
      return true;
    case 4: // Share
      if (shareEnabled){
        Intent shareIntent = null;
        if (playlist != null){
          AudioItem audioItem = playlist.getItem(id);
          if (audioItem != null){
            // The share text comes from the row's own title, album, artist and year; when
            // buildNowPlayingText returns an empty string, the app title is shared instead.
            String text = buildNowPlayingText(audioItem);
            
            if (text.length() == 0)
              text = getString(R.string.listening_to, AppInfo.getAppTitle(this, appNameRes));
            shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
            
          } else {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        if (shareIntent != null){
          startActivity(shareIntent);
          return true;
        } 
      }
      return true;
      
    // Only non-live http tracks can be downloaded. A PLAY intent naming this track, playlist and
    // playlist manager is wrapped in an immutable PendingIntent and handed over with the download
    // request, marked for auto play, so the cache service can start playback later.
    case 11: // Download and play
      if (playlist != null){
        AudioItem audioItem = playlist.getItem(id);
        if (audioItem != null && audioItem.isHttp() && !audioItem.trackType.isLive()){
          // PendingIntent identity ignores extras, so each PendingIntent gets a fresh IdGenerator
          // code; with a shared code, a second download would reuse the first track's
          // PendingIntent and its track index.
          int requestCode = IdGenerator.next();
          Playlist currentPlaylist = playlist;
          String title = audioItem.title;
          Intent playIntent = new Intent("com.Selsalio.lagubersinarmahesalenar.audio.action.PLAY", null, this, AudioService.class);
          playIntent.putExtra("com.Selsalio.lagubersinarmahesalenar.extra.TRACK_INDEX", id);
          playIntent.putExtra("com.Selsalio.lagubersinarmahesalenar.extra.PLAYER_TYPE", 0);
          if (currentPlaylist != null){
            playIntent.putExtra("com.Selsalio.lagubersinarmahesalenar.extra.PLAYLIST_ID", currentPlaylist.id);
          }
          playIntent.putExtra("com.Selsalio.lagubersinarmahesalenar.extra.PLAYLIST_MANAGER_PREFIX", Audio517633_PlaylistManager.getActionPrefix());
          if (title != null && !title.isEmpty()){
            playIntent.putExtra("com.Selsalio.lagubersinarmahesalenar.extra.TITLE", title);
          }
          // The load intent is embedded so the receiver of the PLAY intent can have the playlist
          // read from the same JSON file this screen uses.
          Intent loadIntent = Audio517633_PlaylistManager.createLoadIntent(this, "Audio517633_playlist.json");
          playIntent.putExtra("com.Selsalio.lagubersinarmahesalenar.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
          PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
          if (autoPlayIntent != null){
            // Without a bound cache service the request is sent as a DOWNLOAD start command
            // instead, which also starts the service; the url and auto play extras carry the same
            // request.
            if (audioCacheService != null){
              audioCacheService.downloadFile(audioItem.url, false, true, autoPlayIntent);
            } else {
              // Make sure the service is started
              Intent intent = new Intent("com.Orvan.lagubersinarmahesalenar.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.Orvan.lagubersinarmahesalenar.extra.FROM_URI", audioItem.url);
              intent.putExtra("com.Orvan.lagubersinarmahesalenar.extra.AUTOPLAY", true);
              intent.putExtra("com.Orvan.lagubersinarmahesalenar.extra.AUTOPLAY_INTENT", autoPlayIntent);
              startService(intent);
            }
            getEventName();
            getActivityTitleForAnalytics();
            return true;
          } else {
            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            return true;
          }
        }
      } 
      return true;
      
    case 12: // Download
      if (playlist != null){
        AudioItem audioItem = playlist.getItem(id);
        if (audioItem != null && audioItem.isHttp() && !audioItem.trackType.isLive()){
          // Same limits as download-and-play, without auto play: live streams and non-http tracks
          // are ignored.
          if (audioCacheService != null){
            audioCacheService.enqueueDownload(audioItem.url);
          } else {
            // Make sure the service is started
            Intent intent = new Intent("com.Orvan.lagubersinarmahesalenar.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.Orvan.lagubersinarmahesalenar.extra.FROM_URI", audioItem.url);
            intent.putExtra("com.Orvan.lagubersinarmahesalenar.extra.AUTOPLAY", false);
            startService(intent);
          }
        }
      }
      return true;
      
    case 13: // Cancel download
      // Cancelling needs the bound cache service; while it is not bound the selection does
      // nothing.
      if (playlist != null && audioCacheService != null){
        AudioItem audioItem = playlist.getItem(id);
        if (audioItem != null){
          audioCacheService.cancelDownload(audioItem.url);
        }
      }
      return true;
      
    case 14:
    case 15: // Play
      playTrack(id);
      getEventName();
      getActivityTitleForAnalytics();
      return true;

    case 16: // Pause
      // Pause, stop and rewind act on the service only when this row is the current track of the
      // playlist the service is holding, so a row of a list the service is not playing never
      // pauses other audio.
      if (audioService != null && playlist != null){
        boolean playlistItem = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
        if (playlistItem){
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
          Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(intent);
        }
      }      
      return true;
    case 17: // Stop
      if (audioService != null && playlist != null){
        boolean playlistItem = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
        if (playlistItem){
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent); // Stop any playing track
        }
      }      
      return true;      
    case 18: // Rewind
      if (audioService != null && playlist != null){
        // Rewinding the playing track seeks to 0 and clears its saved cache progress; for any
        // other row only the saved progress is cleared. Either way the list is redrawn so the row
        // shows its reset progress.
        boolean changed = false;
        boolean playlistItem = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
        if (playlistItem){
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
          audioService.seekTo(0);
          if (audioCacheService != null)
            audioCacheService.setProgress(playlist.getUrl(id), 0);
          changed = true;
        } else if (audioCacheService != null){
          // Save the new position
          audioCacheService.setProgress(playlist.getUrl(id), 0);
          changed = true;
        }
        if (changed){
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        }
      }
      return true;
    case 19: // Delete from cache
      if (playlist != null){
        AudioItem audioItem = playlist.getItem(id);
        if (audioItem != null){
          // Without a bound cache service the deletion is sent as a DELETE start command with the
          // track url.
          if (audioCacheService != null){
            audioCacheService.deleteCache(audioItem.url);
          } else {
            // Make sure the service is started
            Intent intent = new Intent("com.Orvan.lagubersinarmahesalenar.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.Orvan.lagubersinarmahesalenar.extra.FROM_URI", audioItem.url);
            startService(intent);
          }
        }
      }
      return true;
    default:
      return super.onContextItemSelected(item);
    }
  }

  @Override
  protected void onDestroy(){
    // Cancelling the metadata task keeps its result from opening dialogs on a destroyed activity;
    // the service reference is dropped for the same reason.
    if (currentTask != null){
      currentTask.cancel(true);
      currentTask = null;
    }
    pendingTrack = null;
    audioService = null;
    super.onDestroy();
  }

  // Called when the user selects an item in the toolbar menu.
  @Override
  public boolean onOptionsItemSelected(MenuItem item){
    // Cases that set result to false also let the base class handle the item; the shuffle cases do
    // so after changing the mode.
    boolean result = true;
    switch (item.getItemId()){
    case R.id.goto_current_track:
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      break;
    case R.id.refresh:
      // The scroll position is saved before expanding so refreshList can return the list to it
      // when the expanded playlist arrives.
      saveListPosition();
      expandPlaylist();
      getEventName();
      getActivityTitleForAnalytics();
      break;

    // Share current playing song/current song selected
    case R.id.share:
      {
        String text = "";
        // The service's current track comes first, unless its title is the "no track" placeholder;
        // for a stream the url is appended after a space. Without a service track, the playlist's
        // current row is used, and with nothing at all the app title is shared.
        if (audioService != null && audioService.hasTrack()){
          String trackTitle = audioService.getTrackTitle();
          if (trackTitle != null && trackTitle.length() > 0){
            if (!trackTitle.equals(getString(R.string.no_track))){
              text = getString(R.string.listening_to, trackTitle);
            }
          }
          AudioItem audioItem = audioService.getCurrentItem();
          if (audioItem != null && audioItem.isStream()){
            if (text.length() > 0)
              text += " ";
            text += audioItem.url;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1){
          text = buildNowPlayingText(playlist.getCurrentTrack());
        }
        if (text.length() == 0)
          text = getString(R.string.listening_to, AppInfo.getAppTitle(this, appNameRes));
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(shareIntent);
      }
      break;

    case R.id.stop:
      if (audioService != null){
        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(intent); // Stop any playing track
      }
      break;
    case R.id.shuffle_mode_on:
      setShuffleMode(ShuffleMode.SHUFFLE, null);
      result = false;
      break;
    case R.id.shuffle_mode_off:
      setShuffleMode(ShuffleMode.SEQUENTIAL, null);
      result = false;
      break;
    // Repeat changes need a playlist; without one the item falls through to the base class.
    case R.id.repeat_mode_off:
      if (playlist != null){
        setRepeatMode(RepeatMode.OFF, null);
      } else {
        result = false;
      }
      break;
    case R.id.repeat_mode_single:
      if (playlist != null){
        setRepeatMode(RepeatMode.ONE_TRACK, null);
      } else {
        result = false;
      }
      break;
    case R.id.repeat_mode_all:
      if (playlist != null){
        setRepeatMode(RepeatMode.ALL_TRACKS, null);
      } else {
        result = false;
      }
      break;
    default:
      result = false;
      break;
    }
    if (!result)
      return super.onOptionsItemSelected(item);
    return true;
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu){
    MenuItem menuItem;
    SubMenu subMenu;
    menuItem = menu.findItem(R.id.shuffle_mode);
    if (menuItem != null && (subMenu = menuItem.getSubMenu()) != null){
      ShuffleMode shuffleMode = getShuffleMode();
      int menuItemId;
      if (shuffleMode == ShuffleMode.SEQUENTIAL)
        menuItemId = R.id.shuffle_mode_off;
      else
        menuItemId = R.id.shuffle_mode_on;
      menuItem = subMenu.findItem(menuItemId);
      if (menuItem != null)
        menuItem.setChecked(true);
    }
    menuItem = menu.findItem(R.id.repeat_mode);
    if (menuItem != null && (subMenu = menuItem.getSubMenu()) != null){
      RepeatMode repeatMode = getRepeatMode();
      int menuItemId = R.id.repeat_mode_off;
      switch (repeatMode){
      case ONE_TRACK:
        menuItemId = R.id.repeat_mode_single;
        break;
      case ALL_TRACKS:
        menuItemId = R.id.repeat_mode_all;
        break;
      default:
        break;
      }
      menuItem = subMenu.findItem(menuItemId);

      if (menuItem != null)
        menuItem.setChecked(true);
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  protected void onPause(){
    super.onPause();
    // The scroll position and playback state are written on every pause, so they are stored even
    // if the process is later killed without onStop.
    saveListPosition();
    retainingInstance = false;
  }
  
  @Override
  protected void onResume(){
    super.onResume();
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState){
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance(){
    // Marks that the current instance is being kept across a configuration change; onPause sets it
    // back to false.
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle outState){
    super.onSaveInstanceState(outState);
    // The pending track and the lookup flags are saved so a recreated activity can reopen the
    // track info box or the progress state where it was.
    if (pendingTrack != null){
      outState.putParcelable("GettingTrackInfo", pendingTrack);
    }
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null){
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null){
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", refreshRunning);
    outState.putBoolean("NeedRefreshAction", needsRefresh);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override
  protected void onStart(){
    super.onStart();
    // The player type is read from preferences on every start, so a setting changed elsewhere is
    // seen when the screen returns.
    playerType = PodcastPreferences.getPlayerType(this);
    // The audio service is bound only when no binding exists or is pending, while the cache
    // service is bound on every start because onStop always unbinds it.
    if (!serviceBound && !serviceBinding){
      serviceBinding = true;
      Intent intent = new Intent("com.Selsalio.lagubersinarmahesalenar.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.Selsalio.lagubersinarmahesalenar.extra.PLAYER_TYPE", 0);
      bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }
    bindService(new Intent("com.Orvan.lagubersinarmahesalenar.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

    // Register the audio service receiver if it is not already registered.
    // Register as a local broadcast receiver
    if (audioServiceReceiver == null){
      IntentFilter intentFilter = new IntentFilter("com.Selsalio.lagubersinarmahesalenar.broadcast.STATE_CHANGED");
      intentFilter.addAction("com.Selsalio.lagubersinarmahesalenar.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("com.Selsalio.lagubersinarmahesalenar.broadcast.POSITION_CHANGED");
      intentFilter.addAction("com.Selsalio.lagubersinarmahesalenar.broadcast.TRACK_CHANGED");
      intentFilter.addAction("com.Selsalio.lagubersinarmahesalenar.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null)
        broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
    }
    if (audioCacheServiceReceiver == null){
      IntentFilter intentFilter = new IntentFilter("com.Orvan.lagubersinarmahesalenar.AudioCache.broadcast.STATUS_CHANGE");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioCacheServiceReceiver = new AudioCacheServiceReceiver();
      broadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
    }
    if (setRingtoneReceiver == null){
      IntentFilter intentFilter = new IntentFilter("com.Selsalio.lagubersinarmahesalenar.SetRingtoneService.RINGTONE_SET");
      intentFilter.addAction("com.Selsalio.lagubersinarmahesalenar.SetRingtoneService.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null){
        broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
      }
    }
          
    // Register the PlaylistManager BroadcastReceiver
    if (playlistManagerReceiver == null){
      IntentFilter intentFilter = new IntentFilter("com.example.lagubersinarmahesalenar.Audio517633.PlaylistManager.broadcast.PLAYLIST_LOADED");
      intentFilter.addAction("com.example.lagubersinarmahesalenar.Audio517633.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      intentFilter.addAction("com.example.lagubersinarmahesalenar.Audio517633.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intentFilter.addAction("com.example.lagubersinarmahesalenar.Audio517633.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intentFilter.addAction("com.example.lagubersinarmahesalenar.Audio517633.PlaylistManager.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
          
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null)
        broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
    }
    // Runs before either connection completes and shows the "no track" state until
    // onServiceConnected refreshes again.
    refreshPlaybackUi();
  }

  @Override
  protected void onStop(){
    super.onStop();
    // The playlist is saved only when it came from the manager and the manager is not already
    // saving or expanding it.
    if (playlistExpandable && !Audio517633_PlaylistManager.isSavingOrExpanding(this)){
      savePlaylist();
    }
    // The cache sync is cancelled before unbinding, since its background loop reads
    // audioCacheService.
    if (cacheSyncTask != null){
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    unbindService(cacheConnection);
    cacheBound = false;
    if (serviceBound || serviceBinding){
      unbindService(serviceConnection);
      serviceBound = false;
      serviceBinding = false;
    }

    if (audioServiceReceiver != null){
      broadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (audioCacheServiceReceiver != null){
      broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
      audioCacheServiceReceiver = null;
    }
    if (setRingtoneReceiver != null){
      broadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }
        
    if (playlistManagerReceiver != null){
      broadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }

    // Clear references to our views
    trackTitleView = null;
    seekBar = null;
    stopRefreshAnimation();
  }

  @Override
  protected void onRestart(){
    super.onRestart();
    if (playlistExpandable){
      AdManager.refresh();
      PlaylistStatus status = Audio517633_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED){
        // The expansion of the playlist was completed after the activity was stopped.
        expandPlaylist();
        return;
      }
      if (status == PlaylistStatus.SAVED){
        // The playlist was saved after the activity was stopped. If it is still fresh, load it.
        loadPlaylist(DateUtils.DAY_IN_MILLIS);
      }
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data){
    // Code 50 belongs to the write-settings screen opened by requestWriteSettings; if the grant is
    // now present, the stored type and index continue to the storage permission step, otherwise
    // the request is dropped.
    if (requestCode == 50){
      if (canWriteSettings()){
        if (pendingRequestCode != -1 && pendingRequestIndex != -1)
          requestStoragePermission(pendingRequestCode, pendingRequestIndex);
      } else {
        pendingRequestCode = -1;
        pendingRequestIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  protected Dialog onCreateDialog(int id){
    switch (id){
    case 2: // Track info
      trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      return new AlertDialog.Builder(this)
        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){
            @Override
            public final void onClick(DialogInterface dialog, int which){
              showingTrackInfo = false;
            }
          }).setOnCancelListener(new DialogInterface.OnCancelListener(){
              @Override
              public final void onCancel(DialogInterface dialog){
                showingTrackInfo = false;
              }
            }).create();
    case 3: // Getting track info
      {
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        // Cancelling the progress dialog stops the running task and removes the dialog, so the
        // next showDialog(3) builds a new one and onPrepareDialog starts a new lookup.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
            @Override
            public final void onCancel(DialogInterface dialog){
              if (currentTask != null){
                currentTask.cancel(true);
                currentTask = null;
                pendingTrack = null;
                removeDialog(3);
              }
            }
          });
        return progressDialog;
      }
    default:
      return super.onCreateDialog(id);
    }
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog){
    super.onPrepareDialog(id, dialog);
    if (id == 2){
      if (showingTrackInfo && trackInfoView != null){
        TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
        if (titleText != null){
          titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
        }

        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0){
          if (artistHeading != null)
            artistHeading.setVisibility(View.VISIBLE);
          if (artistLine != null)
            artistLine.setVisibility(View.VISIBLE);
          if (artistText != null){
            artistText.setText(trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        } else {
          if (artistHeading != null)
            artistHeading.setVisibility(View.GONE);
          if (artistLine != null)
            artistLine.setVisibility(View.GONE);
          if (artistText != null)
            artistText.setVisibility(View.GONE);
        }

        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0){
          if (albumHeading != null)
            albumHeading.setVisibility(View.VISIBLE);
          if (albumLine != null)
            albumLine.setVisibility(View.VISIBLE);
          if (albumText != null){
            albumText.setText(trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        } else {
          if (albumHeading != null)
            albumHeading.setVisibility(View.GONE);
          if (albumLine != null)
            albumLine.setVisibility(View.GONE);
          if (albumText != null)
            albumText.setVisibility(View.GONE);
        }

        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0){
          if (yearHeading != null)
            yearHeading.setVisibility(View.VISIBLE);
          if (yearLine != null)
            yearLine.setVisibility(View.VISIBLE);
          if (yearText != null){
            yearText.setText(trackInfoYear);
            yearText.setVisibility(View.VISIBLE);
          }
        } else {
          if (yearHeading != null)
            yearHeading.setVisibility(View.GONE);
          if (yearLine != null)
            yearLine.setVisibility(View.GONE);
          if (yearText != null)
            yearText.setVisibility(View.GONE);
        }

        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0){
          if (shoutcastHeading != null)
            shoutcastHeading.setVisibility(View.VISIBLE);
          if (shoutcastLine != null)
            shoutcastLine.setVisibility(View.VISIBLE);
          if (shoutcastText != null){
            shoutcastText.setText(trackInfoShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        } else {
          if (shoutcastHeading != null)
            shoutcastHeading.setVisibility(View.GONE);
          if (shoutcastLine != null)
            shoutcastLine.setVisibility(View.GONE);
          if (shoutcastText != null)
            shoutcastText.setVisibility(View.GONE);
        }

        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0){
          if (descriptionHeading != null)
            descriptionHeading.setVisibility(View.VISIBLE);
          if (descriptionLine != null)
            descriptionLine.setVisibility(View.VISIBLE);
          if (descriptionText != null){
            descriptionText.setText(trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);
            // Restore the scroll position once the dialog has been laid out
            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null){
              scrollView.post(new Runnable(){
                  @Override
                  public final void run(){
                    scrollView.scrollTo(0, trackInfoScrollY);
                  }
                });
            }
            return;
          }
        } else {
          if (descriptionHeading != null)
            descriptionHeading.setVisibility(View.GONE);
          if (descriptionLine != null)
            descriptionLine.setVisibility(View.GONE);
          if (descriptionText != null)
            descriptionText.setVisibility(View.GONE);
        }
        return;
      }
    } else if (id == 3){
      final AudioItem audioItem = pendingTrack;
      if (audioItem != null){
        // Live streams get server metadata unless their url equals lastBadHtml, in which case no
        // request is made and Audio517633TrackInfoUpdater is posted with the item instead.
        if (audioItem.trackType.isLive()){
          // Live streams: read the stream server metadata
          if (shouldFetchMetadata(audioItem.url)){
            pendingTrack = audioItem;
            StreamMetadataTask metadataTask = new StreamMetadataTask(new Audio517633TrackLoadListener(this, audioItem));
            currentTask = metadataTask;
            metadataTask.execute(new String[]{audioItem.url});
            return;
          }
          handler.post(new Audio517633TrackInfoUpdater(this, audioItem));
          return;
        }
        pendingTrack = audioItem;
        TrackInfoCallback infoListener = new Audio517633TrackInfoReceiver(this, audioItem);
        // Asset tracks are read through an AssetFileDescriptor; other tracks go to
        // FileMetadataTask with their url.
        if (audioItem.isAsset()){
          AssetMetadataTask assetTask = new AssetMetadataTask(infoListener);
          currentTask = assetTask;
          try {
            String uri = audioItem.url;
            String folder = playlist != null ? playlist.folder : null;
            // The asset path joins the playlist folder and the track url: folder "audio" with
            // "a.mp3" gives "audio/a.mp3", while a null or empty folder leaves "a.mp3".
            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
            return;
          } catch (IOException e){
            e.printStackTrace();
            currentTask = null;
            pendingTrack = null;
            if (handler != null){
              handler.post(new Runnable(){
                  @Override
                  public void run(){
                    removeDialog(3);
                    fillStreamTrackInfo(Audio517633.this, audioItem, ShoutcastInfo.empty());
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                  }
                });
            }
            return;
          }
        }
        FileMetadataTask remoteTask = new FileMetadataTask(infoListener);
        currentTask = remoteTask;
        remoteTask.execute(new String[]{audioItem.url});
        return;
      }
      // With no pending track, for example after the lookup was cancelled, the progress dialog is
      // removed in a posted runnable rather than during its own preparation.
      if (handler != null){
        handler.post(new Runnable(){
            @Override
            public void run(){
              removeDialog(3);
            }
          });
      }
    }
  }

  @Override
  public void onDelayedAdLoad(){
    super.onDelayedAdLoad();
    // The banner is shown again in the content ad layout once the delayed ad load finishes.
    AdManager.showBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }

  @Override
  protected void onToolbarSwatchReady(int swatchColor, int textColor){
    // A swatch of -1 keeps the controls background; the text color is applied either way, and
    // applyThemeColors treats -1 as "derive from the toolbar theme".
    if (swatchColor != -1){
      toolbarColor = swatchColor;
      LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
      if (layout != null){
        layout.setBackgroundColor(toolbarColor);
      }
    }
    applyThemeColors(textColor);
  }

  // Returns true if the playlist is set and is assigned to the audio service
  private boolean isPlaybackActive(){
    // True only when the service holds this screen's playlist; most playback UI updates and
    // broadcasts are gated by it.
    return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
  }

  private boolean canWriteSettings(){
    // From API 23 writing system sounds needs the user to grant settings access; earlier versions
    // need no such grant.
    if (Build.VERSION.SDK_INT >= 23)
      return Settings.System.canWrite(this);
    return true;
  }

  // Starts the refresh animation, or remembers to start it once the refresh item exists
  private void startRefreshAnimation(){
    // Without a refresh item the request is remembered in refreshRunning and carried out by
    // onCreateOptionsMenu.
    if (refreshItem != null){
      MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
      refreshRunning = false;
    } else {
      refreshRunning = true;
    }
  }

  // Stops the refresh animation
  private void stopRefreshAnimation(){
    if (refreshItem != null){
      MenuItemCompat.setActionView(refreshItem, (View) null);
    }
    refreshRunning = false;
  }

  // Starts playing the track at the given index
  private void playTrack(int index){
    // The playlist's current index changes even when nothing plays; playback starts only if the
    // adapter has an item at the index and a service reference exists.
    if (playlist != null)
      playlist.setCurrentIndex(index);
    TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
    if ((adapter != null ? (AudioItem)adapter.getItem(index) : null) != null && audioService != null){
      // The playlist is handed to the service before the play intent so TRACK_INDEX refers to this
      // playlist.
      audioService.setPlaylist(playlist);
      audioService.startIndex = 0;
      audioService.setAutoPlay(false);
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.Selsalio.lagubersinarmahesalenar.extra.TRACK_INDEX", index);
      startService(intent);
      // Clearing the view makes refreshPlaybackUi take the new title from the service instead of
      // keeping the old status text.
      trackTitleView = null;
      // If the connection was lost, the same play intent is used to bind again, and
      // onServiceConnected refreshes the UI.
      if (!serviceBound){
        serviceBinding = true;
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        return;
      }
      refreshPlaybackUi();
    }
  }

  // Updates the progress bar and other play controls
  private void refreshPlaybackUi(){
    // The seek bar is looked up on every call because onStop sets it to null.
    seekBar = (SeekBar)findViewById(R.id.seekbar);
    if (seekBar != null){
      // Update the activity UI
      if (audioService == null || !isPlaybackActive()){
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayControls(false);
        setCurrentTimeText("0:00");
        setTotalTimeText("0:00");
        setTrackTitle(getString(R.string.no_track));
        stopBlinking();
        RecyclerView.Adapter adapter = recyclerView.getAdapter(); 
        if (adapter != null)
          adapter.notifyDataSetChanged();
        
      } else {
        seekBar.setEnabled(true);
        if (audioService.hasTrack()){
          seekBar.setMax(audioService.getDuration());
          // The title is taken from the service only when the view was dropped or the current text
          // is empty or the placeholder, so a title set by a broadcast is kept.
          if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))){
            String nowPlayingText = audioService.getTrackTitle();
            setTrackTitle(nowPlayingText);
          }
          int seekPosition = audioService.getPosition();
          if (seekPosition != -1){
            seekBar.setProgress(seekPosition);
            String timeStr = TimeFormat.format(seekPosition);
            setCurrentTimeText(timeStr);
          } else {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }
          // A duration of -1 means unknown and shows as "0:00".
          int totalTime = audioService.getDuration();
          setTotalTimeText(totalTime != -1 ? TimeFormat.format(totalTime) : "0:00");
          if (audioService.isPlaying())
            seekBar.postDelayed(progressTicker, 1000); // Start updating the progress bar
          
        } else {
          seekBar.setProgress(0);
        }
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser){
              // Only user drags seek, and only when this playlist is playing; the time label
              // follows the drag in either case.
              if (fromUser && audioService != null){
                if (isPlaybackActive()){ 
                  audioService.seekTo(progress);
                }
                setCurrentTimeText(TimeFormat.format(progress));
              }
            }
            
            @Override
            public void onStartTrackingTouch(SeekBar seekBar){
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar){
            }
          });
        
        updatePlayControls(audioService.isPlaying());
      }
    }
  }
  
  private void updatePlayControls(boolean isPlaying){
    // Pause is shown only while playing this screen's playlist; in every other case the play
    // button is shown, so exactly one of the two is visible.
    boolean isPlaybackValid = isPlaying  && isPlaybackActive();
    if (playButton == null)
      playButton = (ImageButton)findViewById(R.id.play);
    if (playButton != null){
      if (isPlaybackValid){
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null)
      pauseButton = (ImageButton)findViewById(R.id.pause);
    if (pauseButton != null){
      if (isPlaybackValid){
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  // Sets the track title text shown in the music controls and remembers it as the status text
  private void setTrackTitle(String title){
    // The text is kept in statusText so it can be saved with the instance state and compared
    // against the placeholder later.
    statusText = title;
    if (trackTitleView == null) // Set the title text.
      trackTitleView = (TextView)findViewById(R.id.track_title);
    if (trackTitleView != null)
      trackTitleView.setText(title);
  }

  // Displays the given time in the currentTimeView
  private void setCurrentTimeText(String text){
    if (currentTimeView == null)
      currentTimeView = (TextView)findViewById(R.id.time_current);
    if (currentTimeView != null){
      currentTimeView.setText(text);
    }
  }

  // Displays the given time in the totalTimeView
  private void setTotalTimeText(String text){
    if (totalTimeView == null)
      totalTimeView = (TextView)findViewById(R.id.time_total);
    if (totalTimeView != null){
      totalTimeView.setText(text);
    }
  }

  private static void resetProgress(Audio517633 activity){
    // Static and tied to a given activity, so the receiver can reset the bar; the bar is looked up
    // again if onStop dropped it.
    if (activity.seekBar == null)
      activity.seekBar = (SeekBar)activity.findViewById(R.id.seekbar);
    if (activity.seekBar != null){
      activity.seekBar.setProgress(0);
    }
    
    activity.setCurrentTimeText("0:00");
  }

  // The text will be "Listening to: " (+ the given track title and details).
  private String buildNowPlayingText(AudioItem audioItem){
    // The title gets the non-empty parts among album, artist and year in that order, joined by ",
    // " in parentheses: title "Song" with no album, artist "Band" and year "1999" gives "Song
    // (Band, 1999)". A stream then gets " " and its url.
    String trackTitle = "";
    if (audioItem != null && audioItem.title != null && audioItem.title.length() > 0){
      String title = audioItem.title;
      String album = audioItem.album;
      String artist = audioItem.artist;
      String extra = audioItem.year;
      boolean isAlbum = false;
      boolean isArtist = false;
      boolean isExtra = false;
      if (album != null && album.length() > 0)
        isAlbum = true;
      if (artist != null && artist.length() > 0)
        isArtist = true;
      if (extra != null && extra.length() > 0)
        isExtra = true;
      
      if (isAlbum || isArtist || isExtra){
        title += " (";
        if (isAlbum){
          title += album;
          if (isArtist){
            title += ", ";
            title += artist;
            if (isExtra){
              title += ", ";
              title += extra;
            }
          } else if (isExtra){
            title += ", ";
            title += extra;
          }
        } else if (isArtist){
          title += artist;
          if (isExtra){
            title += ", ";
            title += extra;
          }
        } else { // isExtra
          title += extra;
        }
        title += ")";
      }
      trackTitle = title;
      if (audioItem.isStream()){
        if (trackTitle.length() > 0)
          trackTitle += " ";
        trackTitle += audioItem.url;
      }
    } else if (audioItem != null && audioItem.url != null && audioItem.url.length() > 0){
      trackTitle = audioItem.url;
    }
    return trackTitle.length() > 0 ? getString(R.string.listening_to, trackTitle) : "";
  }
  
  private void applyThemeColors(int color){
    // -1 takes the accent from the toolbar theme when the attribute resolves to a theme; if it
    // does not, the previous accent is kept.
    if (color == -1){
      // Find the text color for the toolbar
      int toolbarTheme = ThemeUtils.getToolbarThemeId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0){
        this.accentColor = ThemeUtils.getNormalColor(ThemeUtils.getToolbarTheme(this, toolbarTheme));
      }
    } else {
      // Set the accent color (used for the play controls and texts).
      this.accentColor = color;
    }
    // Set the icon color (used for the shuffle and repeat buttons).
    this.iconColor = this.accentColor;
    int toolbarTheme = ThemeUtils.getToolbarThemeId(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0){
      this.iconColor = ThemeUtils.deriveActiveColor(ThemeUtils.getToolbarTheme(this, toolbarTheme), this.accentColor);
    }
    
    // Color the music controls
    ImageView imageView = (ImageView)findViewById(R.id.play);
    if (imageView != null){
      imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
          
    imageView = (ImageView)findViewById(R.id.pause);
    if (imageView != null){
      imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    TextView textView = (TextView)findViewById(R.id.track_title);
    if (textView != null){
      textView.setTextColor(accentColor);
    }
    
    textView = (TextView)findViewById(R.id.time_current);
    if (textView != null){
      textView.setTextColor(accentColor);
    }
    
    imageView = (ImageView)findViewById(R.id.prev);
    if (imageView != null){
      imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
          
    imageView = (ImageView)findViewById(R.id.next);
    if (imageView != null){
      imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    
    imageView = (ImageView)findViewById(R.id.indicator_shuffle);
    if (imageView != null){
      imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
    }
    
    imageView = (ImageView)findViewById(R.id.indicator_repeat);
    if (imageView != null){
      imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
    }
    textView = (TextView)findViewById(R.id.time_total);
    if (textView != null){
      textView.setTextColor(accentColor);
    }
  }
    
  private static String getEventName(){
    // Returns "audio_event".
    return "Audio".toLowerCase() + "_event";
  }

  // Starts expanding the playlist and starts the animation of the Refresh button
  private void expandPlaylist(){
    // The expander builds a playlist carrying only the key, modes and id; the manager fills it
    // from the four resource arrays named in the extras, saves it afterwards, and reports back
    // with PLAYLIST_EXPANDED or ERROR to PlaylistManagerReceiver.
    Intent intent = new Intent("com.example.lagubersinarmahesalenar.Audio517633.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio517633_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.playlistKey = "Audio517633/playlist_956957_417767_517633";
    expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.playlistId = getClass().getName();
    Playlist thisPlaylist = expander.build();
    // The playlist is passed through a static setter because the intent carries only resource ids
    // and the file name.
    Audio517633_PlaylistManager.setPlaylist(thisPlaylist);
    intent.putExtra("com.example.lagubersinarmahesalenar.PlaylistManager.extra.FILES_RES_ID", R.array.Audio517633_track_files);
    intent.putExtra("com.example.lagubersinarmahesalenar.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio517633_track_titles);
    intent.putExtra("com.example.lagubersinarmahesalenar.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio517633_track_descriptions);
    intent.putExtra("com.example.lagubersinarmahesalenar.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio517633_track_types);
    intent.putExtra("com.example.lagubersinarmahesalenar.PlaylistManager.extra.FILENAME", "Audio517633_playlist.json");
    intent.putExtra("com.example.lagubersinarmahesalenar.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    startRefreshAnimation();
  }

  private void refreshList(){
    // Fill the list with the playlist
    if (recyclerView == null)
      return;
    // The adapter is created once and later only given the new playlist, so row views are reused.
    if (recyclerView.getAdapter() == null){
      TrackListAdapter adapter;
      adapter = new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio517633);
      recyclerView.setAdapter(adapter);
    } else {
      TrackListAdapter adapter = (TrackListAdapter)this.recyclerView.getAdapter();
      if (adapter != null){
        adapter.setPlaylist(playlist);
      }
    }
    // A new playlist needs its cache states reconciled, so the sync restarts here.
    startCacheSync();
    SharedPreferences settings = getPreferences(0);
    if (settings != null){
      // Restore the scroll position
      int scrollPos = settings.getInt("listIndex", 0);
      if (layoutManager != null)
        layoutManager.scrollToPosition(scrollPos);
    }
    
    // Start a requested auto play
    if (playlist != null && audioService != null){
      if (autoPlayTrack >= 0){
        boolean isSetPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        // The && binds first, so the requested track plays when the service is stopped, or when it
        // is paused on another playlist; a service that is playing anything is not interrupted.
        // For example a stopped service with autoPlayTrack 3 plays row 3.
        if (audioService.isStopped() || audioService.isPaused() && !isSetPlaylist){
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
      } else if (autoPlayPending){
        boolean isSetPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || audioService.isPaused() && !isSetPlaylist){
          playTrack(0);
        }
      } else {
        return;
      }
      autoPlayPending = false;
    }
  }

  // Reconciles the cache states of the playlist's tracks in the background
  private void startCacheSync(){
    // The previous task is cancelled so only one loop reconciles the list; a new task is built
    // each time because an AsyncTask can run only once.
    if (cacheSyncTask != null)
      cacheSyncTask.cancel(true);
    cacheSyncTask = new CacheSyncTask();
    cacheSyncTask.activity = this;
    cacheSyncTask.execute();
  }

  private void loadPlaylist(long maxAgeMillis){
    // The result arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes the receiver
    // expand the playlist instead.
    Intent intent = new Intent("com.example.lagubersinarmahesalenar.Audio517633.PlaylistManager.action.LOAD", null, this, Audio517633_PlaylistManager.class);
    intent.putExtra("com.example.lagubersinarmahesalenar.PlaylistManager.extra.FILENAME", "Audio517633_playlist.json");
    intent.putExtra("com.example.lagubersinarmahesalenar.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }
    
  // Asks the playlist manager to save the current playlist.
  private void savePlaylist(){
    Intent intent = new Intent("com.example.lagubersinarmahesalenar.Audio517633.PlaylistManager.action.SAVE", null, this, Audio517633_PlaylistManager.class);
    intent.putExtra("com.example.lagubersinarmahesalenar.PlaylistManager.extra.FILENAME", "Audio517633_playlist.json");
    // The manager reads the playlist from its static holder; the intent names only the file.
    Audio517633_PlaylistManager.setPlaylist(playlist);
    startService(intent);
  }

  // Saves the index of the first completely visible item and the playlist state.
  private void saveListPosition(){
    if (layoutManager != null){
      // -1, when no row is completely visible, is stored as 0; the playback state and current
      // index are stored with it, and commit writes synchronously.
      int scrollPos = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (scrollPos == -1)
        scrollPos = 0;
      SharedPreferences settings = getPreferences(0);
      if (settings != null){
        SharedPreferences.Editor prefsEditor = settings.edit();
        if (prefsEditor != null){
          prefsEditor.putInt("listIndex", scrollPos);
          if (playlist != null){
            prefsEditor.putString("playerState", playlist.playbackState.name());
            prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          prefsEditor.commit();
        }
      }
    }
  }

  private SharedPreferences getAppPrefs(){
    // A shared preferences file rather than the activity's own, so the repeat and shuffle modes
    // are read back by both getters and by the next start.
    SharedPreferences prefs = getSharedPreferences("com.example.lagubersinarmahesalenar.AudioActivity", MODE_PRIVATE);
    return prefs;
  }
            
  // Reads and returns the repeat mode from application preferences and if there is no preferences, from the playlist or the audio service.
  private RepeatMode getRepeatMode(){
    SharedPreferences prefs = getAppPrefs();
    RepeatMode repeatMode = null;
    if (prefs != null){
      // With no stored value the default name makes the result OFF, so the playlist and service
      // fallbacks apply only when the preferences are unavailable.
      String repeatModeStr = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
      repeatMode = RepeatMode.valueOf(repeatModeStr);
    }
    if (repeatMode == null){
      if (playlist != null){
        repeatMode = playlist.repeatMode;
      } else if (audioService != null){
        repeatMode = audioService.getRepeatMode();
      } else {
        repeatMode = RepeatMode.OFF;
      }
    }
    return repeatMode;
  }

  // Reads and returns the shuffle mode from application preferences and if there is no preferences, from the playlist or the audio service.
  private ShuffleMode getShuffleMode(){
    SharedPreferences prefs = getAppPrefs();
    ShuffleMode shuffleMode = null;
    if (prefs != null){
      // Stored under "PLAYLIST_MODE"; a missing value reads as SEQUENTIAL.
      String shuffleModeStr = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
      shuffleMode = ShuffleMode.valueOf(shuffleModeStr);
    }
    if (shuffleMode == null){
      if (playlist != null){
        shuffleMode = playlist.shuffleMode;
      } else if (audioService != null){
        shuffleMode = audioService.getShuffleMode();
      } else {
        shuffleMode = ShuffleMode.SEQUENTIAL;
      }
    }
    return shuffleMode;
  }
            
  @Override
  public void onCreate(Bundle savedInstanceState){
    super.onCreate(savedInstanceState);
    // The broadcast manager is needed before onStart registers the receivers.
    broadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audio517633_activity_title);
    ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
    if (controlsStub != null){
      controlsStub.setLayoutResource(R.layout.music_controls);
      // -1 is View.NO_ID, so the inflated controls keep the id from their own layout and later
      // lookups by id find them.
      controlsStub.setInflatedId(-1);
      View dockControls = controlsStub.inflate();
      if (dockControls == null){
        controlsStub.setVisibility(View.GONE);
      }
    }
    if (playButton == null){
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null){
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null){
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null){
      pauseButton.setOnClickListener(this);
    }
    ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
    if (prevButton != null){
      prevButton.setOnClickListener(this);
    }
    ImageButton nextButton = (ImageButton)findViewById(R.id.next);
    if (nextButton != null){
      nextButton.setOnClickListener(this);
    }
    ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null){
      shuffleButton.setOnClickListener(this);
    }
    ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
    if (repeatButton != null){
      repeatButton.setOnClickListener(this);
    }
    ImageButton stopButton = (ImageButton)findViewById(R.id.stop);
    if (stopButton != null){
      stopButton.setOnClickListener(this);
    }
    
    recyclerView = (RecyclerView)findViewById(R.id.recycler);
    // Adapter changes never change the RecyclerView's own size, so it skips a full relayout on
    // each notifyDataSetChanged.
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (appNameRes == -1)
      appNameRes = AppInfo.getNameResId(this);

    boolean savedAutoPlayPending = false;
      
    // Restore saved instance state
    if (savedInstanceState != null){
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingTrack = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
      // A track that was waiting for metadata at recreation counts like an open track info box
      // when the playlist load is requested below.
      savedAutoPlayPending = pendingTrack != null;
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null)
        setTrackTitle(statusText);
      refreshRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    Intent intent = getIntent();
    if (intent != null){
      // A launching intent may ask for a track index to play once the playlist and service are
      // ready.
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
          
    autoPlayPending = false;
    // If the manager is already loading or expanding, its broadcast will deliver the playlist, so
    // no new load starts here.
    if (!Audio517633_PlaylistManager.isLoadingOrExpanding(this)){
      // Find out if playlist is expandable
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio517633_track_types, R.array.Audio517633_track_files);
      if (playlistExpandable){
        needsRefresh = true;
        boolean maxAgeIsZero;
        // An open track info box or a pending lookup sends a maximum age of 0 instead of one day.
        maxAgeIsZero = showingTrackInfo || savedAutoPlayPending;
        loadPlaylist(maxAgeIsZero ? 0l : DateUtils.DAY_IN_MILLIS);
        
      } else {
        // A non-expandable playlist is built synchronously from the four resource arrays and shown
        // at once.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistKey = "Audio517633/playlist_956957_417767_517633";
        expander = expander.withTracks(this, R.array.Audio517633_track_files, R.array.Audio517633_track_titles, R.array.Audio517633_track_descriptions, R.array.Audio517633_track_types);
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.playlistId = getClass().getName();
        playlist = expander.build();
        // Update the recycler view
        refreshList();
      }
      
    } else {
      // On first creation the flags are computed; after recreation they already came from the
      // saved state.
      if (savedInstanceState == null){
        needsRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio517633_track_types, R.array.Audio517633_track_files);
      }
      
      if (Audio517633_PlaylistManager.isExpanding(this)){
        startRefreshAnimation();
      }
      // Until its broadcast comes, the list shows the playlist the manager holds.
      playlist = Audio517633_PlaylistManager.getPlaylist();
      refreshList();
    }

    // Volume keys on this screen control the music stream.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
    // Load the advertisement
    LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
    AdManager.showBanner(this, adLayout);
    
    Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null)
      lastRotation = display.getRotation();
    
    // -1 derives the colors from the toolbar theme until onToolbarSwatchReady supplies a swatch
    // color.
    applyThemeColors(-1);
  }

  // Called when the user presses one of the music control buttons.
  @Override
  public void onClick(View v){
    if (v != null){
      int id = v.getId();
      // Play hands the playlist to the service and plays its current index, or index 0 when there
      // is no playlist.
      if (id == R.id.play){
        if (audioService != null){
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          intent.putExtra("com.Selsalio.lagubersinarmahesalenar.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
          intent.putExtra("com.Selsalio.lagubersinarmahesalenar.extra.PLAYER_TYPE", 0);
          startService(intent);
          getEventName();
          getActivityTitleForAnalytics();
        }
      } else if (id == R.id.pause){
        if (audioService != null){
          Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(intent);
        }
      } else if (id == R.id.stop){
        if (audioService != null){
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent); 
        }
      } else if (id == R.id.prev){
        // When the service is playing this playlist, prev and next go to it; otherwise only the
        // selection in the local playlist moves and the list is redrawn.
        if (isPlaybackActive()){
          Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
          startService(intent);
        } else if (playlist != null){ // Not playing this playlist: just move the selection
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.next){
        if (isPlaybackActive()){
          Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
          startService(intent);
        } else if (playlist != null){ // Not playing this playlist: just move the selection
          playlist.advance(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.indicator_shuffle){
        ShuffleMode shuffleMode = getShuffleMode();
        if (shuffleMode == ShuffleMode.SEQUENTIAL){
          setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      } else if (id == R.id.indicator_repeat){
        // Each press moves the repeat mode one step: OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS,
        // ALL_TRACKS back to OFF, with a toast for the new mode.
        RepeatMode repeatMode = getRepeatMode();
        switch (repeatMode){
        case OFF:
          setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
          break;
        case ONE_TRACK:
          setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
          break;
        case ALL_TRACKS:
          setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
          break;
        default:
          break;
        }
      }
    }
  }
  
  @Override
  protected void onUserLeaveHint(){
  }

  // Sets the repeat mode in the preferences, in the playlist and in the audio service, if one is bound.
  private void setRepeatMode(RepeatMode repeatModeValue, String repeatModeText){
    // The mode is set on the service, the playlist, the icon and the preferences, so a later
    // getRepeatMode returns it.
    if (audioService != null)
      audioService.setRepeatMode(repeatModeValue);
    if (playlist != null)
      playlist.repeatMode = repeatModeValue;

    updateRepeatIcon(repeatModeValue);
    SharedPreferences prefs = getAppPrefs();
    if (prefs != null){
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null){
        editor.putString("REPEAT_MODE", repeatModeValue.name());
        editor.commit();
      }
    }
    if (repeatModeText != null && repeatModeText.length() > 0)
      showToast(repeatModeText);
  }

  // Updates the repeat button for the given mode
  private void updateRepeatIcon(RepeatMode repeatModeValue){
    // OFF shows the plain repeat icon in the idle icon color; ONE_TRACK shows the repeat-one icon
    // and ALL_TRACKS the plain icon, both tinted with the accent color by the final
    // setColorFilter.
    ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
    if (imageView != null){
      int color;
      switch (repeatModeValue){
      case OFF:
        imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        color = iconColor;
        break;
      case ONE_TRACK:
        imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
        color = accentColor;
        break;
      case ALL_TRACKS:
        imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
        color = accentColor;
        break;
      default:
        imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        return;
      }
      imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  // Sets the shuffle mode in the preferences, in the local playlist and in the audio service, if one is bound.
  private void setShuffleMode(ShuffleMode shuffleModeValue, String shuffleModeText){
    // Choosing SHUFFLE shuffles the local playlist at once; SEQUENTIAL only changes the mode
    // field.
    if (playlist != null){
      playlist.shuffleMode = shuffleModeValue;
      if (shuffleModeValue == ShuffleMode.SHUFFLE)
        playlist.shuffle();
    }
    
    Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
    if (servicePlaylist != null){
      servicePlaylist.shuffleMode = shuffleModeValue;
      if (shuffleModeValue == ShuffleMode.SHUFFLE){
        // The service's copy is shuffled only when there is no local playlist or the two hold
        // different content.
        if (playlist == null || !servicePlaylist.isSameContent(playlist)){
          servicePlaylist.shuffle();
        }
      }
    }

    updateShuffleIcon(shuffleModeValue);
    SharedPreferences prefs = getAppPrefs();
    if (prefs != null){
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null){
        editor.putString("PLAYLIST_MODE", shuffleModeValue.name());
        editor.commit();
      }
    }
    if (shuffleModeText != null && shuffleModeText.length() > 0)
      showToast(shuffleModeText);
  }

  private void updateShuffleIcon(ShuffleMode shuffleModeValue){
    ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    // SHUFFLE keeps the current drawable and tints it with the accent color; SEQUENTIAL resets the
    // drawable and uses the idle icon color.
    if (imageButton != null){
      int color = iconColor;
      switch (shuffleModeValue){
      case SHUFFLE:
        color = accentColor;
        break;
      case SEQUENTIAL:
        imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        break;
      default:
        imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        imageButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        return;
      }
      imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  // Starts blinking the current position view
  private static void startBlinking(Audio517633 activity){
    if (activity.progressBlinker != null){
      activity.progressBlinker.start();
    }
  }

  // Stops blinking the current position view
  private void stopBlinking(){
    // Stopping leaves the time visible even if the last tick hid it; with no time view yet there
    // is nothing to stop or show.
    if (progressBlinker != null && currentTimeView != null){
      progressBlinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener){
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    // Both buttons share one listener, which tells them apart by the button index; a back press
    // goes to the cancel listener instead.
    builder.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener);
    builder.create().show();
  }

  // Returns true if metadata should be fetched for the given stream url
  private boolean shouldFetchMetadata(String url){
    // A null url is never fetched; otherwise only the url remembered in lastBadHtml is skipped.
    return url != null && !url.equals(lastBadHtml);
  }

  // Fills the track info fields from the item and the stream metadata
  private static void fillStreamTrackInfo(Audio517633 activity, AudioItem item, ShoutcastInfo metadata){
    // Metadata is compared by reference with ShoutcastInfo.empty(). A song title is appended
    // after a blank line, so "Radio" with "Tune" becomes "Radio", newline, newline, "Tune". A
    // non-zero status means online. Artist, album and year are cleared so those sections hide.
    String shoutcastText;
    if (metadata != null && metadata != ShoutcastInfo.empty()){
      String newline = System.getProperty("line.separator");
      activity.trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + newline + newline + metadata.getSongTitle() : item.title;
      // The stream details form five lines: online or offline, current and unique listeners, peak
      // listeners, maximum listeners and bitrate.
      shoutcastText = new StringBuilder()
        .append(activity.getString(metadata.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(newline)
        .append(activity.getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(newline)
        .append(activity.getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners))).append(newline)
        .append(activity.getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners))).append(newline)
        .append(activity.getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate))).toString();
    } else {
      activity.trackInfoTitle = item.title;
      shoutcastText = "";
    }
    activity.trackInfoShoutcast = shoutcastText;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    // The description comes from the track itself, so it shows whether or not metadata was found.
    activity.trackInfoDescription = item.description;
  }

  // Shows the track info dialog box for a stream
  private void showStreamTrackInfo(final AudioItem item, final ShoutcastInfo metadata){
    // The task fields are cleared at once, while the dialog changes are posted so they run on the
    // main thread.
    currentTask = null;
    pendingTrack = null;
    if (handler != null){
      handler.post(new Runnable(){
          @Override
          public final void run(){
            // The progress dialog is removed and the fields filled before showDialog(2), because
            // onPrepareDialog reads those fields.
            removeDialog(3);
            fillStreamTrackInfo(Audio517633.this, item, metadata);
            trackInfoScrollY = 0;
            showingTrackInfo = true;
            showDialog(2);
            shouldFetchMetadata(item.url);
          }
        });
    }
  }

  // Ends a stream lookup (Audio517633TrackLoadListener): a lookup that found nothing closes the
  // progress dialog with an error toast
  void showTrackInfo(AudioItem item, ShoutcastInfo metadata){
    // The empty metadata instance marks a failed lookup; the state is cleared and an error toast
    // is posted instead of a box.
    if (metadata == ShoutcastInfo.empty()){
      resetTrackInfo();
      handler.post(new Audio517633TrackInfoErrorToast(this));
    } else {
      showStreamTrackInfo(item, metadata);
    }
  }

  // Forgets the finished lookup and its track
  void resetTrackInfo(){
    currentTask = null;
    pendingTrack = null;
  }

  // A new track info box opens scrolled to the top
  void prepareTrackInfo(){
    trackInfoScrollY = 0;
  }

  // Refills the open track info box from the trackInfo* fields
  void bindTrackInfo(){
    if (showingTrackInfo && trackInfoView != null)
      showDialog(2);
  }

  // Returns true if the cached file exists
  private static boolean isCachedFileAvailable(Audio517633 activity, String filename){
    // False while the cache service is unbound or the name is null or empty; otherwise the file at
    // the service's cache path must exist on disk.
    return activity.audioCacheService != null && filename != null && filename.length() > 0 && new File(activity.audioCacheService.getCacheFilePath(filename)).exists();
  }

  /**
   * Checks the cache entries of the current playlist against the files on disk and the service
   * state in the background, and returns whether the list must be redrawn; activity must be set
   * before execute.
   */
  final class CacheSyncTask extends AsyncTask {
    Audio517633 activity; // The associated activity

    @Override
    protected final void onCancelled(){
    }

    @Override
    protected final void onPostExecute(Object result){
      // The list is redrawn on the main thread only if the task was not cancelled and something
      // changed.
      Boolean updateViews = (Boolean)result;
      // Refresh the list
      if (!isCancelled() && updateViews && activity.recyclerView != null){
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
    }

    @Override
    protected final Object doInBackground(Object... args){
      boolean updateViews = false;
      Playlist playlist = activity.playlist;
      // Without a playlist or a bound cache service nothing is checked and the result is false.
      if (playlist != null && activity.audioCacheService != null){
        boolean cacheEnabled = FileCache.isCacheEnabled();
        boolean autodownloadEnabled = FileCache.isDownloadEnabled();
        if (activity.audioService != null){
          boolean playlistSet = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          // When the service plays another playlist, a placeholder item stands in for the current
          // item so no row is treated as the playing one.
          AudioItem currentItem = playlistSet ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = activity.playlist.size();
          for (int i = 0; i < count && !isCancelled(); i++){
            AudioItem audioItem = activity.playlist.getItem(i);
            if (audioItem != null){
              String itemUri = audioItem.url;
              boolean sameTrack = audioItem.matches(currentItem);
              if (activity.audioCacheService.hasItem(itemUri)){
                CacheItem cacheItem = activity.audioCacheService.getItem(itemUri);
                // A downloaded flag is dropped when caching is off or its file is missing; for
                // example a flagged track whose file was deleted loses the flag and the list is
                // redrawn.
                if (cacheItem.downloaded){
                  // The item is pinned for offline play
                  if (!(cacheEnabled && isCachedFileAvailable(activity, cacheItem.fileName))){
                    activity.audioCacheService.setDownloaded(itemUri, false);
                    updateViews = true;
                  }
                } else if (cacheItem.state == CacheState.DOWNLOADED){ 
                  if (cacheEnabled && isCachedFileAvailable(activity, cacheItem.fileName)){
                    activity.audioCacheService.setDownloaded(itemUri, true);
                  } else {
                    activity.audioCacheService.setState(itemUri, CacheState.NONE);
                  }
                  updateViews = true;
                } 
                
                CacheState cacheState = cacheItem.state;
                // Queued tracks are sent to the download queue again when auto download is on, but
                // only non-live http tracks.
                if (autodownloadEnabled && cacheState == CacheState.QUEUED){
                  if (audioItem.isHttp() && !audioItem.trackType.isLive()) 
                    activity.audioCacheService.enqueueDownload(audioItem.url);
                } else if ((cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING) && (!playlistSet || !sameTrack)){
                  // It was playing, but it is not anymore
                  activity.audioCacheService.setState(itemUri, CacheState.STOPPED);
                  updateViews = true;
                }
              }
              if (playlistSet && sameTrack){
                AudioCacheService audioCacheService;
                CacheState newState;
                // It is the playing item
                if (activity.audioService.isPlaying()){
                  if (activity.audioService.isStreaming()){
                    audioCacheService = activity.audioCacheService;
                    newState = CacheState.STREAMING;
                  } else {
                    audioCacheService = activity.audioCacheService;
                    newState = CacheState.PLAYING;
                  }
                } else {
                  if (!activity.audioService.isPaused()){
                    continue;
                  }
                  audioCacheService = activity.audioCacheService;
                  newState = CacheState.PAUSED;
                }
                audioCacheService.setState(itemUri, newState);
                updateViews = true;
              }
            }
          }
        } else {
          // Without the audio service only the downloaded flags and DOWNLOADED states are checked;
          // play states are left alone.
          int count = activity.playlist.size();
          for (int i = 0; i < count && !isCancelled(); i++){
            AudioItem audioItem = activity.playlist.getItem(i);
            if (audioItem != null){
              String itemUri = audioItem.url;
              if (activity.audioCacheService.hasItem(itemUri)){
                CacheItem cacheItem = activity.audioCacheService.getItem(itemUri);
                if (cacheItem.downloaded){
                  if (cacheEnabled && isCachedFileAvailable(activity, cacheItem.fileName)){
                    continue;
                  }
                  activity.audioCacheService.setDownloaded(itemUri, false);
                } else {
                  if (cacheItem.state != CacheState.DOWNLOADED){
                    continue;
                  }
                  if (cacheEnabled && isCachedFileAvailable(activity, cacheItem.fileName)){
                    activity.audioCacheService.setDownloaded(itemUri, true);
                  } else {
                    activity.audioCacheService.setState(itemUri, CacheState.NONE);
                  }
                }
                updateViews = true;
              }
            }
          }
        }
      } 
            
      return new Boolean(updateViews);
    }
  }  

  // Passes the new playlist to the audio service, keeping the current track selected if the service is playing it.
  private static void syncPlaylist(Audio517633 audioActivity, Playlist newPlaylist){
    // Without a service or a new playlist nothing changes; when the service holds no playlist, the
    // new one is simply handed over.
    if (audioActivity.audioService != null && newPlaylist != null){
      Playlist playlist2 = audioActivity.audioService.getPlaylist();
      if (playlist2 != null){
        Playlist.ensureLoaded();
        // If the service holds a different object, it must be the same playlist or nothing is
        // changed; then its current index is carried over, checked against the track the service
        // is playing.
        if (!playlist2.isSameAs(audioActivity.playlist)){
          if (!playlist2.isSamePlaylist(newPlaylist)){
            return;
          }
          // Find the index of the item the service is playing
          int index = playlist2.getCurrentIndex();
          // If the service's index no longer points at its current track, the track is searched in
          // the new playlist first as an item and then by url; for example a track moved from row
          // 4 to row 2 yields index 2.
          if (index == -1 || !AudioItem.isSameTrack(playlist2.getItem(index), audioActivity.audioService.getCurrentItem())){
            AudioItem currentItem = audioActivity.audioService.getCurrentItem();
            if (currentItem != null){
              index = newPlaylist.indexOf(currentItem);
              if (index == -1){
                index = newPlaylist.indexOf(currentItem.url);
              }
            } else {
              index = -1;
            }
          }
          if (newPlaylist.isValidIndex(index)){
            newPlaylist.setCurrentIndex(index);
          }
        }
        // The new playlist takes the service's playback state so its rows show what is playing.
        newPlaylist.playbackState = audioActivity.audioService.getPlaybackState();
      }
      audioActivity.audioService.setPlaylist(newPlaylist);
      audioActivity.audioService.startIndex = 0;
    }
  }
  
  private static void updateIconsFor(Audio517633 activity){
    // Redraws both mode icons from the stored modes.
    activity.updateShuffleIcon(activity.getShuffleMode());
    activity.updateRepeatIcon(activity.getRepeatMode());
  }

  // Receives state changes from the audio service
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent){
      String action = intent.getAction();
      // Broadcasts are ignored unless the service is playing this screen's playlist, so another
      // screen's playback never changes these controls.
      if (!isPlaybackActive()){
        // Not playing us
        return;
      }
      
      if ("com.Selsalio.lagubersinarmahesalenar.broadcast.STATE_CHANGED".equals(action)){
        String stateStr = intent.getStringExtra("com.Selsalio.lagubersinarmahesalenar.extra.STATE");
        intent.getIntExtra("com.Selsalio.lagubersinarmahesalenar.extra.PLAYER_TYPE", 0);
        switch (PlaybackState.valueOf(stateStr)){
        // Preparing shows the pause button and resets the progress; Stopped resets the progress
        // and clears the title unless it is the placeholder; Playing runs a full refresh; Paused
        // shows play and starts the blinking.
        case Preparing:
          if (audioService != null)
            setTrackTitle(audioService.getTrackTitle());
          updatePlayControls(true);
          stopBlinking();
          if (seekBar != null)
            seekBar.setProgress(0);
          setCurrentTimeText("0:00");
          break;
        case Stopped:
          resetProgress(Audio517633.this);
          updatePlayControls(false);
          stopBlinking();
          if (statusText != null && !statusText.equals(getString(R.string.no_track))){
            setTrackTitle("");
          }
          break;
        case Playing:
          refreshPlaybackUi();
          updatePlayControls(true);
          stopBlinking();
          break;
        case Paused:
          updatePlayControls(false);
          startBlinking(Audio517633.this);
          break;
        default:
          break;
        }
        // Each state change also re-syncs the cache states and redraws the list so the playing row
        // marker moves.
        startCacheSync();
        // Update the list
        RecyclerView.Adapter adapter = recyclerView.getAdapter(); 
        if (adapter != null)
          adapter.notifyDataSetChanged();
        
      } else if ("com.Selsalio.lagubersinarmahesalenar.broadcast.POSITION_CHANGED".equals(action)){
        if (seekBar != null){
          int newPosition = intent.getIntExtra("com.Selsalio.lagubersinarmahesalenar.extra.SEEK_POSITION", 0);
          seekBar.setProgress(newPosition);
          setCurrentTimeText(TimeFormat.format(newPosition));
        }
      } else if ("com.Selsalio.lagubersinarmahesalenar.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)){
        String nowPlayingText = intent.getStringExtra("com.Selsalio.lagubersinarmahesalenar.extra.NOW_PLAYING_TEXT");
        // An empty text shows the placeholder; while the service is stopped a new text is blanked
        // unless the placeholder is showing.
        if (nowPlayingText == null || nowPlayingText.length() == 0){
          nowPlayingText = getString(R.string.no_track);
        } else if (audioService != null && audioService.getPlaybackState() == PlaybackState.Stopped){
          if (statusText != null && !statusText.equals(getString(R.string.no_track))){
            nowPlayingText = "";
          }
        }
        
        setTrackTitle(nowPlayingText);
        
      } else if ("com.Selsalio.lagubersinarmahesalenar.broadcast.TRACK_CHANGED".equals(action)){
      } else if ("com.Selsalio.lagubersinarmahesalenar.broadcast.ERROR".equals(action)){
        // An error message replaces the title; a broadcast without a message changes nothing.
        String errorMessage = intent.getStringExtra("com.Selsalio.lagubersinarmahesalenar.extra.ERROR_MESSAGE");
        if (errorMessage != null)
          setTrackTitle(errorMessage);
      }
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent){
      String action = intent.getAction();
      if ("com.Selsalio.lagubersinarmahesalenar.SetRingtoneService.RINGTONE_SET".equals(action)){
      } else if ("com.Selsalio.lagubersinarmahesalenar.SetRingtoneService.ERROR".equals(action)){
      }
    }
  }

  private boolean isPhoneCapable(){
    TelephonyManager teleManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
    // A missing TelephonyManager counts as phone capable; only a device reporting PHONE_TYPE_NONE
    // is treated as unable to ring.
    return teleManager == null || teleManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }
    
  // Playlist manager state changed
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent){
      String action = intent.getAction();
      if ("com.example.lagubersinarmahesalenar.Audio517633.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)){
        // Computed before the playlist field is replaced, so it tells whether the service had no
        // playlist or was holding the previous one.
        boolean isSetPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
        RepeatMode repeat = getRepeatMode();
        ShuffleMode shuffle = getShuffleMode();
        Playlist thisPlaylist = Audio517633_PlaylistManager.getPlaylist();
        if (thisPlaylist != null){
          playlist = thisPlaylist;
          // Copy the repeat and shuffle modes in case a playlist from an older version of the app has been read
          playlist.repeatMode = repeat;
          playlist.shuffleMode = shuffle;
          
          syncPlaylist(Audio517633.this, playlist);
          
          // Show the loaded playlist 
          refreshList();
          updateIconsFor(Audio517633.this);
          // The loaded playlist is saved again with the modes just copied into it.
          savePlaylist();
          // Only a service that had no playlist or held this screen's previous one gets the new
          // playlist, so another playlist keeps playing.
          if (isSetPlaylist){
            // Use the newly loaded playlist with the audio service
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
          refreshPlaybackUi();
          if (audioService != null && isPlaybackActive() && audioService.getPlaybackState() == PlaybackState.Paused){
            startBlinking(Audio517633.this);
          }
        }
      } else if ("com.example.lagubersinarmahesalenar.Audio517633.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)){
        // A playlist that could not be loaded is built again by expanding it.
        expandPlaylist();
      } else if ("com.example.lagubersinarmahesalenar.Audio517633.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)){
        // Set the track list to display the expanded playlist
        boolean isSetPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
        RepeatMode repeat = getRepeatMode();
        ShuffleMode shuffle = getShuffleMode();
        Playlist thisPlaylist = Audio517633_PlaylistManager.getPlaylist();
        if (thisPlaylist != null){
          playlist = thisPlaylist;
          // Copy the repeat and shuffle modes in case a playlist from an older version of the app has been read
          playlist.repeatMode = repeat;
          playlist.shuffleMode = shuffle;
          
          syncPlaylist(Audio517633.this, playlist);
          
          // Show the expanded playlist 
          refreshList();
          updateIconsFor(Audio517633.this);
          if (isSetPlaylist){
            // Use the newly expanded playlist with the audio service
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
        }
        // The refresh animation stops even when the manager holds no playlist.
        stopRefreshAnimation();
      } else if ("com.example.lagubersinarmahesalenar.Audio517633.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)){
      } else if ("com.example.lagubersinarmahesalenar.Audio517633.PlaylistManager.broadcast.ERROR".equals(action)){
        String stateStr = intent.getStringExtra("com.example.lagubersinarmahesalenar.PlaylistManager.extra.STATUS");
        if (stateStr != null){
          PlaylistStatus status = PlaylistStatus.valueOf(stateStr);
          switch (status){
          // Only an expansion error stops the refresh animation; saving and loading errors change
          // nothing.
          case ERROR_EXPANDING:
            stopRefreshAnimation();
            break;
          case ERROR_SAVING:
          case ERROR_LOADING:
          default:
            break;
          }
        }
      }
    }
  }

  // Cache state changed receiver
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent){
      // Every cache status change redraws the whole list, since rows show the cache state of their
      // tracks.
      RecyclerView.Adapter adapter = recyclerView.getAdapter();
      if (adapter != null)
        adapter.notifyDataSetChanged();
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
    switch (requestCode){
    // If request is granted, set the sound
    case RequestCode_Ringtone:
      // A grant continues with the stored track index; a denial or an empty result sets nothing.
      // The pending request is cleared after any result, including codes passed to the base class.
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)){
        setSound(pendingRequestIndex, RingtoneManager.TYPE_RINGTONE);
      }
      break;
    case RequestCode_NotificationSound:
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
        setSound(pendingRequestIndex, RingtoneManager.TYPE_NOTIFICATION);
      }
      break; 
    case RequestCode_AlarmSound:
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
        setSound(pendingRequestIndex, RingtoneManager.TYPE_ALARM);
      }
      break;
    default:
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      break;
    }
    pendingRequestCode = -1;
    pendingRequestIndex = -1;
  }

  // Requests WRITE_EXTERNAL_STORAGE permission, if the user has not already granted it
  private static final int RequestCode_Ringtone = 1; // The request code for setting the system ringtone
  /**
   * The codes equal the context menu group numbers, so the group is passed on unchanged and comes
   * back here as the permission request code.
   */
  private static final int RequestCode_NotificationSound = 2; // The request code for setting the system notification sound
  private static final int RequestCode_AlarmSound = 3; // The request code for setting the system alarm sound
  private void requestStoragePermission(int ringtoneType, int index){
    // The type and index are stored first because the permission result arrives in a separate
    // callback that has only the request code.
    pendingRequestCode = ringtoneType;
    pendingRequestIndex = index;
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
      // When the platform advises an explanation, a confirm dialog asks first and the positive
      // button sends the request with the stored code; otherwise the request is sent at once.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)){
        String askString = getString(R.string.file_save_permission_request);
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener(){
            @Override
            public final void onClick(DialogInterface dialog, int buttonIndex){
              switch (buttonIndex){
              case DialogInterface.BUTTON_NEGATIVE:
                pendingRequestCode = -1;
                pendingRequestIndex = -1;
                return;
              case DialogInterface.BUTTON_POSITIVE:
                // Request permission to write to the external storage
                ActivityCompat.requestPermissions(Audio517633.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                return;
              default:
                pendingRequestCode = -1;
                pendingRequestIndex = -1;
                return;
              }
            }
          };
        
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener(){
            @Override
            public void onCancel(DialogInterface dialog){
              pendingRequestCode = -1;
              pendingRequestIndex = -1;
            }
          };
        showConfirmDialog(askString, onClickListener, onCancelListener);
        return;
      }
      ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
      return;
    }
    // With the permission already granted, the sound is set immediately and the pending request is
    // cleared.
    switch (ringtoneType){
    case RequestCode_Ringtone:
      setSound(index, RingtoneManager.TYPE_RINGTONE);
      break;
    case RequestCode_NotificationSound:
      setSound(index, RingtoneManager.TYPE_NOTIFICATION);
      break;
    case RequestCode_AlarmSound:
      setSound(index, RingtoneManager.TYPE_ALARM);
      break;
    default:
      break;
    }
    
    pendingRequestCode = -1;
    pendingRequestIndex = -1;
  }

  // Asks the user to allow this app to modify the system settings
  private void requestWriteSettings(int ringtoneType, int index){
    // The stored request survives the trip to the system settings screen and is continued in
    // onActivityResult with code 50.
    pendingRequestCode = ringtoneType;
    pendingRequestIndex = index;
    showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener(){
        @Override
        public final void onClick(DialogInterface dialog, int buttonIndex){
          switch (buttonIndex){
          case DialogInterface.BUTTON_NEGATIVE:
            pendingRequestCode = -1;
            pendingRequestIndex = -1;
            return;
          case DialogInterface.BUTTON_POSITIVE:
            {
              Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
              // The package uri opens the settings page for this app only.
              intent.setData(Uri.parse("package:" + getPackageName()));
              startActivityForResult(intent, 50);
              return;
            }
          default:
            pendingRequestCode = -1;
            pendingRequestIndex = -1;
            return;
          }
        }
      }, new DialogInterface.OnCancelListener(){
          @Override
          public void onCancel(DialogInterface dialog){
            pendingRequestCode = -1;
            pendingRequestIndex = -1;
          }
        });
  }
  
  private String getTypeLabel(int ringtoneType){
    int stringResId;
    switch (ringtoneType){
    case RingtoneManager.TYPE_RINGTONE:
      stringResId = R.string.ringtone;
      break;
    case RingtoneManager.TYPE_NOTIFICATION:
      stringResId = R.string.notification_sound;
      break;
    case RingtoneManager.TYPE_ALARM:
      stringResId = R.string.alarm_sound;
      break;
    default:
      // Only the three RingtoneManager types have labels; any other value throws
      // IllegalArgumentException.
      throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }
    return getString(stringResId);
  }
  
  // Sets the sound to the specified item
  private void setSound(int index, int ringtoneType){
    // Requires mounted external storage; live streams are refused, and a ringtone is refused on a
    // device without phone capability.
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())){ // We can read and write the media
      if (playlist != null){
        AudioItem audioItem;
        audioItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;

        if (audioItem != null){
          if (audioItem.trackType.isLive()){
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
          } else if (!isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE){
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          } else {
            // The work is done by SetRingtoneService, which gets the track, the playlist folder
            // and the sound type; its result broadcasts go to SetRingtoneReceiver.
            Intent setIntent = new Intent(this, SetRingtoneService.class);
            setIntent.putExtra("com.Selsalio.lagubersinarmahesalenar.SetRingtoneService.AUDIO_ITEM", audioItem);
            setIntent.putExtra("com.Selsalio.lagubersinarmahesalenar.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            setIntent.putExtra("com.Selsalio.lagubersinarmahesalenar.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(setIntent);
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      // getTypeLabel names the kind of sound in the error message.
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
    }
  }

}
