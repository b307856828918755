/*
 * Drives Audio517639 through ScreenHarness, covering each feature on this screen. These are the
 * playlist's first-run expand, later load and refresh; playback controls; shuffle and repeat kept
 * across runs; and track-info dialogs. They also cover setting a ringtone through the
 * write-settings screen, sharing, and downloading an offline copy of the HTTP track. Each test
 * gets a new harness and opens the screen in @Before, and reopening means host.close followed by
 * host.open. Track rows are 0 Tone A, 1 Tone B, 2 Live stream, 3 Remote track.
 */
package com.Selsalio.lagubersinarmahesalenar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/** Audio517639 driven from the start screen as a user drives it. */
@RunWith(RobolectricTestRunner.class)
public class Audio517639Test {

	@Rule
	public final ScreenHarness host = new ScreenHarness();
	private Audio517639 screen;

	@Before
	public void open() throws Exception {
		screen = host.open(Audio517639.class);
	}

	@Test
	public void expandsAndSavesOnTheFirstRunLoadsTheSavedFileLaterAndRefreshExpands() throws Exception {
		assertEquals(4, host.list().getAdapter().getItemCount());
		// On this screen the recorded actions are compared as a list of strings.
		assertEquals(List.of("LOAD", "EXPAND"), host.actions());
		assertTrue(screen.getFileStreamPath("Audio517639_playlist.json").exists());
		host.close();
		screen = host.open(Audio517639.class);
		assertEquals("Remote track", ScreenHarness.text(host.row(3), R.id.track_row_title));
		// After reopening, the expected sequence is SAVE, LOAD, SAVE with no EXPAND, because the
		// saved file now exists.
		assertEquals(List.of("SAVE", "LOAD", "SAVE"), host.actions());
		// Refresh from the options menu expands again even though a saved playlist exists. Only
		// EXPAND is expected, and the list still has four items.
		host.menu(R.id.refresh);
		assertEquals(List.of("EXPAND"), host.actions());
		assertEquals(4, host.list().getAdapter().getItemCount());
	}

	@Test
	public void playsATappedTrackWithTheControls() throws Exception {
		AudioService service = host.service();
		host.click(host.row(1));
		assertTrue(service.isPlaying());
		assertEquals("Tone B", host.text(R.id.track_title));
		assertEquals("0:10", host.text(R.id.time_total));
		host.click(R.id.pause);
		assertTrue(service.isPaused());
		host.click(R.id.play);
		assertTrue(service.isPlaying());
		host.click(R.id.next);
		// From Tone B at index 1, next moves to Live stream and prev returns to Tone B.
		assertEquals("Live stream", service.getTrackTitle());
		host.click(R.id.prev);
		assertEquals("Tone B", service.getTrackTitle());
		SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 5000, true);
		host.runServices();
		// The service's position goes through TimeFormat and must match the on-screen text. Both
		// read 0:05 after the 5000 ms seek.
		assertEquals("0:05", TimeFormat.format(service.getPosition()));
		assertEquals("0:05", host.text(R.id.time_current));
		// On this screen stop is reached from the options menu.
		host.menu(R.id.stop);
		assertTrue(service.isStopped());
	}

	@Test
	public void keepsShuffleAndRepeatAcrossRuns() throws Exception {
		// Repeat is set by the indicator and shuffle by a menu item. Both must survive a close and
		// reopen.
		host.click(R.id.indicator_repeat);
		shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
		host.close();
		screen = host.open(Audio517639.class);
		ImageView repeat = (ImageView) screen.findViewById(R.id.indicator_repeat);
		// Right after reopening, before any track is played, the repeat indicator's drawable must
		// come from the repeat-one icon resource.
		assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, host.service().getRepeatMode());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, host.service().getShuffleMode());
	}

	/** Robolectric prepares a managed dialog only when it makes it (a device on every show), so each lookup gets a new one. */
	private View trackInfo(int index) throws Exception {
		screen.removeDialog(2);
		host.chooseFromTrackMenu(index, R.string.audio_context_menu_track_info);
		// The decor view is returned so that ScreenHarness.text can find views inside the dialog
		// by id.
		return ShadowDialog.getLatestDialog().getWindow().getDecorView();
	}

	@Test
	public void showsTagsOrStreamInfoAndNoStreamInfoWhenTheLookupFails() throws Exception {
		host.serve();
		ShadowMediaMetadataRetriever.addMetadata(screen.getString(R.string.remote_file_url), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
		assertEquals("Band", ScreenHarness.text(trackInfo(3), R.id.artist_text));
		View dialog = trackInfo(2);
		// Here the title text holds the track title, a blank line and the current song. The
		// shoutcast text starts with the stream's status.
		assertEquals("Live stream\n\nBand - Song", ScreenHarness.text(dialog, R.id.title_text));
		assertTrue(ScreenHarness.text(dialog, R.id.shoutcast_text).startsWith("Online"));
		host.streamFails = true;
		// When the stream lookup fails, this screen still opens the dialog. It shows the bare
		// title and hides the shoutcast text.
		dialog = trackInfo(2);
		assertEquals("Live stream", ScreenHarness.text(dialog, R.id.title_text));
		assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
	}

	@Test
	public void setsARingtoneThroughTheWriteSettingsScreen() throws Exception {
		// MODE_ERRORED makes the write-settings check fail, while storage is mounted and its
		// permission granted. That leaves write settings as the only block, so confirming the
		// ringtone dialog starts ACTION_MANAGE_WRITE_SETTINGS for this package, for a result.
		host.writeSettings(AppOpsManager.MODE_ERRORED);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		host.chooseFromTrackMenu(0, R.string.audio_context_menu_ringtone);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.runServices();
		Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		assertEquals("package:" + screen.getPackageName(), settings.getDataString());
		// Write settings is allowed before RESULT_OK comes back, so the screen can finish the job
		// on return. After runServices a default ringtone URI must be set.
		host.writeSettings(AppOpsManager.MODE_ALLOWED);
		shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
		host.runServices();
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));
	}

	@Test
	public void sharesThePlayingTrackOrAChosenOne() throws Exception {
		host.click(host.row(1));
		shadowOf(screen).clickMenuItem(R.id.share);
		// The options-menu share uses the playing track, which is Tone B after tapping row 1.
		assertEquals("Listening to Tone B", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
		host.chooseFromTrackMenu(2, R.string.audio_context_menu_share);
		Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// A stream shared from the track menu has its stream URL appended after the title.
		assertEquals("Listening to Live stream " + screen.getString(R.string.stream_url), share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void downloadsAndPlaysAnOfflineCopyOfTheHttpTrackAndDeletesIt() throws Exception {
		host.serve();
		String url = screen.getString(R.string.remote_file_url);
		// Download-and-play stores the remote track at the cache's file path for its URL, byte for
		// byte as ScreenHarness.TRACK. It then plays that copy, and row 3 reads Playing offline
		// copy.
		host.chooseFromTrackMenu(3, R.string.audio_context_menu_download_and_play);
		File copy = new File(host.cache.get().getFilePath(url));
		assertArrayEquals(ScreenHarness.TRACK, Files.readAllBytes(copy.toPath()));
		assertEquals("Remote track", host.service().getTrackTitle());
		assertEquals("Playing offline copy", host.state(3));
		// Deleting the copy removes the file and the cache entry, and row 3's state text goes back
		// to empty.
		host.chooseFromTrackMenu(3, R.string.audio_context_menu_delete_copy);
		assertFalse(copy.exists());
		assertFalse(host.cache.get().isDownloaded(url));
		assertEquals("", host.state(3));
	}
}
