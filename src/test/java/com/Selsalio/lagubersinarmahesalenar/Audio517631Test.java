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
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Audio517631 driven from the start screen as a user drives it. */
@RunWith(RobolectricTestRunner.class)
public class Audio517631Test {

	private ScreenHarness host;
	private Audio517631 screen;

	@Before
	public void open() throws Exception {
		host = new ScreenHarness();
		screen = host.open(Audio517631.class);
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

	@Test
	public void opensFromTheStartScreenAndUpGoesBack() {
		assertEquals(screen.getString(R.string.Audio517631_activity_title), screen.getTitle());
		assertEquals(4, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
		shadowOf(screen).clickMenuItem(android.R.id.home);
		Intent up = shadowOf(screen).getNextStartedActivity();
		assertEquals(Activity000.class.getName(), up.getComponent().getClassName());
		assertTrue(screen.isFinishing());
	}

	private AudioService service() {
		return host.audio.get();
	}

	private String lastAction() {
		return host.started.get(host.started.size() - 1).getAction();
	}

	@Test
	public void firstOpenExpandsAndSavesLaterOpensLoadAndRefreshExpandsAgain() throws Exception {
		assertTrue(lastAction().endsWith("action.EXPAND"));
		assertEquals(PlaylistStatus.SAVED, Audio517631_PlaylistManager.getStatus(screen));
		assertTrue(screen.getFileStreamPath("Audio517631_playlist.json").exists());
		host.close();
		host.started.clear();
		screen = host.open(Audio517631.class);
		assertTrue(host.started.get(0).getAction().endsWith("action.LOAD"));
		assertEquals(4, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
		shadowOf(screen).clickMenuItem(R.id.refresh);
		host.runServices();
		assertTrue(lastAction().endsWith("action.EXPAND"));
	}

	@Test
	public void playsATappedTrackWithTheControls() throws Exception {
		row(1).performClick();
		host.runServices();
		assertTrue(service().isPlaying());
		assertEquals("Tone B", text(R.id.track_title));
		assertEquals("0:10", text(R.id.time_total));
		screen.findViewById(R.id.pause).performClick();
		host.runServices();
		assertTrue(service().isPaused());
		screen.findViewById(R.id.play).performClick();
		host.runServices();
		assertTrue(service().isPlaying());
		SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 4000, true);
		host.runServices();
		assertTrue(service().getPosition() >= 4000);
		assertEquals("0:04", text(R.id.time_current));
		screen.findViewById(R.id.next).performClick();
		host.runServices();
		assertEquals("Live stream", service().getCurrentItem().title);
		screen.findViewById(R.id.prev).performClick();
		screen.findViewById(R.id.prev).performClick();
		host.runServices();
		assertEquals("Tone A", text(R.id.track_title));
		screen.findViewById(R.id.stop).performClick();
		host.runServices();
		assertTrue(service().isStopped());
	}

	@Test
	public void shuffleAndRepeatFromTheMenuAndIndicatorsAreKept() throws Exception {
		screen.findViewById(R.id.indicator_shuffle).performClick();
		shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
		host.close();
		screen = host.open(Audio517631.class);
		row(0).performClick();
		host.runServices();
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());
		screen.findViewById(R.id.indicator_repeat).performClick();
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
		View info = ShadowDialog.getLatestDialog().findViewById(R.id.artist_text);
		assertEquals("The Band", ((TextView) info).getText().toString());

		host.streamFails = true;
		host.chooseFromTrackMenu(row(2), R.string.audio_context_menu_track_info);
		assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
	}

	private void writeSettings(int mode) {
		shadowOf(screen.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
				android.os.Process.myUid(), screen.getPackageName(), mode);
	}

	@Test
	public void setsANotificationSoundThroughThePermissionFlow() throws Exception {
		writeSettings(AppOpsManager.MODE_ERRORED);
		host.chooseFromTrackMenu(row(0), R.string.audio_context_menu_notification_sound);
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.runServices();
		Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		writeSettings(AppOpsManager.MODE_ALLOWED);
		shadowOf(screen.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		shadowOf(screen).receiveResult(settings, android.app.Activity.RESULT_OK, null);
		host.runServices();
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION));
	}

	@Test
	public void sharesThePlayingOrAChosenTrack() throws Exception {
		host.chooseFromTrackMenu(row(1), R.string.audio_context_menu_share);
		Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Tone B"));
		row(0).performClick();
		host.runServices();
		shadowOf(screen).clickMenuItem(R.id.share);
		assertTrue(shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT).contains("Tone A"));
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
