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
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.File;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

/** Audio517633 driven from the start screen as a user drives it. */
@RunWith(RobolectricTestRunner.class)
public class Audio517633Test {

	private ScreenHarness host;
	private Audio517633 screen;

	@Before
	public void open() throws Exception {
		host = new ScreenHarness();
		screen = host.open(Audio517633.class);
	}

	@After
	public void stop() throws Exception {
		host.stop();
	}

	private View row(int index) {
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		list.scrollToPosition(index);
		ShadowLooper.idleMainLooper();
		return list.findViewHolderForAdapterPosition(index).itemView;
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private void click(int id) throws Exception {
		screen.findViewById(id).performClick();
		host.runServices();
	}

	private boolean sent(String action) {
		for (Intent intent : host.started) {
			if (action.equals(intent.getAction())) {
				return true;
			}
		}
		return false;
	}

	private String dialogText(int id) {
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
	}

	@Test
	public void expandsAndSavesThePlaylistThenLoadsItAndRefreshes() throws Exception {
		assertEquals(4, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
		assertTrue(sent(Audio517633_PlaylistManager.ACTION_EXPAND));
		assertTrue(new File(screen.getFilesDir(), "Audio517633_playlist.json").exists());
		host.close();
		host.started.clear();
		screen = host.open(Audio517633.class);
		assertTrue(sent(Audio517633_PlaylistManager.ACTION_LOAD));
		assertFalse(sent(Audio517633_PlaylistManager.ACTION_EXPAND));
		assertEquals(4, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
		shadowOf(screen).clickMenuItem(R.id.refresh);
		host.runServices();
		assertTrue(sent(Audio517633_PlaylistManager.ACTION_EXPAND));
	}

	@Test
	public void playsATappedTrackWithTheControls() throws Exception {
		row(0).performClick();
		host.runServices();
		assertTrue(host.audio.get().isPlaying());
		assertEquals("Tone A", text(R.id.track_title));
		assertEquals("0:10", text(R.id.time_total));
		click(R.id.pause);
		assertTrue(host.audio.get().isPaused());
		click(R.id.play);
		assertTrue(host.audio.get().isPlaying());
		click(R.id.next);
		assertEquals("Tone B", text(R.id.track_title));
		click(R.id.prev);
		assertEquals("Tone A", text(R.id.track_title));
		SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 4000, true);
		host.runServices();
		assertEquals(4000, host.audio.get().getPosition());
		assertEquals("0:04", text(R.id.time_current));
		click(R.id.stop);
		assertTrue(host.audio.get().isStopped());
	}

	@Test
	public void keepsShuffleAndRepeatAcrossRuns() throws Exception {
		click(R.id.indicator_shuffle);
		click(R.id.indicator_repeat);
		assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
		host.close();
		screen = host.open(Audio517633.class);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audio.get().getShuffleMode());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audio.get().getRepeatMode());
		row(1).performClick();
		host.runServices();
		shadowOf(screen).clickMenuItem(R.id.stop);
		host.runServices();
		assertTrue(host.audio.get().isStopped());
	}

	@Test
	public void showsTheTagsTheLookupFound() throws Exception {
		ShadowMediaMetadataRetriever.addMetadata(screen.getString(R.string.remote_file_url),
				MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
		host.chooseFromTrackMenu(row(3), R.string.audio_context_menu_track_info);
		assertEquals("Remote track", dialogText(R.id.title_text));
		assertEquals("Artist", dialogText(R.id.artist_text));
	}

	@Test
	public void aFailedStreamLookupShowsAnErrorToastAndIsNotAskedAgain() throws Exception {
		host.serve();
		host.streamFails = true;
		host.chooseFromTrackMenu(row(2), R.string.audio_context_menu_track_info);
		assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
		host.streamFails = false;
		host.chooseFromTrackMenu(row(2), R.string.audio_context_menu_track_info);
		assertEquals("Live stream", dialogText(R.id.title_text));
		assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).getVisibility());
	}

	@Test
	public void setsARingtoneThroughTheWriteSettingsPermission() throws Exception {
		ShadowAppOpsManager appOps = shadowOf(screen.getSystemService(AppOpsManager.class));
		appOps.setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ERRORED);
		host.chooseFromTrackMenu(row(0), R.string.audio_context_menu_ringtone);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		Intent settings = shadowOf(screen).getNextStartedActivity();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		appOps.setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ALLOWED);
		shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
		assertNotNull(shadowOf(screen).getLastRequestedPermission());
		shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		screen.onRequestPermissionsResult(1, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
				new int[] { PackageManager.PERMISSION_GRANTED });
		host.runServices();
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));
	}

	@Test
	public void sharesAChosenOrThePlayingTrack() throws Exception {
		host.chooseFromTrackMenu(row(1), R.string.audio_context_menu_share);
		assertEquals("Listening to Tone B", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
		row(2).performClick();
		host.runServices();
		shadowOf(screen).clickMenuItem(R.id.share);
		assertEquals("Listening to Live stream " + screen.getString(R.string.stream_url),
				shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void downloadsAndDeletesTheOfflineCopyOfAnHttpTrack() throws Exception {
		String url = screen.getString(R.string.remote_file_url);
		host.serve();
		host.chooseFromTrackMenu(row(3), R.string.audio_context_menu_download);
		assertTrue(host.cache.get().isDownloaded(url));
		host.chooseFromTrackMenu(row(3), R.string.audio_context_menu_delete_copy);
		assertFalse(host.cache.get().isDownloaded(url));
		assertFalse(new File(host.cache.get().getFilePath(url)).exists());
	}
}
