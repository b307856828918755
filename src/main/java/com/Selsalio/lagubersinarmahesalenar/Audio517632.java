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

public class Audio517632 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.TrackClickListener,
		TrackListAdapter.ContextMenuListener
{
	/**
	 * Background pass over every track of the host's playlist that makes its cache entry agree
	 * with reality: the downloaded flag must match an existing cached file and the cache setting,
	 * and the PLAYING, STREAMING or PAUSED marks may sit only on the track the playback service is
	 * on. It returns a Boolean telling whether any entry changed, and onPostExecute then redraws
	 * the list.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Activity whose playlist, services and list this pass reads; startCacheSync sets it
		 * before execute, and the code uses it without a null check.
		 */
		Audio517632 host;
		
		@Override
		protected final Object doInBackground(Object... aParams) {
			// Set whenever an entry is rewritten, so the list is redrawn only when something a row
			// could show has changed.
			boolean needNotify = false;
			// Without a playlist or a bound cache service there is nothing to reconcile and the
			// result is false.
			if (host.playlist != null && host.cacheService != null) {
				// Both settings are read once per pass, so every track is judged against the same
				// values even if a setting changes mid-pass.
				boolean cachedFilesAllowed = FileCache.isCacheEnabled();
				boolean uncachedFilesAllowed = FileCache.isDownloadEnabled();
				// With the playback service bound, the pass also syncs the live playback marks;
				// without it, the else branch below only fixes the downloaded flags.
				if (host.audioService != null) {
					boolean isCurrentPlaylist = host.playlist.isSamePlaylist(host.audioService.getPlaylist());
					AudioItem cueingTrack;
					// isCueingTrack is used below only together with isCurrentPlaylist, so when
					// the service is on another playlist the empty item only has to give a
					// non-null value to compare against.
					if (isCurrentPlaylist) {
						cueingTrack = host.audioService.getCurrentItem();
					}
					else {
						cueingTrack = AudioItem.empty();
					}
					int trackCount = host.playlist.size();
					// The loop checks isCancelled on every track, so a pass replaced by a newer
					// one in startCacheSync stops early.
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem thisTrack = host.playlist.getItem(i);
						if (thisTrack != null) {
							String url = thisTrack.url;
							boolean isCueingTrack = thisTrack.matches(cueingTrack);
							boolean isInCache = host.cacheService.hasItem(url);
							if (isInCache) {
								CacheItem cacheItem = host.cacheService.getItem(url);
								boolean downloaded = cacheItem.downloaded;
								// For example, an entry flagged downloaded whose file was deleted,
								// or whose cache setting is now off, has the flag cleared so the
								// row no longer offers the local copy.
								if (downloaded) {
									boolean downloadedFileAllowed = cachedFilesAllowed && host.cachedFileExists(cacheItem.fileName);
									if (!downloadedFileAllowed) {
										host.cacheService.setDownloaded(url, false);
										needNotify = true;
									}
								}
								else {
									// An entry not flagged downloaded but in state DOWNLOADED is
									// settled one way or the other: promoted to downloaded when
									// its file exists and caching is allowed, otherwise put back
									// to NONE.
									CacheItem.CacheState hasState = cacheItem.state;
									if (hasState == CacheItem.CacheState.DOWNLOADED) {
										boolean downloadedFileAllowed = cachedFilesAllowed && host.cachedFileExists(cacheItem.fileName);
										if (downloadedFileAllowed) {
											host.cacheService.setDownloaded(url, true);
										}
										else {
											host.cacheService.setState(url, CacheItem.CacheState.NONE);
										}
										needNotify = true;
									}
								}
								// A QUEUED entry is handed to the download queue again only when
								// downloads are allowed and the track is an HTTP URL that is not
								// live.
								CacheItem.CacheState queuedState = cacheItem.state;
								if (uncachedFilesAllowed && queuedState == CacheItem.CacheState.QUEUED) {
									if (thisTrack.isHttp()) {
										if (!thisTrack.trackType.isLive()) {
											host.cacheService.enqueueDownload(thisTrack.url);
										}
									}
								}
								else if (queuedState == CacheItem.CacheState.PLAYING || queuedState == CacheItem.CacheState.STREAMING) {
									// A PLAYING or STREAMING mark on any track other than the one
									// the service is playing from this playlist is turned into
									// STOPPED.
									if (!isCurrentPlaylist || !isCueingTrack) {
										host.cacheService.setState(url, CacheItem.CacheState.STOPPED);
										needNotify = true;
									}
								}
							}
							// The track the service is on gets its state from the service even
							// when its URL had no cache entry before: STREAMING or PLAYING while
							// playing, PAUSED while paused; in other service states its entry is
							// left as it is.
							if (isCurrentPlaylist && isCueingTrack) {
								if (host.audioService.isPlaying()) {
									if (host.audioService.isStreaming()) {
										host.cacheService.setState(url, CacheItem.CacheState.STREAMING);
									}
									else {
										host.cacheService.setState(url, CacheItem.CacheState.PLAYING);
									}
									needNotify = true;
								}
								else if (host.audioService.isPaused()) {
									host.cacheService.setState(url, CacheItem.CacheState.PAUSED);
									needNotify = true;
								}
							}
						}
					}
				}
				else {
					// Same downloaded-flag reconciliation as above but without playback marks; the
					// continue statements skip needNotify when an entry is already consistent.
					int trackCount = host.playlist.size();
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem thisTrack = host.playlist.getItem(i);
						if (thisTrack != null) {
							String url = thisTrack.url;
							if (host.cacheService.hasItem(url)) {
								CacheItem cacheItem = host.cacheService.getItem(url);
								if (cacheItem.downloaded) {
									if (cachedFilesAllowed && host.cachedFileExists(cacheItem.fileName)) {
										continue;
									}
									host.cacheService.setDownloaded(url, false);
								}
								else {
									// Entries that are neither flagged downloaded nor in state
									// DOWNLOADED are left untouched.
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (cachedFilesAllowed && host.cachedFileExists(cacheItem.fileName)) {
										host.cacheService.setDownloaded(url, true);
									}
									else {
										host.cacheService.setState(url, CacheItem.CacheState.NONE);
									}
								}
								needNotify = true;
							}
						}
					}
				}
			}
			// The task is a raw AsyncTask, so the flag is boxed here and cast back in
			// onPostExecute.
			return new Boolean(needNotify);
		}

		@Override
		protected final void onPostExecute(Object aResult) {
			Boolean needNotify = (Boolean)aResult;
			// A cancelled pass never redraws; the pass that replaced it redraws for itself if it
			// changes anything.
			if (!isCancelled() && needNotify.booleanValue()) {
				if (host.trackList != null) {
					RecyclerView.Adapter adapter = host.trackList.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}
	
	/**
	 * String resource id of the app name, -1 until onCreate resolves it; the share actions use it
	 * for the fallback text.
	 */
	int appLabelRes = -1;
	
	/**
	 * Together with the next field, records a ringtone request that waits on a permission: this
	 * one holds the sound type 1, 2 or 3 (ringtone, notification, alarm), the next the track
	 * index; -1 in either means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingRingtoneType = -1;
	
	/**
	 * Primary colour last reported by onToolbarSwatchReady, used as the background of the music
	 * controls.
	 */
	private int toolbarColor;
	private PlayerType playerMode = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * themeColor tints the transport buttons and time texts, themeTint the shuffle and repeat
	 * indicators; applyToolbarTheme replaces both.
	 */
	private int themeColor = 0xDFFFFFFF;
	private int themeTint = 0xDFFFFFFF;
	
	/**
	 * serviceBound becomes true only in onServiceConnected, while serviceBindRequested is set as
	 * soon as bindService is called, so onStart never binds twice while a connection is still
	 * pending; onStop clears both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;
	private AudioService audioService;
	private AudioCacheService cacheService;
	private String statusText;
	private boolean cacheServiceBound;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	private CacheSyncTask cacheSyncTask;
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem gettingTrackInfo;
	PlaylistStatusTaskHolder trackInfoTask;
	/**
	 * Compared with a live track's URL in hasNewErrorHtml: when they are equal the stream metadata
	 * lookup is skipped and empty Shoutcast info is shown. It is saved and restored with the
	 * instance state.
	 */
	volatile String lastErrorHtml;
	/**
	 * Static helper shared by all instances; isParentReachable asks it about the "material"
	 * parent.
	 */
	private static AndromoActivity.ParentChecker themeHelper = new AndromoActivity.ParentChecker();
	/**
	 * True when the playlist comes through the playlist manager; then onStop saves it and
	 * onRestart may reload or re-expand it.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, the service connection and refreshTrackList start track 0 once and clear it;
	 * onCreate resets it to false.
	 */
	private boolean pendingRefresh;
	/**
	 * Set while the activity is handing over a non-configuration instance and cleared again in
	 * onPause.
	 */
	private boolean retainingInstance;
	protected RecyclerView trackList;
	protected LinearLayoutManager trackLayoutManager;
	/**
	 * Refresh menu item, present only while the refresh action is kept in the menu; the progress
	 * spinner is attached to it as an action view.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Spinner requested before the refresh menu item existed; onCreateOptionsMenu starts it once
	 * the item is there. Saved with the instance state.
	 */
	private boolean progressPending;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; true for expandable playlists.
	 */
	private boolean refreshActionPending;
	
	/**
	 * True while the track info dialog (id 2) is meant to be visible; its OK button and cancel
	 * clear it, and onPrepareDialog fills the dialog only while it is set.
	 */
	boolean showingTrackInfo;
	
	private static boolean enabled = true;
	
	private Playlist playlist;
	
	private BoundServiceHolder serviceHolder;
	
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	
	/* Blinks the current time text while playback is paused */
	private BlinkTimer ticker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// Each tick shows the current time if blinkVisible is set and hides it otherwise, then
			// flips the flag, so successive ticks alternate; stopBlinking stops the timer and
			// forces the text visible again.
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});
	
	private boolean blinkVisible = false;
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	private int autoPlayTrackIndex = -1; /* track to play when started with the AutoPlayTrack extra */
	
	/* Periodic timer task to update seek bar */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					final int progress = audioService.getPosition();
					// A position of -1 shows "0:00"; the seek bar receives -1 and clamps it to its
					// minimum of 0.
					if (progress != -1) {
						seekBar.setProgress(progress);
						setCurrentTimeText(TimeFormat.format(progress));
					}
					else {
						seekBar.setProgress(progress);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};
	
	/**
	 * Receives the playback service; the binder holds it as a reference whose get may yield null,
	 * which is why every later use is guarded.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;
			// Redraws controls before the null check; updatePlaybackUi falls back to the empty
			// state when there is no usable service.
			updatePlaybackUi();
			if (audioService != null) {
				// Reconnecting while this playlist is paused resumes the blinking time display.
				if (isServiceOnThisPlaylist()) {
					AudioService.PlaybackState state = audioService.getPlaybackState();
					if (state == AudioService.PlaybackState.Paused) {
						if (ticker != null)
							ticker.start();
					}
				}
			}
			if (playlist != null) {
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					// A service with no playlist adopts this one, without autoplay. A service
					// already on the same playlist keeps its instance, and the activity and
					// adapter switch to it so both share one current index and playback state.
					if (servicePlaylist == null || servicePlaylist.size() == 0) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
					}
					else {
						if (playlist.isSamePlaylist(servicePlaylist)) {
							playlist = servicePlaylist;
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							TrackListAdapter adapter = (TrackListAdapter)trackList.getAdapter();
							if (adapter != null)
								adapter.setPlaylist(playlist);
						}
					}
					// The AutoPlayTrack extra wins over pendingRefresh; both are cleared so either
					// fires only once per connection.
					if (autoPlayTrackIndex >= 0) {
						playTrackAt(autoPlayTrackIndex);
						autoPlayTrackIndex = -1;
						pendingRefresh = false;
					}
					else if (pendingRefresh) {
						playTrackAt(0);
						pendingRefresh = false;
					}
				}
			}
			// Indicators are redrawn from the saved preferences, which getShuffleMode and
			// getRepeatMode read first.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};
	
	/**
	 * Receives the cache service, points it at its data file, preloads this activity's own cache
	 * file and then starts the first sync pass if the playlist is already there.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			cacheService = (AudioCacheService) binder.serviceRef.get();
			cacheServiceBound = true;
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.preloadCache("Audio517632_cache.dat");
			startCacheSync();
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			// serviceHolder is dropped with the connection; cacheService keeps its last reference.
			serviceHolder = null;
		}
	};
	
	/**
	 * Callback method. Called when the user clicks on an item in the list
	 */
	@Override
	public final void onTrackClick(int aTrackIndex) {
		// A negative index from the adapter means no track and is ignored.
		if (aTrackIndex < 0)
			return;
		playTrackAt(aTrackIndex);
		// The analytics helpers are called for their names only; their return values are
		// discarded.
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}
	
	
	/**
	 * Callback method. Called when the user holds down on an item in the list
	 */
	@Override
	public final void onCreateTrackMenu(ContextMenu aMenu, int aTrackIndex) {
		// Each menu item carries its action in the group id and the track index in the item id;
		// onContextItemSelected reads both. Here groups 6 (info), 1 (ringtone), 2 (notification),
		// 3 (alarm) and 4 (share) are offered.
		if (playlist != null && playlist.isValidIndex(aTrackIndex)) {
			AudioItem item = playlist.getItem(aTrackIndex);
			if (item != null) {
				aMenu.setHeaderTitle(item.title);
				aMenu.add(6, aTrackIndex, 0, R.string.audio_context_menu_track_info);
			}
			else {
				// A missing item still gets a menu under a generic header, but without the info
				// entry.
				aMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry needs a telephony-capable device as well as the enabled switch.
			if (ringtoneMenuEnabled && hasPhoneService()) {
				aMenu.add(1, aTrackIndex, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				aMenu.add(2, aTrackIndex, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				aMenu.add(3, aTrackIndex, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				aMenu.add(4, aTrackIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}
	
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio517632_activity_title);
	}
	
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}
	
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
	
	@Override
	protected boolean isParentReachable() {
		// Reachability of the parent screen is decided by the shared static helper with the
		// "material" name.
		return themeHelper.isReachable(this, "material");
	}
	
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override
	protected void onActivityResult(int aRequestCode, int aResultCode, Intent aIntent) {
		// Request 50 is the system write-settings screen opened by requestWriteSettingsPermission.
		// On return, a granted permission resumes the pending request at the storage permission
		// step; a refusal drops it.
		switch (aRequestCode) {
		case 50:
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
					setRingtoneWithPermission(pendingRequestCode, pendingRingtoneType);
				}
			}
			else {
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}
			break;
		}
		super.onActivityResult(aRequestCode, aResultCode, aIntent);
	}
	
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	
	@Override
	public void onClick(View aView) {
		if (aView == null)
			return;
		int viewId = aView.getId();
		// Play hands this playlist to the service and starts it with the play action at the
		// playlist's current index, or 0 when there is no playlist, with player type 0.
		if (viewId == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				Intent activityIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				activityIntent.putExtra("com.Selsalio.lagubersinarmahesalenar.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				activityIntent.putExtra("com.Selsalio.lagubersinarmahesalenar.extra.PLAYER_TYPE", 0);
				startService(activityIntent);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (viewId == R.id.pause) {
			if (audioService != null) {
				Intent activityIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(activityIntent);
			}
		}
		else if (viewId == R.id.stop) {
			if (audioService != null) {
				Intent activityIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(activityIntent);
			}
		}
		else if (viewId == R.id.prev) {
			// When the service is on this playlist it moves to the previous track; otherwise only
			// the local current index moves and the list is redrawn, with no playback started.
			if (isServiceOnThisPlaylist()) {
				Intent activityIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
				startService(activityIntent);
			}
			else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = trackList.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else {
					Toast toastError = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
					toastError.show();
				}
			}
		}
		else if (viewId == R.id.next) {
			// Same split as previous: the service advances when it is on this playlist, otherwise
			// only the local index advances with reason MANUAL.
			if (isServiceOnThisPlaylist()) {
				Intent activityIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(activityIntent);
			}
			else {
				if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = trackList.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else {
					Toast toastError = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
					toastError.show();
				}
			}
		}
		else if (viewId == R.id.indicator_shuffle) {
			// Indicator toggles between sequential and shuffle mode
			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			// Each press stores the new shuffle mode in the preferences and shows a toast naming
			// it.
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (viewId == R.id.indicator_repeat) {
			// Indicator cycles to next mode in sequence
			Playlist.RepeatMode repeatMode = getRepeatMode();
			// Each press steps OFF to ONE_TRACK to ALL_TRACKS and back to OFF, saving the mode and
			// toasting its name.
			switch (repeatMode) {
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;
			}
		}
	}
	
	
	@Override
	public boolean onContextItemSelected(MenuItem aMenuItem) {
		int menuItemId = aMenuItem.getItemId();
		// An item id of -1 carries no track index, so the item belongs to the base class.
		if (menuItemId == -1) {
			return super.onContextItemSelected(aMenuItem);
		}
		int groupId = aMenuItem.getGroupId();
		switch (groupId) {
		// Groups 14 and 15 both play the track whose index is the item id.
		case 14:
		case 15:
		{
			playTrackAt(menuItemId);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		}
		break;
		// Sound entries go through two permission steps: system write-settings first
		// (requestWriteSettingsPermission, resumed in onActivityResult code 50), then storage
		// (setRingtoneWithPermission). A disabled entry still falls through to return true below.
		case 1:
		{
			if (ringtoneMenuEnabled) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(1, menuItemId);
					return true;
				}
				requestWriteSettingsPermission(1, menuItemId);
			}
		}
		break;
		case 2:
		{
			if (notificationMenuEnabled) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(2, menuItemId);
					return true;
				}
				requestWriteSettingsPermission(2, menuItemId);
			}
		}
		break;
		case 3:
		{
			if (alarmMenuEnabled) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(3, menuItemId);
					return true;
				}
				requestWriteSettingsPermission(3, menuItemId);
			}
		}
		break;
		case 4:
		{
			// Share builds text with describeTrack and falls back to "listening to" with the app
			// title; a missing playlist or track shows a toast and shares nothing.
			if (shareMenuEnabled) {
				String shareText = null;
				Intent shareIntent = null;
				if (playlist != null) {
					AudioItem selectedTrack = playlist.getItem(menuItemId);
					if (selectedTrack != null) {
						shareText = describeTrack(selectedTrack);
						if (shareText.length() == 0) {
							shareText = getString(R.string.listening_to, AppInfo.getAppTitle(this, appLabelRes));
						}
					}
					else {
						Toast toastError = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
						toastError.show();
					}
				}
				else {
					Toast toastError = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
					toastError.show();
				}
				if (shareText != null) {
					shareIntent = new Intent(Intent.ACTION_SEND);
					shareIntent.setType("text/plain");
					shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				}
				if (shareIntent != null) {
					startActivity(shareIntent);
					return true;
				}
			}
		}
		break;
		case 6: // show the info dialog for this track
		{
			if (playlist != null) {
				AudioItem selectedTrack = playlist.getItem(menuItemId);
				if (selectedTrack != null) {
					// The live check's result is not kept; showDialog(3) opens the progress
					// dialog, and its onPrepareDialog starts the metadata lookup for
					// gettingTrackInfo.
					selectedTrack.trackType.isLive();
					gettingTrackInfo = selectedTrack;
					showDialog(3);
				}
			}
		}
		break;
		// Download, then play once done: builds a play intent naming the track index, playlist id,
		// manager prefix and title, plus a PendingIntent that loads the saved playlist file, and
		// hands the wrapped play intent to the cache service to fire when the download completes.
		// Only HTTP tracks that are not live qualify.
		case 11: // download and autoplay when download complete
		{
			if (playlist != null) {
				AudioItem selectedTrack = playlist.getItem(menuItemId);
				if (selectedTrack != null) {
					if (selectedTrack.isHttp()) {
						if (!selectedTrack.trackType.isLive()) {
							// Fresh request codes keep these two PendingIntents distinct. The
							// system matches PendingIntents on action, data, component and request
							// code but not on extras, and without FLAG_UPDATE_CURRENT an earlier match would be
							// handed back with its old extras.
							int playRequestCode = IdGenerator.next();
							Intent playIntent = null;
							Playlist usePlaylist = playlist;
							String title = selectedTrack.title;
							{
								playIntent = new Intent("com.Selsalio.lagubersinarmahesalenar.audio.action.PLAY", null, this, AudioService.class);
								playIntent.putExtra("com.Selsalio.lagubersinarmahesalenar.extra.TRACK_INDEX", menuItemId);
								playIntent.putExtra("com.Selsalio.lagubersinarmahesalenar.extra.PLAYER_TYPE", 0);
								if (usePlaylist != null)
									playIntent.putExtra("com.Selsalio.lagubersinarmahesalenar.extra.PLAYLIST_ID", usePlaylist.id);
								playIntent.putExtra("com.Selsalio.lagubersinarmahesalenar.extra.PLAYLIST_MANAGER_PREFIX", Audio517632_PlaylistManager.getActionPrefix());
								if (title != null && !title.isEmpty())
									playIntent.putExtra("com.Selsalio.lagubersinarmahesalenar.extra.TITLE", title);
								Intent loadDefaultIntent = Audio517632_PlaylistManager.createLoadIntent(this, "Audio517632_playlist.json");
								PendingIntent loadIntent = null;
								{
									int loadRequestCode = IdGenerator.next();
									// FLAG_IMMUTABLE stops whoever fires these PendingIntents from
									// filling in or changing the extras set here.
									int flags = PendingIntent.FLAG_IMMUTABLE;
									loadIntent = PendingIntent.getService(this, loadRequestCode, loadDefaultIntent, flags);
								}
								playIntent.putExtra("com.Selsalio.lagubersinarmahesalenar.extra.PLAYLIST_LOAD_INTENT", loadIntent);
								PendingIntent autoplayIntent = null;
								{
									int flags = PendingIntent.FLAG_IMMUTABLE;
									autoplayIntent = PendingIntent.getService(this, playRequestCode, playIntent, flags);
								}
								if (autoplayIntent != null) {
									// With the cache service bound the download is requested
									// directly; otherwise a DOWNLOAD intent starts the cache
									// service with the same URL, autoplay flag and PendingIntent.
									if (cacheService != null) {
										cacheService.downloadFile(selectedTrack.url, false, true, autoplayIntent);
									}
									else {
										Intent downloadIntent = new Intent("com.Orvan.lagubersinarmahesalenar.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(), AudioCacheService.class);
										downloadIntent.putExtra("com.Orvan.lagubersinarmahesalenar.extra.FROM_URI", selectedTrack.url);
										downloadIntent.putExtra("com.Orvan.lagubersinarmahesalenar.extra.AUTOPLAY", true);
										downloadIntent.putExtra("com.Orvan.lagubersinarmahesalenar.extra.AUTOPLAY_INTENT", autoplayIntent);
										startService(downloadIntent);
									}
									getAnalyticsEventName();
									getActivityTitleForAnalytics();
								}
								else {
									Toast toastError = Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG);
									toastError.show();
									return true;
								}
							}
						}
					}
				}
			}
		}
		break;
		// Queues an HTTP, non-live track for download without autoplay, directly or through a
		// DOWNLOAD intent when the cache service is not bound.
		case 12: // download this track without autoplay
		{
			if (playlist != null) {
				AudioItem selectedTrack = playlist.getItem(menuItemId);
				if (selectedTrack != null) {
					if (selectedTrack.isHttp()) {
						if (!selectedTrack.trackType.isLive()) {
							if (cacheService != null) {
								cacheService.enqueueDownload(selectedTrack.url);
							}
							else {
								Intent downloadIntent = new Intent("com.Orvan.lagubersinarmahesalenar.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.Orvan.lagubersinarmahesalenar.extra.FROM_URI", selectedTrack.url);
								downloadIntent.putExtra("com.Orvan.lagubersinarmahesalenar.extra.AUTOPLAY", false);
								startService(downloadIntent);
							}
						}
					}
				}
			}
		}
		break;
		// Cancelling needs a bound cache service; without one the request is dropped.
		case 13: // cancel the download of this track
		{
			if (playlist != null) {
				if (cacheService != null) {
					AudioItem selectedTrack = playlist.getItem(menuItemId);
					if (selectedTrack != null) {
						cacheService.cancelDownload(selectedTrack.url);
					}
				}
			}
		}
		break;
		case 16: // pause if this is the current track
		{
			// Pause acts only when the service is on this playlist and the chosen row is its
			// current index; autoplay is switched off first.
			if (audioService != null && playlist != null) {
				boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemId);
				if (isCurrentTrack) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					Intent activityIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(activityIntent);
				}
			}
		}
		break;
		case 17: // stop if this is the current track
		{
			// Stop follows the same rule as pause: only the current track of the playlist the
			// service is on.
			if (audioService != null && playlist != null) {
				boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemId);
				if (isCurrentTrack) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					Intent activityIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(activityIntent);
				}
			}
		}
		break;
		case 18: // reset the saved position of this track
		{
			if (audioService != null && playlist != null) {
				// For the current track the service also seeks to 0; for any other track only the
				// stored progress in the cache is cleared. The list is redrawn so rows show the
				// reset position.
				boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemId);
				boolean refreshList = false;
				if (isCurrentTrack) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);
					if (cacheService != null)
						cacheService.setProgress(playlist.getUrl(menuItemId), 0);
					refreshList = true;
				}
				else if (cacheService != null) {
					cacheService.setProgress(playlist.getUrl(menuItemId), 0);
					refreshList = true;
				}
				if (refreshList) {
					RecyclerView.Adapter adapter = trackList.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
		break;
		case 19: // delete the cached file of this track
		{
			if (playlist != null) {
				AudioItem selectedTrack = playlist.getItem(menuItemId);
				if (selectedTrack != null) {
					// Removes the track's cached file, through the bound cache service or a DELETE
					// intent that starts it.
					if (cacheService != null) {
						cacheService.deleteCache(selectedTrack.url);
					}
					else {
						Intent downloadIntent = new Intent("com.Orvan.lagubersinarmahesalenar.AudioCache.action.DELETE", null,
							getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.Orvan.lagubersinarmahesalenar.extra.FROM_URI", selectedTrack.url);
						startService(downloadIntent);
					}
				}
			}
		}
		break;
		default:
		{
			return super.onContextItemSelected(aMenuItem);
		}
		}
		// Every group handled above that reaches this point reports the item as consumed.
		return true;
	}
	
	@Override
	public void onCreate(Bundle aSavedInstanceState) {
		// Views are looked up right after this call, so the layout set in setContentView must
		// already be in place.
		super.onCreate(aSavedInstanceState);
		final Context context = this;
		broadcastManager = LocalBroadcastManager.getInstance(context);
		
		setToolbarTitle(R.string.Audio517632_activity_title);
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// -1 is ViewStub.NO_ID, which lets the inflated root keep the id given in its own
			// layout rather than taking a new one.
			stub.setInflatedId(-1);
			View inflatedView = stub.inflate();
			if (inflatedView == null) {
				stub.setVisibility(View.GONE);
			}
		}
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
			shuffleButton.setOnClickListener(this);
		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
			repeatButton.setOnClickListener(this);
		ImageButton stopButton = (ImageButton)findViewById(R.id.stop);
		if (stopButton != null)
			stopButton.setOnClickListener(this);
		
		trackList = (RecyclerView)findViewById(R.id.recycler);
		// Rows never change the list's own size, so the RecyclerView can skip re-measuring itself
		// when the adapter changes.
		trackList.setHasFixedSize(true);
		trackLayoutManager = new LinearLayoutManager(this);
		trackList.setLayoutManager(trackLayoutManager);
		
		if (appLabelRes == -1) {
			appLabelRes = AppInfo.getNameResId(this);
		}
		boolean needFullRefreshWithProgress = false;
		// Restores dialog, title and menu state after recreation; a lookup still in progress when
		// the state was saved sets needFullRefreshWithProgress.
		if (aSavedInstanceState != null) {
			boolean savedShowingInfo = aSavedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = savedShowingInfo;
			lastErrorHtml = aSavedInstanceState.getString("LastBad7Html");
			gettingTrackInfo = (AudioItem) aSavedInstanceState.getParcelable("GettingTrackInfo");
			if (gettingTrackInfo != null)
				needFullRefreshWithProgress = true;
			trackInfoTitle = aSavedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = aSavedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = aSavedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = aSavedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = aSavedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = aSavedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = aSavedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = aSavedInstanceState.getString("StatusText");
			// The saved title is shown again before any service reports its own text.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressPending = aSavedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshActionPending = aSavedInstanceState.getBoolean("NeedRefreshAction");
			
			playlistExpandable = aSavedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		
		pendingRefresh = false;
		
		// Three start paths: with the manager idle and an expandable playlist, the saved file is
		// loaded through the manager and arrives by broadcast; with the manager idle otherwise,
		// the playlist is built here from resources; with the manager busy, its current playlist
		// is shown until its broadcast comes.
		if (!Audio517632_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio517632_track_types, R.array.Audio517632_track_files);
			if (playlistExpandable) {
				refreshActionPending = true;
				long maxPlaylistAgeMillis = 0;
				// The cached playlist may be up to 24 hours old on a plain start; while the info
				// dialog is up or a lookup was in progress, 0 is passed instead.
				if (!showingTrackInfo && !needFullRefreshWithProgress)
					maxPlaylistAgeMillis = 86400000; /* 24 * 60 * 60 * 1000 */
				loadPlaylistCached(maxPlaylistAgeMillis);
			}
			else {
				// Create playlist from resources
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.playlistKey = "Audio517632/playlist_956957_417767_517632";
				playlistExpander = playlistExpander.withTracks(this, R.array.Audio517632_track_files, R.array.Audio517632_track_titles,
					R.array.Audio517632_track_descriptions, R.array.Audio517632_track_types);
				playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				playlistExpander.shuffleMode = getShuffleMode();
				playlistExpander.repeatMode = getRepeatMode();
				playlistExpander.playlistId = getClass().getName();
				playlist = playlistExpander.build();
				refreshTrackList();
			}
		}
		else {
			// Only a fresh start recomputes expandability; after recreation the restored values
			// stand.
			if (aSavedInstanceState == null) {
				refreshActionPending = playlistExpandable =
					Playlist.isExpandable(this, R.array.Audio517632_track_types, R.array.Audio517632_track_files);
			}
			// A manager still expanding gets the spinner; it is attached later if the menu item
			// does not exist yet.
			if (Audio517632_PlaylistManager.isExpanding(this)) {
				startRefreshProgress();
			}
			// Until its broadcast comes, the list shows the playlist the manager holds.
			playlist = Audio517632_PlaylistManager.getCurrentPlaylist();
			refreshTrackList();
		}
		
		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		
		WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		final Display display = windowManager.getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();
		// -1 means no toolbar colour is known yet, so colours come from the theme's toolbar_theme
		// attribute.
		applyToolbarTheme(-1);
	}
	
	/**
	 * Callback method from android framework. Called when the dialog is being created.
	 */
	@Override
	protected Dialog onCreateDialog(int aDialogNumber) {
		Dialog dialog = null;
		// Dialog 2 is the track info dialog, filled in onPrepareDialog; dialog 3 is the
		// indeterminate progress dialog shown while metadata is fetched.
		switch (aDialogNumber) {
		case 2:
			LayoutInflater inflater = LayoutInflater.from(this);
			// The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState can
			// read its scroll offset.
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			final AlertDialog.Builder trackInfoBuilder = new AlertDialog.Builder(this);
			trackInfoBuilder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface aDialog, int aWhichButton) {
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface aDialog) {
						showingTrackInfo = false;
					}
				});
			AlertDialog trackInfoDialog = trackInfoBuilder.create();
			dialog = trackInfoDialog;
			break;
		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface aDialog) {
					// Cancelling the progress dialog stops the lookup and removes the dialog, so
					// the next showDialog(3) builds a fresh one and starts a new lookup.
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						gettingTrackInfo = null;
						removeDialog(3);
					}
				}
			});
			dialog = progressDialog;
			break;
		default:
			dialog = super.onCreateDialog(aDialogNumber);
		}
		return dialog;
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu aMenu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, aMenu);
		
		// Share is forced onto the toolbar as an action with the share icon, or removed when
		// sharing is switched off.
		if (shareActionEnabled) {
			MenuItem shareItem = aMenu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else {
			aMenu.removeItem(R.id.share);
		}
		// The refresh item is kept only for expandable playlists; a spinner requested before the
		// item existed is attached now.
		if (refreshActionPending) {
			refreshMenuItem = aMenu.findItem(R.id.refresh);
			if (progressPending)
				startRefreshProgress();
		}
		else {
			refreshMenuItem = null;
			aMenu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, aMenu, false);
	}
	
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}
	
	
	@Override
	protected void onDestroy() {
		// Any running metadata lookup is cancelled and the track and service references are
		// dropped before the activity goes.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfo = null;
		audioService = null;
		super.onDestroy();
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem aItem) {
		boolean result = false;
		switch (aItem.getItemId()) {
		// The shuffle choices leave result false, so the base class also sees those items after
		// the mode is set.
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				result = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				result = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				result = true;
			}
			break;
		// This entry only ever shows the no-current-track toast.
		case R.id.goto_current_track:
			Toast toastError = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
			toastError.show();
			result = true;
			break;
		// Refresh stores the list position and current track, then asks the manager to expand the
		// playlist again.
		case R.id.refresh:
			result = true;
			savePlaybackState();
			expandPlaylist();
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			break;
		case R.id.share:
		{
			// Share text prefers the service's current title unless it is the no-track
			// placeholder, adding the URL for streams; without a service track it uses the
			// playlist's current track, and the last fallback is "listening to" with the app
			// title.
			String shareText = "";
			if (audioService != null && audioService.hasTrack()) {
				String title = audioService.getTrackTitle();
				if (title != null && title.length() > 0) {
					if (!title.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, title);
					}
				}
				AudioItem selectedTrack = audioService.getCurrentItem();
				if (selectedTrack != null) {
					boolean isStream = selectedTrack.isStream();
					if (isStream) {
						if (shareText.length() > 0)
							shareText = shareText + " ";
						shareText = shareText + selectedTrack.url;
					}
				}
			}
			else if (playlist != null) {
				int currentIndex = playlist.getCurrentIndex();
				if (currentIndex != -1) {
					AudioItem selectedTrack = playlist.getCurrentTrack();
					String description = describeTrack(selectedTrack);
					shareText = description;
				}
			}
			if (shareText.length() == 0) {
				shareText = getString(R.string.listening_to, AppInfo.getAppTitle(this, appLabelRes));
			}
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(shareIntent);
			result = true;
		}
		break;
		case R.id.stop:
			if (audioService != null) {
				Intent activityIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(activityIntent);
			}
			result = true;
			break;
		}
		if (!result) {
			result = super.onOptionsItemSelected(aItem) == true;
		}
		return result;
	}
	
	
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// List position and current track are stored whenever the screen leaves the foreground,
		// for refreshTrackList to restore.
		savePlaybackState();
		retainingInstance = false;
	}
	
	
	@Override
	protected void onPrepareDialog(int aDialogNumber, Dialog aDialog) {
		super.onPrepareDialog(aDialogNumber, aDialog);
		View previousView = null;
		View contentView = null;
		TextView textView = null;
		switch (aDialogNumber) {
		case 2:
		{
			// Each optional section has a heading, a divider line and a text; all three show when
			// the value is non-empty and all three become GONE otherwise. The title instead falls
			// back to a "no title" text.
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					textView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						String text;
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							text = trackInfoTitle;
						}
						else {
							text = getString(R.string.track_has_no_title);
						}
						textView.setText(text);
					}
					previousView = trackInfoView.findViewById(R.id.artist_heading);
					contentView = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (previousView != null)
							previousView.setVisibility(View.VISIBLE);
						if (contentView != null)
							contentView.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (previousView != null)
							previousView.setVisibility(View.GONE);
						if (contentView != null)
							contentView.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}
					previousView = trackInfoView.findViewById(R.id.album_heading);
					contentView = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (previousView != null)
							previousView.setVisibility(View.VISIBLE);
						if (contentView != null)
							contentView.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (previousView != null)
							previousView.setVisibility(View.GONE);
						if (contentView != null)
							contentView.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}
					previousView = trackInfoView.findViewById(R.id.year_heading);
					contentView = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (previousView != null)
							previousView.setVisibility(View.VISIBLE);
						if (contentView != null)
							contentView.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (previousView != null)
							previousView.setVisibility(View.GONE);
						if (contentView != null)
							contentView.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}
					previousView = trackInfoView.findViewById(R.id.shoutcast_heading);
					contentView = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (previousView != null)
							previousView.setVisibility(View.VISIBLE);
						if (contentView != null)
							contentView.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (previousView != null)
							previousView.setVisibility(View.GONE);
						if (contentView != null)
							contentView.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}
					previousView = trackInfoView.findViewById(R.id.description_heading);
					contentView = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (previousView != null)
							previousView.setVisibility(View.VISIBLE);
						if (contentView != null)
							contentView.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The scroll is posted so it runs after the new description has
								// been laid out, when the restored offset has content to scroll
								// into.
								final Runnable runnable = new Runnable() {
									@Override
									public final void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								};
								scrollView.post(runnable);
							}
						}
					}
					else {
						if (previousView != null)
							previousView.setVisibility(View.GONE);
						if (contentView != null)
							contentView.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}
				}
			}
		}
		break;
		case 3:
		{
			// Starts the lookup for the track saved in gettingTrackInfo. For a live track whose
			// URL differs from lastErrorHtml, stream metadata is fetched; otherwise empty
			// Shoutcast info is shown at once. Non-live tracks are read from assets or from a
			// file.
			final AudioItem selectedTrack = gettingTrackInfo;
			if (selectedTrack != null) {
				if (selectedTrack.trackType.isLive()) {
					if (hasNewErrorHtml(selectedTrack.url)) {
						gettingTrackInfo = selectedTrack;
						StreamMetadataTask.Listener listener = new Audio517632TrackLoadListener(this, selectedTrack);
						StreamMetadataTask streamTask = new StreamMetadataTask(listener);
						trackInfoTask = streamTask;
						String tracksUrl = selectedTrack.url;
						{
							streamTask.execute(new String[] {tracksUrl});
						}
						// The progress dialog stays up until the listener reports back.
						break;
					}
					showTrackInfo(selectedTrack, ShoutcastInfo.empty());
				}
				else {
					gettingTrackInfo = selectedTrack;
					TrackInfoCallback listener = new Audio517632TrackInfoReceiver(this, selectedTrack);
					if (selectedTrack.isAsset()) {
						AssetMetadataTask assetTask = new AssetMetadataTask(listener);
						trackInfoTask = assetTask;
						try {
							AssetFileDescriptor afd = null;
							{
								String trackFilePath = selectedTrack.url;
								// Asset paths are prefixed by the playlist folder when there is
								// one: folder "audio" and url "a.mp3" open "audio/a.mp3".
								String audioFolder = playlist != null ? playlist.folder : null;
								if (audioFolder != null && !"".equals(audioFolder))
									trackFilePath = audioFolder + "/" + trackFilePath;
								afd = getAssets().openFd(trackFilePath);
							}
							assetTask.execute(new AssetFileDescriptor[] {afd});
						}
						catch (IOException ex) {
							ex.printStackTrace();
							trackInfoTask = null;
							gettingTrackInfo = null;
							if (handler != null) {
								handler.post(new Audio517632TrackInfoErrorToast(this));
								Runnable runnable = new Audio517632TrackInfoUpdater(this, selectedTrack);
								handler.post(runnable);
							}
							break;
						}
					}
					else {
						FileMetadataTask fileTask = new FileMetadataTask(listener);
						trackInfoTask = fileTask;
						fileTask.execute(new String[]{selectedTrack.url});
					}
				}
			}
			else if (handler != null) {
				Runnable runnable = new Audio517632TrackInfoErrorToast(this);
				handler.post(runnable);
			}
		}
		break;
		default:
			break;
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu aMenu) {
		// Checks the submenu option that matches the saved shuffle mode and, below, the saved
		// repeat mode.
		MenuItem shuffleMenuItem = aMenu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null) {
			SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
			if (shuffleMenu != null) {
				Playlist.ShuffleMode shuffleOption = getShuffleMode();
				int optionId;
				if (shuffleOption == Playlist.ShuffleMode.SEQUENTIAL) {
					optionId = R.id.shuffle_mode_off;
				}
				else {
					optionId = R.id.shuffle_mode_on;
				}
				MenuItem shuffleOptionMenuItem = shuffleMenu.findItem(optionId);
				if (shuffleOptionMenuItem != null) {
					shuffleOptionMenuItem.setChecked(true);
				}
			}
		}
		MenuItem repeatMenuItem = aMenu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null) {
			SubMenu repeatMenu = repeatMenuItem.getSubMenu();
			if (repeatMenu != null) {
				Playlist.RepeatMode repeatOption = getRepeatMode();
				int optionId = R.id.repeat_mode_off;
				switch (repeatOption) {
				case ALL_TRACKS:
					optionId = R.id.repeat_mode_all;
					break;
				case ONE_TRACK:
					optionId = R.id.repeat_mode_single;
					break;
				case OFF:
					optionId = R.id.repeat_mode_off;
					break;
				}
				MenuItem repeatOptionMenuItem = repeatMenu.findItem(optionId);
				if (repeatOptionMenuItem != null) {
					repeatOptionMenuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(aMenu);
	}
	
	
	@Override
	public void onRequestPermissionsResult(int aRequestCode, String[] aPermissions, int[] aGrantResults) {
		// The request codes are the sound types passed to requestPermissions by
		// setRingtoneWithPermission, and pendingRingtoneType still holds the track index; the
		// pending request is cleared whatever the outcome.
		switch (aRequestCode) {
		case 1: // ringtone
			if (aGrantResults.length > 0 && aGrantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtoneOrSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2: // notification
			if (aGrantResults.length > 0 && aGrantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtoneOrSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3: // alarm
			if (aGrantResults.length > 0 && aGrantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtoneOrSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(aRequestCode, aPermissions, aGrantResults);
		}
		
		pendingRequestCode = -1;
		pendingRingtoneType = -1;
	}
	
	
	@Override
	protected void onRestart() {
		super.onRestart();
		// After coming back to the foreground an expandable playlist follows the manager's status:
		// EXPANDED is expanded again, SAVED is reloaded from a file at most 24 hours old.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio517632_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				long maxPlaylistAgeMillis = 86400000; /* 24 * 60 * 60 * 1000 */
				loadPlaylistCached(maxPlaylistAgeMillis);
			}
		}
	}
	
	
	@Override
	protected void onRestoreInstanceState(Bundle aSavedInstanceState) {
		super.onRestoreInstanceState(aSavedInstanceState);
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being recreated with a retained instance; onPause clears the
		// mark.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	
	@Override
	public void onSaveInstanceState(Bundle aSavedInstanceState) {
		super.onSaveInstanceState(aSavedInstanceState);
		if (gettingTrackInfo != null)
			aSavedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfo);
		aSavedInstanceState.putString("LastBad7Html", lastErrorHtml);
		aSavedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The dialog's scroll offset is captured only while the info dialog is shown, so
		// onPrepareDialog can return to it.
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					aSavedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		aSavedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		aSavedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		aSavedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		aSavedInstanceState.putString("TrackInfoYear", trackInfoYear);
		aSavedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		aSavedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		aSavedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
		aSavedInstanceState.putBoolean("NeedRefreshAction", refreshActionPending);
		aSavedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		aSavedInstanceState.putString("StatusText", statusText);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		// Player type preference is read on every start.
		playerMode = PodcastPreferences.getPlayerType(this);
		
		// Binding with BIND_AUTO_CREATE creates the playback service if needed; the START action
		// and player type 0 go with the binding intent.
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent startIntent =
				new Intent("com.Selsalio.lagubersinarmahesalenar.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.Selsalio.lagubersinarmahesalenar.extra.PLAYER_TYPE", 0);
			bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound) {
			bindService(new Intent("com.Orvan.lagubersinarmahesalenar.AudioCache.action.START", null, this, AudioCacheService.class),
				cacheConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Each receiver is registered only when its field is null, and onStop unregisters it and
		// nulls the field, so start and stop stay paired without duplicate registrations.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.Selsalio.lagubersinarmahesalenar.broadcast.STATE_CHANGED");
			filter.addAction("com.Selsalio.lagubersinarmahesalenar.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.Selsalio.lagubersinarmahesalenar.broadcast.POSITION_CHANGED");
			filter.addAction("com.Selsalio.lagubersinarmahesalenar.broadcast.TRACK_CHANGED");
			filter.addAction("com.Selsalio.lagubersinarmahesalenar.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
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
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.example.player.Audio517632.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.example.player.Audio517632.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.example.player.Audio517632.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.example.player.Audio517632.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.example.player.Audio517632.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, filter);
		}
		// Redraws controls even before the service connects, which shows the empty "no track"
		// state until then.
		updatePlaybackUi();
	}
	
	
	@Override
	protected void onStop() {
		super.onStop();
		
		// Save playlist to file
		if (playlistExpandable && !Audio517632_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		// Clean up
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// A binding that was only requested is unbound as well, since bindService already
		// registered the connection.
		if (serviceBound || serviceBindRequested) {
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
		}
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
		// These views are looked up again on next use.
		titleView = null;
		seekBar = null;
		stopRefreshProgress();
	}
	
	
	@Override
	protected void onToolbarSwatchReady(int aPrimaryColor, int aPrimaryDarkColor) {
		// -1 means no swatch colour; the controls keep their background and the theme colours come
		// from the attribute.
		if (aPrimaryColor != -1) {
			toolbarColor = aPrimaryColor;
			LinearLayout mediaControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (mediaControlsLayout != null) {
				mediaControlsLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarTheme(aPrimaryDarkColor);
	}
	
	
	@Override
	protected void onUserLeaveHint() {
	}
	
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	
	public class SetRingtoneReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context aContext, Intent aIntent) {
			// Compares the action against both ringtone broadcasts; nothing on screen changes for
			// either result.
			String action = aIntent.getAction();
			if (!"com.Selsalio.lagubersinarmahesalenar.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.Selsalio.lagubersinarmahesalenar.SetRingtoneService.ERROR".equals(action);
			}
		}
		
	}
	
	
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context aContext, Intent aIntent) {
			final String action = aIntent.getAction();
			Playlist mergePlaylist;
			if ("com.example.player.Audio517632.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// only connect if the service has no playlist or is on this one
				boolean attachService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist) == true);
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				
				{
					// The loaded playlist replaces the shown one but keeps the user's saved repeat
					// and shuffle modes, is merged with the service, redrawn and saved again.
					mergePlaylist = Audio517632_PlaylistManager.getCurrentPlaylist();
					if (mergePlaylist != null) {
						playlist = mergePlaylist;
						playlist.repeatMode = repeatMode;
						playlist.shuffleMode = shuffleMode;
						mergePlaylist(playlist);
						refreshTrackList();
						updateShuffleIndicator(getShuffleMode());
						updateRepeatIndicator(getRepeatMode());
						savePlaylist();
						if (attachService) {
							audioService.setPlaylist(playlist);
							audioService.startIndex = 0;
						}
						updatePlaybackUi();
						if (audioService != null) {
							if (isServiceOnThisPlaylist()) {
								AudioService.PlaybackState state = audioService.getPlaybackState();
								if (state == AudioService.PlaybackState.Paused) {
									if (ticker != null)
										ticker.start();
								}
							}
						}
					}
				}
			}
			else if ("com.example.player.Audio517632.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Nothing usable on file, so the playlist is expanded from the resources.
				expandPlaylist();
			}
			else if ("com.example.player.Audio517632.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// only connect if the service has no playlist or is on this one
				boolean attachService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist) == true);
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				
				{
					mergePlaylist = Audio517632_PlaylistManager.getCurrentPlaylist();
					if (mergePlaylist != null) {
						playlist = mergePlaylist;
						playlist.repeatMode = repeatMode;
						playlist.shuffleMode = shuffleMode;
						mergePlaylist(playlist);
						refreshTrackList();
						updateShuffleIndicator(getShuffleMode());
						updateRepeatIndicator(getRepeatMode());
						if (attachService) {
							audioService.setPlaylist(playlist);
							audioService.startIndex = 0;
						}
					}
				}
				stopRefreshProgress();
			}
			else if ("com.example.player.Audio517632.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.example.player.Audio517632.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = aIntent.getStringExtra("com.example.player.PlaylistManager.extra.STATUS");
				if (status != null) {
					// The status extra holds an enum name; only an expansion error stops the
					// spinner.
					PlaylistStatus errorStatus = PlaylistStatus.valueOf(status);
					
					switch (errorStatus) {
					case ERROR_LOADING:
						break;
					case ERROR_EXPANDING:
						stopRefreshProgress();
						break;
					case ERROR_SAVING:
						break;
					}
				}
			}
		}
		
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context aContext, Intent aIntent) {
			// Any cache status change redraws the whole list.
			RecyclerView.Adapter adapter = trackList.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
		
	}
	
	public class AudioServiceReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context aContext, Intent aIntent) {
			final String action = aIntent.getAction();
			// Broadcasts about a playlist other than this one are ignored.
			if (!isServiceOnThisPlaylist()) {
				return;
			}
			if ("com.Selsalio.lagubersinarmahesalenar.broadcast.STATE_CHANGED".equals(action)) {
				String playbackState = aIntent.getStringExtra("com.Selsalio.lagubersinarmahesalenar.extra.STATE");
				aIntent.getIntExtra("com.Selsalio.lagubersinarmahesalenar.extra.PLAYER_TYPE", 0);
				// Update the UI to reflect the new playback state
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(playbackState);
				switch (state) {
				// Preparing shows the service's title and the pause button, stops blinking and
				// resets the position to 0:00.
				case Preparing:
					if (audioService != null)
						setTrackTitle(audioService.getTrackTitle());
					updatePlayPauseButtons(true);
					stopBlinking();
					if (seekBar != null)
						seekBar.setProgress(0);
					setCurrentTimeText("0:00");
					break;
				case Stopped:
					if (seekBar == null)
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					if (seekBar != null)
						seekBar.setProgress(0);
					setCurrentTimeText("0:00");
					updatePlayPauseButtons(false);
					stopBlinking();
					// A real title is blanked on stop, while the no-track placeholder stays as it
					// is.
					if (statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
						setTrackTitle("");
					}
					break;
				case Paused:
				{
					updatePlayPauseButtons(false);
					if (ticker != null)
						ticker.start();
				}
				break;
				case Playing:
				{
					updatePlaybackUi();
					updatePlayPauseButtons(true);
					stopBlinking();
				}
				break;
				}
				// Every state change reruns the cache sync so the PLAYING, STREAMING, PAUSED and
				// STOPPED marks follow the service, and redraws the list.
				startCacheSync();
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.Selsalio.lagubersinarmahesalenar.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekPosition = aIntent.getIntExtra("com.Selsalio.lagubersinarmahesalenar.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormat.format(seekPosition));
				}
			}
			else if ("com.Selsalio.lagubersinarmahesalenar.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = aIntent.getStringExtra("com.Selsalio.lagubersinarmahesalenar.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no-track placeholder; text arriving while the service is
				// stopped is blanked unless the current title is that placeholder.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				}
				else {
					if (audioService != null) {
						AudioService.PlaybackState state = audioService.getPlaybackState();
						if (state == AudioService.PlaybackState.Stopped) {
							if (statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
								nowPlayingText = "";
							}
						}
					}
				}
				setTrackTitle(nowPlayingText);
			}
			else if ("com.Selsalio.lagubersinarmahesalenar.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.Selsalio.lagubersinarmahesalenar.broadcast.ERROR".equals(action)) {
				String errorText = aIntent.getStringExtra("com.Selsalio.lagubersinarmahesalenar.extra.ERROR_MESSAGE");
				// An error message replaces the track title.
				if (errorText != null) {
					setTrackTitle(errorText);
				}
			}
		}
		
	}
	
	/**
	 * Builds the share text. For example, title "Song", album "Live", year "1999" and no artist
	 * give "Song (Live, 1999)", and a stream then adds a space and its URL. Without a title, only
	 * the URL is used. The result is wrapped in the listening_to string; with neither it is "".
	 */
	private String describeTrack(AudioItem aTrack) {
		String description = "";
		AudioItem track = aTrack;
		if (track != null) {
			String title = track.title;
			if (title != null && title.length() > 0) {
				String album = track.album;
				String artist = track.artist;
				String year = track.year;
				boolean includeAlbum = false;
				if (album != null && album.length() > 0)
					includeAlbum = true;
				boolean includeArtist = false;
				if (artist != null && artist.length() > 0)
					includeArtist = true;
				boolean includeYear = false;
				if (year != null && year.length() > 0)
					includeYear = true;
				if (includeAlbum || includeArtist || includeYear) {
					title = title + " ";
					title = title + "(";
					if (includeAlbum) {
						title = title + album;
						if (includeArtist) {
							title = title + ", " + artist;
						}
						if (includeYear) {
							title = title + ", " + year;
						}
					}
					else if (includeArtist) {
						title = title + artist;
						if (includeYear) {
							title = title + ", " + year;
						}
					}
					else if (includeYear) {
						title = title + year;
					}
					title = title + ")";
				}
				if (track.isStream()) {
					if (title.length() > 0)
						title = title + " ";
					title = title + track.url;
				}
				description = title;
			}
			else {
				String url = track.url;
				if (url != null && url.length() > 0) {
					description = track.url;
				}
			}
		}
		return description.length() > 0 ? getString(R.string.listening_to, description) : "";
	}
	
	/**
	 * Storage permission step for a ringtone, notification or alarm sound; the request is recorded
	 * first so a permission answer can resume it.
	 */
	private void setRingtoneWithPermission(int aSoundType, int aTrackIndex) {
		pendingRequestCode = aSoundType;
		pendingRingtoneType = aTrackIndex;
		int granted = PackageManager.PERMISSION_GRANTED;
		boolean isPermitted = true;
		// Once storage may be written the sound is set at once and the pending request cleared.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != granted) {
			isPermitted = false;
		}
		if (isPermitted) {
			switch (aSoundType) {
			case 1:
				setAsRingtoneOrSound(aTrackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
				
			case 2:
				setAsRingtoneOrSound(aTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
				
			case 3:
				setAsRingtoneOrSound(aTrackIndex, RingtoneManager.TYPE_ALARM);
				break;
				
			}
			pendingRequestCode = -1;
			pendingRingtoneType = -1;
		}
		else {
			boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
			// When a rationale is due, the request waits for the confirm dialog; OK requests the
			// permission with the sound type as request code, while Cancel or dismissal drop it.
			if (showRationale) {
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener positiveButtonListener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface aDialog, int aButtonId) {
						switch (aButtonId) {
						default:
							pendingRequestCode = -1;
							pendingRingtoneType = -1;
							break;
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Audio517632.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
							pendingRequestCode = -1;
							pendingRingtoneType = -1;
							break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface aDialog) {
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
					}
				};
				showConfirmDialog(message, positiveButtonListener, cancelListener);
			}
			else {
				ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, aSoundType);
			}
		}
	}
	
	/**
	 * Asks the playlist manager to load the saved playlist file if it is not older than the given
	 * age; the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylistCached(long aMaxPlaylistAgeMillis) {
		Context context = this;
		final String action = "com.example.player.Audio517632.PlaylistManager.action.LOAD";
		Uri uri = null;
		
		Intent intent = new Intent(action, uri, context, Audio517632_PlaylistManager.class);
		intent.putExtra("com.example.player.PlaylistManager.extra.FILENAME", "Audio517632_playlist.json");
		intent.putExtra("com.example.player.PlaylistManager.extra.MAX_AGE_MILLISECS", aMaxPlaylistAgeMillis);
		startService(intent);
	}
	
	/**
	 * Ends a lookup and shows its result: the lookup state is cleared at once, and the dialog work
	 * is posted to the main thread, where the progress dialog is removed and dialog 2 is filled
	 * from the trackInfo fields.
	 */
	void showTrackInfo(final AudioItem aForTrack, final ShoutcastInfo aFromScanner) {
		trackInfoTask = null;
		gettingTrackInfo = null;
		if (handler != null) {
			Runnable runnable = new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					String title;
					String artist;
					String album;
					String year;
					String shoutcast;
					String description;
					title = aForTrack.title;
					artist = "";
					album = "";
					year = "";
					shoutcast = "";
					description = aForTrack.description;
					// Shoutcast details are added only for real scanner info; the song title
					// follows the track title after two line separators, and a non-zero
					// streamStatus reads as online. Artist, album and year stay empty here, so
					// their sections are hidden.
					if (aFromScanner != null && aFromScanner != ShoutcastInfo.empty()) {
						String newline = System.getProperty("line.separator");
						title = aForTrack.title;
						if (aFromScanner.getSongTitle().length() > 0)
							title = title + newline + newline + aFromScanner.getSongTitle();
						shoutcast = getString(aFromScanner.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
						shoutcast = shoutcast + newline + getString(R.string.metadata_current_listeners, aFromScanner.currentListeners, aFromScanner.uniqueListeners);
						shoutcast = shoutcast + newline + getString(R.string.metadata_peak_listeners, aFromScanner.peakListeners);
						shoutcast = shoutcast + newline + getString(R.string.metadata_max_listeners, aFromScanner.maxListeners);
						shoutcast = shoutcast + newline + getString(R.string.metadata_bitrate, aFromScanner.bitrate);
					}
					// set field ready for dialog to show it
					trackInfoTitle = title;
					trackInfoArtist = artist;
					trackInfoAlbum = album;
					trackInfoYear = year;
					trackInfoShoutcast = shoutcast;
					trackInfoDescription = description;
					trackInfoScrollY = 0; /* always show top of description scroll pane */
					showingTrackInfo = true;
					showDialog(2);
					hasNewErrorHtml(aForTrack.url);
				}
			};
			handler.post(runnable);
		}
	}
	
	/** Ends the lookup: no task runs and no track waits for its info. */
	void resetTrackInfo() {
		trackInfoTask = null;
		gettingTrackInfo = null;
	}
	
	/** The info dialog opens at the top of its description. */
	void prepareTrackInfo() {
		trackInfoScrollY = 0;
	}
	
	/** Refills the open info dialog from the trackInfo fields. */
	void bindTrackInfo() {
		if (showingTrackInfo && trackInfoView != null)
			showDialog(2);
	}
	
	/**
	 * Starts a CacheSyncTask pass once both the playlist and the cache service are there; a pass
	 * still running is cancelled first.
	 */
	private void startCacheSync() {
		// Both the playlist and the cache service must be present; whichever arrives last starts
		// the first pass.
		if (playlist != null && cacheService != null) {
			if (cacheSyncTask != null)
				cacheSyncTask.cancel(true);
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.host = this;
			cacheSyncTask.execute();
		}
	}
	
	/**
	 * SHUFFLE keeps the current image and uses the accent colour; SEQUENTIAL resets the image and
	 * uses the plain tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode aShuffleMode) {
		ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null) {
			int color = 0;
			switch (aShuffleMode) {
			case SHUFFLE:
				color = themeColor;
				break;
			case SEQUENTIAL:
			{
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = themeTint;
			}
			break;
			default:
			{
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(themeTint, PorterDuff.Mode.SRC_IN);
				return;
			}
			}
			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}
	
	/**
	 * The new mode is written to this playlist and to the service's playlist, both reordered when
	 * switching to shuffle, then saved as PLAYLIST_MODE, which getShuffleMode reads first.
	 */
	private void setShuffleMode(Playlist.ShuffleMode aMode, String aToastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = aMode;
			// Only rebuild track order queue if switching to shuffle mode
			if (aMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (audioService != null)
			servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = aMode;
			// Reshuffle the service playlist unless it is identical to this activity's playlist
			if (aMode == Playlist.ShuffleMode.SHUFFLE) {
				// With no local playlist the service's playlist is always reshuffled; otherwise
				// only when its content differs from this playlist.
				boolean refreshOrder = true;
				if (playlist != null) {
					refreshOrder = servicePlaylist.isSameContent(playlist) == false;
				}
				if (refreshOrder) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(aMode);
		SharedPreferences settings = getPreferences3();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", aMode.name());
				// commit writes synchronously, so the next getShuffleMode call already sees the
				// new mode.
				editor.commit();
			}
		}
		if (aToastMessage != null && aToastMessage.length() > 0) {
			showToast(aToastMessage);
		}
	}
	
	/**
	 * OFF shows the plain repeat image with the plain tint, ALL_TRACKS the same image with the
	 * accent colour, ONE_TRACK the repeat-one image with the accent colour.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode aRepeatMode) {
		ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			int color = 0;
			switch (aRepeatMode) {
			case OFF:
			{
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = themeTint;
			}
			break;
			case ALL_TRACKS:
			{
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				color = themeColor;
			}
			break;
			case ONE_TRACK:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = themeColor;
				break;
			default:
			{
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(themeTint, PorterDuff.Mode.SRC_IN);
				return;
			}
			}
			imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}
	
	/**
	 * The mode goes to the service, the local playlist and the REPEAT_MODE preference, which
	 * getRepeatMode reads first.
	 */
	private void setRepeatMode(Playlist.RepeatMode aMode, String aToastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(aMode);
		}
		if (playlist != null) {
			playlist.repeatMode = aMode;
		}
		updateRepeatIndicator(aMode);
		SharedPreferences settings = getPreferences3();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", aMode.name());
				editor.commit();
			}
		}
		if (aToastMessage != null && aToastMessage.length() > 0)
			showToast(aToastMessage);
	}
	
	private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener,
		DialogInterface.OnCancelListener onCancelListener) {
		// One listener serves both buttons and tells them apart by the button id it receives.
		AlertDialog.Builder confirmBuilder = new AlertDialog.Builder(this);
		confirmBuilder.setMessage(message)
			.setPositiveButton(android.R.string.ok, onClickListener)
			.setNegativeButton(android.R.string.cancel, onClickListener)
			.setOnCancelListener(onCancelListener).create().show();
	}
	
	/**
	 * The pause button shows only while playing and while the service is on this playlist; for
	 * example, a service playing another playlist leaves the play button visible here.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean playVisible = false;
		if (isPlaying) {
			if (isServiceOnThisPlaylist())
				playVisible = true;
		}
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playVisible)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playVisible)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}
	
	/* Whether the cache service has a file for the given cached file name */
	private boolean cachedFileExists(String aFileName) {
		// True only with a bound cache service and a non-empty name whose file exists at the path
		// the service gives for it.
		return cacheService != null && aFileName != null && aFileName.length() > 0
				&& new File(cacheService.getCacheFilePath(aFileName)).exists();
	}
	
	/**
	 * False for a null URL, otherwise true unless the URL equals lastErrorHtml.
	 */
	private boolean hasNewErrorHtml(String aUrl) {
		boolean result;
		if (aUrl == null)
			return false;
		result = !aUrl.equals(lastErrorHtml);
		return result;
	}
	
	/**
	 * Hands a new playlist to the service without losing its place. If the service's playlist
	 * differs from this one but is the same playlist as the new one, the service's current track
	 * is located in the new playlist and made current; a different playlist is left alone and
	 * nothing is handed over.
	 */
	private void mergePlaylist(Playlist aPlaylist) {
		if (audioService != null && aPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.ensureLoaded();
				// In the calls shown, aPlaylist and the playlist field are the same object, so
				// this compares the service's playlist with the new one.
				if (!servicePlaylist.isSameAs(playlist)) {
					if (!servicePlaylist.isSamePlaylist(aPlaylist)) {
						return;
					}
					// Find the service's current track in the new playlist
					int trackIndex = servicePlaylist.getCurrentIndex();
					// The service's index is kept when that slot still holds the item it is
					// playing; otherwise the item is searched by identity and then by URL, and -1
					// leaves the current index unchanged.
					if (trackIndex == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
						AudioItem currentTrack = audioService.getCurrentItem();
						if (currentTrack != null) {
							trackIndex = aPlaylist.indexOf(currentTrack);
							if (trackIndex == -1) {
								trackIndex = aPlaylist.indexOf(currentTrack.url);
							}
						}
						else {
							trackIndex = -1;
						}
					}
					if (aPlaylist.isValidIndex(trackIndex)) {
						aPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// The new playlist takes over the service's playback state so rows and the saved
				// state stay consistent.
				aPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(aPlaylist);
			audioService.startIndex = 0;
		}
	}
	
	private void setTotalTimeText(String aTime) {
		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(aTime);
	}
	
	/**
	 * Records the pending request and asks the user to open the system write-settings screen for
	 * this package; OK opens it with request code 50, while Cancel or dismissal drop the request.
	 */
	private void requestWriteSettingsPermission(int aSoundType, int aTrackIndex) {
		pendingRequestCode = aSoundType;
		pendingRingtoneType = aTrackIndex;
		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface aDialog, int aButtonId) {
				switch (aButtonId) {
				default:
					pendingRequestCode = -1;
					pendingRingtoneType = -1;
					break;
				case DialogInterface.BUTTON_POSITIVE:
					Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					settingsIntent.setData(Uri.parse("package:" + getPackageName()));
					startActivityForResult(settingsIntent, 50);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					pendingRequestCode = -1;
					pendingRingtoneType = -1;
					break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface aDialog) {
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}
		};
		showConfirmDialog(message, onClickListener, cancelListener);
	}
	
	private void showToast(final String aText) {
		if (aText != null && aText.length() > 0) {
			// One Toast is reused, so quick repeated presses replace its text instead of queueing
			// several toasts.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(aText);
				toast.show();
			}
		}
	}
	
	/**
	 * Picks themeColor from the given colour, or from the toolbar theme when -1 is passed;
	 * themeTint is derived from the toolbar theme and themeColor, or equals themeColor when there
	 * is no toolbar theme. Both are then applied to the controls.
	 */
	private void applyToolbarTheme(int aToolbarColor) {
		int toolbarTheme = 0;
		if (aToolbarColor != -1) {
			themeColor = aToolbarColor;
		}
		else {
			toolbarTheme = ThemeUtils.getToolbarThemeId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				themeColor = ThemeUtils.getNormalColor(ThemeUtils.getToolbarTheme(this, toolbarTheme));
			}
		}
		themeTint = themeColor;
		toolbarTheme = ThemeUtils.getToolbarThemeId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			android.content.res.Resources.Theme extractColor = ThemeUtils.getToolbarTheme(this, toolbarTheme);
			themeTint = ThemeUtils.deriveActiveColor(extractColor, themeColor);
		}
		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(themeColor);
		}
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(themeColor);
		}
		imageView = (ImageView)findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(themeTint, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(themeTint, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(themeColor);
		}
	}
	
	/**
	 * Checks run in order: external storage must be mounted, the index must give a track, the
	 * track must not be live, and a ringtone additionally needs telephony. Only then are the item,
	 * folder and type passed to SetRingtoneService.
	 */
	private void setAsRingtoneOrSound(int _item, int soundType) {
		String state = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			String msg = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType));
			Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
		}
		else {
			if (playlist != null) {
				AudioItem track = null;
				int itemIndex = _item;
				if (playlist.isValidIndex(itemIndex)) {
					track = playlist.getItem(itemIndex);
				}
				if (track != null) {
					if (track.trackType.isLive()) {
						String msg = getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType));
						Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
					}
					else {
						boolean fail = false;
						if (soundType == RingtoneManager.TYPE_RINGTONE) {
							fail = hasPhoneService() == false;
						}
						if (fail) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
						else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.Selsalio.lagubersinarmahesalenar.SetRingtoneService.AUDIO_ITEM", track);
							intent.putExtra("com.Selsalio.lagubersinarmahesalenar.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.Selsalio.lagubersinarmahesalenar.SetRingtoneService.RINGTONE_TYPE", soundType);
							startService(intent);
						}
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
	}
	
	private void setCurrentTimeText(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}
	
	/**
	 * Makes the index current even without a service, then, with a service and a track at that
	 * index, hands over the playlist and starts playback there. If the service is not bound yet,
	 * the play intent also binds it and onServiceConnected redraws the controls.
	 */
	private void playTrackAt(int _index) {
		if (playlist != null)
			playlist.setCurrentIndex(_index);
		TrackListAdapter adapter = (TrackListAdapter)trackList.getAdapter();
		AudioItem track = adapter != null ? (AudioItem) adapter.getItem(_index) : null;
		if (track != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.Selsalio.lagubersinarmahesalenar.extra.TRACK_INDEX", _index);
			startService(intent);
			// The title view is looked up again on next use.
			titleView = null;
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updatePlaybackUi();
		}
	}
	
	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}
	
	
	/**
	 * Only the three RingtoneManager types have names; any other value throws.
	 */
	private String getSoundTypeName(int aRingtoneType) {
		int resourceId;
		switch (aRingtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			resourceId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			resourceId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			resourceId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + aRingtoneType);
		}
		return getString(resourceId);
	}
	
	private SharedPreferences getPreferences3() {
		// Holds REPEAT_MODE and PLAYLIST_MODE, kept apart from getPreferences(0), which holds list
		// position and playback state.
		return getSharedPreferences("com.example.player.AudioActivity", Context.MODE_PRIVATE);
	}
	
	private void setTrackTitle(String aText) {
		// statusText keeps the shown title so it can be saved and compared with the no-track
		// placeholder.
		statusText = aText;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(aText);
		}
	}
	
	private void expandPlaylist() {
		Context context = getApplicationContext();
		final String action = "com.example.player.Audio517632.PlaylistManager.action.EXPAND";
		Uri uri = null;
		
		Intent intent = new Intent(action, uri, context, Audio517632_PlaylistManager.class);
		// Before the manager expands, it is given a playlist built from the key, modes and id
		// only, as its current playlist; the track resource ids travel in the intent, and the
		// manager saves the result after expanding.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.playlistKey = "Audio517632/playlist_956957_417767_517632";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.playlistId = getClass().getName();
		Playlist thisPlaylist = expander.build();
		Audio517632_PlaylistManager.setCurrentPlaylist(thisPlaylist);
		
		intent.putExtra("com.example.player.PlaylistManager.extra.FILES_RES_ID", R.array.Audio517632_track_files);
		intent.putExtra("com.example.player.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio517632_track_titles);
		intent.putExtra("com.example.player.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio517632_track_descriptions);
		intent.putExtra("com.example.player.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio517632_track_types);
		intent.putExtra("com.example.player.PlaylistManager.extra.FILENAME", "Audio517632_playlist.json");
		intent.putExtra("com.example.player.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		
		startRefreshProgress();
	}
	
	/**
	 * Starts a sync pass, creates or rebinds the adapter, restores the scroll position saved by
	 * savePlaybackState, then may autoplay.
	 */
	private void refreshTrackList() {
		if (trackList == null)
			return;
		startCacheSync();
		if (trackList.getAdapter() == null) {
			int rowLayoutId = R.layout.audio_list_row_audio517632;
			trackList.setAdapter(new TrackListAdapter(this, this, this, playlist, rowLayoutId));
		}
		else {
			TrackListAdapter adapter = (TrackListAdapter) trackList.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		SharedPreferences prefs = getPreferences(0);
		if (prefs != null) {
			final String LIST_INDEX_PREF = "listIndex";
			int listIndex = prefs.getInt(LIST_INDEX_PREF, 0);
			if (trackLayoutManager != null)
				trackLayoutManager.scrollToPosition(listIndex);
		}
		if (playlist != null) {
			if (audioService != null) {
				// The AutoPlayTrack index plays only if the service is stopped, or paused on
				// another playlist; it is consumed either way. For example, a service playing
				// another playlist keeps playing and the extra is dropped.
				if (autoPlayTrackIndex >= 0) {
					boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					boolean doAutoplay = audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist);
					if (doAutoplay) {
						playTrackAt(autoPlayTrackIndex);
					}
					autoPlayTrackIndex = -1;
				}
				else {
					// Without a pending refresh, return early so pendingRefresh is not touched.
					if (!pendingRefresh)
						return;
					boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					boolean doAutoplay = audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist);
					if (doAutoplay) {
						playTrackAt(0);
					}
				}
				pendingRefresh = false;
			}
		}
	}
	
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences settings = getPreferences3();
		if (settings != null) {
			// A mode name saved in the preferences wins; with nothing saved the default name is
			// OFF.
			String modeName = Playlist.RepeatMode.OFF.name();
			modeName = settings.getString("REPEAT_MODE", modeName);
			repeatMode = Playlist.RepeatMode.valueOf(modeName);
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			}
			else
				repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}
	
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences settings = getPreferences3();
		if (settings != null) {
			// Same lookup as getRepeatMode, with SEQUENTIAL as the default name.
			String modeName = Playlist.ShuffleMode.SEQUENTIAL.name();
			modeName = settings.getString("PLAYLIST_MODE", modeName);
			shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			}
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}
	
	private void savePlaybackState() {
		if (trackLayoutManager != null) {
			// The first fully visible row is saved, or 0 when none is fully visible, under the key
			// refreshTrackList reads back.
			int listIndex = trackLayoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1)
				listIndex = 0;
			SharedPreferences prefs = getPreferences(0);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					final String LIST_INDEX_PREF = "listIndex";
					editor.putInt(LIST_INDEX_PREF, listIndex);
					if (playlist != null) {
						final String PLAYER_STATE_PREF = "playerState";
						AudioService.PlaybackState playerState = playlist.playbackState;
						editor.putString(PLAYER_STATE_PREF, playerState.name());
						final String CURRENT_TRACK_PREF = "currentTrack";
						editor.putInt(CURRENT_TRACK_PREF, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}
	
	private boolean isServiceOnThisPlaylist() {
		// False without a service or playlist, otherwise whether the service holds the same
		// playlist.
		if (audioService != null) {
			if (playlist != null)
				return playlist.isSamePlaylist(audioService.getPlaylist());
		}
		return false;
	}
	
	
	private boolean canWriteSettings() {
		boolean result = true;
		// Before API 23 the write-settings permission is granted at install, so only newer systems
		// need the check.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}
	
	private boolean hasPhoneService() {
		TelephonyManager service = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// Only PHONE_TYPE_NONE counts as no phone; a missing telephony manager counts as having
		// one.
		boolean hasPhone = service == null || service.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		return hasPhone;
	}
	
	private void startRefreshProgress() {
		boolean startLater;
		// Swaps in the progress layout as the refresh item's action view; without the item the
		// request is remembered in progressPending.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			startLater = false;
		}
		else {
			startLater = true;
		}
		progressPending = startLater; // without a menu item, start when the menu is created
	}
	
	private void stopRefreshProgress() {
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		progressPending = false;
	}
	
	private void updatePlaybackUi() {
		// The seek bar is looked up on every call because onStop clears it.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// Controls are live only while the service is on this playlist; otherwise everything
			// returns to the empty no-track state.
			if (audioService != null && isServiceOnThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The title is replaced only when none is shown or it is the placeholder, so
					// an error text stays until the service sends new text.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getTrackTitle());
					}
					String progressText;
					final int progress = audioService.getPosition();
					if (progress != -1) {
						seekBar.setProgress(progress);
						progressText = TimeFormat.format(progress);
					}
					else {
						seekBar.setProgress(0);
						progressText = "0:00";
					}
					setCurrentTimeText(progressText);
					final int duration = audioService.getDuration();
					if (duration != -1) {
						progressText = TimeFormat.format(duration);
					}
					else {
						progressText = "0:00";
					}
					setTotalTimeText(progressText);
					// Position updates repeat every second only while playing; progressUpdater
					// stops itself once playback ends.
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
				else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					
					@Override
					public final void onProgressChanged(SeekBar aSeekBar, final int aProgress, boolean aFromUser) {
						if (aFromUser && audioService != null) {
							// Only seek when the service is playing this playlist
							if (isServiceOnThisPlaylist()) {
								audioService.seekTo(aProgress);
							}
							String progressText = TimeFormat.format(aProgress);
							setCurrentTimeText(progressText);
						}
					}
					
					@Override
					public final void onStartTrackingTouch(SeekBar aSeekBar) {
					}
					
					@Override
					public final void onStopTrackingTouch(SeekBar aSeekBar) {
					}
					
				});
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	private void savePlaylist() {
		Context context = this;
		final String action = "com.example.player.Audio517632.PlaylistManager.action.SAVE";
		Uri uri = null;
		
		Intent intent = new Intent(action, uri, context, Audio517632_PlaylistManager.class);
		intent.putExtra("com.example.player.PlaylistManager.extra.FILENAME", "Audio517632_playlist.json");
		// The playlist is handed to the manager through its static setter; the intent carries only
		// the file name.
		Audio517632_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
	private void stopBlinking() {
		// The time text is forced visible so a stopped blink never leaves it hidden.
		if (ticker != null && currentTimeView != null) {
			ticker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	
}
