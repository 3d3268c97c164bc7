package net.bravenix.pml.offlinemp3vol1;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * The tracks of one screen, in list order, with the current track, the play order (sequential or
 * shuffled) and the repeat mode.
 */
public class Playlist {

	public enum RepeatMode {
		OFF,
		ONE_TRACK,
		ALL_TRACKS
	}

	public enum ShuffleMode {
		SEQUENTIAL,
		SHUFFLE
	}

	public enum ExpandMode {
		AUTOMATIC
	}

	/**
	 * Why the playlist moves on: the user asked for the next track, or the current one finished
	 * playing. Only a finished track is repeated under RepeatMode.ONE_TRACK.
	 */
	public enum AdvanceReason {
		MANUAL,
		COMPLETED
	}

	private static final Random random = new Random();

	/** Identifies the list, e.g. "Audio212904/playlist_689701_547916_212904". */
	public String id;
	public String title;
	/** Asset folder of the tracks that are assets; their uri is relative to it. */
	public String folder;
	// Carried from the template playlist to the expanded one and saved with it.
	public String fileTemplate;
	public String titleTemplate;
	public String descriptionTemplate;
	public String source;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

	private final List<AudioItem> items;
	/** Play order under ShuffleMode.SHUFFLE: order[k] is the index of the k-th track to play. */
	private int[] order;
	private int currentIndex = -1;

	Playlist(String id, String title, List<AudioItem> items) {
		this.id = id;
		this.title = title;
		// The part of the id before its first '/' names the screen's asset folder
		this.folder = id != null && id.indexOf('/') >= 0 ? id.substring(0, id.indexOf('/')) : "";
		this.items = items;
		this.order = new int[items.size()];
		for (int i = 0; i < order.length; i++)
			order[i] = i;
	}

