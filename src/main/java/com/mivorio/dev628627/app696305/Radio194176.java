/*
 * Runs a radio screen that lists the tracks of one playlist in a RecyclerView and drives a bound
 * AudioService through intents for play, pause, stop, previous and next. The playlist is either
 * built at once from resource arrays or loaded and expanded by Radio194176_PlaylistManager, which
 * reports back through broadcasts that swap in the new list and pass it to the service. Broadcasts
 * from the audio service update the title, time text, seek bar, blinking and play or pause
 * buttons, but only while the service holds this activity's playlist. A per-row context menu sets
 * ring sounds after the write-settings and storage permission steps, shares a track, fetches track
 * metadata in async tasks shown through two dialogs, and drives the cache service. onStart binds
 * the service and registers receivers; onStop saves state, unbinds and unregisters, so those calls
 * stay paired.
 */
package com.mivorio.dev628627.app696305;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Activity that handles the control buttons itself and receives row taps and row context-menu
 * requests from PlaylistAdapter. Its fields are touched on the main thread, except that
 * CacheStateTask reads the playlist and service references from a background thread.
 */
public class Radio194176 extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener
{
	//////////////////////////////////
	////////// Constants 
	//////////////////////////////////
	private static final int GET_TRACK_INFO_DIALOG = 3;
	private static final int SHOW_TRACK_INFO_FRAGMENT_DIALOG = 2;
	
	/**
	 * Permission request codes, also kept in pendingRequestType; onRequestPermissionsResult and
	 * requestStorageAndSetSound map code 1 to sound type 1, code 2 to type 2 and code 3 to type 4.
	 */
	private static final int STORAGE_FOR_RINGTONE_REQUEST = 1;
	private static final int STORAGE_FOR_NOTIFICATION_REQUEST = 2;
	private static final int STORAGE_FOR_ALARM_REQUEST = 3;
	/**
	 * Request code for the system write-settings screen; onActivityResult resumes the pending
	 * sound request when it sees this code.
	 */
	private static final int WRITE_SETTINGS_REQUEST = 50;
	/**
	 * Bundle key under which lastBadHtml, the URI of the last stream whose metadata could not be
	 * read, survives recreation.
	 */
	private static final String LAST_BAD_7_HTML = "LastBad7Html";
	/**
	 * 24 h × 60 min × 60 s × 1000 ms = 86,400,000; sent to the playlist manager as
	 * MAX_AGE_MILLISECS when loading a saved playlist.
	 */
	private static final long MILLISECS_PER_DAY = 86400000L;

	//////////////////////////////////
	////////// Static Fields 
	//////////////////////////////////
	private static boolean firstLaunch = true;
	/**
	 * A single helper shared by every instance; isParentReachable asks it whether the parent
	 * screen can be reached.
	 */
	private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();
	
	//////////////////////////////////
	////////// Fields 
	//////////////////////////////////
	// Views
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * Also the blink target: blinkHelper toggles its visibility while playback is paused, and each
	 * stop of the blinker forces it back to visible.
	 */
	private TextView timeCurrentView;
	private TextView trackTitleView;
	/**
	 * Looked up lazily where it is null; onStop clears it, so code that uses it must check for
	 * null or look it up again.
	 */
	private SeekBar seekBar;
	
	// Settings
	int defaultColor = -1;
	private int toolbarColor;
	/**
	 * Foreground and accent colours for the control bar, starting as ARGB 0xdfffffff until
	 * applyToolbarColors replaces them from the theme or palette swatch.
	 */
	private int toolbarThemeColor = 0xdfffffff;
	private int toolbarAccentColor = 0xdfffffff;
	/**
	 * Each flag gates both the context-menu entry and the matching action in
	 * onContextItemSelected; as initialized, only sharing is on.
	 */
	private boolean ringtoneAllowed = false, notificationAllowed = false, alarmAllowed = false, shareAllowed = true;
	private boolean shareMenuVisible = true;
	/**
	 * Mirror of the text last put in the track title, saved in the bundle and compared with the
	 * no_track string to decide when the title may be blanked.
	 */
	private String statusText;
	
	// Lists
	protected RecyclerView recyclerView;
	/**
	 * Used to restore the scroll position from preferences in setupTrackList and to read the first
	 * fully visible row in savePlaybackState.
	 */
	protected LinearLayoutManager layoutManager;
	/**
	 * Non-null only while the options menu includes the refresh item; showRefreshAction and
	 * hideRefreshAction swap its action view.
	 */
	private MenuItem refreshMenuItem;

    // Cache
    private static final String CACHE_FILE = "Radio194176_cache.dat";
	/**
	 * Cleared when the cache service disconnects so nothing is kept for a service that is gone.
	 */
	private AudioCacheStore pendingTask;
	/**
	 * Set only by cacheConnection; while it is null each cache action in the context menu falls
	 * back to starting AudioCacheService with an intent.
	 */
	private AudioCacheService cacheService;
    private CacheStateTask cacheStateTask;

	// Audio playback
	private AudioService audioService;
	/**
	 * Non-null exactly between registration in onStart and unregistration in onStop; the null
	 * check in onStart prevents registering twice.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private Playlist playlist;
	/**
	 * serviceBindPending is set before bindService so a second onStart does not bind again before
	 * the connection arrives; onStop clears both bind flags.
	 */
	private boolean serviceBound, serviceBindPending, cacheBound;
	
	// Playlist manager broadcasts
	private PlaylistManagerReceiver playlistReceiver;

	// Set sounds
	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * Toggled on every blink tick to alternate the time text between visible and invisible.
	 */
	private boolean blinkVisible;
	/**
	 * startProgressWhenReady records a refresh spinner requested before the menu item existed;
	 * needRefreshAction decides whether the menu keeps the refresh item at all.
	 */
	private boolean startProgressWhenReady, needRefreshAction;
	
	// Track info dialog
	boolean showingTrackInfo;
	/**
	 * Inflated in onCreateDialog and kept so onPrepareDialog can fill its rows and
	 * onSaveInstanceState can read its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the info dialog, saved with the bundle and re-applied by a posted scroll
	 * once the description is laid out.
	 */
	int trackInfoScrollY;
	/**
	 * The item whose metadata is being fetched; it is parcelled in the bundle so the fetch dialog
	 * can restart after recreation, and cleared when the result arrives or the fetch is cancelled.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Text shown by the info dialog, set by showTrackInfo; any null or empty field hides its
	 * heading, divider and text in onPrepareDialog.
	 */
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, 
	    trackInfoShoutcast, trackInfoDescription;

	// Track info task
	TrackInfoTask trackInfoTask;
	
	// Bad identification html
	volatile String lastBadHtml;
	
	// Data
	private boolean playlistExpandable;
	/**
	 * Sound request waiting on a permission step; -1 in both fields means none is pending, and
	 * every end of a permission flow resets both.
	 */
	private int pendingRequestType = -1;
	private int pendingRequestIndex = -1;
	/**
	 * Refreshed from PodcastPreferences on each onStart.
	 */
	private PlayerType streamType = PlayerType.STREAM;
	/**
	 * One Toast reused by showToast so that a new message replaces the old one instead of queueing
	 * behind it.
	 */
	private Toast toast = null;
	/**
	 * When true, the first track is played once as soon as the service connects or the list is set
	 * up; both places reset it.
	 */
	private boolean pendingAutoPlay;
	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean retainingConfig;
	/**
	 * Display rotation recorded in onCreate, -1 until then.
	 */
	private int displayRotation = -1;
	
	//////////////////////////////////
	////////// Subclasses 
	//////////////////////////////////
	final class CacheStateTask extends AsyncTask
    {
        /**
         * Activity whose playlist and services the task inspects; it must be set before execute,
         * because every step dereferences it.
         */
        Radio194176 owner;
        
