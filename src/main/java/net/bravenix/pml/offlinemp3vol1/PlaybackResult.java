package net.bravenix.pml.offlinemp3vol1;

/**
 * Status of a stream server: the fields of its status page (current listeners, online flag,
 * peak, maximum and unique listeners, bitrate, current song).
 */
public class PlaybackResult {

	private static final PlaybackResult EMPTY = new PlaybackResult(0, 0, 0, 0, 0, 0, "");

	public final int currentListeners;
	/** Non-zero when the server reports the stream as up. */
	public final int online;
	public final int peakListeners;
	public final int maxListeners;
	public final int uniqueListeners;
	public final int bitrate;
	private final String songTitle;

	public PlaybackResult(int currentListeners, int online, int peakListeners, int maxListeners,
			int uniqueListeners, int bitrate, String songTitle) {
		this.currentListeners = currentListeners;
		this.online = online;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.songTitle = songTitle != null ? songTitle : "";
	}

	/**
	 * The one result that stands for "no status": callers compare against it by identity.
	 */
	public static PlaybackResult empty() {
		return EMPTY;
	}

	public String getSongTitle() {
		return songTitle;
	}
}
