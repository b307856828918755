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
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.File;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Audio517644 driven from the start screen as a user drives it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class Audio517644Test {

	private ScreenHarness host;
	private Audio517644 screen;

	@Before
	public void open() throws Exception {
		host = new ScreenHarness();
		screen = host.open(Audio517644.class);
	}

	@After
	public void stop() throws Exception {
		host.stop();
	}

	private View row(int index) {
		return ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(index).itemView;
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private AudioService service() {
		return host.audio.get();
	}

	private boolean sent(String action) {
		for (Intent intent : host.started) {
			if (String.valueOf(intent.getAction()).endsWith(action)) {
				return true;
			}
		}
		return false;
	}

	private void click(int id) throws Exception {
		screen.findViewById(id).performClick();
		host.runServices();
	}

	@Test
	public void firstOpenExpandsAndSavesLaterOpensLoadAndRefreshExpandsAgain() throws Exception {
		assertEquals(screen.getString(R.string.Audio517644_activity_title), screen.getTitle());
		assertTrue(sent("action.EXPAND"));
		assertEquals(PlaylistStatus.SAVED, Audio517644_PlaylistManager.readStatus(screen));
		host.close();
		host.started.clear();
		screen = host.open(Audio517644.class);
		assertTrue(sent("action.LOAD") && !sent("action.EXPAND"));
		assertEquals(4, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
		shadowOf(screen).clickMenuItem(R.id.refresh);
		host.runServices();
		assertTrue(sent("action.EXPAND"));
	}

	@Test
	public void playsATappedTrackWithTheControlsAndBlinksTheTimeWhilePaused() throws Exception {
		row(1).performClick();
		host.runServices();
		assertTrue(service().isPlaying());
		assertEquals("Tone B", text(R.id.track_title));
		assertEquals("0:10", text(R.id.time_total));
		click(R.id.pause);
		assertTrue(service().isPaused());
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
		click(R.id.play);
		assertTrue(service().isPlaying());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());
		SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 4000, true);
		ShadowLooper.idleMainLooper();
		assertEquals(4000, service().getPosition());
		assertEquals("0:04", text(R.id.time_current));
		click(R.id.next);
		assertEquals("Live stream", text(R.id.track_title));
		click(R.id.prev);
		assertEquals("Tone B", service().getCurrentItem().title);
	}

	@Test
	public void shuffleAndRepeatFromTheMenuAndIndicatorsAreKept() throws Exception {
		click(R.id.indicator_shuffle);
		shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
		host.close();
		screen = host.open(Audio517644.class);
		row(0).performClick();
		host.runServices();
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());
		click(R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.OFF, service().getRepeatMode());
		shadowOf(screen).clickMenuItem(R.id.stop);
		host.runServices();
		assertTrue(service().isStopped());
	}

	@Test
	public void trackInfoShowsTheTagsOrTheErrorToast() throws Exception {
		host.serve();
		String remote = screen.getString(R.string.remote_file_url);
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(remote, new HashMap<String, String>()),
				MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
		host.chooseFromTrackMenu(row(3), R.string.audio_context_menu_track_info);
		assertEquals("The Band", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.artist_text)).getText().toString());

		host.streamFails = true;
		host.chooseFromTrackMenu(row(2), R.string.audio_context_menu_track_info);
		assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
		assertEquals(screen.getString(R.string.stream_url), screen.lastBadHtml);
	}

	private void writeSettings(int mode) {
		shadowOf(screen.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
				android.os.Process.myUid(), screen.getPackageName(), mode);
	}

	@Test
	public void setsAnAlarmSoundThroughThePermissionFlow() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		writeSettings(AppOpsManager.MODE_ERRORED);
		host.chooseFromTrackMenu(row(0), R.string.audio_context_menu_alarm_sound);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		Intent settings = shadowOf(screen).getNextStartedActivity();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		writeSettings(AppOpsManager.MODE_ALLOWED);
		shadowOf(screen.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		shadowOf(screen).receiveResult(settings, android.app.Activity.RESULT_OK, null);
		host.runServices();
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM));
	}

	@Test
	public void sharesAChosenOrThePlayingTrack() throws Exception {
		host.chooseFromTrackMenu(row(1), R.string.audio_context_menu_share);
		Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals(screen.getString(R.string.listening_to, "Tone B"), share.getStringExtra(Intent.EXTRA_TEXT));
		row(2).performClick();
		host.runServices();
		shadowOf(screen).clickMenuItem(R.id.share);
		assertEquals(screen.getString(R.string.listening_to, "Live stream") + " " + screen.getString(R.string.stream_url),
				shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void downloadsAnHttpTrackAndDeletesTheCopy() throws Exception {
		host.serve();
		String remote = screen.getString(R.string.remote_file_url);
		host.chooseFromTrackMenu(row(3), R.string.audio_context_menu_download);
		AudioCacheService cache = host.cache.get();
		assertTrue(cache.isDownloaded(remote));
		File copy = new File(cache.getFilePath(remote));
		assertTrue(copy.exists());
		host.chooseFromTrackMenu(row(3), R.string.audio_context_menu_delete_copy);
		assertFalse(copy.exists());
		assertFalse(cache.isDownloaded(remote));
	}
}
