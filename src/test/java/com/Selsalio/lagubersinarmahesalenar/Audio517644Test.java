/*
 * Drives Audio517644 through ScreenHarness from its title and first-run playlist handling to
 * playback, shuffle and repeat, track info, alarm sound, sharing and offline copies. Playlist
 * state is checked through the recorded actions and through
 * Audio517644_PlaylistManager.readStatus. Here seeks and the paused-time blink are advanced by
 * idling the main looper rather than only through runServices. Each test opens the screen in
 * @Before. Track rows are 0 Tone A, 1 Tone B, 2 Live stream, 3 Remote track.
 */
package com.Selsalio.lagubersinarmahesalenar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.SeekBar;
import java.io.File;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Audio517644 driven from the start screen as a user drives it. */
@RunWith(RobolectricTestRunner.class)
public class Audio517644Test {

	@Rule
	public final ScreenHarness host = new ScreenHarness();
	private Audio517644 screen;

	@Before
	public void open() throws Exception {
		screen = host.open(Audio517644.class);
	}

	@Test
	public void firstOpenExpandsAndSavesLaterOpensLoadAndRefreshExpandsAgain() throws Exception {
		// The activity title must come from the Audio517644_activity_title string.
		assertEquals(screen.getString(R.string.Audio517644_activity_title), screen.getTitle());
		assertEquals("[LOAD, EXPAND]", host.actions().toString());
		// After the first run the manager must report the playlist status as SAVED.
		assertEquals(PlaylistStatus.SAVED, Audio517644_PlaylistManager.readStatus(screen));
		host.close();
		host.started.clear();
		screen = host.open(Audio517644.class);
		// The second open is expected to load and then save, with no EXPAND, and keep the four
		// rows.
		assertEquals("[LOAD, SAVE]", host.actions().toString());
		assertEquals(4, host.list().getAdapter().getItemCount());
		host.menu(R.id.refresh);
		assertEquals("[EXPAND]", host.actions().toString());
	}

	@Test
	public void playsATappedTrackWithTheControlsAndBlinksTheTimeWhilePaused() throws Exception {
		host.click(host.row(1));
		assertTrue(host.service().isPlaying());
		assertEquals("Tone B", host.text(R.id.track_title));
		assertEquals("0:10", host.text(R.id.time_total));
		host.click(R.id.pause);
		assertTrue(host.service().isPaused());
		// While paused the current time blinks. After 500 ms of idling it is in its hidden phase,
		// so time_current is INVISIBLE.
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
		host.click(R.id.play);
		assertTrue(host.service().isPlaying());
		// Resuming makes the time visible again straight away.
		assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());
		SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 4000, true);
		// Idling the main looper applies the seek: the position becomes 4000 ms, shown as 0:04.
		ShadowLooper.idleMainLooper();
		assertEquals(4000, host.service().getPosition());
		assertEquals("0:04", host.text(R.id.time_current));
		host.click(R.id.next);
		assertEquals("Live stream", host.text(R.id.track_title));
		host.click(R.id.prev);
		// getCurrentItem exposes the playing AudioItem, whose title field is read directly.
		assertEquals("Tone B", host.service().getCurrentItem().title);
	}

	@Test
	public void shuffleAndRepeatFromTheMenuAndIndicatorsAreKept() throws Exception {
		// Shuffle is set by its indicator and repeat by the ALL_TRACKS menu item. Both are checked
		// in the new run once row 0 is playing.
		host.click(R.id.indicator_shuffle);
		shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
		host.close();
		screen = host.open(Audio517644.class);
		host.click(host.row(0));
		assertEquals(Playlist.ShuffleMode.SHUFFLE, host.service().getShuffleMode());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.service().getRepeatMode());
		// One indicator tap moves repeat from ALL_TRACKS to OFF.
		host.click(R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.OFF, host.service().getRepeatMode());
		host.menu(R.id.stop);
		assertTrue(host.service().isStopped());
	}

	@Test
	public void trackInfoShowsTheTagsOrTheErrorToast() throws Exception {
		host.serve();
		String remote = screen.getString(R.string.remote_file_url);
		// The remote metadata is keyed by the URL together with an empty header map. The screen's
		// lookup of row 3 must match that key to get The Band.
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(remote, new HashMap<String, String>()),
				MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
		host.chooseFromTrackMenu(3, R.string.audio_context_menu_track_info);
		assertEquals("The Band", host.dialogText(R.id.artist_text));

		host.streamFails = true;
		host.chooseFromTrackMenu(2, R.string.audio_context_menu_track_info);
		// A failing stream lookup on this screen shows the error toast and keeps the stream URL in
		// lastBadHtml.
		assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
		assertEquals(screen.getString(R.string.stream_url), screen.lastBadHtml);
	}

	@Test
	public void setsAnAlarmSoundThroughThePermissionFlow() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Only write settings blocks the alarm at first. The storage permission is granted after
		// the settings screen starts and before RESULT_OK returns, so the alarm is set on return.
		host.writeSettings(AppOpsManager.MODE_ERRORED);
		host.chooseFromTrackMenu(0, R.string.audio_context_menu_alarm_sound);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		Intent settings = shadowOf(screen).getNextStartedActivity();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		host.writeSettings(AppOpsManager.MODE_ALLOWED);
		shadowOf(screen.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		shadowOf(screen).receiveResult(settings, android.app.Activity.RESULT_OK, null);
		host.runServices();
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM));
	}

	@Test
	public void sharesAChosenOrThePlayingTrack() throws Exception {
		host.chooseFromTrackMenu(1, R.string.audio_context_menu_share);
		Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// A track chosen from the menu is shared as the listening_to string with its title, here
		// Tone B.
		assertEquals(screen.getString(R.string.listening_to, "Tone B"), share.getStringExtra(Intent.EXTRA_TEXT));
		host.click(host.row(2));
		shadowOf(screen).clickMenuItem(R.id.share);
		// Sharing the playing stream adds a space and the stream URL after the listening_to text.
		assertEquals(screen.getString(R.string.listening_to, "Live stream") + " " + screen.getString(R.string.stream_url),
				shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void downloadsAnHttpTrackAndDeletesTheCopy() throws Exception {
		host.serve();
		String remote = screen.getString(R.string.remote_file_url);
		// A plain download stores the copy and registers it with the cache, so isDownloaded and
		// the file both hold until the copy is deleted.
		host.chooseFromTrackMenu(3, R.string.audio_context_menu_download);
		AudioCacheService cache = host.cache.get();
		assertTrue(cache.isDownloaded(remote));
		File copy = new File(cache.getFilePath(remote));
		assertTrue(copy.exists());
		assertEquals("Offline copy", host.state(3));
		host.chooseFromTrackMenu(3, R.string.audio_context_menu_play_copy);
		assertEquals("Playing offline copy", host.state(3));
		host.chooseFromTrackMenu(3, R.string.audio_context_menu_delete_copy);
		assertFalse(copy.exists());
		assertFalse(cache.isDownloaded(remote));
		assertEquals("", host.state(3));
	}
}
