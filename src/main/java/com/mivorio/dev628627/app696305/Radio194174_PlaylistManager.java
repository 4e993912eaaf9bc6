/*
 * Runs playlist loading, expanding and saving as queued background work and reports each outcome
 * by broadcast. onHandleIntent takes one action intent at a time. A load decodes a file into a
 * Playlist only if the file's timestamp is within a maximum age. An expand builds a new Playlist
 * from the current one plus four string-array resources, and a save writes the current playlist to
 * a named file. Results go into the static currentPlaylist, and every status change is also
 * persisted to shared preferences so other components can poll progress statically, while a cancel
 * intent is acted on early in onStartCommand.
 */
package com.mivorio.dev628627.app696305;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio194174_PlaylistManager extends IntentService
{
	/**
	 * Static, so it outlives each service instance; it is replaced only after a successful load or
	 * expand and is the input to expand and save.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * These fields are volatile because the worker thread writes them in onHandleIntent while
	 * onStartCommand and onDestroy read or change them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
    /**
     * In-memory copy of the last status passed to setStatus; broadcastError reads it to fill
     * EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * The status is persisted under this preferences file and key so the static query methods work
     * from any context.
     */
    static final String PREFS_NAME = "com.mivorio.dev628627.app696305.Radio194174.PlaylistManager";
    static final String PREF_STATUS = "STATUS";
    
    static final String BROADCAST_ERROR = "com.mivorio.dev628627.app696305.Radio194174.PlaylistManager.broadcast.ERROR";
	static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev628627.app696305.Radio194174.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev628627.app696305.Radio194174.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev628627.app696305.Radio194174.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev628627.app696305.Radio194174.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	
	/**
	 * Extras carried by both request intents and result broadcasts.
	 */
	static final String EXTRA_STATUS = "com.mivorio.dev628627.app696305.PlaylistManager.extra.STATUS";
	static final String EXTRA_FILENAME = "com.mivorio.dev628627.app696305.PlaylistManager.extra.FILENAME";
	static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev628627.app696305.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev628627.app696305.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev628627.app696305.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_FILES_RESOURCE_ID = "com.mivorio.dev628627.app696305.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RESOURCE_ID = "com.mivorio.dev628627.app696305.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RESOURCE_ID = "com.mivorio.dev628627.app696305.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RESOURCE_ID = "com.mivorio.dev628627.app696305.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	/**
	 * Actions dispatched in onHandleIntent; the cancel action is acted on in onStartCommand
	 * instead.
	 */
	private static final String ACTION_LOAD = "com.mivorio.dev628627.app696305.Radio194174.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev628627.app696305.Radio194174.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev628627.app696305.Radio194174.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev628627.app696305.Radio194174.PlaylistManager.action.CANCEL";

    public Radio194174_PlaylistManager()
    {
    	// IntentService uses this name for its single worker thread.
    	super("Radio194174_PlaylistManager");
    }
    
    static Playlist getCurrentPlaylist()
    {
    	return currentPlaylist;
    }
    
    /**
     * Returns null for every outcome except a fresh, decoded file, leaving the reason in status.
     * For example, with maxAgeMillis 86400000 and a file 3600000 ms old the result is FRESH, while
     * at 90000000 ms old it is STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
    	Playlist result = null;
    	
    	loader = new Playlist.PlaylistLoader();
    	if (loader != null)
		{
			try
			{
				// The start time is taken before loading so the age is measured from when the
				// request began.
				long start = System.currentTimeMillis();
				// Must call load to load the playlist...
				loader.load(this, filename);
				
				// ... before calling readPlaylist to decode it...
				if (loader.isCancelled() || loader.hasFailed())
				{
					// Loading did not complete
					if (loader.hasFailed())
					{
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
				else
				{
					long age = start - loader.timestamp;
					// A maxAgeMillis of zero or less disables the age check; a negative age,
					// meaning a timestamp later than start, counts as stale whenever the check is
					// on.
					if ((maxAgeMillis <= 0) || ((age >= 0) && (age <= maxAgeMillis)))
					{
						// Only a fresh file is decoded. A failed load returns null and sets
						// ERROR_LOADING; a cancelled one leaves the status to the caller.
						result = loader.readPlaylist(this);
						
						setStatus(PlaylistStatus.FRESH);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				// This catch must stay ahead of the IOException catch, since FileNotFoundException
				// is a subclass and would otherwise never reach here.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
    	
    	return result;
    }
    
    /**
     * Returns UNKNOWN when no status has ever been stored.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
    	PlaylistStatus result = PlaylistStatus.UNKNOWN;
        
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if ((prefs != null) && (prefs.contains(PREF_STATUS)))
        {
        	result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
    	
    	return result;
    }
    
    static void setCurrentPlaylist(Playlist value)
    {
    	currentPlaylist = value;
    }
    
    private void savePlaylist(Playlist playlist, String filename)
    {
    	// A null or empty filename, or a null playlist, falls through to the error reporting at
    	// the end.
    	if ((playlist != null) && (filename != null) && (!"".equals(filename)))
    	{
    		// SAVING makes isSavingOrExpanding true and stops onDestroy from cancelling the loader
    		// mid-save.
    		setStatus(PlaylistStatus.SAVING);

    		// Replacing the loader field makes a cancel in onStartCommand target this save.
    		loader = new Playlist.PlaylistLoader(playlist);
	    	if (loader == null)
			{
	    		return;
			}
	    	
			try
			{
				loader.save(this, filename);
				
		        setStatus(PlaylistStatus.SAVED);

				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(broadcastIntent);
				
				// Returning here skips the error status and broadcast below.
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
    	}
    	
        // Reached when the input check fails or save throws.
        setStatus(PlaylistStatus.ERROR_SAVING);
        
		// The filename extra is omitted when filename is null.
		broadcastError(filename, null);
    }
    
    /**
     * commit writes synchronously, so a getStatus call right after this sees the new value.
     */
    private void setStatus(PlaylistStatus value)
    {
    	status = value;
    	
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null)
        {
	        SharedPreferences.Editor editor = prefs.edit();
	        if (editor != null)
	        {
	        	editor.putString(PREF_STATUS, value.name());
	        	editor.commit();
	        }
        }
    }
    
    /**
     * EXTRA_STATUS comes from the current status, so callers set the failure status before calling
     * this.
     */
    private void broadcastError(String filename, String playlistId)
    {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null)
		{
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		
		if (playlistId != null)
		{
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		sendBroadcast(broadcastIntent);
    }
    
    static boolean isExpanding(ContextWrapper context)
    {
    	return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
    	PlaylistStatus status = getStatus(context);

    	return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context)
    {
    	PlaylistStatus status = getStatus(context);

    	return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }
    
    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    public void onDestroy()
    {
    	// A running save is left to finish, but a pending or running expander is always cancelled.
    	if (status != PlaylistStatus.SAVING)
    	{
	    	if ((loader != null) && (loader.isPending() || loader.isRunning()))
	    	{
	    		loader.state = Playlist.PlaylistLoader.FileLoadState.CANCELLED;
	    	}
    	}
    	
    	if ((expander != null) && (expander.isPending() || expander.isRunning()))
    	{
    		expander.cancel();
    	}
    	
    	super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent)
    {
    	if (intent != null)
    	{
	        final String action = intent.getAction();
	        if (ACTION_LOAD.equals(action))
	        {
	            // LOADING is persisted first, so isLoadingOrExpanding reports true for the whole
	            // load.
	            setStatus(PlaylistStatus.LOADING);

        		String filename = intent.getStringExtra(EXTRA_FILENAME);
        		// Defaults to one day
            	long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
        		
            	Playlist result = null;
        		if ((filename != null) && (!"".equals(filename)))
        		{
	        		result = loadPlaylist(filename, maxAgeMillis);
		        	// Cancellation by flag, loader or expander wins over any result and is
		        	// reported as CANCELLED_LOADING.
		        	if ((!cancelled) && ((loader == null) || (!loader.isCancelled())) && ((expander == null) || (!expander.isCancelled())))
		        	{
		        		if (result != null)
		        		{
				            if (result != null)
				            {
				            	Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				            	currentPlaylist = result;
				            	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(broadcastIntent);
				            }
		        		}
		        		else
		        		{
				        	Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the reason set by loadPlaylist: STALE, NOT_FOUND or
							// ERROR_LOADING.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcastIntent);
		        		}
		        	}
		        	else
		        	{
		        		setStatus(PlaylistStatus.CANCELLED_LOADING);
		        		broadcastError(filename, null);
		        	}
        		}
        		else
        		{
        			// A missing filename is reported as a load error without touching the loader.
        			setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
        		}
	        }
	        else if (ACTION_EXPAND.equals(action))
	        {
	            setStatus(PlaylistStatus.EXPANDING);

	            Playlist result = null;
	            
	            String playlistId = null;
	            
	            // The static field is copied once, so a later setCurrentPlaylist call cannot
	            // change the source mid-expand.
	            Playlist source = currentPlaylist;
	            if (source != null)
	            {
	            	playlistId = source.id;
	            	
                	int haystackIds;
                	int haystackTitles;
                	int haystackDescriptions;
                	int haystackTrackTypes;
                	String filename;
                	boolean saveAfterExpanding;
                	
                	// Each resource id defaults to 0 when its extra is absent.
                	haystackIds = intent.getIntExtra(EXTRA_FILES_RESOURCE_ID, 0);
                	haystackTitles = intent.getIntExtra(EXTRA_TITLES_RESOURCE_ID, 0);
                	haystackDescriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESOURCE_ID, 0);
                	haystackTrackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RESOURCE_ID, 0);
                	filename = intent.getStringExtra(EXTRA_FILENAME);
                	// The save only happens with a non-empty filename and the flag set. A null
                	// filename still passes the first test, and savePlaylist then reports
                	// ERROR_SAVING.
                	saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	            	
		        	// The flag is checked only once here; a cancel arriving later is seen through
		        	// expander.isCancelled below.
		        	if (cancelled)
		        	{
		        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		        		broadcastError(null, source.id);
		        		return;
		        	}
		        	else if (source != null)
		        	{
		        		Resources resources = getResources();
		        		if (resources != null)
		        		{
			        		// The expander starts from the source's id and title plus the metadata
			        		// copied next, and expand(...).build() yields the new playlist.
			        		expander = new Playlist.PlaylistExpander(source.id, source.title);
			        		
			        		if (expander != null)
			        		{
			        			String[] files = resources.getStringArray(haystackIds);
			        			String[] titles = resources.getStringArray(haystackTitles);
			        			String[] descriptions = resources.getStringArray(haystackDescriptions);
			        			String[] trackTypes = resources.getStringArray(haystackTrackTypes);
			        			expander.description = source.description;
			        			expander.link = source.link;
			        			expander.author = source.author;
			        			expander.image = source.image;
			        			result = expander.expand(files, titles, descriptions, trackTypes).build();
			        		}
		        		}
		        	}
		        	// If resources were null, no expander was made and result stays null, so the
		        	// outcome is ERROR_EXPANDING.
		        	if (((expander == null) || (!expander.isCancelled())))
		        	{
		        		if (result != null)
				        {
		        			setStatus(PlaylistStatus.EXPANDED);

				        	if (result != null)
				        	{
				        		Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				            	currentPlaylist = result;
				            	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
								sendBroadcast(broadcastIntent);
				            }
				        	
				        	// The save runs after currentPlaylist is updated and the broadcast
				        	// sent, and its own statuses then overwrite EXPANDED.
				        	if (saveAfterExpanding)
				        	{
				        		savePlaylist(result, filename);
				        	}
		        		}
		        		else
		        		{
		        			setStatus(PlaylistStatus.ERROR_EXPANDING);
		        			broadcastError(null, playlistId);
		        		}
		        	}
		        	else
		        	{
		        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		        		broadcastError(null, playlistId);
		        	}
	            }
	            else
	            {
        			// With no current playlist there is nothing to expand, so neither a filename
        			// nor an id is broadcast.
        			setStatus(PlaylistStatus.ERROR_EXPANDING);
        			broadcastError(null, null);
	            }
	        }
	        else if (ACTION_SAVE.equals(action))
	        {
	            // With no current playlist, savePlaylist reports ERROR_SAVING.
	            setStatus(PlaylistStatus.SAVING);

	            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
	        }
	        else if (ACTION_CANCEL.equals(action))
    		{
    			// Handled in onStartCommand
    		}
    	}
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
        // a load or expand already running in onHandleIntent. super still queues the cancel
        // intent, and onHandleIntent then does nothing with it.
        if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction())))
		{
        	// The flag is never cleared on this instance, so later loads and expands that this
        	// instance handles also report cancellation.
        	cancelled = true;

        	if (loader != null)
        	{
        		loader.state = Playlist.PlaylistLoader.FileLoadState.CANCELLED;
        	}
        	
        	if (expander != null)
        	{
        		expander.cancel();
        	}

        	// stopSelf asks the system to stop the service, which leads to onDestroy.
        	stopSelf();
		}
    	return super.onStartCommand(intent, flags, startId);
    }
}
