/*
 * Runs playlist load, expand and save requests one at a time on the background thread of an
 * IntentService. Results go out as broadcasts, and the single loaded or expanded playlist is kept
 * in a static field that callers read through getCurrentPlaylist. Each step records its progress
 * with setStatus, which writes it both to a field and to private SharedPreferences. The static
 * status helpers read that stored copy, so any context can ask what the service is doing. A CANCEL
 * intent sets flags from the main thread that the running request polls, and onDestroy also stops
 * a load or expansion that is still pending or running.
 */
package com.mivorio.dev628627.app696305;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.mivorio.dev628627.app696305.Playlist.PlaylistExpander;
import com.mivorio.dev628627.app696305.Playlist.PlaylistLoader;
import com.mivorio.dev628627.app696305.Playlist.PlaylistLoader.FileLoadState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio194168_PlaylistManager extends IntentService {
    /**
     * Callers start the service with the four request actions; receivers filter on the five
     * broadcast actions, and the extra keys name the values carried each way.
     */
    private static final String LOAD_ACTION = "com.mivorio.dev628627.app696305.Radio194168.PlaylistManager.action.LOAD";
    private static final String EXPAND_ACTION = "com.mivorio.dev628627.app696305.Radio194168.PlaylistManager.action.EXPAND";
    private static final String SAVE_ACTION = "com.mivorio.dev628627.app696305.Radio194168.PlaylistManager.action.SAVE";
    private static final String CANCEL_ACTION = "com.mivorio.dev628627.app696305.Radio194168.PlaylistManager.action.CANCEL";
    private static final String ACTION_PLAYLIST_LOADED_BROADCAST = "com.mivorio.dev628627.app696305.Radio194168.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED_BROADCAST = "com.mivorio.dev628627.app696305.Radio194168.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED_BROADCAST = "com.mivorio.dev628627.app696305.Radio194168.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED_BROADCAST = "com.mivorio.dev628627.app696305.Radio194168.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR_BROADCAST = "com.mivorio.dev628627.app696305.Radio194168.PlaylistManager.broadcast.ERROR";
    private static final String EXTRA_FILENAME = "com.mivorio.dev628627.app696305.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev628627.app696305.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev628627.app696305.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev628627.app696305.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev628627.app696305.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev628627.app696305.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev628627.app696305.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev628627.app696305.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev628627.app696305.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Static, so it outlives each service instance and is shared with callers; it is replaced only
     * after a successful load or expansion, and both SAVE and EXPAND read it as their input.
     */
    private static Playlist currentPlaylist;
    /**
     * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
     * thread, hence volatile.
     */
    private volatile boolean cancelled;
    private volatile PlaylistExpander expander;
    /**
     * Holds whichever loader was created last, for loading or for saving, so cancel and onDestroy
     * act on the current operation.
     */
    private volatile PlaylistLoader store;
    /**
     * In-memory copy of the last status, used to fill EXTRA_STATUS; the static getters read the
     * persisted copy instead.
     */
    private volatile PlaylistStatus status;

    public Radio194168_PlaylistManager() {
        super("Radio194168_PlaylistManager");
        this.store = null;
        this.expander = null;
        this.cancelled = false;
        this.status = PlaylistStatus.UNKNOWN;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus currentStatus = getStatus(context);
        return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus currentStatus = getStatus(context);
        return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Falls back to UNKNOWN when nothing has been stored yet; setStatus stores name(), which
     * valueOf maps back to the same constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences statusPrefs = context.getSharedPreferences("com.mivorio.dev628627.app696305.Radio194168.PlaylistManager", MODE_PRIVATE);
        return (statusPrefs == null || !statusPrefs.contains("STATUS")) ? result : PlaylistStatus.valueOf(statusPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Marks the store cancelled only when a store exists, it is pending or running, and the
        // status is not SAVING, so an in-progress save is left to finish.
        if (!(this.status == PlaylistStatus.SAVING || this.store == null || (!this.store.isPending() && !this.store.isRunning()))) {
            this.store.state = FileLoadState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread even while onHandleIntent is busy, so this is the
        // only point where a running request can be interrupted; the intent is still passed to
        // super and queued, where onHandleIntent leaves it without effect.
        if (intent != null && CANCEL_ACTION.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.store != null) {
                this.store.state = FileLoadState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            Resources resources;
            Intent broadcast;
            String playlistId;
            String[] files;
            String[] titles;
            String[] descriptions;
            String[] trackTypes;
            boolean saveAfterExpanding;
            Intent broadcast1;
            // Status goes to LOADING before any check, so a missing filename still moves it from
            // LOADING to ERROR_LOADING before the error broadcast.
            if (LOAD_ACTION.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to 86,400,000 ms, which is 24 × 60 × 60 × 1000, or one day.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // A cancel during the load wins over any result: even a loaded playlist is
                    // dropped and CANCELLED_LOADING is reported.
                    if (this.cancelled || ((this.store != null && this.store.isCancelled()) || (this.expander != null && this.expander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        broadcast = new Intent();
                        broadcast.setAction(ACTION_PLAYLIST_LOADED_BROADCAST);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Assigned before sending so that a receiver calling getCurrentPlaylist
                        // sees the new playlist.
                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcast);
                    } else {
                        broadcast = new Intent();
                        broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED_BROADCAST);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING. A failure the store reports also gives ERROR_LOADING.
                        broadcast.putExtra(EXTRA_STATUS, this.status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcast);
                    }
                }
            } else if (SAVE_ACTION.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current; savePlaylist itself reports ERROR_SAVING
                // when that is null or the filename is missing.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (!EXPAND_ACTION.equals(action)) {
                CANCEL_ACTION.equals(action);
            } else {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion needs a playlist that has already been loaded or expanded; without one
                // the outer else reports ERROR_EXPANDING with no id.
                Playlist sourcePlaylist = currentPlaylist;
                playlistId = null;
                Playlist playlist = null;
                if (sourcePlaylist != null) {
                    playlistId = sourcePlaylist.id;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty string disables saving here; a null filename passes this
                    // check, and savePlaylist then reports ERROR_SAVING.
                    saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel that arrived before expansion started ends the request here without
                    // building an expander.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else if (sourcePlaylist != null) {
                        resources = getResources();
                        if (resources != null) {
                            // The expander is kept in the field before expand runs so that
                            // onStartCommand and onDestroy can cancel it mid-way.
                            this.expander = new PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                            if (this.expander != null) {
                                files = resources.getStringArray(filesResId);
                                titles = resources.getStringArray(titlesResId);
                                descriptions = resources.getStringArray(descriptionsResId);
                                trackTypes = resources.getStringArray(trackTypesResId);
                                // Link, description, author and image are copied from the source,
                                // so the expanded playlist keeps the source's metadata next to the
                                // id and title given to the constructor.
                                this.expander.link = sourcePlaylist.link;
                                this.expander.description = sourcePlaylist.description;
                                this.expander.author = sourcePlaylist.author;
                                this.expander.image = sourcePlaylist.image;
                                // The four arrays come from the resource ids in the extras; expand
                                // receives them as files, titles, descriptions and track types, in
                                // that order.
                                playlist = this.expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Cancellation during expand is checked before the result, so a playlist built
                    // after a cancel is not published.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            broadcast1 = new Intent();
                            broadcast1.setAction(ACTION_PLAYLIST_EXPANDED_BROADCAST);
                            broadcast1.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcast1.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            sendBroadcast(broadcast1);
                        }
                        // The save runs after the EXPANDED broadcast, so receivers see EXPANDED
                        // first and then SAVED or an ERROR broadcast from savePlaylist.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
        }
    }

    /**
     * Every caller sets the status before sending a broadcast, because broadcastError and the
     * NOT_LOADED broadcast read this.status for EXTRA_STATUS.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        SharedPreferences statusPrefs = getSharedPreferences("com.mivorio.dev628627.app696305.Radio194168.PlaylistManager", MODE_PRIVATE);
        if (statusPrefs != null) {
            SharedPreferences.Editor editor = statusPrefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                // commit writes synchronously, so the new status is stored before the next
                // broadcast goes out and receivers calling getStatus see it.
                editor.commit();
            }
        }
    }

    private Playlist loadPlaylist(String playlistFilename, long maxAgeInMillis) {
        Playlist result = null;
        this.store = new PlaylistLoader();
        if (this.store != null) {
            try {
                long timeNow = System.currentTimeMillis();
                // The time is sampled before load, so a long load does not add to the measured
                // age.
                this.store.load(this, playlistFilename);
                // After a cancel no status is set here and null is returned; onHandleIntent then
                // sees the cancelled store and reports CANCELLED_LOADING.
                if (!this.store.isCancelled()) {
                    if (this.store.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                        return result;
                    }
                    long age = timeNow - this.store.timestamp;
                    // A max age of zero or less accepts any age. Example: timeNow 10,000 and
                    // timestamp 4,000 give age 6,000, which is FRESH for a max of 86,400,000 but
                    // STALE for a max of 5,000; a timestamp later than timeNow gives a negative
                    // age and counts as STALE.
                    if (maxAgeInMillis <= 0 || (age >= 0 && age <= maxAgeInMillis)) {
                        result = this.store.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is caught before its parent IOException, so a missing file
                // reports NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e2) {
                e2.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    private void savePlaylist(Playlist thePlaylist, String playlistFilename) {
        Intent intent;
        // The ERROR_SAVING broadcast carries the filename only when one was given, and never a
        // playlist id.
        if (thePlaylist == null || playlistFilename == null || "".equals(playlistFilename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFilename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the store with a saving loader means a later CANCEL sets this loader's
            // state, while onDestroy skips it because the status is SAVING.
            this.store = new PlaylistLoader(thePlaylist);
            if (this.store != null) {
                try {
                    this.store.save(this, playlistFilename);
                    setStatus(PlaylistStatus.SAVED);
                    intent = new Intent();
                    intent.setAction(ACTION_PLAYLIST_SAVED_BROADCAST);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, playlistFilename);
                    sendBroadcast(intent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(playlistFilename, null);
                }
            }
        }
    }

    /**
     * Load and save errors pass a filename and expand errors pass a playlist id; null arguments
     * are left out of the intent, and the reason comes only from the current status.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(intent);
    }
}
