/*
 * Runs Audio517631_PlaylistManager by hand as an IntentService. send builds a LOAD, SAVE or EXPAND
 * intent with a file name and an optional maximum age, and creates a fresh manager for it. It
 * handles the intent synchronously, idles the main looper, and returns the first local broadcast
 * while keeping the rest in broadcasts. The playlist is shared through the manager's static
 * setCurrentPlaylist and getCurrentPlaylist, so a test sets it before SAVE or EXPAND and reads it
 * after LOAD. A status travels in the EXTRA_STATUS of a broadcast and can also be read back
 * through getStatus.
 */
package com.Selsalio.lagubersinarmahesalenar;

import static com.Selsalio.lagubersinarmahesalenar.Audio517631_PlaylistManager.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;

/** Audio517631_PlaylistManager driven by intents as its screen sends them. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

	/**
	 * All tests save to and load from this file in the app's private files.
	 */
	private static final String FILE = "Audio517631_playlist.json";
	/**
	 * One day in milliseconds, passed as a maximum age that a freshly saved file is within.
	 */
	private static final long DAY = 86400000L;
	private final Context context = RuntimeEnvironment.getApplication();
	private final List<Intent> broadcasts = new ArrayList<>();
	/** The next manager gets a cancel before the intent, as onStartCommand takes it while another runs. */
	private boolean cancelFirst;

	/** Hands the intent to a new manager and returns what it broadcast first. */
	private Intent send(String action, String fileName, Long maxAge) {
		// EXTRA_FILENAME is always set, even to "" or to a file that does not exist.
		Intent intent = new Intent(action, null, context, Audio517631_PlaylistManager.class).putExtra(EXTRA_FILENAME, fileName);
		if (maxAge != null) {
			intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAge.longValue());
		}
		if (action.equals(ACTION_EXPAND)) {
			// EXPAND carries the four Audio517631 array ids and asks for a save afterwards, so it
			// broadcasts EXPANDED and then SAVED.
			intent.putExtra(EXTRA_FILES_RES_ID, R.array.Audio517631_track_files).putExtra(EXTRA_TITLES_RES_ID, R.array.Audio517631_track_titles)
					.putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio517631_track_descriptions)
					.putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.Audio517631_track_types).putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);
		}
		// broadcasts is empty only before a test's first send, since every send leaves at least
		// the broadcast it returns; the receiver is therefore registered once per test.
		if (broadcasts.isEmpty()) {
			IntentFilter filter = new IntentFilter(BROADCAST_ERROR);
			for (String name : new String[] {BROADCAST_PLAYLIST_LOADED, BROADCAST_PLAYLIST_NOT_LOADED, BROADCAST_PLAYLIST_EXPANDED, BROADCAST_PLAYLIST_SAVED}) {
				filter.addAction(name);
			}
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
				@Override
				public void onReceive(Context c, Intent received) {
					broadcasts.add(received);
				}
			}, filter);
		}
		broadcasts.clear();
		IntentServiceController<Audio517631_PlaylistManager> manager = Robolectric.buildIntentService(Audio517631_PlaylistManager.class, intent).create();
		// The cancel reaches onStartCommand before handleIntent runs, as it would while the
		// manager was busy.
		if (cancelFirst) {
			manager.get().onStartCommand(new Intent(ACTION_CANCEL), 0, 1);
		}
		manager.handleIntent();
		// Delivers the broadcasts queued while the intent was handled.
		shadowOf(Looper.getMainLooper()).idle();
		// Fails with an exception when the manager broadcast nothing.
		return broadcasts.get(0);
	}

	@Test
	public void expandsTheScreensArraysSavesThemAndLoadsThemBack() {
		Playlist.PlaylistExpander skeleton = new Playlist.PlaylistExpander(context);
		// The skeleton has a key but no tracks; its playlistId is later compared with the
		// EXTRA_PLAYLIST_ID of the LOAD broadcast.
		skeleton.playlistKey = "Audio517631/playlist_956957_417767_517631";
		setCurrentPlaylist(skeleton.build());
		// The stopped service holding the skeleton takes the expanded playlist.
		ServiceController<AudioService> service = Robolectric.buildService(AudioService.class).create();
		service.get().setPlaylist(getCurrentPlaylist());
		assertEquals(BROADCAST_PLAYLIST_EXPANDED, send(ACTION_EXPAND, FILE, null).getAction());
		assertEquals(BROADCAST_PLAYLIST_SAVED, broadcasts.get(1).getAction());
		Playlist expanded = getCurrentPlaylist();
		// The service now holds the very object that the expansion produced.
		assertSame(expanded, service.get().getPlaylist());
		service.destroy();
		// Titles come from the resource arrays; item 3 is the fourth track.
		assertEquals("Remote track", expanded.getItem(3).title);
		// The modes, the index and the shuffle order are changed before SAVE, so the reload shows
		// what a save keeps.
		expanded.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		expanded.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		expanded.setCurrentIndex(2);
		expanded.shuffle();
		assertEquals(BROADCAST_PLAYLIST_SAVED, send(ACTION_SAVE, FILE, null).getAction());

		// With no current playlist, LOAD must build a new object, which assertNotSame checks.
		setCurrentPlaylist(null);
		Intent loaded = send(ACTION_LOAD, FILE, DAY);
		assertEquals(BROADCAST_PLAYLIST_LOADED, loaded.getAction());
		assertEquals(skeleton.playlistId, loaded.getStringExtra(EXTRA_PLAYLIST_ID));
		Playlist playlist = getCurrentPlaylist();
		assertNotSame(expanded, playlist);
		// Same id and same content, and the modes and current index survive the round trip.
		assertTrue(playlist.isSamePlaylist(expanded) && playlist.isSameContent(expanded));
		for (int i = 0; i < 4; i++) {
			assertEquals(expanded.getItem(i).title, playlist.getItem(i).title);
			assertEquals(expanded.getItem(i).trackType, playlist.getItem(i).trackType);
		}
		assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.shuffleMode);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
		assertEquals(2, playlist.getCurrentIndex());
	}

	@Test
	public void aMissingStaleOrBadFileIsNotLoaded() throws Exception {
		// A file that does not exist gives NOT_LOADED with NOT_FOUND.
		assertNotLoaded(PlaylistStatus.NOT_FOUND, send(ACTION_LOAD, "missing.json", DAY));

		// Loading and saving again, as the screen does, keeps the playlist's age.
		Playlist old = new Playlist.PlaylistExpander("id", "key").build();
		// The playlist is made two days old.
		old.created = System.currentTimeMillis() - 2 * DAY;
		setCurrentPlaylist(old);
		send(ACTION_SAVE, FILE, null);
		// A maximum age of 0 still loads it; after another save, a LOAD with no maximum age
		// reports it STALE, so its age came through both saves.
		assertEquals(BROADCAST_PLAYLIST_LOADED, send(ACTION_LOAD, FILE, 0L).getAction());
		send(ACTION_SAVE, FILE, null);
		assertNotLoaded(PlaylistStatus.STALE, send(ACTION_LOAD, FILE, null));

		// A truncated JSON object is written over the file.
		try (OutputStream out = context.openFileOutput(FILE, Context.MODE_PRIVATE)) {
			out.write("{\"id\":".getBytes());
		}
		assertNotLoaded(PlaylistStatus.ERROR_LOADING, send(ACTION_LOAD, FILE, DAY));
		// An empty file name gives BROADCAST_ERROR with ERROR_LOADING, not NOT_LOADED.
		Intent error = send(ACTION_LOAD, "", DAY);
		assertEquals(BROADCAST_ERROR, error.getAction());
		assertEquals(PlaylistStatus.ERROR_LOADING.name(), error.getStringExtra(EXTRA_STATUS));
	}

	@Test
	public void aCancelBeforeAnExpansionEndsItWithOneError() {
		// A current playlist is set so that only the cancel can end the expansion.
		setCurrentPlaylist(new Playlist.PlaylistExpander("id", "key").build());
		cancelFirst = true;
		Intent error = send(ACTION_EXPAND, FILE, null);
		// The cancel ends the expansion with exactly one broadcast, and the stored status matches
		// it.
		assertEquals(1, broadcasts.size());
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING.name(), error.getStringExtra(EXTRA_STATUS));
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, getStatus(RuntimeEnvironment.getApplication()));
	}

	private static void assertNotLoaded(PlaylistStatus status, Intent broadcast) {
		assertEquals(BROADCAST_PLAYLIST_NOT_LOADED, broadcast.getAction());
		assertEquals(status.name(), broadcast.getStringExtra(EXTRA_STATUS));
	}

	@Test
	public void theTenManagersAreDeclared() throws Exception {
		// getServiceInfo throws NameNotFoundException for a component the manifest does not
		// declare, which fails the test.
		for (String id : new String[] {"31", "32", "33", "34", "35", "36", "38", "39", "40", "44"}) {
			context.getPackageManager().getServiceInfo(new ComponentName(context, "com.Selsalio.lagubersinarmahesalenar.Audio5176" + id + "_PlaylistManager"), 0);
		}
	}
}
