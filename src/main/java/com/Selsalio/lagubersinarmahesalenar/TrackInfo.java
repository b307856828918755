/*
 * A plain mutable holder with public fields and no logic; the metadata tasks fill it in.
 */
package com.Selsalio.lagubersinarmahesalenar;

/**
 * The tags of a file or an asset; a field is null when the track has no such tag.
 */
public class TrackInfo {

	public String title;
	public String artist;
	public String album;
	public String year;
}
