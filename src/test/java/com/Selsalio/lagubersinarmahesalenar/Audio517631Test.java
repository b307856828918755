/*
 * Drives Audio517631 through ScreenHarness as a user would, asserting what the screen and its
 * playback service show for four tracks: Tone A, Tone B, a live stream and an http file. The tests
 * cover leaving by Up, how the playlist manager loads, expands and saves, the playback controls
 * and seek bar, shuffle and repeat kept across reopening, track info, the notification-sound
 * permission flow, sharing and offline copies. Each test starts from the screen opened in open.
 */
package com.Selsalio.lagubersinarmahesalenar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.provider.Settings;
import android.widget.SeekBar;
import java.io.File;
import java.util.HashMap;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Audio517631 driven from the start screen as a user drives it. */
@RunWith(RobolectricTestRunner.class)
public class Audio517631Test {

	@Rule
	public final ScreenHarness host = new ScreenHarness();
	private Audio517631 screen;

	@Before
	public void open() throws Exception {
		screen = host.open(Audio517631.class);
	}

	@Test
	public void opensFromTheStartScreenAndUpGoesBack() {
		assertEquals(screen.getString(R.string.Audio517631_activity_title), screen.getTitle());
		assertEquals(4, host.list().getAdapter().getItemCount());
		// The home button must start Activity000 and finish this screen.
		shadowOf(screen).clickMenuItem(android.R.id.home);
		Intent up = shadowOf(screen).getNextStartedActivity();
		assertEquals(Activity000.class.getName(), up.getComponent().getClassName());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void firstOpenExpandsAndSavesLaterOpensLoadAndRefreshExpandsAgain() throws Exception {
		// A first open has no saved playlist, so a load is followed by an expand, and the result
		// is saved to Audio517631_playlist.json.
		assertEquals("[LOAD, EXPAND]", host.actions().toString());
		assertEquals(PlaylistStatus.SAVED, Audio517631_PlaylistManager.getStatus(screen));
		assertTrue(screen.getFileStreamPath("Audio517631_playlist.json").exists());
		host.close();
		host.started.clear();
		screen = host.open(Audio517631.class);
		// A reopen starts with a load of the saved file; only that first action is checked.
		assertEquals("LOAD", host.actions().get(0));
		assertEquals(4, host.list().getAdapter().getItemCount());
		// Refresh expects an expand alone, with no load.
		host.menu(R.id.refresh);
		assertEquals("[EXPAND]", host.actions().toString());
	}

	@Test
	public void playsATappedTrackWithTheControls() throws Exception {
		host.click(host.row(1));
		assertTrue(host.service().isPlaying());
		assertEquals("Tone B", host.text(R.id.track_title));
		assertEquals("0:10", host.text(R.id.time_total));
		host.click(R.id.pause);
		assertTrue(host.service().isPaused());
		host.click(R.id.play);
		assertTrue(host.service().isPlaying());
		SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		// The seek bar's listener is called as a user drag (fromUser true) to 4000 ms; the service
		// must get there, shown as "0:04".
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 4000, true);
		host.runServices();
		assertTrue(host.service().getPosition() >= 4000);
		assertEquals("0:04", host.text(R.id.time_current));
		// Next from Tone B at index 1 reaches the live stream at index 2.
		host.click(R.id.next);
		assertEquals("Live stream", host.service().getCurrentItem().title);
		// Two prev steps, a plain view click and one through the harness, lead from index 2 back
		// to Tone A at index 0.
		screen.findViewById(R.id.prev).performClick();
		host.click(R.id.prev);
		assertEquals("Tone A", host.text(R.id.track_title));
		host.click(R.id.stop);
		assertTrue(host.service().isStopped());
	}

