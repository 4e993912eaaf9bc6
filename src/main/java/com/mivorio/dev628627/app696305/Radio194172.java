/*
 * Runs a radio playlist screen: it shows the tracks in a RecyclerView and drives playback through
 * a bound AudioService using start-service intents. The playlist is either built at once from
 * resource arrays or requested from the Radio194172_PlaylistManager service, whose broadcasts
 * reach PlaylistManagerReceiver; that receiver installs the result, aligns it with the service's
 * playlist and hands it to the adapter. Player state comes back as broadcasts to
 * AudioServiceReceiver, which updates the title, the elapsed time and the play/pause buttons.
 * Track details are fetched by background tasks and shown in two managed dialogs. The service
 * binding and all three receivers are set up in onStart and released in onStop, so UI callbacks
 * arrive only while the activity is started.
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
import android.content.res.AssetManager;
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
 * Acts as the listener for its own transport buttons and for the adapter's row-click and
 * context-menu callbacks; setupPlaylistView passes this instance to the adapter three times, once
 * for each role.
 */
public class Radio194172
extends MivorioActivity
	implements View.OnClickListener,
			PlaylistAdapter.TrackClickListener,
			PlaylistAdapter.ContextMenuListener
	{
	private static boolean loggingEnabled = true;
	/**
	 * Shared by all instances; isParentReachable asks it with the "material" key.
	 */
	private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

	/**
	 * Ids for the managed dialogs: onCreateDialog builds each one once, and onPrepareDialog fills
	 * or starts it every time showDialog is called.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_DOWNLOADING_TRACK_INFO = 3;

	/**
	 * Request code for the system write-settings screen; onActivityResult matches it to resume a
	 * ringtone request that was put on hold.
	 */
	private static final int REQ_CODE_WRITE_SETTINGS = 50;
	/**
	 * Maximum playlist age in milliseconds given to loadPlaylist: 24 × 60 × 60 × 1000 =
	 * 86,400,000, one day.
	 */
	private static final long DEFAULT_REFRESH_TIMEOUT = 86400000L;
	/**
	 * Intent action that loadPlaylist sends to Radio194172_PlaylistManager.
	 */
	private static final String ACTION_LOAD = "com.mivorio.dev628627.app696305.Radio194172.PlaylistManager.action.LOAD";

	// Context menu groups
	private final static int MENU_RINGTONE = 1;
	/**
	 * Context-menu group ids. The item id of each entry carries the track's position, so
	 * onContextItemSelected switches on the group and reads the index from the id.
	 */
	private final static int MENU_NOTIFICATION_SOUND = 2;
	private final static int MENU_ALARM_SOUND = 3;
	private final static int MENU_SHARE = 4;
	private final static int MENU_TRACK_INFO = 6;

	/**
	 * Further group ids handled by onContextItemSelected for download, cache and transport actions
	 * on one row.
	 */
	private final static int MENU_DOWNLOAD_AND_PLAY = 11;
	private final static int MENU_DOWNLOAD = 12;
	private final static int MENU_CANCEL_DOWNLOAD = 13;
	private final static int MENU_PLAY = 14;
	private final static int MENU_GET_TRACK_INFO = 15;
	private final static int MENU_PAUSE = 16;
	private final static int MENU_STOP = 17;
	private final static int MENU_RESET = 18;
	private final static int MENU_DELETE = 19;

	/**
	 * Runtime-permission request codes. requestRingtoneSet passes MENU_* values as the request
	 * code, and MENU_RINGTONE, MENU_NOTIFICATION_SOUND and MENU_ALARM_SOUND equal these (1, 2, 3),
	 * so onRequestPermissionsResult lands in the matching case.
	 */
	private final static int PERMISSIONS_REQ_WRITE_RINGTONE = 1;
	private final static int PERMISSIONS_REQ_WRITE_NOTIFICATION = 2;
	private final static int PERMISSIONS_REQ_WRITE_ALARM = 3;

	/**
	 * Swatch color from the toolbar; also used as the background of the music controls.
	 */
	private int toolbarColor;
	/**
	 * Text last written to the title view; it is kept across recreation and compared with the
	 * no_track string when the player stops.
	 */
	private String statusText;

	/**
	 * Set when the audio connection comes up and cleared in onDestroy; almost every playback
	 * action checks it for null first.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Cancelled and dropped in onStop so that a running sync cannot keep touching the playlist
	 * after the activity stops.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Inflated once by onCreateDialog; onPrepareDialog fills its text fields before each showing.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll of the track-info body. It is read from the live view in onSaveInstanceState
	 * and reapplied after layout in onPrepareDialog.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched. It is saved as a Parcelable so a recreated activity can
	 * show the progress dialog again and restart the lookup in onPrepareDialog.
	 */
	AudioItem pendingItem;
	/**
	 * Lookup in progress; the progress dialog's cancel listener, onDestroy and showTrackInfo
	 * cancel or clear it.
	 */
	TrackInfoTask infoTask;
	/**
	 * URI of the last track whose info lookup failed; isNewTrackInfo compares with it so that URI
	 * is not fetched again. It is written from task callbacks and read on the main thread.
	 */
	volatile String lastBadHtml;

	/**
	 * True when the resource arrays say the playlist must be expanded by the manager service. This
	 * decides whether onStop saves it and whether onRestart reloads or re-expands it.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, the first track is played once both the service and the playlist view are ready;
	 * onServiceConnected and setupPlaylistView each check it and clear it.
	 */
	private boolean startPlaybackPending;
	private boolean retainingInstance;

	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Refresh menu item. It stays null until the options menu is built, or when the menu drops
	 * refresh, and the spinner methods depend on it.
	 */
	private MenuItem refreshItem;
	/**
	 * Records a spinner request made before the menu existed; onCreateOptionsMenu starts the
	 * spinner later when this is set.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the refresh item stays in the options menu; it is set for expandable playlists and
	 * kept across recreation.
	 */
	private boolean needRefreshAction;

	/**
	 * True while the track-info dialog is open; saved so that the dialog's contents and scroll
	 * position survive recreation.
	 */
	boolean showingTrackInfo;

	private Playlist playlist;
	private PendingTask loadTask;

	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * The value -1 means unset; onCreate replaces it with the app default color.
	 */
	int accentColor = -1;

	// Record pending selection when waiting to request permission
	private int pendingRequestCode = -1;
	/**
	 * Paired with pendingRequestCode and holding the track index rather than a ringtone type,
	 * since both request methods store songIndex here. The value -1 means nothing is pending, and
	 * each cancel or result path resets it.
	 */
	private int pendingRingtoneType = -1;

	/**
	 * Read from preferences in onStart.
	 */
	private PlayerType playbackType = PlayerType.STREAM;

	// Player status
	private Toast toast = null;

	/**
	 * Alpha 0xDF white, used until applyToolbarColor picks a theme or swatch color.
	 */
	private int iconColor = 0xDFFFFFFF;
	private int textColor = 0xDFFFFFFF;

	/**
	 * bindRequested marks a bind that has not connected yet, which stops onStart from binding
	 * twice; onStop unbinds when either flag is set.
	 */
	private boolean audioBound = false;
	private boolean bindRequested = false;

	/**
	 * Which extra entries onCreateItemContextMenu adds and which groups onContextItemSelected acts
	 * on.
	 */
	private boolean ringtoneOptionEnabled = false;
	private boolean notificationOptionEnabled = false;
	private boolean alarmOptionEnabled = false;
	private boolean shareOptionEnabled = true;

	private boolean showShareOption = true;

	/**
	 * Visibility phase of the elapsed-time label, flipped on every blink tick.
	 */
	private boolean blinkOn = false;
	private final Handler handler = new Handler();
	/**
	 * Display rotation at creation, read from the default display.
	 */
	private int rotation = -1;

	private ServiceConnection audioConnection = new ServiceConnection()
		{
		@Override public final void onServiceConnected(ComponentName className, IBinder binder)
			{
			// The binder carries a reference to the service instance, so the activity can call the
			// service's methods directly.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			audioBound = true;

			// Runs after audioService is set, because updateNowPlaying does nothing while it is
			// null.
			updateNowPlaying();

			// Coming back to a paused player on this playlist resumes the blinking time display.
			if (audioService != null && isPlaylistActive()
					&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
				{
				if (blinkTimer != null)
					blinkTimer.start();
				}

			if (playlist != null && audioService != null)
				{
				final Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0)
					{
					// Use the playlist already assigned to the service if it is the same one
					if (playlist.isSameAs(servicePlaylist))
						{
						// Adopts the service's own instance, so the current index and playback
						// state seen here are the ones the service changes.
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						// Update playlist view
						final PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(servicePlaylist);
						}
					}
				else
					{
					// No playlist is assigned to the audio service, so assign mine
					audioService.setPlaylist(playlist);
					// Binds the service to this playlist with the same player-type value 3 that
					// onStart sends in the bind intent.
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					}

				// Do any deferred actions
				if (startPlaybackPending)
					{
					// The deferred start waits for the connection, since playTrack needs
					// audioService to send its intent.
					playTrack(0);
					startPlaybackPending = false;
					}
				}
			}

		@Override public final void onServiceDisconnected(ComponentName className)
			{
			// Only audioBound is cleared; bindRequested stays set, so onStop still calls
			// unbindService.
			audioBound = false;
			}
		};

	private ServiceConnection cacheConnection = new ServiceConnection()
		{
		@Override public final void onServiceConnected(ComponentName className, IBinder binder)
			{
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;
			// Points the cache service at this screen's cache file each time the connection is
			// made.
			cacheService.switchCache("Radio194172_cache.dat");
			}

		@Override public final void onServiceDisconnected(ComponentName className)
			{
			cacheBound = false;
			// Drops the pending load when the cache service goes away.
			loadTask = null;
			}
		};

	/**
	 * Blinker for time
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
		{
		// Each tick toggles the time label, so with a periodic timer it blinks while the player is
		// paused.
		@Override public final void run()
			{
			if (timeCurrentView != null)
				{
				if (blinkOn)
					timeCurrentView.setVisibility(View.VISIBLE);
				else
					timeCurrentView.setVisibility(View.INVISIBLE);
				blinkOn = !blinkOn;
				}
			}
		});

	private Runnable progressUpdater = new Runnable()
		{
		// Repeats itself every second only while the service reports playing; when playback stops,
		// the chain ends after one final update.
		@Override public final void run()
			{
			if (audioService != null)
				{
				if (seekBar != null)
					{
					final int pos = audioService.getPosition();
					// Position -1 means the service has no position; the time shows "0:00" and the
					// bar receives -1.
					if (pos != -1)
						{
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormat.format(pos));
						}
					else
						{
						seekBar.setProgress(pos);
						setCurrentTime("0:00");
						}
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				else
					{
					// Without a seek bar, only the time label is updated and the next tick is
					// posted on that label instead.
					final int pos = audioService.getPosition();
					if (pos != -1)
						setCurrentTime(TimeFormat.format(pos));
					else
						setCurrentTime("0:00");
					if (audioService.isPlaying())
						timeCurrentView.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		};

	@Override protected boolean isParentReachable()
		{
		// The answer comes from the shared helper under the "material" key.
		return parentChecker.isReachable(this, "material");
		}

	@Override public void onBackPressed()
		{
		super.onBackPressed();
		}

	@Override protected String getActivityTitleForAnalytics()
		{
		return getString(R.string.Radio194172_activity_title);
		}

	@Override protected String getActivityTypeForAnalytics()
		{
		return "Radio";
		}

	@Override protected boolean getHandleCustomWindowColor()
		{
		return false;
		}

	@Override public String[] getParentClassNamesArray()
		{
		// Parent activity class names come from a string-array resource, not from code.
		return getResources().getStringArray(R.array.activity_000_classes);
		}

	@Override protected boolean isDetailActivity()
		{
		return false;
		}

	@Override protected boolean isToolbarEnabled()
		{
		return true;
		}

	@Override protected void setContentView()
		{
		// The layout holds a ViewStub with id music_controls, which onCreate replaces with the
		// radio controls.
		setContentView(R.layout.audio_main);
		}

	private void applyToolbarColor(final int swatchColor)
		{
		// Setup control text colors
		if (swatchColor == -1)
			{
			// Use toolbar theme color unless one specifically specified
			int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
				iconColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		else
			iconColor = swatchColor;

		// textColor starts as the icon color and is then replaced by the theme accent when a
		// toolbar theme exists; the views below are tinted with iconColor.
		textColor = iconColor;

		// Adjust text color based on toolbar theme
		int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
			textColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), iconColor);

		// Each control is looked up and may be null, for example when stub inflation failed, so
		// every view is checked before it is tinted.
		ImageView b = (ImageView) findViewById(R.id.play);
		if (b != null)
			b.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		b = (ImageView) findViewById(R.id.pause);
		if (b != null)
			b.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		final TextView t = (TextView) findViewById(R.id.track_title);
		if (t != null)
			t.setTextColor(iconColor);
		final TextView c = (TextView) findViewById(R.id.time_current);
		if (c != null)
			c.setTextColor(iconColor);
		b = (ImageView) findViewById(R.id.stop);
		if (b != null)
			b.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

	@Override protected void onToolbarSwatchReady(int swatchColor, final int accentColor)
		{
		// A swatch of -1 means none was found: the stored color and the controls' background stay
		// unchanged.
		if (swatchColor != -1)
			{
			// Record toolbar color
			toolbarColor = swatchColor;
			final LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null)
				controlsLayout.setBackgroundColor(toolbarColor);
			}

		// The parameter accentColor, not the field, sets the icon and text tint.
		applyToolbarColor(accentColor);
		}

	@Override protected void onRestoreInstanceState(Bundle savedInstanceState)
		{
		super.onRestoreInstanceState(savedInstanceState);
		}

	@Override protected void onUserLeaveHint()
		{
		}

	@Override protected void onStart()
		{
		super.onStart();

		// The play mode is re-read at each start, so a preference changed elsewhere applies on
		// return.
		playbackType = PodcastPreferences.getPlayMode(this);
		if (!audioBound && !bindRequested)
			{
			bindRequested = true;
			// BIND_AUTO_CREATE starts the service if needed; the START action and player type 3
			// tell it which player to prepare.
			final Intent intent = new Intent("com.mivorio.dev628627.app696305.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev628627.app696305.extra.PLAYER_TYPE", 3);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}

		// Each receiver is registered only when its field is null, and onStop nulls them, so one
		// start gives one registration.
		if (audioServiceReceiver == null)
			{
			final IntentFilter actionFilter = new IntentFilter("com.mivorio.dev628627.app696305.broadcast.STATE_CHANGED");
			actionFilter.addAction("com.mivorio.dev628627.app696305.broadcast.NOW_PLAYING_TEXT_CHANGED");
			actionFilter.addAction("com.mivorio.dev628627.app696305.broadcast.POSITION_CHANGED");
			actionFilter.addAction("com.mivorio.dev628627.app696305.broadcast.TRACK_CHANGED");
			actionFilter.addAction("com.mivorio.dev628627.app696305.broadcast.ERROR");
			actionFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				registerReceiver(audioServiceReceiver, actionFilter);
			}

		if (ringtoneReceiver == null)
			{
			final IntentFilter actionFilter = new IntentFilter("com.mivorio.dev628627.app696305.SetRingtoneService.RINGTONE_SET");
			actionFilter.addAction("com.mivorio.dev628627.app696305.SetRingtoneService.ERROR");
			actionFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				registerReceiver(ringtoneReceiver, actionFilter);
			}

		if (playlistReceiver == null)
			{
			final IntentFilter actionFilter = new IntentFilter("com.mivorio.dev628627.app696305.Radio194172.PlaylistManager.broadcast.PLAYLIST_LOADED");
			actionFilter.addAction("com.mivorio.dev628627.app696305.Radio194172.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			actionFilter.addAction("com.mivorio.dev628627.app696305.Radio194172.PlaylistManager.broadcast.PLAYLIST_SAVED");
			actionFilter.addAction("com.mivorio.dev628627.app696305.Radio194172.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			actionFilter.addAction("com.mivorio.dev628627.app696305.Radio194172.PlaylistManager.broadcast.ERROR");
			actionFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				registerReceiver(playlistReceiver, actionFilter);
			}
		// Refreshes the title, time and buttons; it does nothing until the service connection has
		// supplied audioService.
		updateNowPlaying();
		}

	@Override protected void onStop()
		{
		super.onStop();

		// The playlist is saved only when no save or expand is already running in the manager, so
		// two requests never overlap.
		if (playlistExpandable && !Radio194172_PlaylistManager.isSavingOrExpanding(this))
			savePlaylistState();

		if (cacheSyncTask != null)
			{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
			}

		// Unbinds even while a bind is still pending, so the connection is not left attached to a
		// stopped activity.
		if (audioBound || bindRequested)
			{
			unbindService(audioConnection);
			audioBound = false;
			bindRequested = false;
			}
		stopBlinking();

		if (audioServiceReceiver != null)
			{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
			}

		if (ringtoneReceiver != null)
			{
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
			}

		if (playlistReceiver != null)
			{
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
			}

		// Cached views are dropped, and setTrackTitle and resetProgress look them up again. With
		// trackTitleView null, updateNowPlaying will also rewrite the title.
		trackTitleView = null;
		seekBar = null;

		stopRefreshSpinner();
		}

	@Override protected void onDestroy()
		{
		super.onDestroy();

		// Stops a running info lookup so its callbacks do not post dialogs for a destroyed
		// activity.
		if (infoTask != null)
			{
			infoTask.cancel(true);
			infoTask = null;
			}
		pendingItem = null;

		audioService = null;
		}

	@Override protected void onPause()
		{
		super.onPause();
		// Saves the scroll position and current track on every pause; setupPlaylistView reads them
		// back.
		savePlaybackState();

		retainingInstance = false;
		}

	@Override protected void onResume()
		{
		super.onResume();
		}

	@Override protected void onRestart()
		{
		super.onRestart();

		// Only expandable playlists depend on the manager. Status EXPANDED re-expands, SAVED
		// reloads with a one-day maximum age, and any other status changes nothing.
		if (playlistExpandable)
			{
			AdHelper.refresh();

			PlaylistStatus status = Radio194172_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				{
				// Re-expand playlist when returning to view.
				refreshPlaylist();
				}
			else if (status == PlaylistStatus.SAVED)
				{
				// Reload playlist when returning to view.
				loadPlaylist(DEFAULT_REFRESH_TIMEOUT);
				}
			}
		}

	@Override public Object onRetainCustomNonConfigurationInstance()
		{
		// Marks that this instance is being carried through a configuration change; onPause resets
		// the flag.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
		}

	@Override public void onSaveInstanceState(Bundle outState)
		{
		super.onSaveInstanceState(outState);

		if (pendingItem != null)
			outState.putParcelable("GettingTrackInfo", pendingItem);
		// The key "LastBad7Html" must match the one read in onCreate.
		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// Scroll is taken from the live view only while the dialog is open; otherwise the stored
		// value is written.
		if (showingTrackInfo && trackInfoView != null)
			{
			View v = trackInfoView.findViewById(R.id.scrollview);
			if (v != null)
				{
				trackInfoScrollY = v.getScrollY();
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

	@Override public void onCreate(Bundle savedInstanceState)
		{
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Radio194172_activity_title);

		// Inflate the playlist-specific controls
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		// The stub is filled with radio_controls. setInflatedId(NO_ID) lets the inflated layout
		// keep its own view id, so findViewById(R.id.music_controls) in onToolbarSwatchReady still
		// finds it.
		if (stub != null)
			{
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null)
				{
				// If inflation fails show nothing
				stub.setVisibility(View.GONE);
				}
			}

		// Button lookup must follow stub inflation, because the buttons live in the inflated
		// controls.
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

		// Initialize list
		playlistView = (RecyclerView) findViewById(R.id.recycler);
		// Rows have a fixed size, so adapter changes do not resize the RecyclerView.
		playlistView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);

		if (accentColor == -1)
			accentColor = AppInfo.getDefaultColor(this);

		boolean recentLoad;
		if (savedInstanceState != null)
			{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A restored instance that was fetching info or showing the info dialog counts as a
			// recent load, which makes the load below ask for a maximum age of 0.
			recentLoad = pendingItem != null ? true : showingTrackInfo;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
			}
		else
			recentLoad = false;

		startPlaybackPending = false;
		// While the playlist manager is already loading or expanding, no second load is started.
		// The activity waits for the manager's broadcast instead.
		if (!Radio194172_PlaylistManager.isLoadingOrExpanding(this))
			{
			// Runs only while the manager is idle. Expandable playlists go through the manager;
			// others are built here from the same resource arrays.
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio194172_track_types, R.array.Radio194172_track_files);
			if (playlistExpandable)
				{
				needRefreshAction = true;
				// Example: a fresh start has showingTrackInfo false and recentLoad false, so the
				// maximum age is 86,400,000 ms; a restore with the info dialog open passes 0L.
				loadPlaylist(!showingTrackInfo && !recentLoad ? DEFAULT_REFRESH_TIMEOUT : 0L);
				}
			else
				{
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio194172/radio_playlist_696305_628627_194172";
				// withResources returns the expander configured from the four arrays; the order
				// comes from getPlaylistMode, which falls back to SEQUENTIAL when neither a
				// playlist nor a service exists yet.
				Playlist.PlaylistExpander trackExpander = expander.withResources(this, R.array.Radio194172_track_files, R.array.Radio194172_track_titles, R.array.Radio194172_track_descriptions, R.array.Radio194172_track_types);
				trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				trackExpander.order = getPlaylistMode();
				trackExpander.repeatMode = Playlist.RepeatMode.OFF;
				trackExpander.className = getClass().getName();
				// This path needs no service; the playlist exists at once and the adapter is
				// attached right away.
				playlist = trackExpander.build();

				setupPlaylistView();
				}
			}
		else
			{
			// A restored instance already holds playlistExpandable from its saved state, so it is
			// recomputed only on a fresh start.
			if (savedInstanceState == null)
				{
				// New instance: check if the playlist is expandable
				needRefreshAction = playlistExpandable
						= Playlist.isExpandable(this, R.array.Radio194172_track_types, R.array.Radio194172_track_files);
				}

			// Another activity is expanding a playlist; wait for a message from the playlist manager
			if (Radio194172_PlaylistManager.isExpanding(this))
				startRefreshSpinner();
			}

		// Hardware volume keys adjust the music stream on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.showBanner(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));

		WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		// Stored only when the default display is available; otherwise it keeps -1.
		if (display != null)
			rotation = display.getRotation();

		// Initialize control colors
		applyToolbarColor(-1);
		}

	/**
	 * DIALOG METHODS
	 */

	@Override protected Dialog onCreateDialog(int id)
		{
		// Managed dialogs are built once per id and reused until removeDialog; the progress dialog
		// is removed after each lookup so the next showDialog builds it again.
		Dialog dialog;

		switch (id)
			{
			case DIALOG_TRACK_INFO:
				{
				LayoutInflater factory = LayoutInflater.from(this);
				// The inflated view is kept in a field because onPrepareDialog fills it and
				// onSaveInstanceState reads its scroll.
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setCancelable(true)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
						@Override public final void onClick(DialogInterface dialog, int which)
							{
							// Clearing the flag on OK or cancel stops a recreated activity from
							// filling the dialog again.
							showingTrackInfo = false;
							}
						})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
						@Override public final void onCancel(DialogInterface dialog)
							{
							showingTrackInfo = false;
							}
						})
					.create();
				break;
				}

			case DIALOG_DOWNLOADING_TRACK_INFO:
				{
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
					@Override public final void onCancel(DialogInterface dialogInterface)
						{
						// Cancelling the progress dialog stops the task and removes the dialog, so
						// the next request starts from a fresh dialog; with no task running,
						// nothing happens.
						if (infoTask != null)
							{
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(DIALOG_DOWNLOADING_TRACK_INFO);
							}
						}
					});
				break;
				}

			default:
				{
				dialog = super.onCreateDialog(id);
				break;
				}
			}

		return dialog;
		}

	@Override protected void onPrepareDialog(int dialogId, Dialog dialog)
		{
		super.onPrepareDialog(dialogId, dialog);

		// The info dialog fills five sections. Each heading, divider and text is shown only when
		// its value is non-empty and is GONE otherwise, so a track with only a title shows one
		// section.
		if (dialogId == DIALOG_TRACK_INFO)
			{
			if (showingTrackInfo && trackInfoView != null)
				{
				TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (tv != null)
					{
					// An empty or null title shows the track_has_no_title text instead of a blank
					// line.
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						tv.setText(trackInfoTitle);
					else
						tv.setText(getString(R.string.track_has_no_title));
					}

				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (tv != null)
						{
						tv.setText(trackInfoArtist);
						tv.setVisibility(View.VISIBLE);
						}
					}
				else
					{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
					}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				tv = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (tv != null)
						{
						tv.setText(trackInfoAlbum);
						tv.setVisibility(View.VISIBLE);
						}
					}
				else
					{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
					}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				tv = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (tv != null)
						{
						tv.setText(trackInfoYear);
						tv.setVisibility(View.VISIBLE);
						}
					}
				else
					{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
					}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (tv != null)
						{
						tv.setText(trackInfoShoutcast);
						tv.setVisibility(View.VISIBLE);
						}
					}
				else
					{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
					}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				tv = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (tv != null)
						{
						tv.setText(trackInfoDescription);
						tv.setVisibility(View.VISIBLE);

						// Restore scroll position once the view has been laid out
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						// The scroll is posted so it runs after layout; scrolling before that has
						// no content height to move through.
						if (scrollView != null)
							{
							scrollView.post(new Runnable()
								{
								@Override public final void run()
									{
									scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
				else
					{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
					}
				}
			}
		else if (dialogId == DIALOG_DOWNLOADING_TRACK_INFO)
			{
			// Showing this dialog starts the lookup. A live stream with a URI that has not failed
			// goes to the remote task. A repeat of a failed URI shows empty info without network
			// use. Other tracks use the asset task or the stream metadata task.
			final AudioItem item = pendingItem;
			if (item != null)
				{
				if (item.type.isLive())
					{
					if (isNewTrackInfo(item.uri))
						{
						pendingItem = item;
						final TrackInfoCallback callback = new TrackInfoCallback()
							{
							@Override public void onCompletion(final AudioItem readItem, final ShoutcastInfo info)
								{
								// The remote result goes straight to showTrackInfo, which posts
								// its UI work to the main thread.
								showTrackInfo(item, info);
								}

							@Override public void onError(final int error)
								{
								// Recording the failed URI makes the next request for the same
								// stream skip the network.
								lastBadHtml = item.uri;
								if (handler != null)
									{
									// Task callbacks may arrive off the main thread, so dialog and
									// toast work is posted through the handler.
									handler.post(new Runnable()
										{
										@Override public void run()
											{
											removeDialog(DIALOG_DOWNLOADING_TRACK_INFO);
											// An invalid URI gets the malformed-link message; any
											// other error names the URI as incompatible.
											if (error == PlayInfoTask.ERROR_INVALID_URI)
												Toast.makeText(Radio194172.this, R.string.track_info_malformed_link, Toast.LENGTH_SHORT).show();
											else
												Toast.makeText(Radio194172.this, getString(R.string.track_info_incompatible_link, item.uri), Toast.LENGTH_SHORT).show();
											Analytics.logScreenView("Radio", "Show Track Info", "Invalid; file= " + item.uri);
											}
										});
									}
								}
							};

						final RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
						infoTask = task;
						task.execute(new String[]{ item.uri });
						}
					else
						{
						showTrackInfo(item, ShoutcastInfo.empty());
						}
					}
				else
					{
					// Non-live path: on completion or error, the dialog shows the item's own
					// title, album, artist, year and description, with no streaming section.
					pendingItem = item;
					final TrackInfoCallback callback = new TrackInfoCallback()
						{
						@Override public void onCompletion(final AudioItem readItem, final ShoutcastInfo info)
							{
							pendingItem = null;
							// Need to run on UI thread
							if (handler != null)
								{
								handler.post(new Runnable()
									{
									@Override public void run()
										{
										removeDialog(DIALOG_DOWNLOADING_TRACK_INFO);
										trackInfoTitle = item.title;
										trackInfoAlbum = item.album;
										trackInfoArtist = item.artist;
										trackInfoYear = item.year;
										trackInfoShoutcast = ""; // No shoutcast info
										trackInfoDescription = item.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(DIALOG_TRACK_INFO);
										// Analytics records whether this URI had failed before.
										if (isNewTrackInfo(item.uri))
											Analytics.logScreenView("Radio", "Show Track Info", "Valid; using metadata");
										else
											Analytics.logScreenView("Radio", "Show Track Info", "Valid; duplicate");
										}
									});
								}
							}

						@Override public void onError(final int error)
							{
							pendingItem = null;
							// A failed metadata read still shows the item's known fields, and the
							// URI is remembered so it is not read again.
							lastBadHtml = item.uri; // Don't download this track again
							if (handler != null)
								{
								handler.post(new Runnable()
									{
									@Override public void run()
										{
										removeDialog(DIALOG_DOWNLOADING_TRACK_INFO);
										trackInfoTitle = item.title;
										trackInfoAlbum = item.album;
										trackInfoArtist = item.artist;
										trackInfoYear = item.year;
										trackInfoShoutcast = ""; // No shoutcast info
										trackInfoDescription = item.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(DIALOG_TRACK_INFO);
										Analytics.logScreenView("Radio", "Show Track Info", "Valid 6; error= " + error);
										}
									});
								}
							}
						};

					if (item.isAsset())
						{
						// Asset tracks report through a Radio194172ShowTrackInfoListener bound to
						// this activity and item, not through the callback built above.
						final AssetInfoTask task = new AssetInfoTask(new Radio194172ShowTrackInfoListener(this, item));
						infoTask = task;
						try
							{
							final AssetManager amgr = getAssets();
							final String directory = playlist != null ? playlist.folder : null;
							final String filePath = item.uri;
							// Joins the playlist folder and the item URI, for example folder
							// "music" and "a.mp3" give "music/a.mp3"; a null or empty folder
							// leaves the URI alone.
							String uri = directory != null && !"".equals(directory) ? directory + "/" + filePath : filePath;
							// openFd throws IOException when the asset cannot be opened as a file
							// descriptor; the catch below clears the task state and reports
							// failure.
							task.execute(new AssetFileDescriptor[]{ amgr.openFd(uri) });
							}
						catch (final IOException ex)
							{
							ex.printStackTrace();
							infoTask = null;
							pendingItem = null;
							if (handler != null)
								{
								handler.post(new Runnable()
									{
									@Override public void run()
										{
										removeDialog(DIALOG_DOWNLOADING_TRACK_INFO);
										Toast.makeText(Radio194172.this, R.string.track_info_failed_to_retrieve, Toast.LENGTH_SHORT).show();
										Analytics.logScreenView("Radio", "Show Track Info", "Invalid 4b; error= " + ex.getMessage());
										}
									});
								}
							}
						}
					else
						{
						final StreamTrackInfoTask task = new StreamTrackInfoTask(callback);
						infoTask = task;
						task.execute(new String[]{ item.uri });
						}
					}
				}
			else
				{
				// Reaching the progress dialog with no pending item shows the unavailable message
				// instead of starting a lookup.
				if (handler != null)
					handler.post(new Radio194172TrackInfoUnavailableRunnable(this));
				Analytics.logScreenView("Radio", "Show Track Info", "Error (AudioItem null)");
				}
			}
		}

	/**
	 * MENU METHODS
	 */

	@Override public boolean onCreateOptionsMenu(Menu menu)
		{
		// The share item is pinned to the action bar when enabled and removed otherwise; the
		// refresh item survives only when needRefreshAction is set.
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (showShareOption)
			{
			final MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null)
				{
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null)
					{
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
					}
				}
			}
		else
			menu.removeItem(R.id.share);

		if (needRefreshAction)
			{
			refreshItem = menu.findItem(R.id.refresh);
			// A spinner asked for before the menu existed starts now that refreshItem is known.
			if (startProgressWhenReady)
				startRefreshSpinner();
			}
		else
			{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
			}

		// Calls the base class's three-argument variant with this inflater and menu.
		return super.onCreateOptionsMenu(inflater, menu, true);
		}

	@Override public boolean onPrepareOptionsMenu(Menu menu)
		{
		return super.onPrepareOptionsMenu(menu);
		}

	@Override public boolean onOptionsItemSelected(MenuItem item)
		{
		boolean itemHandled;

		// Handle item selection
		switch (item.getItemId())
			{
			case R.id.share:
				{
				// Launch share function
				String trackDesc = "";
				// Share text is built in order: the service's now-playing text, unless it is the
				// no_track text, plus the current item's shareable URI; otherwise the playlist's
				// current item. If both are empty, it becomes "listening to" plus the app name.
				if (audioService != null && audioService.hasCurrentTrack())
					{
					String statusText = audioService.getNowPlayingText();
					if (statusText != null && statusText.length() > 0 && !statusText.equals(getString(R.string.no_track)))
						trackDesc = getString(R.string.listening_to, statusText);
					AudioItem info = audioService.getCurrentItem();
					if (info != null && info.hasShareableUri())
						{
						if (trackDesc.length() > 0)
							trackDesc += " ";
						trackDesc += info.uri;
						}
					}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
					{
					// This path is used only when the service has no current track and the local
					// playlist has a current index.
					trackDesc = getTrackDescription(playlist.getCurrentItem());
					}
				if (trackDesc.length() == 0)
					trackDesc = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, trackDesc);
				startActivity(intent);
				itemHandled = true;
				break;
				}

			case R.id.stop:
				{
				if (audioService != null)
					{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
					}
				itemHandled = true;
				break;
				}

			case R.id.refresh:
				{
				// Save state before refreshing playlist
				savePlaybackState();

				// The position and track are saved first, because the expanded playlist replaces
				// the adapter's data.
				refreshPlaylist();

				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Refresh", "Radio194172");
				Analytics.logScreenView("Radio", "Refresh", null);
				itemHandled = true;
				break;
				}

			case R.id.shuffle_mode_on:
				{
				// Returns false so the base class also sees the shuffle item.
				setPlaylistMode(Playlist.PlaylistOrder.SHUFFLE, null); // no toast
				itemHandled = false;
				break;
				}
			case R.id.shuffle_mode_off:
				{
				setPlaylistMode(Playlist.PlaylistOrder.SEQUENTIAL, null); // no toast
				itemHandled = false;
				break;
				}

			// Repeat items count as handled only when a playlist exists; otherwise they pass to
			// the base class.
			case R.id.repeat_mode_off:
				{
				if (playlist != null)
					{
					setRepeatMode(Playlist.RepeatMode.OFF, null); // no toast
					itemHandled = true;
					}
				else
					itemHandled = false;
				break;
				}
			case R.id.repeat_mode_single:
				{
				if (playlist != null)
					{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null); // no toast
					itemHandled = true;
					}
				else
					itemHandled = false;
				break;
				}
			case R.id.repeat_mode_all:
				{
				if (playlist != null)
					{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null); // no toast
					itemHandled = true;
					}
				else
					itemHandled = false;
				break;
				}

			case R.id.goto_current_track:
				// Scrolls the current row to the top; with no valid current index, a toast says
				// there is no current track.
				if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex()))
					layoutManager.scrollToPositionWithOffset(playlist.getCurrentIndex(), 0);
				else
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				itemHandled = true;
				break;

			default:
				itemHandled = false;
				break;
			}

		// Items not handled here go to the base class.
		return itemHandled || super.onOptionsItemSelected(item);
		}

	private void setPlaylistMode(final Playlist.PlaylistOrder mode, final String msg)
		{
		// The order is set on both the local playlist and the service's playlist, since these can
		// be different objects.
		if (playlist != null)
			playlist.order = mode;

		Playlist audioList;
		if (audioService != null)
			audioList = audioService.getPlaylist();
		else
			audioList = null;
		if (audioList != null)
			audioList.order = mode;

		// Stored in a shared preferences file as the enum name; a null or empty msg means no
		// toast.
		final SharedPreferences prefs = getSharedPreferences("com.mivorio.dev628627.app696305.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null)
			{
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
				{
				// Save audio mode
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously, so the saved mode is in place before the method
				// returns.
				editor.commit();
				}
			}
		if (msg != null && msg.length() > 0)
			showToast(msg);
		}

	private void setRepeatMode(final Playlist.RepeatMode mode, final String msg)
		{
		// Repeat goes through the service's setter but is written straight onto the local
		// playlist, then stored as REPEAT_MODE.
		if (audioService != null)
			audioService.setRepeatMode(mode);

		if (playlist != null)
			playlist.repeatMode = mode;

		final SharedPreferences prefs = getSharedPreferences("com.mivorio.dev628627.app696305.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null)
			{
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
				{
				// Save repeat mode
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
				}
			}

		if (msg != null && msg.length() > 0)
			showToast(msg);
		}

	private void showToast(final String msg)
		{
		if (msg != null && msg.length() > 0)
			{
			// One Toast is reused, so quick messages replace each other instead of queueing.
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
				{
				toast.setText(msg);
				toast.show();
				}
			}
		}

	@Override public void onClick(View v)
		{
		if (v != null)
			{
			int id = v.getId();
			if (id == R.id.play)
				{
				// Play sends the playlist's current index, or 0 when there is no playlist, after
				// making this playlist the service's.
				if (audioService != null)
					{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.mivorio.dev628627.app696305.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev628627.app696305.extra.PLAYER_TYPE", 3);
					startService(intent);

					getAnalyticsEvent();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Radio", "Play", "Radio194172");
					}
				}
			else if (id == R.id.pause)
				{
				if (audioService != null)
					{
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
					}
				}
			else if (id == R.id.stop)
				{
				if (audioService != null)
					{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
					}
				}
			else if (id == R.id.prev)
				{
				// When another playlist owns the player, prev and next only move this playlist's
				// current row and redraw; nothing is sent to the service.
				if (isPlaylistActive())
					{
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
					}
				else
					{
					// Playlist isn't playing, so set the current track.
					if (playlist != null)
						{
						playlist.previous();
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
						}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			else if (id == R.id.next)
				{
				if (isPlaylistActive())
					{
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
					}
				else
					{
					// Playlist isn't playing, so set the current track.
					if (playlist != null)
						{
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
						}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			else if (id == R.id.indicator_shuffle)
				{
				// Shuffle toggles between the two orders and shows the new state in a toast.
				if (getPlaylistMode() == Playlist.PlaylistOrder.SEQUENTIAL)
					setPlaylistMode(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setPlaylistMode(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			else if (id == R.id.indicator_repeat)
				{
				// Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, reading OFF when there is no
				// playlist.
				Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeatMode)
					{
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

	private void savePlaylistState()
		{
		Intent intent = new Intent("com.mivorio.dev628627.app696305.Radio194172.PlaylistManager.action.SAVE", null, this, Radio194172_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.FILENAME", "Radio194172_playlist.json");
		// The playlist is handed over through the manager's static setter before the SAVE intent
		// starts, so the service finds it when the intent arrives.
		Radio194172_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
		}

	private void savePlaybackState()
		{
		if (layoutManager != null)
			{
			// Saves the first fully visible row; -1, meaning no such row, is stored as 0.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1)
				index = 0;

			final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
				{
				final SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
					{
					// Save current list position
					editor.putInt("listIndex", index);

					if (playlist != null)
						{
						// Save current player state and track
						editor.putString("playerState", playlist.playbackState.name());
						// The current track and player state are stored only when a playlist
						// exists, under the activity's own preferences.
						editor.putInt("currentTrack", playlist.getCurrentIndex());
						}

					editor.commit();
					}
				}
			}
		}

	@Override public final void onItemClick(int position)
		{
		// Negative positions, such as RecyclerView's no-position value -1, are ignored.
		if (position >= 0)
			{
			playTrack(position);
			getAnalyticsEvent();
			getActivityTitleForAnalytics();
			Analytics.logEvent("Radio", "Play", "Radio194172");
			}
		}

	@Override public final void onCreateItemContextMenu(ContextMenu contextMenu, int position)
		{
		if (playlist != null && playlist.isValidIndex(position))
			{
			AudioItem item = playlist.getItem(position);
			if (item != null)
				{
				contextMenu.setHeaderTitle(item.title);
				// The row position becomes the menu item id, which onContextItemSelected reads as
				// the track index.
				contextMenu.add(MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
				}
			else
				{
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
				}

			// The ringtone entry appears only on devices with telephony.
			if (ringtoneOptionEnabled && hasPhone())
				contextMenu.add(MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			if (notificationOptionEnabled)
				contextMenu.add(MENU_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
			if (alarmOptionEnabled)
				contextMenu.add(MENU_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
			if (shareOptionEnabled)
				contextMenu.add(MENU_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}

	@Override public boolean onContextItemSelected(MenuItem item)
		{
		// The item id is the track index; -1 marks an item not added by this screen and goes to
		// the base class.
		int songIndex = item.getItemId();

		// Pass unhandled items on to parent class
		if (songIndex == -1)
			return super.onContextItemSelected(item);

		switch (item.getGroupId())
			{
			case MENU_RINGTONE:
				{
				if (ringtoneOptionEnabled)
					{
					// When system settings are writable, the permission step starts at once;
					// otherwise the user is sent to the settings screen first and onActivityResult
					// resumes the request.
					if (canWriteSettings())
						{
						requestRingtoneSet(MENU_RINGTONE, songIndex);
						break;
						}
					requestWriteSettings(MENU_RINGTONE, songIndex);
					}
				break;
				}

			case MENU_NOTIFICATION_SOUND:
				{
				if (notificationOptionEnabled)
					{
					if (canWriteSettings())
						{
						requestRingtoneSet(MENU_NOTIFICATION_SOUND, songIndex);
						break;
						}
					requestWriteSettings(MENU_NOTIFICATION_SOUND, songIndex);
					}
				break;
				}

			case MENU_ALARM_SOUND:
				{
				if (alarmOptionEnabled)
					{
					if (canWriteSettings())
						{
						requestRingtoneSet(MENU_ALARM_SOUND, songIndex);
						break;
						}
					requestWriteSettings(MENU_ALARM_SOUND, songIndex);
					}
				break;
				}

			case MENU_SHARE:
				{
				if (shareOptionEnabled)
					{
					Intent intent;
					if (playlist != null)
						{
						AudioItem trackInfo = playlist.getItem(songIndex);
						if (trackInfo != null)
							{
							// An empty description falls back to "listening to" plus the app name,
							// as the share action does.
							String trackDesc = getTrackDescription(trackInfo);
							if (trackDesc.length() == 0)
								trackDesc = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, trackDesc);
							}
						else
							{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							intent = null;
							}
						}
					else
						{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						intent = null;
						}

					if (intent != null)
						startActivity(intent);
					}
				break;
				}

			case MENU_TRACK_INFO:
				{
				if (playlist != null)
					{
					final AudioItem track = playlist.getItem(songIndex);
					if (track != null)
						{
						// Storing the item and calling showDialog is enough: onPrepareDialog picks
						// up pendingItem and starts the lookup.
						track.type.isLive();
						pendingItem = track;
						showDialog(DIALOG_DOWNLOADING_TRACK_INFO);
						}
					}
				break;
				}

			case MENU_DOWNLOAD_AND_PLAY:
				{
				if (playlist != null)
					{
					final AudioItem track = playlist.getItem(songIndex);
					// Only downloadable, non-live tracks are queued. The bound cache service is
					// used directly; otherwise a DOWNLOAD intent with the AUTOPLAY extra starts
					// the service.
					if (track != null && track.isDownloadable() && !track.type.isLive())
						{
						if (cacheService != null)
							cacheService.download(track.uri, false, true);
						else
							{
							final Intent intent = new Intent("com.mivorio.dev628627.app696305.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev628627.app696305.extra.FROM_URI", track.uri);
							intent.putExtra("com.mivorio.dev628627.app696305.extra.AUTOPLAY", true);
							startService(intent);
							}

						getAnalyticsEvent();
						getActivityTitleForAnalytics();
						Analytics.logEvent("Radio", "Play", "Radio194172");
						}
					}
				break;
				}

			case MENU_DOWNLOAD:
				{
				if (playlist != null)
					{
					final AudioItem track = playlist.getItem(songIndex);
					if (track != null && track.isDownloadable() && !track.type.isLive())
						{
						if (cacheService != null)
							{
							// The bound service path ends here, so no intent is sent as well.
							cacheService.download(track.uri, false, false);
							break;
							}
						final Intent intent = new Intent("com.mivorio.dev628627.app696305.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev628627.app696305.extra.FROM_URI", track.uri);
						intent.putExtra("com.mivorio.dev628627.app696305.extra.AUTOPLAY", false);
						startService(intent);
						}
					}
				break;
				}

			case MENU_CANCEL_DOWNLOAD:
				{
				// Cancelling needs the bound cache service; without it, the entry does nothing.
				if (playlist != null && cacheService != null)
					{
					final AudioItem itemInfo = playlist.getItem(songIndex);
					if (itemInfo != null)
						cacheService.cancelDownload(itemInfo.uri);
					}
				break;
				}

			case MENU_PLAY:
				{
				playTrack(songIndex);
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Play", "Radio194172");
				break;
				}

			case MENU_GET_TRACK_INFO:
				{
				playTrack(songIndex);
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Play", "Radio194172");
				break;
				}

			case MENU_PAUSE:
				{
				// Pause and stop act only when this playlist owns the player and the index is
				// valid.
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isValidIndex(songIndex))
					{
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
					}
				break;
				}

			case MENU_STOP:
				{
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isValidIndex(songIndex))
					{
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
					}
				break;
				}

			case MENU_RESET:
				{
				if (audioService != null && playlist != null)
					{
					boolean adapterChanged;
					// When this playlist owns the player, the position is reset and the cache
					// progress is zeroed. For another playlist only the cache progress changes,
					// and rows are redrawn in either case.
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isValidIndex(songIndex))
						{
						// This playlist owns the audio service, so reset the player directly
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.resetPosition();
						if (cacheService != null)
							cacheService.setItemProgress(playlist.getUri(songIndex), 0);
						adapterChanged = true;
						}
					else if (cacheService != null)
						{
						// It's a different playlist, so just update the cache status
						cacheService.setItemProgress(playlist.getUri(songIndex), 0);
						adapterChanged = true;
						}
					else
						adapterChanged = false;

					if (adapterChanged)
						{
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
						}
					}
				break;
				}

			case MENU_DELETE:
				{
				if (playlist != null)
					{
					final AudioItem track = playlist.getItem(songIndex);
					if (track != null)
						{
						// Deletion goes through the bound cache service when available, otherwise
						// through a DELETE intent.
						if (cacheService != null)
							{
							cacheService.deleteItem(track.uri);
							break;
							}
						final Intent intent = new Intent("com.mivorio.dev628627.app696305.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev628627.app696305.extra.FROM_URI", track.uri);
						startService(intent);
						}
					}
				break;
				}

			default:
				return super.onContextItemSelected(item);
			}

		return true;
		}

	@Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
		{
		// Request codes equal the MENU_* group values; pendingRingtoneType holds the track index
		// saved by requestRingtoneSet.
		switch (requestCode)
			{
			case PERMISSIONS_REQ_WRITE_RINGTONE:
				{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					startSetRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
				break;
				}

			case PERMISSIONS_REQ_WRITE_NOTIFICATION:
				{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					startSetRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
				break;
				}

			case PERMISSIONS_REQ_WRITE_ALARM:
				{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					startSetRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
				break;
				}

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}

		// Pending state is cleared after every result, granted or not, so a later request starts
		// clean.
		pendingRequestCode = -1;
		pendingRingtoneType = -1;
		}

	@Override protected void onActivityResult(int requestCode, int resultCode, Intent intent)
		{
		if (requestCode == REQ_CODE_WRITE_SETTINGS)
			{
			// canWriteSettings is checked instead of resultCode. The saved group and track index
			// then replay the request, which now enters the permission step.
			if (canWriteSettings())
				{
				if (pendingRequestCode != -1 && pendingRingtoneType != -1)
					requestRingtoneSet(pendingRequestCode, pendingRingtoneType);
				}
			else
				{
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
				}
			}
		super.onActivityResult(requestCode, resultCode, intent);
		}

	private boolean isNewTrackInfo(String uri)
		{
		// A null URI counts as not new, so no network lookup is started for it.
		return uri != null && !uri.equals(lastBadHtml);
		}

	void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo)
		{
		// Called from background; must run show/dismiss on main thread
		infoTask = null;
		pendingItem = null;

		if (handler != null)
			{
			handler.post(new Runnable()
				{
				@Override public final void run()
					{
					removeDialog(DIALOG_DOWNLOADING_TRACK_INFO);
					// != compares references, so only the exact object returned by
					// ShoutcastInfo.empty() skips the streaming section.
					if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty())
						{
						String eol = System.getProperty("line.separator");
						// Example: item title "Station" and song "Song" give "Station", two line
						// separators, then "Song".
						if (shoutcastInfo.getSongTitle().length() > 0)
							trackInfoTitle = item.title + eol + eol + shoutcastInfo.getSongTitle();
						else
							trackInfoTitle = item.title;
						// Five lines: online or offline, current and unique listeners, peak
						// listeners, maximum listeners and bitrate.
						trackInfoShoutcast
							= (shoutcastInfo.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + eol
							+ getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + eol
							+ getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + eol
							+ getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + eol
							+ getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
						}
					else
						{
						trackInfoTitle = item.title;
						trackInfoShoutcast = ""; // No shoutcast info
						}

					trackInfoArtist = ""; // Shoutcast doesn't have Artist metadata field
					trackInfoAlbum = ""; // Shoutcast doesn't have Album metadata field
					trackInfoYear = ""; // Shoutcast doesn't have Year metadata field

					// The description comes from the item itself; the scroll starts at the top for
					// each new result.
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					if (isNewTrackInfo(item.uri))
						Analytics.logScreenView("Radio", "Show Track Info", "Valid 7.html");
					else
						Analytics.logScreenView("Radio", "Show Track Info", "Invalid 7.html");
					}
				});
			}
		}

	/**
	 * RADIO CONTROL METHODS
	 */

	// Get the playback order
	private Playlist.PlaylistOrder getPlaylistMode()
		{
		// The order comes from the local playlist, then from the service, then SEQUENTIAL when
		// neither exists.
		Playlist.PlaylistOrder mode = null;
		if (mode == null)
			{
			if (playlist != null)
				mode = playlist.order;
			else if (audioService != null)
				mode = audioService.getPlaylistOrder();
			else
				mode = Playlist.PlaylistOrder.SEQUENTIAL;
			}
		return mode;
		}

	private void setTrackTitle(final String statusTextToUse)
		{
		// The text is stored before the view is touched, so it is saved and restored even when the
		// view cannot be found.
		statusText = statusTextToUse;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(statusText);
		}

	private void requestWriteSettings(int requestCode, int songIndex)
		{
		// Saves the group and track index so onActivityResult can resume after the settings
		// screen.
		pendingRequestCode = requestCode;
		pendingRingtoneType = songIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
				{
				@Override public final void onClick(DialogInterface dialog, int buttonId)
					{
					switch (buttonId)
						{
						case DialogInterface.BUTTON_NEGATIVE:
							pendingRequestCode = -1;
							pendingRingtoneType = -1;
							break;

						case DialogInterface.BUTTON_POSITIVE:
							final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							// The package: URI opens the write-settings page for this app's
							// package.
							intent.setData(Uri.parse("package:com.mivorio.dev628627.app696305"));
							startActivityForResult(intent, REQ_CODE_WRITE_SETTINGS);
							break;

						default:
							pendingRequestCode = -1;
							pendingRingtoneType = -1;
							break;
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
				@Override public final void onCancel(DialogInterface dialog)
					{
					pendingRequestCode = -1;
					pendingRingtoneType = -1;
					}
				}
			);
		}

	private void requestRingtoneSet(int requestCode, int songIndex)
		{
		// Saved before the check because the permission callbacks read these fields.
		pendingRequestCode = requestCode;
		pendingRingtoneType = songIndex;
		// See if the permission needed is denied
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
			!= PackageManager.PERMISSION_GRANTED)
			{
			// When the system says a rationale is due, a confirm dialog explains first and its
			// positive button requests the permission.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
				{
				// Show an explanation before requesting the permission again
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
						{
						@Override public final void onClick(DialogInterface dialog, int buttonId)
							{
							switch (buttonId)
								{
								case DialogInterface.BUTTON_NEGATIVE:
									pendingRequestCode = -1;
									pendingRingtoneType = -1;
									break;

								case DialogInterface.BUTTON_POSITIVE:
									// The request code is pendingRequestCode, so
									// onRequestPermissionsResult maps the answer back to the right
									// sound type.
									ActivityCompat.requestPermissions(Radio194172.this,
										new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
										pendingRequestCode);
									break;

								default:
									pendingRequestCode = -1;
									pendingRingtoneType = -1;
									break;
								}
							}
						},
						new DialogInterface.OnCancelListener()
						{
						@Override public final void onCancel(DialogInterface dialog)
							{
							pendingRequestCode = -1;
							pendingRingtoneType = -1;
							}
						}
					);
				}
			else
				{
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
					new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
						requestCode);
				}
			// Returns with pending state kept; the permission result or a cancel clears it.
			return;
			}

		// Permission is set, go ahead.
		switch (requestCode)
			{
			// With permission held, the group is turned into the matching RingtoneManager type,
			// and pending state is cleared below.
			case MENU_RINGTONE:
				startSetRingtone(songIndex, RingtoneManager.TYPE_RINGTONE);
				break;

			case MENU_NOTIFICATION_SOUND:
				startSetRingtone(songIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case MENU_ALARM_SOUND:
				startSetRingtone(songIndex, RingtoneManager.TYPE_ALARM);
				break;

			default:
				break;
			}
		pendingRequestCode = -1;
		pendingRingtoneType = -1;
		}

	private void startSetRingtone(int songIndex, int type)
		{
		// Needs mounted external storage; the error toast names the sound type through
		// getRingtoneTypeName.
		if (Environment.MEDIA_MOUNTED.equals(
			Environment.getExternalStorageState()))
			{
			if (playlist != null)
				{
				AudioItem track = null;
				if (playlist.isValidIndex(songIndex))
					track = playlist.getItem(songIndex);
				if (track != null)
					{
					// Live streams cannot become sounds, and a ringtone needs telephony.
					if (track.type.isLive())
						{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
						}
					else if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE)
						{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					else
						{
						// SetRingtoneService receives the item, the playlist's asset folder and
						// the RingtoneManager type.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev628627.app696305.SetRingtoneService.AUDIO_ITEM", track);
						intent.putExtra("com.mivorio.dev628627.app696305.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev628627.app696305.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
						}
					}
				else
					{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				}
			else
				{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		else
			{
			// Include ringtone type in error message
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
			}
		}

	private String getRingtoneTypeName(final int type)
		{
		// Accepts only the three RingtoneManager types used here and throws
		// IllegalArgumentException for any other value.
		switch (type)
			{
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);

			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);

			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			}

		throw new IllegalArgumentException("Invalid type: " + type);
		}

	private void setCurrentTime(final String s)
		{
		// Looked up lazily, because onStop and playTrack may have cleared the cached view.
		if (timeCurrentView == null)
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		if (timeCurrentView != null)
			timeCurrentView.setText(s);
		}

	private void playTrack(final int trackNum)
		{
		// The current index changes even when no service is bound yet.
		if (playlist != null)
			playlist.setCurrentIndex(trackNum);

		PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
		// The item is read from the adapter; without an adapter or a service, nothing is sent.
		final AudioItem trackInfo = adapter != null ? (AudioItem) adapter.getItem(trackNum) : null;
		if (trackInfo != null && audioService != null)
			{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);

			// When the service was not bound, the same play intent is used to bind, and
			// onServiceConnected then refreshes the UI.
			final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev628627.app696305.extra.TRACK_INDEX", trackNum);
			startService(intent);

			// Clearing the cached view makes updateNowPlaying rewrite the title for the new track.
			trackTitleView = null; // force reset

			if (!audioBound)
				{
				bindRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				}
			else
				{
				updateNowPlaying();
				}
			}
		}

	/**
	 * Builds "title (artist, album, year)" with only the parts present, e.g. title "Song", artist
	 * "A", album "B" gives "Song (A, B)". With no title, the uri or "" is used. A non-empty result
	 * goes into the listening_to string; "" stays "".
	 */
	private String getTrackDescription(AudioItem trackInfo)
		{
		String title;
		if (trackInfo != null)
			{
			title = trackInfo.title;
			if (title != null && title.length() > 0)
				{
				final String artist = trackInfo.artist;
				final String album = trackInfo.album;
				final String year = trackInfo.year;
				final boolean hasArtist = (artist != null && artist.length() > 0);
				final boolean hasAlbum = (album != null && album.length() > 0);
				final boolean hasYear = (year != null && year.length() > 0);
				if (hasArtist || hasAlbum || hasYear)
					{
					String s = title + " (";
					if (hasArtist)
						{
						s = s + artist;
						if (hasAlbum)
							s = s + ", " + album;
						if (hasYear)
							s = s + ", " + year;
						}
					else if (hasAlbum)
						{
						s = s + album;
						if (hasYear)
							s = s + ", " + year;
						}
					else if (hasYear)
						s = s + year;
					title = s + ")";
					}
				// A shareable URI is appended after a space, for example "Song (A, B)" followed by
				// the URI.
				if (trackInfo.hasShareableUri())
					{
					if (title.length() > 0)
						title += " ";
					title += trackInfo.uri;
					}
				}
			else
				{
				final String uri = trackInfo.uri;
				if (uri != null && uri.length() > 0)
					title = trackInfo.uri;
				else
					title = "";
				}
			}
		else
			title = "";

		// A non-empty title is wrapped in the listening_to string; "" is returned unchanged.
		return title.length() > 0 ? getString(R.string.listening_to, title) : "";
		}

	// Update the GUI with the service's current track and position
	void updateNowPlaying()
		{
		// The UI is touched only when the service plays this playlist, so another screen's track
		// never shows here.
		if (audioService != null && isPlaylistActive())
			{
			if (audioService.hasCurrentTrack())
				{
				// The title is written only when no view is cached, meaning after onStop or
				// playTrack cleared it; broadcasts handle later changes.
				if (trackTitleView == null)
					setTrackTitle(audioService.getNowPlayingText());

				final int pos = audioService.getPosition();
				if (pos != -1)
					setCurrentTime(TimeFormat.format(pos));
				else
					setCurrentTime("0:00");
				// Starts the one-second progress chain when the player is running.
				if (audioService.isPlaying() && timeCurrentView != null)
					timeCurrentView.postDelayed(progressUpdater, 1000L);
				}
			else
				{
				setCurrentTime("0:00");
				}

			updateControls(audioService.isPlaying());
			}
		}

	private void updateControls(final boolean isPlaying)
		{
		// Pause is shown only while this playlist is the one playing; otherwise play is shown.
		final boolean showPause = isPlaying && isPlaylistActive();

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			{
			if (showPause)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
			}

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			{
			if (showPause)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
			}
		}

	// Stop blinking and leave the time visible
	private void stopBlinking()
		{
		// Needs the time label, so the timer is stopped only after the label has been looked up.
		if (blinkTimer != null && timeCurrentView != null)
			{
			blinkTimer.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
			}
		}

	private void startBlinking()
		{
		if (blinkTimer != null)
			blinkTimer.start();
		}

	private void resetProgress()
		{
		// Resets the bar and label to zero, looking the bar up again after onStop cleared it.
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTime("0:00");
		}

	private boolean isCachedFileAvailable(String uri)
		{
		// True only with a bound cache service, a non-empty URI and an existing file at the cache
		// path.
		return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getItemPath(uri)).exists();
		}

	// Carry the service playlist's current track and state over to a newly loaded playlist
	private void syncWithServicePlaylist(Playlist newPlaylist)
		{
		// When the service's playlist differs from the current one but is the same as the new one,
		// the new playlist takes over the service's current track, and a different list makes the
		// method return without handing it over.
		if (audioService != null && newPlaylist != null)
			{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
				{
				Playlist.prepare();
				if (!servicePlaylist.isEqualTo((Object) playlist))
					{
					if (!servicePlaylist.isSameAs(newPlaylist))
						return;
					int index = servicePlaylist.getCurrentIndex();
					// If the service's index is -1 or points at a different item than the one
					// playing, the playing item is searched in the new list by item and then by
					// URI; -1 means it was not found.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
						{
						AudioItem current = audioService.getCurrentItem();
						if (current != null)
							{
							index = newPlaylist.indexOf(current);
							if (index == -1)
								index = newPlaylist.indexOf(current.uri);
							}
						else
							index = -1;
						}
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
					}
				// The playback state is copied whenever the service has a playlist, and the new
				// playlist then becomes the service's.
				newPlaylist.playbackState = audioService.getPlaybackState();
				}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
			}
		}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
		{
		@Override public void onReceive(Context context, Intent intent)
			{
			}
		}

	public class AudioServiceReceiver extends BroadcastReceiver
		{
		// Only update the UI when the audio service is playing this activity's playlist
		@Override public void onReceive(Context context, Intent intent)
			{
			// Broadcasts are ignored unless this playlist is the one the service plays.
			final String action = intent.getAction();

			if (isPlaylistActive())
				{
				if ("com.mivorio.dev628627.app696305.broadcast.STATE_CHANGED".equals(action))
					{
					final String statusStr = intent.getStringExtra("com.mivorio.dev628627.app696305.extra.STATE");
					intent.getIntExtra("com.mivorio.dev628627.app696305.extra.PLAYER_TYPE", 0);
					// The state extra must hold an exact PlaybackState name, since Enum.valueOf
					// throws for any other value.
					switch (AudioService.PlaybackState.valueOf(statusStr))
						{
						case Preparing:
							if (audioService != null)
								setTrackTitle(audioService.getNowPlayingText());
							updateControls(true);
							stopBlinking();
							if (seekBar != null)
								seekBar.setProgress(0);
							setCurrentTime("0:00");
							break;

						// On stop, the progress resets and the title is cleared unless it already
						// shows the no_track text.
						case Stopped:
							resetProgress();
							updateControls(false);
							stopBlinking();
							if (statusText != null && !statusText.equals(getString(R.string.no_track)))
								setTrackTitle("");
							break;

						case Playing:
							updateNowPlaying();
							updateControls(true);
							stopBlinking();
							break;

						// Paused shows the play button and blinks the elapsed time; Playing and
						// Preparing stop the blinking.
						case Paused:
							updateControls(false);
							startBlinking();
							break;

						default:
							break;
						}

					// Rows are redrawn after each state change so the current row's marker follows
					// the player.
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
					}
				else if ("com.mivorio.dev628627.app696305.broadcast.POSITION_CHANGED".equals(action))
					{
					if (seekBar != null)
						{
						// The position extra defaults to 0 when it is missing.
						final int pos = intent.getIntExtra("com.mivorio.dev628627.app696305.extra.SEEK_POSITION", 0);
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormat.format(pos));
						}
					else
						{
						final int pos = intent.getIntExtra("com.mivorio.dev628627.app696305.extra.SEEK_POSITION", 0);
						setCurrentTime(TimeFormat.format(pos));
						}
					}
				else if ("com.mivorio.dev628627.app696305.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
					{
					String newStatus = intent.getStringExtra("com.mivorio.dev628627.app696305.extra.NOW_PLAYING_TEXT");
					if (newStatus != null && newStatus.length() != 0)
						{
						// Don't replace an error message shown after the player stopped
						if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
							&& statusText != null
							&& !statusText.equals(getString(R.string.no_track)))
							newStatus = "";
						}
					else
						{
						// An empty or missing now-playing text shows the no_track string.
						newStatus = getString(R.string.no_track);
						}
					setTrackTitle(newStatus);
					}
				else if (!"com.mivorio.dev628627.app696305.broadcast.TRACK_CHANGED".equals(action)
						&& "com.mivorio.dev628627.app696305.broadcast.ERROR".equals(action))
					{
					// An error message replaces the title; a null message leaves it unchanged.
					String errorText = intent.getStringExtra("com.mivorio.dev628627.app696305.extra.ERROR_MESSAGE");
					if (errorText != null)
						setTrackTitle(errorText);
					}
				}
			}
		}

	public class SetRingtoneReceiver extends BroadcastReceiver
		{
		@Override public void onReceive(Context context, Intent intent)
			{
			final String action = intent.getAction();
			if (!"com.mivorio.dev628627.app696305.SetRingtoneService.RINGTONE_SET".equals(action))
				"com.mivorio.dev628627.app696305.SetRingtoneService.ERROR".equals(action);
			}
		}

	public class PlaylistManagerReceiver extends BroadcastReceiver
		{
		@Override public void onReceive(Context context, Intent intent)
			{
			final String action = intent.getAction();

			if ("com.mivorio.dev628627.app696305.Radio194172.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
				{
				// Check if the playlist I happen to be using is the one that the service has
				boolean samePlaylist = audioService != null
					&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSameAs(playlist));

				// samePlaylist is computed before the playlist is replaced: it is true when the
				// service has no playlist or follows the old one. Repeat is reset to OFF and the
				// order is kept.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.PlaylistOrder order = getPlaylistMode();
				Playlist loadedPlaylist = Radio194172_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null)
					{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.order = order;

					// Service alignment runs before the adapter update, so the rows show the index
					// taken from the service.
					syncWithServicePlaylist(playlist);

					setupPlaylistView();
					// A freshly loaded playlist is saved back through the manager.
					savePlaylistState();

					if (samePlaylist)
						{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
						}

					updateNowPlaying();

					if (audioService != null && isPlaylistActive()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
						startBlinking();
					}
				}
			else if ("com.mivorio.dev628627.app696305.Radio194172.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
				{
				// When no saved playlist could be loaded, it is expanded from the resource arrays.
				refreshPlaylist();
				}
			else if ("com.mivorio.dev628627.app696305.Radio194172.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
				{
				// Check if the playlist I happen to be using is the one that the service has
				boolean samePlaylist = audioService != null
					&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSameAs(playlist));

				// Same takeover as for a loaded playlist, without saving here, because the refresh
				// request itself asks the manager to save after expanding.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.PlaylistOrder order = getPlaylistMode();
				Playlist loadedPlaylist = Radio194172_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null)
					{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.order = order;

					syncWithServicePlaylist(playlist);

					setupPlaylistView();

					if (samePlaylist)
						{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
						}
					}
				// The spinner stops even when no playlist came back.
				stopRefreshSpinner();
				}
			else if (!"com.mivorio.dev628627.app696305.Radio194172.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev628627.app696305.Radio194172.PlaylistManager.broadcast.ERROR".equals(action))
				{
				// Only ERROR_EXPANDING stops the spinner; other statuses are ignored, and a
				// missing status does nothing.
				final String statusStr = intent.getStringExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.STATUS");
				if (statusStr != null)
					{
					final PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
					switch (status)
						{
						case ERROR_EXPANDING:
							stopRefreshSpinner();
							break;

						default:
							break;
						}
					}
				}
			}
		}

	private void startRefreshSpinner()
		{
		// Without a menu item yet, the request is remembered and onCreateOptionsMenu starts the
		// spinner.
		if (refreshItem != null)
			{
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
			startProgressWhenReady = false;
			}
		else
			{
			// Start the spinner once the menu item is available
			startProgressWhenReady = true;
			}
		}

	void stopRefreshSpinner()
		{
		// Removes the progress view and cancels any remembered spinner request.
		if (refreshItem != null)
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
		startProgressWhenReady = false;
		}

	private static String getAnalyticsEvent()
		{
		// Builds "radio_event".
		return "Radio".toLowerCase() + "_event";
		}

	private void refreshPlaylist()
		{
		// The manager receives an empty playlist shell through its static setter plus the four
		// resource ids, and saves the result after expanding; the spinner runs until
		// PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
		final Intent playlistIntent = new Intent("com.mivorio.dev628627.app696305.Radio194172.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio194172_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio194172/radio_playlist_696305_628627_194172";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.order = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.className = getClass().getName();
		Radio194172_PlaylistManager.setCurrentPlaylist(expander.build());
		playlistIntent.putExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.FILES_RES_ID", R.array.Radio194172_track_files);
		playlistIntent.putExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio194172_track_titles);
		playlistIntent.putExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio194172_track_descriptions);
		playlistIntent.putExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio194172_track_types);

		playlistIntent.putExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.FILENAME", "Radio194172_playlist.json");
		playlistIntent.putExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(playlistIntent);

		startRefreshSpinner();
		}

	private void loadPlaylist(long timeout)
		{
		// Start loading the playlist
		final Intent playlistIntent = new Intent(ACTION_LOAD, null, this, Radio194172_PlaylistManager.class);
		// The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED through
		// PlaylistManagerReceiver.
		playlistIntent.putExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.FILENAME", "Radio194172_playlist.json");
		playlistIntent.putExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.MAX_AGE_MILLISECS", timeout); // How old (in milliseconds) the playlist is allowed to be
		startService(playlistIntent);
		}

	void setupPlaylistView()
		{
		if (playlistView != null)
			{
			// The adapter is created once and afterwards only receives the new playlist, so the
			// layout manager's state is kept.
			if (playlistView.getAdapter() == null)
				{
				playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio194172));
				}
			else
				{
				final PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
				if (adapter != null)
					adapter.setPlaylist(playlist);
				}

			final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
				{
				// Restores the first visible row saved by savePlaybackState, 0 when none was
				// saved.
				final int index = prefs.getInt("listIndex", 0);
				if (layoutManager != null)
					layoutManager.scrollToPosition(index);
				}

			if (startPlaybackPending && playlist != null && audioService != null)
				{
				boolean samePlaylists = playlist.isSameAs(audioService.getPlaylist());
				// A pending start plays track 0 only when the player is stopped, or paused on
				// another playlist; the flag is cleared either way.
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylists))
					playTrack(0);
				startPlaybackPending = false;
				}
			}
		}

	private boolean isPlaylistActive()
		{
		// Compares by isSameAs, so a reloaded copy of the same playlist still counts as active.
		return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
		}

	private boolean canWriteSettings()
		{
		// Below API 23 (M), writing system settings needs no runtime grant, so this returns true.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
		}

	private boolean hasPhone()
		{
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having a phone.
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
		{
		// The same listener serves both buttons and tells them apart by button id; dismissing the
		// dialog goes to the cancel listener.
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
		}

	// Brings the cache status of the playlist items in line with the files and the player
	final class CacheSyncTask extends AsyncTask
		{
		/**
		 * Returns TRUE when any cache flag changed, for onPostExecute; the loop checks isCancelled
		 * so onStop can end it early.
		 */
		@Override protected final Object doInBackground(Object[] params)
			{
			boolean changed;
			if (playlist != null && cacheService != null)
				{
				// Completed entries count as valid only when caching is enabled and the cached
				// file exists.
				final boolean storageReadable = CacheSettings.isCachingEnabled();
				final boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();
				if (audioService != null)
					{
					final boolean active = playlist.isSameAs(audioService.getPlaylist());
					// When another playlist owns the player, AudioItem.empty() is compared against
					// each track as the current item.
					final AudioItem current = active ? audioService.getCurrentItem() : AudioItem.empty();
					final int count = playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++)
						{
						final AudioItem track = playlist.getItem(i);
						if (track != null)
							{
							final String uri = track.uri;
							final boolean isCurrent = track.isSameTrack(current);
							if (cacheService.containsItem(uri))
								{
								final CacheItem cacheItem = cacheService.getCacheItem(uri);
								// A complete entry whose file is missing, or while caching is
								// disabled, is marked incomplete.
								if (cacheItem.complete && !(storageReadable && isCachedFileAvailable(uri)))
									{
									cacheService.setItemComplete(uri, false);
									changed = true;
									}
								final CacheItem.CacheState state = cacheItem.state;
								// Queued entries start downloading only when auto-download is on
								// and the track is downloadable and not live.
								if (downloadAllowed && state == CacheItem.CacheState.QUEUED)
									{
									if (track.isDownloadable() && !track.type.isLive())
										cacheService.download(track.uri, false, false);
									}
								else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!active || !isCurrent))
									{
									cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
									}
								}
							// The active current track gets STREAMING, PLAYING or PAUSED from the
							// service's state; a stopped player leaves its mark unchanged.
							if (active && isCurrent)
								{
								if (audioService.isPlaying())
									{
									if (audioService.isStreaming())
										{
										cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
										changed = true;
										}
									else
										{
										cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
										changed = true;
										}
									}
								else if (audioService.isPaused())
									{
									cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
									}
								}
							}
						}
					}
				else
					{
					// Without a service, only the completeness check runs.
					final int count = playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++)
						{
						final AudioItem track = playlist.getItem(i);
						if (track != null)
							{
							final String uri = track.uri;
							if (cacheService.containsItem(uri) && cacheService.getCacheItem(uri).complete
									&& !(storageReadable && isCachedFileAvailable(uri)))
								{
								cacheService.setItemComplete(uri, false);
								changed = true;
								}
							}
						}
					}
				}
			else
				{
				if (playlist != null)
					{
					AudioCacheService service = cacheService;
					}
				changed = false;
				}
			return Boolean.valueOf(changed);
			}

		@Override protected final void onCancelled()
			{
			}

		@Override protected final void onPostExecute(Object result)
			{
			Boolean changed = (Boolean) result;
			// Rows are redrawn only for an uncancelled run that changed something and while the
			// list view exists.
			if (!isCancelled() && changed && playlistView != null)
				{
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
