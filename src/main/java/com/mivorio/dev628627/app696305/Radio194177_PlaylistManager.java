/*
 * Runs playlist work off the main thread as an IntentService: LOAD reads a playlist file and
 * checks its age, EXPAND rebuilds the current playlist from four string-array resources, and SAVE
 * writes the current playlist to a file. Each intent is handled in turn in onHandleIntent, which
 * reports its outcome as a broadcast. The handled playlist is kept in a static field, so it is
 * shared with other callers in the process and between service instances. Every status change is
 * written to SharedPreferences by setStatus, so other components can poll it through the static
 * readStatus helpers. CANCEL is acted on in onStartCommand, before it is queued, by setting
 * volatile flags that the worker thread checks.
 */
package com.mivorio.dev628627.app696305;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio194177_PlaylistManager extends IntentService {
	/**
	 * Set only after a successful load or expand, and read by EXPAND and SAVE; it stays null until
	 * one of those succeeds.
	 */
	private static Playlist currentPlaylist;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Returns UNKNOWN when nothing is stored. Values come from setStatus via name(), so they map
	 * back with valueOf; any other stored string would make valueOf throw
	 * IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(
				"com.mivorio.dev628627.app696305.Radio194177.PlaylistManager", MODE_PRIVATE);
		if(settings != null && settings.contains("STATUS")) {
			status =
				PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name())); 
		}
		return status;
	}
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING ;
	}
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	/**
	 * Held in fields, not locals, so onStartCommand and onDestroy, which run on the main thread,
	 * can cancel the job the worker thread is running.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile boolean cancelled;
    public Radio194177_PlaylistManager() {
        super("Radio194177_PlaylistManager");
    }
    @Override public void onCreate() {
    	super.onCreate();
    }
    @Override public void onDestroy() {
		// A loader still running while the status is SAVING is left alone, so a save that is under
		// way is not marked cancelled.
		if(status != PlaylistStatus.SAVING) {
			//Cancel loading (unless saving)
			if(playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
				playlistLoader.state = Playlist.PlaylistLoader.FileLoadState.CANCELLED;
			}
		}
		if(playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
    }
    @Override protected void onHandleIntent(Intent intent) {
    	if(intent == null) {
    		return;
    	}
        final String action = intent.getAction();
        if ("com.mivorio.dev628627.app696305.Radio194177.PlaylistManager.action.LOAD".equals(action)) {
        	setStatus(PlaylistStatus.LOADING);
        	final String fileName = intent.getStringExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.FILENAME");
        	// A missing extra gives a maximum age of 86400000 ms, which is 24 hours.
        	final long maxAgeMillis = intent.getLongExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000);
        	if(fileName != null && ! "".equals(fileName)) {
            	final Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
            	//Report the result only if neither this service nor the loader or expander was cancelled
            	if(! cancelled &&
            			(playlistLoader == null || ! playlistLoader.isCancelled()) &&
            			(playlistExpander == null || ! playlistExpander.isCancelled())
            	  ) {
	            	// A null result with nothing cancelled means STALE, NOT_FOUND or
	            	// ERROR_LOADING, and that status goes out with the broadcast.
	            	if(playlist == null) {
	            		final Intent notLoadedIntent = new Intent();
		        		notLoadedIntent.setAction("com.mivorio.dev628627.app696305.Radio194177.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		        		notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		        		notLoadedIntent.putExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.STATUS", this.status.name());
		        		notLoadedIntent.putExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.FILENAME", fileName);
		        		sendBroadcast(notLoadedIntent);	            		
	            	} else { //Playlist not null
	            		if(playlist != null) {
	            			final Intent loadedIntent = new Intent();
	            			loadedIntent.setAction("com.mivorio.dev628627.app696305.Radio194177.PlaylistManager.broadcast.PLAYLIST_LOADED");
	            			loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	            			// The playlist is stored before the broadcast is sent, so a receiver
	            			// that calls getCurrentPlaylist gets the new one.
	            			setCurrentPlaylist(playlist);
	            			loadedIntent.putExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.FILENAME", fileName);
	            			sendBroadcast(loadedIntent);
	            		}
	            	}
            	} else {  //cancelled
            		setStatus(PlaylistStatus.CANCELLED_LOADING);
            		broadcastError(fileName, null);
            	}
        	} else { //filename = "" or null
        		setStatus(PlaylistStatus.ERROR_LOADING);
        		broadcastError(fileName, null);
        	}
        } else if ("com.mivorio.dev628627.app696305.Radio194177.PlaylistManager.action.EXPAND".equals(action)) {
        	setStatus(PlaylistStatus.EXPANDING);
        	final Playlist origPlaylist = getCurrentPlaylist();
        	if(origPlaylist != null) {
	        	Playlist finalPlaylist = null;
	        	final String playlistId = origPlaylist.id;
	        	// A missing resource id gives 0, which getStringArray cannot resolve, so it throws
	        	// Resources.NotFoundException.
	        	final int fileNamesResId = intent.getIntExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.FILES_RES_ID", 0);
	        	final int titlesResId = intent.getIntExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.TITLES_RES_ID", 0);
	        	final int descriptionsResId = intent.getIntExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
	        	final int trackTypesResId = intent.getIntExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
	        	final String fileName = intent.getStringExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.FILENAME");
	        	// Only an empty name turns saving off. A null name gets through, and savePlaylist
	        	// then rejects it with ERROR_SAVING and an error broadcast.
	        	final boolean saveAfterExpanding = ! "".equals(fileName) && intent.getBooleanExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
	        	// A CANCEL that came in before this point ends the job before any resources are
	        	// read.
	        	if(cancelled) {
	        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        		broadcastError(null, origPlaylist.id);
	        		return;
	        	} else if(origPlaylist != null) {
	        		final Resources resources = getResources();
	        		if(resources != null) {
	                	// The expander is assigned before the arrays are read, so a CANCEL that
	                	// arrives while it runs can reach it.
	                	playlistExpander = new Playlist.PlaylistExpander(origPlaylist.id, origPlaylist.title);
	                	if(playlistExpander != null) {
	                    	final String[] fileNames = resources.getStringArray(fileNamesResId);
	                    	final String[] titles = resources.getStringArray(titlesResId);
	                    	final String[] descriptions = resources.getStringArray(descriptionsResId);
	                    	final String[] trackTypes = resources.getStringArray(trackTypesResId);
	                    	// The expander keeps the current playlist's description, author, image
	                    	// and link, then expand receives the arrays read from resources.
	                    	playlistExpander.description = origPlaylist.description;
	                    	playlistExpander.author = origPlaylist.author;
	                    	playlistExpander.image = origPlaylist.image;
	                    	playlistExpander.link = origPlaylist.link;
	                    	finalPlaylist = playlistExpander.expand(fileNames, titles, descriptions, trackTypes).build();
	                	}
	        		}
	        	}
	        	//Broadcast result (or lack of same)
	        	if(playlistExpander != null && playlistExpander.isCancelled()) {
	            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            	broadcastError(null, playlistId);
	        	} else {
	        		if(finalPlaylist != null) {
		            	setStatus(PlaylistStatus.EXPANDED);
		    			if(finalPlaylist != null) {
		        			final Intent expandedIntent = new Intent();
		        			expandedIntent.setAction("com.mivorio.dev628627.app696305.Radio194177.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		        			expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		        			// As with LOAD, the current playlist is replaced before
		        			// PLAYLIST_EXPANDED is sent.
		        			setCurrentPlaylist(finalPlaylist);
		        			expandedIntent.putExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.PLAYLIST_ID", finalPlaylist.id);
		        			sendBroadcast(expandedIntent);
		            	}
		    			if(saveAfterExpanding) {
		    				// Saving runs on the same worker thread, so the status goes from
		    				// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
		    				savePlaylist(finalPlaylist, fileName);
		    			}
	        		} else {
	            		setStatus(PlaylistStatus.ERROR_EXPANDING);
	            		broadcastError(null, playlistId);
	        		}
	        	}
        	} else { //no playlist to expand
        		setStatus(PlaylistStatus.ERROR_EXPANDING);
        		broadcastError(null, null);
        	}
        } else if("com.mivorio.dev628627.app696305.Radio194177.PlaylistManager.action.SAVE".equals(action)) {
        	setStatus(PlaylistStatus.SAVING);
        	final String fileName = intent.getStringExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.FILENAME");
        	final Playlist playlist = getCurrentPlaylist();
        	// Failure for a null playlist or an empty name is handled inside savePlaylist.
        	savePlaylist(playlist, fileName);
        } else if("com.mivorio.dev628627.app696305.Radio194177.PlaylistManager.action.CANCEL".equals(action)) {
        	//Cancelling is handled in onStartCommand
        }
    }
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This method runs on the main thread as soon as the intent arrives, so a cancel can reach
		// work that is running. A queued intent would wait behind it.
		if(intent != null && "com.mivorio.dev628627.app696305.Radio194177.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
    		// Once set, the flag stays true for this service instance, and any later LOAD or
    		// EXPAND it handles reports cancellation.
    		cancelled = true;
    		if(playlistLoader != null) {
    			playlistLoader.state = Playlist.PlaylistLoader.FileLoadState.CANCELLED;
    		}
    		if(playlistExpander != null) {
    			playlistExpander.cancel();
    		}
    		stopSelf();
		}
		// CANCEL is still passed on and queued, and onHandleIntent then ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if(playlistLoader != null) {
	    	try {	
	    		// The time is taken before loading, so the loading time does not add to the age.
	    		final long now = System.currentTimeMillis();
				playlistLoader.load(this, fileName);
				if(playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
					//Nothing to build when cancelled or stopped
					if(playlistLoader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
		    		//Check time is ok.
					final long playlistAgeMs = now - playlistLoader.timestamp; 
					// A maxAgeMillis of zero or less turns the age check off. Example: now is
					// 1,000,000 and the timestamp is 900,000, so the age is 100,000 ms, which is
					// within 86,400,000 and FRESH. A timestamp after now gives a negative age,
					// which is STALE.
					if(maxAgeMillis > 0 && (playlistAgeMs < 0 || playlistAgeMs > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
			    		// The playlist is built only after the age check passes, so a stale file
			    		// is never read in full.
			    		playlist = playlistLoader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
	    		setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	private void savePlaylist(Playlist playlist, String fileName) {
    	if(playlist != null && fileName != null && ! "".equals(fileName)) {
    		setStatus(PlaylistStatus.SAVING);
    		// A new loader is built around the playlist to write it, and it replaces the field, so
    		// a CANCEL now flags the save.
    		playlistLoader = new Playlist.PlaylistLoader(playlist);
    		if(playlistLoader == null) {
    			return;
    		}
    		try {
    			playlistLoader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
	    		final Intent savedIntent = new Intent();
    			savedIntent.setAction("com.mivorio.dev628627.app696305.Radio194177.PlaylistManager.broadcast.PLAYLIST_SAVED");
    			savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
    			savedIntent.putExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.FILENAME", fileName);
    			sendBroadcast(savedIntent);
    			// Returning here skips the error code below, which is reached by invalid arguments
    			// and by IOException.
    			return;
			} catch (IOException e) {
				e.printStackTrace();
			}
    	}
    	//If got this far, didn't save
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}
	private void setStatus(PlaylistStatus status) {
		// The volatile field serves this service's own broadcasts, and the stored copy serves
		// readStatus callers.
		this.status = status;
		SharedPreferences settings = getSharedPreferences("com.mivorio.dev628627.app696305.Radio194177.PlaylistManager", MODE_PRIVATE);
		SharedPreferences.Editor editor;
		if(settings != null) {
			editor = settings.edit(); 
			if(editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so a readStatus that follows sees the new value on
				// this thread's return.
				editor.commit();
			}
		}
	}
	private void broadcastError(final String fileName, final String playlistId) {
		final Intent errorIntent = new Intent();
		errorIntent.setAction("com.mivorio.dev628627.app696305.Radio194177.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is sent every time, so receivers can tell which failure occurred. The file
		// name and playlist id are added only when they are given.
		errorIntent.putExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.STATUS", this.status.name());
		if(fileName != null) {
			errorIntent.putExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.FILENAME", fileName);
		}
		if(playlistId != null) {
			errorIntent.putExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(errorIntent);
	}
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
}
