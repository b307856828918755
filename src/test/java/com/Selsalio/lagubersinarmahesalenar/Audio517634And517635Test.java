package com.Selsalio.lagubersinarmahesalenar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

/** The screens Audio517634 and Audio517635, driven from the start screen as a user drives them. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class Audio517634And517635Test {

	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> screens() {
		return Arrays.asList(new Object[][] { { Audio517634.class }, { Audio517635.class } });
	}

	private final Class<? extends Activity> type;
	private ScreenHarness host;
	private Activity screen;

	public Audio517634And517635Test(Class<? extends Activity> type) {
		this.type = type;
	}

	@Before
	public void open() throws Exception {
		host = new ScreenHarness();
		screen = host.open(type);
	}

	/** Closes the screen too: its receivers would otherwise stay with the LocalBroadcastManager of later tests. */
	@After
	public void stop() throws Exception {
		try {
			host.close();
		} finally {
			host.stop();
		}
	}

	private RecyclerView list() {
		return (RecyclerView) screen.findViewById(R.id.recycler);
	}

	/** The list is laid out on the next frame after a change. */
	private View row(int index) {
		list().scrollToPosition(index);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		return list().findViewHolderForAdapterPosition(index).itemView;
	}

	private String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private void click(int id) throws Exception {
		screen.findViewById(id).performClick();
		host.runServices();
	}

	private long expansions() {
		return host.started.stream().filter(intent -> intent.getAction().endsWith("PlaylistManager.action.EXPAND")).count();
	}

	@Test
	public void expandsOnTheFirstRunAndLoadsTheSavedPlaylistLater() throws Exception {
		assertEquals(1, expansions());
		assertTrue(screen.getFileStreamPath(type.getSimpleName() + "_playlist.json").exists());
		host.close();
		screen = host.open(type);
		assertEquals(1, expansions());
		assertEquals(4, list().getAdapter().getItemCount());
		assertEquals("Remote track", text(row(3), R.id.track_row_title));
	}

	@Test
	public void playsATappedTrackWithTheControls() throws Exception {
		AudioService service = host.audio.get();
		row(0).performClick();
		host.runServices();
		assertTrue(service.isPlaying());
		assertEquals("Tone A", text(screen.getWindow().getDecorView(), R.id.track_title));
		assertEquals("0:10", text(screen.getWindow().getDecorView(), R.id.time_total));
		click(R.id.pause);
		assertTrue(service.isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		click(R.id.play);
		click(R.id.next);
		assertTrue(service.isPlaying());
		assertEquals("Tone B", text(screen.getWindow().getDecorView(), R.id.track_title));
		click(R.id.prev);
		assertEquals("Tone A", service.getTrackTitle());
		SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 5000, true);
		host.runServices();
		assertEquals("0:05", text(screen.getWindow().getDecorView(), R.id.time_current));
		click(R.id.indicator_shuffle);
		click(R.id.indicator_repeat);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
		click(R.id.stop);
		assertTrue(service.isStopped());
	}

	@Test
	public void showsATracksInfoOrTellsItCannot() throws Exception {
		host.serve();
		host.chooseFromTrackMenu(row(2), R.string.audio_context_menu_track_info);
		View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		assertEquals("Live stream\n\nTest FM", text(dialog, R.id.title_text));
		assertTrue(text(dialog, R.id.shoutcast_text).startsWith("Band - Song\n"));
		ShadowMediaMetadataRetriever.addMetadata(screen.getString(R.string.remote_file_url),
				MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
		host.chooseFromTrackMenu(row(3), R.string.audio_context_menu_track_info);
		assertEquals("Artist", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.artist_text));
		((AudioItem) ((TrackListAdapter) list().getAdapter()).getItem(0)).url = "missing.wav";
		host.chooseFromTrackMenu(row(0), R.string.audio_context_menu_track_info);
		assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
	}
}