	/**
	 * True when a track file of the arrays is a URL, so the playlist is built by expanding it in
	 * the playlist manager; asset-only arrays are built directly.
	 */
	public static boolean isExpandable(Context context, int typesResId, int filesResId) {
		Resources res = context.getResources();
		String[] types = res.getStringArray(typesResId);
		String[] files = res.getStringArray(filesResId);
		for (int i = 0; i < files.length; i++) {
			String type = i < types.length ? types[i] : null;
			if (AudioItem.isUrl(files[i]) && AudioItem.StreamType.parse(type, files[i]) != AudioItem.StreamType.ASSET)
				return true;
		}
		return false;
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	/** The item at index, or null for an index outside the list. */
	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getUrl(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	/** -1 when no track is current. */
	public int getCurrentIndex() {
		return currentIndex;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public void setCurrentIndex(int index) {
		currentIndex = isValidIndex(index) ? index : -1;
	}

	public boolean isCurrentItem(int index) {
		return index != -1 && index == currentIndex;
	}

	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).isSame(item))
				return i;
		}
		return -1;
	}

	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			String itemUri = items.get(i).uri;
			if (itemUri != null && itemUri.equals(uri))
				return i;
		}
		return -1;
	}

	/**
	 * Moves to the next track in play order. Past the last track it wraps to the first only under
	 * RepeatMode.ALL_TRACKS; a finished track (not a MANUAL step) stays current under ONE_TRACK.
	 * Returns false when there is no next track; the current index is then unchanged.
	 */
	public boolean advance(AdvanceReason reason) {
		if (items.isEmpty())
			return false;
		if (reason != AdvanceReason.MANUAL && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1)
			return true;
		int position = currentIndex == -1 ? -1 : playPosition(currentIndex);
		if (position + 1 < items.size())
			currentIndex = trackAt(position + 1);
		else if (repeatMode == RepeatMode.ALL_TRACKS)
			currentIndex = trackAt(0);
		else
			return false;
		return true;
	}

	/**
	 * Moves to the previous track in play order; before the first it wraps to the last only under
	 * RepeatMode.ALL_TRACKS. Returns false when there is no previous track.
	 */
	public boolean previous() {
		if (items.isEmpty())
			return false;
		int position = currentIndex == -1 ? items.size() : playPosition(currentIndex);
		if (position > 0)
			currentIndex = trackAt(position - 1);
		else if (repeatMode == RepeatMode.ALL_TRACKS)
			currentIndex = trackAt(items.size() - 1);
		else
			return false;
		return true;
	}

	/**
	 * Draws a new play order. The current track, if any, comes first so the others all follow it.
	 */
	public void shuffle() {
		List<Integer> indices = new ArrayList<Integer>();
		for (int i = 0; i < items.size(); i++) {
			if (i != currentIndex)
				indices.add(i);
		}
		Collections.shuffle(indices, random);
		if (currentIndex != -1)
			indices.add(0, currentIndex);
		for (int k = 0; k < order.length; k++)
			order[k] = indices.get(k);
	}

	private int trackAt(int position) {
		return shuffleMode == ShuffleMode.SHUFFLE ? order[position] : position;
	}

	private int playPosition(int index) {
		if (shuffleMode != ShuffleMode.SHUFFLE)
			return index;
		for (int k = 0; k < order.length; k++) {
			if (order[k] == index)
				return k;
		}
		return -1;
	}

	/** The same list: both carry the same id, whatever their tracks. */
	public boolean isSamePlaylist(Playlist other) {
		return other != null && (other == this || (id != null && id.equals(other.id)));
	}

	/**
	 * Called by the screens before a comparison. matches() compares the lists afresh on every
	 * call and keeps nothing between calls, so there is nothing to clear.
	 */
	public static void reset() {
	}

	/** Equal lists: the same list holding the same tracks in the same list order. */
	public boolean matches(Playlist other) {
		if (other == this)
			return true;
		if (!isSamePlaylist(other) || other.items.size() != items.size())
			return false;
		for (int i = 0; i < items.size(); i++) {
			if (!items.get(i).isSame(other.items.get(i)))
				return false;
		}
		return true;
	}

	/** Same tracks in the same play order. */
	public boolean hasSameOrder(Playlist other) {
		if (other == this)
			return true;
		if (other == null || other.items.size() != items.size())
			return false;
		for (int k = 0; k < order.length; k++) {
			if (!items.get(trackAt(k)).isSame(other.items.get(other.trackAt(k))))
				return false;
		}
		return true;
	}

	// ------------------------------------------------------------------------------------------

	/**
	 * Builds a playlist from a screen's four arrays (files, titles, descriptions, track types).
	 * withResources builds it directly; expand, run by the playlist managers off the main thread,
	 * also fetches every entry whose URL names a playlist file (M3U or PLS) and puts the tracks it
	 * lists in its place. build returns null when expanding failed or was cancelled.
	 */
	public static class PlaylistExpander {

		private static final int PENDING = 0, RUNNING = 1, DONE = 2, CANCELLED = 3, FAILED = 4;
		private static final int TIMEOUT_MILLIS = 15000;

		public String key;
		public String title;
		public String fileTemplate;
		public String titleTemplate;
		public String descriptionTemplate;
		public String source;
		// Set by the screens; the playlist does not keep them
		public String ownerClassName;
		public ExpandMode expandMode = ExpandMode.AUTOMATIC;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;

		private final List<AudioItem> items = new ArrayList<AudioItem>();
		private volatile int state = PENDING;
		private volatile HttpURLConnection connection;

		public PlaylistExpander(Context context) {
			if (context instanceof Activity && ((Activity) context).getTitle() != null)
				this.title = ((Activity) context).getTitle().toString();
		}

		public PlaylistExpander(String key, String title) {
			this.key = key;
			this.title = title;
		}

		public PlaylistExpander withResources(Context context, int filesResId, int titlesResId,
				int descriptionsResId, int typesResId) {
			Resources res = context.getResources();
			String[] files = res.getStringArray(filesResId);
			String[] titles = res.getStringArray(titlesResId);
			String[] descriptions = res.getStringArray(descriptionsResId);
			String[] types = res.getStringArray(typesResId);
			for (int i = 0; i < files.length; i++)
				items.add(newItem(files, titles, descriptions, types, i));
			return this;
		}

		/**
		 * Adds the entries of the arrays, fetching playlist files over the network; blocks until
		 * done, failed or cancelled.
		 */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
			if (state != PENDING)
				return this;
			state = RUNNING;
			try {
				for (int i = 0; i < files.length && state == RUNNING; i++) {
					AudioItem entry = newItem(files, titles, descriptions, types, i);
					if (entry.isStream() && isPlaylistFile(entry.uri))
						items.addAll(fetchPlaylistFile(entry));
					else
						items.add(entry);
				}
				synchronized (this) {
					if (state == RUNNING)
						state = DONE;
				}
			} catch (IOException e) {
				e.printStackTrace();
				synchronized (this) {
					if (state == RUNNING)
						state = FAILED;
				}
			}
			return this;
		}

		/** The playlist, or null when expanding failed or was cancelled. */
		public Playlist build() {
			if (state == CANCELLED || state == FAILED)
				return null;
			Playlist playlist = new Playlist(key, title, new ArrayList<AudioItem>(items));
			playlist.fileTemplate = fileTemplate;
			playlist.titleTemplate = titleTemplate;
			playlist.descriptionTemplate = descriptionTemplate;
			playlist.source = source;
			playlist.repeatMode = repeatMode;
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE)
				playlist.shuffle();
			return playlist;
		}

		/** Stops expanding; a fetch under way is disconnected. */
		public void cancel() {
			synchronized (this) {
				if (state == PENDING || state == RUNNING)
					state = CANCELLED;
			}
			HttpURLConnection c = connection;
			if (c != null)
				c.disconnect();
		}

		public boolean isPending() {
			return state == PENDING;
		}

		public boolean isRunning() {
			return state == RUNNING;
		}

		public boolean isCancelled() {
			return state == CANCELLED;
		}

		private static AudioItem newItem(String[] files, String[] titles, String[] descriptions, String[] types, int i) {
			String file = files[i].trim();
			return new AudioItem(file,
					i < titles.length ? titles[i] : "",
					i < descriptions.length ? descriptions[i] : "",
					AudioItem.StreamType.parse(i < types.length ? types[i] : null, file));
		}

		private static boolean isPlaylistFile(String url) {
			String path = url.split("[?#]", 2)[0].toLowerCase();
			return path.endsWith(".m3u") || path.endsWith(".pls");
		}

		/**
		 * The tracks an M3U or PLS file lists, each with the title the file gives it (else the
		 * entry's), the entry's description and the entry's type.
		 */
		private List<AudioItem> fetchPlaylistFile(AudioItem entry) throws IOException {
			URL url = new URL(entry.uri);
			List<String> lines = new ArrayList<String>();
			HttpURLConnection c = (HttpURLConnection) url.openConnection();
			connection = c;
			try {
				c.setConnectTimeout(TIMEOUT_MILLIS);
				c.setReadTimeout(TIMEOUT_MILLIS);
				if (c.getResponseCode() != HttpURLConnection.HTTP_OK)
					throw new IOException("HTTP " + c.getResponseCode() + " for " + entry.uri);
				BufferedReader reader = new BufferedReader(new InputStreamReader(c.getInputStream(), "UTF-8"));
				try {
					String line;
					while ((line = reader.readLine()) != null && state == RUNNING)
						lines.add(line.trim());
				} finally {
					reader.close();
				}
			} catch (IOException e) {
				// A disconnect by cancel() surfaces here; it is not a failure
				if (state == CANCELLED)
					return new ArrayList<AudioItem>();
				throw e;
			} finally {
				connection = null;
				c.disconnect();
			}
			List<String> uris = new ArrayList<String>();
			List<String> titles = new ArrayList<String>();
			if (url.getPath().toLowerCase().endsWith(".pls")) {
				// FileN=... and TitleN=..., N counting from 1
				Map<String, String> values = new HashMap<String, String>();
				for (String line : lines) {
					int eq = line.indexOf('=');
					if (eq > 0)
						values.put(line.substring(0, eq).trim().toLowerCase(), line.substring(eq + 1).trim());
				}
				for (int n = 1; values.containsKey("file" + n); n++) {
					uris.add(values.get("file" + n));
					titles.add(values.get("title" + n));
				}
			} else {
				// Lines not starting with '#' are the tracks; "#EXTINF:seconds,title" titles the next
				String extinf = null;
				for (String line : lines) {
					if (line.startsWith("#EXTINF:")) {
						int comma = line.indexOf(',');
						extinf = comma >= 0 ? line.substring(comma + 1).trim() : null;
					} else if (line.length() > 0 && !line.startsWith("#")) {
						uris.add(line);
						titles.add(extinf);
						extinf = null;
					}
				}
			}
			List<AudioItem> tracks = new ArrayList<AudioItem>();
			for (int i = 0; i < uris.size(); i++) {
				if (uris.get(i).length() == 0)
					continue;
				String trackTitle = titles.get(i);
				tracks.add(new AudioItem(new URL(url, uris.get(i)).toString(),
						trackTitle != null && trackTitle.length() > 0 ? trackTitle : entry.title,
						entry.description, entry.streamType));
			}
			return tracks;
		}
	}

	// ------------------------------------------------------------------------------------------

	/**
	 * A playlist saved as JSON in the app's files folder, with the time it was written. load reads
	 * a file's playlist and timestamp, getPlaylist hands the playlist over; write saves one. Setting
	 * stopMode to CANCEL stops a load; a write always runs to its end.
	 */
	public static class PlaylistFile {

		public enum StopMode {
			CANCEL
		}

		private static final int PENDING = 0, RUNNING = 1, DONE = 2, FAILED = 3;

		/** Milliseconds since the epoch when the file was written. */
		public long timestamp;
		public volatile StopMode stopMode;

		private Playlist playlist;
		private volatile int state = PENDING;

		public PlaylistFile() {
		}

		public PlaylistFile(Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * Reads the file; FileNotFoundException when there is none. Returns early, with
		 * isCancelled() true, when stopMode is set to CANCEL meanwhile.
		 */
		public void load(Context context, String filename) throws IOException {
			state = RUNNING;
			try {
				StringBuilder text = new StringBuilder();
				InputStreamReader reader = new InputStreamReader(
						new FileInputStream(new File(context.getFilesDir(), filename)), "UTF-8");
				try {
					char[] buffer = new char[4096];
					int n;
					while ((n = reader.read(buffer)) > 0) {
						if (stopMode == StopMode.CANCEL)
							return;
						text.append(buffer, 0, n);
					}
				} finally {
					reader.close();
				}
				JSONObject json = new JSONObject(text.toString());
				timestamp = json.getLong("timestamp");
				playlist = fromJson(json);
				state = DONE;
			} catch (JSONException e) {
				throw new IOException("Bad playlist file " + filename, e);
			} finally {
				if (state == RUNNING)
					state = FAILED;
			}
		}

		/** The playlist of the file load read. */
		public Playlist getPlaylist(Context context) {
			return playlist;
		}

		/** Writes the playlist and the current time to the file, replacing it. */
		public void write(Context context, String filename) throws IOException {
			state = RUNNING;
			try {
				timestamp = System.currentTimeMillis();
				JSONObject out = toJson(playlist);
				out.put("timestamp", timestamp);
				Writer writer = new OutputStreamWriter(new FileOutputStream(new File(context.getFilesDir(), filename)), "UTF-8");
				try {
					writer.write(out.toString());
				} finally {
					writer.close();
				}
				state = DONE;
			} catch (JSONException e) {
				throw new IOException("Cannot write playlist", e);
			} finally {
				if (state == RUNNING)
					state = FAILED;
			}
		}

		public boolean isPending() {
			return state == PENDING;
		}

		public boolean isRunning() {
			return state == RUNNING && stopMode != StopMode.CANCEL;
		}

		public boolean isCancelled() {
			return stopMode == StopMode.CANCEL;
		}

		public boolean hasFailed() {
			return state == FAILED;
		}

		private static JSONObject toJson(Playlist p) throws JSONException {
			JSONObject o = new JSONObject();
			o.put("id", p.id);
			o.put("title", p.title);
			o.put("fileTemplate", p.fileTemplate);
			o.put("titleTemplate", p.titleTemplate);
			o.put("descriptionTemplate", p.descriptionTemplate);
			o.put("source", p.source);
			o.put("repeatMode", p.repeatMode.name());
			o.put("shuffleMode", p.shuffleMode.name());
			o.put("playbackState", p.playbackState.name());
			o.put("currentIndex", p.currentIndex);
			JSONArray order = new JSONArray();
			for (int index : p.order)
				order.put(index);
			o.put("order", order);
			JSONArray items = new JSONArray();
			for (AudioItem item : p.items) {
				JSONObject i = new JSONObject();
				i.put("uri", item.uri);
				i.put("title", item.title);
				i.put("description", item.description);
				i.put("streamType", item.streamType.name());
				items.put(i);
			}
			o.put("items", items);
			return o;
		}

		private static Playlist fromJson(JSONObject o) throws JSONException {
			JSONArray array = o.getJSONArray("items");
			List<AudioItem> items = new ArrayList<AudioItem>();
			for (int k = 0; k < array.length(); k++) {
				JSONObject i = array.getJSONObject(k);
				items.add(new AudioItem(i.optString("uri", null), i.optString("title", null),
						i.optString("description", null), AudioItem.StreamType.valueOf(i.getString("streamType"))));
			}
			Playlist p = new Playlist(o.optString("id", null), o.optString("title", null), items);
			p.fileTemplate = o.optString("fileTemplate", null);
			p.titleTemplate = o.optString("titleTemplate", null);
			p.descriptionTemplate = o.optString("descriptionTemplate", null);
			p.source = o.optString("source", null);
			p.repeatMode = RepeatMode.valueOf(o.getString("repeatMode"));
			p.shuffleMode = ShuffleMode.valueOf(o.getString("shuffleMode"));
			p.playbackState = AudioService.PlaybackState.valueOf(o.getString("playbackState"));
			JSONArray order = o.getJSONArray("order");
			if (order.length() == items.size()) {
				for (int k = 0; k < order.length(); k++)
					p.order[k] = order.getInt(k);
			}
			p.setCurrentIndex(o.getInt("currentIndex"));
			return p;
		}
	}
}
