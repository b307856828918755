/*
 * Holds the tracks, the current item index and a permutation of item indexes used as the shuffled
 * play order. previous and advance turn the current index into a play position, step it under the
 * repeat rules, then map the new position back to an item index. When sequential the position is
 * the item index itself; when shuffling it is the index's place in the permutation. setItems
 * resets the permutation to identity, and only shuffle reorders it. PlaylistExpander gathers
 * AudioItems for build, and PlaylistLoader writes every field, including the permutation and
 * current index, then rebuilds through an expander when reading.
 */
package com.Selsalio.lagubersinarmahesalenar;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * A screen's tracks: the items, the current index, the order they play in and the modes that pick the next
 * track. A PlaylistExpander builds it from the screen's four resource arrays; a PlaylistLoader saves it to and
 * reads it from a JSON file in the app's private files.
 */
public class Playlist {

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum ExpandMode { AUTOMATIC }

	/** Why the playlist moves on: the user asked for the next track, or the current one finished. */
	public enum AdvanceReason { MANUAL, COMPLETED }

	/** The playlist's identity, the class name of the screen that owns it; isSamePlaylist compares it. */
	public String id;
	/** The same id, as the screens put it in the play intent. */
	public String playlistId;
	/** The key the screen builds it under, e.g. "Audio517631/playlist_956957_417767_517631". */
	public String name;
	public String description;
	public String imageUri;
	public String author;
	/** When its tracks were expanded (ms). Saving keeps it, so a saved file ages from its expansion. */
	public long created;
	/** The asset sub-folder that asset urls are relative to; null for the assets root. */
	public String folder;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	/**
	 * PlaylistLoader does not write this field, so a playlist read from a file always starts as
	 * Stopped.
	 */
	public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

	/**
	 * Replaced as a whole by setItems, after which order holds exactly one entry per item.
	 */
	private final List<AudioItem> items = new ArrayList<>();
	/** The item indexes in the order they play while shuffling. */
	private int[] order = new int[0];
	/**
	 * -1 means no current track; moveTo sets it to -1 whenever a step runs past the play order.
	 */
	private int currentIndex = -1;

	/**
	 * True when any entry of the arrays is an http track: such a playlist is expanded by the screen's
	 * playlist manager on its worker thread, saved and loaded; the others are built at once.
	 */
	public static boolean isExpandable(Context context, int typesRes, int filesRes) {
		Resources resources = context.getResources();
		String[] types = resources.getStringArray(typesRes), files = resources.getStringArray(filesRes);
		// The loop stops at the shorter array, so extra entries in either one are ignored. An
		// empty files array gives false. Any type other than TrackType.FILE counts, not only http.
		for (int i = 0; i < files.length && i < types.length; i++) {
			if (TrackType.fromOrdinal(types[i]) != TrackType.FILE) {
				return true;
			}
		}
		return false;
	}

	/** Called before playlists are compared; nothing needs loading beyond the class itself. */
	public static void ensureLoaded() {
	}

	public int size() {
		return items.size();
	}

	/** Same playlist: the same id, whatever its tracks or object. */
	public boolean isSamePlaylist(Playlist other) {
		// A null id never matches, so a playlist without an id is not even the same playlist as
		// itself.
		return other != null && id != null && id.equals(other.id);
	}

	/** The very same object. */
	public boolean isSameAs(Object other) {
		return this == other;
	}

	/** The same tracks in the same play order, so one need not be shuffled again to match the other. */
	public boolean isSameContent(Playlist other) {
		// Sizes and play orders are compared first because that is cheap; items are then compared
		// pairwise with AudioItem.matches, position by position.
		if (other == null || other.size() != size() || !Arrays.equals(order, other.order)) {
			return false;
		}
		for (int i = 0; i < size(); i++) {
			if (!items.get(i).matches(other.items.get(i))) {
				return false;
			}
		}
		return true;
	}

