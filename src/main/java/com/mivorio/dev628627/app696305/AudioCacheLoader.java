package com.mivorio.dev628627.app696305;

import android.app.IntentService;
import android.content.Intent;

import com.mivorio.dev628627.app696305.CacheItem.CacheState;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the named cache file written by AudioCacheSaver, on its worker thread, and broadcasts
 * LOADED with the file name and the AudioCacheMap, or ERROR with the file name. A file that does
 * not exist yet loads as an empty cache.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev628627.app696305.extra.FILENAME");
        AudioCacheMap cache = new AudioCacheMap();
        String result = "ERROR";
        if (filename != null) {
            try {
                DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(filename)));
                //noinspection TryFinallyCanBeTryWithResources
                try {
                    for (int count = in.readInt(); count > 0; count--) {
                        String fromUri = in.readUTF();
                        cache.setItemPath(fromUri, in.readUTF());
                        cache.setItemProgress(fromUri, in.readInt());
                        cache.setItemComplete(fromUri, in.readBoolean());
                        cache.setItemStatus(fromUri, CacheState.valueOf(in.readUTF()));
                    }
                } finally {
                    in.close();
                }
                result = "LOADED";
            } catch (FileNotFoundException e) {
                result = "LOADED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent resultIntent = new Intent("com.mivorio.dev628627.app696305.AudioCacheLoader.broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.mivorio.dev628627.app696305.extra.FILENAME", filename);
        resultIntent.putExtra("com.mivorio.dev628627.app696305.extra.AUDIO_CACHE", cache);
        sendBroadcast(resultIntent);
    }
}
