/*
 * onHandleIntent runs on the IntentService worker thread. copyToMediaStore creates and fills a
 * media store entry, whose uri then becomes the type's default. The broadcast and toast follow
 * either way.
 */
package com.mivorio.dev628627.app696305;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the ringtone, notification or alarm sound. The intent carries the track
 * (AUDIO_ITEM), the playlist folder of an asset track (AUDIO_FOLDER) and the RingtoneManager type
 * (RINGTONE_TYPE). The track is copied into the media store's ringtones, notifications or alarms
 * folder and made the default sound of that type; RINGTONE_SET or ERROR is broadcast and the user
 * is told in a toast.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Every extra key and broadcast action starts with this prefix, e.g. PREFIX + "ERROR".
     */
    private static final String PREFIX = "com.mivorio.dev628627.app696305.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type falls back to TYPE_RINGTONE.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String result = PREFIX + "RINGTONE_SET";
        int message = R.string.sound_set;
        try {
            // Any IOException or RuntimeException from the copy or from setting the default
            // switches to ERROR and sound_not_set; the broadcast and toast still follow.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, copyToMediaStore(item, folder, type));
        } catch (IOException | RuntimeException e) {
            result = PREFIX + "ERROR";
            message = R.string.sound_not_set;
        }
        Intent broadcast = new Intent(result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(broadcast);
        final String text = getString(message, item.title);
        // The toast is shown from the main thread rather than from the worker thread that runs
        // onHandleIntent.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
            }
        });
    }

    /** Copies the track into a new media store entry of the sound type and returns its uri. */
    private Uri copyToMediaStore(AudioItem item, String folder, int type) throws IOException {
        // Alarm and notification types pick their own public folder; any other type, TYPE_RINGTONE
        // included, goes to the ringtones folder.
        String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_RINGTONES;
        // The file name is the uri's last path segment, e.g. a uri ending in songs/a.mp3 gives
        // a.mp3.
        String name = Uri.parse(item.uri).getLastPathSegment();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // Only the flag matching the type is true; a type matching none leaves all three false.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        // From API 29 the media store places the file from RELATIVE_PATH; before that DATA takes
        // the full path, so the folder is created first.
        if (Build.VERSION.SDK_INT >= 29) {
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
        } else {
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            dir.mkdirs();
            values.put(MediaStore.MediaColumns.DATA, new File(dir, name).getPath());
        }
        // Asset tracks are opened under the folder, e.g. folder music and uri a.mp3 give
        // music/a.mp3; other tracks open as a URL.
        InputStream in = item.isAsset()
                ? getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri)
                : new URL(item.uri).openStream();
        ContentResolver resolver = getContentResolver();
        Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        try {
            OutputStream out = resolver.openOutputStream(uri);
            try {
                byte[] buffer = new byte[8192];
                // Copies in 8 KB chunks until read returns -1 at end of stream.
                for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
            }
        } catch (IOException | RuntimeException e) {
            // A failed copy deletes the half-written entry before rethrowing, so no broken sound
            // is left in the store.
            if (uri != null) {
                resolver.delete(uri, null, null);
            }
            throw e;
        } finally {
            in.close();
        }
        return uri;
    }
}