	/** -1 when there is no current track. */
	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		currentIndex = index;
	}

	public boolean isCurrentIndex(int index) {
		// The index >= 0 test makes -1 never count as current, even while currentIndex is -1.
		return index >= 0 && index == currentIndex;
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < size();
	}

	public AudioItem getItem(int index) {
		// Throws IndexOutOfBoundsException for an index outside 0..size()-1; check with
		// isValidIndex first.
		return items.get(index);
	}

	/** Null when there is no current track. */
	public AudioItem getCurrentTrack() {
		return isValidIndex(currentIndex) ? items.get(currentIndex) : null;
	}

	public String getUrl(int index) {
		return items.get(index).url;
	}

	/** The index of this very item, -1 if it is not in the playlist. */
	public int indexOf(AudioItem item) {
		return items.indexOf(item);
	}

	/** The index of the first item with this url, -1 if none. */
	public int indexOf(String url) {
		for (int i = 0; i < size(); i++) {
			if (items.get(i).url.equals(url)) {
				return i;
			}
		}
		return -1;
	}

	/** Draws a new play order that visits every track once, starting with the current one. */
	public void shuffle() {
		// A Fisher–Yates pass: each position i, from the end, swaps with a random j in 0..i, so
		// every permutation is equally likely.
		Random random = new Random();
		for (int i = order.length - 1; i > 0; i--) {
			int j = random.nextInt(i + 1);
			int swap = order[i];
			order[i] = order[j];
			order[j] = swap;
		}
		// The current track is then swapped into first place, so shuffling during playback starts
		// the new order at the track already playing. Example: shuffled [2,0,1] with current 1
		// becomes [1,0,2]. With current -1 nothing matches and the order stays as drawn.
		for (int i = 1; i < order.length; i++) {
			if (order[i] == currentIndex) {
				order[i] = order[0];
				order[0] = currentIndex;
			}
		}
	}

	/** Goes one track back in play order; from the first it goes to the last when repeating, else stays. */
	public void previous() {
		// Sequential example with 3 tracks and current 0: the position becomes -1, so OFF stays on
		// 0 and ONE_TRACK or ALL_TRACKS go to 2. From current -1 the position is -2, which goes
		// the same way.
		int position = playPosition() - 1;
		if (position < 0) {
			position = repeatMode == RepeatMode.OFF ? 0 : size() - 1;
		}
		moveTo(position);
	}

	/**
	 * Goes to the next track in play order. A track that finished plays again under ONE_TRACK. After the
	 * last track the playlist starts over unless repeat is OFF; then there is no next track and the current
	 * index becomes -1 (advancing from -1 starts at the first track).
	 */
	public void advance(AdvanceReason reason) {
		// Only a completed track with a valid current index repeats; a MANUAL skip moves on even
		// under ONE_TRACK.
		if (repeatMode == RepeatMode.ONE_TRACK && reason != AdvanceReason.MANUAL && isValidIndex(currentIndex)) {
			return;
		}
		// Sequential example with 3 tracks and current 2: the position becomes 3, which is past
		// the end. OFF leads to -1 (no track), and either repeat mode wraps to 0. On an empty
		// playlist both branches leave the index at -1.
		int position = playPosition() + 1;
		if (position >= size()) {
			position = repeatMode == RepeatMode.OFF ? -1 : 0;
		}
		moveTo(position);
	}

	/** The position of the current track in play order, -1 when there is none. */
	private int playPosition() {
		// When not shuffling, the play position equals the item index.
		if (shuffleMode != ShuffleMode.SHUFFLE || !isValidIndex(currentIndex)) {
			return isValidIndex(currentIndex) ? currentIndex : -1;
		}
		// A linear search, because order maps position to item and this needs the reverse.
		for (int i = 0; i < order.length; i++) {
			if (order[i] == currentIndex) {
				return i;
			}
		}
		return -1;
	}

	/** Makes the track at this position of the play order current; none when the position is outside it. */
	private void moveTo(int position) {
		// While shuffling, the position indexes into order. Example: order [1,0,2] at position 1
		// makes item 0 current.
		currentIndex = !isValidIndex(position) ? -1 : shuffleMode == ShuffleMode.SHUFFLE ? order[position] : position;
	}

	private void setItems(List<AudioItem> tracks) {
		items.clear();
		items.addAll(tracks);
		// Resetting to identity means that switching to SHUFFLE without calling shuffle still
		// plays in item order.
		order = new int[items.size()];
		for (int i = 0; i < order.length; i++) {
			order[i] = i;
		}
	}

	/**
	 * Builds a playlist: a screen sets its key, owner and modes and adds its tracks with withTracks; a
	 * playlist manager creates it with (id, name), copies the other fields and adds the tracks with expand.
	 * The manager may cancel it from another thread.
	 */
	public static class PlaylistExpander {
		public String playlistKey;
		public ExpandMode expandMode = ExpandMode.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		/** The owner's class name, which becomes the playlist's id. */
		public String playlistId;
		public String description;
		public String imageUri;
		public String author;
		public long created;

		private final List<AudioItem> items = new ArrayList<>();
		/**
		 * Volatile because a playlist manager reads and cancels these from another thread while
		 * expand runs.
		 */
		private volatile boolean running, done, cancelled;

		/** An expander owned by this context (a screen): its class name is the id. */
		public PlaylistExpander(Context context) {
			// The name stays null until playlistKey is set, as MusicScreen.emptyPlaylist does.
			this(context.getClass().getName(), null);
		}

		/** An expander for the playlist with this id and name (its key). */
		public PlaylistExpander(String id, String name) {
			playlistId = id;
			playlistKey = name;
		}

		/** Adds the tracks of the screen's four resource arrays. */
		public PlaylistExpander withTracks(Context context, int filesRes, int titlesRes, int descriptionsRes,
				int typesRes) {
			Resources resources = context.getResources();
			return expand(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
					resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
		}

		/** Adds one track for each file, with its title, description and TrackType ordinal. */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
				String[] typeOrdinals) {
			running = true;
			// Cancellation is checked before each item, so a cancelled expander keeps the items
			// added so far and is still marked done.
			for (int i = 0; i < files.length && !cancelled; i++) {
				// titles, descriptions and typeOrdinals are indexed by the files position, so each
				// needs at least as many entries as files, or an ArrayIndexOutOfBoundsException is
				// thrown.
				items.add(new AudioItem(files[i], titles[i], descriptions[i], TrackType.fromOrdinal(typeOrdinals[i])));
			}
			running = false;
			done = true;
			return this;
		}

		public Playlist build() {
			Playlist playlist = new Playlist();
			playlist.id = playlistId;
			playlist.playlistId = playlistId;
			playlist.name = playlistKey;
			playlist.description = description;
			playlist.imageUri = imageUri;
			playlist.author = author;
			playlist.created = created;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			// setItems copies the list into the playlist's own, so tracks added to the expander
			// afterwards do not reach a playlist already built.
			playlist.setItems(items);
			return playlist;
		}

		public void cancel() {
			cancelled = true;
		}

		public boolean isCancelled() {
			return cancelled;
		}

		/** Made for a request, not yet expanding. */
		public boolean isStarted() {
			// Becomes false once expand begins or cancel is called, and stays false after expand
			// ends.
			return !running && !done && !cancelled;
		}

		public boolean isRunning() {
			return running;
		}
	}

	/**
	 * Writes a playlist to, and reads one from, a JSON file in the app's private files. A manager runs it on
	 * its worker thread and cancels it by setting its state.
	 */
	public static class PlaylistLoader {
		public enum LoaderState { IDLE, READING, WRITING, DONE, FAILED, CANCELLED }

		/**
		 * Volatile so a manager on another thread can set CANCELLED; finish then leaves it instead
		 * of marking DONE.
		 */
		public volatile LoaderState state = LoaderState.IDLE;
		/** When the playlist read or written was expanded (its created time). */
		public long timestampMillis;
		/**
		 * Null with the no-argument constructor until read succeeds.
		 */
		private Playlist playlist;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/** Reads the file; FileNotFoundException when there is none, IOException when it is not a playlist. */
		public void read(Context context, String fileName) throws IOException {
			state = LoaderState.READING;
			// A missing file makes openFileInput throw FileNotFoundException, an IOException that
			// the catch below rethrows unchanged.
			try (InputStream in = context.openFileInput(fileName)) {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				for (int n; (n = in.read(buffer)) > 0; ) {
					bytes.write(buffer, 0, n);
				}
				// The whole file is decoded as UTF-8 and parsed in one go.
				playlist = fromJson(new JSONObject(bytes.toString("UTF-8")));
				timestampMillis = playlist.created;
				finish(LoaderState.READING);
			} catch (IOException | JSONException | RuntimeException e) {
				state = LoaderState.FAILED;
				throw e instanceof IOException ? (IOException) e : new IOException(e);
			}
		}

		/** The playlist read. */
		public Playlist createPlaylist(Context context) {
			// The context is not used; this returns the playlist given to the constructor or last
			// read.
			return playlist;
		}

		/** Writes the playlist; one never saved before is stamped with the time now. */
		public void write(Context context, String fileName) throws IOException {
			state = LoaderState.WRITING;
			// Only a playlist with created == 0 is stamped, so a saved file keeps the time of its
			// first stamping and ages from then.
			if (playlist.created == 0) {
				playlist.created = System.currentTimeMillis();
			}
			timestampMillis = playlist.created;
			// MODE_PRIVATE replaces any existing file of that name.
			try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
				out.write(toJson(playlist).toString().getBytes("UTF-8"));
				finish(LoaderState.WRITING);
			} catch (IOException | JSONException e) {
				state = LoaderState.FAILED;
				throw e instanceof IOException ? (IOException) e : new IOException(e);
			}
		}

		/** Done, unless cancelled meanwhile. */
		private void finish(LoaderState from) {
			// Any state other than the one this step set, in practice CANCELLED, is left alone.
			if (state == from) {
				state = LoaderState.DONE;
			}
		}

		public boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		public boolean hasFailed() {
			return state == LoaderState.FAILED;
		}

		public boolean isReading() {
			return state == LoaderState.READING;
		}

		public boolean isWriting() {
			return state == LoaderState.WRITING;
		}

		/**
		 * Track types are stored by ordinal, and the modes by enum name. JSONObject.put drops a
		 * key whose value is null, so null strings are simply left out; fromJson reads them back
		 * as null through optString with a null default.
		 */
		private static JSONObject toJson(Playlist playlist) throws JSONException {
			JSONArray items = new JSONArray();
			for (AudioItem item : playlist.items) {
				items.put(new JSONObject().put("url", item.url).put("title", item.title)
						.put("description", item.description).put("type", item.trackType.ordinal()));
			}
			JSONArray order = new JSONArray();
			for (int index : playlist.order) {
				order.put(index);
			}
			return new JSONObject().put("id", playlist.id).put("name", playlist.name)
					.put("description", playlist.description).put("imageUri", playlist.imageUri)
					.put("author", playlist.author).put("created", playlist.created).put("folder", playlist.folder)
					.put("shuffleMode", playlist.shuffleMode.name()).put("repeatMode", playlist.repeatMode.name())
					.put("currentIndex", playlist.currentIndex).put("order", order).put("items", items);
		}

		private static Playlist fromJson(JSONObject json) throws JSONException {
			// id, created, shuffleMode, repeatMode, items, currentIndex and order are required:
			// getX throws JSONException when one is missing, and read turns that into IOException.
			PlaylistExpander expander = new PlaylistExpander(json.getString("id"), json.optString("name", null));
			expander.description = json.optString("description", null);
			expander.imageUri = json.optString("imageUri", null);
			expander.author = json.optString("author", null);
			expander.created = json.getLong("created");
			expander.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
			expander.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
			JSONArray items = json.getJSONArray("items");
			for (int i = 0; i < items.length(); i++) {
				JSONObject item = items.getJSONObject(i);
				expander.items.add(new AudioItem(item.getString("url"), item.optString("title", null),
						item.optString("description", null), TrackType.values()[item.getInt("type")]));
			}
			// build gives an identity order and current index -1, which the saved values overwrite
			// below.
			Playlist playlist = expander.build();
			// Set after build because the expander has no folder field.
			playlist.folder = json.optString("folder", null);
			playlist.currentIndex = json.getInt("currentIndex");
			JSONArray order = json.getJSONArray("order");
			for (int i = 0; i < order.length(); i++) {
				playlist.order[i] = order.getInt(i);
			}
			return playlist;
		}
	}
}
