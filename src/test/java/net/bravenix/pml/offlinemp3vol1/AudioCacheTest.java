/*
 * Tests AudioCacheService through its start intents under Robolectric, against a local HTTP server
 * that serves a whole track, an HTML page under an mp3 name and a track that stalls after its
 * first chunk. The cache hands its work to IntentServices that Robolectric does not run by itself,
 * so runStartedServices builds and runs each one in start order until none is left. A receiver
 * records the last word of each cache broadcast in events, which the tests compare in arrival
 * order. The release latch is shared with the stalling handler and decides when that download may
 * go on.
 */
package net.bravenix.pml.offlinemp3vol1;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    private static final String PKG = "net.bravenix.pml.offlinemp3vol1";
    /**
     * Served as the track body; the slow path sends it twice, so that download is 40000 bytes
     * long.
     */
    private static final byte[] SONG = new byte[20000];
    private final List<String> events = new ArrayList<>();
    private final CountDownLatch release = new CountDownLatch(1);
    private Application app;
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // One non-zero byte makes the expected content differ from a zero-filled file of the same
        // length, so a file that was sized but never written fails assertArrayEquals.
        SONG[1234] = 42;
        // Port 0 lets the system pick a free port; base is built from the port it actually got.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // A length of SONG.length sends a fixed Content-Length, while the 0 used by the other
            // two paths makes the JDK server send a chunked reply of unknown length.
            exchange.sendResponseHeaders(200, SONG.length);
            exchange.getResponseBody().write(SONG);
            exchange.close();
        });
        server.createContext("/page.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write("<html></html>".getBytes());
            exchange.close();
        });
        // Sends one chunk, then holds the rest back until the test lets it go.
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 0);
            final OutputStream body = exchange.getResponseBody();
            body.write(SONG);
            body.flush();
            try {
                // The wait has a time limit, so the handler thread ends even when a test never
                // counts the latch down.
                release.await(10, TimeUnit.SECONDS);
                body.write(SONG);
            } catch(final Exception ignored) {
            }
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        final IntentFilter filter = new IntentFilter();
        for(final String event : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED", "SAVED", "LOADED"}) {
            filter.addAction(PKG + ".AudioCache.broadcast." + event);
        }
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                // Keeps only the text after the last dot, e.g.
                // "net.bravenix.pml.offlinemp3vol1.AudioCache.broadcast.DOWNLOADED" is recorded as
                // "DOWNLOADED".
                events.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    @After
    public void tearDown() {
        // Lets a stalled /slow.mp3 reply finish before the server stops, so its handler does not
        // keep waiting.
        release.countDown();
        server.stop(0);
    }

    private static Intent request(final String action, final String extra, final String value) {
        return new Intent(PKG + ".AudioCache.action." + action).putExtra(PKG + ".extra." + extra, value);
    }

    /**
     * Polls for up to 10 s, idling the main looper on each round so broadcasts and main-thread
     * posts from worker threads are delivered; the final assertTrue turns a timeout into a test
     * failure.
     */
    private void await(final BooleanSupplier done) throws InterruptedException {
        final long end = System.currentTimeMillis() + 10000;
        while(!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(done.getAsBoolean());
    }

    /**
     * Runs each service the cache started, as the system would, until none is left; returns the
     * class names in start order.
     */
    @SuppressWarnings("unchecked")
    private List<String> runStartedServices() throws Exception {
        final List<String> started = new ArrayList<>();
        Intent next;
        while((next = shadowOf(app).getNextStartedService()) != null) {
            // Drops the package and its dot, e.g. "net.bravenix.pml.offlinemp3vol1.FileDownloader"
            // becomes "FileDownloader".
            started.add(next.getComponent().getClassName().substring(PKG.length() + 1));
            final Class<? extends IntentService> type =
                    (Class<? extends IntentService>) Class.forName(next.getComponent().getClassName());
            final IntentService service = Robolectric.buildIntentService(type, next).create().get();
            // onStartCommand queues the intent for the IntentService's worker thread and returns
            // at once, so the loop waits until the service stops itself; any service started
            // meanwhile is picked up on the next round.
            service.onStartCommand(next, 0, 1);
            await(() -> shadowOf(service).isStoppedBySelf());
        }
        return started;
    }

    private AudioCacheService startCache(final Intent intent) {
        // The service is built directly rather than started through the app, so the test holds the
        // instance and can query its state.
        final AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        service.onStartCommand(intent, 0, 1);
        return service;
    }

    @Test
    public void downloadIsCachedOnceAndDeleted() throws Exception {
        final String url = base + "/song.mp3";
        // The download itself runs in the started downloader service, not in the cache.
        final AudioCacheService cache = startCache(request("DOWNLOAD", "FROM_URI", url));
        runStartedServices();
        final File file = new File(cache.getPath(url));
        assertEquals(new File(cache.getCacheFolder()), file.getParentFile());
        assertArrayEquals(SONG, Files.readAllBytes(file.toPath()));
        assertTrue(cache.getItem(url).downloaded);
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getStatus(url));
        assertEquals(List.of("DOWNLOADING", "DOWNLOADED"), events);

        // A second request for a cached URL must answer with ALREADY_IN_CACHE and start no
        // service; the idle delivers that broadcast.
        cache.onStartCommand(request("DOWNLOAD", "FROM_URI", url), 0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("ALREADY_IN_CACHE", events.get(2));
        assertEquals(null, shadowOf(app).getNextStartedService());

        cache.onStartCommand(request("DELETE", "FROM_URI", url), 0, 3);
        // The delete completes asynchronously, so the test waits for DELETED before checking the
        // file.
        await(() -> events.contains("DELETED"));
        assertFalse(file.exists());
        assertFalse(cache.isCached(url));
        // A deleted URL goes back to READY rather than to ERROR or CANCELLED.
        assertEquals(CacheItem.CacheState.READY, cache.getStatus(url));
    }

    @Test
    public void htmlReplyEndsInError() throws Exception {
        final String url = base + "/page.mp3";
        final AudioCacheService cache = startCache(request("DOWNLOAD", "FROM_URI", url));
        runStartedServices();
        // Only ERROR arrives: no DOWNLOADING event comes before the failure.
        assertEquals(List.of("ERROR"), events);
        assertEquals(CacheItem.CacheState.ERROR, cache.getStatus(url));
        assertFalse(cache.isCached(url));
        assertFalse(new File(cache.getPath(url)).exists());
        // Neither the finished name nor a ".part" file may be left behind.
        assertFalse(new File(cache.getPath(url) + ".part").exists());
    }

    @Test
    public void cancelStopsRunningDownload() throws Exception {
        final String url = base + "/slow.mp3";
        final AudioCacheService cache = startCache(request("DOWNLOAD", "FROM_URI", url));
        // The downloader is run by hand, because runStartedServices would wait for it to stop
        // while the slow reply is held back.
        final FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class).create().get();
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        await(() -> cache.getStatus(url) == CacheItem.CacheState.DOWNLOADING);
        cache.cancelDownload(url);
        // The cancel arrives as another started intent, given to the same downloader instance that
        // is running the download.
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        // Lets the server send the rest, so the download can end and report CANCELLED.
        release.countDown();
        await(() -> cache.getStatus(url) == CacheItem.CacheState.CANCELLED);
        assertFalse(cache.isCached(url));
        assertFalse(new File(cache.getPath(url)).exists());
        assertFalse(new File(cache.getPath(url) + ".part").exists());
    }

    @Test
    public void savedItemsLoadInNewServiceAndSwitchSavesFirst() throws Exception {
        final String url = base + "/song.mp3";
        final AudioCacheService first = startCache(request("DOWNLOAD", "FROM_URI", url));
        runStartedServices();
        // The progress is set before the save, so a cache loaded from a.dat can show that it kept
        // more than the download.
        first.setProgress(url, 5000);
        first.onStartCommand(request("SAVE_CACHE", "FILENAME", "a.dat"), 0, 2);
        assertEquals(List.of("AudioCacheSaver"), runStartedServices());
        assertTrue(events.contains("SAVED"));

        // A new service loading a.dat must see the same item, path and progress.
        final AudioCacheService second = startCache(request("LOAD_CACHE", "FILENAME", "a.dat"));
        runStartedServices();
        assertTrue(second.isCached(url));
        assertEquals(first.getPath(url), second.getPath(url));
        assertEquals(5000, second.getItem(url).progress);

        // A file never saved loads as an empty cache, after a.dat was saved again.
        second.setProgress(url, 7000);
        second.switchCache("b.dat");
        // The switch starts the saver before the loader, so a.dat is written with 7000 before
        // b.dat, which was never saved, replaces the cache with an empty one.
        assertEquals(List.of("AudioCacheSaver", "AudioCacheLoader"), runStartedServices());
        assertFalse(second.isTracked(url));
        final AudioCacheService third = startCache(request("LOAD_CACHE", "FILENAME", "a.dat"));
        runStartedServices();
        // Only the save made by the switch can have stored 7000, so this shows the switch saved
        // first.
        assertEquals(7000, third.getItem(url).progress);
    }
}
