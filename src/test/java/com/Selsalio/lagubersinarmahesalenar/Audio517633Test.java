/*
 * Drives Audio517633 through ScreenHarness, reaching each row through row(), which scrolls the
 * list first. It checks loading, expanding and saving, the controls from Tone A to Tone B and
 * back, and shuffle and repeat kept across runs along with the repeat toast. It also checks the
 * tags found for the remote track and a failed stream URL that is not asked again. The ringtone
 * flow here needs a storage permission request after write settings, and sharing and offline
 * copies are checked last.
 */
package com.Selsalio.lagubersinarmahesalenar;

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
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.provider.Settings;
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
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

/** Audio517633 driven from the start screen as a user drives it. */
@RunWith(RobolectricTestRunner.class)
public class Audio517633Test {

	@Rule
	public final ScreenHarness host = new ScreenHarness();
	private Audio517633 screen;

	@Before
	public void open() throws Exception {
		screen = host.open(Audio517633.class);
	}

	/**
	 * Scrolls to the row and runs the main looper so the RecyclerView lays the row out before
	 * host.row looks it up.
	 */
	private View row(int index) {
		host.list().scrollToPosition(index);
		ShadowLooper.idleMainLooper();
		return host.row(index);
	}

	@Test
	public void expandsAndSavesThePlaylistThenLoadsItAndRefreshes() throws Exception {
		assertEquals(4, host.list().getAdapter().getItemCount());
		assertEquals("[LOAD, EXPAND]", host.actions().toString());
		assertTrue(new File(screen.getFilesDir(), "Audio517633_playlist.json").exists());
		host.close();
		host.started.clear();
		screen = host.open(Audio517633.class);
		// A reopen loads the saved playlist and then saves it.
		assertEquals("[LOAD, SAVE]", host.actions().toString());
		assertEquals(4, host.list().getAdapter().getItemCount());
		host.menu(R.id.refresh);
		assertEquals("[EXPAND]", host.actions().toString());
	}

	@Test
	public void playsATappedTrackWithTheControls() throws Exception {
		host.click(row(0));
		assertTrue(host.service().isPlaying());
		assertEquals("Tone A", host.text(R.id.track_title));
		assertEquals("0:10", host.text(R.id.time_total));
		host.click(R.id.pause);
		assertTrue(host.service().isPaused());
		host.click(R.id.play);
		assertTrue(host.service().isPlaying());
		// Next from Tone A plays Tone B, and prev returns to Tone A.
		host.click(R.id.next);
		assertEquals("Tone B", host.text(R.id.track_title));
		host.click(R.id.prev);
		assertEquals("Tone A", host.text(R.id.track_title));
		SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 4000, true);
		host.runServices();
		assertEquals(4000, host.service().getPosition());
		assertEquals("0:04", host.text(R.id.time_current));
		host.click(R.id.stop);
		assertTrue(host.service().isStopped());
	}

	@Test
	public void keepsShuffleAndRepeatAcrossRuns() throws Exception {
		host.click(R.id.indicator_shuffle);
		// One tap on the repeat indicator must give the "repeating current song" toast; the menu
		// then sets all tracks, which must survive closing and reopening.
		host.click(R.id.indicator_repeat);
		assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
		host.close();
		screen = host.open(Audio517633.class);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, host.service().getShuffleMode());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.service().getRepeatMode());
		host.click(row(1));
		host.menu(R.id.stop);
		assertTrue(host.service().isStopped());
	}

	@Test
	public void showsTheTagsTheLookupFound() throws Exception {
		// The remote file's artist is registered, so the dialog must show "Remote track" with
		// artist "Artist".
		ShadowMediaMetadataRetriever.addMetadata(screen.getString(R.string.remote_file_url),
				MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
		host.chooseFromTrackMenu(row(3), R.string.audio_context_menu_track_info);
		assertEquals("Remote track", host.dialogText(R.id.title_text));
		assertEquals("Artist", host.dialogText(R.id.artist_text));
	}

	@Test
	public void aFailedStreamLookupShowsAnErrorToastAndIsNotAskedAgain() throws Exception {
		host.serve();
		host.streamFails = true;
		// The failed lookup must end in the error toast.
		host.chooseFromTrackMenu(row(2), R.string.audio_context_menu_track_info);
		assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
		host.streamFails = false;
		// With the stream working again, the dialog shows the bare title and no stream row, since
		// the failed URL is kept as bad and TrackInfoLookup.start then posts none instead of
		// asking again.
		host.chooseFromTrackMenu(row(2), R.string.audio_context_menu_track_info);
		assertEquals("Live stream", host.dialogText(R.id.title_text));
		assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).getVisibility());
	}

	@Test
	public void setsARingtoneThroughTheWriteSettingsPermission() throws Exception {
		host.writeSettings(AppOpsManager.MODE_ERRORED);
		host.chooseFromTrackMenu(row(0), R.string.audio_context_menu_ringtone);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the work the positive button posted before the started activity is read.
		ShadowLooper.idleMainLooper();
		Intent settings = shadowOf(screen).getNextStartedActivity();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		host.writeSettings(AppOpsManager.MODE_ALLOWED);
		shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
		// Once writing settings is allowed, this screen must still request a runtime permission;
		// the grant comes through onRequestPermissionsResult with request code 1 and
		// WRITE_EXTERNAL_STORAGE granted.
		assertNotNull(shadowOf(screen).getLastRequestedPermission());
		shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		screen.onRequestPermissionsResult(1, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
				new int[] { PackageManager.PERMISSION_GRANTED });
		host.runServices();
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));
	}

	@Test
	public void sharesAChosenOrThePlayingTrack() throws Exception {
		// Sharing row 1 names Tone B; after row 2 is tapped, the options share names the live
		// stream and appends its URL.
		host.chooseFromTrackMenu(row(1), R.string.audio_context_menu_share);
		assertEquals("Listening to Tone B", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
		host.click(row(2));
		shadowOf(screen).clickMenuItem(R.id.share);
		assertEquals("Listening to Live stream " + screen.getString(R.string.stream_url),
				shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void downloadsAndDeletesTheOfflineCopyOfAnHttpTrack() throws Exception {
		String url = screen.getString(R.string.remote_file_url);
		host.serve();
		// Downloading track 3 must mark it downloaded and show "Offline copy" in its row.
		host.chooseFromTrackMenu(row(3), R.string.audio_context_menu_download);
		assertTrue(host.cache.get().isDownloaded(url));
		assertEquals("Offline copy", host.state(3));
		host.chooseFromTrackMenu(row(3), R.string.audio_context_menu_play_copy);
		assertEquals("Playing offline copy", host.state(3));
		// Deleting must clear the cache entry, the file at the cache's path and the row text.
		host.chooseFromTrackMenu(row(3), R.string.audio_context_menu_delete_copy);
		assertFalse(host.cache.get().isDownloaded(url));
		assertFalse(new File(host.cache.get().getFilePath(url)).exists());
		assertEquals("", host.state(3));
	}
}
