/*
 * Runs each station activity under Robolectric, opened as a user would open it from Activity000's
 * list. It checks the track list, playback controls, sharing, track-info dialogs, list refresh,
 * preferences, the blinking time and service binding. setUp starts a local server as the JVM HTTP
 * proxy, registers fake durations with ShadowMediaPlayer, binds the test's AudioService instance
 * for bindService and opens the station. Started services do not run by themselves: runServices
 * hands each one its intent on the test thread, so tests call it after any step that may start a
 * service.
 */
package com.mivorio.dev628627.app696305;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.preference.ListPreference;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Each station's jobs from the launcher on, for a station whose playlist holds an asset, a remote
 * file, a live stream and a remote list (that order is not needed). The station's web addresses are
 * reached through a local server on 127.0.0.1 that acts as the HTTP proxy, so no other host is
 * contacted; it serves every list as two entries, a live stream and a file.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class StationTest {
    /**
     * Package prefix; here it forms the name of a station's PlaylistManager preferences file.
     */
    private static final String P = "com.mivorio.dev628627.app696305.";

    /** Each station with the message it gives when a stream's status page fails (0: it shows the title alone). */
    @Parameters(name = "{0}")
    public static Collection<Object[]> stations() {
        // Each row is a station class and its noStatusMessage, passed in that order to the
        // constructor.
        return Arrays.asList(new Object[][]{
                {Radio194167.class, R.string.error_unable_to_load_shoutcast_data},
                {Radio194169.class, R.string.http_error},
                {Radio194170.class, 0},
                {Radio194171.class, 0},
                {Radio194172.class, R.string.track_info_incompatible_link},
                {Radio194174.class, R.string.unable_to_get_track_info},
                {Radio194175.class, R.string.unable_to_get_track_info},
                {Radio194176.class, 0},
                {Radio194177.class, R.string.unable_to_get_track_info},
                {Radio194178.class, R.string.error_unable_to_load_shoutcast_data},
                {Radio194179.class, R.string.error_unable_to_load_shoutcast_data},
                {Radio194180.class, R.string.unable_to_get_track_info},
                {Radio194181.class, R.string.unable_to_get_track_info},
                {Radio194183.class, R.string.unable_to_get_track_info},
                {Radio194184.class, R.string.unable_to_get_track_info},
                {Radio194185.class, R.string.unable_to_get_track_info}});
    }

    private final Class<? extends MivorioActivity> station;
    /** The toast a live stream without a status page ends in; 0: its dialog shows the item alone. */
    private final int noStatusMessage;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Counts .m3u requests over the whole test, including requests made after the station is
     * reopened.
     */
    private final AtomicInteger listFetches = new AtomicInteger();
    private HttpServer server;
    private AudioService audio;
    private MivorioActivity activity;
    private ActivityController<? extends MivorioActivity> controller;
    /**
     * The station's track arrays, parallel by index: files[i], titles[i] and types[i] describe the
     * same track.
     */
    private String[] files;
    private String[] titles;
    private String[] types;

    public StationTest(Class<? extends MivorioActivity> station, int noStatusMessage) {
        this.station = station;
        this.noStatusMessage = noStatusMessage;
    }

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String uri = exchange.getRequestURI().toString();
            // A list is answered with a live stream on the night host and a relative file entry,
            // so the list's stream has no usable status page.
            String body = uri.endsWith(".m3u")
                    ? "#EXTM3U\n#EXTINF:-1,Night live\nhttp://night.station.example:8000/\n#EXTINF:1800,Hour two\nhour2.mp3\n"
                    : !uri.startsWith("http://night.") && uri.endsWith("/7.html")
                    ? "<html><body>12,1,40,100,9,128,Morning Show</body></html>" : "<html><body>no status</body></html>";
            if (uri.endsWith(".m3u")) {
                // Only list requests are counted; status pages are not.
                listFetches.incrementAndGet();
            }
            // The length is counted in chars, which matches the bytes written only because every
            // body is ASCII.
            exchange.sendResponseHeaders(200, body.length());
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body.getBytes("UTF-8"));
            }
        });
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));

        // Names every file-descriptor source "asset", so assets opened that way match the 1000 ms
        // media info below and the metadata that tests add under that key.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("asset"), new ShadowMediaPlayer.MediaInfo(1000, 0));
        files = app.getResources().getStringArray(resource("array", "track_files"));
        titles = app.getResources().getStringArray(resource("array", "track_titles"));
        types = app.getResources().getStringArray(resource("array", "track_types"));
        for (String file : files) {
            // Each track file gets 60000 ms, so playing one in ShadowMediaPlayer works without
            // real media.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file), new ShadowMediaPlayer.MediaInfo(60000, 0));
        }
        audio = Robolectric.buildService(AudioService.class).create().get();
        // A bindService to AudioService gets this instance's binder, so the test reads playback
        // state from the same object the activity drives.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audio.onBind(null));
        activity = open();
    }

    @After
    public void tearDown() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
    }

    /** The position of the station's first track of a type; a remote list's entries take its place. */
    private int of(String type) {
        // Returns -1 when the station has no track of that type.
        return Arrays.asList(types).indexOf(type);
    }

    private int resource(String type, String name) {
        // Looks up the station's own resource, for example Radio194167_track_files for the name
        // track_files. getIdentifier gives 0 when there is none.
        return app.getResources().getIdentifier(station.getSimpleName() + "_" + name, type, app.getPackageName());
    }

    /** Opens the station from the launcher and lets its services run. */
    private MivorioActivity open() {
        Activity launcher = Robolectric.buildActivity(Activity000.class).setup().get();
        // The launcher list holds class names, so the click position is the index of this
        // station's name in activity_000_items.
        int index = Arrays.asList(app.getResources().getStringArray(R.array.activity_000_items)).indexOf(station.getName());
        ((ListView) launcher.findViewById(R.id.list)).performItemClick(null, index, index);
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        assertEquals(station.getName(), intent.getComponent().getClassName());
        // The station is built from the intent the launcher started, so it sees the same extras.
        controller = Robolectric.buildActivity(station, intent).setup();
        // Runs the services the station started while opening, such as its playlist load.
        runServices();
        return controller.get();
    }

    /** Hands each started service its intent, as the system would, until none is left. */
    private void runServices() {
        // A handled service can start others, so the loop idles and checks again until nothing is
        // queued.
        for (Intent next = nextService(); next != null; next = nextService()) {
            try {
                Class<?> type = Class.forName(next.getComponent().getClassName());
                if (type == AudioService.class) {
                    // AudioService is not rebuilt: its intents go to the bound instance, always
                    // with start id 1.
                    audio.onStartCommand(next, 0, 1);
                } else {
                    // Any other service is a new IntentService built with its intent. Its
                    // protected onHandleIntent must be declared by that class itself, because
                    // getDeclaredMethod looks no further.
                    IntentService service = (IntentService) Robolectric.buildService(type.asSubclass(IntentService.class), next).create().get();
                    Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
                    handle.setAccessible(true);
                    handle.invoke(service, next);
                }
            } catch (ReflectiveOperationException e) {
                // A reflective failure fails the test instead of being passed over.
                throw new AssertionError(e);
            }
        }
    }

    private Intent nextService() {
        // Idling first lets startService calls posted to the main looper be recorded before the
        // queue is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedService();
    }

    private RecyclerView list() {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // Lays the list out at 480 × 1600 on each call. findViewHolderForAdapterPosition gives
        // null for a position without a bound view holder.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        return list;
    }

    private View row(int position) {
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        runServices();
    }

    /** Long-presses a row's context menu open and picks the item of the given group. */
    private void contextMenu(int position, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            // Picks the first item of the group. Share is group 4 and track info is group 6, as
            // the tests that use them show.
            if (menu.getItem(i).getGroupId() == group) {
                activity.onContextItemSelected(menu.getItem(i));
                return;
            }
        }
        throw new AssertionError("no menu item of group " + group);
    }

    /** Waits for a track-info task and the dialog it opens. */
    private Dialog trackInfo(int position) throws InterruptedException {
        contextMenu(position, 6);
        // Tries up to 500 times, 10 ms apart, which is about 5 seconds of waiting.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            // && binds tighter than ||, so a toast alone ends the wait, and the returned dialog
            // can then be null or an earlier one.
            if (dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null
                    || ShadowToast.getLatestToast() != null) {
                return dialog;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no track info");
    }

    /** Closes a track-info dialog; Robolectric prepares a managed dialog only when it creates it. */
    private void close(Dialog dialog) {
        dialog.dismiss();
        // Id 2 is the track-info dialog that the rotation test rebuilds.
        activity.removeDialog(2);
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void opensWithItsListControlsAndBanner() {
        assertEquals(activity.getString(resource("string", "activity_title")), activity.getSupportActionBar().getTitle());
        // A remote list's one track becomes two rows, so a station with four tracks shows 4 - 1 +
        // 2 = 5 rows.
        assertEquals(files.length + 1, list().getAdapter().getItemCount());
        assertEquals("Night live", ((TextView) row(of("playlist")).findViewById(R.id.title)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        LinearLayout ads = (LinearLayout) activity.findViewById(R.id.contentAdLayout);
        // The banner must be the first child of the ad layout.
        assertEquals(R.id.ad_banner, ads.getChildAt(0).getId());
    }

    @Test
    public void playsPausesSkipsShufflesRepeatsAndStopsThroughTheService() {
        int file = of("file");
        // Clicking a file row starts playback through AudioService once the services have run.
        row(file).performClick();
        runServices();
        assertEquals(AudioService.PlaybackState.Playing, audio.getPlaybackState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertTrue(row(file).isSelected());
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        // With a current track, going to it gives no toast.
        assertNull(ShadowToast.getLatestToast());

        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, audio.getPlaybackState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        // Half a second of pause is enough for the blinking time to be hidden.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals("the time blinks while paused", View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());
        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, audio.getPlaybackState());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals("the time stands while playing", View.VISIBLE, activity.findViewById(R.id.time_current).getVisibility());

        // next and prev move one index each way from the file's position.
        click(R.id.next);
        assertEquals(file + 1, audio.getPlaylist().getCurrentIndex());
        click(R.id.prev);
        assertEquals(file, audio.getPlaylist().getCurrentIndex());

        click(R.id.indicator_shuffle);
        assertEquals(Playlist.PlaylistOrder.SHUFFLE, audio.getPlaylistOrder());
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.PlaylistOrder.SEQUENTIAL, audio.getPlaylistOrder());
        // Starting from OFF, each click steps the mode: ONE_TRACK, ALL_TRACKS, then back to OFF.
        for (Playlist.RepeatMode mode : new Playlist.RepeatMode[]{Playlist.RepeatMode.ONE_TRACK,
                Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF}) {
            click(R.id.indicator_repeat);
            assertEquals(mode, audio.getPlaylist().repeatMode);
        }

        click(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, audio.getPlaybackState());
    }

    @Test
    public void sharesATrackAndWhatIsPlaying() {
        contextMenu(of("file"), 4);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // A file's share text is its title followed by its URI.
        assertEquals("Listening to " + titles[of("file")] + " " + files[of("file")],
                share.getStringExtra(Intent.EXTRA_TEXT));

        row(of("asset")).performClick();
        runServices();
        shadowOf(activity).clickMenuItem(R.id.share);
        // An asset's share text has the title only.
        assertEquals("Listening to " + titles[of("asset")], shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void showsTrackInfoOfALiveStreamAnAssetAndAnError() throws Exception {
        Dialog dialog = trackInfo(of("stream"));
        // Both values come from the status row that the server serves for /7.html on the stream's
        // host.
        assertTrue(text(dialog, R.id.title_text).endsWith("Morning Show"));
        assertTrue(text(dialog, R.id.shoutcast_text).contains("Listeners: 12 (9 unique)"));
        close(dialog);

        // Keyed by "asset", the name the descriptor transform gives every asset.
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Chimes");
        dialog = trackInfo(of("asset"));
        assertEquals("The Chimes", text(dialog, R.id.artist_text));
        // An asset has no status text.
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
        close(dialog);

        dialog = trackInfo(of("playlist"));
        // The list's stream sits on the night host, whose status page has no data. A station with
        // a message toasts that message formatted with the stream's URL, and a station with 0
        // shows the entry's title.
        if (noStatusMessage != 0) {
            assertEquals(activity.getString(noStatusMessage, "http://night.station.example:8000/"), ShadowToast.getTextOfLatestToast());
        } else {
            assertEquals("Night live", text(dialog, R.id.title_text));
            assertNull(ShadowToast.getLatestToast());
            close(dialog);
        }
        // Clears the toast so the next wait can stop only on the dialog. The second request shows
        // the title without a toast for every station.
        ShadowToast.reset();
        dialog = trackInfo(of("playlist"));
        assertEquals("Night live", text(dialog, R.id.title_text));
        assertNull(ShadowToast.getLatestToast());
    }

    /**
     * Android rebuilds a managed dialog after a rotation with onCreateDialog and onPrepareDialog
     * (Robolectric's showDialog keeps no managed dialogs, so the test makes those two calls).
     */
    @Test
    public void theTrackInfoDialogSurvivesARotation() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Chimes");
        trackInfo(of("asset"));
        // recreate destroys the activity and builds a new instance, as a rotation does, and the
        // new instance replaces activity.
        activity = controller.recreate().get();
        Dialog dialog = rebuild(2);
        assertEquals(titles[of("asset")], text(dialog, R.id.title_text));
        assertEquals("The Chimes", text(dialog, R.id.artist_text));
        close(dialog);
        // Runs any service that the close or the recreation started before the next step.
        runServices();

        // A rotation while an asset's info is fetched restarts the fetch before the list is back.
        contextMenu(of("asset"), 6);
        activity = controller.recreate().get();
        // Dialog 3 must be creatable and preparable right after recreation, while the restarted
        // fetch is under way.
        rebuild(3);
    }

    private Dialog rebuild(int id) {
        // Calls Activity's protected onCreateDialog reflectively with the station as receiver, so
        // the station's override is the one used.
        Dialog dialog = ReflectionHelpers.callInstanceMethod(Activity.class, activity, "onCreateDialog",
                ReflectionHelpers.ClassParameter.from(int.class, id));
        // create() builds the dialog's views, which onPrepareDialog then fills in.
        dialog.create();
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "onPrepareDialog",
                ReflectionHelpers.ClassParameter.from(int.class, id), ReflectionHelpers.ClassParameter.from(Dialog.class, dialog));
        return dialog;
    }

    @Test
    public void refreshExpandsAndSavesTheListAndARestartLoadsIt() {
        shadowOf(activity).clickMenuItem(R.id.refresh);
        runServices();
        // After the refresh and its services, the server has answered two list requests in all.
        assertEquals(2, listFetches.get());
        // The saved file is named after the station, for example Radio194167_playlist.json, in the
        // files directory.
        assertTrue(new File(app.getFilesDir(), station.getSimpleName() + "_playlist.json").exists());

        activity.finish();
        activity = open();
        // The count stays at 2 after reopening, so the second opening takes the list from the
        // saved file rather than the server, with the same row count.
        assertEquals(2, listFetches.get());
        assertEquals(files.length + 1, list().getAdapter().getItemCount());
    }

    @Test
    public void opensWithoutASecondLoadWhileOneIsUnderWay() {
        // The manager's preferences file is P plus the station name plus .PlaylistManager. commit
        // writes the LOADING status before the new activity reads it.
        app.getSharedPreferences(P + station.getSimpleName() + ".PlaylistManager", 0).edit()
                .putString("STATUS", PlaylistStatus.LOADING.name()).commit();
        Robolectric.buildActivity(station).setup();
        // No service started by the new activity may be a LOAD.
        for (Intent next = nextService(); next != null; next = nextService()) {
            assertFalse(next.getAction(), next.getAction().endsWith("PlaylistManager.action.LOAD"));
        }
    }

    @Test
    public void upReturnsToTheLauncher() {
        shadowOf(activity).clickMenuItem(android.R.id.home);
        // Up starts Activity000 and finishes the station.
        assertEquals(Activity000.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void preferencesOpenAndKeepTheirSummary() {
        MenuItem item = shadowOf(activity).getOptionsMenu().findItem(R.id.preferences);
        assertEquals(activity.getString(R.string.options_menu_preferences), item.getTitle().toString());
        shadowOf(activity).clickMenuItem(R.id.preferences);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // The preferences screen is built from the intent the menu started.
        PodcastPreferences preferences = Robolectric.buildActivity(PodcastPreferences.class, intent).setup().get();
        PodcastPreferencesFragment fragment = (PodcastPreferencesFragment) preferences.getSupportFragmentManager()
                .findFragmentById(R.id.podcast_pref_content);
        // The default play mode's summary reads Stream.
        assertEquals("Stream", fragment.findPreference("DEFAULT_PLAY_MODE").getSummary().toString());

        ((ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE")).setValue("DOWNLOAD");
        assertEquals("Download first", fragment.findPreference("DEFAULT_PLAY_MODE").getSummary().toString());
        assertEquals(PlayerType.DOWNLOAD, PodcastPreferences.getPlayMode(app));
    }

    @Test
    public void theTimeBlinksWhilePausedAndStandsWhilePlaying() {
        row(of("file")).performClick();
        runServices();
        View time = activity.findViewById(R.id.time_current);
        click(R.id.pause);
        // While paused, the time flips every 500 ms: hidden at 500, shown again at 1000.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, time.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, time.getVisibility());

        click(R.id.play);
        // While playing, it stays visible through four half-second steps, two seconds in all.
        for (int i = 0; i < 4; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            assertEquals(View.VISIBLE, time.getVisibility());
        }

        // Leaving the screen while paused stops the blink; coming back starts it again.
        click(R.id.pause);
        // Stopping the activity halts the blink with the time shown. Starting it again resumes the
        // blink and hides the time 500 ms later.
        controller.stop();
        for (int i = 0; i < 2; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            assertEquals(View.VISIBLE, time.getVisibility());
        }
        controller.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, time.getVisibility());
    }

    @Test
    public void aStopBeforeTheServiceConnectsUnbindsItAndTheNextStartBindsAgain() {
        // Counts the connections already held, including the one from the station opened in setUp.
        int bound = shadowOf(app).getBoundServiceConnections().size();
        // create and start bind a second activity without idling the looper, so stop runs before
        // its connection has been reported.
        ActivityController<? extends MivorioActivity> other = Robolectric.buildActivity(station).create().start();
        assertEquals(bound + 1, shadowOf(app).getBoundServiceConnections().size());
        other.stop();
        // stop removes that connection, and the next start binds again.
        assertEquals(bound, shadowOf(app).getBoundServiceConnections().size());
        other.start();
        assertEquals(bound + 1, shadowOf(app).getBoundServiceConnections().size());
    }
}
