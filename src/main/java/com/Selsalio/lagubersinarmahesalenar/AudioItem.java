/*
 * A Parcelable track record that crosses components with all seven fields in a fixed order. The
 * form of url alone decides how the track is loaded: http by prefix, absolute paths and file: URIs
 * as files, everything else as an asset. Two items count as the same track when their urls are
 * equal.
 */
package com.Selsalio.lagubersinarmahesalenar;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: its location (an asset name, a file path or an http URL), what is shown of it,
 * and the tags that a track info lookup found.
 */
public class AudioItem implements Parcelable {

	/**
	 * A single instance, returned by every empty() call.
	 */
	private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.FILE);

	public String url;
	public String title;
	public String description;
	public String artist;
	public String album;
	public String year;
	public TrackType trackType;

	public AudioItem(String url, String title, String description, TrackType trackType) {
		this.url = url;
		this.title = title;
		this.description = description;
		this.trackType = trackType;
	}

	/** An item that matches no track. */
	public static AudioItem empty() {
		return EMPTY;
	}

	public boolean isHttp() {
		return url != null && (url.startsWith("http://") || url.startsWith("https://"));
	}

	/** A live stream: its URL is part of what is shared. */
	public boolean isStream() {
		// Decided by the track type, not by the url.
		return trackType.isLive();
	}

	/** An asset name, relative to the playlist's folder. */
	public boolean isAsset() {
		return url != null && !isHttp() && !url.startsWith("/") && !url.startsWith("file:");
	}

	/** Same location. */
	public boolean matches(AudioItem other) {
		// A null url matches nothing, not even another null url.
		return other != null && url != null && url.equals(other.url);
	}

	public static boolean isSameTrack(AudioItem a, AudioItem b) {
		// A null on either side gives false.
		return a != null && a.matches(b);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(url);
		out.writeString(title);
		out.writeString(description);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
		// Stored by ordinal, so the order of TrackType's constants must be the same on both ends.
		out.writeInt(trackType.ordinal());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// Fields are read in the order writeToParcel wrote them; the type starts as null and
			// is set after the constructor.
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			item.trackType = TrackType.values()[in.readInt()];
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
