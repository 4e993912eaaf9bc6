/*
 * Runs playlist work on the IntentService worker thread, one intent at a time: LOAD reads a saved
 * playlist, EXPAND rebuilds the current playlist from string-array resources, and SAVE writes it
 * out. The static currentPlaylist is what EXPAND and SAVE read, and what a successful LOAD or
 * EXPAND replaces. Each step records a PlaylistStatus both in the volatile field and in private
 * shared preferences, so the static helpers can read it from any context. Outcomes go out as
 * default-category broadcasts. A CANCEL intent is caught in onStartCommand and flags the loader
 * and expander, which the worker checks after each step.
 */
package com.mivorio.dev628627.app696305;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio194172_PlaylistManager extends IntentService {
    /**
     * Static, so the playlist outlives any single service instance; it changes only on a
     * successful LOAD or EXPAND.
     */
    static private Playlist currentPlaylist = null;
    static Playlist getCurrentPlaylist() { return currentPlaylist; }
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Set by CANCEL on the main thread and read on the worker thread, hence volatile; nothing in
     * this class sets it back to false.
     */
    private volatile boolean cancelled = false;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Uses commit rather than apply, so the write is finished before the next step and getStatus
     * in another component already sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev628627.app696305.Radio194172.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * These fields hold the latest loader and expander so onStartCommand and onDestroy can mark
     * them cancelled. savePlaylist also stores its saver in loadTask.
     */
    private volatile Playlist.PlaylistLoader loadTask;
    private volatile Playlist.PlaylistExpander expandTask;

    /**
     * Returns UNKNOWN when the preferences or the STATUS key are absent; stored values come only
     * from setStatus as enum names, so valueOf finds a constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev628627.app696305.Radio194172.PlaylistManager", Context.MODE_PRIVATE);
        if ((prefs != null) && (prefs.contains("STATUS"))) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * The name passed to IntentService labels its worker thread.
     */
    public Radio194172_PlaylistManager() {
        super(Radio194172_PlaylistManager.class.getSimpleName());
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev628627.app696305.Radio194172.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.FILENAME");
                // The default age limit is 86400000 ms, that is 24 × 60 × 60 × 1000, one day.
                long maxAgeMillis = intent.getLongExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000l);
                // A missing or empty filename fails at once; the error broadcast carries the
                // filename only when it is the empty string.
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked before the result, so a cancelled run reports
                    // CANCELLED_LOADING even if a playlist was read. An expander left over from an
                    // earlier EXPAND on this instance also counts.
                    if ((cancelled) || ((loadTask != null) && (loadTask.isCancelled())) || ((expandTask != null) && (expandTask.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.mivorio.dev628627.app696305.Radio194172.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.STATUS", status.name());
                        broadcast.putExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcast);
                    } else {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.mivorio.dev628627.app696305.Radio194172.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced before the broadcast, so receivers
                            // that react to it read the new one; status stays FRESH.
                            currentPlaylist = playlist;
                            broadcast.putExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcast);
                        }
                    }
                }
            } else if ("com.mivorio.dev628627.app696305.Radio194172.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                String playlistId = null;
                final Playlist currentPlaylist = getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlistId = currentPlaylist.id;
                    // A missing extra yields 0, which no resource has, so getStringArray would
                    // throw Resources.NotFoundException.
                    int filesResId = intent.getIntExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.FILENAME");
                    // A null filename passes the empty-string test. With SAVE_AFTER_EXPANDING
                    // true, the flag becomes true, and savePlaylist then rejects the null name and
                    // reports ERROR_SAVING.
                    boolean saveAfterExpanding = ((!"".equals(filename)) && (intent.getBooleanExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)));

                    // Checking here lets a CANCEL that arrived earlier skip reading resources and
                    // expanding.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else if (currentPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Each request gets a new expander seeded with the current playlist's
                            // id and title; storing it in the field lets CANCEL reach it during
                            // expand.
                            expandTask = ((currentPlaylist != null) ? new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title) : null);
                            if (expandTask != null) {
                                String[] filesArray = resources.getStringArray(filesResId);
                                String[] titlesArray = resources.getStringArray(titlesResId);
                                String[] descriptionsArray = resources.getStringArray(descriptionsResId);
                                String[] trackTypesArray = resources.getStringArray(trackTypesResId);
                                Playlist.PlaylistExpander expander = expandTask;
                                // The expanded playlist keeps the order, description, link
                                // and image of the playlist it replaces.
                                expander.order = currentPlaylist.order;
                                expander.description = currentPlaylist.description;
                                expander.link = currentPlaylist.link;
                                expander.image = currentPlaylist.image;
                                // The four arrays are passed in this order, and build produces a
                                // new playlist rather than changing the current one.
                                playlist = expander.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
                            }
                        }
                    }

                    // A cancel during expand takes priority over any result, so a cancelled
                    // expansion never replaces the shared playlist.
                    if ((expandTask != null) && (expandTask.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                    } else if (playlist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        // EXPANDED is recorded first; an optional save afterwards overwrites it
                        // with SAVING, then SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.mivorio.dev628627.app696305.Radio194172.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before broadcasting; the broadcast carries only the new
                            // playlist's id.
                            Radio194172_PlaylistManager.currentPlaylist = playlist;
                            broadcast.putExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            sendBroadcast(broadcast);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    }                
                } else {
                    // With no current playlist, the error broadcast has neither a filename nor an
                    // id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.mivorio.dev628627.app696305.Radio194172.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // A null current playlist or a null or empty filename ends in ERROR_SAVING inside
                // savePlaylist.
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.FILENAME"));
            } else if ("com.mivorio.dev628627.app696305.Radio194172.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * These helpers read the last recorded status from preferences, not whether the service is
     * running now.
     */
    static boolean isExpanding(ContextWrapper context) {
        return ((getStatus(context) == PlaylistStatus.EXPANDING));
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }
    
    /**
     * Returns null unless the saved copy loads without being cancelled or failing and is within
     * maxAgeMillis. The reason for a null result is left in status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loadTask = new Playlist.PlaylistLoader();
        if (loadTask != null) {
            try {
                // The time is taken before loading, so age is measured from when the request
                // began. Example: maxAgeMillis 86400000 and a timestamp 90000000 ms earlier give
                // an age of 90000000, which marks the copy STALE. A maxAgeMillis of zero or less
                // disables the age check.
                long currentTimeMillis = System.currentTimeMillis();
                loadTask.load(this, filename);
                if ((!loadTask.isCancelled()) && (!loadTask.hasFailed())) {
                    long snapshotAgeMillis = currentTimeMillis - loadTask.timestamp;
                    // a saved copy older than the allowed age (or dated in the future) is stale
                    if ((maxAgeMillis > 0) && ((snapshotAgeMillis < 0) || (snapshotAgeMillis > maxAgeMillis))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loadTask.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (loadTask.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * The saver goes into loadTask so onDestroy can see it. Because status is SAVING during the
     * write, onDestroy leaves it running.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;
        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            loadTask = new Playlist.PlaylistLoader(playlist);
            if (loadTask != null) {
                try {
                    loadTask.save(this, filename);
                    // saved becomes true only if save returns normally; an IOException leaves it
                    // false and leads to ERROR_SAVING below.
                    saved = true;
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.mivorio.dev628627.app696305.Radio194172.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(broadcast);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
    
    /**
     * The STATUS extra is whatever status holds now, so callers set the failing status before
     * calling. Null arguments are left out of the broadcast.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev628627.app696305.Radio194172.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcast.putExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcast.putExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(broadcast);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so CANCEL acts at
        // once instead of waiting behind the running job. It is still passed to super, and
        // onHandleIntent ignores it.
        if ((intent != null) && ("com.mivorio.dev628627.app696305.Radio194172.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
            cancelled = true;
            if (loadTask != null) {
                // The loader is cancelled by setting its state directly; onHandleIntent sees this
                // through isCancelled.
                loadTask.state = Playlist.PlaylistLoader.FileLoadState.CANCELLED;
            }
            if (expandTask != null) {
                expandTask.cancel();
            }
            super.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // While saving, a pending or running loader is not cancelled, so the write is not dropped.
        // A pending or running expander is cancelled in every case.
        if (status != PlaylistStatus.SAVING) {
            if ((loadTask != null) && ((loadTask.isPending()) || (loadTask.isRunning()))) {
                loadTask.state = Playlist.PlaylistLoader.FileLoadState.CANCELLED;
            }
        }
        if ((expandTask != null) && ((expandTask.isPending()) || (expandTask.isRunning()))) {
            expandTask.cancel();
        }
        super.onDestroy();
    }
}
