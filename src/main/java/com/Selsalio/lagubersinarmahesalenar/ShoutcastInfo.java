/*
 * Holds station info. The three header strings are fixed at construction, with null turned into
 * "". The status-page numbers are set afterwards through public fields and stay 0 until filled.
 * empty() always returns one shared instance, so callers can compare with ==.
 */
package com.Selsalio.lagubersinarmahesalenar;

/**
 * What a live stream's server tells of it (StreamMetadataTask): station name, genre and the title
 * on air ("" when not sent), and from its status page whether it is on air, the listener figures
 * of the track info dialog and the bitrate.
 */
public class ShoutcastInfo {

	/**
	 * Built from nulls, so its name, genre and song title are all "" and every number is 0.
	 */
	private static final ShoutcastInfo EMPTY = new ShoutcastInfo(null, null, null);

	private final String name;
	public final String genre;
	private final String songTitle;
	/** Non-zero: the stream is on air. */
	public int streamStatus;
	public int currentListeners;
	public int uniqueListeners;
	public int peakListeners;
	public int maxListeners;
	/** In kbit/s. */
	public int bitrate;

	ShoutcastInfo(String name, String genre, String songTitle) {
		this.name = name != null ? name : "";
		this.genre = genre != null ? genre : "";
		this.songTitle = songTitle != null ? songTitle : "";
	}

	/** No info; the screens compare with it by identity. */
	public static ShoutcastInfo empty() {
		return EMPTY;
	}

	public String getName() {
		return name;
	}

	public String getSongTitle() {
		return songTitle;
	}
}
