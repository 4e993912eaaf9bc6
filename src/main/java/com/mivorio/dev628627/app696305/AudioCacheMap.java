/*
 * Maps each source URI to a CacheItem, and both writeToParcel and AudioCacheSaver walk the same
 * entries. createItemPath names a file in the external cache directory after the URI's hash and
 * file name. Status changes go synchronously to the one listener, if set.
 */
package com.mivorio.dev628627.app696305;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.URLUtil;

import com.mivorio.dev628627.app696305.CacheItem.CacheState;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache index kept in memory, one CacheItem per source URI. Setting the status or the path of
 * an unknown URI adds its entry; progress and completion change only known entries. The cached
 * files live in the app's folder on the external storage.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable {
    /**
     * One shared map, empty at start; entries stored in it are seen by every user of the field.
     */
    public static final AudioCacheMap DEFAULT_INSTANCE = new AudioCacheMap();

    /**
     * Package-visible so AudioCacheSaver can write the entries directly; HashMap iteration order
     * is unspecified, so files and parcels list entries in no fixed order.
     */
    final HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();
    private StatusListener statusListener;

    public AudioCacheMap() {
    }

    /**
     * Get-or-create: an existing entry comes back unchanged, so repeated calls for one URI share a
     * single CacheItem.
     */
    private CacheItem addItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            items.put(fromUri, item);
        }
        return item;
    }

    @Override
    public CacheItem getCacheItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        // An unknown URI yields CacheItem.empty() rather than null, which isCached, getItemStatus
        // and getItemPath read their fields from.
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public String getCacheDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.mivorio.dev628627.app696305/cache/audio").getPath();
    }

    @Override
    public void setStatusListener(StatusListener listener) {
        statusListener = listener;
    }

    @Override
    public void setItemProgress(String fromUri, int percent) {
        // An unknown URI is ignored here; setItemProgressAndStatus creates the entry instead.
        CacheItem item = items.get(fromUri);
        if (item != null) {
            item.progress = percent;
        }
    }

    @Override
    public void setItemProgressAndStatus(String fromUri, int percent, CacheState status) {
        // Progress is stored before the status so the listener, called from setItemStatus, already
        // sees the new percentage.
        addItem(fromUri).progress = percent;
        setItemStatus(fromUri, status);
    }

    @Override
    public void setItemStatus(String fromUri, CacheState status) {
        addItem(fromUri).state = status;
        // Called for every status set, including one equal to the current state, on the caller's
        // thread.
        if (statusListener != null) {
            statusListener.onStatusChanged(fromUri, status);
        }
    }

    @Override
    public void setItemPath(String fromUri, String toPath) {
        addItem(fromUri).path = toPath;
    }

    @Override
    public void setItemComplete(String fromUri, boolean isComplete) {
        CacheItem item = items.get(fromUri);
        if (item != null) {
            item.complete = isComplete;
        }
    }

    @Override
    public boolean containsItem(String fromUri) {
        return items.containsKey(fromUri);
    }

    @Override
    public boolean isCached(String fromUri) {
        return getCacheItem(fromUri).complete;
    }

    @Override
    public CacheState getItemStatus(String fromUri) {
        return getCacheItem(fromUri).state;
    }

    @Override
    public String getItemPath(String fromUri) {
        return getCacheItem(fromUri).path;
    }

    @Override
    public String getItemDisplayName(String fromUri) {
        return URLUtil.guessFileName(fromUri, null, null);
    }

    /**
     * A path in the cache directory, named after the URI's file name, with the URI's hash in front
     * so that files of the same name from different places do not meet.
     */
    @Override
    public String createItemPath(String fromUri) {
        // The hex hash keeps same-named files from different URIs apart: a hash of 255 gives
        // "ff-song.mp3", and a negative hash gives eight hex digits, since toHexString reads it as
        // unsigned.
        return new File(getCacheDirectory(),
                Integer.toHexString(fromUri.hashCode()) + "-" + getItemDisplayName(fromUri)).getPath();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Layout: the entry count, then per entry the URI, path, progress, completion as 1 or 0,
        // and state name; createFromParcel reads back in this order.
        dest.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            dest.writeString(entry.getKey());
            dest.writeString(item.path);
            dest.writeInt(item.progress);
            dest.writeInt(item.complete ? 1 : 0);
            dest.writeString(item.state.name());
        }
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel source) {
            AudioCacheMap map = new AudioCacheMap();
            // The listener is not carried over, so a rebuilt map reports no status changes until
            // one is set.
            for (int count = source.readInt(); count > 0; count--) {
                CacheItem item = map.addItem(source.readString());
                item.path = source.readString();
                item.progress = source.readInt();
                item.complete = source.readInt() != 0;
                // valueOf throws IllegalArgumentException for a state name the enum lacks.
                item.state = CacheState.valueOf(source.readString());
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
