/*
 * Exercises Playlist with its nested PlaylistExpander and PlaylistFile directly, without going
 * through the managers. Remote playlist files are served by a local com.sun HttpServer that serve
 * starts on a free port, with one context per path; stopServer releases any waiting handler and
 * then stops it. The tones helper builds small asset-only playlists for the file, stepping and
 * comparison tests, while the expansion tests use the shipped screen arrays or the local server.
 */
package net.bravenix.pml.offlinemp3vol1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Playlists as the screens and their playlist managers build, expand, save and step them.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private HttpServer server;
	/**
	 * Counted down in stopServer so a handler still waiting on a /slow path returns; each wait is
	 * also capped at 10 seconds.
	 */
	private final CountDownLatch release = new CountDownLatch(1);

	@After
	public void stopServer() {
		release.countDown();
		if (server != null)
			server.stop(0);
	}

	/** A server on 127.0.0.1 answering path -> body; "/slow.m3u" waits until the test ends. */
	private String serve(final String... pathsAndBodies) throws Exception {
		// Port 0 lets the system pick a free port, which is read back into the returned base URL;
		// a backlog of 0 takes the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Arguments come in pairs, path then body, so an odd count throws
		// ArrayIndexOutOfBoundsException on the last path.
		for (int i = 0; i < pathsAndBodies.length; i += 2) {
			final byte[] body = pathsAndBodies[i + 1].getBytes("UTF-8");
			server.createContext(pathsAndBodies[i], exchange -> {
				// A path starting with /slow is held until the latch is released or 10 seconds
				// pass, keeping an expansion busy long enough to be cancelled.
				if (exchange.getRequestURI().getPath().startsWith("/slow")) {
					try {
						release.await(10, TimeUnit.SECONDS);
					} catch (InterruptedException e) {
						// ends the answer
					}
				}
				// The length sent is the UTF-8 byte count, not the character count.
				exchange.sendResponseHeaders(200, body.length);
				OutputStream out = exchange.getResponseBody();
				out.write(body);
				out.close();
			});
		}
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/**
	 * For count 3 this gives files t0.wav to t2.wav, titles and descriptions T0 to T2, all of type
	 * asset, under key Screen/list.
	 */
	private static Playlist tones(int count) {
		String[] files = new String[count], texts = new String[count], types = new String[count];
		for (int i = 0; i < count; i++) {
			files[i] = "t" + i + ".wav";
			texts[i] = "T" + i;
			types[i] = "asset";
		}
		return new Playlist.PlaylistExpander("Screen/list", "List").expand(files, texts, texts, types).build();
	}

	@Test
	public void screenArraysGiveTheShippedAssetTracks() throws Exception {
		// isExpandable must be false for the shipped Audio212904 arrays, and the playlist built
		// from them must be three plain asset tracks.
		assertFalse(Playlist.isExpandable(app, R.array.Audio212904_track_types, R.array.Audio212904_track_files));
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
		expander.key = "Audio212904/playlist_689701_547916_212904";
		Playlist playlist = expander.withResources(app, R.array.Audio212904_track_files, R.array.Audio212904_track_titles,
				R.array.Audio212904_track_descriptions, R.array.Audio212904_track_types).build();

		assertEquals(3, playlist.size());
		// A freshly built playlist has no current track: its index is -1.
		assertEquals(-1, playlist.getCurrentIndex());
		assertEquals("Audio212904", playlist.folder);
		AudioItem item = playlist.getItem(0);
		assertTrue(item.isAsset());
		assertFalse(item.isStream() || item.isDownloadable() || item.streamType.isLiveStream());
		// Every track is an asset the player can open as folder/uri
		for (int i = 0; i < playlist.size(); i++) {
			// Each track is opened as folder plus uri under the assets, for example Audio212904
			// followed by its file name; open throws if the asset is absent, and read must yield
			// at least one byte.
			InputStream in = app.getAssets().open(playlist.folder + "/" + playlist.getUrl(i));
			assertTrue(in.read() >= 0);
			in.close();
		}
	}

	@Test
	public void expandReplacesPlaylistFilesWithTheirTracks() throws Exception {
		// The m3u has one relative entry with #EXTINF, a blank line, a comment line and an
		// absolute URL; the pls lists two files but gives a title only to the first.
		String base = serve(
				"/radio.m3u", "#EXTM3U\n#EXTINF:-1,Morning\nmorning.mp3\n\n# note\nhttp://127.0.0.1:1/late.mp3\n",
				"/radio.pls", "[playlist]\nFile1=http://127.0.0.1:1/one\nTitle1=One\nFile2=http://127.0.0.1:1/two\nNumberOfEntries=2\n");
		Playlist playlist = new Playlist.PlaylistExpander("Screen/list", "List").expand(
				new String[] { "a.wav", base + "/radio.m3u", base + "/radio.pls", base + "/live" },
				new String[] { "A", "Radio", "Pls", "Live" },
				new String[] { "", "Radio d", "Pls d", "" },
				new String[] { "asset", "stream", "live_stream", "live_stream" }).build();

		// Six tracks: a.wav, the two m3u entries, the two pls entries, and the /live URL kept as
		// it is.
		assertEquals(6, playlist.size());
		assertEquals("a.wav", playlist.getUrl(0));
		// The relative m3u entry resolves against the playlist file's URL, giving
		// base/morning.mp3; its #EXTINF title replaces Radio while the description stays the row's
		// own.
		assertEquals(base + "/morning.mp3", playlist.getUrl(1));
		assertEquals("Morning", playlist.getItem(1).title);
		assertEquals("Radio d", playlist.getItem(1).description);
		assertEquals("http://127.0.0.1:1/late.mp3", playlist.getUrl(2));
		// The m3u entry without #EXTINF keeps the row title Radio.
		assertEquals("Radio", playlist.getItem(2).title);
		assertEquals("One", playlist.getItem(3).title);
		// The second pls entry has no Title2, so it takes the row title Pls, and the row's
		// live_stream type carries over to the expanded item.
		assertEquals("Pls", playlist.getItem(4).title);
		assertTrue(playlist.getItem(4).streamType.isLiveStream());
		assertTrue(playlist.getItem(1).isDownloadable());
		// A URL that names no playlist file stays one track and is not fetched
		assertEquals(base + "/live", playlist.getUrl(5));
	}

	@Test
	public void failedOrCancelledExpandBuildsNothing() throws Exception {
		// Only /slow.m3u is served, so /gone.pls gets a 404, and an expander with a failed entry
		// must build null.
		final String base = serve("/slow.m3u", "a.mp3\n");
		Playlist.PlaylistExpander missing = new Playlist.PlaylistExpander("S/l", "L");
		missing.expand(new String[] { base + "/gone.pls" }, new String[] { "" }, new String[] { "" }, new String[] { "stream" });
		assertNull(missing.build());

		final Playlist.PlaylistExpander slow = new Playlist.PlaylistExpander("S/l", "L");
		// Before expand is called the expander reports pending; the loop below then waits until it
		// reports running.
		assertTrue(slow.isPending());
		Thread worker = new Thread(() -> slow.expand(new String[] { base + "/slow.m3u" }, new String[] { "" },
				new String[] { "" }, new String[] { "stream" }));
		worker.start();
		while (!slow.isRunning())
			Thread.sleep(10);
		// The extra 200 ms give the worker time to block on the slow response before cancel is
		// called.
		Thread.sleep(200);
		slow.cancel();
		worker.join(5000);
		// The latch is still closed here, so a finished worker means cancel ended expand without
		// the slow answer.
		assertFalse(worker.isAlive());
		assertTrue(slow.isCancelled());
		assertNull(slow.build());
	}

	@Test
	public void playlistFileKeepsThePlaylistAndItsTime() throws Exception {
		Playlist playlist = tones(3);
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		playlist.source = "src";
		playlist.setCurrentIndex(2);
		playlist.playbackState = AudioService.PlaybackState.Paused;
		// Taken before write, so the stored timestamp must fall between this and the time just
		// after load.
		long before = System.currentTimeMillis();
		new Playlist.PlaylistFile(playlist).write(app, "p.json");

		Playlist.PlaylistFile file = new Playlist.PlaylistFile();
		file.load(app, "p.json");
		assertTrue(file.timestamp >= before && file.timestamp <= System.currentTimeMillis());
		Playlist read = file.getPlaylist(app);
		assertTrue(read.matches(playlist));
		assertTrue(read.hasSameOrder(playlist));
		assertEquals("Screen", read.folder);
		assertEquals("src", read.source);
		assertEquals(2, read.getCurrentIndex());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, read.repeatMode);
		assertEquals(AudioService.PlaybackState.Paused, read.playbackState);

		try {
			new Playlist.PlaylistFile().load(app, "none.json");
			fail();
		} catch (FileNotFoundException e) {
			// what the managers report as NOT_FOUND
		}
	}

	@Test
	public void advanceAndPreviousFollowTheModes() {
		Playlist playlist = tones(3);
		// With index -1 and repeat off, a manual advance moves to 0, previous from 0 fails, and a
		// completed advance from the last index 2 fails and stays put.
		assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
		assertEquals(0, playlist.getCurrentIndex());
		assertFalse(playlist.previous());
		playlist.setCurrentIndex(2);
		assertFalse(playlist.advance(Playlist.AdvanceReason.COMPLETED));
		assertEquals(2, playlist.getCurrentIndex());

		// ONE_TRACK keeps the same index only on COMPLETED; a MANUAL advance still steps, here
		// from 1 to 2.
		playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		assertTrue(playlist.advance(Playlist.AdvanceReason.COMPLETED));
		assertEquals(2, playlist.getCurrentIndex());
		playlist.setCurrentIndex(1);
		assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
		assertEquals(2, playlist.getCurrentIndex());

		// ALL_TRACKS wraps both ways: a completed advance from 2 goes to 0, and previous from 0
		// goes back to 2.
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		assertTrue(playlist.advance(Playlist.AdvanceReason.COMPLETED));
		assertEquals(0, playlist.getCurrentIndex());
		assertTrue(playlist.previous());
		assertEquals(2, playlist.getCurrentIndex());

		// Shuffled, a round from the current track plays every track once, then ends
		Playlist shuffled = tones(8);
		shuffled.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		shuffled.setCurrentIndex(5);
		// shuffle is called after setCurrentIndex(5), so the round starts from track 5; seven
		// completed advances reach the other seven of eight tracks, and the eighth advance must
		// fail.
		shuffled.shuffle();
		Set<Integer> played = new HashSet<Integer>();
		played.add(shuffled.getCurrentIndex());
		for (int i = 0; i < 7; i++) {
			assertTrue(shuffled.advance(Playlist.AdvanceReason.COMPLETED));
			played.add(shuffled.getCurrentIndex());
		}
		assertEquals(8, played.size());
		assertFalse(shuffled.advance(Playlist.AdvanceReason.COMPLETED));
	}

	@Test
	public void comparisons() {
		Playlist a = tones(4), b = tones(4), other = tones(3);
		// Playlists of 4 and 3 tones under the same key count as the same playlist but do not
		// match.
		assertTrue(a.isSamePlaylist(other));
		assertFalse(a.matches(other));
		// Playlist.reset is called before each matches check; after one title in b changes, a and
		// b must no longer match.
		Playlist.reset();
		assertTrue(a.matches(b));
		b.getItem(1).title = "changed";
		Playlist.reset();
		assertFalse(a.matches(b));

		assertTrue(a.hasSameOrder(tones(4)));
		a.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		boolean differs = false;
		// A shuffle of four tracks can reproduce the original order (1 in 24), so up to 50 tries
		// are allowed before a different order is required.
		for (int i = 0; i < 50 && !differs; i++) {
			a.shuffle();
			differs = !a.hasSameOrder(tones(4));
		}
		assertTrue(differs);
	}
}
