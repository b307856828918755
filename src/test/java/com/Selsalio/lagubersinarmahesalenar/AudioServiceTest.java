/*
 * Drives AudioService through its binder and start intents, with ShadowMediaPlayer standing in for
 * playback. Every source prepares with a 10000 ms duration, so idling the main looper by 10001 ms
 * completes a track. The service is bound with ACTION_START and given the Audio517631 playlist
 * built from its four resource arrays. Each command goes through send, which idles the looper
 * afterwards so that the state changes have been broadcast. A receiver collects STATE_CHANGED,
 * ERROR and POSITION_CHANGED broadcasts in order, and lastState reads the newest state string from
 * them.
 */
package com.Selsalio.lagubersinarmahesalenar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** AudioService driven through its binder and intents as a screen does; every track lasts 10 s (the host's part). */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

	private final Application context = RuntimeEnvironment.getApplication();
	private final List<Intent> broadcasts = new ArrayList<>();
	private ServiceController<AudioService> controller;
	private AudioService service;
	private Playlist playlist;

	@Before
	public void bindWithTheFirstScreensPlaylist() {
		// 10000 ms is the length that the position, completion and repeat checks below are timed
		// against.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
		IntentFilter filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
		filter.addAction(AudioService.BROADCAST_ERROR);
		filter.addAction(AudioService.BROADCAST_POSITION_CHANGED);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);
		controller = Robolectric.buildService(AudioService.class).create();
		// The instance is taken from the binder's serviceRef, the same object the controller
		// created.
		service = (AudioService) ((ServiceBinder<?>) controller.get().onBind(new Intent(AudioService.ACTION_START))).serviceRef.get();
		// Tracks 0 to 3 come from these arrays; the tests index up to 3.
		playlist = new Playlist.PlaylistExpander(context).withTracks(context, R.array.Audio517631_track_files,
				R.array.Audio517631_track_titles, R.array.Audio517631_track_descriptions, R.array.Audio517631_track_types).build();
		service.setPlaylist(playlist);
	}

	private void send(String action, int index) {
		Intent intent = new Intent(action, null, context, AudioService.class);
		// A negative index sends no EXTRA_TRACK_INDEX, so PLAY resumes the current track instead
		// of choosing one.
		if (index >= 0) {
			intent.putExtra(AudioService.EXTRA_TRACK_INDEX, index);
		}
		controller.withIntent(intent).startCommand(0, 1);
		ShadowLooper.idleMainLooper();
	}

	private String lastState() {
		// Gives null when no state broadcast has arrived; the last STATE_CHANGED wins over earlier
		// ones.
		String state = null;
		for (Intent intent : broadcasts) {
			if (AudioService.BROADCAST_STATE_CHANGED.equals(intent.getAction())) {
				state = intent.getStringExtra(AudioService.EXTRA_STATE);
			}
		}
		return state;
	}

	@Test
	public void playsPausesResumesSeeksSkipsAndStops() {
		// PLAY with index 1 selects that item, takes its duration from the provider and posts a
		// foreground notification.
		send(service.getPlayAction(), 1);
		assertEquals("Playing", lastState());
		assertEquals(playlist.getItem(1), service.getCurrentItem());
		assertEquals(10000, service.getDuration());
		assertNotNull(shadowOf(service).getLastForegroundNotification());

		// 3 s playing, then 3 s paused: a position from 3000 up to 4000 ms shows that the paused
		// time is not counted.
		ShadowLooper.idleMainLooper(3000, TimeUnit.MILLISECONDS);
		send(service.getPauseAction(), -1);
		assertEquals("Paused", lastState());
		ShadowLooper.idleMainLooper(3000, TimeUnit.MILLISECONDS);
		send(service.getPlayAction(), -1);
		assertEquals("Playing", lastState());
		assertTrue(service.getPosition() >= 3000 && service.getPosition() < 4000);

		service.seekTo(7000);
		ShadowLooper.idleMainLooper();
		// The seek is reported in the newest broadcast, through EXTRA_SEEK_POSITION.
		assertEquals(7000, broadcasts.get(broadcasts.size() - 1).getIntExtra(AudioService.EXTRA_SEEK_POSITION, 0));
		// NEXT moves from 1 to 2, and two PREVs go back to 0.
		send(service.getNextAction(), -1);
		assertEquals(2, playlist.getCurrentIndex());
		send(service.getPrevAction(), -1);
		send(service.getPrevAction(), -1);
		assertEquals(playlist.getItem(0), service.getCurrentItem());

		// STOP broadcasts Stopped and leaves the foreground.
		send(service.getStopAction(), -1);
		assertEquals("Stopped", lastState());
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void completionGoesOnByTheRepeatAndShuffleModes() {
		// With ONE_TRACK, completing track 3 starts track 3 again.
		playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		send(service.getPlayAction(), 3);
		ShadowLooper.idleMainLooper(10001, TimeUnit.MILLISECONDS);
		assertEquals(3, playlist.getCurrentIndex());
		assertEquals("Playing", lastState());

		// With ALL_TRACKS, completing the last track wraps to item 0.
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		ShadowLooper.idleMainLooper(10001, TimeUnit.MILLISECONDS);
		assertEquals(playlist.getItem(0), service.getCurrentItem());

		// shuffle() runs after SHUFFLE is set; with repeat OFF, four completions play four
		// different items and then stop.
		playlist.repeatMode = Playlist.RepeatMode.OFF;
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		playlist.shuffle();
		List<AudioItem> played = new ArrayList<>();
		for (int i = 0; i < 4; i++) {
			played.add(service.getCurrentItem());
			ShadowLooper.idleMainLooper(10001, TimeUnit.MILLISECONDS);
		}
		assertEquals(4, new java.util.HashSet<>(played).size());
		assertEquals("Stopped", lastState());
	}

	@Test
	public void aTrackThatFailsToPrepareGivesTheErrorBroadcast() {
		// Preparing track 2's URL throws, so PLAY ends in Stopped and the newest broadcast carries
		// the exception's message.
		ShadowMediaPlayer.addException(DataSource.toDataSource(playlist.getUrl(2)), new IOException("no stream"));
		send(service.getPlayAction(), 2);
		assertEquals("Stopped", lastState());
		assertEquals("no stream", broadcasts.get(broadcasts.size() - 1).getStringExtra(AudioService.EXTRA_ERROR_MESSAGE));
	}
}
