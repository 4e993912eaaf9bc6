package com.mivorio.dev628627.app696305;

import com.mivorio.dev628627.app696305.CacheItem.CacheState;

/**
 * The download cache index: for each source URI, the cached file's path, its progress, whether it
 * is complete, and its state.
 */
public interface AudioCacheStore {

    /**
     * Told of each status set on an item.
     */
    interface StatusListener {
        void onStatusChanged(String fromUri, CacheState status);
    }

    CacheItem getCacheItem(String fromUri);

    String getCacheDirectory();

    void setStatusListener(StatusListener listener);

    void setItemProgress(String fromUri, int percent);

    void setItemProgressAndStatus(String fromUri, int percent, CacheState status);

    void setItemStatus(String fromUri, CacheState status);

    void setItemPath(String fromUri, String toPath);

    void setItemComplete(String fromUri, boolean isComplete);

    boolean containsItem(String fromUri);

    boolean isCached(String fromUri);

    CacheState getItemStatus(String fromUri);

    String getItemPath(String fromUri);

    String getItemDisplayName(String fromUri);

    String createItemPath(String fromUri);
}
