/*
 * An IntentService that loads, expands and saves playlists on its worker thread, one queued intent
 * at a time, and reports each outcome as a broadcast. The playlist being worked on is held in a
 * static field shared by all three actions: a load sets it, an expand needs it and replaces it,
 * and a save writes it out. Each status change is also written to SharedPreferences, so other
 * components can query progress through the static helpers without a reference to the service.
 * Cancellation is handled in onStartCommand on the main thread, so it can reach a loader or
 * expander that is still running.
 */
package com.mivorio.dev628627.app696305;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio194176_PlaylistManager extends IntentService {

	/**
	 * SharedPreferences file whose STATUS key holds the name of a PlaylistStatus constant.
	 */
	private static final String PREFERENCES_PLAYLIST_MANAGER = "com.mivorio.dev628627.app696305.Radio194176.PlaylistManager";
	private static final String STATUS = "STATUS";
	
	/**
	 * ACTION_CANCEL is acted on in onStartCommand. onHandleIntent only handles the other three
	 * actions.
	 */
	private static final String ACTION_LOAD = "com.mivorio.dev628627.app696305.Radio194176.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev628627.app696305.Radio194176.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev628627.app696305.Radio194176.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL= "com.mivorio.dev628627.app696305.Radio194176.PlaylistManager.action.CANCEL";

	private static final String EXTRA_FILENAME = "com.mivorio.dev628627.app696305.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev628627.app696305.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev628627.app696305.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev628627.app696305.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev628627.app696305.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev628627.app696305.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev628627.app696305.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.mivorio.dev628627.app696305.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev628627.app696305.PlaylistManager.extra.PLAYLIST_ID";
	
	/**
	 * Every broadcast sent here carries CATEGORY_DEFAULT.
	 */
	private static final String PLAYLIST_NOT_LOADED_BROADCAST_ACTION = "com.mivorio.dev628627.app696305.Radio194176.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_LOADED_BROADCAST_ACTION = "com.mivorio.dev628627.app696305.Radio194176.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_SAVED_BROADCAST_ACTION = "com.mivorio.dev628627.app696305.Radio194176.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String PLAYLIST_EXPANDED_BROADCAST_ACTION = "com.mivorio.dev628627.app696305.Radio194176.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ERROR_BROADCAST_ACTION = "com.mivorio.dev628627.app696305.Radio194176.PlaylistManager.broadcast.ERROR";

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread, while onHandleIntent
	 * assigns these fields on the worker thread.
	 */
	volatile private Playlist.PlaylistLoader playlistLoader;
	volatile private Playlist.PlaylistExpander playlistExpander;
	
	/**
	 * Set by ACTION_CANCEL. The load and expand branches check it once their work is done, or
	 * before it starts.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Static, so the playlist outlives a single service instance and can be read through
	 * getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns null whenever no usable playlist came back: not found, IO error, stale, or a
	 * cancelled or failed loader. A cancelled or failed loader leaves the status as it was,
	 * LOADING when called from onHandleIntent.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist p = null;
	    playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Sampled before loading so the age runs from the start of the load. With
				// maxAgeMillis 86,400,000 and a file stamped 30 hours earlier, age is about
				// 108,000,000, so the status becomes STALE.
				final long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					final long age = now - playlistLoader.timestamp;
					// A maxAgeMillis of zero or less turns the age check off. A negative age means
					// the timestamp is in the future, and that is also treated as stale.
					if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
						setStatus(PlaylistStatus.STALE);  // was loaded OK but is too old
					}
					else {
						p = playlistLoader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			}
			catch (FileNotFoundException e) {
				// Caught before IOException because FileNotFoundException is a subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			} 
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return p;
	}
	
	/**
	 * Returns UNKNOWN when the key is absent. A stored name that matches no constant makes valueOf
	 * throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences p = context.getSharedPreferences(PREFERENCES_PLAYLIST_MANAGER, MODE_PRIVATE);
		if ((p != null) && p.contains(STATUS)) {
			final String statusStr = p.getString(STATUS, PlaylistStatus.UNKNOWN.name());
			readStatus = PlaylistStatus.valueOf(statusStr);
		}
		return readStatus;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Radio194176_PlaylistManager.currentPlaylist = currentPlaylist;
	}
	
	// the status is also persisted so other components can query it
	private void setStatus(PlaylistStatus newStatus) {
		// commit writes synchronously, so a readStatus call made just after this sees the new
		// value.
		status = newStatus;
		SharedPreferences p = getSharedPreferences(PREFERENCES_PLAYLIST_MANAGER, MODE_PRIVATE);
		if (p != null) {
			SharedPreferences.Editor editor = p.edit();
			if (editor != null) {
				editor.putString(STATUS, newStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Sends the current status name so receivers can tell which failure happened. The filename and
	 * playlist id are added only when they are non-null.
	 */
	private void broadcastError(String bogusFilename, String playlistId) {
			final Intent broadcast = new Intent();
			broadcast.setAction(ERROR_BROADCAST_ACTION);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra(EXTRA_STATUS, status.name());
			if (bogusFilename != null)
				broadcast.putExtra(EXTRA_FILENAME, bogusFilename);
			if (playlistId != null)
				broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
			sendBroadcast(broadcast);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	public Radio194176_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Radio194176_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A loader is left alone while saving, so a save in progress is not cut short. A load or
		// expansion still pending or running is marked cancelled.
		if ((status != PlaylistStatus.SAVING) && (playlistLoader != null) && (playlistLoader.isPending() || playlistLoader.isRunning()))
			playlistLoader.state = Playlist.PlaylistLoader.FileLoadState.CANCELLED;
		if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning()))
			playlistExpander.cancel();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel takes effect even while
		// onHandleIntent is busy with an earlier intent. The cancel intent is still passed to
		// super and queued, and onHandleIntent does nothing with it.
		if (intent != null) {
	        final String action = intent.getAction();
	        if (ACTION_CANCEL.equals(action)) {
	        	cancelled = true;
	    	    if (playlistLoader != null)
	    	    	playlistLoader.state = Playlist.PlaylistLoader.FileLoadState.CANCELLED;
	    	    if (playlistExpander != null)
	    	    	playlistExpander.cancel();
	    		stopSelf();
	        }
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist expandedPlaylist = null;
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default is 1000 × 60 × 60 × 24 = 86,400,000 ms, one day. The long literal
				// keeps the product in long arithmetic.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (1000l * 60 * 60 * 24));
				// A null or empty filename skips loading and reports ERROR_LOADING.
				if ((filename != null) && !"".equals(filename)) {
					final Playlist p = loadPlaylist(filename, maxAge);
					// Cancellation is checked first, so a load that returned a playlist but was
					// cancelled is still reported as cancelled.
					if (cancelled || 
						((playlistLoader != null) && playlistLoader.isCancelled()) || 
						((playlistExpander != null) && playlistExpander.isCancelled())) {
 						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}						
					else if (p != null) { 
						if (p != null) {
							final Intent broadcast = new Intent();
							broadcast.setAction(PLAYLIST_LOADED_BROADCAST_ACTION);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast goes out, so receivers that call
							// getCurrentPlaylist see the new playlist.
							currentPlaylist = p;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcast);
						}   
					}
					else {
						// The status sent here is whatever loadPlaylist left: STALE, NOT_FOUND,
						// ERROR_LOADING, or still LOADING if the loader failed or was cancelled.
						final Intent broadcast = new Intent();
						broadcast.setAction(PLAYLIST_NOT_LOADED_BROADCAST_ACTION);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcast);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}					
			} 
			else if (ACTION_EXPAND.equals(action)) {
				// Expanding needs a playlist already stored by a load or an earlier expansion.
				// Without one it reports ERROR_EXPANDING with no playlist id.
				setStatus(PlaylistStatus.EXPANDING);
				boolean saveAfterExpanding = false;
				final Playlist p = currentPlaylist;
				if (p != null) {
					final String sourceId = p.id;
					// Each resource id defaults to 0 when its extra is absent.
					final int fileResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titleResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename also passes this test. The save then fails in savePlaylist's
					// own check and reports ERROR_SAVING.
					if (!"".equals(filename))
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// Checked before any resources are read, so a cancelled expansion does no work
					// and reports the source playlist's id.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, p.id);
						return;
					} else if (p != null) {
						final Resources res = getResources();
						if (res != null) {
							// The expander starts from the source playlist's id and title.
							playlistExpander = new Playlist.PlaylistExpander(p.id, p.title);
							if (playlistExpander != null) {
								final String[] files = res.getStringArray(fileResId);
								final String[] titles = res.getStringArray(titleResId);
								final String[] descriptions = res.getStringArray(descResId);
								final String[] trackTypeIds = res.getStringArray(trackTypeResId);
								
								// Copied so the expansion keeps the source playlist's description,
								// author, order and image.
								playlistExpander.description = p.description;
								playlistExpander.author = p.author;
								playlistExpander.order = p.order;
								playlistExpander.image = p.image;
								expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypeIds).build();
							}
						}
					}
					// Cancellation of the expander takes precedence over any playlist it produced.
					if ((playlistExpander != null) && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourceId);
					} else if (expandedPlaylist != null){
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							final Intent broadcast = new Intent();
							broadcast.setAction(PLAYLIST_EXPANDED_BROADCAST_ACTION);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the source before the broadcast, and
							// the broadcast carries the new id.
							currentPlaylist = expandedPlaylist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							sendBroadcast(broadcast);
						}
						// Saving runs after the EXPANDED broadcast, so the persisted status then
						// moves on to SAVING and then SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
							savePlaylist(expandedPlaylist, filename);
					}
					else { 
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, sourceId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} 
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist is current. If there is none, the result is
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Rejects a null playlist or a null or empty filename. On success it sets SAVED, broadcasts
	 * and returns. Every other path falls through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Stored in the field while the status is SAVING, so onDestroy leaves this loader
			// running.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null)
				return;
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				final Intent broadcast = new Intent();
				broadcast.setAction(PLAYLIST_SAVED_BROADCAST_ACTION);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(broadcast);
				return;
			} 
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

}
