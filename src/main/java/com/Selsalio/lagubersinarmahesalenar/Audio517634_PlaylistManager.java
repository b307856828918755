/*
 * Runs playlist jobs one intent at a time on the IntentService worker thread: LOAD reads a
 * playlist file, EXPAND fills the loaded playlist from four string-array resources, and SAVE
 * writes the loaded playlist to a file. Each step records its progress through setStatus, which
 * stores it in SharedPreferences so other components can query it with the static readStatus
 * helpers without binding to the service. Results go out as local broadcasts keyed by the action
 * and extra constants at the end of the class. A LOAD must succeed before EXPAND or SAVE, because
 * both act on the static loadedPlaylist it sets. CANCEL is acted on in onStartCommand, on the main
 * thread, and flags the loader or expander in use.
 */
package com.Selsalio.lagubersinarmahesalenar;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.Selsalio.lagubersinarmahesalenar.Playlist.PlaylistExpander;
import com.Selsalio.lagubersinarmahesalenar.Playlist.PlaylistLoader;
import com.Selsalio.lagubersinarmahesalenar.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/** <h1>Audio517634_PlaylistManager</h1>
 * An {@link IntentService} subclass for managing {@link Playlist}s.<br/>
 * <p>Provides actions for:<br/>
 * Loading playlists into memory.<br/>
 * Expanding the loaded playlist from string-array resources.<br/>
 * Saving playlists.<br/>
 * <p>The current status is kept in {@link SharedPreferences}, and results are
 * reported through local broadcasts.
 */
public class Audio517634_PlaylistManager extends IntentService {

	/**
	 * Held statically so it outlives each service instance; a successful LOAD sets it and a
	 * successful EXPAND replaces it.
	 */
	private static Playlist loadedPlaylist = null;
	
	/**
	 * Copy of the status last written by setStatus; broadcastError and the NOT_LOADED broadcast
	 * put its name in their status extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and cancel the loader
	 * or expander the worker thread is using.
	 */
	private volatile PlaylistLoader loader = null;
	private volatile PlaylistExpander expander = null;
	
	/**
	 * Set only by a CANCEL intent; LOAD checks it after loading and EXPAND checks it before
	 * expanding.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Set in onCreate; every result and error broadcast goes through it, so broadcasts stay within
	 * the app process.
	 */
	private LocalBroadcastManager broadcastManager;

	public Audio517634_PlaylistManager() {
		super( "Audio517634_PlaylistManager" );
	}
	
	/** Creates an Intent for calling {@link Audio517634_PlaylistManager} to load a named playlist.
	 * <p>The intent asks for no age check of the loaded playlist.
	 *
	 * @param context The context in which the Intent should be used.
	 * @param fileName The file name of the playlist to be loaded
	 */
	static Intent createLoadIntent( Context context, String fileName ) {
		Intent i = new Intent( ACTION_LOAD, null, context, Audio517634_PlaylistManager.class );
		i.putExtra( DATAKEY_FILENAME, fileName );
		// A limit of 0 turns off the age check, because loadPlaylist applies it only to positive
		// limits.
		i.putExtra( DATAKEY_MAX_AGE_MILLISECS, 0L );
		return i;
	}
	
	/**
	 * Returns the playlist only when the read succeeds and the file is fresh enough; a stale,
	 * missing or unreadable file gives null with STALE, NOT_FOUND or ERROR_LOADING, while a
	 * cancelled or failed read gives null and leaves the status unchanged.
	 */
	private Playlist loadPlaylist( String fileName, long maxAgeMillisecs  ) {
		Playlist playlist = null;
		loader = new PlaylistLoader();
		if( loader != null ) {
			try {
				// The time is taken before the read, so a slow read does not add to the file's
				// age.
				long now = System.currentTimeMillis(); 
				loader.read( this, fileName );
				// If this thread is cancelled then return
				if( loader.isCancelled() || loader.hasFailed() ) { return playlist; }
				
				// With now 10,000 and a timestamp of 4,000 the age is 6,000; a limit of 5,000
				// makes it STALE. A timestamp later than now gives a negative age, which is also
				// STALE.
				long age = now - loader.timestampMillis;
				if( maxAgeMillisecs > 0 && ( age < 0 || age > maxAgeMillisecs ) ) {
					setStatus( PlaylistStatus.STALE );
					return null;
				}
				playlist = loader.createPlaylist( this );
				setStatus( PlaylistStatus.FRESH );
				// AudioService is told about the playlist before this method returns and before
				// the LOADED broadcast is sent.
				AudioService.onPlaylistLoaded( playlist );
				return playlist;
			} catch( FileNotFoundException e ) {
				setStatus( PlaylistStatus.NOT_FOUND );
			} catch( IOException e ) {
				e.printStackTrace();
				setStatus( PlaylistStatus.ERROR_LOADING );
			}
		}
		return playlist;
	}

