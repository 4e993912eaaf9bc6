/*
 * An IntentService that loads, expands and saves one shared playlist on its worker thread and
 * answers each request with a broadcast. onHandleIntent dispatches on the action: LOAD reads a
 * file through a PlaylistLoader and checks its age, EXPAND builds a new playlist from four
 * string-array resources through a PlaylistExpander, and SAVE writes the current playlist to a
 * file. The static currentPlaylist carries results between requests and to other components, and
 * it is replaced after a fresh load or a successful expansion. Each step records a PlaylistStatus
 * in a volatile field and in private SharedPreferences, so other code can poll progress through
 * getStatus. CANCEL is acted on in onStartCommand on the main thread, so it can flag work that is
 * already running.
 */
package com.mivorio.dev628627.app696305;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio194170_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives a single service instance within the process; written by a fresh
     * LOAD, a successful EXPAND and setCurrentPlaylist, and read by EXPAND, SAVE and
     * getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Written by onStartCommand on the main thread and read on the worker thread, hence volatile;
     * nothing here resets it, so it stays true for the rest of this service instance.
     */
    private volatile boolean cancelled;
    /**
     * The expander and loader of the latest job are kept in fields so that onStartCommand and
     * onDestroy, running on another thread, can cancel them; each new job replaces the previous
     * one.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader fileLoader;

    /**
     * Mirrors the value persisted by setStatus; broadcastError and the not-loaded broadcast read
     * it to report the status the step ended in.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * A constructor is required, and must call the super IntentService constructor with a name for
     * the worker thread.
     */
    public Radio194170_PlaylistManager() {
        super("Radio194170_PlaylistManager");
    }

    /**
     * Called to execute work in a worker thread when an intent is delivered.
     *
     * @param intent intent: use extras to customize the work that is required.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        // A null intent is ignored.
        if (intent != null) {
            final String action = intent.getAction();
			/*
			 * Load playlist file ...
			 */
            if ("com.mivorio.dev628627.app696305.Radio194170.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent
                        .getStringExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.FILENAME");
                // Defaults to one day when the extra is absent; zero or a negative value turns off
                // the staleness check in loadPlaylist.
                final long FILE_MAX_AGE_MILLISECS = intent
                        .getLongExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                DateUtils.DAY_IN_MILLIS);
                // A null or empty name skips loading and is reported as ERROR_LOADING.
                if ((filename != null) && (!"".equals(filename))) {
                    final Playlist playlist = loadPlaylist(filename,
                            FILE_MAX_AGE_MILLISECS);
                    // Cancellation is checked only after loading returns, so a CANCEL that arrives
                    // during the load reports CANCELLED_LOADING even if a playlist was parsed, and
                    // currentPlaylist is left unchanged.
                    if (cancelled
                            || ((fileLoader != null) && (fileLoader.isCancelled()))
                            || ((expander != null) && (expander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        /*
                         * Error/loading/stale
                         */
                        final Intent notLoadedIntent = new Intent();
                        notLoadedIntent
                                .setAction("com.mivorio.dev628627.app696305.Radio194170.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        notLoadedIntent
                                .addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedIntent.putExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.STATUS",
                                status.name());
                        notLoadedIntent.putExtra(
                                "com.mivorio.dev628627.app696305.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(notLoadedIntent);
                    } else {
                        /*
                         * Loaded "fresh" file
                         */
                        if (playlist != null) {
                            final Intent loadedIntent = new Intent();
                            loadedIntent
                                    .setAction("com.mivorio.dev628627.app696305.Radio194170.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            loadedIntent
                                    .addCategory(Intent.CATEGORY_DEFAULT);
                            // Status stays FRESH from loadPlaylist; the field is replaced before
                            // the broadcast so receivers calling getCurrentPlaylist see the new
                            // playlist.
                            currentPlaylist = playlist;
                            loadedIntent.putExtra(
                                    "com.mivorio.dev628627.app696305.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(loadedIntent);
                        }
                    }
                } else {
                    /*
                     * No filename
                     */
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
			/*
			 * Expand playlist ...
			 */
            else if ("com.mivorio.dev628627.app696305.Radio194170.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // A local snapshot, so a concurrent setCurrentPlaylist cannot swap the playlist
                // partway through this expansion.
                final Playlist playlistToExpand = currentPlaylist;
                if (playlistToExpand != null) {
                    Playlist expandedPlaylist = null;
                    final String playlistId = playlistToExpand.id;
                    // Each resource id defaults to 0 when its extra is absent.
                    final int filesArrayResId = intent
                            .getIntExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesArrayResId = intent.getIntExtra(
                            "com.mivorio.dev628627.app696305.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsArrayResId = intent.getIntExtra(
                            "com.mivorio.dev628627.app696305.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesArrayResId = intent.getIntExtra(
                            "com.mivorio.dev628627.app696305.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String saveAfterFilename = intent
                            .getStringExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.FILENAME");
                    // True only when SAVE_AFTER_EXPANDING is set and the name is not empty; a null
                    // name still passes here and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = (!""
                            .equals(saveAfterFilename))
                            && intent.getBooleanExtra(
                            "com.mivorio.dev628627.app696305.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                            false);
                    // Only the service-wide flag is checked before starting; the early return
                    // skips the result checks below.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    } else {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field before expand runs so a CANCEL during expansion
                            // can reach it through onStartCommand.
                            expander = new Playlist.PlaylistExpander(
                                    playlistToExpand.id, playlistToExpand.title);
                            if (expander != null) {
                                final String[] allFilenames = resources
                                        .getStringArray(filesArrayResId);
                                final String[] allTitles = resources
                                        .getStringArray(titlesArrayResId);
                                final String[] allDescriptions = resources
                                        .getStringArray(descriptionsArrayResId);
                                final String[] allTrackTypes = resources
                                        .getStringArray(trackTypesArrayResId);
                                // Id and title go through the constructor; these lines carry the
                                // remaining header fields over so the expanded playlist keeps the
                                // source's metadata.
                                expander.author = playlistToExpand.author;
                                expander.link = playlistToExpand.link;
                                expander.description = playlistToExpand.description;
                                expander.image = playlistToExpand.image;
                                expandedPlaylist = expander
                                        .expand(allFilenames, allTitles, allDescriptions,
                                                allTrackTypes).build();
                            }
                        }
                    }
                    // Cancellation of the expander wins over a non-null result, and the error
                    // names the playlist by the id captured before expansion.
                    if ((expander != null) && (expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            final Intent expandedIntent = new Intent();
                            expandedIntent
                                    .setAction("com.mivorio.dev628627.app696305.Radio194170.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedIntent
                                    .addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced before the broadcast, as in LOAD, so
                            // receivers read the expanded version.
                            currentPlaylist = expandedPlaylist;
                            expandedIntent.putExtra(
                                    "com.mivorio.dev628627.app696305.PlaylistManager.extra.PLAYLIST_ID",
                                    expandedPlaylist.id);
                            sendBroadcast(expandedIntent);
                        }
                        // Saving runs after the EXPANDED broadcast, so listeners then see SAVING
                        // followed by SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, saveAfterFilename);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
			/*
			 * Save playlist to file ...
			 */
            else if ("com.mivorio.dev628627.app696305.Radio194170.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again on valid input, and on a null playlist or empty
                // name moves straight to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(
                        currentPlaylist,
                        intent.getStringExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.FILENAME"));
            } else if ("com.mivorio.dev628627.app696305.Radio194170.PlaylistManager.action.CANCEL".equals(action)) {
                // Flag set in onStartCommand()
            }
        }
    }

    /**
     * Runs on the main thread before IntentService queues the intent, which is why CANCEL can act
     * while the worker is still busy with an earlier request: it sets the flag, marks the loader's
     * state CANCELLED directly, cancels the expander and calls stopSelf.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags,
                              final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev628627.app696305.Radio194170.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;

                if (fileLoader != null) {
                    fileLoader.state = Playlist.PlaylistLoader.FileLoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // Every intent, CANCEL included, is still handed to IntentService for queuing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();

    }

    /**
     * A pending or running loader is cancelled only when not SAVING, so a save in progress is left
     * alone while a load is stopped; a pending or running expander is always cancelled.
     */
    @Override
    public void onDestroy() {
        if ((status != PlaylistStatus.SAVING) && (fileLoader != null)
                && ((fileLoader.isPending()) || (fileLoader.isRunning()))) {
            fileLoader.state = Playlist.PlaylistLoader.FileLoadState.CANCELLED;
        }
        if ((expander != null) && ((expander.isPending()) || (expander.isRunning()))) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * commit writes synchronously and returns only after the write, so a getStatus call made after
     * this returns sees the new value; the field is updated first for broadcasts built in this
     * thread.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences sharedPrefs = getSharedPreferences(
                "com.mivorio.dev628627.app696305.Radio194170.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            final Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString("STATUS",
                        status.name());
                editor.commit();
            }
        }
    }

    /**
     * Callers set the status before calling, so the STATUS extra gives the reason; filename is
     * passed for load and save errors, the playlist id for expand errors, and null values are left
     * out.
     */
    private void broadcastError(final String filename,
                                final String playlistId) {
        final Intent errorIntent = new Intent();
        errorIntent.setAction("com.mivorio.dev628627.app696305.Radio194170.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            errorIntent.putExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.PLAYLIST_ID",
                    playlistId);
        }
        sendBroadcast(errorIntent);
    }

    /**
     * The loader wrapping the playlist goes into fileLoader so onDestroy can see the save; the
     * saved flag separates success from an IOException, which is printed and turned into
     * ERROR_SAVING, while other exceptions propagate.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if ((playlist != null) && (filename != null)
                && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            fileLoader = new Playlist.PlaylistLoader(playlist);
            if (fileLoader == null) {
                return;
            }
            boolean saved = false;
            try {
                fileLoader.save(this, filename);
                saved = true;
                setStatus(PlaylistStatus.SAVED);
                final Intent savedIntent = new Intent();
                savedIntent.setAction("com.mivorio.dev628627.app696305.Radio194170.PlaylistManager.broadcast.PLAYLIST_SAVED");
                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                savedIntent.putExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(savedIntent);
            } catch (final IOException e) {
                e.printStackTrace();
            }
            if (!saved) {
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }

    }

    /**
     * Returns the parsed playlist only when the file loads, is not cancelled or failed, and is
     * within the maximum age; otherwise it returns null and the reason is left in the status.
     */
    private Playlist loadPlaylist(final String filename,
                                  final long FILE_MAX_AGE_MILLISECS) {
        Playlist playlist = null;
        fileLoader = new Playlist.PlaylistLoader();
        if (fileLoader != null) {
            try {
                // The time is taken before loading so the load's own duration does not count
                // toward the file's age.
                final long now = System.currentTimeMillis();
                fileLoader.load(this, filename);
                // A cancelled or failed loader leaves status at LOADING and returns null.
                if ((!fileLoader.isCancelled()) && (!fileLoader.hasFailed())) {
                    // Example: with the default maximum of 86,400,000 ms, a timestamp 90,000,000
                    // ms before now gives age 90,000,000 > 86,400,000, so STALE and no parsing; a
                    // timestamp later than now gives a negative age, also STALE; a maximum of 0
                    // always parses.
                    final long FILE_AGE_MILLISECS = now - fileLoader.timestamp;
                    if ((FILE_MAX_AGE_MILLISECS > 0)
                            && ((FILE_AGE_MILLISECS < 0) || (FILE_AGE_MILLISECS > FILE_MAX_AGE_MILLISECS))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Parse the loaded file
                        playlist = fileLoader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (final FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the persisted name, so it reflects the last setStatus even from an earlier service
     * instance; returns UNKNOWN when nothing is stored, and valueOf throws
     * IllegalArgumentException for a stored name that is not a PlaylistStatus.
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPrefs = contextWrapper
                .getSharedPreferences("com.mivorio.dev628627.app696305.Radio194170.PlaylistManager",
                        Context.MODE_PRIVATE);
        if ((sharedPrefs != null)
                && (sharedPrefs.contains("STATUS"))) {
            status = PlaylistStatus.valueOf(sharedPrefs.getString(
                    "STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Counts EXPANDING as well as LOADING.
     */
    static boolean isLoading(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Counts EXPANDING as well as SAVING, so during an expansion isLoading, isExpanding and
     * isSaving all return true.
     */
    static boolean isSaving(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Replaces the shared playlist directly; a later EXPAND or SAVE works on this one.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

}
