/*
 * Robolectric tests of AudioCacheService, the store of downloaded audio files and their statuses,
 * driven both by intents and by direct calls. A local HttpServer answers every path with the same
 * five bytes, counts requests and records the Accept header. It gives page.mp3 an HTML content
 * type and answers missing.mp3 with a 404. The start helper delivers an intent as onStartCommand
 * would, then runs the services it started, such as the file downloader, so broadcasts and files
 * can be checked right after. Broadcasts are read from the application shadow and reduced to the
 * action suffix plus any status.
 */
package com.obvivo.yosi;

import static android.os.Looper.getMainLooper;
import static com.obvivo.yosi.StartAudioScreen.runStartedServices;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.obvivo.yosi.CacheItem.CacheItemStatus;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    private static final String ACTION = "com.obvivo.yosi.AudioCache.action.";
    private static final String BROADCAST = "com.obvivo.yosi.AudioCache.broadcast.";
    private static final String EXTRA = "com.obvivo.yosi.extra.";
    /**
     * The body of every reply; a downloaded file must match it byte for byte.
     */
    private static final byte[] SONG = {1, 2, 3, 4, 5};

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Counts requests across the server's threads; a cache hit must leave the count unchanged.
     */
    private final AtomicInteger fetches = new AtomicInteger();
    /**
     * Written on the server thread and read by the test, hence volatile.
     */
    private volatile String accept;
    private HttpServer server;
    private String base;

    @Before
    public void startServer() throws IOException {
        // Port 0 takes any free port, and base is built from the one chosen.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/", exchange -> {
            fetches.incrementAndGet();
            accept = exchange.getRequestHeaders().getFirst("Accept");
            String path = exchange.getRequestURI().getPath();
            exchange.getResponseHeaders().set("Content-Type", path.equals("/page.mp3") ? "text/html; charset=utf-8" : "audio/mpeg");
            // missing.mp3 still sends the body, so only the status code marks the failure;
            // page.mp3 fails on its content type alone.
            exchange.sendResponseHeaders(path.equals("/missing.mp3") ? 404 : 200, SONG.length);
            exchange.getResponseBody().write(SONG);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void downloadFetchesFileThenServesItFromCache() throws Exception {
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        String uri = base + "/song.mp3";
        start(service, new Intent(ACTION + "DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri).putExtra(EXTRA + "AUTOPLAY", true));
        assertEquals(asList("STATUS_CHANGE QUEUED", "STATUS_CHANGE DOWNLOADING", "DOWNLOADING",
                "STATUS_CHANGE DOWNLOADED", "DOWNLOADED"), cacheBroadcasts());
        // The DOWNLOADED broadcast carries the source, the AUTOPLAY flag given at the start, and
        // the path where the bytes were written.
        Intent downloaded = last("DOWNLOADED");
        assertEquals(uri, downloaded.getStringExtra(EXTRA + "FROM_URI"));
        assertTrue(downloaded.getBooleanExtra(EXTRA + "AUTOPLAY", false));
        assertArrayEquals(SONG, Files.readAllBytes(new File(downloaded.getStringExtra(EXTRA + "TO_PATH")).toPath()));
        assertEquals("audio/*", accept);
        assertTrue(service.isCached(uri));
        assertEquals(CacheItemStatus.DOWNLOADED, service.getStatus(uri));

        // Cleared so the broadcasts from the second request stand alone.
        shadowOf(app).clearBroadcastIntents();
        start(service, new Intent(ACTION + "DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri));
        // A URI already in the cache is only marked READY and reported as ALREADY_IN_CACHE; a
        // fetch count of 1 shows no second request went out.
        assertEquals(asList("STATUS_CHANGE READY", "ALREADY_IN_CACHE"), cacheBroadcasts());
        assertEquals(1, fetches.get());
    }

    @Test
    public void failedDownloadsEndInErrorWithNoFile() throws Exception {
        HttpServer dead = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        String deadUri = "http://127.0.0.1:" + dead.getAddress().getPort() + "/song.mp3";
        // Only a started server really closes its socket on stop.
        dead.start();
        dead.stop(0);
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        // Three ways to fail: an HTML content type, a 404 status, and a port where nothing
        // listens. Each must end in ERROR with no file at the path the service would have used.
        for (String uri : asList(base + "/page.mp3", base + "/missing.mp3", deadUri)) {
            start(service, new Intent(ACTION + "DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri));
            assertEquals(CacheItemStatus.ERROR, service.getStatus(uri));
            // For errors, the FILE extra carries a message that names the URI, not a path.
            assertEquals("Unable to download " + uri, last("ERROR").getStringExtra(EXTRA + "FILE"));
            assertFalse(new File(service.getFilePath(uri)).exists());
        }
    }

    @Test
    public void downloaderDestroyedMidDownloadLeavesNoFileAndCancels() {
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        String uri = base + "/song.mp3";
        // downloadFile returns true when it starts a FileDownloader intent, which is taken from
        // the started-service queue below.
        assertTrue(service.downloadFile(uri, false, false));
        Intent download = shadowOf(app).getNextStartedService();
        // Destroyed before its copy loop runs: the loop stops at once.
        Robolectric.buildIntentService(FileDownloader.class, download).create().destroy().handleIntent();
        // Idles the main looper so work the downloader posted there runs before the status is
        // read.
        shadowOf(getMainLooper()).idle();
        assertEquals(CacheItemStatus.CANCELLED, service.getStatus(uri));
        assertFalse(new File(service.getFilePath(uri)).exists());
    }

    @Test
    public void noNetworkDownloadsNothing() throws Exception {
        // With a null active network, the service sees no connection.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        String uri = base + "/song.mp3";
        assertFalse(service.downloadFile(uri, false, false));
        // Nothing was started, so this runs nothing: no item, no broadcast and no request follow.
        runStartedServices();
        assertFalse(service.hasItem(uri));
        assertEquals(asList(), cacheBroadcasts());
        assertEquals(0, fetches.get());
    }

    @Test
    public void savedCacheLoadsBack() throws Exception {
        AudioCacheService saved = Robolectric.buildService(AudioCacheService.class).create().get();
        // Direct setters build the map that SAVE_CACHE writes: a gets a path, a status and the
        // downloaded flag, while b gets only a status.
        saved.setFilePath("a", "/cache/a.mp3");
        saved.setDownloaded("a", true);
        saved.setStatus("a", CacheItemStatus.DOWNLOADED);
        saved.setStatus("b", CacheItemStatus.ERROR);
        start(saved, new Intent(ACTION + "SAVE_CACHE"));
        AudioCacheService loaded = Robolectric.buildService(AudioCacheService.class).create().get();
        // A new service loads the saved file into its own map.
        start(loaded, new Intent(ACTION + "LOAD_CACHE"));
        assertTrue(cacheBroadcasts().containsAll(asList("SAVED", "LOADED")));
        assertEquals("/cache/a.mp3 DOWNLOADED true", describe(loaded, "a"));
        // b never got a path, so getFilePath gives an empty string, which makes describe start
        // with a space; its downloaded flag reads false.
        assertEquals(" ERROR false", describe(loaded, "b"));
    }

    @Test
    public void givenFileLoadsMissingFileKeepsMapAndDestroySavesBack() throws Exception {
        AudioCacheService first = Robolectric.buildService(AudioCacheService.class).create().get();
        first.setStatus("a", CacheItemStatus.READY);
        // The FILENAME extra picks the file to save to, in place of the one SAVE_CACHE uses
        // without it.
        start(first, new Intent(ACTION + "SAVE_CACHE").putExtra(EXTRA + "FILENAME", "given.dat"));

        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        AudioCacheService second = controller.get();
        second.setStatus("b", CacheItemStatus.QUEUED);
        shadowOf(app).clearBroadcastIntents();
        // A missing file sends only ERROR and leaves the current map as it was, b included.
        start(second, new Intent(ACTION + "LOAD_CACHE").putExtra(EXTRA + "FILENAME", "missing.dat"));
        assertEquals(asList("ERROR"), cacheBroadcasts());
        assertTrue(second.hasItem("b"));
        // A successful load replaces the whole map: a comes back READY and b is gone.
        start(second, new Intent(ACTION + "LOAD_CACHE").putExtra(EXTRA + "FILENAME", "given.dat"));
        assertEquals(CacheItemStatus.READY, second.getStatus("a"));
        assertFalse(second.hasItem("b"));

        second.setStatus("a", CacheItemStatus.CANCELLED);
        // Destroying the service starts a save, which runs below; the third service reads
        // CANCELLED from given.dat, so the save went to the file loaded last.
        controller.destroy();
        runStartedServices();
        AudioCacheService third = Robolectric.buildService(AudioCacheService.class).create().get();
        start(third, new Intent(ACTION + "LOAD_CACHE").putExtra(EXTRA + "FILENAME", "given.dat"));
        assertEquals(CacheItemStatus.CANCELLED, third.getStatus("a"));
    }

    @Test
    public void deleteRemovesFileAndKeepsItemReady() throws Exception {
        // Runs the delete's background work in place, so the file is gone once the DELETE intent
        // has been handled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        AudioCacheService service = controller.get();
        String uri = base + "/song.mp3";
        // buildFilePath gives the path the service would choose for this URI; the file is written
        // there by hand, so no download is needed.
        File file = new File(service.buildFilePath(uri));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), SONG);
        service.setFilePath(uri, file.getPath());
        service.setDownloaded(uri, true);
        start(service, new Intent(ACTION + "DELETE").putExtra(EXTRA + "FROM_URI", uri));
        assertFalse(file.exists());
        assertEquals(file.getPath(), last("DELETED").getStringExtra(EXTRA + "TO_PATH"));
        // After deletion the path is kept, and the item is READY with its downloaded flag false.
        assertEquals(file.getPath() + " READY false", describe(service, uri));

        // A delete that ends after the service is destroyed still reports the file gone.
        Files.write(file.toPath(), SONG);
        service.setDownloaded(uri, true);
        shadowOf(app).clearBroadcastIntents();
        // A direct call starts the delete and returns true; the service is then destroyed before
        // the main looper runs what the task posted.
        assertTrue(service.deleteCachedFile(uri));
        controller.destroy();
        shadowOf(getMainLooper()).idle();
        assertFalse(file.exists());
        // Exactly one DELETED broadcast goes out, even though the service was destroyed first.
        assertEquals(asList("DELETED"), cacheBroadcasts());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void boundServiceAnswersAndTellsStatusChanges() {
        AudioCacheService started = Robolectric.buildService(AudioCacheService.class).create().get();
        // onBind returns a ServiceBinder, and its service is used through the CacheStore type.
        CacheStore service = ((ServiceBinder<AudioCacheService>) started.onBind(new Intent(app, AudioCacheService.class))).getService();
        List<String> heard = new ArrayList<>();
        service.setListener((fromUri, status) -> heard.add(fromUri + " " + status));
        service.setStatus("a", CacheItemStatus.QUEUED);
        // Setting the same status twice tells the listener only once, because only changes are
        // reported.
        service.setStatus("a", CacheItemStatus.QUEUED);
        // setItemStatus sets progress and status together, and the status change is reported.
        service.setItemStatus("a", 50, CacheItemStatus.DOWNLOADING);
        assertEquals(asList("a QUEUED", "a DOWNLOADING"), heard);
        assertEquals(50, service.getItem("a").progress);
    }

    /** Hands the intent to the service as Android would, then plays the host for what it starts. */
    private void start(AudioCacheService service, Intent intent) throws ClassNotFoundException {
        // Flags 0 and start id 1, as for a first start that is not a redelivery.
        service.onStartCommand(intent, 0, 1);
        runStartedServices();
    }

    /** The service's own broadcasts by action suffix, a status change with its status. */
    private List<String> cacheBroadcasts() {
        List<String> sent = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (intent.getAction().startsWith(BROADCAST)) {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                // A status change shows as, for example, "STATUS_CHANGE QUEUED"; a broadcast with
                // no STATUS extra keeps just the suffix.
                sent.add(intent.getAction().substring(BROADCAST.length()) + (status != null ? " " + status : ""));
            }
        }
        return sent;
    }

    private Intent last(String action) {
        // The latest broadcast with exactly that action, or null when none was sent.
        Intent found = null;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (intent.getAction().equals(BROADCAST + action)) {
                found = intent;
            }
        }
        return found;
    }

    private static String describe(CacheStore store, String uri) {
        // Joins path, status and cached flag, for example "/cache/a.mp3 DOWNLOADED true".
        return store.getFilePath(uri) + " " + store.getStatus(uri) + " " + store.isCached(uri);
    }
}