	/**
	 * Returns UNKNOWN when no status is stored; valueOf throws IllegalArgumentException if the
	 * stored name matches no PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus( ContextWrapper ctx ) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = ctx.getSharedPreferences( 
				NAMEPREFIX_FOR_PREFS, Context.MODE_PRIVATE );
		if( sharedPrefs != null && sharedPrefs.contains( STATUSKEY ) ) {
			String statusName = sharedPrefs.getString( STATUSKEY, status.name() );
			status = PlaylistStatus.valueOf( statusName );
		}
		return status;
	}
	
	static boolean isExpanding( ContextWrapper ctx ) {
		return readStatus( ctx ) == PlaylistStatus.EXPANDING;
	}
	static boolean isLoadingOrExpanding( ContextWrapper ctx ) {
		PlaylistStatus status = readStatus( ctx );
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}
	static boolean isSavingOrExpanding( ContextWrapper ctx ) {
		PlaylistStatus status = readStatus( ctx );
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * A null playlist or a null or empty file name, or an IOException during the write, ends in
	 * ERROR_SAVING and an error broadcast; success sets SAVED and broadcasts the file name.
	 */
	private void savePlaylist( Playlist playlist, String fileName ) {
		if( playlist != null
				&& fileName != null && ! "".equals( fileName ) ) {
			setStatus( PlaylistStatus.SAVING );
			loader = new PlaylistLoader( playlist );
			if( loader == null ) {
				return;
			}
			try {
				loader.write( this, fileName );
				setStatus( PlaylistStatus.SAVED );
				Intent intent = new Intent();
				intent.setAction( ACTION_BROADCAST_PLAYLIST_SAVED );
				intent.addCategory( Intent.CATEGORY_DEFAULT );
				intent.putExtra( DATAKEY_FILENAME, fileName );
				broadcastManager.sendBroadcast( intent );
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus( PlaylistStatus.ERROR_SAVING );
		broadcastError( fileName, null );
	}
	
	/**
	 * The field is set first, and commit writes synchronously, so a readStatus call made right
	 * after returns the new value.
	 */
	private void setStatus( PlaylistStatus status ) {
		this.status = status;
		SharedPreferences sharedPrefs = getSharedPreferences( 
				NAMEPREFIX_FOR_PREFS, Context.MODE_PRIVATE );
		if( sharedPrefs != null ) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if( editor != null ) {
				String statusName = status.name();
				editor.putString( STATUSKEY, statusName );
				editor.commit();
			}
		}
	}
	
	/**
	 * Uses the current status, so every caller sets the failure status before calling; the file
	 * name and ID extras are added only when not null.
	 */
	private void broadcastError( String fileName, String playlistId ) {
		Intent intent = new Intent();
		intent.setAction( ACTION_BROADCAST_PLAYLIST_ERROR );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( DATAKEY_STATUS, status.name() );
		if( fileName != null ) {
			intent.putExtra( Audio517634_PlaylistManager.DATAKEY_FILENAME, fileName );
		}
		if( playlistId != null ) {
			intent.putExtra( Audio517634_PlaylistManager.DATAKEY_PLAYLIST_ID, playlistId );
		}
		broadcastManager.sendBroadcast( intent );
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance( this );
	}
	
	@Override
	public void onDestroy() {
		// The loader is not cancelled while SAVING, so a write in progress is left to finish.
		if( status != PlaylistStatus.SAVING ) {
			if( loader != null ) {
				if( loader.isReading() || loader.isWriting() ) {
					loader.state = LoaderState.CANCELLED;
				}
			}
		}
		if( expander != null ) {
			if( expander.isStarted() || expander.isRunning() ) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if( ACTION_LOAD.equals( action ) ) {
				setStatus( PlaylistStatus.LOADING );
				final String fileName = intent.getStringExtra( DATAKEY_FILENAME );
				// Without this extra the limit is one day; createLoadIntent sends 0 to load at any
				// age.
				final long maxAgeMillisecs = intent.getLongExtra( DATAKEY_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS );
				if( fileName == null || "".equals( fileName ) ) {
					setStatus( PlaylistStatus.ERROR_LOADING );
					broadcastError( fileName, null );
				}
				else {
					// This loadPlaylist result is kept in a local; the static field is set only
					// after the checks below.
					Playlist loadedPlaylist = loadPlaylist( fileName, maxAgeMillisecs );
					// If loading was cancelled, report it as an error
					if( cancelled
							|| ( loader != null && loader.isCancelled() )
							|| ( expander != null && expander.isCancelled() ) ) {
						setStatus( PlaylistStatus.CANCELLED_LOADING );
						broadcastError( fileName, null );
					} else {
						if( loadedPlaylist != null ) {
							if( loadedPlaylist != null ) {

								Intent broadcast = new Intent();
								broadcast.setAction( ACTION_BROADCAST_PLAYLIST_LOADED );
								broadcast.addCategory( Intent.CATEGORY_DEFAULT );
								this.loadedPlaylist = loadedPlaylist;
								broadcast.putExtra( Audio517634_PlaylistManager.DATAKEY_FILENAME, fileName );
								broadcast.putExtra( Audio517634_PlaylistManager.DATAKEY_PLAYLIST_ID, loadedPlaylist.id );

								broadcastManager.sendBroadcast( broadcast );
							}
						} else {
							// The status extra carries whatever loadPlaylist left, such as STALE
							// or NOT_FOUND, so receivers can tell why nothing loaded.
							Intent broadcast = new Intent();
							broadcast.setAction( ACTION_BROADCAST_PLAYLIST_NOT_LOADED );
							broadcast.addCategory( Intent.CATEGORY_DEFAULT );
							broadcast.putExtra( DATAKEY_STATUS, status.name() );
							broadcast.putExtra( Audio517634_PlaylistManager.DATAKEY_FILENAME, fileName );
							broadcastManager.sendBroadcast( broadcast );
						}
					}
				}
			} else if( ACTION_EXPAND.equals( action ) ) {
				setStatus( PlaylistStatus.EXPANDING );
				Playlist playlist = this.loadedPlaylist;
				if( playlist != null ) {
					String id = playlist.id;
					Resources res = null;
					// Any resource ID missing from the intent becomes 0.
					int i = intent.getIntExtra( DATAKEY_FILES_RES_ID, 0 );
					int t = intent.getIntExtra( DATAKEY_TITLES_RES_ID, 0 );
					int d = intent.getIntExtra( DATAKEY_DESCRIPTIONS_RES_ID, 0 );
					int tt = intent.getIntExtra( DATAKEY_TRACK_TYPES_RES_ID, 0 );
					String fileName = intent.getStringExtra( DATAKEY_FILENAME );
					// A null file name passes this test; savePlaylist then rejects it with
					// ERROR_SAVING.
					boolean save = ! "".equals( fileName )
							&& intent.getBooleanExtra( DATAKEY_SAVE_AFTER_EXPANDING, false );
					Playlist expandedPlaylist = null;
					final boolean cancelled_currently = this.cancelled;
					if( cancelled_currently ) {
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, playlist.id );
						return;
					} else if( playlist != null && ( res = getResources() ) != null ) {
						// The expander takes the ID and name, and the other metadata is copied
						// onto it before expand runs.
						expander = new PlaylistExpander( playlist.id, playlist.name );
						if( expander != null ) {
							String[] files = res.getStringArray( i );
							String[] titles = res.getStringArray( t );
							String[] descriptions = res.getStringArray( d );
							String[] trackTypes = res.getStringArray( tt );
							expander.description = playlist.description;
							expander.imageUri = playlist.imageUri;
							expander.author = playlist.author;
							expander.created = playlist.created;
							expandedPlaylist = expander.expand( files, titles, descriptions, trackTypes ).build();
						}
					}
					// If expanding was cancelled, report it as an error
					if( expander != null && expander.isCancelled() ) {
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, id );
					} else {
						if( expandedPlaylist != null ) {
							setStatus( PlaylistStatus.EXPANDED );
							AudioService.onPlaylistExpanded( expandedPlaylist );
							if( expandedPlaylist != null ) {
								Intent broadcast = new Intent();
								broadcast.setAction( ACTION_BROADCAST_PLAYLIST_EXPANDED );
								broadcast.addCategory( Intent.CATEGORY_DEFAULT );
								// The expanded playlist replaces the loaded one, so a later SAVE
								// writes the expanded version.
								this.loadedPlaylist = expandedPlaylist;
								broadcast.putExtra( Audio517634_PlaylistManager.DATAKEY_PLAYLIST_ID, expandedPlaylist.id );

								broadcastManager.sendBroadcast( broadcast );
							}
							// The save runs only after the EXPANDED broadcast, and its own status
							// and broadcast follow.
							if( save ) {
								savePlaylist( expandedPlaylist, fileName );
							}
						} else {
							setStatus( PlaylistStatus.ERROR_EXPANDING );
							broadcastError( null, id );
						}
					}
				} else {
				 setStatus( PlaylistStatus.ERROR_EXPANDING );
				 broadcastError( null, null );
				}
			} else if( ACTION_SAVE.equals( action ) ) {
				setStatus( PlaylistStatus.SAVING );
				// Saves whatever LOAD or EXPAND last stored, with the file name from this intent.
				savePlaylist( this.loadedPlaylist, intent.getStringExtra( DATAKEY_FILENAME ) );
			} else if( ACTION_CANCEL.equals( action ) ) {
				// Handled in onStartCommand
			}
		}
	}
	
	@Override  
	public int onStartCommand( Intent intent, int flags, int startId ) {
		if( intent != null ) {
			final String action = intent.getAction();
			if( ACTION_CANCEL.equals( action ) ) {
				cancelled = true;
				if( loader != null ) {
					loader.state = LoaderState.CANCELLED;
				}
				if( expander != null ) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand( intent, flags, startId );
	}
	
	/**
	 * Actions and extras use different prefixes, so callers must use these constants rather than
	 * build the strings themselves.
	 */
	final static String ACTION_PREFIX = "com.Selsalio.lagubersinarmahesalenar.Audio517634.PlaylistManager.";
	/* Intent extras use a prefix of their own */
	private final static String DATAKEY_PREFIX = "com.Selsalio.lagubersinarmahesalenar.PlaylistManager.";

	final static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD"; 
	final static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE"; 
	/** Expands the loaded playlist from the string-array resources whose IDs are given as extras.
	 * Optionally saves the expanded playlist afterwards.
	 */
	final static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND"; 
	final static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL"; 
	final static String ACTION_BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED"; 
	final static String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED"; 
	final static String ACTION_BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED"; 
	final static String ACTION_BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED"; 
	final static String ACTION_BROADCAST_PLAYLIST_ERROR = ACTION_PREFIX + "broadcast.ERROR"; 
	final static String DATAKEY_FILENAME = DATAKEY_PREFIX + "extra.FILENAME";
	final static String DATAKEY_FILES_RES_ID = DATAKEY_PREFIX + "extra.FILES_RES_ID";
	final static String DATAKEY_TITLES_RES_ID = DATAKEY_PREFIX + "extra.TITLES_RES_ID";
	final static String DATAKEY_DESCRIPTIONS_RES_ID = DATAKEY_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	final static String DATAKEY_TRACK_TYPES_RES_ID = DATAKEY_PREFIX + "extra.TRACK_TYPES_RES_ID";
	final static String DATAKEY_SAVE_AFTER_EXPANDING = DATAKEY_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	final static String DATAKEY_MAX_AGE_MILLISECS = DATAKEY_PREFIX + "extra.MAX_AGE_MILLISECS";
	final static String DATAKEY_STATUS = DATAKEY_PREFIX + "extra.STATUS";
	final static String DATAKEY_PLAYLIST_ID = DATAKEY_PREFIX + "extra.PLAYLIST_ID";
	private final static String NAMEPREFIX_FOR_PREFS = "com.Selsalio.lagubersinarmahesalenar.Audio517634.PlaylistManager";
	private final static String STATUSKEY = "STATUS";
	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 ms, small enough for the int multiplication before it
	 * widens to long.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000; // One day

}