        /**
         * Runs on the main thread after the background pass and refreshes the list only if the
         * pass reported a change and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result3)
        {
            // The background pass always returns a Boolean, so this cast holds for every completed
            // run.
            Boolean result = (Boolean) result3;
            if (!this.isCancelled() && result && owner.recyclerView != null)
            {
                // Send notifications of data changed to list
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Reconciles the cache service's per-item flags with the current settings and with what
         * the audio service is doing, item by item, and returns whether any flag changed.
         */
        @Override
        protected final Object doInBackground(Object[] args)
        {
            boolean changed;
            if (owner.playlist != null && owner.cacheService != null)
            {
                // Both settings are read once per pass, so a change made during the loop applies
                // only on the next run.
                boolean keepCached = CacheSettings.isCachingEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                
                if (owner.audioService != null)
                {
                    // Means the service holds this playlist, not that audio is sounding; when
                    // false, the empty item is used so that no row counts as current.
                    boolean isPlaying = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    
                    // Get the current item
                    AudioItem current = isPlaying ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    
                    int count = owner.playlist.size();
                    changed = false;
                    // Checking isCancelled on each step lets onStop's cancel end a long pass
                    // early; changed keeps whatever was set before the break.
                    for (int i = 0; i < count && !this.isCancelled(); i++)
                    {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameTrack(current);
                            
                            if (owner.cacheService.containsItem(uri))
                            {
                                // Clear the cached flag when caching is off or the file is gone
                                CacheItem cacheItem = owner.cacheService.getCacheItem(uri);
                                // Example: a complete item with caching off is cleared; with
                                // caching on but the file deleted it is cleared; with caching on
                                // and the file on disk it keeps its flag.
                                if (cacheItem.complete && !(keepCached && owner.isCachedFilePresent(uri)))
                                {
                                    owner.cacheService.setItemComplete(uri, false);
                                    changed = true;
                                }
                                
                            	CacheItem.CacheState state = cacheItem.state;
                                
                            	// If we are to auto-download, and this item is queued, cache the item
                               	if (autoDownload && state == CacheItem.CacheState.QUEUED)
                               	{
                               		// Only downloadable, non-live items are fetched, with the same
                               		// false flags as the plain Cache menu action, so nothing
                               		// starts playing.
                               		if (item.isDownloadable() && !item.type.isLive())
                               			owner.cacheService.download(item.uri, false, false);
                               	}
                               	else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && 
                                    !(isPlaying && isCurrent))
                                {
                                	// Only the current item may be in the "playing" state, so if another
                                	// item has it, set it to "stopped".
                                    owner.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // After the stale-state cleanup the current row takes the service's
                            // state: STREAMING or PLAYING while playing, PAUSED while paused, and
                            // nothing changes when stopped.
                            if (isPlaying && isCurrent)
                            {
                                // Update the state of the current item
                                if (owner.audioService.isPlaying())
                                {
                                    if (owner.audioService.isStreaming())
                                    {
                                        owner.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else
                                    {
                                        owner.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (owner.audioService.isPaused())
                                {
                                    owner.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a connected audio service only the cached-flag cleanup runs; playing
                    // states are left as they are.
                    int count = owner.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !this.isCancelled(); i++)
                    {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            
                            // Clear the cached flag when caching is off or the file is gone
                            if (owner.cacheService.containsItem(uri) && owner.cacheService.getCacheItem(uri).complete
                                && !(keepCached && owner.isCachedFilePresent(uri)))
                            {
                                owner.cacheService.setItemComplete(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            else
            {
                if (owner.playlist != null)
                {
                    AudioCacheService service = owner.cacheService;
                }
                // Without a playlist or a cache service there is nothing to reconcile, so the pass
                // reports no change.
                changed = false;
            }
            return new Boolean(changed);
        }
    }

	/**
	 * Mirrors the service's broadcasts into the control bar and list, but only while the service
	 * holds this activity's playlist; broadcasts about any other playlist are ignored.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (isPlayingThisPlaylist()) {
				if ("com.mivorio.dev628627.app696305.broadcast.STATE_CHANGED".equals(action)) {
					String stateName = intent.getStringExtra("com.mivorio.dev628627.app696305.extra.STATE");
					intent.getIntExtra("com.mivorio.dev628627.app696305.extra.PLAYER_TYPE", 0);

					// Enum.valueOf throws if the extra is missing or names no state, so the
					// service must always send a valid state name.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
					switch (state) {
					// Preparing shows the pause button, takes the title from the service and
					// resets the seek bar and time to zero before the track starts.
					case Preparing:
						if (audioService != null)
							setTitleText(audioService.getNowPlayingText());
						
						updateControlButtons(true);
						
						// Stop blinking and keep the time visible
						if (blinkHelper != null && timeCurrentView != null) {
							blinkHelper.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						
						if (seekBar != null)
							seekBar.setProgress(0);
						
						setTimeText("0:00");
						
						break;

					// onStop nulls seekBar, so it is looked up again here before the reset.
					case Stopped:
						
						if (seekBar == null)
						{
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						
						if (seekBar != null)
							seekBar.setProgress(0);
						
						setTimeText("0:00");
						
						updateControlButtons(false);
						
						// Stop blinking and keep the time visible
						if (blinkHelper != null && timeCurrentView != null) {
							blinkHelper.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						
						// Clear the track title unless it shows the "no track" text
						if (statusText != null && 
						    !statusText.equals(getString(R.string.no_track)))
							setTitleText("");
						
						break;

					// updatePlaybackUi also restarts the once-a-second progress updater, which the
					// seek bar depends on while playing.
					case Playing:
						updatePlaybackUi();
						
						updateControlButtons(true);
						
						// Stop blinking and keep the time visible
						if (blinkHelper != null && timeCurrentView != null) {
							blinkHelper.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						
						break;

					// Paused shows the play button and starts the blinking time text; each other
					// state stops the blinker.
					case Paused:
						updateControlButtons(false);

						// Start blinker
						if (blinkHelper != null)
							blinkHelper.start();
						
						break;

					default:
						break;
					}

					// Notify adapter in case the track needs to be highlighted
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.mivorio.dev628627.app696305.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						// The same position drives the seek bar and the formatted time, defaulting
						// to 0 when the extra is missing; without a seek bar only the time text
						// changes.
						int pos = intent.getIntExtra("com.mivorio.dev628627.app696305.extra.SEEK_POSITION", 0);
						seekBar.setProgress(pos);
						
		                setTimeText(TimeFormat.format(pos));
					} else {
						int pos = intent.getIntExtra("com.mivorio.dev628627.app696305.extra.SEEK_POSITION", 0);
						
		                setTimeText(TimeFormat.format(pos));
					}
				} else if ("com.mivorio.dev628627.app696305.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String nowPlayingText = intent.getStringExtra("com.mivorio.dev628627.app696305.extra.NOW_PLAYING_TEXT");
					
					// Example: an empty text shows the no_track string; a non-empty text while the
					// service is stopped and the title is not already no_track blanks the title
					// instead.
					if (nowPlayingText == null || nowPlayingText.length() == 0)
					{
						nowPlayingText = getString(R.string.no_track);
					}
					else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && 
							statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						nowPlayingText = "";
					}
					
					// Set the title
					setTitleText(nowPlayingText);
				} else if (!"com.mivorio.dev628627.app696305.broadcast.TRACK_CHANGED".equals(action)
						&& "com.mivorio.dev628627.app696305.broadcast.ERROR".equals(action)) {
					// Only ERROR broadcasts reach here, and only a non-null message replaces the
					// title; TRACK_CHANGED is registered but changes nothing in this receiver.
					String error = intent.getStringExtra("com.mivorio.dev628627.app696305.extra.ERROR_MESSAGE");
					if (error != null) {
						setTitleText(error);
					}
				}
			}
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver  {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.mivorio.dev628627.app696305.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev628627.app696305.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Handles the playlist manager's load, expand and error results, swapping the manager's
	 * current playlist into the activity, the adapter and, when appropriate, the service.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
            if ("com.mivorio.dev628627.app696305.Radio194176.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            	// Computed before the playlist is replaced: true when the service has no playlist
            	// or holds one the same as the old list, so the new list is then handed to the
            	// service.
            	boolean isAudioServicePlaying = (audioService == null ? false :
            		(audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist) ? 
            		true : false));
            	// Repeat is reset to OFF while the shuffle order is carried over from the current
            	// playlist or the service.
            	Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
            	Playlist.PlaylistOrder mode = getShuffleMode();
                // The manager hands its result over through a static slot rather than in the
                // intent; a null result leaves the current playlist in place.
                Playlist loadedPlaylist = Radio194176_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    
                    // Preserve the previous settings
                    playlist.repeatMode = repeatMode;
                    playlist.order = mode;
                    
                    // The service is synced before the adapter is rebuilt so the carried-over
                    // current index is already set when rows are drawn; the new list is then saved
                    // back through the manager.
                    syncServicePlaylist(playlist);
                    
                    setupTrackList();
                    savePlaylist();
                    
                    if (isAudioServicePlaying)
                    {
                    	audioService.setPlaylist(playlist);
						audioService.playerType = 3;
                    }
                    
                    updatePlaybackUi();
                    
                    // Start blinker
                    if (audioService != null && isPlayingThisPlaylist() && 
                        audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkHelper != null)
                            blinkHelper.start();
                    }
                }
            } else if ("com.mivorio.dev628627.app696305.Radio194176.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist was usable, so the list is rebuilt from the resource arrays
				// instead.
				expandPlaylist();
            } else if ("com.mivorio.dev628627.app696305.Radio194176.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
                // Same test as for a loaded playlist: taken before the swap so it reflects the
                // list the service held.
                boolean isAudioServicePlaying = (audioService == null ? false :
                    (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist) ? 
                    true : false));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaylistOrder mode = getShuffleMode();
                Playlist expandedPlaylist = Radio194176_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null)
                {
                    playlist = expandedPlaylist;
                    
                    // Preserve the previous settings
                    playlist.repeatMode = repeatMode;
                    playlist.order = mode;
                    
                    syncServicePlaylist(playlist);
                    
                    setupTrackList();
                    
                    if (isAudioServicePlaying)
                    {
                        audioService.setPlaylist(playlist);
						audioService.playerType = 3;
                    }
                }
                
				// The refresh spinner is hidden whether or not the expansion produced a list.
				hideRefreshAction();
	
			} else if (!"com.mivorio.dev628627.app696305.Radio194176.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)
					&& "com.mivorio.dev628627.app696305.Radio194176.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra is parsed with valueOf, so it must name a PlaylistStatus; only
				// ERROR_EXPANDING ends the refresh spinner.
				String statusAction = intent.getStringExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.STATUS");
				if (statusAction != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusAction);
					switch (status) {
					case ERROR_EXPANDING:
						hideRefreshAction();
		
						break;
					default:
						break;
					}
				}
			}
		}
	}
	
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// The binder holds a reference to the service; if that reference is empty audioService
			// stays null and every step below checks for it.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference
					.get();
			serviceBound = true;
			
			// The control bar is refreshed first so the title, time and buttons match the service
			// as soon as it connects.
			updatePlaybackUi();
			
			// Show playback state
			if (audioService != null && isPlayingThisPlaylist() && 
	               audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                // Start blinker
				if (blinkHelper != null)
				    blinkHelper.start();
            }
			
			if (playlist != null && audioService != null) {
				// Populate the playlist view
				Playlist servicePlaylist = audioService.getPlaylist();
				
				// If the service already holds a non-empty playlist the same as ours, the
				// service's instance is adopted so both share one current index and state; a
				// different playlist there is left alone. An empty or missing one is replaced by
				// ours.
				if (servicePlaylist != null && 
				    servicePlaylist.size() != 0)
				{
					if (playlist.isSameAs(servicePlaylist))
					{
						playlist = servicePlaylist;
						
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
								
						if (adapter != null)
						    adapter.setPlaylist(servicePlaylist);
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				
				// A deferred autoplay request starts the first track now that the service exists,
				// and is cleared so it fires once.
				if (pendingAutoPlay)
				{
					playTrack(0);
					pendingAutoPlay = false;
				}
			}
		}
	
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the bound flag is cleared; onStart rebinds when neither flag is set.
			serviceBound = false;
		}
	};
	
	private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference
                    .get();
            cacheBound = true;
            // Points the cache service at this screen's own cache file as soon as it connects.
            cacheService.switchCache(CACHE_FILE);
        }
    
        @Override
        public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			pendingTask = null;
        }
    };
	
	/**
	 * Each tick shows the time text if blinkVisible is true and hides it otherwise, then flips the
	 * flag, so the text alternates visible and hidden while the timer runs.
	 */
	private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                if (blinkVisible)
                    timeCurrentView.setVisibility(View.VISIBLE);
                else
                    timeCurrentView.setVisibility(View.INVISIBLE);
                
                blinkVisible = !blinkVisible;
            }
        }
    });
	
	/**
	 * Created on the thread that builds the activity, so the runnables posted by showTrackInfo and
	 * the error paths run on the main thread.
	 */
	private final Handler handler = new Handler();
	
	/**
	 * Updates the seek bar and time from the service and reposts itself after 1000 ms only while
	 * the service is playing, so the loop ends on its own at pause or stop.
	 */
	private Runnable progressUpdater = new Runnable() {
	    @Override
	    public final void run() {
	        int pos;
	        if (audioService != null) {
	            if (seekBar != null) {
	                pos = audioService.getPosition();
	                // A position of -1 shows 0:00; otherwise the position is formatted, for
	                // example with the same value the seek bar receives.
	                if (pos != -1) {
	                    seekBar.setProgress(pos);
	                    setTimeText(TimeFormat.format(pos));
	                } else {
	                    seekBar.setProgress(pos);
	                    setTimeText("0:00");
	                }
	                
	                if (audioService.isPlaying()) {
	                	seekBar.postDelayed(progressUpdater, 1000L);
	                }
	            } else {
                    pos = audioService.getPosition();
                    if (pos != -1) {
                        setTimeText(TimeFormat.format(pos));
                    } else {
                        setTimeText("0:00");
                    }
                    
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000L);
                    }
                }
	        }
	    }
	};
	
	//////////////////////////////////
	////////// Public Methods 
	//////////////////////////////////
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// The playlist and player type are handed to the service before the play
					// intent so the index in the intent refers to this list.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					
					// The action indicates whether the service should start playing
					// the selected track or continue current playback.
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Plays the playlist's current row, or index 0 when there is no playlist.
					int playIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					
					intent.putExtra("com.mivorio.dev628627.app696305.extra.TRACK_INDEX", playIndex);
					intent.putExtra("com.mivorio.dev628627.app696305.extra.PLAYER_TYPE", 3);
					
					startService(intent);
					
		            // Track event
		            getAnalyticsEvent();
		            getActivityTitleForAnalytics();
		            Analytics.logEvent("Radio", "Play", "Radio194176");
				}
			} else if (id == R.id.pause) {
				// Send the pause intent to the service, if available
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				// Send the stop intent to the service, if available
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// Send the previous intent to the service, if available
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					// When the service is not playing this playlist, previous only moves the
					// playlist's cursor and redraws the list to highlight it; nothing starts
					// playing.
					if (playlist != null)
					{
						playlist.previous();
						
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				// Send the next intent to the service, if available
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					// The same as previous, but advances the cursor with the MANUAL reason.
					if (playlist != null)
					{
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// Toggles between the two orders: sequential becomes shuffle, and any other order
				// becomes sequential, each with its own toast.
				if (getShuffleMode() == Playlist.PlaylistOrder.SEQUENTIAL)
					setPlaylistMode(Playlist.PlaylistOrder.SHUFFLE, 
						getString(R.string.audio_shuffle_is_on));
				else
					setPlaylistMode(Playlist.PlaylistOrder.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
			} else if (id == R.id.indicator_repeat) {
				// Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF; without a playlist the mode counts as
				// OFF, so the first tap selects ONE_TRACK.
				Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				
				switch (mode)
				{
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, 
						getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, 
						getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, 
							getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id carries the row position and the group id selects the action: 1–3 set
		// sounds, 4 shares, 6 shows track info, 11–19 drive downloads and playback. An id of -1 or
		// an unknown group goes to the superclass.
		boolean returnValue = true;
		int position = item.getItemId();
		if (position != -1) {
			switch (item.getGroupId()) {
			case 1:
				if (ringtoneAllowed) {
					// On Android 6.0 and later a sound can only be set after the write-settings
					// grant, so that step runs first and resumes through onActivityResult before
					// the storage permission is asked for.
					if (canWriteSettings())
						requestStorageAndSetSound(STORAGE_FOR_RINGTONE_REQUEST, position);
					else
						requestWriteSettingsPermission(STORAGE_FOR_RINGTONE_REQUEST, position);
				}
				break;
			case 2:
				if (notificationAllowed) {
					if (canWriteSettings())
						requestStorageAndSetSound(
							STORAGE_FOR_NOTIFICATION_REQUEST, 
							position);
					else
						requestWriteSettingsPermission(STORAGE_FOR_NOTIFICATION_REQUEST, position);
				}
				break;
			case 3:
				if (alarmAllowed) {
					if (canWriteSettings())
						requestStorageAndSetSound(STORAGE_FOR_ALARM_REQUEST, position);
					else
						requestWriteSettingsPermission(STORAGE_FOR_ALARM_REQUEST, position);
				}
				break;
			case 4:
				if (shareAllowed) {
					// Shares the row's formatted now-playing text as plain text through the system
					// chooser.
					Intent intent = null;
					
					if (playlist != null)
					{
						AudioItem item2 = playlist.getItem(position);
						if (item2 != null) {
							String text = buildNowPlayingText(item2);
							
							// The text is empty only when the item has neither title nor URI, and
							// then the app name is shared instead.
							if (text.length() == 0)
								text = getString(R.string.listening_to, AppInfo.getAppName(this, defaultColor));
							
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
						}
						else
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
			
					if (intent != null)
						startActivity(intent);
				}
				break;
			case 6: // Track info
				if (playlist != null)
				{
					AudioItem item2 = playlist.getItem(position);
					if (item2 != null)
					{
						item2.type.isLive();
						// onPrepareDialog reads this item and starts the metadata fetch when the
						// progress dialog is shown.
						pendingTrackItem = item2;
						showDialog(GET_TRACK_INFO_DIALOG);
					}
				}
				break;
            // Download and play: with a connected cache service the download is requested directly
            // with autoplay on; otherwise the same request is sent to AudioCacheService as an
            // intent.
            case 11: // Download and play
				if (playlist != null)
				{
					AudioItem item2 = playlist.getItem(position);
					if (item2 != null && item2.isDownloadable() && !item2.type.isLive())
					{
                    	if (cacheService != null)
						{
							cacheService.download(item2.uri, false, true);
						}
						else 
						{
							Intent intent = 
							    new Intent("com.mivorio.dev628627.app696305.AudioCache.action.DOWNLOAD", null,
							    getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev628627.app696305.extra.FROM_URI", 
							    item2.uri);
                            intent.putExtra("com.mivorio.dev628627.app696305.extra.AUTOPLAY", 
                                true);
                            
							startService(intent);
						}
                        getAnalyticsEvent();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Radio", "Play", "Radio194176");
					}
				}
                break;
            // Cache: the same two paths as download-and-play, but with autoplay off.
            case 12: // Cache
    	        if (playlist != null)
                {
                    AudioItem item2 = playlist.getItem(position);
                    if (item2 != null && item2.isDownloadable() && !item2.type.isLive())
                    {
                        if (cacheService != null)
                        {
                        	cacheService.download(item2.uri, false, false);
                        }
                        else 
                        {
                            Intent intent = 
                                new Intent("com.mivorio.dev628627.app696305.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev628627.app696305.extra.FROM_URI", 
                                item2.uri);
                            intent.putExtra("com.mivorio.dev628627.app696305.extra.AUTOPLAY", 
                                false);
                            
                            startService(intent);
                        }
                    }
                }
        		break;
            // Stopping a download needs a connected cache service; without one this action does
            // nothing.
            case 13: // Stop Caching
                if (playlist != null && cacheService != null)
                {
                    AudioItem item2 = playlist.getItem(position);
                    if (item2 != null)
                    {
                        cacheService.cancelDownload(item2.uri);
                    }
                }
        		break;
            // Both play-from-cache and stream simply call playTrack; the source is not chosen
            // here.
            case 14: // Play from Cache
				playTrack(position);
	            // Track event
        	    getAnalyticsEvent();
        	    getActivityTitleForAnalytics();
        	    Analytics.logEvent("Radio", "Play", "Radio194176");
				break;
            case 15: // Stream
        	    playTrack(position);
	            // Track event
        	    getAnalyticsEvent();
        	    getActivityTitleForAnalytics();
        	    Analytics.logEvent("Radio", "Play", "Radio194176");
				break;
			// Pause and stop act only when the row is the service's current track of this
			// playlist; any other row is ignored.
			case 16: // Pause
	        	if (audioService != null && playlist != null && 
	                playlist.isSameAs(audioService.getPlaylist()) &&
	                playlist.isCurrentIndex(position))
	        	{
					// Send the pause intent to the service
		        	audioService.playerType = 3;
					audioService.setAutoPlay(false);
					
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
	        	}
                break;
			case 17: // Stop
	        	if (audioService != null && playlist != null && 
	                playlist.isSameAs(audioService.getPlaylist()) &&
	                playlist.isCurrentIndex(position))
	        	{
					// Send the stop intent to the service
		        	audioService.playerType = 3;
					audioService.setAutoPlay(false);

					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
	        	}
                break;
			// Restarting the current row resets the player and its cached progress to 0; any other
			// row only has its cached progress reset, which needs the cache service. The list is
			// redrawn only when something changed.
			case 18: // Restart
	        	if (audioService != null && playlist != null)
                {
	        		boolean needRefresh = false;
	        		
                	if (playlist.isSameAs(audioService.getPlaylist()) && 
                        playlist.isCurrentIndex(position))
		        	{
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        
                        audioService.resetPosition();
    
                        if (cacheService != null)
                        {
                            cacheService.setItemProgress(playlist.getUri(position), 0);
                        }
	        		
                        needRefresh = true;
		        	}
                    else if (cacheService != null)
                    {
                        cacheService.setItemProgress(playlist.getUri(position), 0);
                        
                        // Update the UI
                        needRefresh = true;
                    }
                	
                	if (needRefresh)
                	{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
                	}
                }
                break;
            // Deletes the cached copy, directly or through an intent when the cache service is not
            // connected.
            case 19: // Delete
                if (playlist != null)
                {
                    AudioItem item2 = playlist.getItem(position);
                    if (item2 != null)
                    {
                        if (cacheService != null)
                        {
                            cacheService.deleteItem(item2.uri);
                        }
                        else 
                        {
                            Intent intent = 
                                new Intent("com.mivorio.dev628627.app696305.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev628627.app696305.extra.FROM_URI", 
                                item2.uri);
                            
                            startService(intent);
                        }
                    }
                }
                break;
			default:
				returnValue = super.onContextItemSelected(item);
				break;
			}
		} else
			returnValue = super.onContextItemSelected(item);
		
		return returnValue;
	}
	
	@Override
	public final void onItemClick(int position) {
		// Negative positions are ignored, so no play intent or analytics event is sent for them.
		if (position >= 0) {
			playTrack(position);
			
			// Track event
			getAnalyticsEvent();
			getActivityTitleForAnalytics();
			Analytics.logEvent("Radio", "Play", "Radio194176");
		}
	}
	
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		// Builds entries only for a valid position; each is added with the position as its item id
		// so onContextItemSelected knows the row.
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			// When the item cannot be read the menu gets a generic header and no track-info entry,
			// but the sound and share entries are still added.
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0,
						R.string.audio_context_menu_track_info);
			} else
				menu.setHeaderTitle(R.string.audio_context_menu_title);
				
			if (ringtoneAllowed) {
				// The ringtone entry is offered only when the device reports a phone radio.
				if (isNotGsmPhone())
				{
					menu.add(1, position, 0,
						R.string.audio_context_menu_ringtone);
				}
			}
			if (notificationAllowed) {
				menu.add(2, position, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(3, position, 0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(4, position, 0,
						R.string.audio_context_menu_share);
			}
		}
	}
	
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio194176_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}
	
	/**
	 * Returns the lower-cased activity type plus a suffix, that is radio_event.
	 */
	private static String getAnalyticsEvent()
	{
		return "Radio".toLowerCase() + "_event";
	}

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}
	
	@Override
	protected boolean isParentReachable()
	{
		// The helper decides reachability with the key material.
		return activityHelper.isReachable(this, "material");
	}
	
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The write-settings screen returns no useful result, so the permission is checked again;
		// if granted the pending sound request continues to the storage step, otherwise it is
		// dropped.
		if (requestCode == WRITE_SETTINGS_REQUEST)
		{
			if (canWriteSettings())
			{
				if (pendingRequestType != -1 && pendingRequestIndex != -1)
					requestStorageAndSetSound(pendingRequestType, 
					    pendingRequestIndex);
			}
			else
			{
				pendingRequestType = -1;
				pendingRequestIndex = -1;
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
    	
    	setToolbarTitle(R.string.Radio194176_activity_title);
		
		// Bottom bar
		ViewStub musicStub = (ViewStub)findViewById(R.id.music_controls);
		if (musicStub != null)
		{
		    musicStub.setLayoutResource(R.layout.radio_controls);
		    musicStub.setInflatedId(-1);
            View inflated = musicStub.inflate();
            if (inflated == null)
                musicStub.setVisibility(View.GONE);
		}
		
		// Each button is looked up only if not already set and then routed to onClick.
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		
		if (stopButton == null)
			stopButton = (ImageButton) findViewById(R.id.stop);
		if (stopButton != null)
			stopButton.setOnClickListener(this);
		
		// Set up the track list
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 marks the colour as not yet read, so it is fetched once here.
		if (defaultColor == -1)
			defaultColor = AppInfo.getDefaultColor(this);
		
		boolean validShowingTrackInfo = false;
		
		// Try to load the saved data
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML);
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			
			if (pendingTrackItem != null)
			    validShowingTrackInfo = true;
			
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// The saved title is shown again at once instead of waiting for a service broadcast.
			if (statusText != null)
				setTitleText(statusText);
			
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		pendingAutoPlay = false;
		
		// If the playlist manager is not already loading, build or load the playlist here
		if (!Radio194176_PlaylistManager.isLoadingOrExpanding(this))
		{
			// See if the track files exist
			playlistExpandable = Playlist.isExpandable(
				this, 
				R.array.Radio194176_track_types, 
				R.array.Radio194176_track_files
			);
	
			// Expandable tracks need the manager, so the refresh action is offered and the saved
			// playlist is loaded; a max age of 0 is passed while a track-info dialog is pending.
			if (playlistExpandable)
			{
				// We have resources that need to be loaded. 
				// Load the playlist asynchronously.
				needRefreshAction = true;
				
				// Accept a cached playlist up to a day old unless a track info dialog is pending
				if (!showingTrackInfo && !validShowingTrackInfo)
				    loadPlaylist(MILLISECS_PER_DAY);
				else
					loadPlaylist(0);
			}
			else
			{
				// No resources to load. We can show the list
				//  immediately.
				Playlist.PlaylistExpander expander = 
					new Playlist.PlaylistExpander(this);
					
				// Nothing needs expanding, so the playlist is built at once from the resource
				// arrays with the same path, source, order and repeat settings that expandPlaylist
				// uses.
				expander.path = "Radio194176/radio_playlist_696305_628627_194176";
				
				Playlist.PlaylistExpander loaded = expander.withResources(this,
					R.array.Radio194176_track_files,
					R.array.Radio194176_track_titles,
					R.array.Radio194176_track_descriptions,
					R.array.Radio194176_track_types);
				loaded.source = Playlist.PlaylistSource.AUTOMATIC;
				loaded.order = getShuffleMode();
				loaded.repeatMode = Playlist.RepeatMode.OFF;
				loaded.className = getClass().getName();
				playlist = loaded.build();
				
				setupTrackList();
			}
		}
		else
		{
			// On a fresh start the expandable flag is computed here; after recreation it was
			// restored from the bundle, and the refresh spinner shows only while the manager is
			// expanding.
			if (savedInstanceState == null)
			{
				// See if the track files exist
				needRefreshAction = playlistExpandable = Playlist.isExpandable(
					this, 
					R.array.Radio194176_track_types, 
					R.array.Radio194176_track_files
				);
			}
			
			// The playlist manager is already working; show progress while it expands
			if (Radio194176_PlaylistManager.isExpanding(this))
				showRefreshAction();		
		}
		
		// Makes the volume keys change the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
	
		AdHelper.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();

		// -1 asks applyToolbarColors to take the foreground colour from the toolbar theme.
		applyToolbarColors(-1);
	}
	
	@Override
    protected Dialog onCreateDialog(int id) {
    	Dialog dialog;
    	switch (id) {
    	case SHOW_TRACK_INFO_FRAGMENT_DIALOG:
    		// Display the information dialog
            LayoutInflater inflater = LayoutInflater.from(this);
            // The inflated view is kept in a field so onPrepareDialog can fill it each time the
            // dialog is shown and its scroll can be saved.
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
    		dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
    				.setView(trackInfoView)
    				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                        	// Clearing the flag on OK or cancel stops a later recreation from
                        	// reopening the dialog.
                        	showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                        	showingTrackInfo = false;
                        }
                    })
                    .create();
    		break;

    	case GET_TRACK_INFO_DIALOG:
    		// Show a progress dialog
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(
            	getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                	// Cancel the task
                	if (trackInfoTask != null)
                	{
                		trackInfoTask.cancel(true);
                		trackInfoTask = null;
                		pendingTrackItem = null;
                		
                		// Dismiss the dialog
                		removeDialog(GET_TRACK_INFO_DIALOG);
                	}
                }
            });
    		break;
    		
