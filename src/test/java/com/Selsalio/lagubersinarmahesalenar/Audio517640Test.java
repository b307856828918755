package com.Selsalio.lagubersinarmahesalenar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Process;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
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

	private ScreenHarness host;
	private Audio517640 screen;

	@Before
	public void open() throws Exception {
		host = new ScreenHarness();
		screen = host.open(Audio517640.class);
	}

	@After
	public void stop() throws Exception {
		host.stop();
	}

	private View row(int index) {
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		return list.findViewHolderForAdapterPosition(index).itemView;
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private void click(int id) throws Exception {
		screen.findViewById(id).performClick();
		host.runServices();
	}

	private void menu(int id) throws Exception {
		shadowOf(screen).clickMenuItem(id);
		host.runServices();
	}

	/** What the screen asked its playlist manager to do, e.g. "LOAD". */
	private List<String> managerActions() {
		List<String> actions = new ArrayList<>();
		for (Intent intent : host.started) {
			if (intent.getComponent().getClassName().equals(Audio517640_PlaylistManager.class.getName())) {
				actions.add(intent.getAction().replaceAll(".*\\.", ""));
			}
		}
		host.started.clear();
		return actions;
	}

	private void reopen() throws Exception {
		host.close();
		screen = host.open(Audio517640.class);
	}

	private String dialogTitle() {
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString();
	}

	@Test
	public void expandsAndSavesOnFirstRunLoadsLaterAndRefreshExpandsAgain() throws Exception {
		assertEquals("[LOAD, EXPAND]", managerActions().toString());
		assertTrue(new File(screen.getFilesDir(), "Audio517640_playlist.json").exists());
		assertEquals(4, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
		reopen();
		assertFalse(managerActions().contains("EXPAND"));
		assertEquals(4, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
		menu(R.id.refresh);
		assertEquals("[EXPAND]", managerActions().toString());
	}

	@Test
	public void playsATappedTrackWithTheControls() throws Exception {
		row(1).performClick();
		host.runServices();
		AudioService audio = host.audio.get();
		assertTrue(audio.isPlaying());
		assertEquals("Tone B", text(R.id.track_title));
		assertEquals("0:10", text(R.id.time_total));
		SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 5000, true);
		host.runServices();
		assertEquals(5000, audio.getPosition());
		assertEquals("0:05", text(R.id.time_current));
		click(R.id.pause);
		assertTrue(audio.isPaused());
		click(R.id.play);
		assertTrue(audio.isPlaying());
		click(R.id.next);
		assertEquals("Live stream", text(R.id.track_title));
		click(R.id.prev);
		assertEquals("Tone B", audio.getTrackTitle());
		click(R.id.stop);
		assertTrue(audio.isStopped());
	}

	@Test
	public void shuffleAndRepeatAreKeptAcrossRuns() throws Exception {
		menu(R.id.shuffle_mode_on);
		click(R.id.indicator_repeat);
		assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		reopen();
		row(0).performClick();
		host.runServices();
		assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audio.get().getShuffleMode());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audio.get().getRepeatMode());
		menu(R.id.stop);
		assertTrue(host.audio.get().isStopped());
	}

	@Test
	public void trackInfoShowsTheTagsOfAnAsset() throws Exception {
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"),
				MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
		host.chooseFromTrackMenu(row(0), R.string.audio_context_menu_track_info);
		assertEquals("Tone Maker", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.artist_text)).getText().toString());
	}

	@Test
	public void trackInfoShowsTheStationOfAStream() throws Exception {
		host.serve();
		host.chooseFromTrackMenu(row(2), R.string.audio_context_menu_track_info);
		assertEquals("Live stream\n\nTest FM", dialogTitle());
	}

	@Test
	public void trackInfoOfAStreamThatFailsShowsTheTitleAlone() throws Exception {
		host.serve();
		host.streamFails = true;
		host.chooseFromTrackMenu(row(2), R.string.audio_context_menu_track_info);
		assertEquals("Live stream", dialogTitle());
		assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).getVisibility());
		assertEquals(screen.getString(R.string.stream_url), screen.lastBadHtml);
	}

	@Test
	public void setsAnAlarmSoundThroughTheWriteSettingsPermission() throws Exception {
		AppOpsManager appOps = (AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE);
		shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ERRORED);
		shadowOf(screen.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
		host.chooseFromTrackMenu(row(0), R.string.audio_context_menu_alarm_sound);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.runServices();
		Intent settings = shadowOf(screen).getNextStartedActivity();
		assertEquals("package:" + screen.getPackageName(), settings.getDataString());
		shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ALLOWED);
		shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
		host.runServices();
		assertEquals("content://media/external/audio/media/1",
				String.valueOf(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM)));
	}

	@Test
	public void sharesThePlayingTrackOrAChosenOne() throws Exception {
		row(1).performClick();
		host.runServices();
		menu(R.id.share);
		assertEquals("Listening to Tone B", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
		host.chooseFromTrackMenu(row(2), R.string.audio_context_menu_share);
		assertEquals("Listening to Live stream " + screen.getString(R.string.stream_url),
				shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void downloadsAndDeletesTheOfflineCopyOfAnHttpTrack() throws Exception {
		host.serve();
		String url = screen.getString(R.string.remote_file_url);
		host.chooseFromTrackMenu(row(3), R.string.audio_context_menu_download);
		File copy = new File(host.cache.get().getFilePath(url));
		assertTrue(copy.exists());
		reopen();
		assertEquals("Offline copy", ((TextView) row(3).findViewById(R.id.track_row_state)).getText().toString());
		host.chooseFromTrackMenu(row(3), R.string.audio_context_menu_delete_copy);
		assertFalse(copy.exists());
		assertFalse(host.cache.get().isDownloaded(url));
	}
}
