/*
 * Calls SetRingtoneService's onHandleIntent directly on the test thread, in two cases. In the
 * first, a local server serves four bytes, a stub provider under the media authority gives every
 * insert row id 7, and the shadow resolver captures what is written to the resulting URI. The test
 * then checks the copied bytes, the default ringtone and the RINGTONE_SET broadcast. In the
 * second, an asset the app does not have must give an ERROR broadcast and no insert.
 */
package com.mivorio.dev628627.app696305;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

/** SetRingtoneService copies a remote track into the media store and makes it the ringtone; an unreadable one adds nothing. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Prefix of the service's extra keys and broadcast actions.
     */
    private static final String P = "com.mivorio.dev628627.app696305.SetRingtoneService.";
    private static final byte[] SOUND = {1, 2, 3, 4};

    /** Stands in for the device's media store. */
    public static class MediaStoreProvider extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return "audio/mpeg"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return ContentUris.withAppendedId(uri, 7); }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
    }

    @Test
    public void setsTheDefaultRingtone() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/bell.mp3", exchange -> {
            exchange.sendResponseHeaders(200, SOUND.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(SOUND);
            }
        });
        server.start();
        Application app = RuntimeEnvironment.getApplication();
        // Registers the stub under the media authority, so the service's inserts reach it.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        Uri stored = Uri.parse("content://media/external/audio/media/7");
        ByteArrayOutputStream copy = new ByteArrayOutputStream();
        // Output opened for the stored URI goes into this buffer, which the test compares with
        // SOUND.
        shadowOf(app.getContentResolver()).registerOutputStream(stored, copy);
        try {
            // The item's URI names the server's free port directly, so no proxy is involved.
            AudioItem item = new AudioItem("http://127.0.0.1:" + server.getAddress().getPort() + "/bell.mp3",
                    "Bell", "", AudioItem.TrackType.FILE);
            SetRingtoneService service = Robolectric.buildService(SetRingtoneService.class).create().get();
            service.onHandleIntent(new Intent(app, SetRingtoneService.class).putExtra(P + "AUDIO_ITEM", item)
                    .putExtra(P + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE));
        } finally {
            server.stop(0);
        }
        assertArrayEquals(SOUND, copy.toByteArray());
        // Only the paths are compared, so the default ringtone must point at row 7 of the external
        // audio table.
        assertEquals(stored.getPath(), RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE).getPath());
        assertEquals(P + "RINGTONE_SET", shadowOf(app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void anUnreadableTrackGivesErrorAndAddsNoMediaStoreEntry() {
        Application app = RuntimeEnvironment.getApplication();
        // The app has no asset of this name, so reading it fails.
        AudioItem item = new AudioItem("missing.mp3", "Bell", "", AudioItem.TrackType.ASSET);
        SetRingtoneService service = Robolectric.buildService(SetRingtoneService.class).create().get();
        service.onHandleIntent(new Intent(app, SetRingtoneService.class).putExtra(P + "AUDIO_ITEM", item));
        assertEquals(P + "ERROR", shadowOf(app).getBroadcastIntents().get(0).getAction());
        // No insert reached the resolver, so the failed copy left no media store entry.
        assertTrue(shadowOf(app.getContentResolver()).getInsertStatements().isEmpty());
    }
}
