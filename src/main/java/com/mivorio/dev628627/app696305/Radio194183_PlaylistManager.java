/*
 * Runs playlist load, expand and save requests one at a time on a background worker, using the
 * queued-intent model of IntentService. Each request updates a status that is kept in memory and
 * also written to shared preferences, so other components can poll it through the static status
 * helpers. Results are announced by broadcasts that carry the file name, the playlist id or the
 * status. A single static playlist links the actions: a load or expand replaces it, and the expand
 * and save actions read from it. A cancel request is handled on the main thread before it is
 * queued, so it can stop work that is already running.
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

public class Radio194183_PlaylistManager extends IntentService {
    /**
     * Written on the worker thread and read on the main thread in onDestroy, which is why it is
     * volatile. The status reported in error broadcasts is taken from here, not from preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced for each load or save so that onStartCommand and onDestroy can cancel the operation
     * that is running at that moment.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only by a cancel request and never cleared, so every later request handled by this
     * instance also sees it.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives a single service instance. It is shared between the load, expand and
     * save actions and with outside callers through the accessors.
     */
    private static Playlist currentPlaylist;

    public Radio194183_PlaylistManager() {
        super("Radio194183_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns null whenever no fresh playlist is read, and the status then explains why. If the
     * loader is cancelled or fails without throwing, the status is left as the caller set it.
     */
    private Playlist loadPlaylist(String loadFilename, long loadMaxAgeMillis) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The clock is read before the load, so the time the load takes is not counted
                // toward the file's age.
                long currentTimeMs = System.currentTimeMillis();
                playlistLoader.load(this, loadFilename);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    long ageMs = currentTimeMs - playlistLoader.timestamp;
                    // A max age of zero or less turns off the age check. A negative age, meaning a
                    // timestamp in the future, counts as stale. For example, with the default
                    // 86,400,000 ms and a file written 25 hours ago, the age is 90,000,000 ms,
                    // which gives STALE and a null result.
                    if ((loadMaxAgeMillis > 0) && ((ageMs < 0) || (ageMs > loadMaxAgeMillis))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistLoader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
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
     * Reads the status that setStatus persisted, so it works from any context without a reference
     * to the service. If nothing has been stored yet, it returns UNKNOWN.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences("com.mivorio.dev628627.app696305.Radio194183.PlaylistManager", Context.MODE_PRIVATE);
        if ((prefs != null) && (prefs.contains("STATUS"))) {
            String name = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            playlistStatus = PlaylistStatus.valueOf(name);
        }
        return playlistStatus;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Only the success path returns early. A null playlist, a null or empty file name, or an
     * IOException all fall through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null)
                && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, filename);
                // SAVED is set before the broadcast, so a receiver that checks getStatus already
                // sees the saved state.
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.mivorio.dev628627.app696305.Radio194183.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(broadcastIntent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the in-memory field and the preference together. commit() writes synchronously, so a
     * reader that calls getStatus after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev628627.app696305.Radio194183.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The broadcast carries the current status name, so callers set the failure status first. The
     * file name and playlist id extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev628627.app696305.Radio194183.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcastIntent.putExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(broadcastIntent);
    }

    /**
     * Each of these helpers reads the persisted status, not the field, so they reflect whichever
     * instance wrote it last.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Skipping the loader while saving lets a write that is in progress finish instead of being
     * cut off.
     */
    @Override
    public void onDestroy() {
        /*
            Unless the playlist is being saved, force the loader to stop.
            The expander is always stopped.
         */
        if ((status != PlaylistStatus.SAVING) && (playlistLoader != null)
                && (playlistLoader.isPending() || playlistLoader.isRunning())) {
            playlistLoader.state = Playlist.PlaylistLoader.FileLoadState.CANCELLED;
        }
        if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // These defaults apply until an action overrides them. For the max age, 24 * 60 * 60 *
        // 1000 is 86,400,000 ms, which is one day.
        boolean savePlaylist = false;
        String loadFilename = "";
        String saveFilename = "";
        long loadMaxAgeMillis = 24 * 60 * 60 * 1000;
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev628627.app696305.Radio194183.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is set before the file name is checked, so even a rejected request moves
                // the persisted status away from its old value.
                setStatus(PlaylistStatus.LOADING);
                loadFilename = intent.getStringExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.FILENAME");
                loadMaxAgeMillis = intent.getLongExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.MAX_AGE_MILLISECS", (24 * 60 * 60 * 1000));
                Playlist loadedPlaylist = null;
                if ((loadFilename == null) || ("".equals(loadFilename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(loadFilename, null);
                } else {
                    loadedPlaylist = loadPlaylist(loadFilename, loadMaxAgeMillis);
                    // A cancel that arrives during the load is found through the shared flag or
                    // through the loader's own state. Either way, any playlist that was read is
                    // discarded.
                    if (cancelled || (playlistLoader != null) && playlistLoader.isCancelled() || (playlistExpander != null) && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(loadFilename, null);
                    } else {
                        if (loadedPlaylist != null) {
                            if (loadedPlaylist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction("com.mivorio.dev628627.app696305.Radio194183.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The shared playlist is replaced before the broadcast, so
                                // receivers that call getCurrentPlaylist get the new one.
                                currentPlaylist = loadedPlaylist;
                                broadcastIntent.putExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.FILENAME", loadFilename);
                                sendBroadcast(broadcastIntent);
                            }
                        } else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.mivorio.dev628627.app696305.Radio194183.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status shows why nothing was loaded, such as STALE, NOT_FOUND or
                            // ERROR_LOADING, so receivers can tell these cases apart.
                            broadcastIntent.putExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.STATUS", status.name());
                            broadcastIntent.putExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.FILENAME", loadFilename);
                            sendBroadcast(broadcastIntent);
                        }
                    }
                }
            } else if ("com.mivorio.dev628627.app696305.Radio194183.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on whatever the last load, expand or setCurrentPlaylist left. If
                // nothing is there, the request ends with ERROR_EXPANDING and no id.
                Playlist playlist = currentPlaylist;
                Playlist expandedPlaylist = null;
                // Holds the playlist id so the generic failure branch can still name the playlist
                // in its error broadcast.
                String phpPropertiesDir = "";
                Resources resources = null;
                if (playlist != null) {
                    phpPropertiesDir = playlist.id;
                    // The four resource ids default to 0 and are passed straight to
                    // getStringArray, so the request must supply ids of real string arrays.
                    final int filesResId = intent.getIntExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int typesResId = intent.getIntExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    saveFilename = intent.getStringExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.FILENAME");
                    // A null file name passes this test, so the save flag is still read.
                    // savePlaylist then rejects the null name and reports ERROR_SAVING.
                    if (!"".equals(saveFilename)) {
                        savePlaylist = intent.getBooleanExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }
                    // Checking before building the expander lets an earlier cancel end the request
                    // without doing any resource work.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        resources = getResources();
                        if (resources != null) {
                            playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (playlistExpander != null) {
                                String[] filesArray = resources.getStringArray(filesResId);
                                String[] titlesArray = resources.getStringArray(titlesResId);
                                String[] descriptionsArray = resources.getStringArray(descriptionsResId);
                                String[] typesArray = resources.getStringArray(typesResId);
                                // The expander is built only from id and title, so the other
                                // metadata is copied across by hand to keep it in the expanded
                                // playlist.
                                playlistExpander.description = playlist.description;
                                playlistExpander.author = playlist.author;
                                playlistExpander.image = playlist.image;
                                playlistExpander.link = playlist.link;
                                Playlist.PlaylistExpander expanderResult =
                                        playlistExpander.expand(filesArray, titlesArray, descriptionsArray, typesArray);
                                expandedPlaylist = expanderResult.build();
                            }
                        }
                    }
                    // A cancel that arrives during expand() takes precedence over any result it
                    // produced.
                    if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.mivorio.dev628627.app696305.Radio194183.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the shared one before the broadcast
                            // and before any save, so a later SAVE action writes the expanded
                            // form.
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            sendBroadcast(broadcastIntent);
                        }
                        // Saving runs on the same worker thread right after the broadcast, so the
                        // status moves from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (savePlaylist) {
                            savePlaylist(expandedPlaylist, saveFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, phpPropertiesDir);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.mivorio.dev628627.app696305.Radio194183.PlaylistManager.action.SAVE".equals(action)) {
                // SAVING is set here as well as inside savePlaylist, so the status changes even
                // when the name or playlist turns out to be missing.
                setStatus(PlaylistStatus.SAVING);
                saveFilename = intent.getStringExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, saveFilename);
            } else if ("com.mivorio.dev628627.app696305.Radio194183.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while an
     * earlier request is still running in onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null)
                && ("com.mivorio.dev628627.app696305.Radio194183.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
            cancelled = true;
            if (playlistLoader != null) {
                // The loader is stopped by setting its state directly, while the expander is
                // stopped through its cancel method.
                playlistLoader.state = Playlist.PlaylistLoader.FileLoadState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        // Every intent, including a cancel, is still passed on and queued. A cancel then does
        // nothing in onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

}
