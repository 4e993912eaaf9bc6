/*
 * Runs every station's playlist manager service under Robolectric, once per station number from
 * 194167 to 194185, and checks the broadcast that each LOAD, SAVE, EXPAND or CANCEL intent
 * produces, together with the STATUS string it leaves in the station's shared preferences. setUp
 * finds the manager class, registers a receiver that queues matching broadcasts in received,
 * starts a local HttpServer as the JVM's HTTP proxy and creates the service. start hands intents
 * to onStartCommand, and assertBroadcast idles the main looper until the oldest queued broadcast
 * can be taken and checked. The manager's static current playlist is read and replaced by
 * reflection.
 */
package com.mivorio.dev628627.app696305;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Each station's PlaylistManager started by intent: LOAD, SAVE, EXPAND and CANCEL, with the
 * status each leaves in its preferences and the broadcasts it sends. The list link in
 * R.array.Radio194167_track_files is served by a local server on 127.0.0.1.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Every extra key is this prefix plus a name such as FILENAME or STATUS. Unlike actions and
     * broadcasts, it carries no station number, so all managers share the same keys.
     */
    private static final String EXTRA = "com.mivorio.dev628627.app696305.PlaylistManager.extra.";
    /**
     * Resolved inside the app's files directory, as the checks on getFilesDir show.
     */
    private static final String FILE = "test_playlist.json";
    private static final String LIST = "#EXTM3U\n#EXTINF:-1,Stream one\nhttp://one.radio.example/one\n"
            + "#EXTINF:-1,Stream two\ntwo\n";

    /**
     * The {0,number,#} pattern prints the station without grouping separators, so a run is named
     * Radio194167_PlaylistManager rather than Radio194,167_PlaylistManager.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "Radio{0,number,#}_PlaylistManager")
    public static List<Object[]> stations() {
        List<Object[]> stations = new ArrayList<Object[]>();
        // Both ends are included, giving 19 runs, and each needs a matching
        // Radio<number>_PlaylistManager class or setUp fails.
        for (int station = 194167; station <= 194185; station++) {
            stations.add(new Object[] {station});
        }
        return stations;
    }

    private final int station;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled on the main looper by the receiver. assertBroadcast removes from the front, so a test
     * must expect broadcasts in the order they were sent.
     */
    private final List<Intent> received = new ArrayList<Intent>();
    /**
     * Released by the first list request the server sees, whether or not hold then blocks it.
     */
    private final CountDownLatch requested = new CountDownLatch(1);
    /** While true, the server answers list requests with 404. */
    private volatile boolean listGone;
    /** While set, the server holds list requests until it is counted down. */
    private volatile CountDownLatch hold;
    private Class<? extends IntentService> managerClass;
    private String prefix;
    private HttpServer server;
    private ServiceController<? extends IntentService> controller;
    /**
     * Raised before each start, so the ids passed to onStartCommand run 1, 2, 3 within a test.
     */
    private int startId;

    public PlaylistManagerTest(int station) {
        this.station = station;
    }

    @Before
    public void setUp() throws Exception {
        // asSubclass makes a class that does not extend IntentService fail here with a
        // ClassCastException rather than later.
        managerClass = Class.forName("com.mivorio.dev628627.app696305.Radio" + station + "_PlaylistManager")
                .asSubclass(IntentService.class);
        // Names the station's actions (prefix.action.LOAD), its broadcasts
        // (prefix.broadcast.ERROR) and the shared preferences file whose STATUS key the tests
        // read.
        prefix = "com.mivorio.dev628627.app696305.Radio" + station + ".PlaylistManager";
        // The server takes a free port and is reached as the proxy of the list's placeholder
        // addresses, so nothing leaves this machine.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // requested is counted down before the hold, so the cancel test knows the request has
        // reached the server while the reply is still held back.
        server.createContext("/more.m3u", exchange -> {
            requested.countDown();
            try {
                if (hold != null) {
                    // The wait is capped at 10 seconds, and tearDown counts hold down so that a
                    // held handler does not outlive its test by that much.
                    hold.await(10, TimeUnit.SECONDS);
                }
                if (listGone) {
                    // A length of -1 sends the 404 with no body.
                    exchange.sendResponseHeaders(404, -1);
                    exchange.close();
                    return;
                }
                byte[] body = LIST.getBytes("UTF-8");
                // The header takes the byte count of the UTF-8 body, which is exactly what the
                // stream then writes.
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            } catch (Exception e) {
                // Any failure in the handler ends the exchange, so the manager's request does not
                // hang.
                exchange.close();
            }
        });
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        // An empty list sends every host through the proxy, including the local names that the
        // JVM's default list exempts.
        System.setProperty("http.nonProxyHosts", "");
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + ".broadcast." + name);
        }
        // A broadcast matches only if each of its categories is in the filter, so this lets
        // through broadcasts that carry the default category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver runs on the main looper, so a broadcast reaches received only when that
        // looper is idled, as assertBroadcast does.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        // One service instance per test. start always feeds this instance, so all of a test's
        // intents share its one worker.
        controller = Robolectric.buildService(managerClass).create();
    }

    @After
    public void tearDown() {
        // Releases a held request first, so the handler thread can finish before the server stops.
        if (hold != null) {
            hold.countDown();
        }
        controller.destroy();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        System.clearProperty("http.nonProxyHosts");
        // A delay of 0 stops the server without waiting for open exchanges.
        server.stop(0);
    }

    @Test
    public void loadGivesAFreshSavedListAndTellsWhyNotOtherwise() throws Exception {
        assertNotNull("not in the manifest", app.getPackageManager().resolveService(new Intent(app, managerClass), 0));
        // Written to the file and kept, to compare with what the LOAD puts in place.
        Playlist saved = stationList();
        new Playlist.PlaylistLoader(saved).save(app, FILE);
        // Clearing the current playlist means a match after the first LOAD can only come from the
        // file.
        setCurrentPlaylist(null);

        start(intent("LOAD").putExtra(EXTRA + "FILENAME", FILE));
        assertBroadcast("PLAYLIST_LOADED", "FRESH");
        assertTrue(saved.isEqualTo(getCurrentPlaylist()));

        File file = new File(app.getFilesDir(), FILE);
        // Moves the file's time back two days (2 × 86,400,000 ms). That is old enough for the
        // manager to answer STALE instead of loading it.
        assertTrue(file.setLastModified(System.currentTimeMillis() - 2 * 86400000L));
        start(intent("LOAD").putExtra(EXTRA + "FILENAME", FILE));
        // The STATUS extra of the broadcast must match the status stored in the preferences.
        assertEquals("STALE", assertBroadcast("PLAYLIST_NOT_LOADED", "STALE").getStringExtra(EXTRA + "STATUS"));

        assertTrue(file.delete());
        start(intent("LOAD").putExtra(EXTRA + "FILENAME", FILE));
        assertEquals("NOT_FOUND", assertBroadcast("PLAYLIST_NOT_LOADED", "NOT_FOUND").getStringExtra(EXTRA + "STATUS"));

        // Without a FILENAME extra, the manager answers with ERROR and ERROR_LOADING rather than
        // NOT_FOUND.
        start(intent("LOAD"));
        assertEquals("ERROR_LOADING", assertBroadcast("ERROR", "ERROR_LOADING").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void saveWritesTheCurrentList() throws Exception {
        Playlist list = stationList();
        setCurrentPlaylist(list);

        start(intent("SAVE").putExtra(EXTRA + "FILENAME", FILE));
        // The PLAYLIST_SAVED broadcast echoes the file name it wrote.
        assertEquals(FILE, assertBroadcast("PLAYLIST_SAVED", "SAVED").getStringExtra(EXTRA + "FILENAME"));
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        // Reading back goes through a fresh loader, load then readPlaylist, so the check covers
        // the file's contents rather than anything held in memory.
        loader.load(app, FILE);
        assertTrue(list.isEqualTo(loader.readPlaylist(app)));

        setCurrentPlaylist(null);
        // With no current playlist, SAVE fails with ERROR_SAVING.
        start(intent("SAVE").putExtra(EXTRA + "FILENAME", FILE));
        assertEquals("ERROR_SAVING", assertBroadcast("ERROR", "ERROR_SAVING").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void expandFetchesTheListLinkAndSavesTheResult() throws Exception {
        // The placeholder has only a path, a title and a description, so every track in the result
        // comes from the resources and the fetched list.
        setCurrentPlaylist(placeholder());

        start(expandIntent());
        // No status is checked here: with SAVE_AFTER_EXPANDING the worker goes straight on to
        // saving, which the next broadcast reports.
        assertEquals("Test/list", assertBroadcast("PLAYLIST_EXPANDED", null).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertBroadcast("PLAYLIST_SAVED", "SAVED");
        Playlist expanded = getCurrentPlaylist();
        // The last of the five items is the list's relative entry, resolved against the list's
        // host and typed STREAM.
        assertEquals(5, expanded.size());
        // The title and description carry over from the placeholder.
        assertEquals("Test list", expanded.title);
        assertEquals("About the list", expanded.description);
        assertEquals("http://lists.radio194167.example/two", expanded.getItem(4).uri);
        assertEquals("Stream two", expanded.getItem(4).title);
        assertEquals(AudioItem.TrackType.STREAM, expanded.getItem(4).type);
        assertTrue(new File(app.getFilesDir(), FILE).exists());
    }

    @Test
    public void expandReportsAMissingListOrListLink() throws Exception {
        setCurrentPlaylist(null);
        start(expandIntent());
        // With no current playlist there is no path to report, so the error carries no
        // PLAYLIST_ID.
        assertNull(assertBroadcast("ERROR", "ERROR_EXPANDING").getStringExtra(EXTRA + "PLAYLIST_ID"));

        Playlist placeholder = placeholder();
        setCurrentPlaylist(placeholder);
        // The server now answers 404, so the fetch fails and the placeholder keeps its place. The
        // check is by identity, not by isEqualTo.
        listGone = true;
        start(expandIntent());
        assertEquals("Test/list", assertBroadcast("ERROR", "ERROR_EXPANDING").getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertTrue(getCurrentPlaylist() == placeholder);
    }

    @Test
    public void cancelStopsAnExpansionAndTheLoadsAfterIt() throws Exception {
        // Makes the server hold the list request until the test counts it down.
        hold = new CountDownLatch(1);
        Playlist placeholder = placeholder();
        setCurrentPlaylist(placeholder);

        start(expandIntent());
        // Waiting for the request ensures CANCEL arrives while the expansion is blocked on the
        // fetch.
        assertTrue(requested.await(10, TimeUnit.SECONDS));
        start(intent("CANCEL"));
        // The fetch is released only after CANCEL has been handed to the service.
        hold.countDown();
        Intent error = assertBroadcast("ERROR", "CANCELLED_EXPANDING");
        assertEquals("CANCELLED_EXPANDING", error.getStringExtra(EXTRA + "STATUS"));
        assertEquals("Test/list", error.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertTrue(getCurrentPlaylist() == placeholder);

        // A LOAD sent after the cancel is refused as well, with CANCELLED_LOADING.
        new Playlist.PlaylistLoader(stationList()).save(app, FILE);
        start(intent("LOAD").putExtra(EXTRA + "FILENAME", FILE));
        assertEquals("CANCELLED_LOADING", assertBroadcast("ERROR", "CANCELLED_LOADING").getStringExtra(EXTRA + "STATUS"));

        // An EXPAND after the cancel is reported as cancelled once, and its status stays.
        start(expandIntent());
        assertBroadcast("ERROR", "CANCELLED_EXPANDING");
        // The pause and the idle give any further broadcast time to arrive, so an empty queue
        // shows that the second EXPAND was reported only once.
        Thread.sleep(200);
        ShadowLooper.idleMainLooper();
        assertTrue(received.isEmpty());
        assertEquals("CANCELLED_EXPANDING", app.getSharedPreferences(prefix, Context.MODE_PRIVATE).getString("STATUS", null));
    }

    /**
     * Builds the full station list from the Radio194167 resource arrays, which every station's run
     * uses. Unlike the placeholder, it has no description.
     */
    private Playlist stationList() {
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(app);
        builder.path = "Test/list";
        builder.title = "Test list";
        return builder.withResources(app, R.array.Radio194167_track_files, R.array.Radio194167_track_titles,
                R.array.Radio194167_track_descriptions, R.array.Radio194167_track_types).build();
    }

    /** The empty list a station hands its manager before EXPAND. */
    private Playlist placeholder() {
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(app);
        builder.path = "Test/list";
        builder.title = "Test list";
        builder.description = "About the list";
        return builder.build();
    }

    private Intent expandIntent() {
        // Passes the four Radio194167 array ids, the target file and the request to save once the
        // expansion is done.
        return intent("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Radio194167_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Radio194167_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Radio194167_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Radio194167_track_types)
                .putExtra(EXTRA + "FILENAME", FILE)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private Intent intent(String action) {
        // An explicit intent: the component is the station's manager, the action is prefix.action
        // plus the name, and there is no data URI.
        return new Intent(prefix + ".action." + action, null, app, managerClass);
    }

    /** Starts the manager as startService does: onStartCommand queues the intent for its worker. */
    private void start(Intent intent) {
        // controller.get() is the instance created in setUp, so every start within a test goes to
        // the same worker.
        controller.get().onStartCommand(intent, 0, ++startId);
    }

    /**
     * Waits for the next broadcast, which must be the named one, and checks the stored status
     * (unless null: the worker may have moved on).
     */
    private Intent assertBroadcast(String name, String status) throws InterruptedException {
        // Polls for up to 10 seconds, idling the main looper every 5 ms so that pending broadcasts
        // reach the receiver.
        long end = System.currentTimeMillis() + 10000;
        while (received.isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(5);
            ShadowLooper.idleMainLooper();
        }
        assertTrue("no " + name + " broadcast", !received.isEmpty());
        // Takes the oldest broadcast, so the next call sees the one sent after it.
        Intent broadcast = received.remove(0);
        assertEquals(prefix + ".broadcast." + name, broadcast.getAction());
        if (status != null) {
            assertEquals(status, app.getSharedPreferences(prefix, Context.MODE_PRIVATE).getString("STATUS", null));
        }
        return broadcast;
    }

    private Playlist getCurrentPlaylist() throws Exception {
        // getDeclaredMethod finds only methods that the manager class declares itself. invoke with
        // a null target needs the method to be static.
        Method method = managerClass.getDeclaredMethod("getCurrentPlaylist");
        method.setAccessible(true);
        return (Playlist) method.invoke(null);
    }

    private void setCurrentPlaylist(Playlist playlist) throws Exception {
        Method method = managerClass.getDeclaredMethod("setCurrentPlaylist", Playlist.class);
        method.setAccessible(true);
        method.invoke(null, playlist);
    }
}
