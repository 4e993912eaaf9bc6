/*
 * Loads, expands and saves a playlist on the IntentService worker thread, one queued intent at a
 * time, choosing the work by the intent action in onHandleIntent. Each step records a
 * PlaylistStatus both in a volatile field and in SharedPreferences through setStatus, so the
 * static helpers can read progress from any context without a service instance. Results go out as
 * broadcasts carrying the file name, status or playlist id extras. A loaded or expanded playlist
 * is kept in a static field read through getCurrentPlaylist. A CANCEL intent is checked in
 * onStartCommand, on the main thread before the intent is queued, so it can stop a loader or
 * expander that is already running.
 */
package com.mivorio.dev628627.app696305;

import android.app.Activity;
import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio194175_PlaylistManager extends IntentService {
	public Radio194175_PlaylistManager() {
		super("Radio194175_PlaylistManager");
	}

	/**
	 * Mirrors the persisted status for this instance; volatile because onDestroy and
	 * broadcastError can read it outside the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so the playlist outlives the service instance and is the source for a later EXPAND
	 * or SAVE intent.
	 */
	private static Playlist currentPlaylist;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These three are volatile because onStartCommand writes to them on the main thread while
	 * onHandleIntent reads them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile boolean cancelled;

	/**
	 * Returns null unless the file loads and is fresh. Stale, not-found and IO-error cases set
	 * their own status. A cancelled or failed loader leaves the status at whatever the caller set,
	 * LOADING.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		Playlist loadedPlaylist = null;

		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The start time is taken before loading, so the age is measured from when the
				// request began.
				long startTimeMillis = System.currentTimeMillis();
				playlistLoader.load(this, fileName);
				if (playlistLoader.isCancelled() == false && playlistLoader.hasFailed() == false) {
					// A negative age, from a modification time after the start time, counts as
					// expired. Example: start 1,000,000, timestamp 900,000 gives an age of
					// 100,000, which is fresh under the 86,400,000 default.
					long playlistAgeMillis = startTimeMillis - playlistLoader.timestamp;
					// A max age of zero or less turns expiry off, so any timestamp counts as
					// fresh.
					if (maxAgeMillis <= 0 || (playlistAgeMillis >= 0 && playlistAgeMillis <= maxAgeMillis)) {
						// Playlist did not expire
						loadedPlaylist = playlistLoader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH); // Set status

					} else
						// Playlist expired
						setStatus(PlaylistStatus.STALE); // Set status
				}
			} catch (FileNotFoundException fnfe) {
				// If the file cache does not exist, don't raise an
				// error; just indicate that it wasn't found
				setStatus(PlaylistStatus.NOT_FOUND); // Set status
			} catch (IOException ioe) {
				// An IOException other than a missing file is logged and reported as
				// ERROR_LOADING; the method then returns null.
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING); // Set status
			}
		}
		return loadedPlaylist;
	}

	/**
	 * Returns UNKNOWN when no status was ever written. A stored name that is not a PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences(
				"com.mivorio.dev628627.app696305.Radio194175.PlaylistManager", Activity.MODE_PRIVATE);
		if (sp != null && sp.contains("STATUS")) {
			String statusName = sp.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(statusName);
		}
		return result;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * error stays true unless save returns normally. A null playlist, a null or empty file name,
	 * or an IOException all end in ERROR_SAVING and an error broadcast carrying the file name,
	 * which may be null.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		boolean error = true;
		if (playlist != null && fileName != null && "".equals(fileName) == false) {
			setStatus(PlaylistStatus.SAVING); // Set status
			// Replaces the loader field with one built for saving, so onDestroy and a CANCEL now
			// reach this saver. onDestroy skips it while the status is SAVING.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, fileName);
					error = false;
					setStatus(PlaylistStatus.SAVED); // Set status
					Intent localIntent = new Intent();
					localIntent.setAction("com.mivorio.dev628627.app696305.Radio194175.PlaylistManager.broadcast.PLAYLIST_SAVED");
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					localIntent.putExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.FILENAME", fileName);
					sendBroadcast(localIntent);
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
		}
		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING); // Set status
			broadcastError(fileName, null);
		}
	}

	/**
	 * commit writes synchronously, so a getStatus call made after this returns sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences sp = getSharedPreferences(
				"com.mivorio.dev628627.app696305.Radio194175.PlaylistManager",
				Activity.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor spe = sp.edit();
			if (spe != null) {
				spe.putString("STATUS", status.name());
				spe.commit();
			}
		}
	}

	/**
	 * The current status name goes into every error broadcast so receivers can tell which step
	 * failed. The file name and playlist id extras are added only when not null.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent localIntent = new Intent();
		localIntent.setAction("com.mivorio.dev628627.app696305.Radio194175.PlaylistManager.broadcast.ERROR");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null)
			localIntent.putExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.FILENAME", fileName);
		if (playlistId != null)
			localIntent.putExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(localIntent);
	}

	/**
	 * Both this and the helpers below read the persisted status, not the field, so the value is
	 * the one last written by any instance.
	 */
	static boolean isExpanding(ContextWrapper playlistManager) {
		return getStatus(playlistManager) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper playlistManager) {
		PlaylistStatus status = getStatus(playlistManager);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper playlistManager) {
		PlaylistStatus status = getStatus(playlistManager);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * A running save is not cancelled here, so a save is not cut off when the service is
	 * destroyed. An expander still pending or running is always cancelled.
	 */
	@Override
	public void onDestroy() {
		// Stop a loader or expander that is still in progress
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null
					&& (playlistLoader.isPending() || playlistLoader
							.isRunning()))
				playlistLoader.state = Playlist.PlaylistLoader.FileLoadState.CANCELLED;
		}
		if (playlistExpander != null
				&& (playlistExpander.isPending() || playlistExpander
						.isRunning())
		)
			playlistExpander.cancel();
		super.onDestroy();
	}

	/**
	 * A null intent is ignored. Otherwise exactly one of the LOAD, EXPAND, SAVE or CANCEL branches
	 * runs.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		final String action = intent.getAction();
		if ("com.mivorio.dev628627.app696305.Radio194175.PlaylistManager.action.LOAD".equals(action)) {
			// Begin loading status
			setStatus(PlaylistStatus.LOADING);

			// Load the playlist cache file
			String fileName = intent.getStringExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.FILENAME");
			// 86,400,000 ms is 24 hours, used when the intent carries no max age.
			long maxAgeMillis = intent.getLongExtra(
					"com.mivorio.dev628627.app696305.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000); // 24
			// hours

			boolean error = fileName == null || "".equals(fileName);
			// A missing or empty file name skips loading and reports ERROR_LOADING.
			if (error) {
				// Error - missing file name to load from
				setStatus(PlaylistStatus.ERROR_LOADING); // Set status
				broadcastError(fileName, null);
			} else {
				final Playlist loadedPlaylist = loadPlaylist(fileName, maxAgeMillis);
				// Cancellation is checked before the result, so a cancel from the service flag,
				// the loader or the expander is reported as CANCELLED_LOADING even when a playlist
				// was read.
				if (cancelled
						|| (playlistLoader != null && playlistLoader.isCancelled())
						|| (playlistExpander != null && playlistExpander.isCancelled())) {
					// Playlist loading interrupted
					setStatus(PlaylistStatus.CANCELLED_LOADING); // Set status
					broadcastError(fileName, null);
				} else if (loadedPlaylist != null) {
					// Playlist successfully loaded
					if (loadedPlaylist != null) {
						Intent localIntent = new Intent();
						localIntent.setAction("com.mivorio.dev628627.app696305.Radio194175.PlaylistManager.broadcast.PLAYLIST_LOADED");
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The current playlist is set before the broadcast, so a receiver calling
						// getCurrentPlaylist sees the new one. The status stays FRESH from
						// loadPlaylist.
						setCurrentPlaylist(loadedPlaylist);
						localIntent
								.putExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.FILENAME", fileName);
						sendBroadcast(localIntent);
					}
				} else {
					// Playlist was not loaded
					Intent localIntent = new Intent();
					// The STATUS extra says why nothing was loaded: STALE, NOT_FOUND,
					// ERROR_LOADING, or LOADING when the loader failed or was cancelled without an
					// exception.
					localIntent.setAction("com.mivorio.dev628627.app696305.Radio194175.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					localIntent.putExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.STATUS", status.name()); // Broadcast
																															// status
					localIntent
							.putExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.FILENAME", fileName);
					sendBroadcast(localIntent);
				}
			}
		} else if ("com.mivorio.dev628627.app696305.Radio194175.PlaylistManager.action.EXPAND".equals(action)) {
			setStatus(PlaylistStatus.EXPANDING); // Set status
			// The static playlist is copied to a local once, so later calls to setCurrentPlaylist
			// do not change the source of this expansion.
			final Playlist _sourcePlaylist = currentPlaylist;
			Playlist expandedPlaylist = null;
			String playlistId = null;

			boolean error = _sourcePlaylist == null;
			if (error) {
				// Error - expand request when no current playlist
				setStatus(PlaylistStatus.ERROR_EXPANDING); // Set status
				broadcastError(null, null);
			} else {
				// Expand the source playlist
				playlistId = _sourcePlaylist.id;

				// Get expand parameters
				int filesResId = intent
						.getIntExtra(
								"com.mivorio.dev628627.app696305.PlaylistManager.extra.FILES_RES_ID", 0);
				// Each resource id defaults to 0 when its extra is missing. getStringArray then
				// throws Resources.NotFoundException, and this method does not catch it.
				int titlesResId = intent
						.getIntExtra(
								"com.mivorio.dev628627.app696305.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResId = intent
						.getIntExtra(
								"com.mivorio.dev628627.app696305.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
								0);
				int trackTypesResId = intent
						.getIntExtra(
								"com.mivorio.dev628627.app696305.PlaylistManager.extra.TRACK_TYPES_RES_ID",
								0);
				// Get save parameters
				String expandedFileName = intent
						.getStringExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.FILENAME");
				// A null file name still gives true when the flag is set, because "".equals(null)
				// is false. savePlaylist then ends in ERROR_SAVING.
				boolean saveAfterExpanding = "".equals(expandedFileName) == false
						&& intent
								.getBooleanExtra(
										"com.mivorio.dev628627.app696305.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
										false);

				// Check for expand cancel before expanding
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING); // Set
																	// status
					broadcastError(null, playlistId);
					return;
				} else {
					// Get document resources
					Resources res = getResources();
					if (_sourcePlaylist != null && res != null) {
						// Set up expander
						playlistExpander = new Playlist.PlaylistExpander(
								_sourcePlaylist.id, _sourcePlaylist.title);
						if (playlistExpander != null) {
							// Read expand input
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] otherFiles = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							// Copies the source playlist's link, description, author and image
							// into the expander so the built playlist keeps them.
							playlistExpander.link = _sourcePlaylist.link;
							playlistExpander.description = _sourcePlaylist.description;
							playlistExpander.author = _sourcePlaylist.author;
							playlistExpander.image = _sourcePlaylist.image;
							// Expand the playlist
							expandedPlaylist = playlistExpander.expand(files,
									titles, otherFiles, trackTypes).build();
						}
					}
				}
				// A cancel during expansion wins over a built result, so nothing is published or
				// saved.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					// Expanding stopped prematurely
					setStatus(PlaylistStatus.CANCELLED_EXPANDING); // Set status
					broadcastError(null, playlistId);
				} else if (expandedPlaylist != null) {
					// Playlist successfully expanded
					setStatus(PlaylistStatus.EXPANDED); // Set status
					if (expandedPlaylist != null) {
						Intent localIntent = new Intent();
						localIntent.setAction("com.mivorio.dev628627.app696305.Radio194175.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// As with loading, the expanded playlist becomes current before
						// PLAYLIST_EXPANDED is sent.
						setCurrentPlaylist(expandedPlaylist);
						localIntent
								.putExtra(
										"com.mivorio.dev628627.app696305.PlaylistManager.extra.PLAYLIST_ID",
										expandedPlaylist.id);
						sendBroadcast(localIntent);
					}
					// The save runs only after the EXPANDED broadcast, so the status goes
					// EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
					if (saveAfterExpanding)
						// Save the playlist to file
						savePlaylist(expandedPlaylist, expandedFileName);
				} else {
					// Error expanding playlist
					setStatus(PlaylistStatus.ERROR_EXPANDING); // Set status
					broadcastError(null, playlistId);
				}
			}
		} else if ("com.mivorio.dev628627.app696305.Radio194175.PlaylistManager.action.SAVE".equals(action)) {
			// With no current playlist, savePlaylist reports ERROR_SAVING and broadcasts an error.
			setStatus(PlaylistStatus.SAVING); // Set status
			String fileName = intent.getStringExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.FILENAME");
			savePlaylist(currentPlaylist, fileName);
		} else if ("com.mivorio.dev628627.app696305.Radio194175.PlaylistManager.action.CANCEL".equals(action)) {
			// Cancel playlist loader / expander
			// NOP -- handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Real-time check for cancel
		final String action = intent != null ? intent.getAction() : null;
		// Runs before super queues the intent. It sets the flag, marks the loader CANCELLED and
		// cancels the expander so the worker sees the cancel mid-task. stopSelf then leads to
		// onDestroy, which checks again.
		if ("com.mivorio.dev628627.app696305.Radio194175.PlaylistManager.action.CANCEL".equals(action)) {
			cancelled = true;
			if (playlistLoader != null)
				playlistLoader.state = Playlist.PlaylistLoader.FileLoadState.CANCELLED;
			if (playlistExpander != null)
				playlistExpander.cancel();
			stopSelf();
		}

		// The CANCEL intent is still queued, but onHandleIntent does nothing for it.
		return super.onStartCommand(intent, flags, startId);
	}
}
