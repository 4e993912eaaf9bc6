/*
 * Runs playlist work on the IntentService worker thread. A LOAD, EXPAND or SAVE intent reaching
 * onHandleIntent goes to loadPlaylist, the expansion branch or savePlaylist. Each step records its
 * outcome through persistStatus, which sets a field and writes shared preferences, so the static
 * readStatus and isXxx helpers can query it from any ContextWrapper. Results go out as broadcasts.
 * The loaded or expanded playlist sits in a static field, so EXPAND and SAVE act on whatever the
 * last LOAD, EXPAND or setCurrentPlaylist left there. CANCEL is acted on in onStartCommand, ahead
 * of queued work, by flagging the loader and expander and stopping the service.
 */
package com.mivorio.dev628627.app696305;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Background service that loads, expands and saves the playlist. The status of
 * the most recent action is kept in the shared preferences and reported via
 * broadcasts.
 */
public class Radio194169_PlaylistManager extends IntentService {
	/** Current playlist (originally loaded from a file and then maybe expanded) */
	private static Playlist currentPlaylist;
	/** Loads and saves the playlist file */
	private volatile Playlist.PlaylistLoader playlistFileStore;
	/** Current playlist expander */
	private volatile Playlist.PlaylistExpander playlistExpander;
	/** True if playlist loading/expanding has been cancelled */
	private volatile boolean cancelled;
	/** The status (of the most recent action) */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * The name passed to super names the worker thread that IntentService creates.
	 */
	public Radio194169_PlaylistManager() {
		super("Radio194169_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns the parsed playlist only when the load was neither cancelled nor failed and the file
	 * is within maxAgeMillis; otherwise it returns null. When the loader reports cancelled or
	 * failed, the status stays as the caller left it (LOADING).
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		// Load playlist file:
		Playlist loadedPlaylist = null;
		// Kept in a field rather than a local so onStartCommand and onDestroy can mark this same
		// loader CANCELLED while load runs.
		playlistFileStore = new Playlist.PlaylistLoader();
		if (playlistFileStore != null) {
			try {
				// Taken before loading, so the file age is measured from when the load began.
				long thisLoadTimestamp = System.currentTimeMillis();
				playlistFileStore.load(this, filename);
				if (playlistFileStore.isCancelled()) {
				} else if (playlistFileStore.hasFailed()) {
				} else {
					// Check if loaded file is still valid
					long fileAgeMillis = thisLoadTimestamp - playlistFileStore.timestamp;
					// A maxAgeMillis of zero or less disables the check, and a negative age (file
					// timestamp ahead of the clock) counts as stale. Example: with 86400000 ms, a
					// file stamped 25 hours before the load has an age of 90000000, which is
					// greater, so the result is STALE and null is returned.
					if (maxAgeMillis > 0 && (fileAgeMillis < 0 || fileAgeMillis > maxAgeMillis)) {
						persistStatus(PlaylistStatus.STALE);
					} else {
						// Read in the loaded file
						loadedPlaylist = playlistFileStore.readPlaylist(this);
						persistStatus(PlaylistStatus.FRESH);
					}
				}

			} catch (FileNotFoundException f) {
				// This catch must stay ahead of the IOException one, since FileNotFoundException
				// is a subclass; a missing file then reports NOT_FOUND rather than ERROR_LOADING.
				persistStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ie) {
				ie.printStackTrace();
				persistStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loadedPlaylist;
	}

	/**
	 * Reads the status that persistStatus wrote, using the same preferences file and key, and
	 * gives UNKNOWN when nothing is stored. Going through preferences rather than the field lets
	 * callers outside the service see it.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = cw.getSharedPreferences("com.mivorio.dev628627.app696305.Radio194169.PlaylistManager", MODE_PRIVATE);
		if (sp != null && sp.contains("STATUS")) {
			status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * This is the playlist that EXPAND expands and SAVE writes.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename goes straight to ERROR_SAVING. Success returns
	 * early after the SAVED broadcast, so only failure paths reach the error lines at the end.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			// Save expanded playlist:
			persistStatus(PlaylistStatus.SAVING);
			playlistFileStore = new Playlist.PlaylistLoader(playlist);
			if (playlistFileStore == null) {
				return;
			}
			try {
				playlistFileStore.save(this, filename);
				persistStatus(PlaylistStatus.SAVED);

				// Broadcast an "playlist saved" intent:
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.mivorio.dev628627.app696305.Radio194169.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(broadcastIntent);
				return;
			} catch (IOException io) {
				// After an IOException, execution falls through to the error status and broadcast
				// below.
				io.printStackTrace();
			}
		}

		// The status must be set first, because broadcastError reads the status field for its
		// STATUS extra.
		persistStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Update the status
	 * 
	 * @param newStatus
	 *            New status
	 */
	private void persistStatus(PlaylistStatus newStatus) {
		// The field is updated first so broadcastError sees the new value at once. commit writes
		// synchronously, so readStatus sees the value once this returns.
		status = newStatus;
		SharedPreferences sp = getSharedPreferences("com.mivorio.dev628627.app696305.Radio194169.PlaylistManager", MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor ed = sp.edit();
			if (ed != null) {
				ed.putString("STATUS", newStatus.name());
				ed.commit();
			}
		}
	}

	/**
	 * Send an error broadcast.
	 * 
	 * @param filename
	 *            Filename related to error (optional)
	 * @param playlistId
	 *            Playlist id related to error (optional)
	 */
	private void broadcastError(String filename, String playlistId) {
		// Broadcast an "error" intent:
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev628627.app696305.Radio194169.PlaylistManager.broadcast.ERROR");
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
	 * These helpers reflect the last persisted status, not whether the service is currently
	 * running.
	 */
	static boolean isExpanding(ContextWrapper cw) {
		return PlaylistStatus.EXPANDING == readStatus(cw);
	}

	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status;
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// While saving, the loader is not touched so the write can finish; otherwise only a
		// pending or running load is marked CANCELLED. The expander is cancelled in either case.
		if (status != PlaylistStatus.SAVING) {
			if (playlistFileStore != null && (playlistFileStore.isPending() || playlistFileStore.isRunning())) {
				playlistFileStore.state = Playlist.PlaylistLoader.FileLoadState.CANCELLED;
			}
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev628627.app696305.Radio194169.PlaylistManager.action.LOAD".equals(action)) { // ///// load
				persistStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.FILENAME");
				// Without the extra, the maximum age is 86400000 ms (24 hours).
				long maxAgeMillis = intent.getLongExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L); // 24 hours
				if (filename != null && !"".equals(filename)) {
					Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);

					// After the load, three flags are checked: the service-wide cancelled flag and
					// the loader's and expander's own states. Any one of them turns the result
					// into CANCELLED_LOADING.
					if (!cancelled && (playlistFileStore == null || !playlistFileStore.isCancelled())
							&& (playlistExpander == null || !playlistExpander.isCancelled())) {
						if (loadedPlaylist != null) {

							// Broadcast an "playlist loaded" intent:
							if (loadedPlaylist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction("com.mivorio.dev628627.app696305.Radio194169.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist changes only on a successful, uncancelled load,
								// so a failed load keeps the previous playlist.
								currentPlaylist = loadedPlaylist;
								broadcastIntent.putExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.FILENAME",
										filename);
								sendBroadcast(broadcastIntent);
							}
						} else {
							// Broadcast an "playlist not loaded" intent:
							Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction("com.mivorio.dev628627.app696305.Radio194169.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the status loadPlaylist left behind, such as STALE or
							// NOT_FOUND, so receivers can tell why loading failed.
							broadcastIntent.putExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.STATUS",
									status.name());
							broadcastIntent.putExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.FILENAME",
									filename);
							sendBroadcast(broadcastIntent);
						}
					} else {
						persistStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}

				} else {
					persistStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}

			} else if ("com.mivorio.dev628627.app696305.Radio194169.PlaylistManager.action.EXPAND".equals(action)) { // ///// expand
				persistStatus(PlaylistStatus.EXPANDING);
				Playlist expandedPlaylist = null;
				String playlistId = null;
				// A snapshot of the static playlist, so a concurrent setCurrentPlaylist does not
				// change which playlist is expanded.
				Playlist oldPlaylist = currentPlaylist;
				if (oldPlaylist != null) {
					playlistId = oldPlaylist.id;
					int filesResId = intent.getIntExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra(
							"com.mivorio.dev628627.app696305.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra(
							"com.mivorio.dev628627.app696305.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String newFilename = intent.getStringExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.FILENAME");
					// Saving needs the flag set and a filename that is not empty. A null filename
					// passes this test, but savePlaylist then rejects it with ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(newFilename)
							&& intent.getBooleanExtra(
									"com.mivorio.dev628627.app696305.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					// A cancel that arrived before expansion started ends the request here without
					// expanding.
					if (cancelled) {
						expandedPlaylist = null;
						persistStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						return;
					} else if (oldPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							// Stored in the field so CANCEL and onDestroy can reach the running
							// expander.
							playlistExpander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
							if (playlistExpander != null) {
								// Expand playlist
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								// Metadata is copied from the old playlist. The four resource
								// arrays go to expand, and build turns its result into the new
								// playlist.
								playlistExpander.author = oldPlaylist.author;
								playlistExpander.link = oldPlaylist.link;
								playlistExpander.description = oldPlaylist.description;
								playlistExpander.image = oldPlaylist.image;
								expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes)
										.build();
							}
						}
					}
					// Cancellation takes priority over a result: even if build returned a
					// playlist, a cancelled expander gives CANCELLED_EXPANDING and currentPlaylist
					// keeps its old value.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						persistStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						persistStatus(PlaylistStatus.EXPANDED);

						// Broadcast an "expanded" intent:
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction("com.mivorio.dev628627.app696305.Radio194169.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(
									"com.mivorio.dev628627.app696305.PlaylistManager.extra.PLAYLIST_ID",
									expandedPlaylist.id);
							sendBroadcast(broadcastIntent);
						}

						// The save runs after the EXPANDED broadcast on the same worker thread,
						// moving the status to SAVING and then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, newFilename);
						}
					} else {
						persistStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// There is no current playlist to expand, so playlistId is still null and the
					// error broadcast carries no id.
					persistStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}

			} else if ("com.mivorio.dev628627.app696305.Radio194169.PlaylistManager.action.SAVE".equals(action)) { // ///// save
				persistStatus(PlaylistStatus.SAVING);

				String filename = intent.getStringExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.FILENAME");
				// Saves whatever the static playlist holds; a null playlist or a missing filename
				// ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);

			} else if ("com.mivorio.dev628627.app696305.Radio194169.PlaylistManager.action.CANCEL".equals(action)) { // ///// cancel
				// Cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This is handled here because onHandleIntent processes intents one at a time, so a CANCEL
		// queued behind a LOAD would only arrive after the load finished. Setting the loader state
		// and cancelling the expander lets running work notice. The intent still goes to super and
		// later reaches onHandleIntent, where it does nothing.
		if (intent != null
				&& "com.mivorio.dev628627.app696305.Radio194169.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (playlistFileStore != null) {
				playlistFileStore.state = Playlist.PlaylistLoader.FileLoadState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