		default:
			dialog = super.onCreateDialog(id);
			break;
    	}
    	
    	return dialog;
    }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		
		// With sharing visible, the share item is forced onto the toolbar as an action with the
		// share icon; otherwise it is removed.
		if (shareMenuVisible) {
			MenuItem share = menu.findItem(R.id.share);
			if (share != null) {
			    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (share != null) {
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				    share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);
		
		// Keep the refresh item only while the playlist can be refreshed
		if (needRefreshAction) {
			// The item reference is kept so progress can be shown on it; a spinner requested
			// before the menu existed is applied now.
			refreshMenuItem = menu.findItem(R.id.refresh);
			
			// Show the pending progress now that the item exists
			if (startProgressWhenReady)
				showRefreshAction();
		}
		else
		{
			refreshMenuItem = null;
			
			menu.removeItem(R.id.refresh);
		}
	
		boolean result = super.onCreateOptionsMenu(inflater, menu, true);
		
		return result;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Interrupts any metadata fetch still running and drops the pending item and service
		// reference as the activity goes away.
		if (trackInfoTask != null) {
    		trackInfoTask.cancel(true);
    		trackInfoTask = null;
    	}
    	pendingTrackItem = null;
		
		audioService = null;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean returnValue = true;
		
		switch (item.getItemId()) {	
			case R.id.share:
			{
			    // Prefers the service's current track: its title wrapped in listening_to plus its
			    // shareable URI; otherwise the playlist's current item, else the app name.
			    // Example: now playing X with shareable URI U gives listening_to(X) followed by a
			    // space and U.
			    String text = "";
			    if (audioService != null && audioService.hasCurrentTrack())
                {
			    	// Check for the track title
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 && 
					    !trackTitle.equals(getString(R.string.no_track)))
						text = getString(R.string.listening_to, trackTitle);
					
					// Append the item's link if it is shared
					AudioItem item2 = audioService.getCurrentItem();
					if (item2 != null && item2.hasShareableUri())
					{
						if (text.length() > 0)
							text += " ";
						
						text += item2.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					text = buildNowPlayingText(playlist.getCurrentItem());
				}
				
				if (text.length() == 0)
					text = getString(R.string.listening_to, AppInfo.getAppName(this, defaultColor));
				
				Intent intent = new Intent(Intent.ACTION_SEND);
			    intent.setType("text/plain");
			    intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);
			    break;
			}
        case R.id.stop:
            // Send the stop intent to the service, if available
            if (audioService != null) {
            	Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
            }
            break;
			case R.id.refresh:
			{
				// The list position and playback state are saved before the rebuild so they can be
				// restored afterwards.
				savePlaybackState();
				
				expandPlaylist();
				
                // Track event
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio194176");
                
                Analytics.logScreenView("Radio", "Refresh", null);
				break;
			}
			case R.id.shuffle_mode_on:
	        {
	        	// Returning false here also passes the item on to the superclass after the mode is
	        	// changed.
	        	setPlaylistMode(Playlist.PlaylistOrder.SHUFFLE, null);
	        	returnValue = false;
	        	break;
	        }
			case R.id.shuffle_mode_off:
	        {
	        	setPlaylistMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
	        	returnValue = false;
	        	break;
	        }
			case R.id.repeat_mode_off:
	        {
	        	// Each repeat entry needs a playlist; without one the item is passed to the
	        	// superclass instead.
	        	if (playlist != null)
	        		setRepeatMode(Playlist.RepeatMode.OFF, null);
	        	else
	        		returnValue = false;
	        	break;
	        }
			case R.id.repeat_mode_single:
	        {
	        	if (playlist != null)
	        		setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
	        	else
	        		returnValue = false;
	        	break;
	        }
			case R.id.repeat_mode_all:
	        {
	        	if (playlist != null)
	        		setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
	        	else
	        		returnValue = false;
	        	break;
	        }
			case R.id.goto_current_track:
	        {
				// Scrolls so the current track sits at the top, or tells the user there is no
				// current track.
				if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex()))
					layoutManager.scrollToPositionWithOffset(playlist.getCurrentIndex(), 0);
				else
					Toast.makeText(this, R.string.no_current_track,
						Toast.LENGTH_LONG).show();
                break;
	        }
	        default:
			{
				returnValue = false;
				break;
			}
		}
		
		// Handled items return true; anything else goes to the superclass.
		if (returnValue)
			returnValue = true;
		else
			returnValue = super.onOptionsItemSelected(item);
		
		return returnValue;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// Save the list position and playback state
		savePlaybackState();
	    
		// Any retained configuration ends with this pause.
		retainingConfig = false;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		// Each optional section (artist, album, year, stream status, description) shows its
		// heading, divider and text when its string is non-empty; otherwise all three are hidden.
		if (id == SHOW_TRACK_INFO_FRAGMENT_DIALOG)
		{
			if (showingTrackInfo && trackInfoView != null) {
				// Set the title
				TextView titleView = (TextView) trackInfoView
						.findViewById(R.id.title_text);
				if (titleView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						titleView.setText(trackInfoTitle);
					else
						titleView.setText(getString(R.string.track_has_no_title));
				}
	
				// Set the artist
				View artistHeading = trackInfoView
						.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView
						.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (artistText != null)
						artistText.setVisibility(View.GONE);
				}
	
				// Set the album
				View albumHeading = trackInfoView
						.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView
						.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);
					if (albumText != null)
						albumText.setVisibility(View.GONE);
				}
	
				// Set the year
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView
						.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if (yearLine != null)
						yearLine.setVisibility(View.GONE);
					if (yearText != null)
						yearText.setVisibility(View.GONE);
				}
	
				// Set the shoutcast metadata
				View shoutcastHeading = trackInfoView
						.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView
						.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView
						.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if (shoutcastText != null)
						shoutcastText.setVisibility(View.GONE);
				}
	
				// Set the description
				View descriptionHeading = trackInfoView
						.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView
						.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView
						.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						
						// Scroll to the previous y position
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// The scroll is posted so it runs after layout, when the description's
							// height is known.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if (descriptionText != null)
						descriptionText.setVisibility(View.GONE);
				}
			}
		}
		else if (id == GET_TRACK_INFO_DIALOG)
		{
			// Captured final so the callbacks below refer to this item even if the field changes.
			final AudioItem item = pendingTrackItem;
			if (item != null)
			{
				// Live streams are queried over the network unless their URI is the last one that
				// failed; for that URI only the title is shown. Example: if lastBadHtml equals the
				// URI, no request is made.
				if (item.type.isLive()) 
				{
					if (isNewTrackInfo(item.uri))
					{
						// Remote radio stream
						pendingTrackItem = item;
						
						TrackInfoCallback streamListener = 
							new TrackInfoCallback() {
							@Override
							public void onCompletion(AudioItem readItem, ShoutcastInfo info) 
							{
								// Remember streams whose info page could not be read
								if (info == null)
									lastBadHtml = item.uri;
								
								showTrackInfo(item, 
									info != null ? info : ShoutcastInfo.empty());
							}

							@Override
							public void onError(int error)
							{
								// An error is treated as completion without metadata, so the
								// dialog still opens with the title and description.
								onCompletion(null, null);
							}
						};
						
						RemoteTrackInfoTask streamTask = new RemoteTrackInfoTask(streamListener);
						trackInfoTask = streamTask;
						streamTask.execute(new String[]{item.uri});
					}
					else
					{
						// Show only the track's title
						showTrackInfo(item, ShoutcastInfo.empty());
					}
				}
				else
				{
					pendingTrackItem = item;
					
					TrackInfoCallback fileListener = 
						new TrackInfoCallback() 
					{
						@Override
						public void onCompletion(AudioItem readItem, ShoutcastInfo info) 
						{
							showTrackInfo(item, 
								info != null ? info : ShoutcastInfo.empty());
						}

						@Override
						public void onError(int error)
						{
							onCompletion(null, null);
						}
					};
					
					// An asset path is taken relative to the playlist folder. Example: folder f
					// and URI a.mp3 give f/a.mp3; a null or empty folder leaves a.mp3.
					if (item.isAsset())
					{
						// Local asset file
						AssetInfoTask assetTask = new AssetInfoTask(new TrackInfoResultListener(this, item));
						trackInfoTask = assetTask;
						try
						{
							String path = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							String fullPath = folder != null && !"".equals(folder) ? folder + "/" + path : path;
							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fullPath)});
						}
						catch (IOException e)
						{
							// If the asset cannot be opened, the fetch is abandoned and the dialog
							// is shown on the main thread with no metadata.
							e.printStackTrace();
							
							trackInfoTask = null;
							pendingTrackItem = null;
							
							if (handler != null)
							{
								handler.post(new Runnable() {
									@Override
									public void run()
									{
										// Dismiss the track info task progress
										// dialog, if showing
										removeDialog(GET_TRACK_INFO_DIALOG);
										
										showTrackInfo(item, 
											ShoutcastInfo.empty());
									}
								});							
							}
						}
					}
					else
					{
						// Remote file
						StreamTrackInfoTask remoteTask = new StreamTrackInfoTask(fileListener);
						trackInfoTask = remoteTask;
						remoteTask.execute(new String[]{item.uri});
					}
				}
			}
			else
			{
				// No item to fetch, for example after a cancelled fetch, so the error runnable
				// runs on the main thread and the failure is logged.
				if (handler != null)
				{
					handler.post(new TrackInfoErrorRunnable(this));
				}
				
				// Inform Analytics
				Analytics.logScreenView(
                    "Radio", 
                    "Show Track Info", 
					"Error (AudioItem null)"
				);
			}
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}
	    
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // The request code is the sound request type; a grant runs setSoundFromItem with type 1, 2
        // or 4, and a denial or empty result does nothing. The pending request is cleared
        // afterwards in every case.
        switch(requestCode)
        {
            case STORAGE_FOR_RINGTONE_REQUEST:
            {
                if (grantResults.length > 0 
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setSoundFromItem(pendingRequestIndex, 1);
                }
                break;
            }
            case STORAGE_FOR_NOTIFICATION_REQUEST:
            {
                if (grantResults.length > 0 
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setSoundFromItem(pendingRequestIndex, 2);
                }
                break;
            }
            case STORAGE_FOR_ALARM_REQUEST:
            {
                if (grantResults.length > 0 
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setSoundFromItem(pendingRequestIndex, 4);
                }
                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        
        pendingRequestType = -1;
        pendingRequestIndex = -1;
    }
	   
    @Override
    protected void onRestart()
    {
        super.onRestart();
        
		// For expandable playlists the manager's last step is repeated: EXPANDED re-expands, SAVED
		// reloads with a one-day limit, and any other status leaves the list alone.
		if (playlistExpandable)
		{
	    	AdHelper.refresh();
	    	
			// Reload or re-expand the playlist depending on the
			//  last status of the playlist manager
			PlaylistStatus status = Radio194176_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
				loadPlaylist(MILLISECS_PER_DAY);
		}
    }
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) 
	{
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	protected void onResume() 
	{
		super.onResume();
	}
    
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
    	// Recorded so the activity knows a configuration change is keeping state; onPause clears
    	// it again.
    	retainingConfig = true;
    	
		return super.onRetainCustomNonConfigurationInstance();
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// The pending item is saved only when a fetch is under way; onCreate then loads with zero
		// age and the fetch dialog can restart.
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		
		outState.putString(LAST_BAD_7_HTML, lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is showing; otherwise no
		// offset is saved and 0 is restored.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		
		outState.putString("StatusText", statusText);
	}
	
	///******SERVICES******///
	
	@Override
	protected void onStart()
	{
		super.onStart();
		
		// The play mode preference is re-read on every start so changes made elsewhere apply.
		streamType = PodcastPreferences.getPlayMode(this);
		
		// Connect to service
		if (!serviceBound && !serviceBindPending) {
			serviceBindPending = true;
			Intent serviceIntent = new Intent("com.mivorio.dev628627.app696305.audio.action.START", null,
					this, AudioService.class);
			serviceIntent.putExtra("com.mivorio.dev628627.app696305.extra.PLAYER_TYPE", 3);
			bindService(serviceIntent, audioConnection,
					Context.BIND_AUTO_CREATE);
		}
		
		// Receive playback broadcasts from the audio service
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev628627.app696305.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev628627.app696305.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev628627.app696305.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev628627.app696305.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev628627.app696305.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
	
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				registerReceiver(audioServiceReceiver, filter);
		}

		// Create a receiver to access ringtone set messages.
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev628627.app696305.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev628627.app696305.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
	
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				registerReceiver(ringtoneReceiver, filter);
		}

		// Create a receiver to access messages from the playlist manager service.
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev628627.app696305.Radio194176.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev628627.app696305.Radio194176.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev628627.app696305.Radio194176.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev628627.app696305.Radio194176.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev628627.app696305.Radio194176.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
	
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				registerReceiver(playlistReceiver, filter);
		}
		
		updatePlaybackUi();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		// Save the playlist as JSON
		if (playlistExpandable && !Radio194176_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();
		
		// A cache pass still running is cancelled so it stops walking the playlist after the
		// screen stops.
		if (cacheStateTask != null) {
            cacheStateTask.cancel(true);
    	    cacheStateTask = null;
		}
		
		// Unbind from audio service
		if (serviceBound || serviceBindPending) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBindPending = false;
		}
		if (blinkHelper != null && timeCurrentView != null) {
			blinkHelper.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
		
		// Unregister from audio service broadcasts
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		// Unregister from ringtone creation broadcasts
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		
		// Unregister from playlist manager broadcasts
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		
		// Get rid of view references
		trackTitleView = null;
		seekBar = null;
		
		hideRefreshAction();
	}

	@Override
	protected void onToolbarSwatchReady(int vibrantRgb, int swatch)
	{
		// -1 means no vibrant colour was found, so only the foreground colours are applied.
		if (vibrantRgb != -1)
		{
			toolbarColor = vibrantRgb;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null)
				controls.setBackgroundColor(toolbarColor);
		}
		applyToolbarColors(swatch);
	}
	
	@Override
	protected void onUserLeaveHint()
    {
    }
	
	//*************** INTERNAL METHODS ***************//
	
	private void applyToolbarColors(int themeColor)
    {
	    // -1 takes the foreground colour of the toolbar theme; any other value is used as is. The
	    // accent starts as that colour and is replaced when the theme attribute exists.
	    if (themeColor == -1)
	    {
	        int resId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
	        if (resId != 0)
	        {
                toolbarThemeColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, resId));
            }
	    }
	    else
	        toolbarThemeColor = themeColor;
	    
        toolbarAccentColor = toolbarThemeColor;
            
	    int resId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
	    if (resId != 0)
	    {
            toolbarAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, resId), toolbarThemeColor);
	    }
    
        // The play, pause and stop icons and the title and time text are all tinted with the
        // foreground colour.
        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null)
            playButton.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        
        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
            
	    TextView titleView = (TextView)findViewById(R.id.track_title);
	    if (titleView != null)
	        titleView.setTextColor(toolbarThemeColor);
	            
	    TextView timeView = (TextView)findViewById(R.id.time_current);
	    if (timeView != null)
	        timeView.setTextColor(toolbarThemeColor);

        ImageView stopButton = (ImageView)findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
    }

	private boolean isPlayingThisPlaylist() {
		// True only when the service is connected, a playlist exists and the service holds the
		// same playlist.
		return audioService != null && 
			playlist != null &&
			playlist.isSameAs(audioService.getPlaylist());
	}
	
	// Whether the cached copy of the given track exists on disk
	private boolean isCachedFilePresent(String uri)
	{
		// A null or empty URI or a missing cache service counts as not present.
		return cacheService != null && uri != null && uri.length() > 0
			&& new File(cacheService.getItemPath(uri)).exists();
	}
	
	// Hands a newly loaded playlist to the audio service, carrying over the current track
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Gives the service the new playlist, carrying over its current index and playback state
		// so a track already playing keeps its place.
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.prepare();
				// When the service's list differs from ours but is the same as the new one, the
				// current index is carried over. Example: service index 3 whose item matches the
				// playing item becomes index 3; otherwise the playing item is searched by item,
				// then by URI, and an index of -1 leaves the new list's current index as it was.
				if (!servicePlaylist.isEqualTo((Object) playlist))
				{
					if (!servicePlaylist.isSameAs(newPlaylist))
						return;
					
					int selIndex = servicePlaylist.getCurrentIndex();
					if (selIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(selIndex), audioService.getCurrentItem()))
					{
						AudioItem oldItem = audioService.getCurrentItem();
						if (oldItem != null)
						{
							selIndex = newPlaylist.indexOf(oldItem);
							if (selIndex == -1) 
								selIndex = newPlaylist.indexOf(oldItem.uri);
						}
						else
							selIndex = -1;
					}
					
					if (newPlaylist.isValidIndex(selIndex))
						newPlaylist.setCurrentIndex(selIndex);
				}
				
				// Copy state
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}
	
	private void setSoundFromItem(int index, int type)
	{
		// Sounds can be set only with external storage mounted; live streams are refused, and a
		// ringtone (type 1) is refused when the device has no phone radio.
		String storageState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(storageState))
		{
    		if (playlist != null) {
    			AudioItem item = null;
    			if (playlist.isValidIndex(index)) {
    				item = playlist.getItem(index);
    			}
    			if (item != null) {
    				if (item.type.isLive())
    				{
    					Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
    							getRingtoneTypeName(type)),
    							Toast.LENGTH_LONG).show();
    				}
    				else if (!isNotGsmPhone() && type == 1)
    				{
    					// Ringtones need a phone radio
    					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
    							Toast.LENGTH_LONG).show();
    				}
    				else
    				{
    					// The item, its playlist folder and the sound type are handed to
    					// SetRingtoneService, which does the work off this screen.
    					Intent intent = new Intent(this, SetRingtoneService.class);
    					intent.putExtra("com.mivorio.dev628627.app696305.SetRingtoneService.AUDIO_ITEM", item);
    					intent.putExtra("com.mivorio.dev628627.app696305.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
    					intent.putExtra("com.mivorio.dev628627.app696305.SetRingtoneService.RINGTONE_TYPE", type);
    					startService(intent);
    				}
    			} else {
    				Toast.makeText(this, R.string.error_could_not_get_selected_item,
    						Toast.LENGTH_LONG).show();
    			}
    		} else {
    			Toast.makeText(this, R.string.error_no_playlist,
    					Toast.LENGTH_LONG).show();
    		}
		}
		else 
			Toast.makeText(this, 
				getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(type)), 
					Toast.LENGTH_LONG).show();
	}
	
	private void setTitleText(String titleText)
	{
	    // Save the specified status text
		statusText = titleText;
		
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
	
		if (trackTitleView != null)
			trackTitleView.setText(titleText);
	}

	private void setTimeText(String timeText)
    {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
    
        if (timeCurrentView != null)
            timeCurrentView.setText(timeText);
    }
	
	private void savePlaylist() {
		// The playlist is placed in the manager's static slot before the service starts, so the
		// save action sees this list; the file name travels in the intent.
		Intent intent = new Intent(
				"com.mivorio.dev628627.app696305.Radio194176.PlaylistManager.action.SAVE", null,
				this, Radio194176_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.FILENAME", "Radio194176_playlist.json");
		
		Radio194176_PlaylistManager.setCurrentPlaylist(playlist);
		
		startService(intent);
	}
    
    private void expandPlaylist() {
        // Get the track information
        Intent intent = new Intent(
                "com.mivorio.dev628627.app696305.Radio194176.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio194176_PlaylistManager.class);
        
        // An expander with only the path, order, repeat and class set, and no resource arrays, is
        // built into the manager's static slot; the resource ids are sent in the intent.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        
        expander.path = "Radio194176/radio_playlist_696305_628627_194176";
        
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        
        expander.order = getShuffleMode();
        
        expander.repeatMode = Playlist.RepeatMode.OFF;
        
        expander.className = this.getClass().getName();
        
        Radio194176_PlaylistManager.setCurrentPlaylist(
            expander.build());
        
        intent.putExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.FILES_RES_ID", 
            R.array.Radio194176_track_files);
        intent.putExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.TITLES_RES_ID", 
            R.array.Radio194176_track_titles);
        intent.putExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
            R.array.Radio194176_track_descriptions);
		intent.putExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Radio194176_track_types);
        intent.putExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.FILENAME", "Radio194176_playlist.json");
        
        // Always save the playlist after expanding
        intent.putExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    	startService(intent);
	        
	    // Show the refresh progress
	    showRefreshAction();
	}
    
    private void loadPlaylist(long maxAge) {
        // Load the track information
        Intent intent = new Intent(
                "com.mivorio.dev628627.app696305.Radio194176.PlaylistManager.action.LOAD", null,
				this, Radio194176_PlaylistManager.class);
        // The same file name as savePlaylist; maxAge is the oldest saved list the load request
        // allows, 0 at its strictest.
        intent.putExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.FILENAME", "Radio194176_playlist.json");
        intent.putExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.MAX_AGE_MILLISECS", 
            maxAge);
        
	    startService(intent);
	}
    
	void setupTrackList() {
		RecyclerView.Adapter adapter;
		
		// The first call creates the adapter with this activity as context, click listener and
		// menu listener; later calls only swap the playlist.
		if (recyclerView != null)
		{
			if (recyclerView.getAdapter() == null)
			{
				adapter = new PlaylistAdapter(
					this, 
					this,
					this,
					playlist,
					R.layout.audio_list_row_radio194176);
				recyclerView.setAdapter(adapter);
			}
			else
			{
                PlaylistAdapter adapter2 = (PlaylistAdapter) recyclerView.getAdapter();
	            if (adapter2 != null)
	                adapter2.setPlaylist(playlist);
			}
			
		    // Restores the scroll position that savePlaybackState stored under listIndex, or the
		    // top when none is stored.
		    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		    if (prefs != null)
		    {
    		    int index = prefs.getInt("listIndex", 0);
    			if (layoutManager != null)
    			    layoutManager.scrollToPosition(index);
		    }
		    
            // Deferred autoplay starts the first track only when the service is stopped, or paused
            // on another playlist; the flag is cleared either way.
            if (pendingAutoPlay && playlist != null && 
                audioService != null)
            {
        		boolean isAudioServicePlaying = 
        		    playlist.isSameAs(audioService.getPlaylist());
        		
                if (audioService.isStopped() || 
                    (audioService.isPaused() && !isAudioServicePlaying))
                {
                	playTrack(0);
                }
                pendingAutoPlay = false;
            }
		}
	}

	private void playTrack(int trackIndex) 
	{
		// The index is set first so the adapter row and the service both treat this row as
		// current.
		if (playlist != null)
		    playlist.setCurrentIndex(trackIndex);
	
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
	    // Without an adapter item or a connected service nothing is sent.
	    AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
	    
	    if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev628627.app696305.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			
			// Clear any old now playing text
			trackTitleView = null;
			
			// Without a binding the play intent is also used to bind; with one the UI is refreshed
			// at once.
			if (!serviceBound) {
				serviceBindPending = true;
				bindService(intent, audioConnection, 
					Context.BIND_AUTO_CREATE);
			}
			else {
				updatePlaybackUi();
			}
		}
	}

	private String getRingtoneTypeName(int ringtoneType) {
		String ringtoneTypeText;
		// Only 1, 2 and 4 are valid; any other value throws IllegalArgumentException.
		switch (ringtoneType) {
		case 1:
			ringtoneTypeText = getString(R.string.ringtone);
			break;
		case 2:
			ringtoneTypeText = getString(R.string.notification_sound);
			break;
		case 4:
			ringtoneTypeText = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return ringtoneTypeText;
	}
	
	private boolean canWriteSettings()
	{
		// Write Settings permission for Android M and later
		boolean can = true;
		// Before Android 6.0 the write-settings check is always true.
		int sdk = Build.VERSION.SDK_INT;
		if (sdk >= Build.VERSION_CODES.M)
			can = Settings.System.canWrite(this);
		
		return can;
	}
	
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
		DialogInterface.OnCancelListener cancelListener)
	{
		// Both buttons share one listener, which tells them apart by the which argument.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}
	
	private void requestWriteSettingsPermission(int type, int position)
	{
		// The request is remembered so onActivityResult can continue it after the settings screen.
		pendingRequestType = type;
		pendingRequestIndex = position;
    	
    	showConfirmDialog(getString(R.string.write_settings_permission_request), 
    	    new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                		// Opens the system write-settings screen for this package and waits for
                		// its result.
                		Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                		intent.setData(Uri.parse("package:com.mivorio.dev628627.app696305"));
                		startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                        break;
                    default:
                    	pendingRequestType = -1;
                    	pendingRequestIndex = -1;
                        break;
                    }
                }
    		},
    		new DialogInterface.OnCancelListener() {
				
				@Override
				public final void onCancel(DialogInterface dialog) {
                	pendingRequestType = -1;
                	pendingRequestIndex = -1;
					
				}
			});
	}

    private void requestStorageAndSetSound(int type, final int position)
    {
        // The request is stored first so onRequestPermissionsResult can complete it by type and
        // row.
        pendingRequestType = type;
        pendingRequestIndex = position;
        
        int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED)
        {
            // When Android asks for a rationale the explanation dialog comes first; the request
            // code is read from pendingRequestType when OK is pressed.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request), 
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            switch (which){
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(
                                        Radio194176.this,
                                        new String[]{
                                            Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingRequestType);
                                break;
                            default:
                            	pendingRequestType = -1;
                            	pendingRequestIndex = -1;
                                break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                        	pendingRequestType = -1;
                        	pendingRequestIndex = -1;
                        }
                    });
            }
            else
            {
                ActivityCompat.requestPermissions(
                    this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    type);
            }
        }
        else
        {
            // With storage already granted the sound is set at once, and the pending request is
            // cleared since no callback will follow.
            switch (type)
            {
            case STORAGE_FOR_RINGTONE_REQUEST:
                setSoundFromItem(position, 1);
                break;
            case STORAGE_FOR_NOTIFICATION_REQUEST:
                setSoundFromItem(position, 2);
                break;
            case STORAGE_FOR_ALARM_REQUEST:
                setSoundFromItem(position, 4);
                break;
            default:
                break;
            }
        	pendingRequestType = -1;
        	pendingRequestIndex = -1;
        }
    }
    
    // Returns true unless the device reports that it has no phone radio.
    private boolean isNotGsmPhone() {
    	TelephonyManager manager = 
    		(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    	// A missing telephony service also counts as having a phone radio.
    	return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		// Change the current repeat mode
		if (audioService != null)
			audioService.setRepeatMode(mode);
		
		// Save the repeat mode
		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		SharedPreferences prefs = getSharedPreferences(
				"com.mivorio.dev628627.app696305.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				String modeName = mode.name();
				editor.putString("REPEAT_MODE", modeName);
				editor.commit();
			}
		}
		
		// Show the mode message
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void setPlaylistMode(Playlist.PlaylistOrder mode, String message) 
	{
		// Change the play mode
		if (playlist != null)
			playlist.order = mode;
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null)
			servicePlaylist.order = mode;
		
		// Save the shuffle setting
		SharedPreferences prefs = getSharedPreferences(
				"com.mivorio.dev628627.app696305.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				String modeName = mode.name();
				editor.putString("PLAYLIST_MODE", modeName);
				editor.commit();
			}
		}
		
		// Show the mode message
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private Playlist.PlaylistOrder getShuffleMode() {
		// Precedence is the local playlist's order, then the service's order, then SEQUENTIAL.
		Playlist.PlaylistOrder mode = null;
		
		if (mode == null) {
			if (playlist != null)
				mode = playlist.order;
			else if (audioService != null)
				mode = audioService.getPlaylistOrder();
			else {
				mode = Playlist.PlaylistOrder.SEQUENTIAL;
			}
		}
		
		return mode;
	}

	private void savePlaybackState()
	{
	    // Save the current list position and playback state
	    if (layoutManager != null)
	    {
	        // The first fully visible row is saved, with -1 (no such row) stored as 0.
	        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
	        if (index == -1)
	            index = 0;
	        
		    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		    if (prefs != null)
		    {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
		            editor.putInt("listIndex", index);
		            
		            if (playlist != null)
			        {
			            // Save the playback state (paused/playing/stopped)
			            String state = playlist.playbackState.name();
			            editor.putString("playerState", state);
			            
			            int currentTrack = playlist.getCurrentIndex();
			            editor.putInt("currentTrack", currentTrack);
			        }
		            
		            editor.commit();
				}
		    }
	    }
	}

	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			// The Toast is created once and its text replaced, so rapid messages do not stack.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	void updatePlaybackUi() {
		// Does nothing unless the service holds this playlist, so another screen's playback never
		// changes this control bar.
		if (audioService == null || !isPlayingThisPlaylist())
			return;
	
		// Update the track title, position text and control buttons
		if (audioService.hasCurrentTrack()) {
			// The title is refreshed only when the view reference was cleared, as playTrack and
			// onStop do.
			if (trackTitleView == null)
				setTitleText(audioService.getNowPlayingText());
			
			int pos = audioService.getPosition();
			if (pos != -1) {
			    setTimeText(TimeFormat.format(pos));
			} else {
				setTimeText("0:00");
			}
			
			// Starts the progress loop while playing; the loop then keeps itself going.
			if (audioService.isPlaying() &&
				timeCurrentView != null)
				timeCurrentView.postDelayed(progressUpdater, 1000L);
		} else {
			setTimeText("0:00");
		}
	
		updateControlButtons(audioService.isPlaying());
	}

	private void updateControlButtons(boolean playing) {
		// The pause button appears only when playing this playlist, and the play button is always
		// its opposite.
		boolean showPause = playing && isPlayingThisPlaylist();
	
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			// If Playing, hide the play button.
			if (showPause)
				playButton.setVisibility(View.GONE);
			// If Stopped (or Paused), show the play button.
			else
				playButton.setVisibility(View.VISIBLE);
		}
	
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			// If Playing, show the pause button.
			if (showPause)
				pauseButton.setVisibility(View.VISIBLE);
			// If Stopped (or Paused), hide the pause button.
			else
				pauseButton.setVisibility(View.GONE);
		}
	
	}
	
	private boolean isNewTrackInfo(String html)
	{
		// Null is never new; any other URI is new unless it equals the last failed stream.
		boolean isNew = (html != null && !html.equals(lastBadHtml));
	    return isNew;
	}


	private String buildNowPlayingText(AudioItem item)
	{
		// Example: title Song, album A, no artist, year 1999 gives Song (A, 1999), then a space
		// and the URI if shareable, all wrapped in listening_to.
		String text = "";
		
		if (item != null && item.title != null && item.title.length() > 0)
		{
			String trackAlbum = item.album;
			String trackArtist = item.artist;
			String trackYear = item.year;
			
			boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
			boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
			boolean hasYear = trackYear != null && trackYear.length() > 0;
					
			text = item.title;
			
			if (hasAlbum || hasArtist || hasYear)
			{
				text += " (";
				
				if (hasAlbum) {
					text += trackAlbum;
					
					if (hasArtist)
						text += ", " + trackArtist;
					if (hasYear)
						text += ", " + trackYear;
				} else if (hasArtist) {
					text += trackArtist;
					
					if (hasYear)
						text += ", " + trackYear;						
				} else if (hasYear) {
					text += trackYear;						
				}
				
				// Close parenthesis
				text += ")";
			}
			
			// Append the item's link if it is shared
			if (item.hasShareableUri())
			{
				if (text.length() > 0)
					text += " ";
				
				text += item.uri;
			}
		}
		else if (item != null && item.uri != null && item.uri.length() > 0)
		{
			text = item.uri;
		}
		// Wrapped in listening_to unless text is empty because the item is null or has neither
		// title nor uri.
		return text.length() > 0 ? getString(R.string.listening_to, text) : "";
	}
	
	void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo)
	{
		// We have the track info
		trackInfoTask = null;
		pendingTrackItem = null;
		
		// Update the dialog on the UI thread
	    if (handler != null)
	    {
            handler.post(new Runnable() {
			    @Override
			    public final void run() {
                    // Dismiss the track info task progress
                    // dialog, if showing
                    removeDialog(GET_TRACK_INFO_DIALOG);
                    
                    String eol = System.getProperty("line.separator");
                    // No metadata, or the object returned by ShoutcastInfo.empty(), shows only the
                    // item title and no stream section.
                    if (shoutcastInfo == null || shoutcastInfo == ShoutcastInfo.empty())
                    {
						// No stream metadata; use the item name as title.
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else
                    {
                        // Append the current song to the title
                        if (shoutcastInfo.getSongTitle().length() > 0)
                        {
                            trackInfoTitle = item.title + eol + eol 
                                + shoutcastInfo.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }
                        
                        // Build the stream status text
                        StringBuilder builder = new StringBuilder();
                        // Non-zero online shows the online text, followed by lines for current and
                        // unique listeners, peak, maximum and bitrate.
                        builder.append(shoutcastInfo.online != 0 ?
                            getString(R.string.metadata_status_online) :
                            getString(R.string.metadata_status_offline));
                        builder.append(eol);
                        builder.append(getString(R.string.metadata_current_listeners,
                            shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners));
                        builder.append(eol);
                        builder.append(getString(R.string.metadata_peak_listeners,
                            shoutcastInfo.peakListeners));
                        builder.append(eol);
                        builder.append(getString(R.string.metadata_max_listeners,
                            shoutcastInfo.maxListeners));
                        builder.append(eol);
                        builder.append(getString(R.string.metadata_bitrate,
                            shoutcastInfo.bitrate));
                        
                        trackInfoShoutcast = builder.toString();
                    }
                    
                    // Artist, album and year are always cleared, so those sections stay hidden for
                    // these items.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    
                    // Set description
                    trackInfoDescription = item.description;
                    // A new result always opens at the top of the scroll view.
                    trackInfoScrollY = 0;
                    
                    showingTrackInfo = true;
                    
                    // Show the final dialog
                    showDialog(SHOW_TRACK_INFO_FRAGMENT_DIALOG);

                    // Inform Analytics
                    if (isNewTrackInfo(item.uri))
                    {
                        Analytics.logScreenView(
                            "Radio", 
                            "Show Track Info", 
                            "Valid 7.html"
                        );
                    }
                    else
                    {
                        Analytics.logScreenView(
                            "Radio", 
                            "Show Track Info", 
                            "Invalid 7.html"
                        );
                    }
                }
            });
		}
	}
	
	private void showRefreshAction()
	{
		// If the refresh item exists it shows the progress view now; otherwise the request is kept
		// until onCreateOptionsMenu creates the item.
		if (refreshMenuItem != null)
		{
			// Set the progress view
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			
			startProgressWhenReady = false;
		}
		else
			startProgressWhenReady = true;
	}
	
	void hideRefreshAction()
	{
		// Remove the progress view, if active, and add back the refresh action
		if (refreshMenuItem != null)
		{
			// Restores the plain refresh item and drops any deferred spinner request.
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		
		startProgressWhenReady = false;
	}
	
}
