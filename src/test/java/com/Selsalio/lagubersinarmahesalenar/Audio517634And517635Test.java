/*
 * Runs three user-level scenarios against both Audio517634 and Audio517635 through the
 * ScreenHarness rule, which opens a screen, reports its playlist actions, taps rows and controls,
 * and reads dialog and toast text. JUnit makes a new test instance, and so a new harness, for
 * every test method, and @Before opens the screen afresh each time. The first open in each test
 * therefore counts as a first run, and the later steps build on the state it leaves. Row indices
 * follow the playlist order: 0 Tone A, 1 Tone B, 2 Live stream, 3 Remote track.
 */
package com.Selsalio.lagubersinarmahesalenar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

/** The screens Audio517634 and Audio517635, driven from the start screen as a user drives them. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class Audio517634And517635Test {

	/**
	 * Each Object[] holds the one constructor argument. The {0} name pattern labels every run with
	 * the screen class, so a failure shows which of the two screens broke.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> screens() {
		return Arrays.asList(new Object[][] { { Audio517634.class }, { Audio517635.class } });
	}

	private final Class<? extends Activity> type;
	@Rule
	public final ScreenHarness host = new ScreenHarness();
	private Activity screen;

	public Audio517634And517635Test(Class<? extends Activity> type) {
		this.type = type;
	}

	@Before
	public void open() throws Exception {
		screen = host.open(type);
	}

	/** The list is laid out on the next frame after a change. */
	private View row(int index) {
		// Scrolling first makes the row at index part of the layout before it is read. Idling the
		// main looper for 100 ms lets that layout frame run, so host.row sees the scrolled list.
		host.list().scrollToPosition(index);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		return host.row(index);
	}

	@Test
	public void expandsOnTheFirstRunAndLoadsTheSavedPlaylistLater() throws Exception {
		// A first run has no saved playlist, so the screen loads and then expands. It also writes
		// the result to the type's simple name plus _playlist.json in the files dir, for example
		// Audio517634_playlist.json.
		assertEquals("[LOAD, EXPAND]", host.actions().toString());
		assertTrue(screen.getFileStreamPath(type.getSimpleName() + "_playlist.json").exists());
		host.close();
		// The reopened screen finds that file, so LOAD alone is expected and the four saved rows
		// come back. The last of them is the remote track at index 3.
		screen = host.open(type);
		assertEquals("[LOAD]", host.actions().toString());
		assertEquals(4, host.list().getAdapter().getItemCount());
		assertEquals("Remote track", ScreenHarness.text(row(3), R.id.track_row_title));
	}

	@Test
	public void playsATappedTrackWithTheControls() throws Exception {
		AudioService service = host.service();
		host.click(row(0));
		assertTrue(service.isPlaying());
		assertEquals("Tone A", host.text(R.id.track_title));
		assertEquals("0:10", host.text(R.id.time_total));
		host.click(R.id.pause);
		assertTrue(service.isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		host.click(R.id.play);
		host.click(R.id.next);
		assertTrue(service.isPlaying());
		assertEquals("Tone B", host.text(R.id.track_title));
		host.click(R.id.prev);
		assertEquals("Tone A", service.getTrackTitle());
		SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		// The listener is called directly with fromUser true, as a drag to 5000 ms would call it.
		// runServices lets the service apply the seek, and 5000 ms shows as 0:05 in m:ss.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 5000, true);
		host.runServices();
		assertEquals("0:05", host.text(R.id.time_current));
		// One tap on each indicator is expected to leave shuffle at SHUFFLE and repeat at
		// ONE_TRACK.
		host.click(R.id.indicator_shuffle);
		host.click(R.id.indicator_repeat);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
		host.click(R.id.stop);
		assertTrue(service.isStopped());
	}

	@Test
	public void showsATracksInfoOrTellsItCannot() throws Exception {
		// The harness starts serving the stream and remote track before any lookup that reads
		// them.
		host.serve();
		// The remote track's menu is expected to offer the track-info entry and nothing else.
		assertEquals(Arrays.asList(screen.getString(R.string.audio_context_menu_track_info)), host.trackMenu(row(3)));
		host.chooseFromTrackMenu(row(2), R.string.audio_context_menu_track_info);
		assertEquals("Live stream\n\nTest FM", host.dialogText(R.id.title_text));
		assertTrue(host.dialogText(R.id.shoutcast_text).startsWith("Band - Song\n"));
		// Metadata is registered for the remote URL just before row 3's lookup, so the retriever
		// returns Artist for that row.
		ShadowMediaMetadataRetriever.addMetadata(screen.getString(R.string.remote_file_url),
				MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
		host.chooseFromTrackMenu(row(3), R.string.audio_context_menu_track_info);
		assertEquals("Artist", host.dialogText(R.id.artist_text));
		((AudioItem) ((TrackListAdapter) host.list().getAdapter()).getItem(0)).url = "missing.wav";
		host.chooseFromTrackMenu(row(0), R.string.audio_context_menu_track_info);
		assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
	}
}
