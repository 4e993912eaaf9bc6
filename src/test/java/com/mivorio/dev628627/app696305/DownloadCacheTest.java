/*
 * Runs AudioCacheService and FileDownloader against a local HTTP server and checks the broadcasts,
 * files and cache entries they leave. send queues a start intent; run delivers every queued
 * intent, including those the services start themselves, to one instance per class; await repeats
 * run until a broadcast with the wanted action arrives. Received intents stay in the broadcasts
 * list until await takes one out, so assertNone sees only those no earlier await consumed.
 */
package com.mivorio.dev628627.app696305;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;

import com.mivorio.dev628627.app696305.CacheItem.CacheState;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * The download cache (jobs 17 and 18): AudioCacheService and FileDownloader started by intent,
 * against files served from 127.0.0.1. Services started by the code are run here, one instance
 * per class, as the system would.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadCacheTest {
    private static final String P = "com.mivorio.dev628627.app696305.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One controller per class, built on first start and reused, so later intents reach the same
     * instance and its in-memory cache state.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private final List<Intent> broadcasts = new ArrayList<>();
    private HttpServer server;
    /**
     * Served for every path not ending in .html; 26 bytes here, and a test swaps it to check an
     * overwrite.
     */
    private byte[] track = "first version of the track".getBytes();

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 lets the system choose a free port, which url reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A thread pool serves requests in parallel, so a slow download does not block the next
        // request.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Paths ending in .html get a page typed text/html, which the cache must refuse; all
            // others get the track typed audio/mpeg.
            byte[] body = path.endsWith(".html") ? "<html></html>".getBytes() : track;
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html" : "audio/mpeg");
            // A /slow path sends the body 500 times with 20 ms pauses, about 10 seconds and 13000
            // bytes for the 26-byte track, long enough to see progress and cancel mid-way.
            int chunks = path.startsWith("/slow") ? 500 : 1;
            // The declared length covers all chunks; /missing paths answer 404 but still send a
            // body.
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, (long) body.length * chunks);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = 0; i < chunks; i++) {
                    out.write(body);
                    out.flush();
                    if (chunks > 1) Thread.sleep(20);
                }
            } catch (Exception e) {
                // The client went away.
            }
        });
        server.start();
        IntentFilter filter = new IntentFilter();
        // Both services broadcast the same nine names under their own prefix, so all eighteen
        // actions are registered.
        for (String action : new String[]{"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED",
                "SAVED", "LOADED", "ERROR", "CANCELLED", "PROGRESS"}) {
            filter.addAction(P + "AudioCache.broadcast." + action);
            filter.addAction(P + "FileDownloader.broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private AudioCacheService cacheService() {
        // Valid only after run has built an AudioCacheService; before that the map has no entry.
        return (AudioCacheService) services.get(AudioCacheService.class).get();
    }

    /** Starts a service as a caller would. */
    private void send(Class<?> type, String action, String fromUri) {
        // An explicit intent names the service class; every start carries the same file name and
        // the app's cache directory as target, whatever the action.
        app.startService(new Intent(P + action, null, app, type).putExtra(P + "extra.FROM_URI", fromUri)
                .putExtra(P + "extra.FILENAME", "test_cache.dat").putExtra(P + "extra.TO_PATH", app.getCacheDir().getPath()));
    }

    /** Runs the services started so far (their intents parcelled, as the system does) and the main looper. */
    private void run() throws Exception {
        Intent started;
        // A service may start another while handling a command, as AudioCacheService does with
        // FileDownloader, so the queue is drained until empty.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            // Writing the intent to a Parcel and reading it back gives the service a copy, as the
            // system delivers it; anything that does not survive parcelling is lost here too.
            Parcel parcel = Parcel.obtain();
            started.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            Intent intent = Intent.CREATOR.createFromParcel(parcel);
            parcel.recycle();
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            if (!services.containsKey(type)) services.put(type, Robolectric.buildService(type).create());
            // Runs onStartCommand on the kept instance with flags 0 and start id 1.
            services.get(type).withIntent(intent).startCommand(0, 1);
        }
        // Broadcasts and other posted work run only when the main looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the services until the broadcast comes, and takes it out of the list. */
    private Intent await(String broadcast) throws Exception {
        // Downloads run on other threads, so await polls for up to 10 seconds, sleeping 10 ms
        // between rounds, then fails naming the missing broadcast.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            run();
            for (int i = 0; i < broadcasts.size(); i++) {
                // Only the first match is removed, so a later await for the same action waits for
                // a new broadcast.
                if (broadcasts.get(i).getAction().equals(P + broadcast)) return broadcasts.remove(i);
            }
            assertTrue("no " + broadcast, System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    private void assertNone(String broadcast) {
        for (Intent intent : broadcasts) assertFalse(broadcast, intent.getAction().equals(P + broadcast));
    }

    @Test
    public void downloadsIntoTheCacheAnswersFromItOverwritesAndDeletes() throws Exception {
        String uri = url("/music/track.mp3");
        send(AudioCacheService.class, "AudioCache.action.DOWNLOAD", uri);
        // TO_PATH of the DOWNLOADED broadcast is the written file, which must hold exactly the
        // served bytes.
        File file = new File(await("AudioCache.broadcast.DOWNLOADED").getStringExtra(P + "extra.TO_PATH"));
        assertArrayEquals(track, Files.readAllBytes(file.toPath()));
        assertTrue(cacheService().isCached(uri));
        assertEquals(CacheState.DOWNLOADED, cacheService().getItemStatus(uri));

        // Downloading a cached link again fetches nothing and answers ALREADY_IN_CACHE with the
        // same path.
        send(AudioCacheService.class, "AudioCache.action.DOWNLOAD", uri);
        assertEquals(file.getPath(), await("AudioCache.broadcast.ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));

        track = "second version".getBytes();
        // The direct call with these flags is accepted and writes the changed bytes over the same
        // file.
        assertTrue(cacheService().download(uri, true, false));
        await("AudioCache.broadcast.DOWNLOADED");
        assertArrayEquals(track, Files.readAllBytes(file.toPath()));

        // DELETE removes both the file and the cache entry.
        send(AudioCacheService.class, "AudioCache.action.DELETE", uri);
        await("AudioCache.broadcast.DELETED");
        assertFalse(file.exists());
        assertFalse(cacheService().isCached(uri));
    }

    @Test
    public void savedIndexLoadsIntoAnotherService() throws Exception {
        String uri = url("/saved.mp3");
        // START only brings the service up, so the entry can be set by hand.
        send(AudioCacheService.class, "AudioCache.action.START", null);
        run();
        AudioCacheService first = cacheService();
        first.setItemPath(uri, "/cache/saved.mp3");
        first.setItemComplete(uri, true);
        first.setItemStatus(uri, CacheState.DOWNLOADED);
        send(AudioCacheService.class, "AudioCache.action.SAVE_CACHE", null);
        assertEquals("test_cache.dat", await("AudioCache.broadcast.SAVED").getStringExtra(P + "extra.FILENAME"));
        // Destroying and forgetting the controller makes the next run build a new service, which
        // knows only what LOAD_CACHE reads back from test_cache.dat.
        services.remove(AudioCacheService.class).destroy();

        send(AudioCacheService.class, "AudioCache.action.LOAD_CACHE", null);
        await("AudioCache.broadcast.LOADED");
        assertNotSame(first, cacheService());
        assertTrue(cacheService().isCached(uri));
        assertEquals("/cache/saved.mp3", cacheService().getItemPath(uri));
        assertEquals(CacheState.DOWNLOADED, cacheService().getItemStatus(uri));
    }

    @Test
    public void notFoundAndUnacceptableContentTypeEndInError() throws Exception {
        // A 404 and a text/html answer both fail: ERROR names the link with a non-empty message,
        // the entry turns ERROR and no file stays at its path.
        for (String uri : new String[]{url("/missing.mp3"), url("/page.html")}) {
            send(AudioCacheService.class, "AudioCache.action.DOWNLOAD", uri);
            Intent error = await("AudioCache.broadcast.ERROR");
            assertEquals(uri, error.getStringExtra(P + "extra.FILE"));
            assertFalse(error.getStringExtra(P + "extra.ERROR_MESSAGE").isEmpty());
            assertEquals(CacheState.ERROR, cacheService().getItemStatus(uri));
            assertFalse(new File(cacheService().getItemPath(uri)).exists());
        }
        assertNone("AudioCache.broadcast.DOWNLOADED");
    }

    @Test
    public void cancelStopsADownloadAndTheNextOneRuns() throws Exception {
        String uri = url("/slow.mp3");
        send(AudioCacheService.class, "AudioCache.action.DOWNLOAD", uri);
        // The first PROGRESS shows the slow download is under way before it is cancelled.
        await("FileDownloader.broadcast.PROGRESS");
        cacheService().cancelDownload(uri);
        await("FileDownloader.broadcast.CANCELLED");
        assertEquals(CacheState.CANCELLED, cacheService().getItemStatus(uri));
        // Cancelling also removes the partly written file.
        assertFalse(new File(cacheService().getItemPath(uri)).exists());

        send(AudioCacheService.class, "AudioCache.action.DOWNLOAD", url("/next.mp3"));
        await("AudioCache.broadcast.DOWNLOADED");
        // The CANCELLED above was already taken out by await, so these check that the next
        // download ends with no further cancel or error.
        assertNone("FileDownloader.broadcast.CANCELLED");
        assertNone("FileDownloader.broadcast.ERROR");
    }

    @Test
    public void fileDownloaderReportsProgressIntoAFolder() throws Exception {
        // FileDownloader treats TO_PATH as a folder and names the file after the link's last path
        // segment, song.mp3.
        send(FileDownloader.class, "FileDownloader.action.DOWNLOAD", url("/music/song.mp3"));
        Intent downloaded = await("FileDownloader.broadcast.DOWNLOADED");
        File file = new File(app.getCacheDir(), "song.mp3");
        assertEquals(file.getPath(), downloaded.getStringExtra(P + "extra.TO_PATH"));
        assertArrayEquals(track, Files.readAllBytes(file.toPath()));
        Intent progress = null;
        // The last PROGRESS broadcast counts the whole 26-byte body as both done and total.
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(P + "FileDownloader.broadcast.PROGRESS")) progress = intent;
        }
        assertEquals(track.length, progress.getLongExtra(P + "extra.PROGRESS_BYTES", 0));
        assertEquals(track.length, progress.getLongExtra(P + "extra.TOTAL_BYTES", 0));
    }
}
