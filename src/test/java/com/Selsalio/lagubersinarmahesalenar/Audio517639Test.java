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
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/** Audio517639 driven from the start screen as a user drives it, on a screen tall enough for all four rows. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class Audio517639Test {

	private static final String MANAGER = "com.example.audioplayer.Audio517639.PlaylistManager.action.";

	private ScreenHarness host;
	private Audio517639 screen;

	@Before
	public void open() throws Exception {
		host = new ScreenHarness();
		screen = host.open(Audio517639.class);
	}

	@After
	public void stop() throws Exception {
		host.close();
		host.stop();
	}

	private RecyclerView list() {
		return (RecyclerView) screen.findViewById(R.id.recycler);
	}

	private View row(int index) {
		return list().findViewHolderForAdapterPosition(index).itemView;
	}

	private String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private String text(int id) {
		return text(screen.getWindow().getDecorView(), id);
	}

	private void click(int id) throws Exception {
		screen.findViewById(id).performClick();
		host.runServices();
	}

	private List<String> managerActions() {
		List<String> actions = new ArrayList<>();
		for (Intent intent : host.started) {
			if (intent.getAction() != null && intent.getAction().startsWith(MANAGER)) actions.add(intent.getAction().substring(MANAGER.length()));
		}
		host.started.clear();
		return actions;
	}

	@Test
	public void expandsAndSavesOnTheFirstRunLoadsTheSavedFileLaterAndRefreshExpands() throws Exception {
		assertEquals(4, list().getAdapter().getItemCount());
		assertEquals(List.of("LOAD", "EXPAND"), managerActions());
		assertTrue(screen.getFileStreamPath("Audio517639_playlist.json").exists());
		host.close();
		screen = host.open(Audio517639.class);
		assertEquals("Remote track", text(row(3), R.id.track_row_title));
		assertEquals(List.of("SAVE", "LOAD", "SAVE"), managerActions());
		shadowOf(screen).clickMenuItem(R.id.refresh);
		host.runServices();
		assertEquals(List.of("EXPAND"), managerActions());
		assertEquals(4, list().getAdapter().getItemCount());
	}

	@Test
	public void playsATappedTrackWithTheControls() throws Exception {
		AudioService service = host.audio.get();
		row(1).performClick();
		host.runServices();
		assertTrue(service.isPlaying());
		assertEquals("Tone B", text(R.id.track_title));
		assertEquals("0:10", text(R.id.time_total));
		click(R.id.pause);
		assertTrue(service.isPaused());
		click(R.id.play);
		assertTrue(service.isPlaying());
		click(R.id.next);
		assertEquals("Live stream", service.getTrackTitle());
		click(R.id.prev);
		assertEquals("Tone B", service.getTrackTitle());
		SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 5000, true);
		host.runServices();
		assertEquals("0:05", TimeFormat.format(service.getPosition()));
		assertEquals("0:05", text(R.id.time_current));
		shadowOf(screen).clickMenuItem(R.id.stop);
		host.runServices();
		assertTrue(service.isStopped());
	}

	@Test
	public void keepsShuffleAndRepeatAcrossRuns() throws Exception {
		click(R.id.indicator_repeat);
		shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
		host.close();
		screen = host.open(Audio517639.class);
		ImageView repeat = (ImageView) screen.findViewById(R.id.indicator_repeat);
		assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audio.get().getRepeatMode());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audio.get().getShuffleMode());
	}

	/** Robolectric prepares a managed dialog only when it makes it (a device on every show), so each lookup gets a new one. */
	private View trackInfo(int index) throws Exception {
		screen.removeDialog(2);
		host.chooseFromTrackMenu(row(index), R.string.audio_context_menu_track_info);
		return ShadowDialog.getLatestDialog().getWindow().getDecorView();
	}

	@Test
	public void showsTagsOrStreamInfoAndNoStreamInfoWhenTheLookupFails() throws Exception {
		host.serve();
		ShadowMediaMetadataRetriever.addMetadata(screen.getString(R.string.remote_file_url), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
		assertEquals("Band", text(trackInfo(3), R.id.artist_text));
		View dialog = trackInfo(2);
		assertEquals("Live stream\n\nBand - Song", text(dialog, R.id.title_text));
		assertTrue(text(dialog, R.id.shoutcast_text).startsWith("Online"));
		host.streamFails = true;
		dialog = trackInfo(2);
		assertEquals("Live stream", text(dialog, R.id.title_text));
		assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
	}

	@Test
	public void setsARingtoneThroughTheWriteSettingsScreen() throws Exception {
		AppOpsManager ops = (AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE);
		shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ERRORED);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		host.chooseFromTrackMenu(row(0), R.string.audio_context_menu_ringtone);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.runServices();
		Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		assertEquals("package:" + screen.getPackageName(), settings.getDataString());
		shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ALLOWED);
		shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
		host.runServices();
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));
	}

	@Test
	public void sharesThePlayingTrackOrAChosenOne() throws Exception {
		row(1).performClick();
		host.runServices();
		shadowOf(screen).clickMenuItem(R.id.share);
		assertEquals("Listening to Tone B", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
		host.chooseFromTrackMenu(row(2), R.string.audio_context_menu_share);
		Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("Listening to Live stream " + screen.getString(R.string.stream_url), share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void downloadsAndPlaysAnOfflineCopyOfTheHttpTrackAndDeletesIt() throws Exception {
		host.serve();
		String url = screen.getString(R.string.remote_file_url);
		host.chooseFromTrackMenu(row(3), R.string.audio_context_menu_download_and_play);
		File copy = new File(host.cache.get().getFilePath(url));
		assertArrayEquals(ScreenHarness.TRACK, Files.readAllBytes(copy.toPath()));
		assertEquals("Remote track", host.audio.get().getTrackTitle());
		assertEquals("Offline copy", text(row(3), R.id.track_row_state));
		host.chooseFromTrackMenu(row(3), R.string.audio_context_menu_delete_copy);
		assertFalse(copy.exists());
		assertFalse(host.cache.get().isDownloaded(url));
	}
}
