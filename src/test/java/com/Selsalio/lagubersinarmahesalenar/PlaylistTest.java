/*
 * Checks Playlist's own rules on small generated lists: the shuffle order from the current track,
 * what advance and previous do under each repeat mode, and the difference between isSamePlaylist
 * and isSameAs.
 */
package com.Selsalio.lagubersinarmahesalenar;

import static com.Selsalio.lagubersinarmahesalenar.Playlist.AdvanceReason.COMPLETED;
import static com.Selsalio.lagubersinarmahesalenar.Playlist.AdvanceReason.MANUAL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules of Playlist that the screens and the service rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

	/**
	 * Builds size tracks named t0.wav, t1.wav and so on, with empty texts and type "0", under the
	 * given id and a fixed key.
	 */
	private static Playlist playlist(String id, int size) {
		String[] files = new String[size], texts = new String[size], types = new String[size];
		for (int i = 0; i < size; i++) {
			files[i] = "t" + i + ".wav";
			texts[i] = "";
			types[i] = "0";
		}
		return new Playlist.PlaylistExpander(id, "key").expand(files, texts, texts, types).build();
	}

	@Test
	public void theShuffleOrderVisitsEveryTrackOnceFromTheCurrentOne() {
		Playlist playlist = playlist("a", 8);
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		playlist.setCurrentIndex(5);
		playlist.shuffle();
		Set<Integer> played = new HashSet<>();
		// Follows advance(COMPLETED) until the index is -1; add returns false on a repeat, which
		// fails the test.
		for (int i = 5; i != -1; i = playlist.getCurrentIndex()) {
			assertTrue(played.add(i));
			playlist.advance(COMPLETED);
		}
		assertEquals(8, played.size());
	}

	@Test
	public void repeatAtTheEndOfTheList() {
		Playlist playlist = playlist("a", 3);
		playlist.setCurrentIndex(2);
		// With repeat off, completing the last track gives -1.
		playlist.advance(COMPLETED);
		assertEquals(-1, playlist.getCurrentIndex());

		// ONE_TRACK repeats only on COMPLETED; MANUAL moves on and wraps from 2 to 0.
		playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		playlist.setCurrentIndex(2);
		playlist.advance(COMPLETED);
		assertEquals(2, playlist.getCurrentIndex());
		playlist.advance(MANUAL);
		assertEquals(0, playlist.getCurrentIndex());

		// ALL_TRACKS wraps 2 to 0 on completion, and previous() wraps 0 back to 2.
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		playlist.setCurrentIndex(2);
		playlist.advance(COMPLETED);
		assertEquals(0, playlist.getCurrentIndex());
		playlist.previous();
		assertEquals(2, playlist.getCurrentIndex());
	}

	@Test
	public void samePlaylistMeansTheSameIdSameAsTheSameObject() {
		// Two lists built with the same id count as the same playlist but not the same object; a
		// different id or null does not.
		Playlist playlist = playlist("Audio517631", 2), again = playlist("Audio517631", 2);
		assertTrue(playlist.isSamePlaylist(again));
		assertFalse(playlist.isSameAs(again));
		assertTrue(playlist.isSameAs(playlist));
		assertFalse(playlist.isSamePlaylist(playlist("Audio517632", 2)));
		assertFalse(playlist.isSamePlaylist(null));
	}
}
