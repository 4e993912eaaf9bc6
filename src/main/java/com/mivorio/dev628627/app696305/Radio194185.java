/*
 * Shows one playlist of tracks and drives playback through an AudioService reached via
 * playerConnection, using an AudioCacheService, when connected, for per-track download state. The
 * playlist is built straight from resource arrays, or, when those arrays mark it as expandable,
 * comes from Radio194185_PlaylistManager, which is asked to load, expand or save it and answers
 * with broadcasts that PlaylistManagerReceiver handles. Once isSameAs shows the activity and the
 * service hold the same list, they share one Playlist object, and most UI updates run only while
 * the service holds this activity's list. onStart binds the player service and registers three
 * receivers, and onStop undoes both, so receiver callbacks run only between those calls. The
 * track-info dialog, its lookup task and the refresh spinner keep their state in fields that are
 * saved to the instance bundle and read back in onCreate.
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
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * Also serves as the adapter's track-click and context-menu listener; updateTrackList passes the
 * activity for both when it creates the PlaylistAdapter.
 */
public class Radio194185 
extends MivorioActivity 
implements 
View.OnClickListener, 
PlaylistAdapter.TrackClickListener,
PlaylistAdapter.ContextMenuListener
{
	/**
	 * Keys for the instance-state bundle. onSaveInstanceState writes each one and onCreate reads
	 * it back, so a key changed in only one of those places drops that value on recreation.
	 */
	private static final String STATE_START_PROGRESS = "StartProgressWhenActionReady";
	private static final String STATE_NEED_REFRESH = "NeedRefreshAction";

	private static final String STATE_LAST_BAD_7 = "LastBad7Html";
	private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String STATE_INFO_SCROLL_POS = "TrackInfoScrollY";
	private static final String STATE_TITLE_ALBUM = "TrackInfoAlbum";
	private static final String STATE_TITLE_ARTIST = "TrackInfoArtist";
	private static final String STATE_TITLE_YEAR =  "TrackInfoYear";
	private static final String STATE_TITLE_SHOUTCAST = "TrackInfoShoutcast";
	private static final String STATE_TITLE_DESCRIPTION = "TrackInfoDescription";
	private static final String STATE_TITLE_TITLE =  "TrackInfoTitle";

	private static final String STATE_STATUS_TEXT = "StatusText";
	private static final String STATE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
	
	private static final String APP_TAG = "Radio";
	private static final String ACTIVITY_TAG = "Radio194185";

	/**
	 * File name sent to the playlist manager with every load, save and expand request, so all
	 * three act on the same stored playlist.
	 */
	private static final String PLAYLIST_FILENAME = "Radio194185_playlist.json";
	/**
	 * Set as the path of every expander built here, so the resource-built playlist and the
	 * manager-built playlist both carry it.
	 */
	private static final String PLAYLIST_KEY = "Radio194185/radio_playlist_696305_628627_194185";
	/**
	 * Preferences file where setRepeatMode and setPlaylistMode store the chosen enum name under
	 * REPEAT_MODE and PLAYLIST_MODE.
	 */
	private static final String PREF_STORE = "com.mivorio.dev628627.app696305.AudioActivity";

	/**
	 * Extras attached to intents sent to the audio and cache services. Their string values must
	 * match what those services read.
	 */
	private static final String EXTRA_TRACK_INDEX = "com.mivorio.dev628627.app696305.extra.TRACK_INDEX";
	private static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev628627.app696305.extra.PLAYER_TYPE";
	private static final String EXTRA_FROM_URI = "com.mivorio.dev628627.app696305.extra.FROM_URI";
	private static final String EXTRA_AUTOPLAY = "com.mivorio.dev628627.app696305.extra.AUTOPLAY";

	private static final String PLAYLIST_MANAGER_FILENAME_EXTRA = "com.mivorio.dev628627.app696305.PlaylistManager.extra.FILENAME";

	/**
	 * Actions that onStart registers AudioServiceReceiver for; a broadcast with any other action
	 * never reaches it.
	 */
	private static final String AUDIO_STATE_CHANGED = "com.mivorio.dev628627.app696305.broadcast.STATE_CHANGED";
	private static final String AUDIO_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev628627.app696305.broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String AUDIO_POSITION_CHANGED = "com.mivorio.dev628627.app696305.broadcast.POSITION_CHANGED";
	private static final String AUDIO_TRACK_CHANGED = "com.mivorio.dev628627.app696305.broadcast.TRACK_CHANGED";
	private static final String AUDIO_ERROR = "com.mivorio.dev628627.app696305.broadcast.ERROR";

	/**
	 * Replies of the ringtone service; onStart registers SetRingtoneReceiver for both.
	 */
	private static final String RINGTONE_SET = "com.mivorio.dev628627.app696305.SetRingtoneService.RINGTONE_SET";
	private static final String RINGTONE_ERROR = "com.mivorio.dev628627.app696305.SetRingtoneService.ERROR";

	/**
	 * Replies of the playlist manager; onStart registers PlaylistManagerReceiver for all five.
	 */
	private static final String PLAYLIST_LOADED = "com.mivorio.dev628627.app696305.Radio194185.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED = "com.mivorio.dev628627.app696305.Radio194185.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_SAVED = "com.mivorio.dev628627.app696305.Radio194185.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String PLAYLIST_EXPANDED = "com.mivorio.dev628627.app696305.Radio194185.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_ERROR = "com.mivorio.dev628627.app696305.Radio194185.PlaylistManager.broadcast.ERROR";

	/**
	 * Written into audioService.playerType each time this activity hands its playlist to the
	 * service. It is also sent as the player-type extra when binding and when starting playback
	 * from the play button.
	 */
	private static final int PLAYER_TYPE_PLAYLIST = 3;

	/**
	 * Context-menu group ids. onCreateItemContextMenu puts the track index into each entry's item
	 * id, and onContextItemSelected picks the action by group and the track by item id.
	 */
	private static final int MENU_GROUP_RINGTONE        = 1;
	private static final int MENU_GROUP_NOTIFY          = 2;
	private static final int MENU_GROUP_ALARM           = 3;
	private static final int MENU_GROUP_SHARE           = 4;

	private static final int MENU_GROUP_INFO            = 6;

	private static final int MENU_GROUP_CACHE           = 11;
	private static final int MENU_GROUP_CACHE_STREAM    = 12;
	private static final int MENU_GROUP_CACHE_CANCEL    = 13;

	private static final int MENU_GROUP_PLAY            = 14;
	private static final int MENU_GROUP_STREAM          = 15;

	private static final int MENU_GROUP_PAUSE           = 16;
	private static final int MENU_GROUP_STOP            = 17;
	private static final int MENU_GROUP_RESET           = 18;
	private static final int MENU_GROUP_CACHE_DELETE    = 19;
	
	/**
	 * Ids of the managed dialogs, created in onCreateDialog and filled or started in
	 * onPrepareDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GET_TRACK_INFO = 3;

	/**
	 * Each of the three sound values is used three ways: as the pending sound type, as the
	 * permission request code, and as the switch key in onRequestPermissionsResult.
	 * REQUEST_WRITE_SETTINGS is the result code used for the system settings page.
	 */
	private static final int REQUEST_PERMISSION_RINGTONE = 1;
	private static final int REQUEST_PERMISSION_NOTIFY = 2;
	private static final int REQUEST_PERMISSION_ALARM = 3;
	private static final int REQUEST_WRITE_SETTINGS = 50;

	private static boolean isFirstLaunch = true;

	/**
	 * Static, so one helper is shared by every instance of this activity; isParentReachable asks
	 * it.
	 */
	private static MivorioActivity.ActivityHelper navigationHelper = new MivorioActivity.ActivityHelper();
	
	private int toolbarColor;
	
	/**
	 * These flags gate which context-menu entries are built and acted on. With these starting
	 * values the ringtone, notification and alarm entries are not added, while the share entry is.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	private boolean shareEnabled = true;
	/**
	 * When true, onCreateOptionsMenu pins the share action to the toolbar; when false, it removes
	 * the action.
	 */
	private boolean shareInMenu = true;

	/**
	 * Tint for the control icons and texts. applyToolbarColors replaces the default with the theme
	 * color or a preset, and secondaryColor is derived from it.
	 */
	private int iconColor = 0xDFFFFFFF;
	private int secondaryColor = 0xDFFFFFFF;

	/**
	 * Sound type and track index of a request that is waiting on a permission dialog or on the
	 * write-settings page. A value of -1 in either field means nothing is pending, and the
	 * handlers reset both once the request is resolved.
	 */
	private int pendingRingtoneType = -1;
	private int pendingItemIndex = -1;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private SeekBar seekBar;
	private TextView trackTitleView;
	private TextView currentTimeView;
	
	private Playlist playlist;
	private PendingTask cacheMonitor;
	/**
	 * Flipped on each blink tick. The value before the flip decides whether the time text is shown
	 * or hidden.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity, so runnables posted to it run on the activity's thread.
	 * Track-info callbacks use it to reach the dialogs.
	 */
	private final Handler handler = new Handler();
	/**
	 * Screen rotation of the default display, recorded in onCreate.
	 */
	private int displayRotation = -1;

	/**
	 * Together these keep onStart from binding twice. A bind request sets serviceBindRequested
	 * before the connection arrives, and onStop unbinds when either flag is set, then clears both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	private AudioService audioService;
	private AudioCacheService cacheService;
	private boolean cacheServiceBound;
	/**
	 * Last text passed to setTrackTitle. It is saved in the bundle, restored into the title view,
	 * and compared with the no_track string when deciding whether to blank the title.
	 */
	private String statusText;
	
	/**
	 * Stays -1 until onCreate fills it with the app's default color. It is used when the share
	 * text falls back to the app name.
	 */
	int appColor = -1;
	/**
	 * Refreshed from PodcastPreferences in every onStart.
	 */
	private PlayerType streamType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * When true, the next service connection or track-list update starts track 0 and clears the
	 * flag. onCreate sets it to false.
	 */
	private boolean startPlaybackOnConnect;

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * playlistExpandable chooses the manager path and is saved in the bundle. needRefreshAction
	 * keeps the refresh menu item. refreshSpinnerPending records a spinner that was requested
	 * before that menu item existed, so onCreateOptionsMenu can start it.
	 */
	private boolean playlistExpandable;
	private boolean needRefreshAction;
	private boolean refreshSpinnerPending;
	private MenuItem refreshMenuItem;

	/**
	 * Track-info dialog state: whether the dialog is on screen, the item whose lookup is running,
	 * the running task, and the texts and scroll offset the dialog shows. Everything except the
	 * task and the view is saved across recreation.
	 */
	boolean showingTrackInfo;
	AudioItem pendingTrackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Uri of the last live stream whose info lookup failed or came back empty. isNewBadTrackHtml
	 * compares against it, so that stream is not looked up again.
	 */
	volatile String lastBadTrackHtml;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
    /**
     * Content view of the track-info dialog, inflated in onCreateDialog. onPrepareDialog reads it
     * to fill the dialog, and onSaveInstanceState reads it for the scroll offset.
     */
    private View trackInfoView;
	int trackInfoScrollY;
	
	/**
	 * Background cache reconciliation task; onStop cancels it and drops the reference.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Set while the activity hands over a non-configuration instance, and cleared again in
	 * onPause.
	 */
	private boolean retainingInstance;

	/**
	 * On connect, stores the service, refreshes the controls and reconciles the two playlists. A
	 * service with no playlist, or an empty one, gets this one. A service already holding the same
	 * list lends its object to the activity and the adapter.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder serv) {
			// Bind the service to our local object.
			audioService = (AudioService) ((ServiceBinder) serv).serviceReference.get();
			serviceBound = true;

			updatePlaybackUi();

			// A paused service gets the blinking time text again, because onStop stopped the
			// timer.
			if (audioService != null && isPlaylistPlaying()) {
				if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
					if (blinkTimer != null) {
						blinkTimer.start();
					}
				}
			}
			
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = PLAYER_TYPE_PLAYLIST;
					audioService.setAutoPlay(false);
				}
				else if (playlist.isSameAs(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.playerType = PLAYER_TYPE_PLAYLIST;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
				// A deferred start waits here until a service exists, and it runs only when a
				// playlist is present too.
				if (startPlaybackOnConnect) {
					playTrackAt(0);
					startPlaybackOnConnect = false;
				}
			}
		}

		// Only the flag is cleared; audioService keeps its last value until onDestroy.
		@Override
		public final void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}

	};

	/**
	 * Switches the connected cache service to this activity's cache file. Losing the connection
	 * also drops cacheMonitor.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder serv) {
			// Bind the service to our local object.
			cacheService = (AudioCacheService) ((ServiceBinder) serv).serviceReference.get();
			cacheServiceBound = true;
			cacheService.switchCache("Radio194185_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			cacheMonitor = null;
		}
	};
	
	/**
	 * Each tick toggles the current-time text between visible and invisible. A Paused state, or a
	 * paused service found on connect or on load, starts the timer. The Preparing, Stopped and
	 * Playing states and onStop stop it and leave the text visible.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Reads the service position, puts it on the seek bar and into the time text, and reposts
	 * itself after 1000 ms for as long as the service reports playing. Once playback stops, it
	 * simply is not reposted. A position of -1 shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormat.format(position));
					}
					else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					// Without a seek bar, the loop keeps going through the time view instead.
					int position = audioService.getPosition();
					if (position != -1) {
						setCurrentTimeText(TimeFormat.format(position));
					}
					else {
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Cache broadcasts need no handling in this activity.
		}
	}

	/**
	 * Ignores every broadcast while the service holds a different playlist, so playback from
	 * elsewhere leaves this screen alone. State changes also redraw the list.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if (!isPlaylistPlaying()) {
				return;
			}

			if (AUDIO_STATE_CHANGED.equals(action)) {
				final String stateName = intent.getStringExtra("com.mivorio.dev628627.app696305.extra.STATE");
				intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);

				// valueOf throws for a missing or unknown name, so only PlaybackState names may
				// arrive in the state extra.
				final AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateName);
				switch (newState) {
				// While preparing, the time text stands and progress is reset to 0 until real
				// positions arrive.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayControls(true);
					if (blinkTimer != null && currentTimeView != null) {
						blinkTimer.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;
				// onStop nulls seekBar, so it is looked up again before being reset.
				case Stopped:
					if (seekBar == null) {
						seekBar = (SeekBar)findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					updatePlayControls(false);
					if (blinkTimer != null && currentTimeView != null) {
						blinkTimer.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					if (statusText != null) {
						// Clear the track title unless it shows "no track".
						if (!statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
					}
					break;
				// updatePlaybackUi refreshes the title and restarts the progress loop, and any
				// blink left from a pause is ended.
				case Playing:
					updatePlaybackUi();
					updatePlayControls(true);
					if (blinkTimer != null && currentTimeView != null) {
						blinkTimer.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					break;
				// Only the play/pause buttons change here; the time text starts blinking to mark
				// the pause.
				case Paused:
					updatePlayControls(false);
					if (blinkTimer != null) {
						blinkTimer.start();
					}
					break;
				default:
					break;
				}
				
				// Rows are redrawn after every state change so they reflect the new playback
				// state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if (AUDIO_POSITION_CHANGED.equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev628627.app696305.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormat.format(position));
				}
				else {
					int position = intent.getIntExtra("com.mivorio.dev628627.app696305.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormat.format(position));
				}
			}
			else if (AUDIO_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
				// An empty text shows no_track. A non-empty text that arrives while stopped blanks
				// the title unless the title already reads no_track, matching the Stopped case
				// above.
				final String nowPlayingText = intent.getStringExtra("com.mivorio.dev628627.app696305.extra.NOW_PLAYING_TEXT");
				String description = nowPlayingText;
				if (description == null || description.length() == 0) {
					description = getString(R.string.no_track);
				}
				else if (audioService != null) {
					AudioService.PlaybackState state = audioService.getPlaybackState();
					if (state == AudioService.PlaybackState.Stopped) {
						if (statusText != null) {
							// Clear the track title unless it shows "no track".
							if (!statusText.equals(getString(R.string.no_track))) {
								description = "";
							}
						}
					}
				}
				setTrackTitle(description);
			}
			else if (AUDIO_TRACK_CHANGED.equals(action)) {
				// Nothing to do.
			}
			else if (AUDIO_ERROR.equals(action)) {
				// A null message leaves the current title in place.
				final String message = intent.getStringExtra("com.mivorio.dev628627.app696305.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if (RINGTONE_SET.equals(action)) {
				// Ringtone was set. Currently no additional processing.
			}
			else if (RINGTONE_ERROR.equals(action)) {
				// An error occurred setting the ringtone. Currently no additional processing.
			}
		}
		
	}
	
	/**
	 * LOADED and EXPANDED both take the manager's current playlist, force repeat OFF, keep the
	 * present order, sync the list into the service and rebuild the rows. LOADED also saves the
	 * list, while EXPANDED ends the refresh spinner. NOT_LOADED falls back to expanding from the
	 * resource files.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if (PLAYLIST_LOADED.equals(action)) {
				// Computed before the field is replaced, so it compares the service's list with
				// the old local playlist. The service is switched only if it had no list or was
				// playing this screen's list.
				boolean updateService = (
						audioService != null && 
						(audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSameAs(playlist))
					);
				// Repeat is reset to OFF on every load, so a stored repeat choice does not carry
				// into the new list.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.PlaylistOrder order = getPlaylistMode();
				Playlist newPlaylist = Radio194185_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.order = order;
					syncServicePlaylist(playlist);
					updateTrackList();
					// savePlaylist publishes this playlist to the manager and then starts a save.
					savePlaylist();

					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = PLAYER_TYPE_PLAYLIST;
					}

					updatePlaybackUi();

					// Same blink recovery as on connect, because the playlist object has just
					// changed.
					if (audioService != null && isPlaylistPlaying()) {
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
							if (blinkTimer != null) {
								blinkTimer.start();
							}
						}
					}
				}
			}
			else if (PLAYLIST_NOT_LOADED.equals(action)) {
				refreshPlaylistFromFiles();
			}
			else if (PLAYLIST_EXPANDED.equals(action)) {
				boolean updateService = (
						audioService != null && 
						(audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSameAs(playlist))
					);
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.PlaylistOrder order = getPlaylistMode();
				Playlist newPlaylist = Radio194185_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.order = order;
					syncServicePlaylist(playlist);
					updateTrackList();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = PLAYER_TYPE_PLAYLIST;
					}
				}

				// The spinner stops even when no playlist came back.
				stopRefreshAnimation();
			}
			else if (PLAYLIST_SAVED.equals(action)) {
				// Nothing to do.
			}
			else if (PLAYLIST_ERROR.equals(action)) {
				// Only ERROR_EXPANDING stops the spinner and other statuses are ignored; a name
				// that is not a PlaylistStatus makes valueOf throw.
				String stateName = intent.getStringExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.STATUS");
				if (stateName != null) {
					PlaylistStatus stateStatus = PlaylistStatus.valueOf(stateName);

					switch (stateStatus) {
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	// Hands a newly loaded playlist to the audio service, keeping the service's current track current.
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// Callers assign the field before calling, so this compares the service's list
				// with the new one. An equal list keeps the new list's index unchanged, and an
				// unrelated list returns without touching the service.
				if (!servicePlaylist.isEqualTo((Object) playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// The service's index is reused when it still points at the service's current
					// item; otherwise the new list is searched by item, then by uri. For example,
					// if the current item now sits at row 2 of the new list, the index becomes 2.
					// If the item is absent, the result is -1 and the new list's own index stays.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem trackItem = audioService.getCurrentItem();
						if (trackItem != null) {
							// Look for the same item, then for the same url.
							index = newPlaylist.indexOf(trackItem);
							if (index == -1) {
								index = newPlaylist.indexOf(trackItem.uri);
							}
						}
						else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The service's playback state is copied so the new list reports the same state.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			// Reached whenever a service exists and the lists were not unrelated, including when
			// the service had no playlist at all.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = PLAYER_TYPE_PLAYLIST;
		}
	}

	/**
	 * OK and Cancel share one listener, which tells them apart by the which argument. Dismissing
	 * the dialog without a button goes to the cancel listener.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener oncancelListener) {
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(oncancelListener)
			.create()
			.show();
	}

	/**
	 * Reuses a single Toast and swaps only its text. Null or empty text shows nothing.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * An argument of -1 takes the icon color from the toolbar theme's foreground, and keeps the
	 * old value if there is no such theme. Any other argument is used as is. The accent lookup
	 * receives iconColor as its fallback. Play, pause and stop are then tinted with SRC_IN, and
	 * the title and time texts are colored.
	 */
	private void applyToolbarColors(int presetColor) {
		if (presetColor == -1) {
			// Take the icon color from the toolbar theme.
			int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				iconColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, themeId));
			}
		}
		else {
			iconColor = presetColor;
		}
		secondaryColor = iconColor;
		int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), iconColor);
		}

		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(iconColor);
		}

		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(iconColor);
		}

		imageView = (ImageView)findViewById(R.id.stop);
		if (imageView != null) {
			imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
	}

	
	/**
	 * Looks the view up lazily because onStop or early callers may find it unset; nothing happens
	 * if the layout has no such view.
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}
	
	/**
	 * Sets the local current index, then fetches the item through the adapter. Only when both an
	 * item and a service exist does it hand over the playlist, turn off auto-play and start the
	 * play action with the index. Without a bound connection, it also binds again with the same
	 * intent.
	 */
	private void playTrackAt(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = (AudioItem)adapter.getItem(index);
		}
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = PLAYER_TYPE_PLAYLIST;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, Radio194185.this, audioService.getClass());
				intent.putExtra(EXTRA_TRACK_INDEX, index);
				startService(intent);
				// Clearing the cached view makes updatePlaybackUi rewrite the title, since that
				// method sets the title only while this field is null.
				trackTitleView = null;
				if (!serviceBound) {
					serviceBindRequested = true;
					bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				}
				else {
					updatePlaybackUi();
				}
			}
		}
	}

	/**
	 * statusText is stored even when the view is missing, so saved state still holds the latest
	 * title.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * True only when a service exists and its playlist isSameAs this one. Most receiver and
	 * control paths test this before touching the UI.
	 */
	private boolean isPlaylistPlaying() {
		return (
				audioService != null && 
				playlist != null && 
				playlist.isSameAs(audioService.getPlaylist())
				);
	}
	
	/**
	 * Returns true when there is no telephony service, or when the device reports any phone type
	 * other than PHONE_TYPE_NONE.
	 */
	private boolean hasNoGsmPhone() {
		TelephonyManager telMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return (telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Before API 23, writing system settings needs no runtime grant, so the answer is true.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		else {
			return true;
		}
	}
	
	/**
	 * Maps a RingtoneManager type to its display string. Any other type throws, so callers pass
	 * only the three handled types.
	 */
	private String getSoundTypeName(int type) {
		String ret = "";
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			ret = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			ret = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			ret = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return ret;
	}

	/**
	 * Lower-cases the tag and appends a suffix, so "Radio" gives "radio_event".
	 */
	private static String getAnalyticsEventName() {
		return "Radio".toLowerCase() + "_event";
	}
	
	/**
	 * Checks run in order: external storage mounted, a playlist present, a valid index, a non-live
	 * item. Ringtones also need hasNoGsmPhone to be true. When all checks pass, SetRingtoneService
	 * receives the item, the playlist folder and the type; each failure shows its own long toast.
	 */
	private void setItemAsSound(int index, int soundType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(index)) {
					item  = playlist.getItem(index);
				}
				if (item != null) {
					if (item.type.isLive()) {
						Toast.makeText(Radio194185.this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
					}
					else if (hasNoGsmPhone() || soundType != RingtoneManager.TYPE_RINGTONE) {
						Intent intent = new Intent(Radio194185.this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev628627.app696305.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev628627.app696305.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev628627.app696305.SetRingtoneService.RINGTONE_TYPE", soundType);
						startService(intent);
					}
					else {
						Toast.makeText(Radio194185.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(Radio194185.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(Radio194185.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(Radio194185.this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The pending pair is stored first because the permission callbacks read pendingItemIndex
	 * later. Without the storage grant, it either explains and then asks or asks directly, using
	 * the type as request code. With the grant, it maps the type to a RingtoneManager type at once
	 * and clears the pair.
	 */
	private void setSoundWithPermission(int type, int index) {
		pendingRingtoneType = type;
		pendingItemIndex = index;
		if (ContextCompat.checkSelfPermission(Radio194185.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {
			// See if we should explain why we're requesting this permission. 
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request), 
						new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// The stored type is the request code, since the dialog callback runs
							// after the method's arguments are gone.
							ActivityCompat.requestPermissions(Radio194185.this, 
									new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
							break;
						default:
							pendingRingtoneType = -1;
							pendingItemIndex = -1;
							break;
						}
					}
				}, 
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRingtoneType = -1;
						pendingItemIndex = -1;
					}
				});
			}
			else {
				ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		}
		else {
			switch (type) {
			case REQUEST_PERMISSION_RINGTONE:
				// Set ringtone for the item
				setItemAsSound(index, RingtoneManager.TYPE_RINGTONE);
				break;
			case REQUEST_PERMISSION_NOTIFY:
				// Set notification sound for the item
				setItemAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case REQUEST_PERMISSION_ALARM:
				// Set alarm sound for the item
				setItemAsSound(index, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			pendingRingtoneType = -1;
			pendingItemIndex = -1;
		}
	}

	/**
	 * OK opens the system write-settings page for this package, and onActivityResult resumes the
	 * stored request. Cancel or dismissing the dialog clears the request.
	 */
	private void requestWriteSettingsPermission(int type, int index) {
		pendingRingtoneType = type;
		pendingItemIndex = index;
		showPermissionDialog(getString(R.string.write_settings_permission_request), 
				new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.mivorio.dev628627.app696305"));
					startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
					break;
				default:
					pendingRingtoneType = -1;
					pendingItemIndex = -1;
					break;
				}
			}
		}, 
		new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingRingtoneType = -1;
				pendingItemIndex = -1;
			}
		});
	}

	/**
	 * A null uri counts as not new, so a live item without a uri is shown with empty info and no
	 * lookup.
	 */
	private boolean isNewBadTrackHtml(String newVal) {
		boolean ret = false;
		if (newVal != null && !newVal.equals(lastBadTrackHtml)) {
			ret = true;
		}
		return ret;
	}
	
	/**
	 * Worked example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)". With
	 * no title the url is used instead, and the url is also appended when the item has now-playing
	 * info. A non-empty result is wrapped in the listening_to string.
	 */
	private String getNowPlayingText(AudioItem item) {
		String msg;
		if (item != null) {
			msg = item.title;
			if (msg != null && msg.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				// For example, no artist with album "B" and year "2001" gives "Song (B, 2001)".
				// When none of the three is present, no parentheses are added.
				if (hasArtist || hasAlbum || hasYear) {
					msg += " (";
					if (hasArtist) {
						msg += artist;
						if (hasAlbum) {
							msg += ", " + album;
						}
						if (hasYear) {
							msg += ", " + year;
						}
					}
					else if (hasAlbum) {
						msg += album;
						if (hasYear) {
							msg += ", " + year;
						}
					}
					else if (hasYear) {
						msg += year;
					}
					msg += ")";
				}
				if (item.hasShareableUri()) {
					if (msg.length() > 0) {
						msg += " ";
					}
					msg += item.uri;
				}
			}
			else {
				msg = item.uri;
				if (msg == null || msg.length() == 0) {
					msg = "";
				}
			}
		}
		else {
			msg = "";
		}
		// Returns "" rather than a wrapped empty message; callers test for length 0 and substitute
		// the app name.
		return msg.length() > 0 ? getString(R.string.listening_to, msg) : "";
	}
	
	/**
	 * Does nothing while the service holds another list. With a current track, it writes the title
	 * only when the title view is unset, shows the position or 0:00, and starts the one-second
	 * progress loop while playing. The play/pause visibility then follows the service.
	 */
	void updatePlaybackUi() {
		if (audioService != null && isPlaylistPlaying()) {
			if (audioService.hasCurrentTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				int position = audioService.getPosition();
				if (position != -1) {
					setCurrentTimeText(TimeFormat.format(position));
				}
				else {
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying() && currentTimeView != null) {
					currentTimeView.postDelayed(progressUpdater, 1000);
				}
			}
			else {
				setCurrentTimeText("0:00");
			}
			updatePlayControls(audioService.isPlaying());
		}
	}

	/**
	 * Pause is shown and play hidden only while playing and while this screen's list is the
	 * service's list; playback of any other list leaves the play button visible. The buttons are
	 * looked up lazily.
	 */
	private void updatePlayControls(boolean isPlaying) {
		boolean updateForPlaying = false;
		if (isPlaying) {
			updateForPlaying = isPlaylistPlaying();
		}
		
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (updateForPlaying) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (updateForPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Publishes a template playlist through setCurrentPlaylist: the key path, the current order,
	 * repeat OFF and this class name. It then starts the manager's EXPAND action with the four
	 * resource array ids and the file name, with save-after-expanding set. The reply arrives as
	 * EXPANDED or ERROR, and either one stops the spinner started here.
	 */
	private void refreshPlaylistFromFiles() {
		Intent intent = new Intent("com.mivorio.dev628627.app696305.Radio194185.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio194185_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = PLAYLIST_KEY;
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.order = Radio194185.this.getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.className = getClass().getName();
		Radio194185_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.FILES_RES_ID", R.array.Radio194185_track_files);
		intent.putExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio194185_track_titles);
		intent.putExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio194185_track_descriptions);
		intent.putExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio194185_track_types);
		intent.putExtra(PLAYLIST_MANAGER_FILENAME_EXTRA, PLAYLIST_FILENAME);
		intent.putExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshAnimation();
	}
	
	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist. It then scrolls to
	 * the row saved under listIndex in this activity's private preferences, or row 0 if nothing is
	 * saved.
	 */
	void updateTrackList() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio194185));
			}
			else {
				PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int firstVisibleIndex = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(firstVisibleIndex);
				}
			}

			if (startPlaybackOnConnect && playlist != null && audioService != null) {
				boolean listsMatch = playlist.isSameAs(audioService.getPlaylist());
				// && binds tighter than ||, so this reads preparing || (isPaused() &&
				// !listsMatch). A preparing service always gets track 0; a paused one only when it
				// holds another playlist.
				if (audioService.getPlaybackState() == AudioService.PlaybackState.Preparing || audioService.isPaused() && !listsMatch) {
					playTrackAt(0);
				}
				startPlaybackOnConnect = false;
			}
		}
	}

	
	/**
	 * Applies the mode to the service and to the local list and stores its enum name. commit
	 * writes synchronously, before the toast appears.
	 */
	private void setRepeatMode(Playlist.RepeatMode newVal, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(newVal);
		}
		if (playlist != null) {
			playlist.repeatMode = newVal;
		}

		SharedPreferences prefs = getSharedPreferences(PREF_STORE, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", newVal.name());
				editor.commit();
			}
		}
		
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	
	/**
	 * The local list and the service's list, possibly the same object, both get the order; its
	 * name is stored as PLAYLIST_MODE.
	 */
	private void setPlaylistMode(Playlist.PlaylistOrder newVal, String message) {
		if (playlist != null) {
			playlist.order = newVal;
		}
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.order = newVal;
		}

		SharedPreferences prefs = getSharedPreferences(PREF_STORE, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", newVal.name());
				editor.commit();
			}
		}
		
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	
	/**
	 * Prefers the local list's order, then the service's order, and falls back to SEQUENTIAL only
	 * when neither exists.
	 */
	private Playlist.PlaylistOrder getPlaylistMode() {
		Playlist.PlaylistOrder order = null;
		if (order == null) {
			if (playlist != null) {
				order = playlist.order;
			}
			else {
				if (audioService != null) {
					order = audioService.getPlaylistOrder();
				}
				else {
					order = Playlist.PlaylistOrder.SEQUENTIAL;
				}
			}
		}
		return order;
	}
	
	/**
	 * Before onCreateOptionsMenu has run there is no menu item, so the request is kept in
	 * refreshSpinnerPending and replayed there.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			refreshSpinnerPending = false;
		}
		else {
			refreshSpinnerPending = true;
		}
	}
	
	/**
	 * Clears the pending flag even without a menu item, so a spinner requested before the menu
	 * existed is cancelled as well.
	 */
	void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		refreshSpinnerPending = false;
	}

	
	/**
	 * Runs on a lookup result. It clears the task and the pending item at once, then, on the
	 * handler, closes the progress dialog, builds the texts and opens the info dialog. Artist,
	 * album and year are blanked here, so those sections stay hidden for this result.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					// Hide "getting track info" progress dialog if it's active.
					removeDialog(DIALOG_GET_TRACK_INFO);

					// Compared by identity with the object that empty() returns, and treated like
					// no info. For example, title "News" and song "Live Set" give "News", two line
					// separators, then "Live Set".
					if (info != null && info != ShoutcastInfo.empty()) {
						final String newLine = System.getProperty("line.separator");
						if (info.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + newLine + newLine + info.getSongTitle();
						}
						else {
							trackInfoTitle = item.title;
						}
						// A nonzero online value picks the online string. The listener, peak,
						// maximum and bitrate lines follow, joined by line separators.
						trackInfoShoutcast = 
								(info.online != 0
									? getString(R.string.metadata_status_online)
										: getString(R.string.metadata_status_offline)
											)
												+ newLine +
												getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine +
												getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine +
												getString(R.string.metadata_max_listeners, info.maxListeners) + newLine +
												getString(R.string.metadata_bitrate, info.bitrate);
					}
					else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;

					showDialog(DIALOG_TRACK_INFO);

					// A stream whose lookup failed before is shown with empty info without asking
					// again, so isNew is false then and the event is labelled "Invalid 7.html".
					final boolean isNew = isNewBadTrackHtml(item.uri);
					if (isNew) {
						Analytics.logScreenView(APP_TAG, "Show Track Info", "Valid 7.html");
					}
					else {
						Analytics.logScreenView(APP_TAG, "Show Track Info", "Invalid 7.html");
					}
				}
			});
		}
	}

	
	///////////////////////////////
	// Interface methods
	///////////////////////////////

	@Override
	public final void onItemClick(int index) {
		// Negative indexes are ignored; a tap plays that row and logs a Play event.
		if (index >= 0) {
			playTrackAt(index);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			Analytics.logEvent(APP_TAG, "Play", ACTIVITY_TAG);
		}
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index) {
		// Built only for a valid index, with the item id carrying that index back to
		// onContextItemSelected. The info entry needs a non-null item, and the ringtone entry also
		// needs hasNoGsmPhone to return true.
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(MENU_GROUP_INFO, index, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasNoGsmPhone()) {
				menu.add(MENU_GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationSoundEnabled) {
				menu.add(MENU_GROUP_NOTIFY, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmSoundEnabled) {
				menu.add(MENU_GROUP_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(MENU_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	///////////////////////////////
	// Overridden methods
	///////////////////////////////

	@Override
	public String[] getParentClassNamesArray() {
		// Parent class names come from a string-array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		// Asks the shared static helper, passing "material".
		return navigationHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return APP_TAG;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio194185_activity_title);
	}

	/**
	 * Inflates the control bar, wires the buttons, sets up the list, restores saved state, then
	 * chooses the playlist source. Colors are applied last.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Radio194185_activity_title);

		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// NO_ID keeps the id that the controls layout gives its own root.
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null) {
			stopButton = (ImageButton)findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appColor == -1) {
			appColor = AppInfo.getDefaultColor(this);
		}

		boolean restoringTrackInfo;
		if (savedInstanceState != null) {
			boolean wasShowing = showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
			lastBadTrackHtml = savedInstanceState.getString(STATE_LAST_BAD_7);
			pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
			// Track info counts as being restored when a lookup was pending or the dialog was on
			// screen.
			restoringTrackInfo = pendingTrackInfoItem != null ? true : wasShowing;
			trackInfoTitle = savedInstanceState.getString(STATE_TITLE_TITLE);
			trackInfoAlbum = savedInstanceState.getString(STATE_TITLE_ALBUM);
			trackInfoArtist = savedInstanceState.getString(STATE_TITLE_ARTIST);
			trackInfoYear = savedInstanceState.getString(STATE_TITLE_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(STATE_TITLE_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(STATE_TITLE_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(STATE_INFO_SCROLL_POS, 0);
			statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			refreshSpinnerPending = savedInstanceState.getBoolean(STATE_START_PROGRESS);
			needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH);
			playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_EXPANDABLE);
		}
		else {
			restoringTrackInfo = false;
		}
		startPlaybackOnConnect = false;

		// While the manager is idle, an expandable list is loaded from its stored file and arrives
		// by broadcast, and a plain list is built from the resource arrays at once. While the
		// manager is busy, nothing new is started: a fresh start recomputes the flags, and a
		// running expansion shows the spinner.
		if (!Radio194185_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio194185_track_types, R.array.Radio194185_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Accept a day-old playlist unless track info is being restored.
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
			}
			else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = PLAYLIST_KEY;
				Playlist.PlaylistExpander filled = expander.withResources(this, R.array.Radio194185_track_files,
						R.array.Radio194185_track_titles, R.array.Radio194185_track_descriptions,
						R.array.Radio194185_track_types);
				filled.source = Playlist.PlaylistSource.AUTOMATIC;
				filled.order = getPlaylistMode();
				filled.repeatMode = Playlist.RepeatMode.OFF;
				filled.className = getClass().getName();
				playlist = filled.build();
				updateTrackList();
			}
		}
		else {
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio194185_track_types, R.array.Radio194185_track_files);
			}
			if (Radio194185_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.showBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// Theme colors are applied first; onToolbarSwatchReady may replace them later.
		applyToolbarColors(-1);
	}

	/**
	 * Play, pause and stop send service intents and do nothing without a service. Previous and
	 * next use the service only when it holds this list; otherwise they move the local selection
	 * and redraw. Shuffle toggles the order, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then
	 * back to OFF.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = PLAYER_TYPE_PLAYLIST;
					Intent intent = new Intent(audioService.getPlayAction(), null, Radio194185.this, audioService.getClass());
					// Without a playlist, index 0 is sent.
					int index = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra(EXTRA_TRACK_INDEX, index);
					intent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE_PLAYLIST);
					startService(intent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent(APP_TAG, "Play", ACTIVITY_TAG);
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, Radio194185.this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, Radio194185.this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev) {
				if (isPlaylistPlaying()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, Radio194185.this, audioService.getClass());
					startService(intent);
				}
				else {
					// The service isn't playing this playlist; move the selection locally.
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(Radio194185.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.next) {
				if (isPlaylistPlaying()) {
					Intent intent = new Intent(audioService.getNextAction(), null, Radio194185.this, audioService.getClass());
					startService(intent);
				}
				else {
					// The service isn't playing this playlist; move the selection locally.
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(Radio194185.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.indicator_shuffle) {
				if (getPlaylistMode() == Playlist.PlaylistOrder.SEQUENTIAL) {
					setPlaylistMode(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setPlaylistMode(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * An item id of -1 is not one of this activity's entries and goes to the base class, as does
	 * any unknown group; every handled group returns true.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result;
		final int index = item.getItemId();
		if (index != -1) {
			switch (item.getGroupId()) {
			case MENU_GROUP_RINGTONE:
				// Sound entries first make sure write-settings access is granted, going through
				// the settings page when it is missing, and then handle storage permission.
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(REQUEST_PERMISSION_RINGTONE, index);
					}
					else {
						requestWriteSettingsPermission(REQUEST_PERMISSION_RINGTONE, index);
					}
				}
				break;
			case MENU_GROUP_NOTIFY:
				if (notificationSoundEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(REQUEST_PERMISSION_NOTIFY, index);
					}
					else {
						requestWriteSettingsPermission(REQUEST_PERMISSION_NOTIFY, index);
					}
				}
				break;
			case MENU_GROUP_ALARM:
				if (alarmSoundEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(REQUEST_PERMISSION_ALARM, index);
					}
					else {
						requestWriteSettingsPermission(REQUEST_PERMISSION_ALARM, index);
					}
				}
				break;
			case MENU_GROUP_SHARE:
				if (shareEnabled) {
					Intent sharingIntent = null;
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(index);
						if (selectedItem != null) {
							// The item's own text is used, and an empty one falls back to the app
							// name.
							String text = getNowPlayingText(selectedItem);
							if (text.length() == 0) {
								text = getString(R.string.listening_to, AppInfo.getAppName(this, appColor));
							}
							sharingIntent = new Intent(Intent.ACTION_SEND);
							sharingIntent.setType("text/plain");
							sharingIntent.putExtra(Intent.EXTRA_TEXT, text);
						}
						else {
							Toast.makeText(Radio194185.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(Radio194185.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (sharingIntent != null) {
						startActivity(sharingIntent);
					}
				}
				break;
			case MENU_GROUP_INFO:
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(index);
					if (trackItem != null) {
						trackItem.type.isLive();
						// Only records the item and shows the progress dialog; onPrepareDialog
						// then starts the matching lookup.
						pendingTrackInfoItem = trackItem;
						showDialog(DIALOG_GET_TRACK_INFO);
					}
				}
				break;
			case MENU_GROUP_CACHE:
				if (playlist != null) {
					final AudioItem cacheItem = playlist.getItem(index);
					// Live and non-downloadable items are skipped. With a cache service the
					// download call is direct; otherwise a DOWNLOAD intent starts the service,
					// with the autoplay extra true here and false for the stream-cache entry.
					if (cacheItem != null && cacheItem.isDownloadable() && !cacheItem.type.isLive()) {
						if (cacheService != null) {
							cacheService.download(cacheItem.uri, false, true);
						}
						else {
							Intent intent = new Intent("com.mivorio.dev628627.app696305.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra(EXTRA_FROM_URI, cacheItem.uri);
							intent.putExtra(EXTRA_AUTOPLAY, true);
							startService(intent);
						}
						getAnalyticsEventName();
						getActivityTitleForAnalytics();
						Analytics.logEvent(APP_TAG, "Play", ACTIVITY_TAG);
					}
				}
				break;
			case MENU_GROUP_CACHE_STREAM:
				if (playlist != null) {
					final AudioItem cacheItem = playlist.getItem(index);
					if (cacheItem != null && cacheItem.isDownloadable() && !cacheItem.type.isLive()) {
						if (cacheService != null) {
							cacheService.download(cacheItem.uri, false, false);
						}
						else {
							Intent intent = new Intent("com.mivorio.dev628627.app696305.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra(EXTRA_FROM_URI, cacheItem.uri);
							intent.putExtra(EXTRA_AUTOPLAY, false);
							startService(intent);
						}
					}
				}
				break;
			case MENU_GROUP_CACHE_CANCEL:
				if (playlist != null && cacheService != null) {
					final AudioItem cacheItem = playlist.getItem(index);
					if (cacheItem != null) {
						cacheService.cancelDownload(cacheItem.uri);
					}
				}
				break;
			case MENU_GROUP_PLAY:
			case MENU_GROUP_STREAM:
				playTrackAt(index);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent(APP_TAG, "Play", ACTIVITY_TAG);
				break;
			case MENU_GROUP_PAUSE:
				if (audioService != null && playlist != null) {
					// Pause and stop act only on the service's current track, and only within this
					// same list.
					final boolean isCurrentTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
					if (isCurrentTrack) {
						audioService.playerType = PLAYER_TYPE_PLAYLIST;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, Radio194185.this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			case MENU_GROUP_STOP:
				if (audioService != null && playlist != null) {
					final boolean isCurrentTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
					if (isCurrentTrack) {
						audioService.playerType = PLAYER_TYPE_PLAYLIST;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getStopAction(), null, Radio194185.this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			case MENU_GROUP_RESET:
				if (audioService != null && playlist != null) {
					// The current track is also rewound in the service. In either case a cache
					// service resets the item's progress to 0, and the list is redrawn only if
					// something changed.
					boolean updateCache = false;
					final boolean isCurrentTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
					if (isCurrentTrack) {
						audioService.playerType = PLAYER_TYPE_PLAYLIST;
						audioService.setAutoPlay(false);
						audioService.resetPosition();
						if (cacheService != null) {
							cacheService.setItemProgress(playlist.getUri(index), 0);
						}
						updateCache = true;
					}
					else {
						if (cacheService != null) {
							cacheService.setItemProgress(playlist.getUri(index), 0);
							updateCache = true;
						}
					}
					if (updateCache) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case MENU_GROUP_CACHE_DELETE:
				if (playlist != null) {
					final AudioItem cacheItem = playlist.getItem(index);
					if (cacheItem != null) {
						if (cacheService != null) {
							cacheService.deleteItem(cacheItem.uri);
						}
						else {
							Intent intent = new Intent("com.mivorio.dev628627.app696305.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra(EXTRA_FROM_URI, cacheItem.uri);
							startService(intent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
			}
			result = true;
		}
		else {
			result = super.onContextItemSelected(item);
		}
		return result;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Returning from the settings page: if access was granted, a stored request resumes
		// through setSoundWithPermission, which may still ask for storage permission. If it was
		// not granted, the request is dropped.
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			// Returned from the settings screen where we asked to write system settings.
			if (canWriteSettings()) {
				// Perform the user's last requested action, if any.
				if (pendingRingtoneType != -1 && pendingItemIndex != -1) {
					setSoundWithPermission(pendingRingtoneType, pendingItemIndex);
				}
			}
			else {
				pendingRingtoneType = -1;
				pendingItemIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The request code is the sound type. A granted first result sets the sound for
		// pendingItemIndex, while an empty or denied result does nothing; the pending pair is
		// cleared afterwards for every code.
		switch (requestCode) {
		case REQUEST_PERMISSION_RINGTONE:
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case REQUEST_PERMISSION_NOTIFY:
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case REQUEST_PERMISSION_ALARM:
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		// Clear pending permission request, since it was handled above.
		pendingRingtoneType = -1;
		pendingItemIndex = -1;
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Binds the player service once, registers each receiver only if it is not already registered,
	 * and refreshes the controls from whatever service is already known.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		streamType = PodcastPreferences.getPlayMode(this);

		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true; // Used to keep from requesting a service more than once.
			// The bind intent carries the START action and the playlist player type.
			Intent bindIntent = new Intent("com.mivorio.dev628627.app696305.audio.action.START", null, this, AudioService.class);
			bindIntent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE_PLAYLIST);
			bindService(bindIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(AUDIO_STATE_CHANGED);
			filter.addAction(AUDIO_NOW_PLAYING_TEXT_CHANGED);
			filter.addAction(AUDIO_POSITION_CHANGED);
			filter.addAction(AUDIO_TRACK_CHANGED);
			filter.addAction(AUDIO_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(RINGTONE_SET);
			filter.addAction(RINGTONE_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(PLAYLIST_LOADED);
			filter.addAction(PLAYLIST_NOT_LOADED);
			filter.addAction(PLAYLIST_SAVED);
			filter.addAction(PLAYLIST_EXPANDED);
			filter.addAction(PLAYLIST_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}

		updatePlaybackUi();
	}

	/**
	 * Stores the list position and the current track each time the activity leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		saveListPosition();
		retainingInstance = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}


	@Override
	protected void onPrepareDialog (int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// For artist, album, year, listener info and description, the heading, divider and text
		// are each shown only when that value is non-empty, and all three are hidden otherwise. An
		// empty title shows track_has_no_title.
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						textView.setText(trackInfoTitle);
					}
					else {
						textView.setText(getString(R.string.track_has_no_title));
					}
				}
				View headingView = trackInfoView.findViewById(R.id.artist_heading);
				View lineView = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				headingView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				headingView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				headingView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the description text set above
							// has been laid out.
							scrollView.post(new Runnable() { 
								@Override
								public final void run() { 
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == DIALOG_GET_TRACK_INFO) {
			// The lookup starts each time this dialog is prepared. Live streams use
			// RemoteTrackInfoTask unless the uri failed last time, assets use AssetInfoTask on a
			// file descriptor, and anything else uses StreamTrackInfoTask.
			final AudioItem item = pendingTrackInfoItem;
			if (item != null) {
				if (item.type.isLive()) {
					if (isNewBadTrackHtml(item.uri)) {
						pendingTrackInfoItem = item;
						RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(
								new TrackInfoCallback() {
									@Override
									public void onCompletion(AudioItem readItem, final ShoutcastInfo info) {
										// An empty result also marks the uri, so the next request
										// shows empty info without another lookup.
										if (info == null || info == ShoutcastInfo.empty()) {
											// Remember the stream whose info page could not be read.
											lastBadTrackHtml = item.uri;
										}
										showTrackInfo(item, info);
									}

									@Override
									public void onError(int error) {
										// Remember the stream whose info page could not be read.
										lastBadTrackHtml = item.uri;
										trackInfoTask = null;
										pendingTrackInfoItem = null;
										handler.post(new Radio194185TrackInfoUnavailableRunnable(Radio194185.this));
									}
								});
						trackInfoTask = remoteTask;
						remoteTask.execute(new String[]{item.uri});
					}
					else {
						showTrackInfo(item, ShoutcastInfo.empty());
					}
				}
				else {
					pendingTrackInfoItem = item;
					final TrackInfoCallback callback = new TrackInfoCallback() {
						@Override
						public void onCompletion(AudioItem readItem, final ShoutcastInfo info) {
							showTrackInfo(item, info);
						}

						@Override
						public void onError(int error) {
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							handler.post(new Radio194185TrackInfoUnavailableRunnable(Radio194185.this));
						}
					};
					if (item.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(new Radio194185ShowTrackInfoListener(this, item));
						trackInfoTask = assetTask;
						try {
							String url = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							// For example, folder "audio" and uri "a.mp3" open "audio/a.mp3"; a
							// null or empty folder opens the uri as is.
							String assetName = folder != null && !"".equals(folder) ? folder + "/" + url : url;
							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetName)});
						} 
						catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							// The swap is posted so it runs after the dialog being prepared has
							// been shown; the item's own title and description are shown.
							if (handler != null) {
								handler.post(new Radio194185ShowTrackInfoFallback(this, item));
							}
						}
					}
					else {
						StreamTrackInfoTask streamTask = new StreamTrackInfoTask(callback);
						trackInfoTask = streamTask;
						streamTask.execute(new String[]{item.uri});
					}
				}
			}
			else {
				// With nothing to look up, the progress dialog is closed again with a message.
				if (handler != null) {
					handler.post(new Radio194185TrackInfoUnavailableRunnable(this));
				}
				Analytics.logScreenView(APP_TAG, "Show Track Info", "Error (AudioItem null)");
			}
		}
	}
	
	/**
	 * The info dialog keeps its inflated view in trackInfoView, and OK or cancel clear
	 * showingTrackInfo so the dialog is not restored. Cancelling the progress dialog stops a
	 * running task with interruption and removes the dialog, so the next lookup gets a fresh one.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog ret;
		switch (id) {
		case DIALOG_TRACK_INFO:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			ret = new AlertDialog.Builder(this)
					.setCancelable(true)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface d, int which) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface d) {
							showingTrackInfo = false;
						}
					})
					.create();
			break;
		case DIALOG_GET_TRACK_INFO:
			ProgressDialog progressDialog = new ProgressDialog(Radio194185.this);
			ret = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));  
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						removeDialog(DIALOG_GET_TRACK_INFO);
					}
				}
			});
			break;
		default:
			ret = super.onCreateDialog(id);
			break;
		}
		return ret;
	}


	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// Share is pinned to the toolbar with its icon, or removed entirely when shareInMenu is
		// false.
		if (shareInMenu) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only for expandable lists; a spinner requested earlier starts
		// now that the item exists.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshSpinnerPending) {
				startRefreshAnimation();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		// The share text prefers the service's now-playing text, unless it reads no_track,
		// followed by a shareable uri. Without a current track it uses the local current item, and
		// with nothing at all it names the app.
		case R.id.share:
			String shareText = "";
			if (audioService != null && audioService.hasCurrentTrack()) {
				String nowPlayingText = audioService.getNowPlayingText();
				if (nowPlayingText != null && nowPlayingText.length() > 0) {
					if (!nowPlayingText.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, nowPlayingText);
					}
				}

				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null) {
					if (currentItem.hasShareableUri()) {
						if (shareText.length() > 0) {
							shareText += " ";
						}
						shareText += currentItem.uri;
					}
				}
			}
			else {
				if (playlist != null && playlist.getCurrentIndex() != -1) {
					shareText = getNowPlayingText(playlist.getCurrentItem());
				}
			}
			if (shareText.length() == 0) {
				shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appColor));
			}

			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(shareIntent);

			handled = true;
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;
		case R.id.refresh:
			saveListPosition();
			refreshPlaylistFromFiles();
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			Analytics.logEvent(APP_TAG, "Refresh", ACTIVITY_TAG);
			Analytics.logScreenView(APP_TAG, "Refresh", null);
			handled = true;
			break;
		case R.id.shuffle_mode_on:
			setPlaylistMode(Playlist.PlaylistOrder.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setPlaylistMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		// Scrolls the current row to the top of the list, or shows a toast when there is no
		// current row.
		case R.id.goto_current_track:
			if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex())) {
				layoutManager.scrollToPositionWithOffset(playlist.getCurrentIndex(), 0);
			}
			else {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			}
			handled = true;
			break;
		default:
			break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * The pending item is written only while a lookup runs. The scroll offset is read from the
	 * live dialog view and written only while the dialog is shown, so onCreate otherwise reads 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingTrackInfoItem != null) {
			outState.putParcelable(STATE_GETTING_TRACK_INFO, pendingTrackInfoItem);
		}
		outState.putString(STATE_LAST_BAD_7, lastBadTrackHtml);

		outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(STATE_INFO_SCROLL_POS, trackInfoScrollY);
			}
		}
		outState.putString(STATE_TITLE_TITLE, trackInfoTitle);
		outState.putString(STATE_TITLE_ALBUM, trackInfoAlbum);
		outState.putString(STATE_TITLE_ARTIST, trackInfoArtist);
		outState.putString(STATE_TITLE_YEAR, trackInfoYear);
		outState.putString(STATE_TITLE_SHOUTCAST, trackInfoShoutcast);
		outState.putString(STATE_TITLE_DESCRIPTION, trackInfoDescription);

		outState.putBoolean(STATE_START_PROGRESS, refreshSpinnerPending);
		outState.putBoolean(STATE_NEED_REFRESH, needRefreshAction);
		outState.putBoolean(STATE_PLAYLIST_EXPANDABLE, playlistExpandable);
		outState.putString(STATE_STATUS_TEXT, statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onRestart(){
		super.onRestart();
		
		// Only expandable lists re-sync here. An EXPANDED status re-expands; a SAVED status
		// reloads with a 24-hour limit (24 × 60 × 60 × 1000 = 86,400,000 ms).
		if (playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus status = Radio194185_PlaylistManager.readStatus(Radio194185.this);
			if (status == PlaylistStatus.EXPANDED) {
				refreshPlaylistFromFiles();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(24L * 60L * 60L * 1000L);
			}
		}
	}

	/**
	 * Stores the first fully visible row, or 0 when no row is fully visible, plus the playlist's
	 * state name and current index. updateTrackList reads listIndex back.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleIndex == RecyclerView.NO_POSITION) {
				firstVisibleIndex = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisibleIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * maxAge is in milliseconds. The manager answers with LOADED, or with NOT_LOADED, which
	 * triggers expansion.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.mivorio.dev628627.app696305.Radio194185.PlaylistManager.action.LOAD", null, this, Radio194185_PlaylistManager.class);
		intent.putExtra(PLAYLIST_MANAGER_FILENAME_EXTRA, PLAYLIST_FILENAME);
		intent.putExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Saves an expandable list unless the manager is already saving or expanding. It then cancels
	 * cache sync, unbinds, stops the blink, unregisters all three receivers and drops cached
	 * views, so they are looked up again after a restart.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		
		if (playlistExpandable && !Radio194185_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
		if (serviceBound || serviceBindRequested) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onDestroy() {
		// Cancels a running lookup and drops the service reference; the binding itself was
		// released in onStop.
		super.onDestroy();
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		// Layout that the base activity installs as this screen's content.
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * A buttonColor of -1 leaves the control bar background unchanged. windowColor goes to
	 * applyToolbarColors, where -1 means theme colors.
	 */
	@Override
	protected void onToolbarSwatchReady(int buttonColor, int windowColor) {
		if (buttonColor != -1) {
			toolbarColor = buttonColor;
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(windowColor);
	}

	/**
	 * Publishes this playlist through setCurrentPlaylist before starting the SAVE action.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev628627.app696305.Radio194185.PlaylistManager.action.SAVE", null, Radio194185.this, Radio194185_PlaylistManager.class);
		intent.putExtra(PLAYLIST_MANAGER_FILENAME_EXTRA, PLAYLIST_FILENAME);
		Radio194185_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
	/**
	 * Background pass over the playlist that reconciles cache entries with the player. activity
	 * must be set before execute, since it is dereferenced without a check. The pass returns
	 * whether anything changed.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio194185 activity;

		@Override
		protected final Object doInBackground(final Object[] unused) {
			boolean needNotify = false;
			
			if (activity.playlist != null) {
				if (activity.cacheService != null) {
					final boolean deleteDownloads = CacheSettings.isCachingEnabled();
					final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
					
					if (activity.audioService != null) {
						// Sync from current playlist and player state.
						boolean playerMatchesUI = activity.playlist.isSameAs(activity.audioService.getPlaylist());
						// When the service plays another list, comparing against AudioItem.empty()
						// keeps every row from counting as the player's track.
						AudioItem playingTrack = (
								playerMatchesUI ? 
							activity.audioService.getCurrentItem()
							 : 
							AudioItem.empty()
						);
						
						final int count = activity.playlist.size();
						// isCancelled is checked on each pass, so a cancel from onStop ends the
						// loop early.
						for (int i = 0; i < count && !isCancelled(); i++) {
							AudioItem item = activity.playlist.getItem(i);
		
							if (item != null) {
								String uri = item.uri;
								boolean isPlayerTrack = item.isSameTrack(playingTrack);
		
								if (activity.cacheService.containsItem(uri)) {
									CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
									// A complete entry keeps its flag only when deleteDownloads is
									// true and the file exists; otherwise the flag is cleared. For
									// example, with the setting on but the file removed, the flag
									// is cleared.
									if (cacheItem.complete) {
										boolean deleteFile = (
												deleteDownloads &&
												activity.cacheService != null &&
												uri != null &&
												uri.length() > 0 &&
												new File(activity.cacheService.getItemPath(uri)).exists()
											);
										if (!deleteFile) {
											// Clear the stale flag.
											activity.cacheService.setItemComplete(uri, false);
											needNotify = true;
										}
									}
									
									CacheItem.CacheState cacheState = cacheItem.state;
									// Queued items are downloaded when auto-download is on,
									// skipping live and non-downloadable ones.
									if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
										if (item.isDownloadable() && !item.type.isLive()) {
											activity.cacheService.download(item.uri, false, false);
										}
									}
									else if (cacheState == CacheItem.CacheState.PLAYING ||
											 cacheState == CacheItem.CacheState.STREAMING) {
										// Reset items marked as playing that the player is not playing.
										if (!(playerMatchesUI && isPlayerTrack)) {
											activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
											needNotify = true;
										}
									}
								}
		
								// The player's track gets STREAMING or PLAYING while playing and
								// PAUSED while paused; any other state leaves its entry unchanged.
								if (playerMatchesUI) {
									// Update the playing item's status.
									if (isPlayerTrack) {
										if (activity.audioService.isPlaying()) {
											if (activity.audioService.isStreaming()) {
												activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
												needNotify = true;
											}
											else {
												activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
												needNotify = true;
											}
										}
										else if (activity.audioService.isPaused()) {
											activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
											needNotify = true;
										}
									}
								}
							}
						}
					}
					else {
						// No audio service; only clear stale flags.
						final int count = activity.playlist.size();
						for (int i = 0; i < count && !isCancelled(); i++) {
							AudioItem item = activity.playlist.getItem(i);
		
							if (item != null) {
								String uri = item.uri;
								if (activity.cacheService.containsItem(uri)) {
									CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
									if (cacheItem.complete) {
										boolean deleteFile = (
												deleteDownloads &&
												activity.cacheService != null &&
												uri != null &&
												uri.length() > 0 &&
												new File(activity.cacheService.getItemPath(uri)).exists()
											);
										if (!deleteFile) {
											// Clear the stale flag.
											activity.cacheService.setItemComplete(uri, false);
											needNotify = true;
										}
									}
								}
							}
						}
					}
				}
			}
			
			return new Boolean(needNotify);
		}

		@Override
		protected final void onCancelled() {
		}
		
		/**
		 * Runs on the main thread after doInBackground and redraws the list only when changes were
		 * reported; a cancelled task leaves the list as it is.
		 */
		@Override
		protected final void onPostExecute(final Object activityParam) {
			final Boolean changes = (Boolean)activityParam;
			if (!isCancelled()) {
				if (changes) {
					if (activity.recyclerView != null) {
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}
}
