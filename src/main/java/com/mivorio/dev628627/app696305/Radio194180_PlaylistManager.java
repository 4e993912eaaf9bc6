/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * keeping the last loaded or expanded playlist in a static field that other code reads and
 * replaces through package-level accessors. Each step records a PlaylistStatus both in a volatile
 * field and in private SharedPreferences under "STATUS", so readStatus and its helpers can report
 * progress from any context, even after the service has stopped. Outcomes are sent as broadcasts
 * carrying the filename or the playlist id. A CANCEL action is caught in onStartCommand on the
 * main thread so it can flag the loader and expander the worker is using; onDestroy cancels them
 * too, but leaves a loader alone while a save is running.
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

public class Radio194180_PlaylistManager extends IntentService {
	
	/**
	 * Static so it outlives each service instance; it is set by a successful load or expand and by
	 * setCurrentPlaylist, and EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and cancel the objects
	 * the worker thread created.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	/**
	 * broadcastError and the not-loaded broadcast read this for their STATUS extra, so
	 * updateStatus must be called before broadcasting.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by CANCEL and not reset here, so later LOAD or EXPAND intents handled by the same
	 * instance report cancellation.
	 */
	private volatile boolean cancelled;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns UNKNOWN when there are no preferences or no stored key; valueOf throws
	 * IllegalArgumentException if the stored string is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences preferences = context.getSharedPreferences("com.mivorio.dev628627.app696305.Radio194180.PlaylistManager", Context.MODE_PRIVATE);
		if ((preferences != null) && (preferences.contains("STATUS"))) {
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	public Radio194180_PlaylistManager() {
		super("Radio194180_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		
		// A save in progress is left to complete.  Don't cancel it.
		if (status != PlaylistStatus.SAVING) {
			// Cancels the loader by writing its state field directly; loadPlaylist and
			// onHandleIntent see this through isCancelled after load returns.
			if ((playlistLoader != null) && ((playlistLoader.isPending()) || (playlistLoader.isRunning()))) {
				playlistLoader.state = Playlist.PlaylistLoader.FileLoadState.CANCELLED;
			}
		}
			
		if ((playlistExpander != null) && ((playlistExpander.isPending()) || (playlistExpander.isRunning()))) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if (intent != null) {
			String action = intent.getAction();
			// Handled here because onHandleIntent would see it only after the queued work ends;
			// the intent still goes to super, is queued, and its branch there does nothing.
			if ("com.mivorio.dev628627.app696305.Radio194180.PlaylistManager.action.CANCEL".equals(action)) {
			
				cancelled = true;
				
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.FileLoadState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				
				// stopSelf() without a start id ends the service regardless of other queued
				// requests, and onDestroy then runs its own cancellation.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * A null playlist, or a null or empty filename, skips saving and ends as ERROR_SAVING with an
	 * error broadcast, as does an IOException; success ends as SAVED with a PLAYLIST_SAVED
	 * broadcast.
	 */
	private void savePlaylist(Playlist saveMe, String filename) {
		
		// Save playlist in a file
		if ((saveMe != null) && (filename != null) && (!"".equals(filename))) {
			
			updateStatus(PlaylistStatus.SAVING);
			
			// Kept in the field so CANCEL can mark it; onDestroy leaves it alone while status is
			// SAVING.
			playlistLoader = new Playlist.PlaylistLoader(saveMe);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(this, filename);
				updateStatus(PlaylistStatus.SAVED);
				Intent successIntent = new Intent();
				successIntent.setAction("com.mivorio.dev628627.app696305.Radio194180.PlaylistManager.broadcast.PLAYLIST_SAVED");
				successIntent.addCategory(Intent.CATEGORY_DEFAULT);
				successIntent.putExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(successIntent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		// If we didn't return already, we had an error.
		updateStatus(PlaylistStatus.ERROR_SAVING);
		// Follows updateStatus so the STATUS extra reads ERROR_SAVING; filename may be null here.
		broadcastError(filename, null);
	}

	/**
	 * Returns a playlist only when the file is fresh; otherwise null with status STALE, NOT_FOUND
	 * or ERROR_LOADING, or still LOADING if the loader was cancelled or failed without throwing.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
				
		// Load playlist from file unless it is older than maxAgeMillis
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader == null) {
			return null;
		}
		Playlist result = null;
		
		try {
			// Taken before load so the time spent loading does not count toward the file's age.
			long now = System.currentTimeMillis();
			playlistLoader.load(this, filename);
			if ((!playlistLoader.isCancelled()) && (!playlistLoader.hasFailed())) {
				long fileAge = now - playlistLoader.timestamp;
				// With the default 86,400,000 ms, a file stamped 25 hours ago has age 90,000,000
				// and is STALE; a maxAge of zero or less accepts any age, while a future timestamp
				// gives a negative age and is STALE otherwise.
				if ((maxAgeMillis <= 0) || (((fileAge >= 0) && (fileAge <= maxAgeMillis)))) {
					result = playlistLoader.readPlaylist(this);
					updateStatus(PlaylistStatus.FRESH);
				} else {
					updateStatus(PlaylistStatus.STALE);
				}
			}
		} catch (FileNotFoundException e) {
			updateStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			updateStatus(PlaylistStatus.ERROR_LOADING);
		}
		return result;
	}
	
	/**
	 * The field is updated even if preferences or the editor are unavailable; commit writes
	 * synchronously so readStatus sees the new value as soon as this returns.
	 */
	private void updateStatus(PlaylistStatus status) {
		
		this.status = status;
		
		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev628627.app696305.Radio194180.PlaylistManager", Context.MODE_PRIVATE);;
		if (preferences == null) {
			return;
		}
		
		// Is editor not null?
		SharedPreferences.Editor editor = preferences.edit();
		if (editor == null) {
			return;
		}
		
		editor.putString("STATUS", status.name());
		editor.commit();
	}
	
	/*
	 * Broadcast error message and status
	 */
	private void broadcastError(String filename, String playlistId) {
		
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.mivorio.dev628627.app696305.Radio194180.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		errorIntent.putExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			errorIntent.putExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(errorIntent);
	}
	
	/*
	 * This method is invoked on the service's worker thread.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev628627.app696305.Radio194180.PlaylistManager.action.LOAD".equals(action)) {
				
				updateStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.FILENAME");
				// Default of 24 hours, 86,400,000 ms.
				final long maxAgeMillis = intent.getLongExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
				
				if ((filename == null) || ("".equals(filename))) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Checked after load, so a cancel arriving during load ends as
					// CANCELLED_LOADING even if the file was read; an expander cancelled during an
					// earlier EXPAND in this instance also leads here.
					if (cancelled || ((playlistLoader != null) && (playlistLoader.isCancelled())) || ((playlistExpander != null) && (playlistExpander.isCancelled()))) {
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								
								Intent successIntent = new Intent();
								successIntent.setAction("com.mivorio.dev628627.app696305.Radio194180.PlaylistManager.broadcast.PLAYLIST_LOADED");
								successIntent.addCategory(Intent.CATEGORY_DEFAULT);
								
								// Replaced before the broadcast so receivers calling
								// getCurrentPlaylist see the new playlist.
								currentPlaylist = playlist;
								
								successIntent.putExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(successIntent);
							}
						} else {
							Intent unsuccessfulIntent = new Intent();
							unsuccessfulIntent.setAction("com.mivorio.dev628627.app696305.Radio194180.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							unsuccessfulIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							// Status here is STALE, NOT_FOUND, ERROR_LOADING, or LOADING after a
							// failed load without an exception.
							unsuccessfulIntent.putExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.STATUS", status.name());
							unsuccessfulIntent.putExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(unsuccessfulIntent);
						}
					}
				}
			} else if ("com.mivorio.dev628627.app696305.Radio194180.PlaylistManager.action.EXPAND".equals(action)) {
				
				updateStatus(PlaylistStatus.EXPANDING);
				
				boolean saveAfterExpanding = false;
				// Copied to a local so a later setCurrentPlaylist does not change the playlist
				// mid-expansion.
				Playlist playlistToExpand = currentPlaylist;
				Playlist expandedPlaylist = null;
				String playlistIdExpanded = null;
				if (playlistToExpand == null) {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					playlistIdExpanded = playlistToExpand.id;
					
					// Missing extras default to 0, which is not a valid resource id, so all four
					// arrays must be named by the caller.
					int filesResId = intent.getIntExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.FILENAME");
					// Saving needs the flag and a non-empty filename; a null filename with the
					// flag set still sets this true, and savePlaylist then reports ERROR_SAVING.
					if (("".equals(filename)) || (!intent.getBooleanExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
						saveAfterExpanding = false;
					} else {
						saveAfterExpanding = true;
					}
					
					if (cancelled) {
						expandedPlaylist = null;
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						// The early cancel reports here; the later check skips a second broadcast
						// because status is already CANCELLED_EXPANDING.
						broadcastError(null, playlistToExpand.id);
					} else if (playlistToExpand == null) {
						expandedPlaylist = null;
					} else {
						Resources res = getResources();
						if (res == null) {
							expandedPlaylist = null;
						} else {			
							// The expander is built with id and title; the remaining metadata is
							// copied onto it below.
							playlistExpander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
							
							// Did we get a class???
							if (playlistExpander != null) {
								String[] playlistUrls = res.getStringArray(filesResId);
								String[] playlistTitles = res.getStringArray(titlesResId);
								String[] playlistDescriptions = res.getStringArray(descriptionsResId);
								String[] playlistTrackTypes = res.getStringArray(trackTypesResId);
								
								Playlist.PlaylistExpander expander = playlistExpander;
								expander.description = playlistToExpand.description;
								expander.image = playlistToExpand.image;
								expander.author = playlistToExpand.author;
								expander.link = playlistToExpand.link;
								// The four resource arrays are passed to expand together, and
								// build produces the playlist that replaces the current one.
								expandedPlaylist = expander.expand(playlistUrls, playlistTitles, playlistDescriptions, playlistTrackTypes).build();
							} else {
								expandedPlaylist = null;
							}
						}
					}
					
					// Catches a cancel that arrived while expanding, after the early check had
					// passed.
					if (cancelled || ((playlistExpander != null) && (playlistExpander.isCancelled()))) {
						if (status != PlaylistStatus.CANCELLED_EXPANDING) {
							updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, playlistIdExpanded);
						}
					} else if (expandedPlaylist != null) {
						updateStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							
							Intent successIntent = new Intent();
							successIntent.setAction("com.mivorio.dev628627.app696305.Radio194180.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							successIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							currentPlaylist = expandedPlaylist;
							
							successIntent.putExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							sendBroadcast(successIntent);						
						}
						if (saveAfterExpanding) {
							// Runs after the EXPANDED broadcast, so status moves on to SAVING and
							// then SAVED or ERROR_SAVING.
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistIdExpanded);
					}
				}
				
			} else if ("com.mivorio.dev628627.app696305.Radio194180.PlaylistManager.action.SAVE".equals(action)) {
				
				updateStatus(PlaylistStatus.SAVING);
				// A null current playlist or a missing filename makes savePlaylist end in
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.FILENAME"));
			} else if ("com.mivorio.dev628627.app696305.Radio194180.PlaylistManager.action.CANCEL".equals(action)) {
			}
		}
	}
}
