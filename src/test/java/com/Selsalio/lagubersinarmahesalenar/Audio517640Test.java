/*
 * Drives Audio517640 through ScreenHarness. The tests cover first-run expand and later load and
 * refresh, playback controls, shuffle and repeat kept across runs, and track info for an asset, a
 * stream and a failing stream. They also cover setting an alarm sound once write settings is
 * allowed, sharing, and the download, play and delete cycle of an offline copy. Each test opens
 * the screen in @Before, and reopen replaces screen with the newly opened instance. Track rows are
 * 0 Tone A, 1 Tone B, 2 Live stream, 3 Remote track.
 */
package com.Selsalio.lagubersinarmahesalenar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.SeekBar;
import java.io.File;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Audio517640 driven from the start screen as a user drives it. */
@RunWith(RobolectricTestRunner.class)
public class Audio517640Test {

	@Rule
	public final ScreenHarness host = new ScreenHarness();
	private Audio517640 screen;

	@Before
	public void open() throws Exception {
		screen = host.open(Audio517640.class);
	}

	private void reopen() throws Exception {
		// screen must be replaced with the new instance, because later lookups and
		// getNextStartedActivity calls act on the screen now open.
		host.close();
		screen = host.open(Audio517640.class);
	}

	@Test
	public void expandsAndSavesOnFirstRunLoadsLaterAndRefreshExpandsAgain() throws Exception {
		assertEquals("[LOAD, EXPAND]", host.actions().toString());
		assertTrue(new File(screen.getFilesDir(), "Audio517640_playlist.json").exists());
		assertEquals(4, host.list().getAdapter().getItemCount());
		reopen();
		// The reopened screen loads the saved file, so EXPAND must not appear. Only its absence is
		// checked, not the exact action sequence.
		assertFalse(host.actions().contains("EXPAND"));
		assertEquals(4, host.list().getAdapter().getItemCount());
		host.menu(R.id.refresh);
		// Refresh expands again, and EXPAND is the only action expected.
		assertEquals("[EXPAND]", host.actions().toString());
	}

	@Test
	public void playsATappedTrackWithTheControls() throws Exception {
		host.click(host.row(1));
		AudioService audio = host.service();
		assertTrue(audio.isPlaying());
		assertEquals("Tone B", host.text(R.id.track_title));
		assertEquals("0:10", host.text(R.id.time_total));
		SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 5000, true);
		host.runServices();
		// The seek is checked at the service first, where the position is 5000 ms, and then on
		// screen as 0:05.
		assertEquals(5000, audio.getPosition());
		assertEquals("0:05", host.text(R.id.time_current));
		host.click(R.id.pause);
		assertTrue(audio.isPaused());
		host.click(R.id.play);
		assertTrue(audio.isPlaying());
		host.click(R.id.next);
		assertEquals("Live stream", host.text(R.id.track_title));
		host.click(R.id.prev);
		assertEquals("Tone B", audio.getTrackTitle());
		host.click(R.id.stop);
		assertTrue(audio.isStopped());
	}

	@Test
	public void shuffleAndRepeatAreKeptAcrossRuns() throws Exception {
		// Shuffle is turned on from the menu and repeat from the indicator. The
		// repeating_current_song toast confirms that a single tap gives ONE_TRACK.
		host.menu(R.id.shuffle_mode_on);
		host.click(R.id.indicator_repeat);
		assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		reopen();
		// In the new run both modes are read from the service only after row 0 starts playing.
		host.click(host.row(0));
		assertEquals(Playlist.ShuffleMode.SHUFFLE, host.service().getShuffleMode());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, host.service().getRepeatMode());
		host.menu(R.id.stop);
		assertTrue(host.service().isStopped());
	}

	@Test
	public void trackInfoShowsTheTagsOfAnAsset() throws Exception {
		// Asset tracks reach the retriever by file descriptor. Mapping every descriptor to the key
		// asset lets the metadata registered under that key be found for row 0.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"),
				MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
		host.chooseFromTrackMenu(0, R.string.audio_context_menu_track_info);
		assertEquals("Tone Maker", host.dialogText(R.id.artist_text));
	}

	@Test
	public void trackInfoShowsTheStationOfAStream() throws Exception {
		host.serve();
		host.chooseFromTrackMenu(2, R.string.audio_context_menu_track_info);
		assertEquals("Live stream\n\nTest FM", host.dialogText(R.id.title_text));
		// The station status is laid out line by line: state, listeners with the unique count in
		// brackets, peak, maximum and bitrate. For example, 12 listeners with 9 unique reads
		// Listeners: 12 (9 unique).
		assertEquals("Online\nListeners: 12 (9 unique)\nPeak listeners: 40\nMax listeners: 100\nBitrate: 128 kbps",
				host.dialogText(R.id.shoutcast_text));
	}

	@Test
	public void trackInfoOfAStreamThatFailsShowsTheTitleAlone() throws Exception {
		host.serve();
		host.streamFails = true;
		host.chooseFromTrackMenu(2, R.string.audio_context_menu_track_info);
		assertEquals("Live stream", host.dialogText(R.id.title_text));
		assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).getVisibility());
		// After a failed stream lookup the screen keeps the stream URL in lastBadHtml.
		assertEquals(screen.getString(R.string.stream_url), screen.lastBadHtml);
	}

	@Test
	public void setsAnAlarmSoundThroughTheWriteSettingsPermission() throws Exception {
		host.writeSettings(AppOpsManager.MODE_ERRORED);
		shadowOf(screen.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
		host.chooseFromTrackMenu(0, R.string.audio_context_menu_alarm_sound);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.runServices();
		// Here the settings screen is read as a plain started activity, and only its package data
		// is checked.
		Intent settings = shadowOf(screen).getNextStartedActivity();
		assertEquals("package:" + screen.getPackageName(), settings.getDataString());
		host.writeSettings(AppOpsManager.MODE_ALLOWED);
		shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
		host.runServices();
		// Once write settings is allowed and the result returns, the alarm sound must be this
		// exact media content URI.
		assertEquals("content://media/external/audio/media/1",
				String.valueOf(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM)));
	}

	@Test
	public void sharesThePlayingTrackOrAChosenOne() throws Exception {
		host.click(host.row(1));
		host.menu(R.id.share);
		assertEquals("Listening to Tone B", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
		host.chooseFromTrackMenu(2, R.string.audio_context_menu_share);
		assertEquals("Listening to Live stream " + screen.getString(R.string.stream_url),
				shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void downloadsAndDeletesTheOfflineCopyOfAnHttpTrack() throws Exception {
		host.serve();
		String url = screen.getString(R.string.remote_file_url);
		// A plain download only stores the copy, so the row reads Offline copy. It reads Playing
		// offline copy only after play_copy is chosen.
		host.chooseFromTrackMenu(3, R.string.audio_context_menu_download);
		File copy = new File(host.cache.get().getFilePath(url));
		assertTrue(copy.exists());
		assertEquals("Offline copy", host.state(3));
		host.chooseFromTrackMenu(3, R.string.audio_context_menu_play_copy);
		assertEquals("Playing offline copy", host.state(3));
		host.chooseFromTrackMenu(3, R.string.audio_context_menu_delete_copy);
		assertFalse(copy.exists());
		assertFalse(host.cache.get().isDownloaded(url));
		assertEquals("", host.state(3));
	}
}
