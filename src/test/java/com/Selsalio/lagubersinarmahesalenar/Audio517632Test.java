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
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.io.File;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/** Audio517632 driven from the start screen as a user drives it. */
@RunWith(RobolectricTestRunner.class)
public class Audio517632Test {

	private ScreenHarness host;
	private Audio517632 screen;

	@Before
	public void open() throws Exception {
		host = new ScreenHarness();
		screen = host.open(Audio517632.class);
	}

	@After
	public void stop() throws Exception {
		host.stop();
	}

	private View row(int index) {
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		return list.findViewHolderForAdapterPosition(index).itemView;
	}

	private String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private void click(int id) throws Exception {
		screen.findViewById(id).performClick();
		host.runServices();
	}

	private boolean started(String action) {
		for (Intent intent : host.started) {
			if (action.equals(intent.getAction())) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void opensExpandsSavesLoadsAndRefreshes() throws Exception {
		assertEquals(screen.getString(R.string.Audio517632_activity_title), screen.getTitle());
		assertEquals(4, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
		assertTrue(started(Audio517632_PlaylistManager.ACTION_EXPAND));
		assertTrue(new File(screen.getFilesDir(), "Audio517632_playlist.json").exists());
		host.close();
		host.started.clear();
		screen = host.open(Audio517632.class);
		assertTrue(started(Audio517632_PlaylistManager.ACTION_LOAD));
		assertFalse(started(Audio517632_PlaylistManager.ACTION_EXPAND));
		assertEquals("Tone B", text(row(1), R.id.track_row_title));
		shadowOf(screen).clickMenuItem(R.id.refresh);
		host.runServices();
		assertTrue(started(Audio517632_PlaylistManager.ACTION_EXPAND));
	}

	@Test
	public void playsATappedTrackWithTheControls() throws Exception {
		row(1).performClick();
		host.runServices();
		AudioService audio = host.audio.get();
		assertTrue(audio.isPlaying());
		assertEquals("Tone B", text(screen.getWindow().getDecorView(), R.id.track_title));
		assertEquals("0:10", text(screen.getWindow().getDecorView(), R.id.time_total));
		click(R.id.pause);
		assertTrue(audio.isPaused());
		click(R.id.play);
		assertTrue(audio.isPlaying());
		click(R.id.next);
		assertEquals("Live stream", audio.getCurrentItem().title);
		click(R.id.prev);
		assertEquals("Tone B", audio.getCurrentItem().title);
		SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 4000, true);
		host.runServices();
		assertEquals(4000, audio.getPosition());
		assertEquals("0:04", text(screen.getWindow().getDecorView(), R.id.time_current));
		click(R.id.stop);
		assertTrue(audio.isStopped());
	}

	@Test
	public void keepsShuffleAndRepeatAcrossRecreation() throws Exception {
		click(R.id.indicator_shuffle);
		shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
		host.close();
		screen = host.open(Audio517632.class);
		Menu menu = new ContextMenuBuilder(screen);
		screen.onCreateOptionsMenu(menu);
		screen.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
		row(0).performClick();
		host.runServices();
		assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audio.get().getShuffleMode());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audio.get().getRepeatMode());
		shadowOf(screen).clickMenuItem(R.id.stop);
		host.runServices();
		assertTrue(host.audio.get().isStopped());
	}

	private String info(int id) {
		return text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), id);
	}

	/** Robolectric prepares a dialog only when it creates it, so each lookup below opens the screen afresh. */
	private void lookUp(int index) throws Exception {
		host.close();
		screen = host.open(Audio517632.class);
		host.chooseFromTrackMenu(row(index), R.string.audio_context_menu_track_info);
	}

	@Test
	public void showsTheTrackInfoFoundOrWithoutWhatFailed() throws Exception {
		host.serve();
		host.chooseFromTrackMenu(row(2), R.string.audio_context_menu_track_info);
		assertEquals("Live stream\n\nBand - Song", info(R.id.title_text));
		assertTrue(info(R.id.shoutcast_text).startsWith("Online"));
		ShadowMediaMetadataRetriever.addMetadata(screen.getString(R.string.remote_file_url), METADATA_KEY_ARTIST, "Band");
		lookUp(3);
		assertEquals("Band", info(R.id.artist_text));
		host.streamFails = true;
		lookUp(2);
		assertEquals("Live stream", info(R.id.title_text));
		assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).getVisibility());
	}

	private void writeSettings(int mode) {
		AppOpsManager ops = (AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE);
		shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), mode);
	}

	@Test
	public void setsATrackAsRingtoneThroughTheWriteSettingsScreen() throws Exception {
		shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		writeSettings(AppOpsManager.MODE_ERRORED);
		host.chooseFromTrackMenu(row(0), R.string.audio_context_menu_ringtone);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.runServices();
		Intent settings = shadowOf(screen).getNextStartedActivity();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		assertEquals("package:" + screen.getPackageName(), settings.getDataString());
		writeSettings(AppOpsManager.MODE_ALLOWED);
		shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
		host.runServices();
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));
	}

	@Test
	public void sharesThePlayingOrAChosenTrack() throws Exception {
		row(0).performClick();
		host.runServices();
		shadowOf(screen).clickMenuItem(R.id.share);
		assertEquals("Listening to Tone A", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
		host.chooseFromTrackMenu(row(2), R.string.audio_context_menu_share);
		assertEquals("Listening to Live stream " + screen.getString(R.string.stream_url),
				shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void downloadsAndDeletesTheOfflineCopyOfAnHttpTrack() throws Exception {
		String url = screen.getString(R.string.remote_file_url);
		AudioCacheService cache = host.cache.get();
		host.serve();
		host.chooseFromTrackMenu(row(3), R.string.audio_context_menu_download);
		assertTrue(cache.isDownloaded(url));
		File copy = new File(cache.getFilePath(url));
		assertArrayEquals(ScreenHarness.TRACK, Files.readAllBytes(copy.toPath()));
		host.chooseFromTrackMenu(row(3), R.string.audio_context_menu_delete_copy);
		assertFalse(cache.isDownloaded(url));
		assertFalse(copy.exists());
	}
}
