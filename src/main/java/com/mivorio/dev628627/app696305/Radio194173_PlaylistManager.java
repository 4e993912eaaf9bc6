/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * picks the work by intent action, and reports each outcome as a broadcast. Progress is a
 * PlaylistStatus that setStatus writes both to a volatile field and to private SharedPreferences,
 * so static helpers such as isLoadingOrExpanding can read it through any ContextWrapper. The
 * playlist that is loaded or expanded lives in a static field, read by getCurrentPlaylist and by
 * SAVE. A CANCEL intent is acted on in onStartCommand, which sets a flag and cancels the active
 * loader or expander that the worker checks once its step returns.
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

public class Radio194173_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives a service instance. It is written after a successful load or expand
     * and by setCurrentPlaylist, and SAVE saves whatever it holds.
     */
    private static Playlist currentPlaylist;

    /**
     * Mirrors the last value passed to setStatus. broadcastError and the not-loaded broadcast read
     * it, so the status must be set before they run.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by onStartCommand on CANCEL and not cleared anywhere in this class.
     */
    private volatile boolean cancelled;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * assigns and uses these on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistStorage;
    private volatile Playlist.PlaylistExpander playlistExpander;

    public Radio194173_PlaylistManager() {
        super("Radio194173_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns null unless the file loads without cancel or error and is fresh enough. When the
     * loader is cancelled, the status is left as the caller set it. A reported error sets
     * ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        playlistStorage = new Playlist.PlaylistLoader();
        if (playlistStorage != null) {
            try {
                // Age is measured from just before loading began. A file timestamp later than this
                // gives a negative age, which counts as stale.
                long systemMillis = System.currentTimeMillis();
                playlistStorage.load(this, filename);
                if (!playlistStorage.isCancelled() && !playlistStorage.hasFailed()) {
                    long ageMillis = systemMillis - playlistStorage.timestamp;
                    // A max age of zero or less turns the check off. Example: with the default
                    // 86400000 and a timestamp 90000000 ms old, the age exceeds the limit, so the
                    // status is STALE and null is returned.
                    if (maxAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillis)) {
                        playlist = playlistStorage.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (!playlistStorage.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when nothing has been stored. A stored value persists across service runs,
     * so the last status of an earlier run is returned until a new one is set.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(
                "com.mivorio.dev628627.app696305.Radio194173.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            // valueOf throws IllegalArgumentException if the stored string names no PlaylistStatus
            // constant.
            status = PlaylistStatus.valueOf(preferences.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Lets callers supply the playlist that SAVE and EXPAND work on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * On success this sets SAVED, broadcasts PLAYLIST_SAVED with the filename and returns early. A
     * null playlist, a null or empty filename, or an IOException all fall through to ERROR_SAVING
     * and an error broadcast whose filename may be null.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistStorage = new Playlist.PlaylistLoader(playlist);
            if (playlistStorage != null) {
                try {
                    playlistStorage.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.mivorio.dev628627.app696305.Radio194173.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(savedIntent);
                    return;
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field is set first, then the name is persisted with commit(), which writes
     * synchronously, so a readStatus call made right after sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev628627.app696305.Radio194173.PlaylistManager",
                Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra comes from the current field, not a parameter. Filename and playlist id
     * extras are added only when non-null.
     */
    private void broadcastError(String errorFilename, String errorPlaylistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.mivorio.dev628627.app696305.Radio194173.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.STATUS", status.name());
        if (errorFilename != null) {
            errorIntent.putExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.FILENAME", errorFilename);
        }
        if (errorPlaylistId != null) {
            errorIntent.putExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.PLAYLIST_ID", errorPlaylistId);
        }
        sendBroadcast(errorIntent);
    }

    /**
     * These checks read the persisted value rather than the field, so callers need no reference to
     * a running service.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        // invoke the superclass implementation
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // While a save is in progress the loader is left alone. Otherwise a pending or running
        // loader is marked CANCELLED through its state field.
        if (status != PlaylistStatus.SAVING) {
        	if (playlistStorage != null) {
        		if (playlistStorage.isPending() || playlistStorage.isRunning()) {
        			playlistStorage.state = Playlist.PlaylistLoader.FileLoadState.CANCELLED;
        		}
        	}
        }
        // The expander is cancelled whatever the status.
        if (playlistExpander != null) {
        	if (playlistExpander.isPending() || playlistExpander.isRunning()) {
        		playlistExpander.cancel();
        	}
        }
        // invoke the superclass implementation
        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one queued intent at a time. A null intent or an unknown action
     * does nothing.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev628627.app696305.Radio194173.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.FILENAME");
                // Defaults to 86400000 ms, which is 24 hours.
                final long maxAgeMillis = intent.getLongExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);
                // A missing or empty filename skips loading and reports ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked before the result, so a cancel wins even when a
                    // playlist was read. An expander left from an earlier EXPAND on this instance
                    // is also checked.
                    if (cancelled
                            || (playlistStorage != null && playlistStorage.isCancelled())
                            || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        if (playlist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction("com.mivorio.dev628627.app696305.Radio194173.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced only on success. The status stays as
                            // loadPlaylist set it.
                            currentPlaylist = playlist;
                            loadedIntent.putExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(loadedIntent);
                        }
                    }
                    else {
                        // Reached when nothing was read and nothing was cancelled. The status
                        // extra carries the reason loadPlaylist stored, such as STALE or
                        // NOT_FOUND.
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction("com.mivorio.dev628627.app696305.Radio194173.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedIntent.putExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.STATUS", status.name());
                        notLoadedIntent.putExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(notLoadedIntent);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }

            else if ("com.mivorio.dev628627.app696305.Radio194173.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist currentPlaylist = getCurrentPlaylist();
                String optionalPlaylistId = null;
                Playlist resultPlaylist = null;
                if (currentPlaylist != null) {
                    optionalPlaylistId = currentPlaylist.id;
                    // Each array's resource id comes from an extra and defaults to 0.
                    final int filesResId = intent.getIntExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypeResId = intent.getIntExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.FILENAME");
                    // A null filename passes this check, so saving then depends only on the
                    // boolean extra, and savePlaylist rejects the null name with ERROR_SAVING.
                    boolean saveAfterExpand = !"".equals(filename)
                            && intent.getBooleanExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    // A cancel that arrived before this intent ran ends the expand here, reporting
                    // the current playlist id.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    }
                    else if (currentPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                            if (playlistExpander != null) {
                                final String[] filenames = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypeResId);
                                // Description, link, author and image are copied from the current
                                // playlist onto the expander before expand and build run.
                                Playlist.PlaylistExpander expander = playlistExpander;
                                expander.description = currentPlaylist.description;
                                expander.link = currentPlaylist.link;
                                expander.author = currentPlaylist.author;
                                expander.image = currentPlaylist.image;
                                resultPlaylist = expander.expand(filenames, titles, descriptions, trackTypes)
                                            .build();
                            }
                        }
                    }
                    // As in LOAD, a cancel during expansion takes precedence over any result.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, optionalPlaylistId);
                    }
                    else if (resultPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (resultPlaylist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction("com.mivorio.dev628627.app696305.Radio194173.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced before the broadcast is sent.
                            Radio194173_PlaylistManager.currentPlaylist = resultPlaylist;
                            expandedIntent.putExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.PLAYLIST_ID", resultPlaylist.id);
                            sendBroadcast(expandedIntent);
                        }
                        // The save runs on this same worker thread, moving the status from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpand) {
                            savePlaylist(resultPlaylist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, optionalPlaylistId);
                    }
                }
                else {
                    // With no current playlist there is no id to report, so both extras are left
                    // out.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }

            else if ("com.mivorio.dev628627.app696305.Radio194173.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again and saves the static playlist. If none is set,
                // the result is ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
            }

            else if ("com.mivorio.dev628627.app696305.Radio194173.PlaylistManager.action.CANCEL".equals(action)) {
                // Nothing to do here. See onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel request sets the flag, cancels any running work and stops the service
        // before the intent reaches onHandleIntent().
        if (intent != null && "com.mivorio.dev628627.app696305.Radio194173.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (playlistStorage != null) {
                // The loader is cancelled by setting its state field, the same way onDestroy does
                // it.
                playlistStorage.state = Playlist.PlaylistLoader.FileLoadState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // stopSelf leads to onDestroy, which also cancels a pending or running expander or
            // loader.
            stopSelf();
        }

        // The CANCEL intent is still queued for onHandleIntent, where its branch does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
