/*
 * Writes the map's entry count, then each entry's URI, path, progress, completion flag and state
 * name in the order AudioCacheLoader reads them. It replaces the named file in the app's private
 * files folder. Intents are handled one at a time on the service's worker thread, and each ends
 * with a SAVED or ERROR broadcast carrying the file name.
 */
package com.mivorio.dev628627.app696305;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Map;

/**
 * Writes the AudioCacheMap it is given to the named file in the app's files folder, on its worker
 * thread, and broadcasts SAVED or ERROR with the file name. AudioCacheLoader reads the file back.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev628627.app696305.extra.FILENAME");
        AudioCacheMap cache = intent.getParcelableExtra("com.mivorio.dev628627.app696305.extra.AUDIO_CACHE");
        String result = "ERROR";
        // Without a file name or a map nothing is written, and ERROR is broadcast.
        if (filename != null && cache != null) {
            try {
                // MODE_PRIVATE truncates an existing file, so a failure part way leaves it shorter
                // than before.
                DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
                //noinspection TryFinallyCanBeTryWithResources
                try {
                    out.writeInt(cache.items.size());
                    for (Map.Entry<String, CacheItem> entry : cache.items.entrySet()) {
                        CacheItem item = entry.getValue();
                        out.writeUTF(entry.getKey());
                        out.writeUTF(item.path);
                        out.writeInt(item.progress);
                        out.writeBoolean(item.complete);
                        out.writeUTF(item.state.name());
                    }
                } finally {
                    // Closing flushes the buffered bytes, so an IOException here also ends in
                    // ERROR.
                    out.close();
                }
                result = "SAVED";
            } catch (IOException e) {
                // The failure is only printed; the ERROR broadcast below still goes out.
                e.printStackTrace();
            }
        }
        Intent resultIntent = new Intent("com.mivorio.dev628627.app696305.AudioCacheSaver.broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.mivorio.dev628627.app696305.extra.FILENAME", filename);
        sendBroadcast(resultIntent);
    }
}
