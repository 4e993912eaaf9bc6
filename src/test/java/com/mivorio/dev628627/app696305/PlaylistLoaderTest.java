/*
 * Tests Playlist's JSON loader on files in the app's files directory and its expander on list
 * links served from 127.0.0.1. The server answers any /lists/radio.* path with a PLS list, or an
 * extended M3U for radio.m3u, and 404 otherwise, counting every request so a test can tell whether
 * a link was fetched at all.
 */
package com.mivorio.dev628627.app696305;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

/** The rules of Playlist's loader (JSON files) and expander (remote .m3u / .pls list links). */
@RunWith(RobolectricTestRunner.class)
public class PlaylistLoaderTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Counts requests for any path, including those answered 404.
     */
    private final AtomicInteger requests = new AtomicInteger();
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            // Two PLS entries: a relative file link with a title and a 120-second length, and an
            // absolute stream link with length -1 and no title.
            String body = "[playlist]\nFile1=shows/a.mp3\nTitle1=Show A\nLength1=120\n"
                    + "File2=http://127.0.0.1/stream\nLength2=-1\nNumberOfEntries=2\n";
            if (exchange.getRequestURI().getPath().equals("/lists/radio.m3u")) {
                body = "#EXTM3U\n#EXTINF:61.5,Show B\nshows/b.mp3\n";
            }
            boolean found = exchange.getRequestURI().getPath().startsWith("/lists/radio.");
            // A 404 declares length -1, meaning no body; the body is ASCII, so its character count
            // equals its byte count.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length() : -1);
            OutputStream out = exchange.getResponseBody();
            out.write(found ? body.getBytes("UTF-8") : new byte[0]);
            out.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void loaderReadsBackTheSavedListWithItsFileTime() throws Exception {
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander("Test/list", "Test list");
        builder.author = "Someone";
        // No item has type "playlist", so expand fetches nothing and the list keeps both links as
        // given.
        Playlist list = builder.expand(new String[] {"a.mp3", base + "/live"}, new String[] {"A", "Live"},
                new String[] {"", ""}, new String[] {"asset", "stream"}).build();
        new Playlist.PlaylistLoader(list).save(app, "list.json");
        // The file time is set after saving so the loader's timestamp can be checked against a
        // known value.
        assertTrue(new File(app.getFilesDir(), "list.json").setLastModified(1500000000000L));

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, "list.json");
        assertEquals(1500000000000L, loader.timestamp);
        Playlist loaded = loader.readPlaylist(app);
        // The loaded list matches the saved one item for item and keeps its title and author.
        assertTrue(list.isEqualTo(loaded));
        assertEquals("Test list", loaded.title);
        assertEquals("Someone", loaded.author);
    }

    @Test
    public void loaderFailsOnAMissingOrBrokenFileAndGivesNothingWhenCancelled() throws Exception {
        try {
            new Playlist.PlaylistLoader().load(app, "missing.json");
            fail("a missing file loaded");
        } catch (FileNotFoundException expected) {
        }

        FileOutputStream out = new FileOutputStream(new File(app.getFilesDir(), "broken.json"));
        // Truncated JSON must fail with an IOException other than FileNotFoundException and leave
        // the loader marked as failed.
        out.write("{\"items\": [".getBytes("UTF-8"));
        out.close();
        Playlist.PlaylistLoader broken = new Playlist.PlaylistLoader();
        try {
            broken.load(app, "broken.json");
            fail("a broken file loaded");
        } catch (FileNotFoundException unexpected) {
            fail("a broken file counted as missing");
        } catch (IOException expected) {
            assertTrue(broken.hasFailed());
        }

        new Playlist.PlaylistLoader(new Playlist.PlaylistExpander("Test/list", "Test").build()).save(app, "list.json");
        Playlist.PlaylistLoader cancelled = new Playlist.PlaylistLoader();
        // A loader already cancelled returns from load without throwing and reads no playlist.
        cancelled.state = Playlist.PlaylistLoader.FileLoadState.CANCELLED;
        cancelled.load(app, "list.json");
        assertTrue(cancelled.isCancelled());
        assertNull(cancelled.readPlaylist(app));
    }

    @Test
    public void expanderReplacesAListLinkByItsEntries() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Test/list", "Test list");
        // A new expander is pending; once expand has returned it is no longer running, so the
        // expansion happens within the call.
        assertTrue(expander.isPending());
        Playlist list = expander.expand(new String[] {base + "/lists/radio.pls"}, new String[] {"Radio"},
                new String[] {"Shows"}, new String[] {"playlist"}).build();

        assertEquals(2, list.size());
        // The relative shows/a.mp3 resolves against the link's folder, giving /lists/shows/a.mp3,
        // and keeps its PLS title; length 120 marks a file.
        assertEquals(base + "/lists/shows/a.mp3", list.getItem(0).uri);
        assertEquals("Show A", list.getItem(0).title);
        assertEquals(AudioItem.TrackType.FILE, list.getItem(0).type);
        // The untitled stream entry takes the link's own title and description, and its -1 length
        // marks a stream.
        assertEquals("Radio", list.getItem(1).title);
        assertEquals("Shows", list.getItem(1).description);
        assertEquals(AudioItem.TrackType.STREAM, list.getItem(1).type);
        assertFalse(expander.isRunning());

        // An extended M3U length with a fraction still marks a file.
        list = new Playlist.PlaylistExpander("Test/list", "Test list").expand(new String[] {base + "/lists/radio.m3u"},
                new String[] {"Radio"}, new String[] {"Shows"}, new String[] {"playlist"}).build();
        assertEquals("Show B", list.getItem(0).title);
        assertEquals(AudioItem.TrackType.FILE, list.getItem(0).type);
    }

    @Test
    public void expanderFailsOnABadLinkAndFetchesNothingOnceCancelled() {
        String[] link = {base + "/lists/gone.m3u"};
        // A 404 on the list link makes build return null, after exactly one request.
        assertNull(new Playlist.PlaylistExpander("Test/list", "Test").expand(link, new String[] {"Gone"},
                new String[] {""}, new String[] {"playlist"}).build());
        assertEquals(1, requests.get());

        Playlist.PlaylistExpander cancelled = new Playlist.PlaylistExpander("Test/list", "Test");
        cancelled.cancel();
        // Cancelling before expand keeps the link from being requested, so the count stays at 1.
        cancelled.expand(link, new String[] {"Gone"}, new String[] {""}, new String[] {"playlist"});
        assertTrue(cancelled.isCancelled());
        assertEquals(1, requests.get());
    }
}