	@Test
	public void shuffleAndRepeatFromTheMenuAndIndicatorsAreKept() throws Exception {
		// Shuffle is set from its indicator and repeat-all from the menu; the service must have
		// both after the screen is reopened and a track tapped.
		screen.findViewById(R.id.indicator_shuffle).performClick();
		shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
		host.close();
		screen = host.open(Audio517631.class);
		host.click(host.row(0));
		assertEquals(Playlist.ShuffleMode.SHUFFLE, host.service().getShuffleMode());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.service().getRepeatMode());
		// Tapping the repeat indicator while all tracks repeat turns repeat off.
		screen.findViewById(R.id.indicator_repeat).performClick();
		assertEquals(Playlist.RepeatMode.OFF, host.service().getRepeatMode());
		host.menu(R.id.stop);
		assertTrue(host.service().isStopped());
	}

	@Test
	public void trackInfoShowsTheTagsOrTheErrorToast() throws Exception {
		host.serve();
		String remote = screen.getString(R.string.remote_file_url);
		// The remote file's artist is registered with the shadow retriever, so the lookup for
		// track 3 fills the artist row.
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(remote, new HashMap<String, String>()),
				MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
		host.chooseFromTrackMenu(3, R.string.audio_context_menu_track_info);
		assertEquals("The Band", host.dialogText(R.id.artist_text));

		// With the stream failing, track info for the live stream ends in the error toast instead
		// of a dialog.
		host.streamFails = true;
		host.chooseFromTrackMenu(2, R.string.audio_context_menu_track_info);
		assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());

		// Recreated in a new process while an asset's tags are read and the playlist is expanded again:
		// the lookup goes on.
		ShadowPausedAsyncTask.overrideExecutor(task -> { });
		host.chooseFromTrackMenu(0, R.string.audio_context_menu_track_info);
		// With the current playlist cleared, the recreated screen finds none in memory while the
		// manager reports EXPANDING; the progress dialog must still be showing.
		Audio517631_PlaylistManager.setCurrentPlaylist(null);
		screen = host.recreate(Audio517631.class, "com.example.lagubersinarmahesalenar.Audio517631.PlaylistManager", PlaylistStatus.EXPANDING);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void setsANotificationSoundThroughThePermissionFlow() throws Exception {
		// MODE_ERRORED denies writing settings, so choosing the notification sound first asks, and
		// its positive button opens ACTION_MANAGE_WRITE_SETTINGS for a result.
		host.writeSettings(AppOpsManager.MODE_ERRORED);
		host.chooseFromTrackMenu(0, R.string.audio_context_menu_notification_sound);
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.runServices();
		Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		// With the app op allowed, storage granted and the settings screen returning RESULT_OK, a
		// default notification sound must be set.
		host.writeSettings(AppOpsManager.MODE_ALLOWED);
		shadowOf(screen.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		shadowOf(screen).receiveResult(settings, android.app.Activity.RESULT_OK, null);
		host.runServices();
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION));
	}

	@Test
	public void sharesThePlayingOrAChosenTrack() throws Exception {
		// Sharing from row 1's menu names Tone B; after row 0 is tapped, the options share names
		// the playing Tone A.
		host.chooseFromTrackMenu(1, R.string.audio_context_menu_share);
		Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Tone B"));
		host.click(host.row(0));
		shadowOf(screen).clickMenuItem(R.id.share);
		assertTrue(shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT).contains("Tone A"));
	}

	@Test
	public void downloadsAnHttpTrackAndDeletesTheCopy() throws Exception {
		host.serve();
		String remote = screen.getString(R.string.remote_file_url);
		// Downloading the http track must leave a file at the cache's path and the row text
		// "Offline copy".
		host.chooseFromTrackMenu(3, R.string.audio_context_menu_download);
		AudioCacheService cache = host.cache.get();
		assertTrue(cache.isDownloaded(remote));
		File copy = new File(cache.getFilePath(remote));
		assertTrue(copy.exists());
		assertEquals("Offline copy", host.state(3));
		// Playing the copy must change the row text to "Playing offline copy"; deleting must
		// remove the file, the cache entry and the row text.
		host.chooseFromTrackMenu(3, R.string.audio_context_menu_play_copy);
		assertEquals("Playing offline copy", host.state(3));
		host.chooseFromTrackMenu(3, R.string.audio_context_menu_delete_copy);
		assertFalse(copy.exists());
		assertFalse(cache.isDownloaded(remote));
		assertEquals("", host.state(3));
	}
}
