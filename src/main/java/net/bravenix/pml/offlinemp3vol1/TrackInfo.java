package net.bravenix.pml.offlinemp3vol1;

/**
 * Tags read from a track by the track info lookups.
 */
public class TrackInfo {

	public String artist;
	public String album;
	public String year;

	public TrackInfo(String artist, String album, String year) {
		this.artist = artist;
		this.album = album;
		this.year = year;
	}
}
