/*
 * Runs the same three scenarios against Audio517636 and Audio517638 through ScreenHarness: the
 * first-run expand and later load, playback with its controls and indicators, and track-info
 * lookups. Each test gets a new harness and opens the screen in @Before, so the first open is
 * always a first run. Unlike the other suites, this one picks track-menu rows by index. It also
 * advances time by idling the main looper, so the shown position can be checked against real
 * elapsed playback.
 */
package com.Selsalio.lagubersinarmahesalenar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

/** The screens Audio517636 and Audio517638, each driven from the start screen as a user drives it. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class Audio517636Audio517638Test {

	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> screens() {
		// Each inner array holds the one constructor argument for one run.
		return Arrays.asList(new Object[][] {{Audio517636.class}, {Audio517638.class}});
	}

	private final Class<? extends Activity> type;
	@Rule
	public final ScreenHarness host = new ScreenHarness();
	private Activity screen;

	public Audio517636Audio517638Test(Class<? extends Activity> type) {
		this.type = type;
	}

	@Before
	public void open() throws Exception {
		screen = host.open(type);
	}

	@Test
	public void expandsAndSavesThePlaylistOnTheFirstRunAndLoadsItOnTheNext() throws Exception {
		assertEquals("[LOAD, EXPAND]", host.actions().toString());
		// After the first run the list holds the four expanded tracks. The playlist file is
		// checked through the harness's application context rather than the screen.
		assertEquals(4, host.list().getAdapter().getItemCount());
		assertTrue(host.app.getFileStreamPath(type.getSimpleName() + "_playlist.json").exists());
		host.close();
		// The harness's started record is emptied before reopening, so the second open starts from
		// an empty record.
		host.started.clear();
		screen = host.open(type);
		assertEquals("[LOAD]", host.actions().toString());
		assertEquals("Remote track", ScreenHarness.text(host.row(3), R.id.track_row_title));
	}

	@Test
	public void playsATappedTrackAndTheControlsWork() throws Exception {
		host.click(host.row(1));
		// Idling the main looper for 3500 ms lets Tone B play on. The display shows whole seconds,
		// so 3.5 s reads 0:03 against a total of 0:10.
		ShadowLooper.idleMainLooper(3500, TimeUnit.MILLISECONDS);
		assertEquals("Tone B", host.text(R.id.track_title));
		assertEquals("0:03", host.text(R.id.time_current));
		assertEquals("0:10", host.text(R.id.time_total));
		SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		// A user-style seek to 7000 ms, applied by runServices, shows as 0:07.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 7000, true);
		host.runServices();
		assertEquals("0:07", host.text(R.id.time_current));
		host.click(R.id.pause);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		assertTrue(host.service().isPaused());
		// Resuming keeps the position: after play the time still reads 0:07 and pause is the
		// visible control again.
		host.click(R.id.play);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		assertEquals("0:07", host.text(R.id.time_current));
		// From Tone B at index 1, next goes to Live stream at index 2. The two prev taps then step
		// back through Tone B to Tone A at index 0.
		host.click(R.id.next);
		assertEquals("Live stream", host.text(R.id.track_title));
		host.click(R.id.prev);
		host.click(R.id.prev);
		assertEquals("Tone A", host.text(R.id.track_title));

		host.click(R.id.indicator_shuffle);
		host.click(R.id.indicator_repeat);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, host.service().getShuffleMode());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, host.service().getRepeatMode());
		// With shuffle on, the indicator image is drawn at full alpha 255. A second tap turns
		// shuffle off and dims the indicator to alpha 96.
		assertEquals(255, ((ImageView) screen.findViewById(R.id.indicator_shuffle)).getImageAlpha());
		host.click(R.id.indicator_shuffle);
		assertEquals(96, ((ImageView) screen.findViewById(R.id.indicator_shuffle)).getImageAlpha());
	}

	@Test
	public void showsWhatTheLookupFoundOrTheErrorToast() throws Exception {
		host.serve();
		String url = screen.getString(R.string.remote_file_url);
		assertEquals(Arrays.asList(screen.getString(R.string.audio_context_menu_track_info)), host.trackMenu(host.row(3)));
		ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Artist");
		// The artist registered for the remote URL just above is what the dialog for row 3 must
		// show.
		host.chooseFromTrackMenu(3, R.string.audio_context_menu_track_info);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("The Artist", host.dialogText(R.id.artist_text));
		// Each dialog is dismissed before the next lookup, so getLatestDialog and dialogText read
		// the new one.
		dialog.dismiss();

		host.chooseFromTrackMenu(2, R.string.audio_context_menu_track_info);
		dialog = ShadowDialog.getLatestDialog();
		// A stream lookup that works shows the title, a blank line and the station name. The
		// shoutcast text carries the current song.
		assertEquals("Live stream\n\nTest FM", host.dialogText(R.id.title_text));
		assertTrue(host.dialogText(R.id.shoutcast_text).contains("Band - Song"));
		dialog.dismiss();

		// When the stream is made to fail, the same lookup on row 2 ends in the error toast
		// instead of a dialog.
		host.streamFails = true;
		host.chooseFromTrackMenu(2, R.string.audio_context_menu_track_info);
		assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
	}
}
