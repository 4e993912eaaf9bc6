/*
 * Runs playlist jobs one intent at a time on the IntentService worker thread: LOAD reads a
 * playlist file and checks its age, EXPAND builds a fuller playlist from string-array resources,
 * and SAVE writes the current playlist to a file. Results travel through two shared channels: the
 * static currentPlaylist, which a successful load or expand replaces, and a status name persisted
 * in private shared preferences, which the static getStatus and is... helpers read from any
 * component. Each outcome is also sent as a broadcast carrying the file name or playlist ID.
 * CANCEL is handled in onStartCommand on the main thread, which flags and cancels any loader or
 * expander before the worker reaches the intent.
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

public class Radio194167_PlaylistManager extends IntentService {
    /**
     * Intent actions handled by onHandleIntent; ACTION_CANCEL is also checked in onStartCommand.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev628627.app696305.Radio194167.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev628627.app696305.Radio194167.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev628627.app696305.Radio194167.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev628627.app696305.Radio194167.PlaylistManager.action.CANCEL";
    /**
     * Private preferences file holding the status, so it outlasts each service instance and the
     * static methods can read it.
     */
    private static final String PLAYLIST_MANAGER_SETTINGS = "com.mivorio.dev628627.app696305.Radio194167.PlaylistManager";
    private static final String PLAYLIST_MANAGER_SETTING_STATUS = "STATUS";
    /**
     * All broadcasts carry CATEGORY_DEFAULT; the ERROR_LOADING action is also sent for save and
     * expand failures and for cancellations, and its status extra tells these apart.
     */
    private static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev628627.app696305.Radio194167.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev628627.app696305.Radio194167.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev628627.app696305.Radio194167.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev628627.app696305.Radio194167.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_MANAGER_BROADCAST_ERROR_LOADING = "com.mivorio.dev628627.app696305.Radio194167.PlaylistManager.broadcast.ERROR";
    /**
     * Extra keys used both by incoming intents and by outgoing broadcasts; FILENAME is read on
     * LOAD, EXPAND and SAVE and written to load, save and error broadcasts.
     */
    private static final String PLAYLIST_MANAGER_EXTRA_STATUS = "com.mivorio.dev628627.app696305.PlaylistManager.extra.STATUS";
    private static final String PLAYLIST_MANAGER_EXTRA_FILES_RES_ID = "com.mivorio.dev628627.app696305.PlaylistManager.extra.FILES_RES_ID";
    private static final String PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID = "com.mivorio.dev628627.app696305.PlaylistManager.extra.TITLES_RES_ID";
    private static final String PLAYLIST_MANAGER_EXTRA_DESCRIPTION_RES_ID = "com.mivorio.dev628627.app696305.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev628627.app696305.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String PLAYLIST_MANAGER_EXTRA_FILENAME = "com.mivorio.dev628627.app696305.PlaylistManager.extra.FILENAME";
    private static final String PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev628627.app696305.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev628627.app696305.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID = "com.mivorio.dev628627.app696305.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Static, so the playlist outlives each service instance and is shared with callers of
     * getCurrentPlaylist; successful LOAD and EXPAND replace it and SAVE writes it.
     */
    private static Playlist currentPlaylist;
    /**
     * The current status of the playlist manager.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Loads and saves playlist files.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * This and the other volatile fields are written by onStartCommand and onDestroy on the main
     * thread and read by onHandleIntent on the worker thread.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * True when the user has cancelled the playlist retrieval.
     */
    private volatile boolean cancelRequested;

    public Radio194167_PlaylistManager() {
        // The name given to super is used for the IntentService worker thread.
        super("Radio194167_PlaylistManager");
    }

    /**
     * Gets the current global playlist.
     *
     * @return The playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns the playlist only when the file loads without failing or being cancelled and is
     * fresh; otherwise it returns null with the status set to STALE, NOT_FOUND or ERROR_LOADING,
     * or left unchanged when the loader was cancelled without failing. The loader is kept in the
     * field so onStartCommand and onDestroy can cancel it.
     */
    private Playlist loadPlaylist(String filename, long MAX_AGE_MILLISECS) {
        boolean stale = false;
        Playlist playlist = null;

        this.playlistLoader = new Playlist.PlaylistLoader();
        if (this.playlistLoader != null) {
            try {
                // Load the playlist.
                long now = System.currentTimeMillis();
                this.playlistLoader.load(this, filename);

                // Create the playlist.
                if (!this.playlistLoader.isCancelled() && !this.playlistLoader.hasFailed()) {
                    // now was taken before load, so the age is measured from when loading began.
                    long age = now - this.playlistLoader.timestamp;
                    // A non-positive maximum disables the check. With the default of 86400000 ms
                    // and a file stamped two days before now, age is 172800000, so the file is
                    // stale; a timestamp after now gives a negative age and is stale as well.
                    if (MAX_AGE_MILLISECS > 0 && (age < 0 || age > MAX_AGE_MILLISECS)) {
                        // The playlist file is older than the maximum allowed age or its timestamp lies in the future.
                        stale = true;
                    }

                    if (!stale) {
                        // A stale file is never read, so the caller gets null and broadcasts
                        // NOT_LOADED with status STALE.
                        playlist = this.playlistLoader.readPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                    } else {
                        this.setStatus(PlaylistStatus.STALE);
                    }
                } else if (this.playlistLoader.hasFailed()) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException ex) {
                // FileNotFoundException is a subclass of IOException, so this catch must stay
                // before the general one for NOT_FOUND to be reported.
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Gets the current status of the playlist manager.
     *
     * @param context The context.
     * @return The playlist status.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        // UNKNOWN is returned when no status was ever saved; a saved name that matches no
        // PlaylistStatus makes valueOf throw.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPref = context.getSharedPreferences(Radio194167_PlaylistManager.PLAYLIST_MANAGER_SETTINGS, Context.MODE_PRIVATE);
        if (sharedPref != null && sharedPref.contains(PLAYLIST_MANAGER_SETTING_STATUS)) {
            // Check if the status can be obtained.
            result = PlaylistStatus.valueOf(sharedPref.getString(PLAYLIST_MANAGER_SETTING_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    /**
     * Sets the current global playlist.
     *
     * @param playlist The playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Radio194167_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Saves a playlist to a file.
     *
     * @param playlist The playlist to save.
     * @param filename The filename to save it to.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename is rejected with ERROR_SAVING and an error
        // broadcast; otherwise the status moves from SAVING to SAVED or ERROR_SAVING. The saver
        // replaces the loader field, and onDestroy leaves that loader alone while the status is
        // SAVING.
        if (playlist == null || filename == null || "".equals(filename)) {
            // We don't have enough information to save the playlist.
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
        } else {
            this.setStatus(PlaylistStatus.SAVING);

            this.playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (this.playlistLoader != null) {
                try {
                    this.playlistLoader.save(this, filename);
                    this.setStatus(PlaylistStatus.SAVED);

                    // Broadcast that the playlist has been saved.
                    Intent broadcast = new Intent();
                    broadcast.setAction(Radio194167_PlaylistManager.PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
                    this.sendBroadcast(broadcast);
                } catch (IOException ex) {
                    ex.printStackTrace();
                    this.setStatus(PlaylistStatus.ERROR_SAVING);
                    this.broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Update the current playlist status.
     *
     * @param status The value to set the status to.
     */
    private void setStatus(PlaylistStatus status) {
        // The field serves broadcastError and onDestroy in this instance, while the persisted copy
        // serves the static status queries; commit finishes writing before it returns.
        this.status = status;

        SharedPreferences sharedPref = this.getSharedPreferences(Radio194167_PlaylistManager.PLAYLIST_MANAGER_SETTINGS, Context.MODE_PRIVATE);
        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MANAGER_SETTING_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Broadcast that there is an error.
     *
     * @param sourceFile The file that was being loaded / saved. This may be null.
     * @param playlistId The ID of the playlist that was being expanded. This may be null.
     */
    private void broadcastError(String sourceFile, String playlistId) {
        // Broadcast that there is a failure in the playlist.
        Intent broadcast = new Intent();

        // The status extra comes from the field, so setStatus must run before broadcastError, as
        // it does at every call here.
        broadcast.setAction(Radio194167_PlaylistManager.PLAYLIST_MANAGER_BROADCAST_ERROR_LOADING);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(Radio194167_PlaylistManager.PLAYLIST_MANAGER_EXTRA_STATUS, this.status.name());
        if (sourceFile != null) {
            broadcast.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, sourceFile);
        }
        if (playlistId != null) {
            broadcast.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, playlistId);
        }
        this.sendBroadcast(broadcast);
    }

    static boolean isExpanding(ContextWrapper context) {
        // These checks read the persisted status, so they reflect the last setStatus of any
        // instance, including one that has since been destroyed.
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // If the loader or expander are running, cancel them.
        if (this.status != PlaylistStatus.SAVING && this.playlistLoader != null && (this.playlistLoader.isPending() || this.playlistLoader.isRunning())) {
            this.playlistLoader.state = Playlist.PlaylistLoader.FileLoadState.CANCELLED;
        }
        if (this.playlistExpander != null && (this.playlistExpander.isPending() || this.playlistExpander.isRunning())) {
            this.playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Process the intent.
        if (intent != null) {
            final String action = intent.getAction();

            if (Radio194167_PlaylistManager.ACTION_LOAD.equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);

                // Get the file that contains the playlist.
                final String filename = intent.getStringExtra(Radio194167_PlaylistManager.PLAYLIST_MANAGER_EXTRA_FILENAME);
                // Without the extra, the maximum age is 86400000 ms, which is 24 hours.
                final long MAX_AGE_MILLISECS = intent.getLongExtra(Radio194167_PlaylistManager.PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS, 86400000L);

                if (filename == null || "".equals(filename)) {
                    // We don't have enough information to load the playlist.
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                } else {
                    Playlist playlist = this.loadPlaylist(filename, MAX_AGE_MILLISECS);
                    // Cancellation is checked before the result, so a cancel during loading is
                    // reported as CANCELLED_LOADING even when a playlist was read.
                    if (this.cancelRequested || (this.playlistLoader != null && this.playlistLoader.isCancelled()) || (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(Radio194167_PlaylistManager.PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                                // The static playlist is replaced before the broadcast goes out,
                                // so receivers can read it through getCurrentPlaylist; the status
                                // stays FRESH from loadPlaylist.
                                Radio194167_PlaylistManager.currentPlaylist = playlist;
                                broadcast.putExtra(Radio194167_PlaylistManager.PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
                                this.sendBroadcast(broadcast);
                            }
                        } else {
                            // The playlist couldn't be generated.
                            Intent broadcast = new Intent();
                            broadcast.setAction(Radio194167_PlaylistManager.PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status extra tells receivers why nothing loaded, for example
                            // STALE or NOT_FOUND.
                            broadcast.putExtra(Radio194167_PlaylistManager.PLAYLIST_MANAGER_EXTRA_STATUS, this.status.name());
                            broadcast.putExtra(Radio194167_PlaylistManager.PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
                            this.sendBroadcast(broadcast);
                        }
                    }
                }
            } else if (Radio194167_PlaylistManager.ACTION_EXPAND.equals(action)) {
                // EXPAND needs a playlist already in currentPlaylist; its ID and title seed the
                // expander.
                this.setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;

                // Get the current playlist.
                Playlist original = Radio194167_PlaylistManager.getCurrentPlaylist();
                String playlistId = null;
                if (original != null) {
                    playlistId = original.id;

                    // Get the resource IDs of the raw playlist data from the intent.
                    int FILES_RES_ID = intent.getIntExtra(Radio194167_PlaylistManager.PLAYLIST_MANAGER_EXTRA_FILES_RES_ID, 0);
                    int TITLES_RES_ID = intent.getIntExtra(Radio194167_PlaylistManager.PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID, 0);
                    int DESCRIPTIONS_RES_ID = intent.getIntExtra(Radio194167_PlaylistManager.PLAYLIST_MANAGER_EXTRA_DESCRIPTION_RES_ID, 0);
                    int TRACK_TYPES_RES_ID = intent.getIntExtra(Radio194167_PlaylistManager.PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID, 0);
                    String saveAs = intent.getStringExtra(Radio194167_PlaylistManager.PLAYLIST_MANAGER_EXTRA_FILENAME);
                    // Saving is skipped for an empty name but not for a missing one: a null saveAs
                    // with the flag true still calls savePlaylist, which then reports
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(saveAs) && intent.getBooleanExtra(Radio194167_PlaylistManager.PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived before expansion starts ends here, with nothing built.
                    if (this.cancelRequested) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, original.id);
                        return;
                    } else if (original != null) {
                        Resources resources = this.getResources();
                        if (resources != null) {
                            // The expander is stored in the field before expanding, so a CANCEL
                            // arriving in onStartCommand can reach it.
                            this.playlistExpander = new Playlist.PlaylistExpander(original.id, original.title);
                            if (this.playlistExpander != null) {
                                String[] files = resources.getStringArray(FILES_RES_ID);
                                String[] titles = resources.getStringArray(TITLES_RES_ID);
                                String[] descriptions = resources.getStringArray(DESCRIPTIONS_RES_ID);
                                String[] types = resources.getStringArray(TRACK_TYPES_RES_ID);

                                // The expander inherits the original playlist's description, author,
                                // image and link.
                                this.playlistExpander.description = original.description;
                                this.playlistExpander.author = original.author;
                                this.playlistExpander.image = original.image;
                                this.playlistExpander.link = original.link;
                                // A cancel made from another thread during this call is detected
                                // by the check below.
                                playlist = this.playlistExpander.expand(files, titles, descriptions, types).build();
                            }
                        }
                    }

                    if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                    } else {
                        if (playlist != null) {
                            this.setStatus(PlaylistStatus.EXPANDED);

                            // Send a broadcast that the playlist has been expanded.
                            if (playlist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(Radio194167_PlaylistManager.PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                                // The expanded playlist replaces the original in currentPlaylist,
                                // so a later SAVE writes the expanded version.
                                Radio194167_PlaylistManager.currentPlaylist = playlist;
                                broadcast.putExtra(Radio194167_PlaylistManager.PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, playlist.id);
                                this.sendBroadcast(broadcast);
                            }

                            // Saving here moves the status on from EXPANDED to SAVING, then to
                            // SAVED or ERROR_SAVING.
                            if (saveAfterExpanding) {
                                this.savePlaylist(playlist, saveAs);
                            }
                        } else {
                            this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                            this.broadcastError(null, playlistId);
                        }
                    }
                } else {
                    // With no current playlist there is no ID to report, so the error broadcast
                    // carries neither a file name nor an ID.
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            } else if (Radio194167_PlaylistManager.ACTION_SAVE.equals(action)) {
                this.setStatus(PlaylistStatus.SAVING);

                // Save the playlist to the given file.
                String filename = intent.getStringExtra(Radio194167_PlaylistManager.PLAYLIST_MANAGER_EXTRA_FILENAME);
                // SAVE writes whatever currentPlaylist holds at that moment; a null playlist is
                // reported as ERROR_SAVING.
                this.savePlaylist(Radio194167_PlaylistManager.currentPlaylist, filename);
            } else if (Radio194167_PlaylistManager.ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
        // effect while a long LOAD or EXPAND is still running on the worker; the CANCEL intent is
        // still queued and onHandleIntent ignores it.
        if (intent != null && Radio194167_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {
            // Set the cancel request.
            this.cancelRequested = true;
            if (this.playlistLoader != null) {
                this.playlistLoader.state = Playlist.PlaylistLoader.FileLoadState.CANCELLED;
            }
            if (this.playlistExpander != null) {
                this.playlistExpander.cancel();
            }
            // Requests a stop; onDestroy then cancels any loader or expander still pending or
            // running.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
