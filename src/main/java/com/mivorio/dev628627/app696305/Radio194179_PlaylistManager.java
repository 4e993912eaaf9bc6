/*
 * Loads, expands and saves a single playlist on the IntentService worker thread and reports each
 * outcome as a broadcast carrying the filename and/or playlist id. The latest status is kept both
 * in an instance field and in a private SharedPreferences file, so the static helpers can read it
 * from other components without a reference to the service. The playlist itself is shared through
 * the static currentPlaylist field: EXPAND and SAVE work on whatever it holds, so a LOAD or
 * setCurrentPlaylist call must come first. CANCEL is handled on the main thread in onStartCommand
 * and reaches the worker through volatile fields and the loader and expander objects.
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

public class Radio194179_PlaylistManager extends IntentService {

	/**
	 * Returns null until a load or expand succeeds or setCurrentPlaylist is called; the field is
	 * static, so it survives the service being destroyed and recreated within the process.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * EXPANDING is included because an expand can be followed by a save in the same intent.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	/**
	 * The preferences file name must match the one in setStatus; a missing key gives UNKNOWN, and
	 * a stored string that is not an enum constant name makes valueOf throw
	 * IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				"com.mivorio.dev628627.app696305.Radio194179.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	public Radio194179_PlaylistManager() {
		super("Radio194179_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// Stop loading/saving etc
		if (status != PlaylistStatus.SAVING) {
			if (playlistFileLoader != null && (playlistFileLoader.isRunning() || playlistFileLoader.isPending())) {
				playlistFileLoader.state = Playlist.PlaylistLoader.FileLoadState.CANCELLED;
			}
		}
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		// Runs on the worker thread, one queued intent at a time, so the branches below never
		// overlap each other.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent
						.getStringExtra(EXTRA_FILENAME);
				// The default maximum age is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
				long maxAge = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked only after loadPlaylist returns; any of the three
					// flags turns the result into CANCELLED_LOADING, even when a playlist was
					// read.
					if (cancelled || (playlistFileLoader != null && playlistFileLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent
										.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent
										.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist; // Make it available through getCurrentPlaylist()
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(broadcastIntent);
							}
						} else {
							// A null playlist without cancellation means loadPlaylist set STALE,
							// NOT_FOUND or ERROR_LOADING, or the loader reported itself cancelled
							// after the check above; that status is sent so receivers can tell
							// why.
							Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_STATUS,
									status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcastIntent);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion starts from the static playlist; if none is set, the else branch at
				// the end reports ERROR_EXPANDING with neither filename nor id.
				Playlist inputPlaylist = currentPlaylist;
				if (inputPlaylist != null) {
					Playlist outputPlaylist = null;
					String playlistId = inputPlaylist.id;
					// Missing resource extras default to 0, which is not a valid resource id, so
					// getStringArray would throw Resources.NotFoundException.
					int filesRes = intent.getIntExtra(
							EXTRA_FILES_RES_ID, 0);
					int titlesRes = intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);
					int descriptionRes = intent
							.getIntExtra(
									EXTRA_DESCRIPTIONS_RES_ID,
									0);
					int trackTypesRes = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent
							.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty-string test here; savePlaylist then rejects
					// it with ERROR_SAVING.
					boolean saveAfterExpanding = 
							!"".equals(filename) &&
							intent
							.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING,
									false);
					// Checking the flag before reading resources avoids building a playlist that
					// would be thrown away.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, inputPlaylist.id);
						return;
					} else {
						// Expand playlist
						Resources res = getResources();
						if (res != null) {
							playlistExpander = new Playlist.PlaylistExpander(inputPlaylist.id, inputPlaylist.title);
							if (playlistExpander != null) {
								final String[] files = res.getStringArray(filesRes);
								final String[] titles = res.getStringArray(titlesRes);
								final String[] descriptions = res
										.getStringArray(descriptionRes);
								final String[] trackTypes = res
										.getStringArray(trackTypesRes);
								
								Playlist.PlaylistExpander expander = playlistExpander;
								expander.title = inputPlaylist.title;
								expander.author = inputPlaylist.author;
								expander.description = inputPlaylist.description;
								expander.image = inputPlaylist.image;
								outputPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();

							}
						}
					}
					// Cancellation is tested before the null check, so a cancelled expander
					// reports CANCELLED_EXPANDING even if it still returned a playlist.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (outputPlaylist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						setStatus(PlaylistStatus.EXPANDED);
						// If all went well notify!
						if (outputPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							// The static field is replaced before sending, so a receiver calling
							// getCurrentPlaylist gets the expanded playlist.
							currentPlaylist = outputPlaylist; // Make it available through getCurrentPlaylist()
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, outputPlaylist.id);
							sendBroadcast(broadcastIntent);
						}
						// The save runs after the EXPANDED broadcast, moving the status on to
						// SAVING and then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(outputPlaylist, filename);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever the static field holds; null is caught in savePlaylist.
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// The flag is never cleared in this instance, so LOAD or EXPAND intents still
				// queued here afterwards also report cancellation.
				cancelled = true;
				if (playlistFileLoader != null) {
					playlistFileLoader.state = Playlist.PlaylistLoader.FileLoadState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// Asks the service to stop, which leads to onDestroy and its own cancel checks.
				stopSelf();
			}
		}
		// The CANCEL intent is still queued by super; onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist result = null;
		// Stored in the field so onDestroy and onStartCommand can cancel this load.
		playlistFileLoader = new Playlist.PlaylistLoader();
		if (playlistFileLoader != null) {
			try {
				// Time is taken before load so the time spent loading does not count toward the
				// file's age.
				long now = System.currentTimeMillis();
				playlistFileLoader.load(this, filename);

				if (!playlistFileLoader.isCancelled() && !playlistFileLoader.hasFailed()) {

					// Example: timestamp 2 hours old with maxAge one day gives FRESH; a timestamp
					// in the future gives a negative age and STALE; maxAge of 0 or less skips the
					// check.
					long ageOfFile = now
							- playlistFileLoader.timestamp;
					if (maxAge > 0 && (ageOfFile < 0 || ageOfFile > maxAge)) {
						// Playlist expired
						setStatus(PlaylistStatus.STALE);
					} else {
						result = playlistFileLoader
								.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (playlistFileLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// Preconditions: a playlist and a non-empty filename, else ERROR_SAVING is broadcast
		// without writing.
		if (playlist == null || filename==null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			// Replaces any earlier loader, so onDestroy and cancel now target this save.
			playlistFileLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistFileLoader != null) {
				try {
					playlistFileLoader.save(this, filename);

					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent
							.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent
							.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(broadcastIntent);
				} catch (IOException ioe) {
					ioe.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);

					broadcastError(filename, null);
				}

			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		// The broadcast carries the current status field, so callers set the status before calling
		// this.
		Intent broadcastIntent = new Intent();
		broadcastIntent
				.setAction(BROADCAST_ERROR);
		broadcastIntent
				.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS,
				status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcastIntent);
	}

	private void setStatus(PlaylistStatus status) {
		// The field feeds broadcasts, and the preference feeds getStatus; commit writes
		// synchronously, so the new value is stored before the next step runs.
		this.status = status;
		SharedPreferences state = getSharedPreferences(
				"com.mivorio.dev628627.app696305.Radio194179.PlaylistManager",
				Context.MODE_PRIVATE);
		if (state != null) {
			SharedPreferences.Editor editor = state.edit();
			if (editor != null) {
				editor.putString(STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Volatile because onStartCommand and onDestroy on the main thread read and write these while
	 * onHandleIntent runs on the worker.
	 */
	private volatile Playlist.PlaylistLoader playlistFileLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;

	/**
	 * Key under which the status enum name is stored in the preferences file.
	 */
	static final String STATUS = "STATUS";

	static final String ACTION_LOAD = "com.mivorio.dev628627.app696305.Radio194179.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND = "com.mivorio.dev628627.app696305.Radio194179.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE = "com.mivorio.dev628627.app696305.Radio194179.PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL = "com.mivorio.dev628627.app696305.Radio194179.PlaylistManager.action.CANCEL";

	static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev628627.app696305.Radio194179.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev628627.app696305.Radio194179.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev628627.app696305.Radio194179.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev628627.app696305.Radio194179.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = "com.mivorio.dev628627.app696305.Radio194179.PlaylistManager.broadcast.ERROR";

	static final String EXTRA_FILENAME = "com.mivorio.dev628627.app696305.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev628627.app696305.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_FILES_RES_ID = "com.mivorio.dev628627.app696305.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev628627.app696305.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev628627.app696305.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev628627.app696305.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev628627.app696305.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_STATUS = "com.mivorio.dev628627.app696305.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev628627.app696305.PlaylistManager.extra.PLAYLIST_ID";

	private static Playlist currentPlaylist = null;
}
