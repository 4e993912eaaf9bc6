package com.mivorio.dev628627.app696305;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves playlists in the background.
 */
public class Radio194184_PlaylistManager extends IntentService
{
	// The currently loaded playlist.
	private static Playlist currentPlaylist = null;
	// Default maximum age in milliseconds. Older playlists are reported as stale.
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;
	// The playlist loader if one is being used.
	private volatile Playlist.PlaylistLoader loader;
	// The playlist expander if one is being used.
	private volatile Playlist.PlaylistExpander expander;
	// The output playlist status.
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	// Has loading or expanding been cancelled.
	private volatile boolean cancelled;

	/**
	 * Constructor.
	 */
	public Radio194184_PlaylistManager()
	{
		super("Radio194184_PlaylistManager");
	}

	/**
	 * This method is invoked on the worker thread with a request to process. Only one Intent is
	 * processed at a time, but the processing happens on a worker thread that runs independently
	 * from other application logic. So, if this code takes a long time, it will hold up other
	 * requests to the same IntentService object, but it will not hold up anything else.
	 * @param intent The value passed to startService(Intent).
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if ( intent != null )
		{
			final String action = intent.getAction();

			if ( "com.mivorio.dev628627.app696305.Radio194184.PlaylistManager.action.LOAD".equals(action) )
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.FILENAME");
				// The default is 24*60*60*1000 = 86,400,000 ms, one day.
				final long maxAgeMilliSecs = intent.getLongExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.MAX_AGE_MILLISECS", DEFAULT_MAX_AGE_MILLISECS);
				// A missing or empty name is reported as ERROR_LOADING without creating a loader.
				if ( (filename != null) && (!"".equals(filename)) )
				{
					final Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
					// Checked after loading returns, so a cancel that arrives mid-load discards
					// any playlist that was read. The expander is checked too, and it can still be
					// set by an earlier EXPAND in this service instance.
					if ( (cancelled) || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled())) )
					{
						// Cancelled.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if ( playlist != null )
					{
						// Loaded.
						if ( playlist != null )
						{
							final Intent bi = new Intent();
							bi.setAction("com.mivorio.dev628627.app696305.Radio194184.PlaylistManager.broadcast.PLAYLIST_LOADED");
							bi.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before sendBroadcast, so receivers that call getCurrentPlaylist
							// get the new playlist.
							setCurrentPlaylist(playlist);
							bi.putExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(bi);
						}
					}
					else
					{
						// Not loaded.
						final Intent bi = new Intent();
						bi.setAction("com.mivorio.dev628627.app696305.Radio194184.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						bi.addCategory(Intent.CATEGORY_DEFAULT);
						// STATUS carries the name last set by loadPlaylist, for example STALE,
						// NOT_FOUND or ERROR_LOADING.
						bi.putExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.STATUS", status.name());
						bi.putExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(bi);
					}
				}
				else
				{
					// Filename not set.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if ( "com.mivorio.dev628627.app696305.Radio194184.PlaylistManager.action.EXPAND".equals(action) )
			{
				setStatus(PlaylistStatus.EXPANDING);
				// EXPAND works on the static playlist, so a LOAD must have succeeded in this
				// process first, or setCurrentPlaylist must have been called.
				Playlist playlist = currentPlaylist;
				Playlist expandedPlaylist = null;
				String id = null;
				if ( playlist != null )
				{
					// Read the resource ids of the playlist items.
					id = playlist.id; // Used in error broadcasts.
					// All four ids are expected. A missing extra gives 0, and getStringArray
					// throws Resources.NotFoundException for that id.
					final int filesResId = intent.getIntExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String saveAsFilename = intent.getStringExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.FILENAME");
					// A null filename passes this test. savePlaylist then rejects it and reports
					// ERROR_SAVING.
					final boolean saveExpandedPlaylist = (!"".equals(saveAsFilename)) && (intent.getBooleanExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					if ( cancelled == true )
					{
						// Cancelled.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if ( playlist != null )
					{
						final Resources res = getResources();
						if ( res != null )
						{
							// Stored in the field before the work starts, so onStartCommand and
							// onDestroy can cancel it from another thread.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if ( expander != null )
							{
								// Collect the items into arrays.
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								// Give the expander the items and let it do the work.
								expander.author = playlist.author;
								expander.link = playlist.link;
								expander.description = playlist.description;
								expander.image = playlist.image;
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Report the result.
					if ( (expander != null) && (expander.isCancelled()) )
					{
						// Cancelled.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					}
					else if ( expandedPlaylist != null )
					{
						setStatus(PlaylistStatus.EXPANDED);
						if ( expandedPlaylist != null )
						{
							final Intent bi = new Intent();
							bi.setAction("com.mivorio.dev628627.app696305.Radio194184.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							bi.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(expandedPlaylist);
							bi.putExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							sendBroadcast(bi);
						}
						// Saving happens only after the EXPANDED broadcast, and it sends a second
						// broadcast of its own with the save result.
						if ( saveExpandedPlaylist )
						{
							savePlaylist(expandedPlaylist, saveAsFilename);
						}
					}
					else
					{
						// Not expanded.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				}
				else
				{
					// No current playlist.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, id);
				}
			}
			else if ( "com.mivorio.dev628627.app696305.Radio194184.PlaylistManager.action.SAVE".equals(action) )
			{
				setStatus(PlaylistStatus.SAVING);
				// With no current playlist or no filename, savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.FILENAME"));
			}
			else if ( "com.mivorio.dev628627.app696305.Radio194184.PlaylistManager.action.CANCEL".equals(action) )
			{
				// Do nothing here. Handled in onStartCommand.
			}
		}
	}

	/**
	 * Called when the service is being started. Also called when an intent is passed to
	 * Context.startService().
	 * @param intent The intent always corresponds to the latest call to Context.startService().
	 * @param flags Additional data about this start request.
	 * @param startId Unique integer to represent this specific request to start.
	 * @return Constant indicating how the system should handle the session.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Intents are handled one at a time in onHandleIntent, so intercept the cancel
		// message here on the main thread to interrupt the loader or expander.
		if ( (intent != null) && "com.mivorio.dev628627.app696305.Radio194184.PlaylistManager.action.CANCEL".equals(intent.getAction()) )
		{
			// Nothing in this class sets the flag back to false, so every later LOAD or EXPAND
			// handled by this instance is reported as cancelled.
			cancelled = true;
			if ( loader != null )
			{
				loader.state = Playlist.PlaylistLoader.FileLoadState.CANCELLED;
			}
			if ( expander != null )
			{
				expander.cancel();
			}
			stopSelf();
		}
		// The CANCEL intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Save the playlist in a file.
	 * @param playlist The playlist to be saved.
	 * @param filename The file name.
	 */
	private void savePlaylist(final Playlist playlist, final String filename)
	{
		boolean saved = false;
		if ( (playlist != null) && (filename != null) && (!"".equals(filename)) )
		{
			// Update the status and save in a file.
			setStatus(PlaylistStatus.SAVING);
			// The loader field is reused for saving, which lets onDestroy see it.
			loader = new Playlist.PlaylistLoader(playlist);
			if ( loader == null )
			{
				return;
			}
			try
			{
				// Only an IOException is caught here. Any other exception leaves saved false and
				// propagates.
				loader.save(this, filename);
				saved = true;
			}
			catch ( final IOException e )
			{
				e.printStackTrace();
			}
		}
		if ( saved )
		{
			// Saved.
			setStatus(PlaylistStatus.SAVED);
			final Intent bi = new Intent();
			bi.setAction("com.mivorio.dev628627.app696305.Radio194184.PlaylistManager.broadcast.PLAYLIST_SAVED");
			bi.addCategory(Intent.CATEGORY_DEFAULT);
			bi.putExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.FILENAME", filename);
			sendBroadcast(bi);
		}
		else
		{
			// Not saved.
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Load the playlist.
	 * @param playlistfile The file name.
	 * @param maxAgeMillis Maximum age of the playlist in milliseconds.
	 * @return The loaded playlist.
	 */
	private Playlist loadPlaylist(final String playlistfile, final long maxAgeMillis)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if ( loader != null )
		{
			try
			{
				// Load the playlist from the file.
				final long now = System.currentTimeMillis();
				// The time is taken before the load, so time spent reading the file is not added
				// to the age.
				loader.load(this, playlistfile);
				if ( (loader.isCancelled() == false) && (loader.hasFailed() == false) )
				{
					// The file loaded successfully. Check whether it is stale.
					final long age = now - loader.timestamp;
					// A negative age means the file's timestamp is later than now, and that also
					// counts as stale. With the default limit, now 90,000,000 and timestamp 0 give
					// an age of 90,000,000, which is over 86,400,000, so the file is stale. A
					// limit of 0 or less turns the check off.
					if ( (maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis)) )
					{
						// Playlist is stale.
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						// File loaded and isn't stale.
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
				else if ( loader.hasFailed() )
				{
					// Playlist not loaded.
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch ( final FileNotFoundException e )
			{
				// No playlist file.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch ( final IOException e )
			{
				// Playlist not loaded because of a problem.
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Read the current status.
	 * @return The status.
	 */
	static PlaylistStatus readStatus(final ContextWrapper cw)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		// Same file and key as setStatus. The value outlives the service, so it keeps the last
		// status written until setStatus runs again.
		final SharedPreferences sp = cw.getSharedPreferences("com.mivorio.dev628627.app696305.Radio194184.PlaylistManager", Context.MODE_PRIVATE);
		if ( (sp != null) && (sp.contains("STATUS")) )
		{
			// valueOf throws IllegalArgumentException if the stored text is not the name of a
			// PlaylistStatus constant.
			result = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	/**
	 * Return whether or not a load or an expand is in progress.
	 * @return Whether or not a load or an expand is in progress.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper cw)
	{
		final PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Return whether or not a save or an expand is in progress.
	 * @return Whether or not a save or an expand is in progress.
	 */
	static boolean isSavingOrExpanding(final ContextWrapper cw)
	{
		final PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Return whether or not an expand is in progress.
	 * @return Whether or not an expand is in progress.
	 */
	static boolean isExpanding(final ContextWrapper cw)
	{
		final PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Get the current playlist.
	 * @return The current playlist.
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Set the current playlist.
	 */
	static void setCurrentPlaylist(final Playlist p)
	{
		currentPlaylist = p;
	}

	/**
	 * Called when the service is being created.
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	/**
	 * Called by the system to notify a service that it is no longer used and is being removed.
	 */
	@Override
	public void onDestroy()
	{
		// While the status is SAVING the loader is left alone, so an ongoing write is not
		// cancelled by destruction.
		if ( (status != PlaylistStatus.SAVING) && (loader != null) && ((loader.isPending()) || (loader.isRunning())) )
		{
			loader.state = Playlist.PlaylistLoader.FileLoadState.CANCELLED;
		}
		if ( (expander != null) && ((expander.isPending()) || (expander.isRunning())) )
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Set the status of the manager.
	 * @param status The status to set.
	 */
	private void setStatus(final PlaylistStatus status)
	{
		// The in-memory copy is what broadcastError and the not-loaded broadcast send as STATUS.
		this.status = status;
		final SharedPreferences sp = getSharedPreferences("com.mivorio.dev628627.app696305.Radio194184.PlaylistManager", Context.MODE_PRIVATE);
		if ( sp != null )
		{
			final SharedPreferences.Editor spe = sp.edit();
			if ( spe != null )
			{
				spe.putString("STATUS", status.name());
				// commit writes synchronously, so readStatus already returns the new value when
				// the following broadcast arrives.
				spe.commit();
			}
		}
	}

	/**
	 * Broadcast an error with the details of the problem.
	 * @param filename The file name involved in the problem.
	 * @param playlistId The playlist with the problem.
	 */
	private void broadcastError(final String filename, final String playlistId)
	{
		final Intent bi = new Intent();
		bi.setAction("com.mivorio.dev628627.app696305.Radio194184.PlaylistManager.broadcast.ERROR");
		bi.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is read from the field, so callers must call setStatus before calling this.
		bi.putExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.STATUS", status.name());
		if ( filename != null )
		{
			bi.putExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.FILENAME", filename);
		}
		if ( playlistId != null )
		{
			bi.putExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(bi);
	}
}
