/*
 * Runs playlist jobs in the background, one queued intent at a time: loading a saved playlist
 * file, expanding the current playlist from four string-array resources, and saving it to a file.
 * Each job records its progress in a PlaylistStatus, stores that status in shared preferences, and
 * reports the result as a broadcast carrying the file name, the playlist id or the status name.
 * The loaded or expanded playlist is kept in a static field that later expand and save jobs read
 * and that other classes reach through the static getter and setter. A cancel intent is caught in
 * onStartCommand before it is queued, so it can stop a job that is already running.
 */
package com.mivorio.dev628627.app696305;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.mivorio.dev628627.app696305.Playlist.PlaylistExpander;
import com.mivorio.dev628627.app696305.Playlist.PlaylistLoader;
import com.mivorio.dev628627.app696305.Playlist.PlaylistLoader.FileLoadState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio194171_PlaylistManager extends IntentService {

	private static final String PREFS_NAME = "com.mivorio.dev628627.app696305.Radio194171.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	static final String ACTION_LOAD = "com.mivorio.dev628627.app696305.Radio194171.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND = "com.mivorio.dev628627.app696305.Radio194171.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE = "com.mivorio.dev628627.app696305.Radio194171.PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL = "com.mivorio.dev628627.app696305.Radio194171.PlaylistManager.action.CANCEL";

	static final String PLAYLIST_LOADED = "com.mivorio.dev628627.app696305.Radio194171.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String PLAYLIST_NOT_LOADED = "com.mivorio.dev628627.app696305.Radio194171.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String PLAYLIST_EXPANDED = "com.mivorio.dev628627.app696305.Radio194171.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String PLAYLIST_SAVED = "com.mivorio.dev628627.app696305.Radio194171.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String PLAYLIST_ERROR = "com.mivorio.dev628627.app696305.Radio194171.PlaylistManager.broadcast.ERROR";

	static final String EXTRA_FILENAME = "com.mivorio.dev628627.app696305.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev628627.app696305.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_STATUS = "com.mivorio.dev628627.app696305.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev628627.app696305.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_FILES_RES_ID = "com.mivorio.dev628627.app696305.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev628627.app696305.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev628627.app696305.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev628627.app696305.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev628627.app696305.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Written only by setStatus; onDestroy and broadcastError read it. Volatile because
	 * onStartCommand and onDestroy run on the main thread while jobs run on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Static so it outlives each service instance. A playlist loaded or expanded here stays
	 * available to later EXPAND and SAVE intents and to callers of getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * Set by a CANCEL intent and checked by running LOAD and EXPAND jobs.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;

	public Radio194171_PlaylistManager() {
		super("Radio194171_PlaylistManager");
	}

	/**
	 * Runs on the IntentService worker thread, so LOAD, EXPAND and SAVE jobs never overlap. EXPAND
	 * and SAVE work on whatever currentPlaylist holds, so a LOAD or setCurrentPlaylist has to come
	 * first.
	 */
	@Override
    protected void onHandleIntent(Intent i) {
		if (i == null) return;

		String action = i.getAction();
		if (ACTION_LOAD.equals(action)) {
			
			setStatus(PlaylistStatus.LOADING);
			
			final String fileName = i.getStringExtra(EXTRA_FILENAME);
			// The default is one day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
			final long oldestSecs = i.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
			
			if (fileName == null || "".equals(fileName)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null);
				return;
			}
			
			final Playlist result = loadPlaylistFile(fileName, oldestSecs);
			
			// Checked after the load returns, so a cancel that arrived during loading wins even
			// when a playlist was read.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(fileName, null);
			}
			else if (result != null) {
				if (result != null) {
					Intent success = new Intent();
					success.setAction(PLAYLIST_LOADED);
					success.addCategory(Intent.CATEGORY_DEFAULT);
					
					currentPlaylist = result;
					success.putExtra(EXTRA_FILENAME, fileName);
					sendBroadcast(success);
				}
			}
			else {
				Intent failure = new Intent();
				failure.setAction(PLAYLIST_NOT_LOADED);
				failure.addCategory(Intent.CATEGORY_DEFAULT);
				
				// Carries the reason set inside loadPlaylistFile, such as NOT_FOUND, STALE or
				// ERROR_LOADING.
				failure.putExtra(EXTRA_STATUS, status.name());
				failure.putExtra(EXTRA_FILENAME, fileName);
				sendBroadcast(failure);
			}
		}
		else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			
			// Read once into a local so the whole job uses one playlist even if the static field
			// changes.
			final Playlist current = currentPlaylist;
			
			Playlist result = null;
			String filename = null;
			String playlistId = null;
			
			if (current != null) {
				playlistId = current.id;
				
				// Each of the four array ids must be supplied, because getStringArray is called
				// with every one of them.
				final int filesResId = i.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = i.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = i.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = i.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				filename = i.getStringExtra(EXTRA_FILENAME);
				// An empty file name turns off the save. A null name still passes this test, and
				// savePlaylist then reports ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(filename)
						&& i.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, current.id);
					return;
				}
				else if (current != null) {
					
					final Resources res = getResources();
					if (res != null) {
						
						// Kept in the field so that onStartCommand and onDestroy can cancel it
						// while expand runs.
						expander = new Playlist.PlaylistExpander(current.id, current.title);
						
						if (expander != null) {
							final String[] files = res.getStringArray(filesResId);
							final String[] titles = res.getStringArray(titlesResId);
							final String[] descriptions = res.getStringArray(descriptionsResId);
							final String[] trackTypes = res.getStringArray(trackTypesResId);
							
							final PlaylistExpander currentExpander = expander;
							// Copies the source playlist's metadata, so the expanded playlist
							// keeps it along with the current id and title.
							currentExpander.author = current.author;
							currentExpander.image = current.image;
							currentExpander.description = current.description;
							currentExpander.link = current.link;
							result = currentExpander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, current.id);
				}
				else if (result != null) {
					setStatus(PlaylistStatus.EXPANDED);
					
					if (result != null) {
						Intent success = new Intent();
						success.setAction(PLAYLIST_EXPANDED);
						success.addCategory(Intent.CATEGORY_DEFAULT);
						
						// The expanded playlist replaces the loaded one before the broadcast, so
						// receivers that call getCurrentPlaylist get the new one.
						currentPlaylist = result;
						success.putExtra(EXTRA_PLAYLIST_ID, result.id);
						sendBroadcast(success);
					}
			
					// The save happens only after the success broadcast, so receivers see
					// PLAYLIST_EXPANDED and then PLAYLIST_SAVED or an error.
					if (saveAfterExpanding) {
						savePlaylist(result, filename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		}
		else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			
			final Playlist current = currentPlaylist;
			final String filename = i.getStringExtra(EXTRA_FILENAME);
			
			savePlaylist(current, filename);
		}
		else if (ACTION_CANCEL.equals(action)) {
			// handled in onStartCommand
		}
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	/**
	 * A save in progress is not interrupted: the loader is cancelled only when the status is not
	 * SAVING, while a pending or running expander is always cancelled.
	 */
	@Override
	public void onDestroy() {

		// Cancel the file loader unless we're saving
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = FileLoadState.CANCELLED;
			}
		}
		
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so a cancel reaches the loader and
	 * expander while onHandleIntent is still busy. The cancel intent is still passed to super and
	 * queued, and onHandleIntent then ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				
				// Cancel loading or expanding
				if (loader != null) {
					loader.state = FileLoadState.CANCELLED;
				}
				
				if (expander != null) {
					expander.cancel();
				}
				
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Stores the new loader in the field so it can be cancelled from outside. It returns a
	 * playlist only when the load succeeds, is not cancelled and is fresh enough; otherwise it
	 * returns null, and the status explains why.
	 */
	private Playlist loadPlaylistFile(String filename, long oldestSecs) {
		Playlist result = null;
		
		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so the file's age is measured from when the
				// request started.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Ensure the file is relatively fresh
					final long age = now - loader.timestamp;
					// A limit of zero or less accepts any age. A negative age, meaning the
					// timestamp lies after now, counts as stale. With the default limit, a file
					// written two hours earlier has an age of 7,200,000, which is within
					// 86,400,000, so it is read and marked FRESH.
					if (oldestSecs <= 0 || (age >= 0 && age <= oldestSecs)) {
						result = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return result;
	}
	
	/**
	 * Used both by SAVE intents and after an expand. It sends PLAYLIST_SAVED on success, or sets
	 * ERROR_SAVING and sends an error broadcast when the playlist or file name is missing or when
	 * writing throws an IOException.
	 */
	private void savePlaylist(Playlist current, String filename) {
		if (current == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			// Replacing the loader field makes onDestroy see this save loader, and onDestroy
			// leaves it alone while the status is SAVING.
			loader = new PlaylistLoader(current);
			
			if (loader == null) return;
			
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
				Intent success = new Intent();
				success.setAction(PLAYLIST_SAVED);
				success.addCategory(Intent.CATEGORY_DEFAULT);
				success.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(success);
			
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
			
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Uses commit rather than apply, so the status is written before the broadcast that usually
	 * follows. Other components reading readStatus then see the same state as the broadcast.
	 */
	private void setStatus(PlaylistStatus s) {
		status = s;
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor prefsEditor = settings.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(PREF_STATUS, s.name());
				prefsEditor.commit();
			}
		}
	}
	
	/**
	 * The status extra is the one most recently set, so callers set the error status before
	 * calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent e = new Intent();
		e.setAction(PLAYLIST_ERROR);
		e.addCategory(Intent.CATEGORY_DEFAULT);
		
		e.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			e.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			e.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(e);
	}
	
	/**
	 * Returns UNKNOWN when nothing has been stored yet. The stored name must match a
	 * PlaylistStatus constant, because valueOf is applied to it.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus s = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null && settings.contains(PREF_STATUS)) {
			s = PlaylistStatus.valueOf(settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return s;
	}
	
	final static boolean isExpanding(ContextWrapper c) {
		return readStatus(c) == PlaylistStatus.EXPANDING;
	}
	
	final static boolean isLoadingOrExpanding(ContextWrapper c) {
		PlaylistStatus s = readStatus(c);
		return (s == PlaylistStatus.LOADING) || (s == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Callers that need to know whether a save may still follow use this, since an expand can end
	 * with a save.
	 */
	final static boolean isSavingOrExpanding(ContextWrapper c) {
		PlaylistStatus s = readStatus(c);
		return (s == PlaylistStatus.SAVING) || (s == PlaylistStatus.EXPANDING);
	}
	
	final static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Lets another class supply the playlist that later EXPAND and SAVE intents will use.
	 */
	final static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}
}
