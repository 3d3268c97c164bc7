package net.bravenix.pml.offlinemp3vol1;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an audio file in the app's assets (uri relative to the playlist's
 * folder), a remote stream or a live stream (uri is a URL).
 */
public class AudioItem implements Parcelable {

	/**
	 * The kind of a track, named in the screens' track_types arrays ("asset", "stream",
	 * "live_stream").
	 */
	public enum StreamType {
		ASSET,
		STREAM,
		LIVE_STREAM;

		public boolean isLiveStream() {
			return this == LIVE_STREAM;
		}

		/**
		 * The type named by a track_types entry. An empty or unknown entry is taken from the file:
		 * a URL is a stream, anything else an asset.
		 */
		static StreamType parse(String name, String uri) {
			if (name != null) {
				for (StreamType type : values()) {
					if (type.name().equalsIgnoreCase(name.trim()))
						return type;
				}
			}
			return isUrl(uri) ? STREAM : ASSET;
		}
	}

	public String uri;
	public String title;
	public String description;
	// Read by the screens' share text; no track source of the app fills them, so they are not saved
	public String artist;
	public String album;
	public String year;
	public StreamType streamType;

	public AudioItem(String uri, String title, String description, StreamType streamType) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.streamType = streamType;
	}

	/** An item with no address, the same as no real track. */
	public static AudioItem empty() {
		return new AudioItem("", "", "", StreamType.ASSET);
	}

	static boolean isUrl(String uri) {
		if (uri == null)
			return false;
		String lower = uri.trim().toLowerCase();
		return lower.startsWith("http://") || lower.startsWith("https://");
	}

	public boolean isAsset() {
		return streamType == StreamType.ASSET;
	}

	/** A remote stream or live stream; its uri is a URL that can be shared. */
	public boolean isStream() {
		return streamType != StreamType.ASSET;
	}

	/** A remote track that is a whole file, so it can be downloaded to the cache. */
	public boolean isDownloadable() {
		return streamType == StreamType.STREAM;
	}

	public boolean isSame(AudioItem other) {
		return other != null
				&& equal(uri, other.uri)
				&& equal(title, other.title)
				&& equal(description, other.description)
				&& streamType == other.streamType;
	}

	/** Two nulls are the same; a null and an item are not. */
	public static boolean isSame(AudioItem a, AudioItem b) {
		if (a == null)
			return b == null;
		return a.isSame(b);
	}

	private static boolean equal(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	// Parcelable

	protected AudioItem(Parcel in) {
		uri = in.readString();
		title = in.readString();
		description = in.readString();
		streamType = StreamType.values()[in.readInt()];
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(uri);
		dest.writeString(title);
		dest.writeString(description);
		dest.writeInt(streamType.ordinal());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			return new AudioItem(in);
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
