/*
 * Shows a playlist in a RecyclerView: each row gets the track title, an activated state for the
 * current track while playback is not stopped, and a text for the track's offline copy read from
 * the shared cache map. Taps and long presses read the row's position when the event happens and
 * hand it to the screen's listeners. After the screen fills the context menu, addCacheEntries adds
 * the copy entries for a non-live http track, with the track index as each entry's item id.
 * setPlaylist swaps the list and rebinds every row.
 */
package com.Selsalio.lagubersinarmahesalenar;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The track list of a screen: a row per track with its title and the state of its offline copy, the playing
 * track marked. A tap plays the track; a long press opens the track menu, which the screen fills and to which
 * the offline-copy entries (groups 11-19) that apply to an http track are added where the screen handles them.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.TrackViewHolder> {

	/**
	 * Receives the adapter position of the tapped row.
	 */
	public interface TrackClickListener {
		void onTrackClick(int index);
	}

	/**
	 * Fills the track menu for the row at index; the offline-copy entries are added after it
	 * returns.
	 */
	public interface ContextMenuListener {
		void onCreateTrackMenu(ContextMenu menu, int index);
	}

	/**
	 * Holds the row's two text views, looked up once when the row is inflated.
	 */
	static class TrackViewHolder extends RecyclerView.ViewHolder {
		final TextView title;
		final TextView state;

		TrackViewHolder(View row) {
			super(row);
			title = (TextView) row.findViewById(R.id.track_row_title);
			state = (TextView) row.findViewById(R.id.track_row_state);
		}
	}

	private final Context context;
	private final TrackClickListener clickListener;
	private final ContextMenuListener menuListener;
	/**
	 * Layout resource inflated for each row; it must contain track_row_title and track_row_state.
	 */
	private final int rowLayout;
	/**
	 * May be null, in which case the list is empty and getItem gives null.
	 */
	private Playlist playlist;
	/** Whether the track menu offers the offline-copy entries; the screens on MusicControls handle none. */
	boolean offersCopies = true;

	public TrackListAdapter(Context context, TrackClickListener clickListener, ContextMenuListener menuListener,
			Playlist playlist, int rowLayout) {
		this.context = context;
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// Rebinds every row, since the new list may differ in size and order.
		notifyDataSetChanged();
	}

	public Object getItem(int index) {
		// Null for no playlist or an index out of range, so a stale position from an event gives
		// null instead of throwing.
		return playlist != null && playlist.isValidIndex(index) ? playlist.getItem(index) : null;
	}

	@Override
	public int getItemCount() {
		// With no playlist the count is 0, so onBindViewHolder, which uses playlist without a null
		// check, is never called.
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// Listeners are set once per holder and read the position when the event happens, so a
		// recycled or moved row reports its current index; getAdapterPosition can be
		// RecyclerView.NO_POSITION while a change is pending.
		final TrackViewHolder holder = new TrackViewHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clickListener.onTrackClick(holder.getAdapterPosition());
			}
		});
		holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				int index = holder.getAdapterPosition();
				// The screen's entries come first; the copy entries follow in the same menu.
				menuListener.onCreateTrackMenu(menu, index);
				addCacheEntries(menu, index);
			}
		});
		return holder;
	}

	@Override
	public void onBindViewHolder(TrackViewHolder holder, int position) {
		AudioItem item = playlist.getItem(position);
		holder.title.setText(item.title);
		// Only the current track is marked, and only while playback is not Stopped.
		holder.itemView.setActivated(playlist.isCurrentIndex(position)
				&& playlist.playbackState != AudioService.PlaybackState.Stopped);
		// READY and STOPPED name no copy of their own: a track with a copy on disk then shows it has one.
		String[] states = context.getResources().getStringArray(R.array.cache_states);
		CacheItem cached = cacheItem(item);
		String state = states[cached.state.ordinal()];
		// Example: a downloaded track whose state entry is empty shows the DOWNLOADED text, which
		// the screens' tests read as "Offline copy".
		holder.state.setText(state.isEmpty() && cached.downloaded ? states[CacheItem.CacheState.DOWNLOADED.ordinal()] : state);
	}

	/** The item of the track's offline copy, empty for a track that has none to offer. */
	private static CacheItem cacheItem(AudioItem item) {
		AudioCacheMap cache = AudioCacheService.getAudioCacheMap(AudioCacheService.SHARED_CACHE_FILE);
		// Files and live streams never have a copy; a missing cache map also gives the empty item.
		return item.isHttp() && !item.trackType.isLive() && cache != null ? cache.getItem(item.url) : CacheItem.empty();
	}

	private void addCacheEntries(ContextMenu menu, int index) {
		AudioItem item = (AudioItem) getItem(index);
		// No entries when copies are off, the index no longer names a track, or the track is not a
		// downloadable http file.
		if (!offersCopies || item == null || !item.isHttp() || item.trackType.isLive()) {
			return;
		}
		CacheItem cached = cacheItem(item);
		// A downloaded copy decides before the state: play, reset and delete are offered, plus
		// pause and stop when this is the track now playing.
		if (cached.downloaded) {
			// The group names the action and the item id carries the track index for the screen's
			// handler.
			menu.add(14, index, 0, R.string.audio_context_menu_play_copy);
			if (playlist.isCurrentIndex(index) && playlist.playbackState != AudioService.PlaybackState.Stopped) {
				menu.add(16, index, 0, R.string.audio_context_menu_pause);
				menu.add(17, index, 0, R.string.audio_context_menu_stop);
			}
			menu.add(18, index, 0, R.string.audio_context_menu_reset_position);
			menu.add(19, index, 0, R.string.audio_context_menu_delete_copy);
		} else if (cached.state == CacheItem.CacheState.QUEUED || cached.state == CacheItem.CacheState.DOWNLOADING) {
			menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
		} else {
			// With no copy and none under way, the choice is download and play, or download only.
			menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
			menu.add(12, index, 0, R.string.audio_context_menu_download);
		}
	}
}
