/*
 * Loads, expands and saves playlists on the IntentService worker thread, one queued intent at a
 * time. Each step records a PlaylistStatus in a volatile field and in a private SharedPreferences
 * file, so other components can poll it through readStatus and the is… helpers. Results go out as
 * broadcasts in CATEGORY_DEFAULT. The loaded or expanded playlist is held in a static field shared
 * by the whole process, and EXPAND and SAVE work on whatever it holds. Cancellation arrives
 * through onStartCommand on the main thread, which sets flags that the worker checks after loading
 * or expanding.
 */
package com.mivorio.dev628627.app696305;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio194185_PlaylistManager extends IntentService
{
    /**
     * Name of the private preferences file that holds the persisted status, read by readStatus and
     * written by updateStatus.
     */
    public static final String PREFERENCES_FILENAME = "com.mivorio.dev628627.app696305.Radio194185.PlaylistManager";

    /**
     * Actions handled by onHandleIntent. CANCEL is acted on in onStartCommand and ignored once it
     * reaches the queue.
     */
    public static final String ACTION_LOAD = "com.mivorio.dev628627.app696305.Radio194185.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.mivorio.dev628627.app696305.Radio194185.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.mivorio.dev628627.app696305.Radio194185.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.mivorio.dev628627.app696305.Radio194185.PlaylistManager.action.CANCEL";

    /**
     * Request extras. A missing max age defaults to one day, and missing resource ids default to
     * 0.
     */
    public static final String EXTRA_FILENAME = "com.mivorio.dev628627.app696305.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev628627.app696305.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev628627.app696305.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev628627.app696305.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev628627.app696305.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev628627.app696305.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = "com.mivorio.dev628627.app696305.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev628627.app696305.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev628627.app696305.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Actions of the result broadcasts. Every failure path sends ERROR, except a load that simply
     * yields no playlist, which sends PLAYLIST_NOT_LOADED.
     */
    public static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev628627.app696305.Radio194185.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev628627.app696305.Radio194185.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev628627.app696305.Radio194185.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev628627.app696305.Radio194185.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String ACTION_ERROR = "com.mivorio.dev628627.app696305.Radio194185.PlaylistManager.broadcast.ERROR";

    /**
     * Preferences key under which the status enum name is stored.
     */
    private static final String STATUS = "STATUS";

    /**
     * Shared by every instance in the process. LOAD, EXPAND and setCurrentPlaylist write it.
     * EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
     * them on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel intent in onStartCommand. Nothing in this class clears it for the life
     * of the instance.
     */
    private volatile boolean cancelled;

    public Radio194185_PlaylistManager()
    {
      // IntentService uses this name for its worker thread.
      super("Radio194185_PlaylistManager");
    }

    static Playlist getCurrentPlaylist()
    {
      return currentPlaylist;
    }

    /**
     * Returns a playlist only when the load succeeds and passes the age check. Otherwise it
     * returns null and sets the status to STALE, NOT_FOUND or ERROR_LOADING. If the loader reports
     * that it was cancelled or failed without throwing, the status is left as the caller's
     * LOADING.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs)
    {
      Playlist playlist = null;
      loader = new Playlist.PlaylistLoader();
      if (loader != null)
      {
        try
        {
          // The time is taken before loading, so the time spent reading is not counted in the
          // file's age.
          long current = System.currentTimeMillis();

          loader.load(this, filename);
          if (!loader.isCancelled() && !loader.hasFailed())
          {
              long age = current - loader.timestamp;
              // A maxAge of 0 or less turns the check off. With maxAge 86,400,000 and a timestamp
              // 90,000,000 ms old, age exceeds maxAge, so the result is STALE and null. A
              // timestamp in the future gives a negative age and is also treated as stale.
              if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs))
              {
                updateStatus(PlaylistStatus.STALE);
              }
              else
              {
                // The playlist is read only after the age check passes, so a stale file is never
                // parsed.
                playlist = loader.readPlaylist(this);
                updateStatus(PlaylistStatus.FRESH);
              }
          }
        }
        catch (FileNotFoundException e)
        {
          // This catch must come before the IOException catch, because FileNotFoundException is a
          // subclass of IOException.
          updateStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e)
        {
          e.printStackTrace();
          updateStatus(PlaylistStatus.ERROR_LOADING);
        }
      }
      return playlist;
    }

    /**
     * Returns UNKNOWN when nothing is stored. Enum valueOf throws IllegalArgumentException if the
     * stored string is not a constant name.
     */
    static PlaylistStatus readStatus(final ContextWrapper ctx)
    {
      PlaylistStatus s = PlaylistStatus.UNKNOWN;
      SharedPreferences settings = ctx.getSharedPreferences(PREFERENCES_FILENAME, MODE_PRIVATE);
      if (settings != null && settings.contains(STATUS))
      {
        s = PlaylistStatus.valueOf(settings.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
      }
      return s;
    }

    static void setCurrentPlaylist(final Playlist playlist)
    {
      currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename skips straight to ERROR_SAVING. On success the
     * status becomes SAVED and PLAYLIST_SAVED is broadcast with the filename.
     */
    private void savePlaylist(final Playlist playlistToSave, final String filename)
    {
      if (playlistToSave != null && filename != null && !filename.equals(""))
      {
        updateStatus(PlaylistStatus.SAVING);

        // Replaces the shared loader, so onDestroy and onStartCommand act on this saving loader.
        loader = new Playlist.PlaylistLoader(playlistToSave);
        if (loader != null)
        {
          try
          {
            loader.save(this, filename);
            updateStatus(PlaylistStatus.SAVED);

            Intent notifyIntent = new Intent();
            notifyIntent.setAction(Radio194185_PlaylistManager.ACTION_PLAYLIST_SAVED);
            notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
            notifyIntent.putExtra(Radio194185_PlaylistManager.EXTRA_FILENAME, filename);
            sendBroadcast(notifyIntent);

            // Returning here keeps a successful save off the error path below.
            return;
          }
          catch (IOException e)
          {
            e.printStackTrace();
          }
        }
      }

      updateStatus(PlaylistStatus.ERROR_SAVING);

      broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so readStatus called from another component sees the new status
     * once this returns.
     */
    private void updateStatus(final PlaylistStatus s)
    {
      status = s;
      SharedPreferences settings = getSharedPreferences(PREFERENCES_FILENAME, MODE_PRIVATE);
      if (settings != null)
      {
        SharedPreferences.Editor editor = settings.edit();
        if (editor != null)
        {
          editor.putString(STATUS, status.name());
          editor.commit();
        }
      }
    }

    /**
     * Carries the current status name, so receivers can tell which step failed. The filename and
     * id are added only when not null.
     */
    private void broadcastError(final String filename, final String playlistId)
    {
      Intent notifyIntent = new Intent();
      notifyIntent.setAction(Radio194185_PlaylistManager.ACTION_ERROR);
      notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
      notifyIntent.putExtra(Radio194185_PlaylistManager.EXTRA_STATUS, status.name());
      if (filename != null)
      {
        notifyIntent.putExtra(Radio194185_PlaylistManager.EXTRA_FILENAME, filename);
      }
      if (playlistId != null)
      {
        notifyIntent.putExtra(Radio194185_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
      }
      sendBroadcast(notifyIntent);
    }

    /**
     * These helpers read the persisted status rather than the field, so any component holding a
     * ContextWrapper can call them.
     */
    static boolean isExpanding(final ContextWrapper ctx)
    {
      return readStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper ctx)
    {
      PlaylistStatus s = readStatus(ctx);
      return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper ctx)
    {
      PlaylistStatus s = readStatus(ctx);
      return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
      super.onCreate();
    }

    /**
     * Cancels the loader by setting its state directly, but not while the status is SAVING, so a
     * save in progress is not marked cancelled. A pending or running expander is always cancelled.
     */
    @Override
    public void onDestroy()
    {
      if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
      {
        loader.state = Playlist.PlaylistLoader.FileLoadState.CANCELLED;
      }
      if (expander != null && (expander.isPending() || expander.isRunning()))
      {
        expander.cancel();
      }
      super.onDestroy();
    }

    /**
     * Runs on the worker thread. Each action sets its in-progress status first, then finishes with
     * a result status and a broadcast.
     */
    @Override
    protected void onHandleIntent(final Intent intent)
    {
      if (intent != null)
      {
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action))
        {
          updateStatus(PlaylistStatus.LOADING);

          String filename = intent.getStringExtra(EXTRA_FILENAME);
          // 24*60*60*1000 = 86,400,000 ms, one day. The int product fits without overflow.
          long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000);
          if (filename != null && !filename.equals(""))
          {
            Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
            // Cancellation is checked after loading. The expander flag may be left over from an
            // earlier EXPAND request handled by this instance.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
            {
              updateStatus(PlaylistStatus.CANCELLED_LOADING);
              broadcastError(filename, null);
            }
            else if (loadedPlaylist != null)
            {
              if (loadedPlaylist != null)
              {
                // Broadcast ACTION_PLAYLIST_LOADED...
                Intent notifyIntent = new Intent();
                notifyIntent.setAction(Radio194185_PlaylistManager.ACTION_PLAYLIST_LOADED);
                notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The shared playlist is set before the broadcast, so receivers can read it
                // through getCurrentPlaylist.
                Radio194185_PlaylistManager.currentPlaylist = loadedPlaylist;
                notifyIntent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(notifyIntent);
              }
            }
            else
            {
              // Broadcast ACTION_PLAYLIST_NOT_LOADED...
              Intent notifyIntent = new Intent();
              notifyIntent.setAction(Radio194185_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED);
              notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // The status tells receivers why nothing loaded, for example STALE, NOT_FOUND,
              // ERROR_LOADING, or LOADING when the loader failed quietly.
              notifyIntent.putExtra(Radio194185_PlaylistManager.EXTRA_STATUS, status.name());
              notifyIntent.putExtra(EXTRA_FILENAME, filename);
              sendBroadcast(notifyIntent);
            }
          }
          else
          {
            updateStatus(PlaylistStatus.ERROR_LOADING);
            broadcastError(filename, null);
          }
        }
        else if (ACTION_EXPAND.equals(action))
        {
          updateStatus(PlaylistStatus.EXPANDING);

          // Works on the shared playlist. If none is held, the request ends with ERROR_EXPANDING
          // and an error that has no id.
          Playlist playlistToExpand = currentPlaylist;
          if (playlistToExpand != null)
          {
            String playlistId = playlistToExpand.id;
            int filesResourceID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResourceID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResourceID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResourceID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A null filename passes this test when the flag is set. savePlaylist then rejects it
            // with ERROR_SAVING.
            boolean save = !("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            Playlist expandedPlaylist = null;
            // A cancel received before expansion starts ends the request early with
            // CANCELLED_EXPANDING.
            if (cancelled)
            {
              updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
              broadcastError(null, playlistToExpand.id);
              return;
            }
            else
            {
              if (playlistToExpand != null)
              {
                Resources r = getResources();
                if (r != null)
                {
                  expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
                  if (expander != null)
                  {
                    // The four arrays named by the extras are passed to the expander, together
                    // with metadata copied from the current playlist.
                    String[] files = r.getStringArray(filesResourceID);
                    String[] titles = r.getStringArray(titlesResourceID);
                    String[] descriptions = r.getStringArray(descriptionsResourceID);
                    String[] trackTypes = r.getStringArray(trackTypesResourceID);
                    expander.description = playlistToExpand.description;
                    expander.author = playlistToExpand.author;
                    expander.image = playlistToExpand.image;
                    expander.link = playlistToExpand.link;
                    expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                  }
                }
              }
            }
            // A cancel that arrives during expansion is detected here, after expand has returned.
            if (expander != null && expander.isCancelled())
            {
              updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
              broadcastError(null, playlistId);
            }
            else if (expandedPlaylist != null)
            {
              updateStatus(PlaylistStatus.EXPANDED);

              if (expandedPlaylist != null)
              {
                // Broadcast ACTION_PLAYLIST_EXPANDED...
                Intent notifyIntent = new Intent();
                notifyIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The expanded playlist replaces the shared one before PLAYLIST_EXPANDED goes out.
                Radio194185_PlaylistManager.currentPlaylist = expandedPlaylist;
                notifyIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                sendBroadcast(notifyIntent);
              }

              // The save runs after the EXPANDED broadcast, moving the status on to SAVING and
              // then SAVED or ERROR_SAVING.
              if (save)
              {
                savePlaylist(expandedPlaylist, filename);
              }
            }
            else
            {
              updateStatus(PlaylistStatus.ERROR_EXPANDING);
              broadcastError(null, playlistId);
            }
          }
          else
          {
            updateStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, null);
          }
        }
        else if (ACTION_SAVE.equals(action))
        {
          // savePlaylist sets SAVING again only when its inputs are valid. Invalid input goes
          // straight from here to ERROR_SAVING.
          updateStatus(PlaylistStatus.SAVING);
          savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        }
        else if (ACTION_CANCEL.equals(action))
        {
          // Cancellation is handled in onStartCommand.
        }
      }
    }

    /**
     * Runs on the main thread when the start request arrives, so a cancel takes effect while the
     * worker is still busy with an earlier intent. The cancel intent is still passed to super and
     * queued, where onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
        {
          cancelled = true;
          if (loader != null) loader.state = Playlist.PlaylistLoader.FileLoadState.CANCELLED;
          if (expander != null) expander.cancel();
          stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
