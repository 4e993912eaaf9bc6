/*
 * Shows a playlist of audio tracks and drives playback through a bound audio service, with
 * per-track actions for sharing, track info, cache downloads and setting a track as a system
 * sound. onStart binds the service and registers receivers for player, ringtone and
 * playlist-manager broadcasts; onStop undoes both. The playlist field is built from resource
 * arrays in onCreate or, when expandable, filled from a playlist manager service whose results
 * arrive as broadcasts. Setting a sound checks write-settings, then storage permission, holding
 * the request in two pending fields. Track info is fetched by a background task behind a wait
 * dialog.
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
 * Acts as its own click listener for the player buttons and as the track-click and context-menu
 * listener of the PlaylistAdapter that refreshTrackList creates. List taps, long-press menus and
 * button taps therefore all end up in methods of this class and act on the same playlist and
 * audioService fields.
 */
public class Radio194184 extends MivorioActivity
        implements
            View.OnClickListener,
            PlaylistAdapter.TrackClickListener,
            PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;

	/**
	 * Static, so every instance shares one helper; isParentReachable returns its isReachable
	 * answer for this activity.
	 */
	private static ActivityHelper activityHelper = new ActivityHelper();
    
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private int toolbarColor;
    /**
     * -1 means not yet read; onCreate fills it once from AppInfo, and both share paths pass it to
     * AppInfo.getAppName when no track text is available.
     */
    int defaultColor = -1;
	
	private PendingTask cacheBinding;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView trackTitleView;
    /**
     * Holds the sound request while permissions are asked: 1 ringtone, 2 notification, 3 alarm,
     * the same numbers used as context menu groups and as permission request codes. -1 means
     * nothing pending; the permission flow resets it together with pendingTrackIndex once the
     * request is granted, refused or dismissed.
     */
    private int pendingRequestType = -1;
    /**
     * Playlist index the pending sound request applies to; read back in onRequestPermissionsResult
     * and onActivityResult, whose arguments carry no track index.
     */
    private int pendingTrackIndex = -1;
    private PlayerType streamMode = PlayerType.STREAM;
    private Toast toast = null;
    private MenuItem refreshMenuItem;
    /**
     * Set when showRefreshProgress runs before the options menu exists, so onCreateOptionsMenu
     * shows the spinner once the refresh item is there. Saved with the instance state so a
     * recreation during expansion keeps the spinner.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; onCreate sets it
     * for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True when the resource arrays describe a playlist that the manager service loads or expands;
     * gates the reload in onRestart and the save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Tint for the play, pause and stop buttons and for the title and time text; applyToolbarTheme
     * replaces this starting value.
     */
    private int iconColor = 0xDfffffff;
    private int textColor = 0xDfffffff;
    /**
     * Last text passed to setTrackTitle, kept even when no title view exists; saved across
     * recreation and compared with the no_track string by the Stopped and now-playing handlers.
     */
    private String statusText;
    /**
     * serviceBound turns true only in onServiceConnected, while serviceBindRequested marks a
     * bindService call made from onStart or playTrackAt. Together they keep onStart from binding
     * twice and let onStop unbind even when the connection has not been delivered yet.
     */
    private boolean serviceBound = false;
    private boolean cacheBound;
    private boolean serviceBindRequested = false;
    /**
     * Gate both the context menu entries and their handlers for ringtone, notification, alarm and
     * share; the ringtone entry also needs a phone radio.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuShown = true;
    private boolean awaitingAutoplay;
    /**
     * Visibility phase of the blinking time text: each tick shows the text when true and hides it
     * when false, then flips the flag.
     */
    private boolean blinkOn = false;
    /**
     * Created with no looper argument, so it posts to the thread that constructs the activity;
     * showTrackInfo and the fetch error paths post through it so dialog and toast work runs there.
     */
    private final Handler handler = new Handler();
    private SeekBar seekBar;
    private CacheSyncTask cacheTask;
    private Playlist playlist;
    /**
     * Display rotation read in onCreate; stays -1 when no default display is returned.
     */
    private int rotation = -1;

    private TextView currentTimeView;

    /**
     * On connect it keeps the service, refreshes the player UI, resumes blinking for a paused
     * track of this playlist and merges playlists with the service; on disconnect only the bound
     * flag is cleared.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder serviceBinder = (ServiceBinder) service;
            // Later steps in this callback check audioService for null before using it.
            audioService = (AudioService)serviceBinder.serviceReference.get();
            serviceBound = true;
            updatePlayerUi();

            if (audioService  != null && isPlayingPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkController != null) {
                    blinkController.start();
                }
            }

            // A service holding no playlist, or an empty one, receives ours. If it already holds
            // the same playlist, this activity adopts the service's instance and points the
            // adapter at it, so the list and the service share one object and index or state
            // changes made by the service show in the rows. A different, non-empty service
            // playlist is left untouched.
            if(playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    //Update the adapter's playlist reference to point to the service's playlist
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // An autoplay request made before the connection existed runs here from the first
                // track, then is cleared so a reconnect does not start it again.
                if(awaitingAutoplay) {
                    playTrackAt(0);
                    awaitingAutoplay = false;
                }
            }

        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * Connection for the cache service; disconnecting clears the bound flag and drops the pending
     * binding task reference.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder serviceBinder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService)serviceBinder.serviceReference.get();
            cacheBound = true;
            // The cache file name is fixed for this activity, so its cache records go to their own
            // file.
            audioCacheService.switchCache("Radio194184_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheBinding = null;
        }
    };

    // Blinks the current time while playback is paused
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Does nothing until the time view has been looked up. Starting from blinkOn false,
            // the first tick hides the text, the second shows it, and so on.
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Progress loop: reads the service position, shows it on the seek bar when one exists and as
     * text, then re-posts itself 1000 ms later only while the service reports playing, so pausing
     * or stopping ends the loop without an explicit cancel. A position of -1 is shown as 0:00.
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
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Posted on the seek bar when it exists and on the time view otherwise; a
                        // view's message queue runs it on the UI thread.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the share and "listening to" text. With a title, present artist, album and year are
     * joined in that order by ", " inside parentheses. For example, "Song", artist "A", year "1999"
     * gives "Song (A, 1999)", and a link item then gets " " plus its file name. Without a title, the
     * file name alone is used. A null item formats an empty string.
     */
    private String formatItemTitle(AudioItem item) {
        String text = "";
        if (item != null) {
            String s = item.title;
            if (s == null || s.length() <= 0) {
                s = item.uri;
                text = (s != null && s.length() > 0) ? item.uri : "";
            } else {
                text = item.title;
                String artist = item.artist;
                String album = item.album;
                String genre = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasGenre = (genre != null && genre.length() > 0);
                if (hasArtist || hasAlbum || hasGenre) {
                    text += " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasGenre) {
                            text += ", " + genre;
                        }                        
                    } else if (hasAlbum) {
                        text += album;
                        if (hasGenre) {
                            text += ", " + genre;
                        }                                                                        
                    } else if (hasGenre) {
                        text += genre;
                    }
                    text += ")";
                }
                if(item.hasShareableUri()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            }
        }
        // Empty text yields an empty result instead of a bare listening_to string, which lets both
        // share paths detect it and fall back to the app name.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    private static String getEventName() {
        // Evaluates to "radio_event"; the play and refresh handlers compute it next to their
        // analytics calls.
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Second step of setting a sound, reached once write-settings access is confirmed. The request
     * is stored first, because the rationale dialog and the system permission result both finish
     * the work later. With storage permission already granted the sound is set at once and the
     * pending fields cleared; otherwise the permission is requested, directly or after a rationale
     * dialog.
     */
    private void handleStoragePermission(int requestType, int trackIndex) {
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;

        //Check for permission to write files
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            //Permission is not granted
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation before requesting the permission
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public final void onClick(DialogInterface paramDialogInterface, int which) {
                                // One listener serves both dialog buttons, so which tells them
                                // apart; OK sends the system request and anything else drops the
                                // pending request.
                                switch(which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Radio194184.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingRequestType);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingRequestType = -1;
                                    pendingTrackIndex = -1;
                                    break;                                        
                                }
                            }

                        },
                        new DialogInterface.OnCancelListener() {

                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                            }

                        }
                );
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }
        } else {
            //Permission has already been granted
            switch(requestType) {
            // Request type to sound type: 1 ringtone, 2 notification, 3 alarm. Any other type sets
            // nothing, yet the pending fields are still cleared below.
            case 1:
                setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
            //Reset the fields
            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }
    
    /**
     * Asks the playlist manager service to load the saved playlist file, passing the largest file
     * age in milliseconds to accept: onCreate passes 0 when track info was showing or being
     * fetched and 86400000 (24 hours) otherwise. The answer arrives as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast, and the latter leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev628627.app696305.Radio194184.PlaylistManager.action.LOAD", null,
                this, Radio194184_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.FILENAME", "Radio194184_playlist.json");
        intent.putExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);    
    }

    /**
     * Writes the current playlist to the same file loadPlaylist reads. The intent carries only the
     * file name, so the playlist itself is handed over through the manager's static setter before
     * startService.
     */
    private void savePlaylistFile() {
        Intent saveIntent = new Intent("com.mivorio.dev628627.app696305.Radio194184.PlaylistManager.action.SAVE", null,
                this, Radio194184_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.FILENAME", "Radio194184_playlist.json");
        Radio194184_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);        
    }

    /**
     * True for a non-null address that differs from the last one whose track-info query failed or
     * came back empty. With lastBadHtml still null, every non-null address counts as new; a null
     * address never does.
     */
    private boolean isNewBadHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Called from CacheSyncTask on its background thread. False when the cache service is missing
     * or the name is null or empty; otherwise true only if the file at the cache service's item
     * path exists.
     */
    private boolean isCacheFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio194184_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int background, int foreground) {
        // -1 means no background color was found, so the control panel keeps its layout color. The
        // foreground value goes on to applyToolbarTheme, where -1 again means derive the tint from
        // the toolbar theme.
        if(background != -1) {
            toolbarColor = background;
            LinearLayout buttonPanel = (LinearLayout)findViewById(R.id.music_controls);
            if(buttonPanel != null) {
                buttonPanel.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(foreground);
    }

    @Override
    protected void onUserLeaveHint() {
    }
 
    /**
     * Builds the screen in a fixed order: control panel, buttons, list, restored state, then the
     * playlist. Restored track-info state is read before the playlist request because it changes
     * the accepted file age. If the manager service is idle, an expandable playlist is requested
     * from it and a fixed one is built at once from resource arrays; if it is busy, this activity
     * waits for its broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Radio194184_activity_title);

        // The control panel comes from a ViewStub filled with the radio_controls layout; NO_ID as
        // inflated id leaves the inflated root with the id from its own layout. A null inflate
        // result hides the stub.
        ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlStub != null) {
            controlStub.setLayoutResource(R.layout.radio_controls);
            controlStub.setInflatedId(ViewStub.NO_ID);
            View controls = controlStub.inflate();
            if (controls == null) {
                controlStub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up only when not cached, and each registers this activity as its
        // click listener; a layout without one of them just skips it.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = ( ImageButton) findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        
        if(stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if(stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        awaitingAutoplay = false;

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells RecyclerView that adapter content changes do not alter its own size, so it need
        // not re-measure itself for them.
        recyclerView.setHasFixedSize(true);
        
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultColor == -1) {
        	defaultColor = AppInfo.getDefaultColor(this);
        }
        boolean trackInfoPending = false;
        // Restores the dialog texts, the failed address and any item whose info was being fetched.
        // trackInfoPending is true when the dialog was up or a fetch was running, and it forces a
        // fresh playlist load below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_7_HTML);
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            trackInfoPending = pendingTrackItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            // Puts the restored text back into the title view; setTrackTitle stores it again in
            // statusText.
            if(statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        }

        // Manager idle: an expandable playlist is requested from it with max age 0 when track info
        // is involved and 24 hours otherwise, and the refresh action is enabled. A fixed playlist
        // is built here and shown at once.
        if(!Radio194184_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(Radio194184.this,
                    R.array.Radio194184_track_types,
                    R.array.Radio194184_track_files);
            if(playlistExpandable) {
                needRefreshAction = true;
                if(showingTrackInfo || trackInfoPending) {
                    loadPlaylist(0L);
                } else {
                    loadPlaylist(86400000L);
                }
            } else {
                // The expander reads files, titles, descriptions and types from four parallel
                // resource arrays, takes the current shuffle order and starts with repeat off.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio194184/radio_playlist_696305_628627_194184";
                expander = expander.withResources(Radio194184.this,
                    R.array.Radio194184_track_files,
                    R.array.Radio194184_track_titles,
                    R.array.Radio194184_track_descriptions,
                    R.array.Radio194184_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.order = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.className = getClass().getName();
                playlist = expander.build();
                refreshTrackList();
            }
        } else {
            // Manager busy: its result will arrive by broadcast. Only a fresh start recomputes the
            // expandable and refresh flags, because a recreated activity already restored both.
            if(savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(Radio194184.this,
                        R.array.Radio194184_track_types,
                        R.array.Radio194184_track_files);
                needRefreshAction = playlistExpandable;
            }
            // refreshMenuItem is still null here, so this only sets startProgressWhenReady for
            // onCreateOptionsMenu.
            if(Radio194184_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout bannerLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.showBanner(this, bannerLayout);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if(display != null) {
            rotation = display.getRotation();
        }
        // Tints the controls from the toolbar theme until onToolbarSwatchReady supplies a swatch
        // color.
        applyToolbarTheme(-1);
    }

    /**
     * Sets iconColor from the given color, or from the toolbar theme's foreground when it is -1,
     * then applies it as an SRC_IN tint to the play, pause and stop images and as text color to
     * the title and time views. textColor is taken from the theme accent with iconColor as the
     * fallback argument.
     */
    private void applyToolbarTheme(int themeColor) {
        if(themeColor == -1) {
            int themeId = ThemeUtils.getAttributeResourceId(Radio194184.this, R.attr.toolbar_theme);
            // A resource id of 0 means the theme has no toolbar_theme attribute, and iconColor
            // keeps its previous value.
            if(themeId != 0) {
                iconColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(Radio194184.this, themeId));
            }
        } else {
            iconColor = themeColor;
        }
        textColor = iconColor;
        int themeId = ThemeUtils.getAttributeResourceId(Radio194184.this, R.attr.toolbar_theme);
        if(themeId != 0) {
            textColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(Radio194184.this, themeId), iconColor);
        }
        ImageView pc = (ImageView)findViewById(R.id.play);
        if (pc != null) {
            pc.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);            
        }

        pc = (ImageView)findViewById(R.id.pause);
        if (pc != null) {
            pc.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);            
        }

        TextView tv = (TextView)findViewById(R.id.track_title);
        if(tv != null) {
            tv.setTextColor(iconColor);
        }

        tv = (TextView)findViewById(R.id.time_current);
        if(tv != null) {
            tv.setTextColor(iconColor);
        }

        pc = (ImageView)findViewById(R.id.stop);
        if (pc != null) {
            pc.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);            
        }

    }
    
    /**
     * Asks the manager service to rebuild the playlist from the resource arrays and save the
     * result to the playlist file. A skeleton carrying path, current shuffle order, repeat off and
     * this class name goes through the static setter, while the intent carries the array resource
     * ids. The spinner shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev628627.app696305.Radio194184.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio194184_PlaylistManager.class);
        
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio194184/radio_playlist_696305_628627_194184";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.order = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.className = getClass().getName();
        Radio194184_PlaylistManager.setCurrentPlaylist(expander.build());
        
        expandIntent.putExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio194184_track_files);
        expandIntent.putExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio194184_track_titles);
        expandIntent.putExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio194184_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio194184_track_types);
        expandIntent.putExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.FILENAME", "Radio194184_playlist.json");
        expandIntent.putExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);
        
        // Called after startService, so the spinner shows, or waits for the menu, while the
        // manager works.
        showRefreshProgress();
    }

    /**
     * Shows the playlist field in the list, creating the adapter on first use and swapping its
     * playlist afterwards, then scrolls to the saved row. A pending autoplay runs here when the
     * service is already connected.
     */
    void refreshTrackList() {
        if(recyclerView != null) {
            if(recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
                        playlist, R.layout.audio_list_row_radio194184);
                recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // listIndex is the first fully visible row written by savePlaybackPrefs in onPause or
            // before a refresh; 0 when nothing was saved.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if(prefs != null) {
                int listIndex =  prefs.getInt("listIndex", 0);
                if(layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if(awaitingAutoplay && playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean playlistMatches = playlist.isSameAs(servicePlaylist);
                // Starts the first track only when the service has no current track, or is paused
                // on a different playlist; a service that is playing anything, or paused on this
                // playlist, is left alone. The request is cleared either way.
                if (!audioService.hasCurrentTrack() ||
                        audioService.isPaused() && !playlistMatches) {
                    playTrackAt(0);
                }
                awaitingAutoplay = false;
            }
        }
    }

    /**
     * Starts a track by index: marks it current in the playlist, hands the playlist to the service
     * and sends a play intent carrying the index. Nothing is sent when the adapter has no item at
     * that position or the service is not connected, though the playlist's current index is
     * changed either way.
     */
    private void playTrackAt(int position) {
        if(playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ?
                ((AudioItem)adapter.getItem(position)) : null;
        if(item != null && audioService != null) {
           //Set the audio service's playlist and tell it to play the track.
           audioService.setPlaylist(playlist);
           audioService.playerType = 3;
           audioService.setAutoPlay(false);
           Intent playIntent = new Intent(audioService.getPlayAction(), null,
                   Radio194184.this, audioService.getClass());
           playIntent.putExtra("com.mivorio.dev628627.app696305.extra.TRACK_INDEX", position);
           startService(playIntent);
           // Clearing the cached title view makes updatePlayerUi fetch the new now-playing text,
           // because it calls setTrackTitle only when this field is null.
           trackTitleView = null;
           // Without a connection the play intent also binds the service, and onServiceConnected
           // then refreshes the UI.
           if(!serviceBound) {
               serviceBindRequested = true;
               bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
           } else {
               updatePlayerUi();
           }
        }
    }

    // List item clicks
    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored; any other position starts that track and logs a play
        // event.
        if (position >= 0) {
            playTrackAt(position);
            String event = getEventName();
            String activityTitle = getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Play", "Radio194184");
        }
    }

    // Context menu for list items
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        //Get the selected position and set up a context menu
        if(playlist != null && playlist.isValidIndex(index)) {
            // Each entry's group id names the action and its item id carries the track index,
            // which onContextItemSelected reads back: group 6 track info, 1 ringtone, 2
            // notification, 3 alarm, 4 share. An invalid index adds no entries at all.
            AudioItem currentItem = playlist.getItem(index);
            if(currentItem != null) {
                menu.setHeaderTitle(currentItem.title);
                menu.add(6, index, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a phone radio, as reported by hasPhoneService.
            if(ringtoneAllowed && hasPhoneService()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if(notificationAllowed) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if(alarmAllowed) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if(shareAllowed) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * True only when the service and the playlist both exist and the service's playlist isSameAs
     * this one; the player UI and the broadcast handling act only in that case.
     */
    private boolean isPlayingPlaylist() {
        return(audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Dispatches on the group id set when the menu was built, using the item id as track index.
     * Item id -1 and unknown groups go to the superclass; groups 11 to 19 cover download, queue,
     * cancel, play, pause, stop, replay and cache removal.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        int index = item.getItemId();
        if(index != -1) {
            AudioItem audioItem = null;
            switch(item.getGroupId()) {
            case 1:
                // Set as ringtone
                if(ringtoneAllowed) {
                    // First step of setting a sound: without permission to change system settings
                    // the user is sent to the system screen and the request resumes in
                    // onActivityResult; with it the flow moves on to the storage permission.
                    if(canWriteSettings()) {
                        handleStoragePermission(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                handled = true;
                break;
            case 2:
                // Set as notification sound
                if(notificationAllowed) {
                    if(canWriteSettings()) {
                        handleStoragePermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                handled = true;
                break;
            case 3:
                // Set as alarm sound
                if(alarmAllowed) {
                    if(canWriteSettings()) {
                        handleStoragePermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                handled = true;
                break;
            case 4:
                // Share
                Intent shareIntent = null;
                if(shareAllowed) {
                    if (playlist != null) {
                        AudioItem audioItem1 = playlist.getItem(index);
                        if (audioItem1 != null) {
                            String text = formatItemTitle(audioItem1);
                            // formatItemTitle returns empty when the item has neither title nor
                            // file name, so the share text falls back to the app name.
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to,
                                        AppInfo.getAppName(Radio194184.this, defaultColor));
                            }
                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                        } else {
                            //Toast that we couldn't get the selected audio item
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        //Toast that we don't have a playlist
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if(shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                handled = true;
                break;
            case 6:
                // Track info
                if(playlist != null) {
                    audioItem = playlist.getItem(index);
                    if(audioItem != null) {
                        audioItem.type.isLive();
                        // pendingTrackItem must be set before showDialog, because onPrepareDialog
                        // for DIALOG_WAIT reads it to choose and start the fetch.
                        pendingTrackItem = audioItem;
                        showDialog(DIALOG_WAIT);
                    }
                }
                handled = true;
                break;
            case 11:
                // Download and play
                if(playlist != null) {
                    audioItem = playlist.getItem(index);
                    if(audioItem != null && audioItem.isDownloadable()) {
                        // Only downloadable, non-live items are fetched, through the bound cache
                        // service or, when it is not bound, by a DOWNLOAD command intent. The
                        // third download argument matches that intent's AUTOPLAY extra: true here,
                        // false for queueing.
                        if(!audioItem.type.isLive()) {
                            if(audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true);
                            } else {
                                Intent cmdIntent = new Intent("com.mivorio.dev628627.app696305.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                                cmdIntent.putExtra("com.mivorio.dev628627.app696305.extra.FROM_URI", audioItem.uri);
                                cmdIntent.putExtra("com.mivorio.dev628627.app696305.extra.AUTOPLAY", true);
                                startService(cmdIntent);
                            }
                            String event = getEventName();
                            String activityTitle = getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", "Radio194184");
                        }
                    }
                }
                handled = true;
                break;
            case 12:
                // Queue download
                if(playlist != null) {
                    audioItem = playlist.getItem(index);
                    if(audioItem != null && audioItem.isDownloadable()) {
                        if(!audioItem.type.isLive()) {
                            if(audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, false);
                            } else {
                                Intent cmdIntent = new Intent("com.mivorio.dev628627.app696305.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                                cmdIntent.putExtra("com.mivorio.dev628627.app696305.extra.FROM_URI", audioItem.uri);
                                cmdIntent.putExtra("com.mivorio.dev628627.app696305.extra.AUTOPLAY", false);
                                startService(cmdIntent);
                            }
                        }
                    }
                }
                handled = true;
                break;
            case 13:
                // Cancel download
                if(playlist != null && audioCacheService != null) {
                    audioItem = playlist.getItem(index);
                    if(audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                handled = true;
                break;
            case 14:
                playTrackAt(index);
                String event = getEventName();
                String activityTitle = getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio194184");
                handled = true;
                break;
            case 15:
                playTrackAt(index);
                String event2 = getEventName();
                String activityTitle2 = getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio194184");
                handled = true;
                break;
            case 16:
                // Pause
                if(audioService != null && playlist != null) {
                    // Pause, stop and replay act on the service only when it holds this playlist
                    // and the index is valid; the index is not compared with the service's current
                    // track.
                    boolean isCurrent = playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isValidIndex(index);
                    if(isCurrent) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                                Radio194184.this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                handled = true;
                break;
            case 17:
                // Stop
                if (audioService != null && playlist != null) {
                    boolean isCurrent = playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isValidIndex(index);
                    if (isCurrent) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);                        
                        Intent stopIntent = new Intent(audioService.getStopAction(), null,
                                Radio194184.this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                handled = true;
                break;
            case 18:
                // Replay from the beginning
                if (audioService != null && playlist != null) {
                    // Replay resets the service position when the service holds this playlist and
                    // also zeroes the stored cache progress for the track's URI; otherwise only
                    // the cache progress is zeroed, if the cache service is bound. The list is
                    // redrawn only when something was reset.
                    boolean success = false;
                    boolean isCurrent = playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isValidIndex(index);
                    if (isCurrent) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);                        
                        audioService.resetPosition();
                        if(audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(index), 0);
                        }
                        success = true;
                    } else if(audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(index), 0);
                        success = true;
                    }
                    if(success) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                handled = true;
                break;
            case 19:
                // Remove cached file
                if(playlist != null) {
                    AudioItem audioItem1 = playlist.getItem(index);
                    if(audioItem1 != null) {
                        if(audioCacheService != null) {
                            audioCacheService.deleteItem(audioItem1.uri);
                        } else {
                            Intent cmdIntent = new Intent("com.mivorio.dev628627.app696305.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                            cmdIntent.putExtra("com.mivorio.dev628627.app696305.extra.FROM_URI", audioItem1.uri);
                            startService(cmdIntent);
                        }
                    }
                }
                handled = true;
                break;
            default:
                // Unknown groups return the superclass result directly.
                return super.onContextItemSelected(item);
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    // Menu stuff ---------------------------------------------------------------
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
	}
    
	/**
	 * Inflates the options menu, then keeps or drops the share and refresh items by the two flags.
	 * The refresh item is kept in refreshMenuItem so showRefreshProgress can swap its action view.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        //Inflate Radio menu options from XML
		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.radio_list_options_menu, menu);

		// When shown, share is forced into the action bar with the share icon; otherwise it is
		// removed from the menu.
		if (shareMenuShown) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if(menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
			menu.removeItem(R.id.share);
		}
        
        // An expandable playlist keeps the refresh action and shows a spinner requested before the
        // menu existed; otherwise the item is removed and refreshMenuItem cleared, so spinner
        // calls only set the flag.
        if(needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        
        // Finishes through the superclass overload that also takes the inflater.
        return super.onCreateOptionsMenu(mi, menu, true);
	}

	/**
	 * Share builds its text from the service when it has a current track: the now-playing text
	 * unless it is the no_track placeholder, plus the item's URI when shareable. Otherwise the
	 * playlist's current item is formatted, and empty text falls back to the app name. The shuffle
	 * cases leave handled false, so the superclass also receives those items.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.share:
            String text = "";
			if(audioService != null && audioService.hasCurrentTrack()) {
                String title = audioService.getNowPlayingText();
                if(title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                    text = getString(R.string.listening_to, title);
                }
                AudioItem audioItem = audioService.getCurrentItem();
                if(audioItem != null && audioItem.hasShareableUri()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += audioItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                text = formatItemTitle(playlist.getCurrentItem());
            }
            if (text.length() == 0) {
                text = getString(R.string.listening_to, AppInfo.getAppName(Radio194184.this, defaultColor));
            }
            String shareBody = text;
            Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
            startActivity(shareIntent);
            handled = true;
			break;
        case R.id.stop:
            handled = true;
            //Stop the player
            if(audioService != null) {
                String action = audioService.getStopAction();
                Intent actionIntent = new Intent(action, null,
                        this, audioService.getClass());
                startService(actionIntent);
            }
            break;
        case R.id.refresh:
            // Saving the scroll position first lets refreshTrackList return to it once the
            // expanded playlist arrives.
            savePlaybackPrefs();
            //Start expanding the playlist again
            expandPlaylist();
            String event = getEventName();
            String activityTitle = getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Refresh", "Radio194184");
            Analytics.logScreenView("Radio", "Refresh", null);
            handled = true;
            break;                
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, null);
            break;                
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
            break;                
        case R.id.repeat_mode_off:
            // Repeat changes need a playlist; without one nothing is stored and the superclass
            // receives the item.
            if(playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_single:
            if(playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;                
        case R.id.repeat_mode_all:
            if(playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;                
        // Scrolls to the current track, or reports that there is none.
        case R.id.goto_current_track:
            // Scrolls so the current track becomes the top row, offset 0.
            if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex())) {
                layoutManager.scrollToPositionWithOffset(playlist.getCurrentIndex(), 0);
            } else {
                Toast.makeText(Radio194184.this, R.string.no_current_track,
                    Toast.LENGTH_LONG).show();
            }
            handled = true;
            break;                
		}
		return handled || super.onOptionsItemSelected(item);
	}

    /**
     * Receives player broadcasts and updates controls, title, time and rows, but only while the
     * service plays this playlist; broadcasts about any other playlist change nothing.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(isPlayingPlaylist()) {
                if("com.mivorio.dev628627.app696305.broadcast.STATE_CHANGED".equals(action)) {
                    String stateString = intent.getStringExtra("com.mivorio.dev628627.app696305.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev628627.app696305.extra.PLAYER_TYPE", 0);
                    // The STATE extra must be the name of a PlaybackState constant, because
                    // valueOf throws for anything else, null included.
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateString);
                    switch (playbackState) {
                    // A new track is being prepared: show its title, show the pause button, stop
                    // blinking, and reset seek bar and time to 0:00.
                    case Preparing:
                        if(audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayControls(true);

                        if (blinkController != null && currentTimeView != null) {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // The seek bar is looked up here because onStop clears the cached one. After
                    // the reset the title is blanked, unless it currently shows the no_track text,
                    // which stays.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }

                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayControls(false);

                        if (blinkController != null && currentTimeView != null) {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;
                    // updatePlayerUi restarts the 1000 ms progress loop, which ends by itself once
                    // playback stops.
                    case Playing:
                        updatePlayerUi();
                        updatePlayControls(true);
                        if (blinkController != null && currentTimeView != null) {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused brings the play button back and starts the blinking time text.
                    case Paused:
                        updatePlayControls(false);
                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;
                    default:
                        break;
                    }
                    // Every state change redraws all rows, so each row's state follows the player.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    // Position updates move the seek bar and the time text; a missing
                    // SEEK_POSITION extra reads as 0.
                    if ("com.mivorio.dev628627.app696305.broadcast.POSITION_CHANGED".equals(action)) {
                        if (seekBar != null) {
                            int position = intent.getIntExtra("com.mivorio.dev628627.app696305.extra.SEEK_POSITION", 0);
                            seekBar.setProgress(position);
                            setCurrentTimeText(TimeFormat.format( position));
                        } else {
                            int position = intent.getIntExtra("com.mivorio.dev628627.app696305.extra.SEEK_POSITION", 0);
                            setCurrentTimeText(TimeFormat.format( position));
                        }
                    } else if ("com.mivorio.dev628627.app696305.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                        String text = intent.getStringExtra("com.mivorio.dev628627.app696305.extra.NOW_PLAYING_TEXT");
                        // Empty text shows the no_track string. While stopped, a non-empty text is
                        // blanked unless the title currently shows no_track; for example an
                        // incoming "Song" while stopped, with an earlier title showing, is set as
                        // "".
                        if (text == null || text.length() == 0) {
                            text = getString(R.string.no_track);
                        } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    text = "";
                                }
                            }
                        }
                        setTrackTitle(text);
                    } else if ("com.mivorio.dev628627.app696305.broadcast.TRACK_CHANGED".equals(action)) {
                    } else if ("com.mivorio.dev628627.app696305.broadcast.ERROR".equals(action)) {
                        // An error message replaces the title; a broadcast without one changes
                        // nothing.
                        String errorMessage = intent.getStringExtra("com.mivorio.dev628627.app696305.extra.ERROR_MESSAGE");
                        if (errorMessage != null) {
                            setTrackTitle(errorMessage);
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.mivorio.dev628627.app696305.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if("com.mivorio.dev628627.app696305.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Takes the manager service's results. A loaded or expanded playlist replaces the field, keeps
     * the current shuffle order with repeat off, is synced into the service and redrawn; a failed
     * load falls back to expanding from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.mivorio.dev628627.app696305.Radio194184.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced, so it compares the service with the old
                // playlist; true also when the service has no playlist, and false without a
                // service.
                boolean playlistMatches = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;                
                // Read before the assignment below, so the old playlist's order carries over to
                // the new one.
                Playlist.PlaylistOrder order = getShuffleMode();
                // The manager hands its result over through its static current playlist, not
                // through the broadcast; a null there leaves the old playlist in place.
                Playlist list = Radio194184_PlaylistManager.getCurrentPlaylist();
                if(list != null) {
                    playlist = list;
                    playlist.repeatMode = repeatMode;
                    playlist.order = order;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    // Writes the loaded playlist back to the file; the expanded case skips this,
                    // its request already carrying SAVE_AFTER_EXPANDING.
                    savePlaylistFile();
                    if(playlistMatches) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlayerUi();
                    // A paused track of this playlist resumes blinking after the swap.
                    if (audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }
                }
            } else if("com.mivorio.dev628627.app696305.Radio194184.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file: rebuild from the resource arrays through expandPlaylist,
                // which also shows the spinner.
                expandPlaylist();
            } else if("com.mivorio.dev628627.app696305.Radio194184.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playlistMatches = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaylistOrder order = getShuffleMode();
                Playlist list = Radio194184_PlaylistManager.getCurrentPlaylist();
                if(list != null) {
                    playlist = list;
                    playlist.repeatMode = repeatMode;
                    playlist.order = order;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    if(playlistMatches) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner hides even when no playlist was handed over.
                hideRefreshProgress();
            } else if("com.mivorio.dev628627.app696305.Radio194184.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if("com.mivorio.dev628627.app696305.Radio194184.PlaylistManager.broadcast.ERROR".equals(action)) {
                String playlistStatusString = intent.getStringExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.STATUS");
                if(playlistStatusString != null) {
                    // The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING
                    // clears the spinner, and other errors leave it.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(playlistStatusString);
                    switch(playlistStatus) {
                    case ERROR_EXPANDING:
                        hideRefreshProgress();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    // Hands the loaded playlist to the audio service, keeping the service's current track
    private void syncServicePlaylist(Playlist list) {
        if(audioService != null && list != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if(currentPlaylist != null) {
                Playlist.prepare();
                // When the service's playlist differs from this one but isSameAs the new list, the
                // current index is carried over: the service playlist's own index if its item
                // matches the service's current item, else the position of that current item in
                // the new list, searched by item and then by URI. Example: old index 4 no longer
                // matches and the item is found at 2, so 2 is set.
                if(!currentPlaylist.isEqualTo((Object) playlist)) {
                    // A service playlist that is neither equal to this one nor the same as the new
                    // list is kept, and the method returns without handing anything over.
                    if(!currentPlaylist.isSameAs(list)) {
                        return;
                    }
                    int idx = currentPlaylist.getCurrentIndex();
                    if(idx == -1 || !AudioItem.areSame(currentPlaylist.getItem(idx), audioService.getCurrentItem())) {
                        AudioItem currentService = audioService.getCurrentItem();
                        if(currentService != null) {
                            idx = list.indexOf(currentService);                                            
                            if(idx == -1) {
                                idx = list.indexOf(currentService.uri);
                            }
                        } else {
                            idx = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's current index as it
                    // was.
                    if(list.isValidIndex(idx)) {
                        list.setCurrentIndex(idx);
                    }
                }
                // The new list takes the service's playback state, whichever branch ran above.
                list.playbackState = audioService.getPlaybackState();
            }
            // Reached when the service had no playlist, when its playlist was equal, or after the
            // index was carried over.
            audioService.setPlaylist(list);
            audioService.playerType = 3;
        }
    }

    /**
     * Below API level 23 it returns true without a check; from 23 on it asks
     * Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean allowed = true;
        if(Build.VERSION.SDK_INT >= 23) {
            allowed = Settings.System.canWrite(this);
        }
        return allowed;
    }
    
    /**
     * True unless a TelephonyManager exists and reports PHONE_TYPE_NONE, as on a device without a
     * phone radio; a missing manager counts as having the service.
     */
    private boolean hasPhoneService() {
        boolean hasService = true;
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (tm != null) {
            hasService = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return hasService;
    }    
    
    /**
     * Explains the need to change system settings; OK opens the system write-settings screen and
     * the answer returns through onActivityResult with REQUEST_WRITE_SETTINGS, while any other
     * choice drops the pending request.
     */
    private void requestWriteSettingsPermission(int requestType, int trackIndex) {
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message,
                new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // The data URI names this app's package so the system screen opens on
                            // its entry.
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev628627.app696305"));
                            startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestType = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }

                },
                new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }

                }
        );
    }

    /**
     * Both buttons share one click listener, the which argument telling them apart; dismissing the
     * dialog another way calls the cancel listener instead.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener chooserListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, chooserListener).setNegativeButton(android.R.string.cancel, chooserListener).setOnCancelListener(cancelListener)
                .create().show();
    }

    @Override
    public void onBackPressed() {
		super.onBackPressed();
    }

    /**
     * On return from the write-settings screen the permission is checked again, since the result
     * code is not used; if granted with a request pending, the storage step runs next, otherwise
     * the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        case REQUEST_WRITE_SETTINGS:
            if(canWriteSettings()) {
                //Settings have been granted, start handling permissions
                if(pendingRequestType != -1 && pendingTrackIndex != -1) {
                    handleStoragePermission(pendingRequestType, pendingTrackIndex);
                }
            } else {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
            break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1, 2 and 3 are the sound types sent by handleStoragePermission, and a grant
     * sets that sound for the pending track. The pending fields are cleared afterwards for every
     * code, granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
        case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }
    
    /**
     * Reuses one Toast, created on first use, so a new message replaces the text of the last one;
     * null or empty text shows nothing.
     */
    private void showToast(String toastText) {
        if (toastText != null) {
            if (toastText.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(toastText);
                    toast.show();
                }
            }
        }
    }

    /**
     * Shows exactly one of play and pause: pause only when isPlaying is true and the service holds
     * this playlist, play in every other case. Buttons not yet found are looked up first.
     */
    private void updatePlayControls(boolean isPlaying) {
        boolean displayPause = isPlaying && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (displayPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (displayPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Only the three RingtoneManager types have names; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        String name = "";
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            name = getString(R.string.ringtone);
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            name = getString(R.string.notification_sound);
            break;
        case RingtoneManager.TYPE_ALARM:
            name = getString(R.string.alarm_sound);
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    /**
     * Checks in order: external storage mounted, a playlist, an item at a valid index, not a live
     * stream, and a phone radio for a ringtone, with a toast for each failure. When all pass, a
     * service starts with the item, the playlist folder and the sound type, and its results come
     * back as RINGTONE_SET or ERROR broadcasts.
     */
    private void setAsSound(int index, final int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem audioItem = null;
            if (playlist != null) {
                // An invalid index leaves audioItem null, which reports the could-not-get-item
                // error below.
                if(playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLive()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(type)), Toast.LENGTH_LONG)
                                          .show();
                    } else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                                         Toast.LENGTH_LONG)
                             .show();
                    } else {
                        //Start a service to set the ringtone
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.mivorio.dev628627.app696305.SetRingtoneService.AUDIO_ITEM", audioItem);
                        setRingtoneIntent.putExtra("com.mivorio.dev628627.app696305.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setRingtoneIntent.putExtra("com.mivorio.dev628627.app696305.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(setRingtoneIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, 
                           getString(R.string.unable_to_set_no_external_storage,
                                                              getSoundTypeName(type)),
                           Toast.LENGTH_LONG)
                 .show();
        }
    }

    /**
     * Play sends a fresh play intent for the playlist's current index rather than resuming, with
     * the playlist handed to the service first. Prev and next go to the service only when it plays
     * this playlist; otherwise they move the playlist's own current index and redraw.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int btnId = v.getId();
            if (btnId == R.id.play) {                
                //Instead of just resuming the player, create a new play intent for the audio service
                if(audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null,
                        Radio194184.this, audioService.getClass());
                    // Without a playlist the index falls back to 0.
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.mivorio.dev628627.app696305.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.mivorio.dev628627.app696305.extra.PLAYER_TYPE", 3);
                    startService(playIntent);               

                    //Analytics.
                    String event = getEventName();
                    String activityTitle = getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio194184");
                }
            } else if(btnId == R.id.pause) {
                //Pause player
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(),
                                            null, Radio194184.this, audioService.getClass()));
                }
            } else if(btnId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                                            null, Radio194184.this, audioService.getClass()));
                }
            } else if(btnId == R.id.prev) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(),
                                    null, Radio194184.this, audioService.getClass()));
                } else {
                    if(playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        //Toast that we don't have a playlist
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if(btnId == R.id.next) {
                if(isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(),
                            null, Radio194184.this, audioService.getClass()));
                } else {
                    if(playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        //Toast that we don't have a playlist
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if(btnId == R.id.indicator_shuffle) {
                // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE and announces the
                // new mode.
                if(getShuffleMode() == Playlist.PlaylistOrder.SEQUENTIAL) {
                    setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }                
            } else if(btnId == R.id.indicator_repeat) {
                // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; with no
                // playlist it starts from OFF, so the first tap picks ONE_TRACK.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch(repeatMode) {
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
     * Applies the order to this playlist and to the service's playlist, then stores its name under
     * PLAYLIST_MODE in a shared preferences file; commit writes before the method returns. A null
     * or empty message, as the menu passes, shows no toast.
     */
    private void setShuffleMode(Playlist.PlaylistOrder order, String message) {
        if(playlist != null) {
            playlist.order = order;
        }
        Playlist servicePlaylist;
        if(audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        // The service's playlist can be a separate object from this one, so both receive the
        // order.
        if(servicePlaylist != null) {
            servicePlaylist.order = order;
        }
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev628627.app696305.AudioActivity", MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", order.name());
                editor.commit();
            }
        }
        if(message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Like setShuffleMode, except that the service is told through setRepeatMode instead of
     * through its playlist, and the name goes under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if(audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if(playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev628627.app696305.AudioActivity", MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if(message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Takes the order from this playlist, then from the service, and uses SEQUENTIAL when neither
     * exists.
     */
    private Playlist.PlaylistOrder getShuffleMode() {
        Playlist.PlaylistOrder order = null;
        if(order == null) {
            if(playlist != null) {
                order = playlist.order;
            } else {
                if(audioService != null) {
                    order = audioService.getPlaylistOrder();                    
                } else {
                    order = Playlist.PlaylistOrder.SEQUENTIAL;
                }
            }
        }
        return order;
    }

    /**
     * Stores the first fully visible row as listIndex, 0 when no row is fully visible, plus the
     * playlist's playback state name and current index, in this activity's own preferences.
     * Without a layout manager nothing is saved.
     */
    private void savePlaybackPrefs() {
        if(layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putInt("listIndex", index);
                    if(playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Looks the time view up lazily; if the layout has none, the text is dropped.
     */
    private void setCurrentTimeText(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }
    
    /**
     * statusText is updated before the view lookup, so it records the text even when no title view
     * exists.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }
    
    /**
     * Replaces the refresh item's view with the progress layout. Before the menu exists it only
     * sets startProgressWhenReady, which onCreateOptionsMenu acts on.
     */
    private void showRefreshProgress() {
        if(refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;            
        } else {
            startProgressWhenReady = true;            
        }
    }

    /**
     * Restores the refresh icon and also cancels a spinner still waiting for the menu.
     */
    void hideRefreshProgress() {
        if(refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Refreshes title, time and buttons from the service, only while it plays this playlist. The
     * title is fetched only when the cached title view is null, as after playTrackAt or onStop
     * clear it. While playing, the progress loop is scheduled 1000 ms later.
     */
    void updatePlayerUi() {
        if(audioService != null && isPlayingPlaylist()) {
            if(audioService.hasCurrentTrack()) {
                if(trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTimeText(TimeFormat.format(position));
                } else {
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayControls(audioService.isPlaying());
        }
    }

	/**
	 * Builds the two managed dialogs. The track-info dialog keeps its inflated view in
	 * trackInfoView for onPrepareDialog to fill, and closing it by OK or cancel clears
	 * showingTrackInfo. Cancelling the wait dialog stops the running fetch, forgets the pending
	 * item and removes the dialog, so the next request creates a new one.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
        case DIALOG_TRACK_INFO:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public final void onClick(
                                        DialogInterface dialog, int which) {
                                    showingTrackInfo = false;
                                }
                            }
                    )
                    .setOnCancelListener(
                            new DialogInterface.OnCancelListener() {
                                @Override
                                public final void onCancel(DialogInterface dialog) {
                                    showingTrackInfo = false;
                                }
                            }
                    )
                    .create();
            break;
        case DIALOG_WAIT:
            ProgressDialog progDialog = null;
            progDialog = new ProgressDialog(this);
            progDialog.setMessage(getString(R.string.getting_track_info));
            progDialog.setIndeterminate(true);
            progDialog.setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            // Without a running task, cancelling skips this cleanup.
                            if (trackInfoTask != null) {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                removeDialog(DIALOG_WAIT);
                            }
                        }
                    }
            );
            dialog = progDialog;
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
		}
		return dialog;
	}

    /**
     * Texts shown by the track-info dialog; saved and restored with the instance state, so a
     * recreated dialog shows the same content.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * True from showTrackInfo until the dialog is closed; onPrepareDialog fills the dialog only
     * while it is set.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    
    /**
     * Item whose info is being fetched; saved with the instance state so onCreate can tell that a
     * fetch was running.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask trackInfoTask;
    /**
     * Address of the last live item whose info query failed or came back empty; volatile, so a
     * write from any thread is visible to the next isNewBadHtml check.
     */
    volatile String lastBadHtml;

    /**
     * Ends a fetch: clears the task and the pending item, then on the handler's thread removes the
     * wait dialog, sets the dialog texts and shows the track-info dialog. With stats, the song
     * title goes two line separators below the item title, so "Station" and "Song" give "Station",
     * a blank line, "Song"; the stats text lists online state, listeners, peak, maximum and
     * bitrate on separate lines. Artist, album and year are always emptied.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(
                    new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(DIALOG_WAIT);
                            String newLine = System.getProperty("line.separator");
                            if (info != null && info != ShoutcastInfo.empty()) {
                                if (info.getSongTitle().length() > 0) {
                                    trackInfoTitle = item.title + newLine + newLine + info.getSongTitle();
                                } else {
                                    trackInfoTitle = item.title;
                                }
                                String sb = ((info.online != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) +
                                        newLine +
                                        getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine +
                                        getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine +
                                        getString(R.string.metadata_max_listeners, info.maxListeners) + newLine +
                                        getString(R.string.metadata_bitrate, info.bitrate);
                                trackInfoShoutcast = sb;
                            } else {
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
                            // After a failed or empty query lastBadHtml already equals this URI,
                            // so such fetches are logged as invalid.
                            if (isNewBadHtml(item.uri)) {
                                Analytics.logScreenView("Radio", "Show Track Info", "Valid 7.html");
                            } else {
                                Analytics.logScreenView("Radio", "Show Track Info", "Invalid 7.html");
                            }
                        }
                    }
            );
        }
    }

    /**
     * Fills the track-info view before each showing: the title, or track_has_no_title when empty,
     * then the artist, album, year, stats and description sections, whose heading, rule and text
     * appear only when the text is non-empty. For the wait dialog it starts the fetch for
     * pendingTrackItem.
     */
    @Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if(showingTrackInfo && trackInfoView != null) {                
                TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if(trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }                

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) { 
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);                                                             
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);                            
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null) {
                            // Posted so the saved scroll offset is applied after this pass, once
                            // the new description text is in place.
                            scrollView.post(new Runnable() { 
                                @Override
                                public void run() { 
                                    scrollView.scrollTo(0, trackInfoScrollY); 
                                } 
                            });                                
                        }                            
                    }                        
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_WAIT) {
            // Three fetch paths: live items query a remote info page unless their address already
            // failed, asset items are read from the app's assets, and other items are read as
            // streams. A null pending item shows a file error instead.
            final AudioItem item = pendingTrackItem;
            if(item != null) {
                if(item.type.isLive()) {
                    //Use the 7.html file to get more track info
                	if(isNewBadHtml(item.uri)) {
                        // For live items the query result decides the dialog: any stats are shown,
                        // empty stats are recorded in lastBadHtml before an empty dialog, and an
                        // error records the address and shows the unavailable message instead of
                        // the dialog.
                        pendingTrackItem = item;
                        TrackInfoCallback onComplete = new TrackInfoCallback() {
                            @Override
                            public void onCompletion(AudioItem readItem, ShoutcastInfo info) {
                                if (info != null && info != ShoutcastInfo.empty()) {
                                    showTrackInfo(item, info);
                                } else {
                                    // Remember the address so it is not queried again
                                    lastBadHtml = item.uri;
                                    showTrackInfo(item, ShoutcastInfo.empty());
                                }
                            }

                            @Override
                            public void onError(int error) {
                                // Remember the address so it is not queried again
                                lastBadHtml = item.uri;
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                handler.post(new Radio194184TrackInfoUnavailableRunnable(Radio194184.this));
                            }
                        };
                        // Kept in trackInfoTask so cancelling the wait dialog or onDestroy can
                        // stop it.
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(onComplete);
                        trackInfoTask = task;
                        task.execute(item.uri);
                	} else {
                        //This one has already been checked and was not a valid 7.html
                        showTrackInfo(item, ShoutcastInfo.empty());
                	}
                } else {
                    pendingTrackItem = item;
                    TrackInfoCallback onComplete = new TrackInfoCallback() {
                        @Override
                        public void onCompletion(AudioItem readItem, ShoutcastInfo info) {
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_WAIT);
                            // A remote file is read for its link only: the playlist title shows,
                            // and the artist, album and year rows are hidden.
                            trackInfoTitle = item.title;
                            trackInfoArtist = "";
                            trackInfoAlbum = "";
                            trackInfoYear = "";
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(DIALOG_TRACK_INFO);
                        }

                        @Override
                        public void onError(int error) {
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            handler.post(new Radio194184TrackInfoUnavailableRunnable(Radio194184.this));
                        }
                    };
                    // Asset items use their own listener instead of onComplete. The asset path
                    // gets the playlist folder as prefix when one is set, so folder "radio" and
                    // uri "a.mp3" give "radio/a.mp3".
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(new Radio194184ShowTrackInfoListener(this, item));
                        trackInfoTask = task;
                        try {
                            String assetName = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                assetName = folder + "/" + assetName;
                            }
                            // openFd throws IOException when the asset cannot be opened; the
                            // handler then removes the wait dialog and shows a file error.
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetName)});
                        } catch (IOException exception) {
                            exception.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(
                                        new Runnable() {
                                            @Override
                                            public final void run() {
                                                removeDialog(DIALOG_WAIT);
                                                Toast toast = Toast.makeText(Radio194184.this, R.string.file_error,
                                                        Toast.LENGTH_LONG);
                                                if (toast != null) {
                                                    toast.show();
                                                }
                                                Analytics.logScreenView("Radio", "Show Track Info", "Error (File IOException)");
                                            }
                                        }
                                );
                            }
                        }
                    } else {
                        StreamTrackInfoTask task = new StreamTrackInfoTask(onComplete);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    }
                }
            } else {
                // With no pending item there is nothing to fetch: the wait dialog is removed and a
                // file error shown.
                if (handler != null) {
                    handler.post(
                            new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(DIALOG_WAIT);
                                    Toast toast = Toast.makeText(Radio194184.this, R.string.file_error, Toast.LENGTH_LONG);
                                    if (toast != null) {
                                        toast.show();
                                    }
                                }
                            }
                    );
                }
                Analytics.logScreenView("Radio", "Show Track Info", "Error (AudioItem null)");
            }
        }
	}

    /**
     * Marks the instance as retained across a configuration change; the next onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Cancels a running info fetch, forgets the pending item and drops the service reference.
     */
    @Override
  protected void onDestroy() {
  	super.onDestroy();

		//Cancel the track info task
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }        
        pendingTrackItem = null;

        audioService = null;        
  }

  /**
   * Saves scroll position, playback state and current index each time the activity leaves the
   * foreground.
   */
  @Override
  protected void onPause() {
  	super.onPause();

    savePlaybackPrefs();
  	retainingInstance = false;
  }

  /**
   * Back from stopped with an expandable playlist: refreshes the banner and asks the manager
   * again, expanding anew after an EXPANDED status and loading with a 24-hour limit after a SAVED
   * one; other statuses do nothing.
   */
  @Override
  protected void onRestart()
  {
  	super.onRestart();
  	if (playlistExpandable) {
        AdHelper.refresh();
        PlaylistStatus playlistStatus = Radio194184_PlaylistManager.readStatus(this);
        if(playlistStatus == PlaylistStatus.EXPANDED) {
            expandPlaylist();
        } else if(playlistStatus == PlaylistStatus.SAVED) {
            loadPlaylist(86400000L);
        }
  	}
  }

  @Override
  protected void onResume()
  {
  	super.onResume();
  }

	/**
	 * Binds the audio service once, with the START action and player type 3, registers the player,
	 * ringtone and playlist receivers that are not yet registered, and finally refreshes the
	 * player UI from whatever service is already known.
	 */
	@Override
  protected void onStart() {
        super.onStart();

        // Reads the stored play mode each time the activity becomes visible.
        streamMode = PodcastPreferences.getPlayMode(Radio194184.this);
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent bindIntent = new Intent("com.mivorio.dev628627.app696305.audio.action.START", null,
                    Radio194184.this, AudioService.class);
            bindIntent.putExtra("com.mivorio.dev628627.app696305.extra.PLAYER_TYPE", 3);
            bindService(bindIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev628627.app696305.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev628627.app696305.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev628627.app696305.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev628627.app696305.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev628627.app696305.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev628627.app696305.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev628627.app696305.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();                
            if(ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        
        if(playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev628627.app696305.Radio194184.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev628627.app696305.Radio194184.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev628627.app696305.Radio194184.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev628627.app696305.Radio194184.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev628627.app696305.Radio194184.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if(playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
        
        updatePlayerUi();
    }

	/**
	 * Releases what onStart set up: saves an expandable playlist unless the manager is saving or
	 * expanding, cancels the cache sync, unbinds, stops blinking, unregisters the three receivers
	 * and drops the cached title and seek bar views so they are looked up again.
	 */
	@Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio194184_PlaylistManager.isSavingOrExpanding(Radio194184.this)) {
            savePlaylistFile();
        }

        //Cancel the sync task
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        
        // Unbinding also covers a requested but not yet connected bind; both flags reset so the
        // next onStart binds again.
        if (serviceBound || serviceBindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;    
        }
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if(ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        
        if(playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;
        
        // Clears the spinner, including one still waiting for the menu.
        hideRefreshProgress();
    }

    /**
     * Keys for the saved instance state, read back in onCreate; onRestoreInstanceState only calls
     * the superclass.
     */
    private static final String KEY_STATUS_TEXT = "StatusText";
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_LAST_BAD_7_HTML = "LastBad7Html";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Ids of the managed dialogs and the request code of the write-settings screen; the storage
     * permission uses request codes 1 to 3 in a separate callback.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_WAIT = 3;
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Saves the track-info state, status text and playlist flags. The scroll offset is saved only
     * while the dialog is showing and its scroll view exists; otherwise onCreate reads the default
     * 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if(pendingTrackItem != null) {
            savedInstanceState.putParcelable(KEY_GETTING_TRACK_INFO, pendingTrackItem);
        }
        savedInstanceState.putString(KEY_LAST_BAD_7_HTML, lastBadHtml);
        savedInstanceState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        if(showingTrackInfo) {
            if(trackInfoView != null) {
                View scrollViewLayout = trackInfoView.findViewById(R.id.scrollview);
                if(scrollViewLayout != null) {
                    trackInfoScrollY = scrollViewLayout.getScrollY();
                    savedInstanceState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
                }
            }
        }
        savedInstanceState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        savedInstanceState.putBoolean(KEY_START_PROGRESS_WHEN_READY, startProgressWhenReady);        
        savedInstanceState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
        savedInstanceState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        savedInstanceState.putString(KEY_STATUS_TEXT, statusText);
   }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    // Brings the cache state of each playlist item in line with the files and the player
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute, because doInBackground dereferences it without a check.
         */
        Radio194184 activity;

        /**
         * Walks every playlist item in the background while the cache service is bound. Cached
         * items marked complete turn incomplete when storage is unavailable or the file is
         * missing; queued items start downloading when auto download is on; PLAYING or STREAMING
         * marks move to STOPPED on items other than the service's current track; that track gets
         * STREAMING, PLAYING or PAUSED. Without the audio service only completeness is checked.
         * Returns whether anything changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean storageAvailable = CacheSettings.isStorageAvailable();
                boolean networkAvailable = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isCurrent = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist, isCurrent is false, so no row here
                    // is treated as the current track.
                    AudioItem currentItem = isCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // The loop stops between items once cancel is called, leaving later items as
                    // they were.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fileName = item.uri;
                            boolean isCurrentItem = item.isSameTrack(currentItem);
                            if (activity.audioCacheService.containsItem(fileName)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(fileName);
                                // Example: with storage unavailable, every cached item marked
                                // complete is set incomplete, whether or not its file exists.
                                if (cacheItem.complete && !(storageAvailable && activity.isCacheFileAvailable(fileName))) {
                                    activity.audioCacheService.setItemComplete(fileName, false);
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Downloads start only for queued, downloadable, non-live items
                                // and only with auto download enabled, without autoplay.
                                if (networkAvailable && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLive()) {
                                        activity.audioCacheService.download(item.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isCurrent || !isCurrentItem)) {
                                    activity.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            if (isCurrent && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service no play state is touched; only lost storage or a
                    // missing file marks an item incomplete.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fileName = item.uri;
                            if (activity.audioCacheService.containsItem(fileName)
                                    && activity.audioCacheService.getCacheItem(fileName).complete
                                    && !(storageAvailable && activity.isCacheFileAvailable(fileName))) {
                                activity.audioCacheService.setItemComplete(fileName, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                changed = false;
            }
            // Boxed because the raw AsyncTask type passes its result as an Object.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the list only when the task was not cancelled and something changed.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
