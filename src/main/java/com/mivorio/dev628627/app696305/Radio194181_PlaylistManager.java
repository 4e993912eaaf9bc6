/*
 * Runs playlist load, expand and save requests as an IntentService. Each request reaches
 * onHandleIntent on one worker thread, in arrival order, while onStartCommand and onDestroy run on
 * the main thread. Every step records a PlaylistStatus both in a field and in private shared
 * preferences, which the static readStatus helpers read back from any ContextWrapper. A successful
 * load or expansion replaces the static current playlist, and outcomes are reported by
 * default-category broadcasts that carry the filename, playlist id or status name as extras. A
 * cancel request sets a volatile flag and marks the active loader or expander, so the worker's
 * later checks see it.
 */
package com.mivorio.dev628627.app696305;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.mivorio.dev628627.app696305.Playlist.PlaylistExpander;
import com.mivorio.dev628627.app696305.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio194181_PlaylistManager extends IntentService {

	// This is the current open playlist.
	private static Playlist currentPlaylist;
	
	// Shared between the worker thread and the main thread.
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Loader for the current load or save. It is set on the worker thread and read on the main
	 * thread by onStartCommand and onDestroy to cancel it, hence volatile.
	 */
	private volatile PlaylistLoader playlistFile;
	/**
	 * Expander for the current expansion, created only in the expand branch; the main thread calls
	 * cancel on it.
	 */
	private volatile PlaylistExpander expander;
	/**
	 * Set by a cancel request on the main thread and checked by the worker after loading and
	 * before expanding; once set it stays true for this service instance.
	 */
	private volatile boolean cancelled;
	
	/**
	 * IntentService takes the worker thread name in its constructor, and the no-argument
	 * constructor lets the system create the service.
	 */
	public Radio194181_PlaylistManager() {
		super("Radio194181_PlaylistManager");
	}
	
	/**
	 * Static, so other classes can read the playlist the worker last published without binding to
	 * the service; it is null until something calls setCurrentPlaylist.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Reads the persisted status rather than the instance field, so callers outside the service
	 * see the worker's last setStatus even when no service instance is running.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper cw) {
		return (readStatus(cw) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Falls back to UNKNOWN when the preference file has no STATUS key, as before the first
	 * setStatus call; a stored value is turned back into the enum by name, matching how setStatus
	 * writes status.name().
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		SharedPreferences prefs = cw.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null &&
				prefs.contains("STATUS")) {
			return PlaylistStatus.valueOf(
					prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		else {
			return PlaylistStatus.UNKNOWN;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent joins the worker queue, so a
		// cancel takes effect at once instead of waiting behind the load or expansion it targets.
		if (intent != null) {
			String action = intent.getAction();
			if (Radio194181_PlaylistManager.ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistFile != null) {
					// Marking the loader CANCELLED is what the load branch later detects through
					// isCancelled.
					playlistFile.state = PlaylistLoader.FileLoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf(); // Stop the service
			}
		}
        // Every intent, a cancel included, is still passed on to IntentService and queued for
        // onHandleIntent, where the cancel branch does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
	
	@Override 
	public void onDestroy() {
		// This reads the instance field, which is SAVING both for a plain save and for a save
		// after expanding.
		if (status != PlaylistStatus.SAVING &&
				playlistFile != null && 
				(playlistFile.isPending() || 
				 playlistFile.isRunning())) {
			// Interrupt a load in progress, but never a save.
			playlistFile.state = PlaylistLoader.FileLoadState.CANCELLED;
		}
		// Cancelled while it is still pending or running.
		if (expander != null) {
			if (expander.isPending() ||
					expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * Runs on the worker thread, one intent at a time, and dispatches on the action; a null intent
	 * or any other action does nothing.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (Radio194181_PlaylistManager.ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing max-age extra defaults to ONE_DAY; 0 or a negative value turns off the
				// staleness check in loadPlaylist.
				final long maxAge = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, Radio194181_PlaylistManager.ONE_DAY);
				Playlist newPlaylist = null;
				// A null or empty filename skips loading and reports ERROR_LOADING with whatever
				// filename was given.
				if (filename != null && !"".equals(filename)) {
					newPlaylist = loadPlaylist(filename, maxAge);
					// Cancellation is checked after the load returns and wins over its result, so
					// a playlist loaded just before a cancel is dropped and the current playlist
					// stays unchanged.
					if (cancelled ||
							(playlistFile != null && playlistFile.isCancelled()) ||
							(expander != null && expander.isCancelled())) {
						// It's been cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (newPlaylist != null) {
	            		Intent broadcastIntent = new Intent();
	    				broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
	    				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	            		if (newPlaylist != null) {
	            			setCurrentPlaylist(newPlaylist);
	            			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	            			sendBroadcast(broadcastIntent);
	            		}
					}
					else {
	            		// A null result without a cancel carries the status loadPlaylist left,
	            		// such as STALE, NOT_FOUND or ERROR_LOADING, so receivers can tell these
	            		// cases apart.
	            		Intent broadcastIntent = new Intent();
	    				broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	    				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    				broadcastIntent.putExtra(Radio194181_PlaylistManager.EXTRA_STATUS, status.name());
	            		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	            		sendBroadcast(broadcastIntent);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
	            
			}
			else if (Radio194181_PlaylistManager.ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the playlist already published by an earlier load or
				// expansion, not on a file named in the intent.
				Playlist unexpProject = Radio194181_PlaylistManager.getCurrentPlaylist();
				if (unexpProject != null) {
					String expandedId = unexpProject.id;
					// Each resource id names a string array; missing extras default to 0.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = 
						intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = 
						intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String mixFile = intent.getStringExtra(EXTRA_FILENAME);
					Playlist expandedPlaylist = null;
					boolean writeMixFile = false;
					// Here the filename extra names where to save the expanded playlist. An empty
					// name leaves the save flag unread, while a null name still reads it and
					// savePlaylist then reports ERROR_SAVING.
					if (!"".equals(mixFile)) {
						writeMixFile = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					// Only a cancel that arrived before this point is caught here; a later one
					// reaches the expander through onStartCommand.
					if (cancelled) {
						// Cancelled before starting
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpProject.id);
						return;
					}
					else if (unexpProject != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new PlaylistExpander(unexpProject.id, unexpProject.title);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.description = unexpProject.description;
								expander.link = unexpProject.link;
								expander.author = unexpProject.author;
								expander.image = unexpProject.image;
								// The four arrays are passed in parallel, and the returned builder
								// yields the new playlist, which carries over description, link,
								// author and image from the unexpanded one.
								expandedPlaylist = expander.expand(
										files,
										titles,
										descriptions,
										trackTypes).build();
							}
						}
					}
					
					// An expander cancel is checked before the result, so a cancelled expansion is
					// reported even if expand returned a playlist.
					if ((expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, expandedId);
					}
					else if (expandedPlaylist != null) {
						// The current playlist is replaced and EXPANDED is broadcast before the
						// optional save, so receivers get the expansion even if the save then ends
						// in ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(expandedPlaylist);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							sendBroadcast(broadcastIntent);
						}
						
						if (writeMixFile) {
							savePlaylist(expandedPlaylist, mixFile);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, expandedId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (Radio194181_PlaylistManager.ACTION_SAVE.equals(action)) {
				// Saves the current playlist; a null playlist or a null or empty filename ends in
				// ERROR_SAVING inside savePlaylist.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(
						Radio194181_PlaylistManager.getCurrentPlaylist(), 
						intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (Radio194181_PlaylistManager.ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}
	
	/**
	 * Both paths end in a broadcast: SAVED with the filename once save returns, or ERROR_SAVING
	 * for bad arguments or an IOException.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Kept in the shared field so onDestroy can see a save in progress, which it leaves
			// running, unlike a load.
			playlistFile = new PlaylistLoader(playlist);
			if (playlistFile == null) {
				return;
			}
			try {
				playlistFile.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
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
	 * Sends the status name current at call time, so each caller sets its error status first;
	 * filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(Radio194181_PlaylistManager.EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Package-visible, so other classes in the package can replace the playlist the service will
	 * expand or save.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	private void setStatus(PlaylistStatus status) {
		// Stored in preferences too, so readStatus can see it from elsewhere.
		this.status = status;
		SharedPreferences prefs = this.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("STATUS", status.name());
				// commit writes synchronously on the worker thread, so the new status is stored
				// before any broadcast that follows it.
				prefsEditor.commit();
			}
		}
	}
	
	/**
	 * Returns a playlist only when the file loaded, was not cancelled and is fresh. Every other
	 * path returns null with its reason left in status, except a cancel, which sets no status
	 * here.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		playlistFile = new PlaylistLoader();
		if (playlistFile != null) {
			try {
				// now is taken before the load, so the time spent reading the file does not count
				// toward the age.
				long now = System.currentTimeMillis();
				playlistFile.load(this, filename);
				if (playlistFile.isCancelled() ||
						playlistFile.hasFailed()) {
					// Nothing loaded; the caller handles this case.
					if (playlistFile.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
				else {
					// Example: with maxAge at ONE_DAY (86400000) and a file stamped 90000000 ms
					// before now, age exceeds maxAge, so the status is STALE and no playlist is
					// returned; a future timestamp gives a negative age and is also STALE.
					long age = now - playlistFile.timestamp;
					if (maxAge > 0 && 
							(age < 0 || 
							age > maxAge)) {
						// If the playlist is stale, don't load it
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = playlistFile.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is caught before its parent IOException so a missing file
				// gets its own NOT_FOUND status.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
/***** Constants *****/
	
	private static final String PREFS_NAME =
			"com.mivorio.dev628627.app696305.Radio194181.PlaylistManager";
	
	// Broadcasts
	public static final String BROADCAST_PLAYLIST_EXPANDED = 
			"com.mivorio.dev628627.app696305.Radio194181.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_LOADED = 
			"com.mivorio.dev628627.app696305.Radio194181.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = 
		"com.mivorio.dev628627.app696305.Radio194181.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = 
			"com.mivorio.dev628627.app696305.Radio194181.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = 
		"com.mivorio.dev628627.app696305.Radio194181.PlaylistManager.broadcast.ERROR";
	
	// Actions
	public static final String ACTION_LOAD =
			"com.mivorio.dev628627.app696305.Radio194181.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND =
			"com.mivorio.dev628627.app696305.Radio194181.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE =
			"com.mivorio.dev628627.app696305.Radio194181.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL =
			"com.mivorio.dev628627.app696305.Radio194181.PlaylistManager.action.CANCEL";
	
	// Extras
	public static final String EXTRA_FILENAME =
			"com.mivorio.dev628627.app696305.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID =
			"com.mivorio.dev628627.app696305.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.mivorio.dev628627.app696305.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS =
			"com.mivorio.dev628627.app696305.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.mivorio.dev628627.app696305.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_TITLES_RES_ID =
			"com.mivorio.dev628627.app696305.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.mivorio.dev628627.app696305.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID =
			"com.mivorio.dev628627.app696305.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS =
			"com.mivorio.dev628627.app696305.PlaylistManager.extra.STATUS";
	
	/**
	 * 24 × 60 × 60 × 1000 ms, the default max age for a load.
	 */
	public static final long ONE_DAY = 86400000; // One day in milliseconds

}
