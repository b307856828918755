/*
 * Drives Audio517632 through ScreenHarness with the same four tracks, asserting each flow a user
 * reaches. It checks the manager's LOAD, EXPAND and SAVE actions and recreation while loading, the
 * controls and an exact seek position, and the options menu's check marks after reopening. It also
 * checks the station title and status in track info, the ringtone write-settings flow with its
 * package URI, the exact share texts and an offline copy's bytes.
 */
package com.Selsalio.lagubersinarmahesalenar;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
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
import android.media.RingtoneManager;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.io.File;
import java.nio.file.Files;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/** Audio517632 driven from the start screen as a user drives it. */
@RunWith(RobolectricTestRunner.class)
public class Audio517632Test {

	@Rule
	public final ScreenHarness host = new ScreenHarness();
	private Audio517632 screen;

	@Before
	public void open() throws Exception {
		screen = host.open(Audio517632.class);
	}

	@Test
	public void opensExpandsSavesLoadsAndRefreshes() throws Exception {
		assertEquals(screen.getString(R.string.Audio517632_activity_title), screen.getTitle());
		assertEquals(4, host.list().getAdapter().getItemCount());
		assertEquals("[LOAD, EXPAND]", host.actions().toString());
		assertTrue(new File(screen.getFilesDir(), "Audio517632_playlist.json").exists());
		host.close();
		host.started.clear();
		screen = host.open(Audio517632.class);
		// A reopen loads the saved playlist and then saves it, instead of expanding.
		assertEquals("[LOAD, SAVE]", host.actions().toString());
		assertEquals("Tone B", ScreenHarness.text(host.row(1), R.id.track_row_title));
		host.menu(R.id.refresh);
		assertEquals("[EXPAND]", host.actions().toString());

		// Recreated while the manager loads: the list keeps its tracks, and leaving saves them.
		screen = host.recreate(Audio517632.class, "com.example.lagubersinarmahesalenar.Audio517632.PlaylistManager", PlaylistStatus.LOADING);
		assertEquals(4, host.list().getAdapter().getItemCount());
		host.close();
		assertEquals(4, Audio517632_PlaylistManager.getCurrentPlaylist().size());
	}

	@Test
	public void playsATappedTrackWithTheControls() throws Exception {
		host.click(host.row(1));
		AudioService audio = host.service();
		assertTrue(audio.isPlaying());
		assertEquals("Tone B", host.text(R.id.track_title));
		assertEquals("0:10", host.text(R.id.time_total));
		host.click(R.id.pause);
		assertTrue(audio.isPaused());
		host.click(R.id.play);
		assertTrue(audio.isPlaying());
		// Next from Tone B lands on the live stream, and prev returns to Tone B.
		host.click(R.id.next);
		assertEquals("Live stream", audio.getCurrentItem().title);
		host.click(R.id.prev);
		assertEquals("Tone B", audio.getCurrentItem().title);
		SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 4000, true);
		host.runServices();
		// Unlike Audio517631Test, the position must equal 4000 exactly.
		assertEquals(4000, audio.getPosition());
		assertEquals("0:04", host.text(R.id.time_current));
		host.click(R.id.stop);
		assertTrue(audio.isStopped());
	}

	@Test
	public void keepsShuffleAndRepeatAcrossRecreation() throws Exception {
		host.click(R.id.indicator_shuffle);
		shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
		host.close();
		screen = host.open(Audio517632.class);
		// A menu is built by hand and passed through onCreateOptionsMenu and onPrepareOptionsMenu,
		// so the check marks the reopened screen would show can be read.
		Menu menu = new ContextMenuBuilder(screen);
		screen.onCreateOptionsMenu(menu);
		screen.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
		host.click(host.row(0));
		assertEquals(Playlist.ShuffleMode.SHUFFLE, host.service().getShuffleMode());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.service().getRepeatMode());
		host.menu(R.id.stop);
		assertTrue(host.service().isStopped());
	}

	/** Robolectric prepares a dialog only when it creates it, so each lookup below opens the screen afresh. */
	private void lookUp(int index) throws Exception {
		host.close();
		screen = host.open(Audio517632.class);
		host.chooseFromTrackMenu(index, R.string.audio_context_menu_track_info);
	}

	@Test
	public void showsTheTrackInfoFoundOrWithoutWhatFailed() throws Exception {
		host.serve();
		host.chooseFromTrackMenu(2, R.string.audio_context_menu_track_info);
		// The station name follows the title after a blank line, as TrackInfoLookup.withStation
		// builds it, and the stream row starts with the online status from describe.
		assertEquals("Live stream\n\nBand - Song", host.dialogText(R.id.title_text));
		assertTrue(host.dialogText(R.id.shoutcast_text).startsWith("Online"));
		// Registers an artist for the remote file, which the fresh screen's lookup of track 3 must
		// show.
		ShadowMediaMetadataRetriever.addMetadata(screen.getString(R.string.remote_file_url), METADATA_KEY_ARTIST, "Band");
		lookUp(3);
		assertEquals("Band", host.dialogText(R.id.artist_text));
		// With the stream failing, this screen still opens the dialog, with the bare title and the
		// stream row hidden as showInfo hides an empty text.
		host.streamFails = true;
		lookUp(2);
		assertEquals("Live stream", host.dialogText(R.id.title_text));
		assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).getVisibility());
	}

	@Test
	public void setsATrackAsRingtoneThroughTheWriteSettingsScreen() throws Exception {
		shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Storage is granted first and writing settings denied, so only the write-settings
		// question stands between the menu choice and the ringtone.
		host.writeSettings(AppOpsManager.MODE_ERRORED);
		host.chooseFromTrackMenu(0, R.string.audio_context_menu_ringtone);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.runServices();
		Intent settings = shadowOf(screen).getNextStartedActivity();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		// The intent must carry this app's package URI, so the settings screen opens this app's
		// page.
		assertEquals("package:" + screen.getPackageName(), settings.getDataString());
		host.writeSettings(AppOpsManager.MODE_ALLOWED);
		shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
		// After RESULT_OK with writing allowed, a default ringtone must be set.
		host.runServices();
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));
	}

	@Test
	public void sharesThePlayingOrAChosenTrack() throws Exception {
		host.click(host.row(0));
		shadowOf(screen).clickMenuItem(R.id.share);
		// A tapped track shares "Listening to" and its title; the live stream also gets its stream
		// URL appended.
		assertEquals("Listening to Tone A", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
		host.chooseFromTrackMenu(2, R.string.audio_context_menu_share);
		assertEquals("Listening to Live stream " + screen.getString(R.string.stream_url),
				shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void downloadsAndDeletesTheOfflineCopyOfAnHttpTrack() throws Exception {
		String url = screen.getString(R.string.remote_file_url);
		AudioCacheService cache = host.cache.get();
		host.serve();
		host.chooseFromTrackMenu(3, R.string.audio_context_menu_download);
		assertTrue(cache.isDownloaded(url));
		File copy = new File(cache.getFilePath(url));
		// The copy on disk must match ScreenHarness.TRACK byte for byte.
		assertArrayEquals(ScreenHarness.TRACK, Files.readAllBytes(copy.toPath()));
		assertEquals("Offline copy", host.state(3));
		host.chooseFromTrackMenu(3, R.string.audio_context_menu_play_copy);
		assertEquals("Playing offline copy", host.state(3));
		// Deleting must remove the cache entry, the file and the row text.
		host.chooseFromTrackMenu(3, R.string.audio_context_menu_delete_copy);
		assertFalse(cache.isDownloaded(url));
		assertFalse(copy.exists());
		assertEquals("", host.state(3));
	}
}
