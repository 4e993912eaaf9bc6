package com.mivorio.dev628627.app696305;

/**
 * One entry of the download cache: where the file of a URI is kept, how far its download got,
 * whether it is complete, and the state the screens show for it.
 */
public class CacheItem {

    /**
     * The states of a cache entry. They go out in broadcasts by name().
     */
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public String path = "";
    public int progress;
    public boolean complete;
    public CacheState state = CacheState.NONE;

    /**
     * Returns a new item with no path, not complete, in state NONE.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
