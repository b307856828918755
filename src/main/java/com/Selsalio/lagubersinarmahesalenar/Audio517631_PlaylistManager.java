/*
 * Runs playlist loading, expansion and saving as queued intents, one at a time on the
 * IntentService worker thread, and reports each outcome through local broadcasts. A CANCEL intent
 * is acted on at once in onStartCommand on the main thread. There it raises a flag and cancels
 * whichever loader or expander the worker holds, which is why those fields are volatile. The
 * current playlist is a static shared by all instances: a successful load or expansion stores it,
 * and EXPAND and SAVE read it, so those two need an earlier load or a call to setCurrentPlaylist.
 * Each status change is also written to shared preferences so other components can query it
 * through the static helpers.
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
 * An {@link IntentService} subclass that loads, expands and saves playlists on a separate
 * handler thread and reports the results through local broadcasts.
 */
public class Audio517631_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX                   = "com.Kaldor.lagubersinarmahesalenar.Audio517631.PlaylistManager.";
	private static final String BROADCAST_PREFIX                = ACTION_PREFIX + "broadcast.";
	private static final String EXTRA_PREFIX                    = "com.Kaldor.lagubersinarmahesalenar.PlaylistManager.extra.";

	public static final String ACTION_LOAD                        = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND                      = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE                        = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL                      = ACTION_PREFIX + "action.CANCEL";

	public static final String BROADCAST_PLAYLIST_LOADED          = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED      = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED        = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED           = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR                    = BROADCAST_PREFIX + "ERROR";

	public static final String EXTRA_FILENAME                   = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_FILES_RES_ID               = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID              = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID        = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID         = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	/**
	 * A positive value is the largest allowed age of the playlist file; zero or less turns the
	 * staleness check off.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS          = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING       = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID                = EXTRA_PREFIX + "PLAYLIST_ID";
	/**
	 * Carries the name() of the PlaylistStatus that is current when the broadcast is sent.
	 */
	public static final String EXTRA_STATUS                     = EXTRA_PREFIX + "STATUS";

    /**
     * Key under which setStatus stores the status name and getStatus reads it back; both use the
     * same preferences file name.
     */
    private static final String PREF_STATUS                             = "STATUS";

      private LocalBroadcastManager broadcaster;
      /**
       * Shared by every instance and by the static accessors; the loaded and expanded broadcasts
       * and setCurrentPlaylist replace it.
       */
      private static Playlist currentPlaylist;
      /**
       * Written on the worker thread and read on the main thread by onDestroy; volatile so each
       * thread sees the latest value.
       */
      private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   /**
    * The loader or expander the worker is using right now; volatile so onStartCommand and
    * onDestroy, which run on the main thread, reach the live object to cancel it.
    */
   private volatile Playlist.PlaylistLoader playlistFile;
   private volatile Playlist.PlaylistExpander expander;
   /**
    * Raised by a CANCEL intent. Nothing in this class clears it, so every later LOAD or EXPAND
    * handled by this instance reports as cancelled.
    */
   private volatile boolean cancelled;

    /**
     * Creates an intent that makes this service load the playlist from the given file,
     * whatever the age of the file.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio517631_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 disables the staleness check in loadPlaylist, so a file of any age is
        // accepted.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Counts EXPANDING as loading too, while isBusy groups SAVING with EXPANDING. Both read the
     * persisted status, not this instance's field.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isBusy(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    public Audio517631_PlaylistManager() {
        super("Audio517631_PlaylistManager");
    }

      @Override
      public void onCreate() {
            super.onCreate();

        // Get a handle to the broadcaster.
        broadcaster = LocalBroadcastManager.getInstance(this);
      }
      /**
       * Runs on the worker thread for each queued intent, in arrival order. LOAD, EXPAND and SAVE
       * each end in a status change and a broadcast; CANCEL and unknown actions do nothing here.
       */
      @Override
      protected void onHandleIntent(Intent intent) {
	    String _action, _fileName, _playlistId;
	    long _maxAgeMillisecs;
        int _filesResId, _titlesResId, _descriptionsResId, _trackTypesResId;
	    boolean _saveAfterExpanding = false;
	    Playlist _playlist, _expanded = null;
		
		if (intent != null) {
			_action = intent.getAction();
			if (ACTION_LOAD.equals(_action)) {
	            setStatus(PlaylistStatus.LOADING);
				
			    _fileName = intent.getStringExtra(EXTRA_FILENAME);
			    // Without the extra, a file older than 86400000 ms (24 hours) counts as stale.
			    _maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			    if (_fileName != null && !"".equals(_fileName)) {
	            	_playlist = loadPlaylist(_fileName, _maxAgeMillisecs);
				    // The load counts as cancelled if the CANCEL flag was raised, or if the loader
				    // or an expander left over from an earlier EXPAND was cancelled.
				    if (!cancelled && (playlistFile == null || !playlistFile.isCancelled()) &&
					     (expander == null || !expander.isCancelled())) {
					    if (_playlist != null) {
                            broadcastPlaylistLoaded(_playlist, _fileName);
						}
						else {
					        // A null playlist here means the file was stale, not found or
					        // unreadable; a read that failed without an exception leaves the
					        // status at LOADING, and the broadcast carries whichever status is
					        // set.
					        broadcastPlaylistNotLoaded(_fileName);
						}
					}
					else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
					    broadcastError(_fileName, null);
					}
	            }
	            else {
                    // A null or empty filename ends the load before any file is touched.
                    setStatus(PlaylistStatus.ERROR_LOADING);
				    broadcastError(_fileName, null);
				}
			}
			else if (ACTION_EXPAND.equals(_action)) {
	            setStatus(PlaylistStatus.EXPANDING);
				
				// Expansion works on the last loaded or expanded playlist; with none,
				// ERROR_EXPANDING is broadcast with neither file nor id.
				_playlist = currentPlaylist;
				if (_playlist != null) {
					_playlistId = _playlist.id;
					_filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					_titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					_descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					_trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		            _fileName = intent.getStringExtra(EXTRA_FILENAME);
	        		if ("".equals(_fileName)) {
						// if there isnt a filename to save with, we cant save afterwards.
						_saveAfterExpanding = false;
					}
					else {
					    _saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
				    
				    // Checked before the expander is created, so a CANCEL received earlier stops
				    // the expansion before any resources are read.
				    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				        broadcastError(null, _playlist.id);
				        return;
				    }
		            else if (_playlist != null) {
			            Resources resources = getResources();
			            if (resources != null) {
				            expander = new Playlist.PlaylistExpander(_playlist.id, _playlist.name);
			            	if (expander != null) {
				                // The four string arrays are read from resources by the ids in the
				                // extras and passed to expand together.
				                String[] files = resources.getStringArray(_filesResId),
							             titles = resources.getStringArray(_titlesResId),
							             descriptions= resources.getStringArray(_descriptionsResId),
							             trackTypesOrdinals = resources.getStringArray(_trackTypesResId);
						        // copy over settings from the existing playlist.
				                expander.description = _playlist.description;
		    			        expander.imageUri = _playlist.imageUri;
		    			        expander.author = _playlist.author;
		    			        expander.created = _playlist.created;
			            		// The new expander takes the id and name from its constructor and
			            		// the other settings copied just above, so the built playlist
			            		// keeps the original's id and metadata.
			            		_expanded = expander.expand(files, titles, descriptions, trackTypesOrdinals).build();
	    			        }
		            	}
					}
					// Cancellation wins over a result: a cancelled expander reports
					// CANCELLED_EXPANDING even if build returned a playlist.
					if ((expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    				    broadcastError(null, _playlistId);
					}
					else if (_expanded != null) {
                        // Status is set and AudioService is told before the broadcast. The
                        // broadcast also makes the expanded playlist current for later EXPAND and
                        // SAVE intents.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(_expanded);
                        // and notify that the playlist has been expanded.
                        broadcastPlaylistExpanded(_expanded);
						if (_saveAfterExpanding) {
							savePlaylist(_expanded, _fileName);
						}
					}
	            	else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
	            		broadcastError(null, _playlistId);
					}
				}
				else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
				    broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(_action)) {
	            setStatus(PlaylistStatus.SAVING);
				
				// Saves whatever playlist is current; savePlaylist rejects a null playlist, or a
				// null or empty filename, with ERROR_SAVING.
				_playlist = currentPlaylist;
		        _fileName = intent.getStringExtra(EXTRA_FILENAME);
		        savePlaylist(_playlist, _fileName);
			}
			else if (ACTION_CANCEL.equals(_action)) {
				// cancelling is handled in onStartCommand
			}
		}

	}

	  	/**
	  	 * Runs on the main thread when an intent arrives, before it is queued for the worker, so
	  	 * CANCEL takes effect while the worker is still inside a load or an expansion.
	  	 */
	  	@Override
	    public int onStartCommand(Intent intent, int flags, int startId) {
	    	if (intent != null) {
				if (ACTION_CANCEL.equals(intent.getAction())) {
					cancelled = true;
					  if (playlistFile != null) {
						  // The loader is cancelled by setting its state directly; the LOAD branch
						  // later checks isCancelled on it.
						  playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
					  }
					  if (expander != null) {
						  expander.cancel();
					  }
					  // super is still called after stopSelf, and onHandleIntent does nothing for
					  // CANCEL.
					  stopSelf();
				}
	    	}
	    	return super.onStartCommand(intent, flags, startId);
	    }
	  	
	  @Override
      public void onDestroy() {
		  // A save in progress is left running; otherwise an active read or write is cancelled
		  // when the service is destroyed.
		  if (status != PlaylistStatus.SAVING &&
			  playlistFile != null) {
			  if (playlistFile.isReading() || playlistFile.isWriting()) {
	        	  // terminate any operations in progress when this object
	        	  // destroyed e.g. on exit.
				  playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			  }
		  }
		  // An expander that has started or is running is cancelled the same way as for a CANCEL
		  // intent.
		  if (expander != null) {
			  if (expander.isStarted() || expander.isRunning()) {
				  expander.cancel();
			  }
		  }
		
	      super.onDestroy();
      }
	
    /**
     * Gets the playlist object from the file specified
     */
    private Playlist loadPlaylist(String filePath, long maxAgeMillisecs) {
        Playlist _playlist = null;
        PlaylistStatus _status;
        long _currentTimeMillis,
		     _timeDiff;

        // Stored in the field, not in a local, so onStartCommand and onDestroy can cancel it
        // during the read.
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
            try {
				// The time is taken before reading, so the file's age is measured from when the
				// load began.
				_currentTimeMillis = System.currentTimeMillis();
				playlistFile.read(this, filePath);
				// A cancelled or failed read skips this block, returns null and leaves the status
				// at LOADING.
				if (!playlistFile.isCancelled() &&
				    !playlistFile.hasFailed()) {
				    // ensure the playlist file hasnt become stale i.e. isnt too old.
				    _timeDiff = _currentTimeMillis - playlistFile.timestampMillis;
				    // A file time in the future also counts as stale. Example: with a max age of
				    // 86400000, a file written 172800000 ms ago is over the limit, so STALE is set
				    // and null is returned.
				    if (maxAgeMillisecs > 0 &&
					    (_timeDiff < 0 || _timeDiff > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
					}
					else {
                        // Only a fresh file becomes a Playlist, and AudioService is told before
                        // the caller broadcasts it.
                        _playlist = playlistFile.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(_playlist);
                    }
				}
            } catch (FileNotFoundException e) {
            	// FileNotFoundException is caught before IOException, its superclass, so a missing
            	// file reports NOT_FOUND rather than ERROR_LOADING.
            	_status = PlaylistStatus.NOT_FOUND;
                setStatus(_status);
            } catch (IOException e) {
            	e.printStackTrace();
            	_status = PlaylistStatus.ERROR_LOADING;
                setStatus(_status);
            }
        }

        return _playlist;
    }

    /**
     * Sends nothing for a null playlist; otherwise it also makes the playlist current, which
     * EXPAND and SAVE rely on.
     */
    private void broadcastPlaylistLoaded(Playlist playlist, String fileName) {
        if (playlist != null) {
            // add a broadcast to indicate that the playlist has been loaded.
            Intent intent = new Intent();
            intent.setAction(Audio517631_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
            // Local broadcasts stay inside this app's process; every broadcast here carries the
            // default category.
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;

            intent.putExtra(Audio517631_PlaylistManager.EXTRA_FILENAME, fileName);
            intent.putExtra(Audio517631_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);

            // send the broadcast
            broadcaster.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistNotLoaded(String fileName) {
        // add a broadcast to indicate that the playlist has not been loaded.
        Intent intent = new Intent();
        intent.setAction(Audio517631_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name tells why nothing was loaded, e.g. STALE or NOT_FOUND.
        intent.putExtra(Audio517631_PlaylistManager.EXTRA_STATUS, status.name());
        intent.putExtra(Audio517631_PlaylistManager.EXTRA_FILENAME, fileName);

        // send the broadcast
        broadcaster.sendBroadcast(intent);
    }

      private void broadcastPlaylistExpanded(Playlist playlist) {
          if (playlist != null) {
              // add a broadcast to indicate that the playlist has been expanded.
              Intent intent = new Intent();
              intent.setAction(Audio517631_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
              intent.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = playlist;
              intent.putExtra(Audio517631_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);

              // send the broadcast
              broadcaster.sendBroadcast(intent);
          }
      }

     /**
      * The file name and playlist id are added only when non-null, while the status name is always
      * sent, so the step that failed shows in it.
      */
     private void broadcastError(String fileName, String playlistId) {
            // add a broadcast to indicate that an error has occurred.
            Intent intent = new Intent();
            intent.setAction(Audio517631_PlaylistManager.BROADCAST_ERROR);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(Audio517631_PlaylistManager.EXTRA_STATUS, status.name());
            if (fileName != null) {
               intent.putExtra(Audio517631_PlaylistManager.EXTRA_FILENAME, fileName);
            }
            if (playlistId != null) {
               intent.putExtra(Audio517631_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
            }

            // send the broadcast
            broadcaster.sendBroadcast(intent);
     }

    /**
     * Saves the playlist to the given file and reports the result.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        PlaylistStatus _status;

        // A null playlist, or a null or empty file name, skips the write and falls through to
        // ERROR_SAVING.
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);

            playlistFile = new Playlist.PlaylistLoader(playlist);
            if (playlistFile == null)
               return;
            try {
                playlistFile.write(this, fileName);
                setStatus(PlaylistStatus.SAVED);

                // inform the caller that the playlist has been saved.
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, fileName);
                // send the broadcast
                broadcaster.sendBroadcast(intent);
                // Returning here keeps a successful save from reaching the error broadcast below.
                return;  // success
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

      /**
       * Null until a load, an expansion or setCurrentPlaylist stores a playlist.
       */
      static Playlist getCurrentPlaylist() {
          return currentPlaylist;
      }

      static      void setCurrentPlaylist(Playlist playlist) {
          currentPlaylist = playlist;
      }


      /**
       * Reads the status that setStatus stored in the same preferences file, and returns UNKNOWN
       * when none is stored. setStatus stores name(), which valueOf turns back into the constant.
       */
      static   PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences("com.example.lagubersinarmahesalenar.Audio517631.PlaylistManager",
                                                       ContextWrapper.MODE_PRIVATE);
        if (preferences != null) {
           if (preferences.contains(PREF_STATUS)) {
              status = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS,
                                              PlaylistStatus.UNKNOWN.name()));
           }
        }

        return status;
      }


      /**
      * Sets the playlist status and stores it in the shared preferences.
      */
     private void setStatus(PlaylistStatus newStatus) {
         status = newStatus;
         SharedPreferences preferences = getSharedPreferences("com.example.lagubersinarmahesalenar.Audio517631.PlaylistManager",
                                                       ContextWrapper.MODE_PRIVATE);
         if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
               editor.putString(PREF_STATUS, newStatus.name());
               editor.commit();
            }
         }
     }

      /**
       * Gives other classes the prefix used by the action strings, so they can build or match
       * them.
       */
      public     static String getActionPrefix() {return ACTION_PREFIX; }
}
