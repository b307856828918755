package com.Selsalio.lagubersinarmahesalenar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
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
		return Arrays.asList(new Object[][] {{Audio517636.class}, {Audio517638.class}});
	}

	private final Class<? extends Activity> type;
	private ScreenHarness host;
	private Activity screen;

	public Audio517636Audio517638Test(Class<? extends Activity> type) {
		this.type = type;
	}

	@Before
	public void open() throws Exception {
		host = new ScreenHarness();
		screen = host.open(type);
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

	private String text(int id) {
		return text(screen.getWindow().getDecorView(), id);
	}

	private void click(int id) throws Exception {
		screen.findViewById(id).performClick();
		host.runServices();
	}

	/** The actions the screen sent its playlist manager, e.g. "LOAD EXPAND". */
	private String managerActions() {
		StringBuilder actions = new StringBuilder();
		for (Intent intent : host.started) {
			if (intent.getComponent().getClassName().equals(type.getName() + "_PlaylistManager")) {
				actions.append(intent.getAction().replaceAll(".*\\.", "")).append(' ');
			}
		}
		return actions.toString().trim();
	}

	@Test
	public void expandsAndSavesThePlaylistOnTheFirstRunAndLoadsItOnTheNext() throws Exception {
		assertEquals("LOAD EXPAND", managerActions());
		assertEquals(4, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
		assertTrue(host.app.getFileStreamPath(type.getSimpleName() + "_playlist.json").exists());
		host.close();
		host.started.clear();
		screen = host.open(type);
		assertEquals("LOAD", managerActions());
		assertEquals("Remote track", text(row(3), R.id.track_row_title));
	}

	@Test
	public void playsATappedTrackAndTheControlsWork() throws Exception {
		row(1).performClick();
		host.runServices();
		ShadowLooper.idleMainLooper(3500, TimeUnit.MILLISECONDS);
		assertEquals("Tone B", text(R.id.track_title));
		assertEquals("0:03", text(R.id.time_current));
		assertEquals("0:10", text(R.id.time_total));
		SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 7000, true);
		host.runServices();
		assertEquals("0:07", text(R.id.time_current));
		click(R.id.pause);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		assertTrue(host.audio.get().isPaused());
		click(R.id.play);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		assertEquals("0:07", text(R.id.time_current));
		click(R.id.next);
		assertEquals("Live stream", text(R.id.track_title));
		click(R.id.prev);
		click(R.id.prev);
		assertEquals("Tone A", text(R.id.track_title));

		click(R.id.indicator_shuffle);
		click(R.id.indicator_repeat);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audio.get().getShuffleMode());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audio.get().getRepeatMode());
		assertEquals(255, ((ImageView) screen.findViewById(R.id.indicator_shuffle)).getImageAlpha());
		click(R.id.indicator_shuffle);
		assertEquals(96, ((ImageView) screen.findViewById(R.id.indicator_shuffle)).getImageAlpha());
	}

	@Test
	public void showsWhatTheLookupFoundOrTheErrorToast() throws Exception {
		host.serve();
		String url = screen.getString(R.string.remote_file_url);
		ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Artist");
		host.chooseFromTrackMenu(row(3), R.string.audio_context_menu_track_info);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("The Artist", text(dialog.getWindow().getDecorView(), R.id.artist_text));
		dialog.dismiss();

		host.chooseFromTrackMenu(row(2), R.string.audio_context_menu_track_info);
		dialog = ShadowDialog.getLatestDialog();
		assertEquals("Live stream\n\nTest FM", text(dialog.getWindow().getDecorView(), R.id.title_text));
		assertTrue(text(dialog.getWindow().getDecorView(), R.id.shoutcast_text).contains("Band - Song"));
		dialog.dismiss();

		host.streamFails = true;
		host.chooseFromTrackMenu(row(2), R.string.audio_context_menu_track_info);
		assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
	}
}
