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
import android.content.res.Resources;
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
 * Acts as its own click listener for the player controls and as both the track-click and the
 * context-menu listener of PlaylistAdapter; updateList passes this activity to the adapter in all
 * three roles.
 */
public class Radio194183 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Group ids for per-track context menu items. onCreateItemContextMenu stores the action in the
     * group and the playlist index in the item id, and onContextItemSelected switches on the
     * group, so each value in this set must stay distinct from the others.
     */
    protected static final int CONTEXT_MENU_GROUP_RINGTONE = 1;

    protected static final int CONTEXT_MENU_GROUP_NOTIFICATION_SOUND = 2;

    protected static final int CONTEXT_MENU_GROUP_ALARM_SOUND = 3;

    protected static final int CONTEXT_MENU_GROUP_SHARE = 4;

    protected static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;

    /**
     * onCreateItemContextMenu adds no items with this group or with the cache and playback groups
     * that follow it; onContextItemSelected still has a case for each of them.
     */
    protected static final int CONTEXT_MENU_GROUP_CACHE_AND_PLAY = 11;

    protected static final int CONTEXT_MENU_GROUP_CACHE_ONLY = 12;

    protected static final int CONTEXT_MENU_GROUP_CANCEL_CACHE = 13;

    protected static final int CONTEXT_MENU_GROUP_PLAY_FROM_CACHE_FILE = 14;

    protected static final int CONTEXT_MENU_GROUP_PLAY_FROM_CACHE_URI = 15;

    protected static final int CONTEXT_MENU_GROUP_PAUSE = 16;

    protected static final int CONTEXT_MENU_GROUP_STOP = 17;

    protected static final int CONTEXT_MENU_GROUP_RESET_PROGRESS = 18;

    protected static final int CONTEXT_MENU_GROUP_DELETE_FROM_CACHE = 19;

    /**
     * Request codes passed to ActivityCompat.requestPermissions and also kept in
     * pendingPermissionType. requestSaveSound and onRequestPermissionsResult map them back to
     * RingtoneManager types: 1 to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to TYPE_ALARM. They
     * share values with the context menu groups, but the two sets are never compared with each
     * other.
     */
    protected static final int PERMISSION_REQUEST_SET_RINGTONE = 1;

    protected static final int PERMISSION_REQUEST_SET_NOTIFICATION = 2;

    protected static final int PERMISSION_REQUEST_SET_ALARM = 3;

    /**
     * Request code for the system write-settings screen opened by
     * setBadRingtoneSettingsPermission; onActivityResult matches on it to resume the pending sound
     * request.
     */
    protected static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * Ids for the managed dialogs. DIALOG_TRACK_INFO shows the filled-in info dialog, while
     * DIALOG_GETTING_TRACK_INFO shows a progress dialog whose onPrepareDialog call starts the info
     * load.
     */
    protected static final int DIALOG_TRACK_INFO = 2;

    protected static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Passed to audioCacheService.switchCache as the first call made once the cache service
     * connects.
     */
    private static final String CACHE_FILE_NAME = "Radio194183_cache.dat";

    private static boolean firstRun = true;

    /**
     * Static, so a single helper is shared by every instance of this activity; isParentReachable
     * queries it with the key "material".
     */
    private static MivorioActivity.ActivityHelper navigationHelper = new MivorioActivity.ActivityHelper();

    /**
     * Last toolbar swatch color other than -1; onToolbarSwatchReady stores it and paints the
     * background of the music controls with it.
     */
    private int toolbarColor;

    /**
     * Text most recently passed to setTrackTitle, kept even when the title view is missing. It is
     * saved as "StatusText", restored in onCreate, and compared with the no_track string before
     * AudioServiceReceiver blanks the title.
     */
    private String statusText;

    /**
     * Service instance taken from the binder in onServiceConnected; it is null before the first
     * connection and after onDestroy. onServiceDisconnected clears only the bound flag, so this
     * reference outlives a disconnect, and callers guard it with a null check or with
     * isPlaylistActive(), which also requires it.
     */
    private AudioService audioService;

    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Set and cleared by cacheServiceConnection. While audioCacheService is still null, the cache
     * context actions send start intents to AudioCacheService instead of calling it directly.
     */
    private boolean cacheServiceBound;

    private AudioCacheService audioCacheService;

    private SetRingtoneReceiver setRingtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Background cache reconciliation task; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Root view of the track info dialog, inflated by onCreateDialog. onPrepareDialog fills its
     * sections, and onSaveInstanceState reads the scroll position from it.
     */
    private View trackInfoView;

    /**
     * Vertical scroll offset of the info dialog. showTrackInfo resets it to 0, onSaveInstanceState
     * captures it from the live view, onCreate restores it, and a posted scrollTo in
     * onPrepareDialog applies it.
     */
    int trackInfoScrollY;

    /**
     * Texts for the info dialog sections, filled by setTrackInfo and carried through recreation in
     * the saved bundle. onPrepareDialog hides any section whose text is null or empty, so the
     * blank artist, album and year written by setTrackInfo keep those sections hidden.
     */
    String trackInfoTitle;

    String trackInfoAlbum;

    String trackInfoArtist;

    String trackInfoYear;

    String trackInfoShoutcast;

    String trackInfoDescription;

    /**
     * Item whose info is being loaded. It is set before DIALOG_GETTING_TRACK_INFO is shown and
     * cleared when the load completes, fails or is cancelled. onSaveInstanceState stores it as
     * "GettingTrackInfo", so onCreate can tell that a load was under way.
     */
    AudioItem pendingItem;

    /**
     * Running info loader, kept so that cancelling the progress dialog, or onDestroy, can call
     * cancel(true) on it.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Uri of the last live stream whose remote info load reported an error; only that one uri is
     * remembered. Because it is volatile, a write made on any thread is seen by the thread that
     * reads it in isNewBadHtml. It is saved as "LastBad7Html".
     */
    volatile String lastBad7Html;

    /**
     * True when the track resources must be expanded through the PlaylistManager service. It
     * decides whether onCreate calls loadPlaylist or builds the playlist directly, and it gates
     * the reload in onRestart and the save in onStop.
     */
    private boolean playlistExpandable;

    /**
     * Request to start track 0 once both the playlist and the service are ready; updateList and
     * onServiceConnected each consume and clear it. onCreate resets it to false.
     */
    private boolean pendingAutoPlay;

    /**
     * Set to true by onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView listView;

    protected LinearLayoutManager layoutManager;

    /**
     * The refresh item of the options menu, or null when the menu is not built yet or
     * needRefreshAction removed the item. showRefreshAction puts a progress view into it.
     */
    private MenuItem refreshMenuItem;

    /**
     * Remembers a request to show refresh progress that was made while refreshMenuItem was still
     * null; onCreateOptionsMenu replays it once the item exists. Saved as
     * "StartProgressWhenActionReady".
     */
    private boolean startProgressWhenReady;

    /**
     * Whether onCreateOptionsMenu keeps the refresh item; it is set when the playlist is
     * expandable and survives recreation in the bundle.
     */
    private boolean needRefreshAction;

    /**
     * True from showTrackInfo until the info dialog is confirmed or cancelled. It is saved across
     * recreation and makes onCreate pass a max age of 0 to loadPlaylist.
     */
    boolean showingTrackInfo;

    /**
     * Playlist shown in the list. onServiceConnected may swap it for the service's own instance
     * when both are the same playlist, and PlaylistManagerReceiver replaces it with each playlist
     * that is loaded or expanded.
     */
    private Playlist playlist;

    /**
     * Dropped when the cache service disconnects.
     */
    private PendingTask pendingTask;

    /**
     * Views looked up lazily with findViewById and then cached. onStop and playTrack reset some of
     * them to null, so the next use looks them up again.
     */
    private SeekBar seekBar;

    private TextView timeCurrentView;

    private TextView trackTitleView;

    private ImageButton playButton;

    private ImageButton pauseButton;

    private ImageButton stopButton;

    /**
     * -1 means not yet fetched. onCreate loads it from AppInfo, and the share fallbacks pass it to
     * AppInfo.getAppName.
     */
    int defaultColor = -1;

    /**
     * -1 in both fields means no sound request is pending. requestSaveSound and
     * setBadRingtoneSettingsPermission set the pair together; the dialogs, onActivityResult and
     * onRequestPermissionsResult reset both when the request ends.
     */
    private int pendingPermissionType = -1;

    private int pendingTrackIndex = -1;

    /**
     * Play mode, read again from PodcastPreferences on every onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;

    /**
     * Single Toast reused by showToast. It is created on first use with empty text and then
     * updated with setText, so each new message replaces the last one instead of queueing another
     * toast.
     */
    private Toast toast = null;

    /**
     * Tints for the player controls and texts; applyThemeColors replaces these starting values
     * with colors from the toolbar theme or the toolbar swatch.
     */
    private int primaryColor = 0xDFFFFFFF;

    private int secondaryColor = 0xDFFFFFFF;

    /**
     * audioServiceBound follows the connection callbacks, while bindRequested is set as soon as
     * bindService is called, so onStart does not bind again while a connection is still pending.
     * onStop unbinds when either flag is set and then clears both.
     */
    private boolean audioServiceBound = false;

    private boolean bindRequested = false;

    /**
     * Feature switches, checked both when the context menu is built and again when a selection is
     * handled; ringtone items also require isPhoneCapable().
     */
    private boolean ringtoneEnabled = false;

    private boolean notificationEnabled = false;

    private boolean alarmEnabled = false;

    private boolean shareEnabled = true;

    private boolean shareOptionShown = true;

    /**
     * Current blink phase. Each tick applies it to the time view and then flips it, so with the
     * starting value false the first tick hides the time and the next one shows it.
     */
    private boolean blinkVisible = false;

    /**
     * Created together with the activity and bound to that thread's looper, so runnables posted
     * from loader callbacks run there and can safely change dialogs and views.
     */
    private final Handler handler = new Handler();

    /**
     * Rotation of the default display, captured in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Receives the AudioService binding made in onStart or playTrack, then reconciles the
     * activity's playlist with the one the service already holds.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className,
                IBinder service) {
            // The binder is cast to ServiceBinder and its serviceReference is read. A null result
            // leaves audioService null, and the null checks below then skip the playlist work.
            audioService = (AudioService) ((ServiceBinder) service)
                    .serviceReference.get();

            audioServiceBound = true;

            isTimeEnabled();
            updatePlayerUi();
            // A paused track of this activity's playlist is marked by blinking the time text.
            if (audioService != null && isPlaylistActive()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                startBlinking();

            // A non-empty service playlist that isSameAs this one is adopted, so the activity and
            // the service share one object, and the adapter is pointed at it. A missing or empty
            // service playlist is replaced by this one. A different non-empty service playlist is
            // left alone. In both adopting cases setAutoPlay receives isCachingEnabled(), which
            // returns false.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(isCachingEnabled());
                        isCachingEnabled();

                        PlaylistAdapter adapter = (PlaylistAdapter) listView
                                 .getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(isCachingEnabled());
                }

                isCachingEnabled();
                // A deferred auto-play request starts track 0 now that the service is available,
                // then is cleared so that it runs only once.
                if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag changes; audioService keeps its last reference.
            audioServiceBound = false;
        }
    };

    /**
     * Holds the AudioCacheService reference while connected. switchCache(CACHE_FILE_NAME) is the
     * first call made on the service after it connects.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className,
                IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service)
                    .serviceReference.get();
            cacheServiceBound = true;

            audioCacheService.switchCache(CACHE_FILE_NAME);
            isCachingEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            // On disconnect the cache service reference itself is kept, but the pending task is
            // dropped.
            pendingTask = null;
            isCachingEnabled();
        }
    };

    /* Toggles the time display while playback is paused. */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // The time view may not have been looked up yet, in which case the tick does nothing
            // and the phase does not flip.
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
     * Refreshes the seek bar and time text from the service, then posts itself again one second
     * later while the service is playing, so the loop ends on its own once playback pauses or
     * stops. A position of -1 is shown as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            /* Update SeekBar. */
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setTimeText(formatPosition(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setTimeText("0:00");
                    }

                    // postDelayed on a View queues the next run on the UI thread, so the updater
                    // never touches views from another thread.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                } else {
                    // Without a seek bar only the time text is updated, and the next run is posted
                    // through the time view.
                    isTimeEnabled();
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1)
                        setTimeText(formatPosition(currentPosition));
                    else
                        setTimeText("0:00");

                    if (audioService.isPlaying())
                        timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds the now-playing line used for sharing. Example: title "Song", artist "Band", year
     * "1999" and no album give "Song (Band, 1999)". If the item has a shareable uri, a space and
     * the uri are appended. With no title the bare uri is used, and a null item gives "". A
     * non-empty result is wrapped in R.string.listening_to.
     */
    private String getNowPlayingText(AudioItem audioItem) {
        String nowPlayingText = "";

        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String date = audioItem.year;
                boolean artistOk = false;
                boolean albumOk = false;
                boolean dateOk = false;
                if (artist != null && artist.length() > 0)
                    artistOk = true;
                if (album != null && album.length() > 0)
                    albumOk = true;
                if (date != null && date.length() > 0)
                    dateOk = true;
                // Parentheses appear only when at least one of artist, album or year is present,
                // and the parts are joined by ", " in that order. Example: title "Song", album
                // "LP", year "2001" and no artist give "Song (LP, 2001)"; if the item also has a
                // shareable uri U, the result is "Song (LP, 2001) U".
                if (artistOk || albumOk || dateOk) {
                    nowPlayingText = title + " (";
                    if (artistOk) {
                        nowPlayingText += artist;
                        if (albumOk)
                            nowPlayingText += ", " + album;
                        if (dateOk)
                            nowPlayingText += ", " + date;
                    } else if (albumOk) {
                        nowPlayingText += album;
                        if (dateOk)
                            nowPlayingText += ", " + date;
                    } else if (dateOk)
                        nowPlayingText += date;
                    nowPlayingText += ")";
                } else
                    nowPlayingText = title;

                /* Append the item's URI when it can be shared. */
                if (audioItem.hasShareableUri()) {
                    if (nowPlayingText.length() > 0)
                        nowPlayingText += " ";
                    nowPlayingText += audioItem.uri;
                }
            } else {
                // Without a title the uri alone is used, with no parentheses and no
                // hasShareableUri check; an empty uri leaves the text empty.
                String path = audioItem.uri;
                if (path != null && path.length() > 0)
                    nowPlayingText = audioItem.uri;
            }
        }

        // An empty text stays empty instead of being wrapped, so callers can test length() == 0
        // and substitute their own fallback.
        String listening = nowPlayingText.length() > 0
                ? getString(R.string.listening_to, nowPlayingText) : "";

        return listening;
    }

    /**
     * Starts or resumes a request to set track index as a system sound, after
     * WRITE_EXTERNAL_STORAGE is granted. type is one of the PERMISSION_REQUEST_* codes, and it is
     * stored with the index so that the answer, which may arrive later in
     * onRequestPermissionsResult, still knows what to do. When the permission is already held, the
     * work runs at once.
     */
    private void requestSaveSound(int type, int index) {

        pendingPermissionType = type;
        pendingTrackIndex = index;

        /* When creating the local file we'll need to be able to write to
         * external storage, so make sure we have permission to do that.
         */
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {

            // When Android asks for a rationale, the confirm dialog explains the need first. OK
            // requests the permission with the pending type as request code; Cancel, any other
            // button or dismissing the dialog clears the pending pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(getString(
                    R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int whichButton) {

                                switch (whichButton) {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingPermissionType = -1;
                                    pendingTrackIndex = -1;
                                    break;
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(
                                            Radio194183.this,
                                            new String[] {
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                                            },
                                            pendingPermissionType);

                                    break;
                                default:
                                    pendingPermissionType = -1;
                                    pendingTrackIndex = -1;
                                    break;
                                }

                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface arg0) {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No rationale is needed, so the permission is requested straight away. The answer
                // arrives in onRequestPermissionsResult, which still reads pendingTrackIndex.
                ActivityCompat.requestPermissions(this, new String[] {
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    },
                    type);
            }
        } else {
            // The permission is already granted, so the request code maps directly to a
            // RingtoneManager type, for example PERMISSION_REQUEST_SET_ALARM (3) to TYPE_ALARM.
            // The pending pair is then cleared, because no callback will follow.
            switch (type) {
            case PERMISSION_REQUEST_SET_RINGTONE:
                setSoundFromTrack(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case PERMISSION_REQUEST_SET_NOTIFICATION:
                setSoundFromTrack(index,
                        RingtoneManager.TYPE_NOTIFICATION);
                break;
            case PERMISSION_REQUEST_SET_ALARM:
                setSoundFromTrack(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
            }
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the PlaylistManager service to load the saved playlist file. maxAge is in milliseconds:
     * onCreate and onRestart pass 86400000 (24 hours), and onCreate passes 0 when a track info
     * dialog was open or loading. The outcome arrives as PLAYLIST_LOADED, or as
     * PLAYLIST_NOT_LOADED, which makes PlaylistManagerReceiver expand the playlist instead.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent(
                "com.mivorio.dev628627.app696305.Radio194183.PlaylistManager.action.LOAD", null,
                this,
                Radio194183_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.FILENAME",
            "Radio194183_playlist.json");
        intent.putExtra(
                "com.mivorio.dev628627.app696305.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);
        startService(intent);
    }

    /**
     * Called by the info loaders once a result is ready. It clears the task and pending item at
     * once, then posts the dialog swap to the handler, so that the progress dialog is removed and
     * the info dialog shown on the activity's thread, whichever thread made the call.
     */
    void showTrackInfo(final AudioItem item,
            final ShoutcastInfo trackInfo) {

        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog rather than dismissDialog, so the managed progress dialog is
                    // dropped and onCreateDialog builds a new one on the next showDialog call.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(item, trackInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    // A stream whose 7.html failed before is shown without asking again. That
                    // case therefore logs "Invalid 7.html".
                    if (isNewBadHtml(item.uri))
                        Analytics.logScreenView("Radio", "Show Track Info",
                                "Valid 7.html");
                    else
                        Analytics.logScreenView("Radio", "Show Track Info",
                                "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Applies the order both to the activity's playlist and to the service's playlist, which may
     * be different objects, persists it, and shows message only when it is non-empty; the options
     * menu passes null to stay silent.
     */
    private void setPlaylistOrder(Playlist.PlaylistOrder order,
            String message) {
        if (playlist != null)
            playlist.order = order;

        Playlist serviceList = null;
        if (audioService != null)
            serviceList = audioService.getPlaylist();
        if (serviceList != null)
            serviceList.order = order;

        // Stored as the enum name under "PLAYLIST_MODE" in the named shared preferences file;
        // commit() writes synchronously before the method returns.
        SharedPreferences preferences = getSharedPreferences(
                "com.mivorio.dev628627.app696305.AudioActivity",
                MODE_PRIVATE);

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                String orderName = order.name();
                editor.putString("PLAYLIST_MODE", orderName);
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Same pattern as setPlaylistOrder for the repeat mode, stored under "REPEAT_MODE". A playlist
     * delivered later through PlaylistManagerReceiver is given getDefaultRepeatMode() instead,
     * which overrides this value on the activity's copy.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (playlist != null)
            playlist.repeatMode = mode;

        SharedPreferences preferences = getSharedPreferences(
                "com.mivorio.dev628627.app696305.AudioActivity",
                MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Turns an item and optional stream statistics into the info dialog fields. Example: item
     * title "Jazz" with song title "Tune" gives "Jazz", two line separators and then "Tune"; an
     * empty song title leaves just "Jazz".
     */
    private void setTrackInfo(AudioItem item, ShoutcastInfo trackInfo) {
        // The comparison with ShoutcastInfo.empty() is by reference, so only the exact object that
        // empty() returns counts as no info.
        if (trackInfo != null && trackInfo != ShoutcastInfo.empty()) {
            String newLine = System.getProperty("line.separator");
            if (trackInfo.getSongTitle().length() > 0)
                trackInfoTitle = item.title + newLine + newLine
                        + trackInfo.getSongTitle();
            else
                trackInfoTitle = item.title;

            // Five lines built from string resources: online or offline status, current and unique
            // listeners, peak listeners, max listeners, and bitrate. The online flag counts as
            // online for any non-zero value.
            trackInfoShoutcast = new StringBuilder()
                    .append(trackInfo.online != 0
                            ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline))
                    .append(newLine)
                    .append(getString(R.string.metadata_current_listeners,
                            trackInfo.currentListeners, trackInfo.uniqueListeners))
                    .append(newLine)
                    .append(getString(R.string.metadata_peak_listeners,
                            trackInfo.peakListeners))
                    .append(newLine)
                    .append(getString(R.string.metadata_max_listeners,
                            trackInfo.maxListeners))
                    .append(newLine)
                    .append(getString(R.string.metadata_bitrate,
                            trackInfo.bitrate))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        // Artist, album and year are always blanked here, so their dialog sections stay hidden;
        // only the title, stream stats and description can show.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * OK and Cancel share clickListener, so callers switch on whichButton, BUTTON_POSITIVE or
     * BUTTON_NEGATIVE. Back or a touch outside the dialog reaches cancelListener instead.
     */
    private void showConfirmDialog(String message,
            DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Shows pause and hides play only when the service is playing this activity's playlist; in
     * every other case play is shown. Example: the service is playing another playlist, so play
     * stays visible here. The stop button is not changed.
     */
    private void updatePlayButtons(boolean playing) {
        boolean enableStop = false;
        if (playing)
            if (isPlaylistActive())
                enableStop = true;

        // Looked up on first use, because this may run from a service callback before the button
        // has been cached.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null) {
            if (enableStop)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null) {
            if (enableStop)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    private static boolean isSeekBarEnabled() {
        return false;
    }

    /**
     * True only when the cache service is connected, the uri is non-empty and the file that
     * getItemPath names exists on disk; CacheSyncTask uses it to clear stale complete flags.
     */
    private boolean isCachedFileAvailable(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getItemPath(uri)).exists();
    }

    /**
     * True for a non-null uri that differs from lastBad7Html. Example: stream A fails, so
     * isNewBadHtml(A) is false and isNewBadHtml(B) is true; if B then fails as well, A counts as
     * new again.
     */
    private boolean isNewBadHtml(String URI) {
        return (URI != null && !URI.equals(lastBad7Html));
    }

    /**
     * Callers handle a position of -1 themselves before formatting.
     */
    private static String formatPosition(int position) {
        return TimeFormat.format(position);
    }

    /**
     * Used when canWriteSettings() is false: it stores the pending request and asks the user to
     * grant write-settings first. A positive answer opens the system settings screen, and
     * onActivityResult resumes through requestSaveSound if the grant was made; the negative button
     * or a cancel clears the pending pair.
     */
    private void setBadRingtoneSettingsPermission(int type,
            int trackIndex) {

        pendingPermissionType = type;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int whichButton) {
                    switch (whichButton) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE: {
                        // Opens the system screen that lets the user allow write-settings for this
                        // package; the outcome returns through onActivityResult with
                        // REQUEST_CODE_WRITE_SETTINGS.
                        Intent intent = new Intent(
                                Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        Uri uri = Uri.parse("package:com.mivorio.dev628627.app696305");
                        intent.setData(uri);
                        startActivityForResult(intent,
                                REQUEST_CODE_WRITE_SETTINGS);
                        break;
                    }
                    default:
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface arg0) {

                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    /* Adopts the service's current track for a newly loaded playlist. */
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepare();
                // When the service holds a playlist isEqualTo the activity's old one, no index is
                // copied and only the playback state below is taken over. Otherwise, a service
                // playlist that is not the same as the new one ends the method without handing the
                // new playlist to the service.
                if (!serviceList.isEqualTo((Object) playlist)) {
                    if (!serviceList.isSameAs(newPlaylist))
                        return;

                    int index = serviceList.getCurrentIndex();
                    // The service's own index is kept while it still points at the service's
                    // current item; otherwise the current item is searched for in the new
                    // playlist, first as an item and then by uri. Example: the service says 4, but
                    // its current item sits at 2 in the new list, so 2 is used.
                    if (index == -1
                            || !AudioItem.areSame(serviceList.getItem(index),
                                    audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOf(currentItem.uri);
                        } else
                            index = -1;
                    }

                    // An index of -1, or one out of range for the new playlist, is ignored, and
                    // the new playlist keeps its own current index.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The new playlist copies the service's playback state, so the activity and
                // service agree on whether the track is playing, paused or stopped.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // Also reached when the service has no playlist at all; the new playlist is then
            // simply given to the service with player type 3.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Ignores null or empty messages. Otherwise it creates the shared toast once and updates its
     * text on later calls.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private static boolean isTimeEnabled() {
        return true;
    }

    /**
     * Sets primaryColor from the swatch, or from the toolbar theme's foreground when swatchColor
     * is -1, then derives secondaryColor as the theme accent for that primary. Only primaryColor
     * is applied here, as an SRC_IN tint on play, pause and stop and as the text color of the
     * title and time.
     */
    private void applyThemeColors(int swatchColor) {
        // -1 means there is no swatch; if the toolbar_theme attribute also resolves to 0,
        // primaryColor keeps its previous value.
        if (swatchColor == -1) {
            int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
                primaryColor = ThemeUtils
                        .getForegroundColor(ThemeUtils.getThemedContext(this, toolbarTheme));
        } else
            primaryColor = swatchColor;
        // secondaryColor falls back to primaryColor when no toolbar theme is found.
        secondaryColor = primaryColor;
        int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
            secondaryColor = ThemeUtils
                    .getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme),
                            primaryColor);

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null)
            playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null)
            pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(primaryColor);

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(primaryColor);

        ImageView imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null)
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Checks preconditions in order and starts SetRingtoneService only when all of them pass:
     * external storage is mounted, a playlist exists, the index is valid, the item is not live,
     * and a ringtone request runs on a device with telephony. Each failed check shows its own long
     * toast instead.
     */
    private void setSoundFromTrack(int trackIndex, int ringtoneType) {

        String state = Environment.getExternalStorageState();
        /* We'll need external storage in readable/writable mode to write
         * the files that will hold our audio tracks.
         */
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    // Refusal toasts name the sound type through getSoundTypeName, which accepts
                    // only the three RingtoneManager types passed in here.
                    if (audioItem.type.isLive()) {
                        Toast.makeText(this, getString(
                                R.string.unable_to_set_live_stream,
                                getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!isPhoneCapable()
                            && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // Hands the item, its playlist folder and the RingtoneManager type to
                        // SetRingtoneService; the outcome comes back as a RINGTONE_SET or ERROR
                        // broadcast to SetRingtoneReceiver.
                        Intent intent = new Intent(this,
                                SetRingtoneService.class);

                        intent.putExtra("com.mivorio.dev628627.app696305.SetRingtoneService.AUDIO_ITEM",
                                audioItem);

                        intent.putExtra("com.mivorio.dev628627.app696305.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.mivorio.dev628627.app696305.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(intent);
                    }
                } else
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
            } else
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, getString(
                    R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks up the time view on first use; it silently does nothing while the view is absent.
     */
    private void setTimeText(String text) {
        if (timeCurrentView == null)
            timeCurrentView = (TextView) findViewById(R.id.time_current);

        if (timeCurrentView != null)
            timeCurrentView.setText(text);
    }

    private static boolean isNowPlayingTextEnabled() {
        return true;
    }

    /**
     * Makes index the current track and asks the service to play it. The playlist's index moves
     * even when nothing can start, because the adapter has no item there or the service is not
     * connected yet.
     */
    private void playTrack(int index) {
        if (playlist != null)
            playlist.setCurrentIndex(index);

        // The item is resolved through the adapter rather than the playlist, so only rows the
        // adapter can supply start playback; listView must already be set up by onCreate.
        PlaylistAdapter adapter = (PlaylistAdapter) listView.getAdapter();
        AudioItem item = null;
        if (adapter != null)
            item = (AudioItem) adapter.getItem(index);

        // The playlist is given to the service with autoplay off before the play intent is sent,
        // so the TRACK_INDEX extra refers to this playlist.
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("com.mivorio.dev628627.app696305.extra.TRACK_INDEX", index);
            startService(intent);

            // Clearing the cached title view makes the next updatePlayerUi call refresh the title,
            // because that method sets the title only while trackTitleView is null.
            trackTitleView = null;

            // If the service is not bound yet, the same intent is used to bind to it, and
            // onServiceConnected refreshes the UI later; otherwise the UI is refreshed
            // immediately.
            if (!audioServiceBound) {
                bindRequested = true;
                bindService(intent, audioServiceConnection,
                        Context.BIND_AUTO_CREATE);
            } else
                updatePlayerUi();
        }
    }

    /**
     * Stores the text in statusText even when the view cannot be found, so the saved state still
     * carries it.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = (TextView)
                findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    private static boolean isCachingEnabled() {
        return false;
    }

    private static Playlist.RepeatMode getDefaultRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Maps a RingtoneManager type to its display name; any other value throws
     * IllegalArgumentException, so callers pass only TYPE_RINGTONE, TYPE_NOTIFICATION or
     * TYPE_ALARM.
     */
    private String getSoundTypeName(int type) {

        String name;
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
     * Returns "radio_event", the lowercase of "Radio" followed by "_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Asks the PlaylistManager service to rebuild the playlist from the track resource arrays and
     * to save it afterwards, then shows refresh progress until PLAYLIST_EXPANDED arrives or an
     * ERROR_EXPANDING status is reported.
     */
    private void expandPlaylist() {
        /* Expand the playlist from the track resources and save it. */
        Intent intent = new Intent(
                "com.mivorio.dev628627.app696305.Radio194183.PlaylistManager.action.EXPAND", null,
                this.getApplicationContext(),
                Radio194183_PlaylistManager.class);

        // The skeleton carries the path, source, current order, repeat mode OFF and this
        // activity's class name; the manager fills in the tracks.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(
                this);
        expander.path = "Radio194183/radio_playlist_696305_628627_194183";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.order = getPlaylistOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.className = this.getClass()
                .getName();

        // The skeleton goes through the static setCurrentPlaylist slot, while the intent carries
        // only resource array ids, the file name and the save flag.
        Radio194183_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio194183_track_files);
        intent.putExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio194183_track_titles);
        intent.putExtra(
                "com.mivorio.dev628627.app696305.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio194183_track_descriptions);
        intent.putExtra(
                "com.mivorio.dev628627.app696305.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio194183_track_types);

        intent.putExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.FILENAME",
            "Radio194183_playlist.json");

        intent.putExtra(
                "com.mivorio.dev628627.app696305.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(intent);

        // Shows progress on the refresh item now, or remembers the request until the options menu
        // exists.
        showRefreshAction();
    }

    void updateList() {
        /* PlaylistAdapter will handle filling the list with the current
         * playlist and dealing with current, active, and disabled list
         * items.
         */
        if (listView != null) {
            // The adapter is created once, with this activity as context and as both listeners;
            // later calls only swap its playlist.
            if (listView.getAdapter() == null)
                listView
                        .setAdapter(new PlaylistAdapter(Radio194183.this, Radio194183.this,
                                Radio194183.this,
                                playlist,
                                R.layout.audio_list_row_radio194183));
            else {
                PlaylistAdapter adapter = (PlaylistAdapter) listView
                        .getAdapter();

                if (adapter != null)
                    adapter.setPlaylist(playlist);
            }

            /* Restore last list position if possible. */
            SharedPreferences preferences = getPreferences(
                MODE_PRIVATE);
            if (preferences != null) {
                // Restores the scroll position that savePreferences stored under "listIndex" in
                // this activity's own preferences, or 0 when none was saved.
                int listIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null)
                    layoutManager.scrollToPosition(listIndex);
            }

            /* If the caller has requested and audio service does not already
             * have a playlist to resume, then we start playing from the
             * beginning.
             */
            if (pendingAutoPlay && playlist != null && audioService != null) {
                // resumePlaylist is true when the service already holds this playlist.
                boolean resumePlaylist = playlist.isSameAs(
                        audioService.getPlaylist());

                // Track 0 starts when the service is stopped, or when it is paused on a different
                // playlist; a paused copy of this same playlist is left for the user to resume.
                // The flag is cleared either way.
                if (audioService.isStopped()
                        || audioService.isPaused() && !resumePlaylist) {
                    playTrack(0);
                }
                pendingAutoPlay = false;
            }
        }
    }

    /**
     * Returns the order of the activity's playlist, else the service's order, else SEQUENTIAL when
     * neither exists.
     */
    private Playlist.PlaylistOrder getPlaylistOrder() {
        Playlist.PlaylistOrder order = null;

        // order is still null at this point, so the fallback chain below always decides the
        // result.
        if (order == null) {
            if (playlist != null)
                order = playlist.order;
            else if (audioService != null)
                order = audioService.getPlaylistOrder();
            else
                order = Playlist.PlaylistOrder.SEQUENTIAL;
        }

        return order;
    }

    /**
     * Saves the list's scroll position, playback state and current track to this activity's
     * preferences; it is called from onPause and before a manual refresh.
     */
    private void savePreferences() {
        int listIndex = 0;
        if (layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, and
            // that is stored as 0.
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
                listIndex = 0;

            SharedPreferences preferences = getPreferences(
                MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();

                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    // The state enum name and current index are written only when a playlist
                    // exists; without a layout manager nothing is written at all.
                    if (playlist != null) {
                        editor.putString("playerState",
                                playlist.playbackState.name());
                        editor.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service is connected and its playlist isSameAs the activity's, which is the
     * condition for player UI updates and for the service handling prev and next.
     */
    private boolean isPlaylistActive() {
        if (audioService != null && playlist != null
                && playlist.isSameAs(audioService.getPlaylist()))
            return true;

        return false;
    }

    /**
     * Below API 23 no extra grant is needed, so the result is true; from API 23 on,
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean result = true;

        if (Build.VERSION.SDK_INT >= 23)
            result = Settings.System.canWrite(this);

        return result;
    }

    private void stopBlinking() {
        if (blinker != null && timeCurrentView != null) {
            blinker.stop();
            // Forces the time to visible, because the blink may have stopped in its hidden phase.
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Treats the device as able to take a ringtone unless TelephonyManager reports
     * PHONE_TYPE_NONE; a missing TelephonyManager also counts as capable.
     */
    private boolean isPhoneCapable() {
        boolean phoneCapable = true;

        TelephonyManager tm = (TelephonyManager) getSystemService(
                Context.TELEPHONY_SERVICE);
        if (tm != null) {
            int phoneType = tm.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE)
                phoneCapable = false;
        }

        return phoneCapable;
    }

    /**
     * Puts the refresh_progress layout into the refresh item when it exists; otherwise it sets
     * startProgressWhenReady so that onCreateOptionsMenu applies the progress later.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else
            startProgressWhenReady = true;
    }

    /**
     * Removes the progress view and cancels any remembered request, so a later menu rebuild does
     * not show progress again.
     */
    void hideRefreshAction() {
        if (refreshMenuItem != null)
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        startProgressWhenReady = false;
    }

    /**
     * Zeroes the seek bar, when one can be found, and the time text; used when playback stops.
     */
    private void resetProgress() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setTimeText("0:00");
    }

    /**
     * Refreshes title, time and play or pause buttons, but only while the service is playing this
     * activity's playlist. With no current track only the time is reset to 0:00.
     */
    void updatePlayerUi() {
        if (audioService != null && isPlaylistActive()) {
            if (audioService.hasCurrentTrack()) {
                // The title is set only while the view is not yet cached; playTrack and onStop
                // clear the cache to force a refresh.
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());
                int currentPosition = audioService.getPosition();
                if (currentPosition != -1)
                    setTimeText(TimeFormat.format(currentPosition));
                else
                    setTimeText("0:00");
                // Starts the one-second progressUpdater loop while playing; that loop stops itself
                // once the service no longer plays.
                if (audioService.isPlaying() && timeCurrentView != null)
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
            } else
                setTimeText("0:00");

            updatePlayButtons(audioService.isPlaying());
        }
    }

    /**
     * Asks the PlaylistManager service to write the current playlist to the JSON file; the
     * playlist itself travels through the static setCurrentPlaylist slot rather than in the
     * intent.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev628627.app696305.Radio194183.PlaylistManager.action.SAVE", null,
                this, Radio194183_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.FILENAME",
            "Radio194183_playlist.json");

        Radio194183_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking() {
        if (blinker != null)
            blinker.start();
    }

    /**
     * Negative indexes from the adapter are ignored; any other index starts playback and logs a
     * Play event.
     */
    @Override
    public final void onItemClick(int index) {
        if (index >= 0) {
            playTrack(index);
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Play", "Radio194183");
        }
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int i) {
        /* Set up the context menu item. */
        if (playlist != null && playlist.isValidIndex(i)) {
            AudioItem item = playlist.getItem(i);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                // The track info entry is offered only when the row resolves to an item; otherwise
                // a generic header is shown. The item id carries the playlist index i to
                // onContextItemSelected.
                menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, i, 0,
                        R.string.audio_context_menu_track_info);
            } else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            // Ringtone needs both the feature flag and a device with telephony, matching the check
            // in setSoundFromTrack.
            if (ringtoneEnabled && isPhoneCapable())
                menu.add(CONTEXT_MENU_GROUP_RINGTONE, i, 0,
                        R.string.audio_context_menu_ringtone);

            if (notificationEnabled)
                menu.add(CONTEXT_MENU_GROUP_NOTIFICATION_SOUND, i, 0,
                        R.string.audio_context_menu_notification_sound);

            if (alarmEnabled)
                menu.add(CONTEXT_MENU_GROUP_ALARM_SOUND, i, 0,
                        R.string.audio_context_menu_alarm_sound);

            if (shareEnabled)
                menu.add(CONTEXT_MENU_GROUP_SHARE, i, 0,
                        R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio194183_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent class names come from the activity_000_classes string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        String[] classNames;
        Resources r = getResources();
        classNames = r.getStringArray(R.array.activity_000_classes);
        return classNames;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared static helper with the key "material".
     */
    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * After the write-settings screen, resultCode is ignored and canWriteSettings() is checked
     * again. If the grant was made, the pending request continues through requestSaveSound, which
     * may next ask for the storage permission; otherwise the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {

        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingTrackIndex != -1)
                    requestSaveSound(pendingPermissionType,
                            pendingTrackIndex);
            } else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }

        // Other request codes reach the base class too, and so does this one after it has been
        // handled.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes taps on the player controls. Play, pause and stop go to the service through start
     * intents. Prev and next either go to the service or, when the service plays another playlist,
     * move this playlist's cursor locally. Shuffle and repeat toggle modes through
     * setPlaylistOrder and setRepeatMode.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            // Play hands this playlist to the service and starts it at the playlist's current
            // index, or at 0 without a playlist, with player type 3. The service must already be
            // connected; otherwise the tap does nothing.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                    if (playlist != null)
                        intent.putExtra("com.mivorio.dev628627.app696305.extra.TRACK_INDEX",
                                playlist.getCurrentIndex());
                    else
                        intent.putExtra("com.mivorio.dev628627.app696305.extra.TRACK_INDEX", 0);
                    intent.putExtra("com.mivorio.dev628627.app696305.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio194183");
                }
            } else if (id == R.id.pause) {
                if (audioService != null)
                    startService(new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass()));
            } else if (id == R.id.stop) {
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
            } else if (id == R.id.prev) {
                // When the service plays another playlist, only the local cursor moves and the
                // rows redraw, so the highlighted track changes without starting playback.
                if (isPlaylistActive())
                    startService(new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass()));
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter<?> adapter = listView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
            } else if (id == R.id.next) {
                if (isPlaylistActive())
                    startService(new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass()));
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter<?> adapter = listView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE; any order other than SEQUENTIAL switches
                // to SEQUENTIAL. Each change shows a toast naming the new state.
                if (getPlaylistOrder() == Playlist.PlaylistOrder.SEQUENTIAL)
                    setPlaylistOrder(Playlist.PlaylistOrder.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                else
                    setPlaylistOrder(Playlist.PlaylistOrder.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. Without a playlist the mode
                // counts as OFF, so the first tap sets ONE_TRACK on the service and in the
                // preferences only.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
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

    /**
     * Handles a context menu choice whose item id is the playlist index and whose group is the
     * action. Every handled group returns true, even when its feature flag is off or nothing could
     * be done; unknown groups go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        /* Handle context menu actions. */
        boolean result;

        // An item id of -1 carries no playlist index, so the item is passed to the base class
        // untouched.
        int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
            // Each sound type first needs write-settings (API 23 and above) and then, inside
            // requestSaveSound, the storage permission; if either is missing, the pending request
            // carries the index across the grant screens.
            case CONTEXT_MENU_GROUP_RINGTONE: {
                if (ringtoneEnabled) {
                    if (canWriteSettings())
                        requestSaveSound(PERMISSION_REQUEST_SET_RINGTONE,
                                index);
                    else
                        setBadRingtoneSettingsPermission(
                                PERMISSION_REQUEST_SET_RINGTONE, index);
                }
                break;
            }
            case CONTEXT_MENU_GROUP_NOTIFICATION_SOUND: {
                if (notificationEnabled) {
                    if (canWriteSettings())
                        requestSaveSound(
                                PERMISSION_REQUEST_SET_NOTIFICATION,
                                index);
                    else
                        setBadRingtoneSettingsPermission(
                                PERMISSION_REQUEST_SET_NOTIFICATION,
                                index);
                }
                break;
            }
            case CONTEXT_MENU_GROUP_ALARM_SOUND: {
                if (alarmEnabled) {
                    if (canWriteSettings())
                        requestSaveSound(PERMISSION_REQUEST_SET_ALARM,
                                index);
                    else
                        setBadRingtoneSettingsPermission(
                                PERMISSION_REQUEST_SET_ALARM, index);
                }
                break;
            }
            // Shares the row's now-playing text as plain text through ACTION_SEND. An empty text
            // falls back to listening_to with the app name, and a missing item or playlist shows
            // an error toast instead.
            case CONTEXT_MENU_GROUP_SHARE: {
                if (shareEnabled) {
                    Intent intent;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);

                        if (audioItem != null) {
                            String nowPlayingText = getNowPlayingText(
                                    audioItem);
                            String listening = nowPlayingText.length() == 0
                                    ? getString(R.string.listening_to,
                                            AppInfo.getAppName(this, defaultColor))
                                    : nowPlayingText;

                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", listening);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                            intent = null;
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                        intent = null;
                    }
                    if (intent != null)
                        startActivity(intent);
                }
                break;
            }
            // Only records the item and shows the progress dialog; onPrepareDialog for
            // DIALOG_GETTING_TRACK_INFO starts the actual load.
            case CONTEXT_MENU_GROUP_TRACK_INFO: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioItem.type.isLive();
                        pendingItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            }
            // Only downloadable, non-live items are cached. With the cache service connected, the
            // download is requested directly with its last argument true; otherwise a DOWNLOAD
            // intent with AUTOPLAY true starts the service. Cache-only below does the same with
            // false.
            case CONTEXT_MENU_GROUP_CACHE_AND_PLAY: {
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(index);
                    if (item2 != null && item2.isDownloadable()
                            && !item2.type.isLive()) {
                        if (audioCacheService != null)
                            audioCacheService.download(item2.uri,
                                    false, true);
                        else {
                            Intent cacheIntent = new Intent(
                                    "com.mivorio.dev628627.app696305.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            cacheIntent.putExtra(
                                    "com.mivorio.dev628627.app696305.extra.FROM_URI",
                                    item2.uri);
                            cacheIntent.putExtra(
                                    "com.mivorio.dev628627.app696305.extra.AUTOPLAY",
                                    true);
                            startService(cacheIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Radio", "Play", "Radio194183");
                    }
                }
                break;
            }
            case CONTEXT_MENU_GROUP_CACHE_ONLY: {
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(index);
                    if (item2 != null && item2.isDownloadable()
                            && !item2.type.isLive()) {
                        if (audioCacheService != null)
                            audioCacheService.download(item2.uri,
                                    false, false);
                        else {
                            Intent cacheIntent = new Intent(
                                    "com.mivorio.dev628627.app696305.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            cacheIntent.putExtra(
                                    "com.mivorio.dev628627.app696305.extra.FROM_URI",
                                    item2.uri);
                            cacheIntent.putExtra(
                                    "com.mivorio.dev628627.app696305.extra.AUTOPLAY",
                                    false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            }
            // Cancelling needs the cache service connected; without it the choice does nothing.
            case CONTEXT_MENU_GROUP_CANCEL_CACHE: {
                if (playlist != null && audioCacheService != null) {
                    AudioItem item2 = playlist.getItem(index);
                    if (item2 != null) {
                        audioCacheService.cancelDownload(item2.uri);
                    }
                }
                break;
            }
            // Both play-from-cache choices simply play the row through playTrack, like a normal
            // tap.
            case CONTEXT_MENU_GROUP_PLAY_FROM_CACHE_FILE: {
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio194183");
                break;
            }
            case CONTEXT_MENU_GROUP_PLAY_FROM_CACHE_URI: {
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio194183");
                break;
            }
            // Pause and stop act only when the chosen row is the current track of the playlist the
            // service is playing; autoplay is switched off first so the service does not move to
            // another track.
            case CONTEXT_MENU_GROUP_PAUSE: {
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass()));
                }
                break;
            }
            case CONTEXT_MENU_GROUP_STOP: {
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
                break;
            }
            // For the service's current track, the playback position is reset as well as the
            // cached progress; for any other row only the cached progress is zeroed, and that
            // needs the cache service. The rows redraw only when something was reset.
            case CONTEXT_MENU_GROUP_RESET_PROGRESS: {
                if (audioService != null && playlist != null) {
                    boolean changed;
                    if (playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPosition();
                        if (audioCacheService != null)
                            audioCacheService.setItemProgress(
                                    playlist.getUri(index), 0);
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(
                                playlist.getUri(index), 0);
                        changed = true;
                    } else
                        changed = false;

                    if (changed) {
                        RecyclerView.Adapter<?> adapter = listView
                                .getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            }
            // Deletes the cached copy directly when the cache service is connected, otherwise
            // through a DELETE intent to AudioCacheService.
            case CONTEXT_MENU_GROUP_DELETE_FROM_CACHE: {
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(index);
                    if (item2 != null) {
                        if (audioCacheService != null)
                            audioCacheService.deleteItem(item2.uri);
                        else {
                            Intent serviceIntent = new Intent(
                                    "com.mivorio.dev628627.app696305.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            serviceIntent
                                    .putExtra(
                                            "com.mivorio.dev628627.app696305.extra.FROM_URI",
                                            item2.uri);
                            startService(serviceIntent);
                        }
                    }
                }
                break;
            }
            // Unknown groups return the base result at once and skip the result = true below.
            default:
                return super.onContextItemSelected(item);
            }
            result = true;
        } else
            result = super.onContextItemSelected(item);

        return result;
    }

    /**
     * Builds the screen, restores dialog and refresh state from the bundle, and then obtains the
     * playlist: through loadPlaylist when the resources need expanding, by building it from
     * resources when they do not, or not at all while a PlaylistManager job from an earlier
     * instance is still running. Binding and receivers are left to onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        /* Expand playlist and setup listeners. */
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Radio194183_activity_title);

        // The music controls are inflated from radio_controls into the stub; the stub is hidden if
        // inflation yields nothing.
        ViewStub controlView = (ViewStub) findViewById(R.id.music_controls);
        if (controlView != null) {
            controlView.setLayoutResource(R.layout.radio_controls);
            // NO_ID leaves the inflated root's own id unchanged instead of replacing it.
            controlView.setInflatedId(View.NO_ID);
            View controls = controlView.inflate();
            if (controls == null)
                controlView.setVisibility(View.GONE);
        }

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


        /* Show and load the playlist. */
        listView = (RecyclerView) findViewById(R.id.recycler);

        // setHasFixedSize tells the RecyclerView that adapter changes do not alter its own size,
        // which lets it skip relayout.
        listView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        listView.setLayoutManager(layoutManager);

        if (defaultColor == -1)
            defaultColor = AppInfo.getDefaultColor(this);

        boolean gettingTrackInfo;
        // Restores track info and refresh state saved by onSaveInstanceState, before the playlist
        // branch below reads showingTrackInfo and playlistExpandable.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState
                    .getBoolean("ShowingTrackInfo");
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState
                    .getParcelable("GettingTrackInfo");
            // A load is treated as in progress when a pending item was saved or the info dialog
            // was open.
            gettingTrackInfo = pendingItem != null ? true : showingTrackInfo;
            trackInfoTitle = savedInstanceState
                    .getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState
                    .getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState
                    .getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState
                    .getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState
                    .getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt(
                    "TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved title is applied at once, so it shows before the service connects.
            if (statusText != null)
                setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState
                    .getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState
                    .getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState
                    .getBoolean("PlaylistIsExpandable");
        } else
            gettingTrackInfo = false;

        // Auto-play is off for a fresh start; nothing in onCreate requests it.
        pendingAutoPlay = false;

        // While the manager is not busy, expandability is decided from the track type and file
        // arrays.
        if (!Radio194183_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio194183_track_types,
                    R.array.Radio194183_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 hours. While track info was showing or loading, 0 is passed
                // instead.
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 86400000L
                        : 0L);
            } else {
                // Resources that need no expansion are turned into a playlist right here, using
                // the same path, source, order and repeat settings as expandPlaylist, and shown at
                // once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(
                        this);

                expander.path = "Radio194183/radio_playlist_696305_628627_194183";
                expander = expander.withResources(this, R.array.Radio194183_track_files,
                        R.array.Radio194183_track_titles,
                        R.array.Radio194183_track_descriptions,
                        R.array.Radio194183_track_types);

                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.order = getPlaylistOrder();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.className = this.getClass()
                        .getName();

                playlist = expander.build();
                updateList();
            }
        } else {
            // A manager job from an earlier instance is still running, so no new one is started;
            // the flags are recomputed only when there is no saved bundle to restore them from,
            // and progress is shown if the job is expanding.
            if (savedInstanceState == null)
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio194183_track_types,
                        R.array.Radio194183_track_files);

            if (Radio194183_PlaylistManager.isExpanding(this))
                showRefreshAction();
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        /* Show and load the ad. */
        AdHelper.showBanner(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        // Records the current display rotation.
        Display display = ((WindowManager) getSystemService(
                Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // -1 means there is no toolbar swatch yet, so the colors come from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Builds the two managed dialogs: the info dialog around a freshly inflated view, and an
     * indeterminate progress dialog for the load.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater factory = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its sections and scroll view.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                dialog = builder
                        .setCancelable(true).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface,
                                    int i) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            // Cancelling the progress dialog cancels the running loader and removes the dialog so
            // it is rebuilt next time; when trackInfoTask is null, cancelling only closes it.
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(
                        R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    pendingItem = null;
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                }
                            }
                        });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * Inflates the options menu, pins share as an always-visible action with its icon or removes
     * it, and keeps the refresh item only when needRefreshAction is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareOptionShown) {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
            menu.removeItem(R.id.share);

        // Any refresh progress requested before the menu existed is applied now that the item can
        // be found.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                showRefreshAction();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Finishes through the base class overload that also receives the inflater.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Cancels any running info load and drops the pending item and the service reference, so no
     * loader callback reaches a destroyed activity through them.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingItem = null;
        audioService = null;
    }

    /**
     * Handles the options menu: share, stop, refresh, shuffle and repeat modes, and jumping to the
     * current track.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        /* Handle action bar menu items. */
        boolean result = false;

        switch (item.getItemId()) {
            case R.id.share: {
                String listening = "";
                // The service's now-playing text is used unless it is empty or equals no_track,
                // followed by the current item's uri when that can be shared. Example: text "Song
                // - Band" with shareable uri U gives listening_to of "Song - Band", then " U".
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();

                    if (title != null
                            && title.length() > 0
                            && !title
                                    .equals(getString(
                                            R.string.no_track)))
                        listening = getString(R.string.listening_to,
                                title);

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri()) {
                        if (listening.length() > 0)
                            listening += " ";
                        listening += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    listening = getNowPlayingText(playlist.getCurrentItem());
                }

                // With nothing to describe, the shared text names the app instead.
                if (listening.length() == 0)
                    listening = getString(R.string.listening_to,
                            AppInfo.getAppName(this, defaultColor));

                Intent intent = new Intent(
                        "android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", listening);
                startActivity(intent);
                result = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(
                            audioService.getStopAction(), null,
                            this,
                            audioService.getClass());
                    startService(serviceIntent);
                }
                result = true;
                break;
            }
            // The scroll position is saved first, so updateList can restore it once the expanded
            // playlist arrives.
            case R.id.refresh: {
                /* Refresh the playlist. */
                savePreferences();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio194183");
                Analytics.logScreenView("Radio", "Refresh", null);

                result = true;
                break;
            }
            // The shuffle items leave result false, so the base class is also called for them.
            case R.id.shuffle_mode_on: {
                setPlaylistOrder(Playlist.PlaylistOrder.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                setPlaylistOrder(Playlist.PlaylistOrder.SEQUENTIAL, null);
                break;
            }
            // Repeat items count as handled only when a playlist exists.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            }
            // Scrolls the current track to the top of the list; without a valid current index a
            // toast says there is none.
            case R.id.goto_current_track: {
                if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex()))
                    layoutManager.scrollToPositionWithOffset(playlist.getCurrentIndex(), 0);
                else
                    Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                result = true;
                break;
            }
            default: {
                break;
            }
        }

        // An item handled here returns true without reaching the base class; items with result
        // still false go to super.
        return result || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position and playback state every time the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePreferences();

        retainingInstance = false;
    }

    /**
     * Runs each time a managed dialog is shown. For the info dialog it fills the sections from the
     * trackInfo fields. For the progress dialog it starts the loader that matches the pending
     * item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dlg) {
        super.onPrepareDialog(id, dlg);
        if (id == DIALOG_TRACK_INFO) {
            // The sections are filled only while showingTrackInfo is set and the view exists.
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView;
                textView = (TextView) trackInfoView
                        .findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty title falls back to the track_has_no_title text.
                    if (trackInfoTitle != null
                            && trackInfoTitle.length() > 0)
                        textView.setText(trackInfoTitle);
                    else
                        textView.setText(getString(
                                R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView
                        .findViewById(R.id.artist_heading);
                View artistLine = trackInfoView
                        .findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView
                        .findViewById(R.id.artist_text);
                // Each section below follows one pattern: heading, divider line and text are all
                // shown when the text is non-empty and all set to GONE otherwise.
                if (trackInfoArtist != null
                        && trackInfoArtist.length() > 0) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistTextView != null)
                        artistTextView.setVisibility(View.GONE);
                }
                View albumHeading = trackInfoView
                        .findViewById(R.id.album_heading);
                View albumLine = trackInfoView
                        .findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView
                        .findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumTextView != null)
                        albumTextView.setVisibility(View.GONE);
                }
                View yearHeading = trackInfoView
                        .findViewById(R.id.year_heading);
                View yearLine = trackInfoView
                        .findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView
                        .findViewById(R.id.year_text);
                if (trackInfoYear != null
                        && trackInfoYear.length() > 0) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearTextView != null)
                        yearTextView.setVisibility(View.GONE);
                }
                View shoutcastHeading = trackInfoView
                        .findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView
                        .findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView
                        .findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null
                        && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastTextView != null) {
                        shoutcastTextView
                                .setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastTextView != null)
                        shoutcastTextView.setVisibility(View.GONE);
                }
                View descriptionHeading = trackInfoView
                        .findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView
                        .findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView
                        .findViewById(R.id.description_text);
                if (trackInfoDescription != null
                        && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionTextView != null) {
                        descriptionTextView
                                .setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        // The saved scroll offset is restored only when the description section is
                        // shown.
                        final ScrollView scrollView = (ScrollView) trackInfoView
                                .findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posting the scroll defers it until after layout, when the scroll
                            // view knows its content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0,
                                            trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionTextView != null)
                        descriptionTextView.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // The loader is chosen from the pending item: remote info for live streams, asset info
            // for bundled files, and stream info for other items. A null pending item dismisses
            // the progress dialog instead.
            final AudioItem audioItem = pendingItem;
            if (audioItem != null) {
                if (audioItem.type.isLive()) {
                    // A live stream whose last load failed is not asked again; its dialog opens at
                    // once with ShoutcastInfo.empty(), so only the title and description show.
                    if (isNewBadHtml(audioItem.uri)) {
                        pendingItem = audioItem;
                        TrackInfoCallback callback = new TrackInfoCallback() {
                            // The loader's readItem is ignored; the dialog is built for the item
                            // captured when the load began.
                            @Override
                            public void onCompletion(AudioItem readItem, ShoutcastInfo trackInfo) {
                                showTrackInfo(audioItem, trackInfo);
                            }

                            @Override
                            public void onError(int error) {
                                /* Remember a stream whose 7.html could not be read. */
                                lastBad7Html = audioItem.uri;
                                trackInfoTask = null;
                                pendingItem = null;
                                handler.post(new Radio194183TrackInfoUnavailableRunnable(Radio194183.this));
                            }
                        };
                        // The task is stored before execute, so a cancel arriving at any point
                        // afterwards reaches it.
                        RemoteTrackInfoTask loader = new RemoteTrackInfoTask(callback);
                        trackInfoTask = loader;
                        loader.execute(new String[] { audioItem.uri });
                    } else
                        showTrackInfo(audioItem, ShoutcastInfo.empty());
                } else {
                    pendingItem = audioItem;
                    TrackInfoCallback callback = new TrackInfoCallback() {
                        @Override
                        public void onCompletion(AudioItem readItem, ShoutcastInfo trackInfo) {
                            showTrackInfo(audioItem, trackInfo);
                        }

                        @Override
                        public void onError(int error) {
                            trackInfoTask = null;
                            pendingItem = null;
                            handler.post(new Radio194183TrackInfoUnavailableRunnable(Radio194183.this));
                        }
                    };
                    // Asset items are read through an AssetFileDescriptor and report to
                    // Radio194183ShowTrackInfoListener instead of the callback above.
                    if (audioItem.isAsset()) {
                        AssetInfoTask loader2 = new AssetInfoTask(
                                new Radio194183ShowTrackInfoListener(this, audioItem));
                        trackInfoTask = loader2;
                        try {
                            String streamName = audioItem.uri;

                            // The asset path is the playlist folder, a slash and the uri, or the
                            // bare uri when there is no folder. Example: folder "music" and uri
                            // "a.mp3" give "music/a.mp3".
                            String folder = playlist != null ? playlist.folder : null;
                            String path;
                            if (folder != null && !"".equals(folder))
                                path = folder + "/" + streamName;
                            else
                                path = streamName;

                            loader2.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                        } catch (IOException e) {
                            // If the asset cannot be opened, the load state is dropped and the
                            // progress dialog is swapped through the handler, after the current
                            // show has finished, for the track info the item itself holds.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Radio194183ShowTrackInfoFallback(this, audioItem));
                            }
                        }
                    } else {
                        // Any other item is read by StreamTrackInfoTask from its uri and reports
                        // to the same callback as above.
                        StreamTrackInfoTask loader2 = new StreamTrackInfoTask(
                                callback);
                        trackInfoTask = loader2;
                        loader2.execute(new String[] { audioItem.uri });
                    }
                }
            } else {
                // No pending item means there is nothing to load, so the progress dialog is
                // dismissed with a message.
                if (handler != null)
                    handler.post(new Radio194183TrackInfoUnavailableRunnable(this));
                Analytics.logScreenView("Radio", "Show Track Info",
                        "Error (AudioItem null)");
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Maps the request code back to a RingtoneManager type and, if the first result is a grant,
     * sets the sound for pendingTrackIndex. Denials do nothing further, and unknown codes go to
     * the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions,
                                            int[] grantResults) {

        switch (requestCode) {
        case PERMISSION_REQUEST_SET_RINGTONE:
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setSoundFromTrack(pendingTrackIndex,
                        RingtoneManager.TYPE_RINGTONE);
            break;
        case PERMISSION_REQUEST_SET_NOTIFICATION:
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setSoundFromTrack(pendingTrackIndex,
                        RingtoneManager.TYPE_NOTIFICATION);
            break;
        case PERMISSION_REQUEST_SET_ALARM:
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setSoundFromTrack(pendingTrackIndex,
                        RingtoneManager.TYPE_ALARM);
            break;
        default:
            super.onRequestPermissionsResult(requestCode,
                    permissions, grantResults);
            break;
        }
        // The pending pair is cleared after every outcome, so a later result cannot reuse the
        // stale index.
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Only for expandable playlists: it refreshes the ad and then reacts to the manager's status.
     * EXPANDED leads to a new expansion, SAVED to a reload with a 24-hour max age, and any other
     * status to nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus status = Radio194183_PlaylistManager
                    .getStatus(this);

            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that a configuration-change instance is being retained; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info and refresh state for onCreate. The pending item is stored only when
     * non-null, so its absence reads back as null.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo",
                    pendingItem);

        savedInstanceState.putString("LastBad7Html", lastBad7Html);
        savedInstanceState.putBoolean("ShowingTrackInfo",
                showingTrackInfo);
        // The scroll position is read from the live view only while the dialog is showing;
        // otherwise no "TrackInfoScrollY" entry is written and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView
                    .findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY",
                        trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum",
                trackInfoAlbum);
        savedInstanceState
                .putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState
                .putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription",
                trackInfoDescription);
        savedInstanceState.putBoolean(
                "StartProgressWhenActionReady",
                startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction",
                needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable",
                playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Refreshes the play mode, binds to AudioService once, registers the three broadcast
     * receivers, and refreshes the player UI. onStop reverses the binding and the registrations.
     */
    @Override
    protected void onStart() {
        super.onStart();

        streamMode = PodcastPreferences.getPlayMode(this);

        /* Bind to AudioService so we can retrieve audio information from
         * it.
         */
        if (!audioServiceBound && !bindRequested) {
            // The START intent carries player type 3; onServiceConnected runs when the binding
            // completes.
            bindRequested = true;
            Intent serviceIntent = new Intent("com.mivorio.dev628627.app696305.audio.action.START",
                    null, this, AudioService.class);

            serviceIntent.putExtra("com.mivorio.dev628627.app696305.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, audioServiceConnection,
                    Context.BIND_AUTO_CREATE);
        }

        /* Set up receivers for various broadcasts. */
        if (audioServiceReceiver == null) {
            // Playback broadcasts: state, now-playing text, position, track change and error. Each
            // receiver is registered only while its field is null, so a repeated onStart does not
            // register it twice.
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev628627.app696305.broadcast.STATE_CHANGED");

            intentFilter
                    .addAction("com.mivorio.dev628627.app696305.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev628627.app696305.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev628627.app696305.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev628627.app696305.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                registerReceiver(audioServiceReceiver, intentFilter);
        }

        // Results of SetRingtoneService.
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev628627.app696305.SetRingtoneService.RINGTONE_SET");

            intentFilter.addAction("com.mivorio.dev628627.app696305.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                registerReceiver(setRingtoneReceiver, intentFilter);
        }

        // Results of the PlaylistManager service: loaded, not loaded, saved, expanded and error.
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev628627.app696305.Radio194183.PlaylistManager.broadcast.PLAYLIST_LOADED");

            intentFilter
                    .addAction("com.mivorio.dev628627.app696305.Radio194183.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter
                    .addAction("com.mivorio.dev628627.app696305.Radio194183.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter
                    .addAction("com.mivorio.dev628627.app696305.Radio194183.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev628627.app696305.Radio194183.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                registerReceiver(playlistManagerReceiver,
                        intentFilter);
        }

        // The service may not be connected yet; onServiceConnected calls updatePlayerUi again once
        // it is.
        updatePlayerUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, stops
     * background work and the blink, unbinds the service, unregisters the receivers, and drops
     * cached views.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable
                && !Radio194183_PlaylistManager
                        .isSavingOrExpanding(this))
            savePlaylist();

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        stopBlinking();

        // Unbinding also covers a bind that was requested but has not connected yet.
        if (audioServiceBound || bindRequested) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are dropped, so the next start looks them up again.
        trackTitleView = null;
        seekBar = null;

        // Hides refresh progress and forgets any pending request for it.
        hideRefreshAction();
    }

    /**
     * A toolbarColor of -1 means no swatch, so the controls keep their background; titleBarColor
     * is then used to tint the controls, and -1 there falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor,
            int titleBarColor) {

        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }

        applyThemeColors(titleBarColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService; it
     * reads only the action and leaves the UI unchanged.
     */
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
     * Turns PlaylistManager broadcasts into activity state. A loaded or expanded playlist replaces
     * the current one, is synced with the service and shown; a missing saved playlist triggers
     * expansion; and an expansion error hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev628627.app696305.Radio194183.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // resume is decided before the playlist is replaced: the service has no playlist,
                // or it holds the same playlist as the old one.
                boolean resume = false;
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService
                                .getPlaylist().isSameAs(playlist)))
                    resume = true;
                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                // The order is read before the playlist field changes, so the old playlist's order
                // carries over to the new one, while the repeat mode is reset to the default OFF.
                Playlist.PlaylistOrder order = getPlaylistOrder();
                Playlist output = Radio194183_PlaylistManager
                        .getCurrentPlaylist();
                if (output != null) {
                    playlist = output;
                    playlist.repeatMode = repeatMode;
                    playlist.order = order;
                    // The service's current track and playback state are carried into the new
                    // playlist before the list is redrawn.
                    syncWithServicePlaylist(playlist);

                    updateList();
                    // The loaded playlist is written back at once through the manager.
                    savePlaylist();

                    // resume can only be true with a connected service, so audioService is
                    // non-null here.
                    if (resume) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    isSeekBarEnabled();
                    isTimeEnabled();
                    updatePlayerUi();
                    // A paused track of the active playlist blinks, just as after a fresh service
                    // connection.
                    if (audioService != null && isPlaylistActive()
                            && audioService
                                    .getPlaybackState() == AudioService.PlaybackState.Paused)
                        startBlinking();
                    isCachingEnabled();
                }
            } else if ("com.mivorio.dev628627.app696305.Radio194183.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No saved playlist could be loaded, so it is rebuilt from the resources.
                expandPlaylist();
            } else if ("com.mivorio.dev628627.app696305.Radio194183.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same adoption as for a loaded playlist, but without saving it again, since the
                // expansion request already asked for a save.
                boolean resume = false;
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService
                                .getPlaylist().isSameAs(playlist)))
                    resume = true;
                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.PlaylistOrder order = getPlaylistOrder();
                Playlist output = Radio194183_PlaylistManager
                        .getCurrentPlaylist();
                if (output != null) {
                    playlist = output;

                    playlist.repeatMode = repeatMode;
                    playlist.order = order;
                    syncWithServicePlaylist(playlist);

                    updateList();

                    if (resume) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isCachingEnabled();
                }
                // The refresh progress started by expandPlaylist ends here.
                hideRefreshAction();
            } else if ("com.mivorio.dev628627.app696305.Radio194183.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // The STATUS extra must hold a PlaylistStatus constant name, because valueOf
                // throws for any other text; only ERROR_EXPANDING changes the UI.
                String statusName = intent
                        .getStringExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.STATUS");

                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus
                            .valueOf(statusName);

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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isCachingEnabled();
        }
    }

    /**
     * Applies playback broadcasts to the title, time, buttons, blink and list rows, but only while
     * the service is playing this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts about another playlist are ignored entirely, so this screen keeps showing
            // its own state.
            if (isPlaylistActive()) {
                if ("com.mivorio.dev628627.app696305.broadcast.STATE_CHANGED"
                        .equals(action)) {
                    String stateText = intent
                            .getStringExtra("com.mivorio.dev628627.app696305.extra.STATE");
                    intent.getIntExtra(
                            "com.mivorio.dev628627.app696305.extra.PLAYER_TYPE", 0);
                    // The STATE extra must name an AudioService.PlaybackState constant, because
                    // valueOf throws for any other text.
                    AudioService.PlaybackState state = AudioService.PlaybackState
                            .valueOf(stateText);
                    switch (state) {
                    // While preparing, the pause button shows, the blink stops and the time is
                    // zeroed.
                    case Preparing: {
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                        resetProgress();
                        updatePlayButtons(false);
                        stopBlinking();
                        // A stopped player blanks the title unless it already reads no_track.
                        if (statusText != null
                                && !statusText
                                        .equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    }
                    // Playing goes through updatePlayerUi, which also starts the one-second
                    // progress loop.
                    case Playing: {
                        isSeekBarEnabled();
                        isTimeEnabled();
                        updatePlayerUi();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;
                    }
                    case Paused: {
                        updatePlayButtons(false);
                        startBlinking();
                        break;
                    }
                    default:
                        break;
                    }
                    // After any state change the rows redraw, so the playing or paused marker
                    // follows the track.
                    RecyclerView.Adapter<?> adapter = listView
                             .getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else if ("com.mivorio.dev628627.app696305.broadcast.POSITION_CHANGED"
                        .equals(action)) {
                    // The position comes from the SEEK_POSITION extra, 0 when it is missing.
                    if (seekBar != null) {
                        int currentPosition = intent
                            .getIntExtra(
                                    "com.mivorio.dev628627.app696305.extra.SEEK_POSITION",
                                    0);
                        seekBar.setProgress(currentPosition);
                        setTimeText(formatPosition(currentPosition));
                    } else {
                        isTimeEnabled();
                        int currentPosition = intent
                            .getIntExtra(
                                    "com.mivorio.dev628627.app696305.extra.SEEK_POSITION",
                                    0);
                        setTimeText(formatPosition(currentPosition));
                    }
                } else if ("com.mivorio.dev628627.app696305.broadcast.NOW_PLAYING_TEXT_CHANGED"
                        .equals(action)) {
                    isNowPlayingTextEnabled();
                    String text = intent.getStringExtra(
                        "com.mivorio.dev628627.app696305.extra.NOW_PLAYING_TEXT");
                    // Empty text shows no_track. When the player is stopped and the title does not
                    // read no_track, the new text is replaced by "", so a stopped player shows no
                    // stale title. Example: stopped, title "Song", new text "Next" gives "".
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else if (audioService != null
                            && audioService
                                    .getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText
                                    .equals(getString(R.string.no_track)))
                        text = "";
                    setTrackTitle(text);
                } else if ("com.mivorio.dev628627.app696305.broadcast.ERROR".equals(action)) {
                    // An error message replaces the title; a missing message leaves it unchanged.
                    String errorMessage = intent
                            .getStringExtra("com.mivorio.dev628627.app696305.extra.ERROR_MESSAGE");
                    if (errorMessage != null)
                        setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Brings the cache records in line with the files on disk and with playback: it clears stale
     * complete flags, starts queued downloads when auto-download is on, and marks the current
     * track as PLAYING, STREAMING or PAUSED. onPostExecute redraws the list when anything changed.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute, because doInBackground reads everything through it.
         */
        Radio194183 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if (activity.playlist != null
                    && activity.audioCacheService != null) {
                boolean cachingEnabled = CacheSettings
                        .isCachingEnabled();
                boolean dataEnabled = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // Current-item matching applies only when the service is playing this
                    // playlist; otherwise the current item is AudioItem.empty().
                    boolean currentPlaylist = activity.playlist
                            .isSameAs(activity.audioService.getPlaylist());

                    AudioItem currentItem = null;

                    if (currentPlaylist)
                        currentItem = activity.audioService.getCurrentItem();
                    else
                        currentItem = AudioItem.empty();

                    int itemCount = activity.playlist
                            .size();
                    // isCancelled is checked once per item, so cancel(true) from onStop ends the
                    // pass between items.
                    for (int i = 0; i < itemCount && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist
                                .getItem(
                                        i);
                        if (item != null) {
                            String track = item.uri;
                            boolean matchesCurrent = item
                                    .isSameTrack(currentItem);
                            if (activity.audioCacheService
                                    .containsItem(track)) {
                                CacheItem cacheItem = activity
                                        .audioCacheService
                                        .getCacheItem(track);

                                // A record marked complete is cleared when caching is off or its
                                // file is missing. Example: track A is complete but its file was
                                // removed, so setItemComplete(A, false) runs and changed becomes
                                // true.
                                if (cacheItem.complete
                                        && !(cachingEnabled && activity.isCachedFileAvailable(track))) {
                                    activity.audioCacheService
                                            .setItemComplete(
                                                    track,
                                                    false);
                                    changed = true;
                                }
                                CacheItem.CacheState cacheStatus = cacheItem.state;
                                // A queued item is downloaded only when auto-download is on and
                                // the item is downloadable and not live.
                                if (dataEnabled
                                        && cacheStatus == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable()
                                            && !item.type
                                                    .isLive())
                                        activity.audioCacheService
                                            .download(
                                                    item.uri,
                                                    false,
                                                    false);
                                } else if ((cacheStatus == CacheItem.CacheState.PLAYING || cacheStatus == CacheItem.CacheState.STREAMING)
                                        && (!currentPlaylist || !matchesCurrent)) {
                                    // A PLAYING or STREAMING mark left on a track that is no
                                    // longer the service's current track is reset to STOPPED.
                                    activity.audioCacheService
                                            .setItemStatus(
                                                    track,
                                                    CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The service's current track gets its live state: STREAMING or
                            // PLAYING while it plays, PAUSED while it is paused; any other state
                            // leaves the record unchanged.
                            if (currentPlaylist && matchesCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService
                                                .setItemStatus(
                                                        track,
                                                        CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.audioCacheService
                                                .setItemStatus(
                                                        track,
                                                        CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService
                                            .setItemStatus(
                                                    track,
                                                    CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a connected service only the stale complete flags are cleared.
                    int itemCount = activity.playlist
                            .size();
                    for (int i = 0; i < itemCount && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist
                                .getItem(
                                        i);
                        if (item != null) {
                            String track = item.uri;
                            if (activity.audioCacheService
                                    .containsItem(track)
                                    && activity.audioCacheService
                                            .getCacheItem(track).complete
                                    && !(cachingEnabled && activity.isCachedFileAvailable(track))) {
                                activity.audioCacheService
                                        .setItemComplete(
                                                track,
                                                false);
                                changed = true;
                            }
                        }
                    }
                }
            }

            // The changed flag travels to onPostExecute as a Boolean.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // A cancelled task or a missing list skips the redraw.
            if (!isCancelled() && changed && activity.listView != null) {
                RecyclerView.Adapter<?> adapter = activity.listView
                         .getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
