package com.mivorio.dev628627.app696305;

import android.os.Environment;

/**
 * The download cache's settings: whether the storage that holds the cache can be written, and the
 * rules the screens follow when they go over their cache items.
 */
public final class CacheSettings {

    private CacheSettings() {
    }

    /**
     * True when the external storage, which holds the cache, is mounted and writable.
     */
    public static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * True: a completed item stays complete while its cached file exists.
     */
    public static boolean isCachingEnabled() {
        return true;
    }

    /**
     * False: items left QUEUED are not downloaded again on their own.
     */
    public static boolean isAutoDownloadEnabled() {
        return false;
    }
}
