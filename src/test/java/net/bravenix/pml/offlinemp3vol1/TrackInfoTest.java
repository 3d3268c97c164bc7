/*
 * Tests MetadataTask, FileInfoTask and the Track info dialog of three screens against a loopback
 * HttpServer started before each test. The server's handler records the requested path, counts
 * requests, waits on hold, then answers with reply as the body and status 200, or 404 when reply
 * is null. These fields are volatile because the handler runs on server threads while tests change
 * them. askStatus and runTagTask wait for a task and then idle the main looper, so its callback
 * has run before the assertions. Screen tests long-press row 1, choose entry 0, and poll the main
 * looper until the dialog shows.
 */
package net.bravenix.pml.offlinemp3vol1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** The track info lookups: a stream's status page, an asset's tags, and a screen's dialog. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    private HttpServer server;
    /** Holds the bound service, which its binder only weakly references. */
    private final Host host = new Host();
    /** What the stream server answers at any path; null answers 404. */
    private volatile String reply;
    /**
     * The last path the server saw, e.g. "/7.html" for a status request.
     */
    private volatile String askedPath;
    /**
     * Counts requests over a test; reset per screen, so counts like 2 and 3 refer to lookups of
     * that screen.
     */
    private final AtomicInteger asks = new AtomicInteger();
    /** The server answers once this completes. */
    private volatile CompletableFuture<?> hold = CompletableFuture.completedFuture(null);

    @Before
    public void startServer() throws Exception {
        // Port 0 picks a free port; tests build URLs from the actual one.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            askedPath = exchange.getRequestURI().getPath();
            asks.incrementAndGet();
            // Blocks this server thread until the test completes hold; the default is already
            // complete, so the server answers at once.
            hold.join();
            byte[] body = reply == null ? new byte[0] : reply.getBytes(StandardCharsets.UTF_8);
            // A length of -1 sends no body, used for 404 and for an empty reply.
            exchange.sendResponseHeaders(reply == null ? 404 : 200, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** Collects what a MetadataTask reports. */
    static final class Listener implements MetadataTask.ResultListener {
        /**
         * Fields stay null or 0 unless the task calls the matching method.
         */
        String errorHtml;
        int errorCode;
        PlaybackResult result;

        @Override
        public void onError(String html, int errorCode) {
            this.errorHtml = html;
            this.errorCode = errorCode;
        }

        @Override
        public void onResult(PlaybackResult result) {
            this.result = result;
        }
    }

    private Listener askStatus(String streamUrl) throws Exception {
        Listener listener = new Listener();
        // get() waits for the background work; idling then runs the callback that fills the
        // listener.
        new MetadataTask(listener).execute(streamUrl).get();
        shadowOf(Looper.getMainLooper()).idle();
        return listener;
    }

    @Test
    public void metadataTaskReadsStatusLineAndReportsUnreadableReplies() throws Exception {
        String stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
        // The fields are read in order: 3 current, 1 online, 7 peak, 50 maximum, 2 unique, 128
        // bitrate, and the rest, commas included, as the song title "Artist - Song, Live".
        reply = "<html><body>3,1,7,50,2,128,Artist - Song, Live</body></html>";
        Listener good = askStatus(stream);
        // The task asks for /7.html on the stream's host rather than the stream path.
        assertEquals("/7.html", askedPath);
        assertNull(good.errorHtml);
        PlaybackResult status = good.result;
        assertEquals(3, status.currentListeners);
        assertEquals(1, status.online);
        assertEquals(7, status.peakListeners);
        assertEquals(50, status.maxListeners);
        assertEquals(2, status.uniqueListeners);
        assertEquals(128, status.bitrate);
        assertEquals("Artist - Song, Live", status.getSongTitle());

        // Both bad replies carry the stream URL (what the screens keep in lastBadHtml) and a
        // code the screens keep, then still open the dialog with the empty result.
        reply = "<html><body>Server is busy</body></html>";
        Listener unreadable = askStatus(stream);
        assertEquals(stream, unreadable.errorHtml);
        assertEquals(MetadataTask.ERROR_UNREADABLE, unreadable.errorCode);
        // Both failures also report the one shared empty result, hence assertSame.
        assertSame(PlaybackResult.empty(), unreadable.result);

        reply = null;
        Listener missing = askStatus(stream);
        assertEquals(stream, missing.errorHtml);
        assertEquals(MetadataTask.ERROR_NO_STATUS_PAGE, missing.errorCode);
        assertSame(PlaybackResult.empty(), missing.result);
    }

    @Test
    public void fileInfoTaskReportsTagsOrNullWithoutThem() throws Exception {
        AssetFileDescriptor tagged = RuntimeEnvironment.getApplication().getAssets().openFd("Audio212900/track01.wav");
        // The retriever looks metadata up by this file descriptor region, so the tags are
        // registered against the same offset and length the task will open.
        DataSource source = DataSource.toDataSource(tagged.getFileDescriptor(), tagged.getStartOffset(), tagged.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Tones");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        TrackInfo[] reported = new TrackInfo[2];
        runTagTask(tagged, info -> reported[0] = info);
        assertEquals("The Tones", reported[0].artist);
        // No album was registered, so it is reported as null.
        assertNull(reported[0].album);
        assertEquals("1999", reported[0].year);

        runTagTask(RuntimeEnvironment.getApplication().getAssets().openFd("Audio212900/track02.wav"),
                   info -> reported[1] = info);
        // track02 has no tags registered, and the callback receives null instead of an empty
        // TrackInfo.
        assertNull(reported[1]);
    }

    private static void runTagTask(AssetFileDescriptor file, TrackInfoCallback callback) throws Exception {
        new FileInfoTask(callback).execute(file).get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void trackInfoOnLocalTrackShowsItsTagsAndDescription() throws Exception {
        // Every asset the screen opens reads as one tagged source.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Tones");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Test Signals");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        AudioService service = host.bind(AudioService.class);
        Audio212900 screen = Robolectric.buildActivity(Audio212900.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        RoboMenuItem trackInfo = new RoboMenuItem(0);
        trackInfo.setGroupId(6);
        screen.onContextItemSelected(trackInfo);
        Dialog dialog = null;
        // Polls up to 500 × 10 ms. Only a dialog holding artist_text counts, so a progress dialog
        // shown meanwhile is passed over.
        for (int i = 0; i < 500 && (dialog == null || !dialog.isShowing()); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            dialog = ShadowDialog.getLatestDialog();
            dialog = dialog != null && dialog.findViewById(R.id.artist_text) != null ? dialog : null;
        }
        assertTrue(dialog.isShowing());
        assertEquals("Tone A", text(dialog, R.id.title_text));
        assertEquals("The Tones", text(dialog, R.id.artist_text));
        assertEquals("Test Signals", text(dialog, R.id.album_text));
        assertEquals("1999", text(dialog, R.id.year_text));
        assertEquals("A short 440 Hz tone", text(dialog, R.id.description_text));
    }

    /** Long-presses row 1, chooses Track info; returns the dialog showing once the lookup ends or is held. */
    private Dialog trackInfo(Activity screen) throws InterruptedException {
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(1).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        // While hold is pending the loop ends at once and returns the progress dialog for the test
        // to cancel. Otherwise it waits up to 2 s for the progress dialog to give way.
        for (int i = 0; i < 200 && hold.isDone() && ShadowDialog.getLatestDialog() instanceof ProgressDialog; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void trackInfoOnLiveStreamShowsServerStatusAndAsksNoMoreOnceUnreadable() throws Exception {
        host.bind(AudioService.class);
        for (Class<? extends Activity> type : List.of(Audio212900.class, Audio212903.class, Audio212904.class)) {
            Activity screen = Robolectric.buildActivity(type).setup().get();
            // Row 1 becomes a live stream served here, with a status line as stubs/StreamServer's.
            AudioItem live = ((AudioListAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(1);
            live.uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
            live.streamType = AudioItem.StreamType.LIVE_STREAM;
            reply = "<html><body>2,1,5,32,2,128,Tone A</body></html>";
            // Counting restarts so the asserts below count only this screen's requests.
            asks.set(0);
            Dialog dialog = trackInfo(screen);
            String nl = System.lineSeparator();
            // The title is the track's title, a blank line, then the song title from the status
            // line.
            assertEquals(live.title + nl + nl + "Tone A", text(dialog, R.id.title_text));
            assertEquals("The stream is online." + nl + "Listeners: 2 (2 unique)" + nl + "Peak listeners: 5" + nl
                    + "Maximum listeners: 32" + nl + "Bitrate: 128 kbps", text(dialog, R.id.shoutcast_text));
            // A device prepares a dialog on each showDialog, Robolectric on creation only: drop it.
            ((android.support.v7.app.AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
            screen.removeDialog(2);

            // Cancelled while the server holds its answer: nothing shows when it answers.
            hold = new CompletableFuture<>().completeOnTimeout(null, 5, TimeUnit.SECONDS);
            Dialog progress = trackInfo(screen);
            // The second request of this screen is the held one; the cancel comes only once it has
            // reached the server.
            for (int i = 0; i < 500 && asks.get() < 2; i++) {
                Thread.sleep(10);
            }
            progress.cancel();
            hold.complete(null);
            // Gives the late answer time to come back before the looper runs whatever it posted.
            Thread.sleep(300);
            shadowOf(Looper.getMainLooper()).idle();
            // The cancelled progress dialog is still the latest dialog, so the answer opened no
            // new one.
            assertSame(progress, ShadowDialog.getLatestDialog());
            assertFalse(progress.isShowing());

            // An unreadable status page: the title only, and the next Track info asks nothing.
            reply = "<html><body>Server is busy</body></html>";
            for (int i = 0; i < 2; i++) {
                dialog = trackInfo(screen);
                assertEquals(live.title, text(dialog, R.id.title_text));
                assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
                // The first lookup makes request 3 and gets the unreadable reply. The second finds
                // the count still at 3, so it asked nothing.
                assertEquals(3, asks.get());
                screen.removeDialog(2);
            }
        }
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
