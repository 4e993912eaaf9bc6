/*
 * Runs playlist work on a background worker, driven by intents: LOAD reads a playlist file and
 * rejects it if it is older than a maximum age, EXPAND builds a new playlist from the current one
 * plus four string-array resources, and SAVE writes a playlist to a file. Each step records a
 * PlaylistStatus in a volatile field and in shared preferences, so other components can poll it
 * through the static status helpers. Results are reported by broadcasts that carry filename,
 * status or playlist id extras. The loaded or expanded playlist is kept in a static field that
 * LOAD replaces, EXPAND reads and replaces, and SAVE writes out. A CANCEL intent is caught in
 * onStartCommand, which flags the instance and cancels any loader or expander in progress.
 */
package com.mivorio.dev628627.app696305;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio194178_PlaylistManager extends IntentService
{
    private static final String ACTION_EXPAND = "com.mivorio.dev628627.app696305.Radio194178.PlaylistManager.action.EXPAND";
    private static final String ACTION_LOAD = "com.mivorio.dev628627.app696305.Radio194178.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.mivorio.dev628627.app696305.Radio194178.PlaylistManager.action.SAVE";
    /**
     * Static, so it outlives a single service instance within the process; getCurrentPlaylist and
     * setCurrentPlaylist let other components read or seed it.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
     * thread; volatile makes the write visible across the two threads.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Radio194178_PlaylistManager()
    {
        super("Radio194178_PlaylistManager");
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Returns null whenever the loader is cancelled or fails, the file is stale, missing or
     * unreadable; the status explains which, except on cancel or silent failure, where the
     * caller's LOADING status is left unchanged. Example: with the default one-day limit of
     * 86400000 ms, a file timestamped 90000000 ms ago gives elapsed above the limit, so STALE is
     * set and nothing is read.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis)
    {
    	Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null)
        {
            try
            {
                // Holds the current time, which becomes the file's age once the loader's timestamp
                // is subtracted below.
                long elapsed = System.currentTimeMillis();
                this.loader.load(this, fileName);
                if ((!this.loader.isCancelled()) && (!this.loader.hasFailed()))
                {
                    elapsed -= this.loader.timestamp;
                    // A non-positive maxAgeMillis turns the age check off; a negative elapsed,
                    // meaning a timestamp in the future, is also treated as stale.
                    if ((maxAgeMillis > 0L) && ((elapsed < 0L) || (elapsed > maxAgeMillis)))
                        setStatus(PlaylistStatus.STALE);
                    else
                    {
                        playlist = this.loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            }
            catch (FileNotFoundException e)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status last persisted by setStatus, in any instance. It returns UNKNOWN when the
     * key is absent, while a stored name that matches no constant makes valueOf throw.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev628627.app696305.Radio194178.PlaylistManager", MODE_PRIVATE);
        if ((prefs != null) && (prefs.contains("STATUS")))
            playlistStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return playlistStatus;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty fileName skips the write and ends in ERROR_SAVING plus an
     * error broadcast; an IOException ends the same way after printing its trace.
     */
    private void savePlaylist(Playlist playlist, String fileName)
    {
        if ((playlist != null) && (fileName != null) && (!"".equals(fileName)))
        {
            setStatus(PlaylistStatus.SAVING);
            // Replaces any earlier loader in the field; onDestroy leaves a loader untouched while
            // the status is SAVING.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null)
                return;
            try
            {
                // keeps the IOException handler valid even if write declares no IOException
                if (false)
                    throw (IOException) null;
                this.loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                Intent savedIntent = new Intent();
                savedIntent.setAction("com.mivorio.dev628627.app696305.Radio194178.PlaylistManager.broadcast.PLAYLIST_SAVED");
                savedIntent.addCategory("android.intent.category.DEFAULT");
                savedIntent.putExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.FILENAME", fileName);
                sendBroadcast(savedIntent);
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * commit writes synchronously, so a later getStatus call from another component sees the new
     * value once this returns.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        this.status = newStatus;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev628627.app696305.Radio194178.PlaylistManager", MODE_PRIVATE);
        if (prefs == null)
            return;
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null)
            return;
        editor.putString("STATUS", newStatus.name());
        editor.commit();
    }

    private void broadcastError(String fileName, String playlistId)
    {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.mivorio.dev628627.app696305.Radio194178.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory("android.intent.category.DEFAULT");
        // Takes the status from the field, so callers set the error status first and then
        // broadcast.
        errorIntent.putExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.STATUS", this.status.name());
        if (fileName != null)
            errorIntent.putExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.FILENAME", fileName);
        if (playlistId != null)
            errorIntent.putExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        sendBroadcast(errorIntent);
    }

    static boolean isExpanding(ContextWrapper context)
    {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here, and isSaving also counts it as saving.
     */
    static boolean isLoading(ContextWrapper context)
    {
        PlaylistStatus playlistStatus = getStatus(context);
        return (playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context)
    {
        PlaylistStatus playlistStatus = getStatus(context);
        return (playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    public void onDestroy()
    {
        // A loader is marked cancelled only outside the SAVING status, so a save is not
        // interrupted by this state change.
        if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isPending()) || (this.loader.isRunning())))
        	this.loader.state = Playlist.PlaylistLoader.FileLoadState.CANCELLED;
        if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning())))
            this.expander.cancel();
        super.onDestroy();
    }

    /**
     * IntentService handles one intent at a time on its worker thread, so a LOAD, EXPAND and SAVE
     * queued together run in order against the same static playlist.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Used as a flag: 1 when the EXPAND intent asks for the result to be saved, otherwise 0.
        int saveAfterExpanding = 0;
    	if (intent != null)
        {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.FILENAME");
                // The default age limit of 86400000 ms is 24 hours.
                long maxAgeMillis = intent.getLongExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if ((fileName != null) && (!"".equals(fileName)))
                {
                	Playlist loadedPlaylist = loadPlaylist(fileName, maxAgeMillis);
                    // Cancellation wins over the result: even a playlist that was read is
                    // discarded and reported as CANCELLED_LOADING.
                    if ((this.cancelled) || (((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled()))))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                        return;
                    }
                    if (loadedPlaylist != null)
                    {
                        if (loadedPlaylist != null)
                        {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction("com.mivorio.dev628627.app696305.Radio194178.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            loadedIntent.addCategory("android.intent.category.DEFAULT");
                            // The static playlist is replaced before the broadcast, so receivers
                            // calling getCurrentPlaylist get the new playlist.
                            currentPlaylist = loadedPlaylist;
                            loadedIntent.putExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.FILENAME", fileName);
                            sendBroadcast(loadedIntent);
                        }
                        return;
                    }
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction("com.mivorio.dev628627.app696305.Radio194178.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                    // The status extra tells receivers why loading failed, such as STALE,
                    // NOT_FOUND or ERROR_LOADING, or LOADING when the loader stopped without an
                    // exception.
                    notLoadedIntent.putExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.STATUS", this.status.name());
                    notLoadedIntent.putExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.FILENAME", fileName);
                    sendBroadcast(notLoadedIntent);
                    return;
                }
                // Reached only when the LOAD intent has no usable filename.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
                return;
            }
            if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // Works on the playlist as it is now; a later change to the static field does not
                // affect this expansion.
                Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = sourcePlaylist.id;
                int filesResId = intent.getIntExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String fileName = intent.getStringExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.FILENAME");
                // A null filename passes this check, since "".equals(null) is false, so a
                // requested save still runs and then fails in savePlaylist with ERROR_SAVING.
                if (!"".equals(fileName))
                	saveAfterExpanding = intent.getBooleanExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) ? 1 : 0;

                Playlist expandedPlaylist = null;
                // Checked before any resources are read, so a cancel that arrives early avoids the
                // expansion work.
                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);
                    return;
                }
                else
                {
                	if (sourcePlaylist != null)
                    {
                        Resources resources = getResources();
                        if (resources != null)
                        {
                            this.expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                            if (this.expander != null)
                            {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The id and title go to the constructor, and the remaining
                                // metadata is copied from the source playlist before expand, so
                                // the built playlist keeps them.
                                Playlist.PlaylistExpander playlistExpander = this.expander;
                                playlistExpander.author = sourcePlaylist.author;
                                playlistExpander.image = sourcePlaylist.image;
                                playlistExpander.description = sourcePlaylist.description;
                                playlistExpander.link = sourcePlaylist.link;
                                expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                }
                // A cancel that arrives during expansion discards any playlist that was built and
                // reports CANCELLED_EXPANDING with the source playlist's id.
                if ((this.expander != null) && (this.expander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (expandedPlaylist != null)
                {
                    setStatus(PlaylistStatus.EXPANDED);
                    if (expandedPlaylist != null)
                    {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction("com.mivorio.dev628627.app696305.Radio194178.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        expandedIntent.addCategory("android.intent.category.DEFAULT");
                        currentPlaylist = (Playlist)expandedPlaylist;
                        expandedIntent.putExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.PLAYLIST_ID", ((Playlist)expandedPlaylist).id);
                        sendBroadcast(expandedIntent);
                    }
                    if ((expandedPlaylist == null) || (saveAfterExpanding == 0))
                        return;
                    // Saves under the EXPAND intent's filename; the status moves from EXPANDED to
                    // SAVING and then to SAVED or ERROR_SAVING.
                    savePlaylist((Playlist)expandedPlaylist, fileName);
                    return;
                }
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                // A null current playlist or a missing filename makes savePlaylist report
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.FILENAME"));
                return;
            }
            // A CANCEL intent has already done its work in onStartCommand, so it does nothing when
            // its turn comes in the queue.
            if ("com.mivorio.dev628627.app696305.Radio194178.PlaylistManager.action.CANCEL".equals(action))
                return;
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL can reach a load or
     * expansion that is running on the worker thread. The intent is still passed to super, which
     * queues it, and onHandleIntent later ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if ((intent != null) && ("com.mivorio.dev628627.app696305.Radio194178.PlaylistManager.action.CANCEL".equals(intent.getAction())))
        {
            this.cancelled = true;
            if (this.loader != null)
                this.loader.state = Playlist.PlaylistLoader.FileLoadState.CANCELLED;
            if (this.expander != null)
                this.expander.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
