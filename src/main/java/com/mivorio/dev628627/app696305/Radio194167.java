/*
 * Shows a radio playlist in a RecyclerView with play, pause and stop controls, and drives a bound
 * AudioService for playback and an AudioCacheService for downloads and cache state. Loading,
 * expanding and saving the list are sent to Radio194167_PlaylistManager as started intents. The
 * manager's broadcasts come back to PlaylistManagerReceiver, which replaces the shown list and
 * hands it to the service when the service was playing the same list. AudioServiceReceiver, the
 * one-second progressUpdater and the pause blinker keep the title, time, seek bar and buttons in
 * step, but only while isPlayingCurrentPlaylist holds. onStart binds the service and registers the
 * receivers, and onStop saves, unbinds and unregisters; fields such as pendingPermissionType and
 * trackInfoItem carry state across dialogs, permission results and recreation.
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

import com.mivorio.dev628627.app696305.AudioService.PlaybackState;
import com.mivorio.dev628627.app696305.CacheItem.CacheState;
import com.mivorio.dev628627.app696305.Playlist.AdvanceReason;
import com.mivorio.dev628627.app696305.Playlist.PlaylistOrder;
import com.mivorio.dev628627.app696305.Playlist.PlaylistSource;
import com.mivorio.dev628627.app696305.Playlist.RepeatMode;
import com.mivorio.dev628627.app696305.PlaylistAdapter.ContextMenuListener;
import com.mivorio.dev628627.app696305.PlaylistAdapter.TrackClickListener;

import java.io.File;
import java.io.IOException;

public class Radio194167 extends MivorioActivity implements
    View.OnClickListener,
    TrackClickListener,
    ContextMenuListener {
    /**
     * Colour passed to AppInfo helpers; -1 marks it as unset, and onCreate fills it from
     * AppInfo.getDefaultColor only while it is still -1.
     */
    int defaultColor = -1;

    /**
     * Static, so every instance shares it; isParentReachable asks it whether the parent named
     * "material" can be reached from this activity.
     */
    private static MivorioActivity.ActivityHelper parentResolver = new MivorioActivity.ActivityHelper();

    private static boolean firstRun = true;

    /**
     * Context-menu group waiting on a permission answer (1 ringtone, 2 notification, 3 alarm),
     * paired with pendingTrackIndex. -1 in either means nothing is pending, and every grant,
     * refusal or cancel path puts both back to -1.
     */
    private int pendingPermissionType = -1;
    /**
     * Playlist position of the track waiting to be set as a sound; read by onActivityResult and
     * onRequestPermissionsResult after the system returns control.
     */
    private int pendingTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences each time onStart runs.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * Filled by audioConnection once binding completes and cleared in onDestroy. Binding is
     * asynchronous, so uses are guarded by a null check or by isPlayingCurrentPlaylist.
     */
    private AudioService audioService;
    /**
     * Filled by cacheConnection. While it is null, download and delete requests from the context
     * menu go to AudioCacheService as started intents instead of direct calls.
     */
    private AudioCacheService audioCacheService;
    /**
     * The list on screen. Playlist-manager broadcasts replace it, it can be swapped for the
     * service's own instance of the same list, and it is the list handed to the service on play.
     */
    private Playlist playlist;
    private PendingTask cacheHelper;
    /**
     * A single Toast reused by showToast, so a new message replaces the text of the one already
     * showing instead of queuing another toast.
     */
    private Toast toast = null;

    /**
     * Last tool bar swatch colour, also painted behind the music controls.
     */
    private int toolbarColor;
    /**
     * Tint for the controls and text until applyThemeColors computes one from the theme or from
     * the tool bar swatch.
     */
    private int themeColor = 0xdfffffff;
    private int themeAccentColor = 0xdfffffff;
    /**
     * True only between onServiceConnected and an unbind or disconnect.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, before the connection arrives. onStart binds only when
     * both flags are false, and onStop unbinds when either is true, so a bind still in flight is
     * released too.
     */
    private boolean bindRequested = false;

    /**
     * The three sound flags start false, so the ringtone, notification and alarm entries are not
     * added to the context menu and their handlers in onContextItemSelected do nothing.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    /**
     * Gates both the per-track share entry in the context menu and its handler.
     */
    private boolean shareEnabled = true;
    /**
     * Decides whether the share item stays in the options menu pinned as an action, or is removed.
     */
    private boolean shareVisible = true;
    private boolean cacheServiceBound;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Visibility that the blinker applies on its next tick; it flips after every tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so it posts to the main thread; task callbacks use it so that
     * removeDialog and showDialog run there.
     */
    private final Handler handler = new Handler();

    /**
     * Stays -1 until onCreate reads the default display's rotation.
     */
    private int displayRotation = -1;

    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private CacheSyncTask cacheSyncTask;

    // Track Info stuff
    private View trackInfoView;
    /**
     * Scroll offset of the description. onSaveInstanceState reads it from the live dialog, and it
     * is reapplied after layout whenever dialog 2 is prepared.
     */
    int trackInfoScrollY;
    /**
     * The info texts are written by showTrackInfo or by the error paths and read by
     * onPrepareDialog; a null or empty value hides that row of the dialog. All of them are saved
     * and restored across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. It is saved only when non-null, and a non-null value on
     * restore makes onCreate treat track info as in progress.
     */
    AudioItem trackInfoItem;
    /**
     * The running fetch. It is cancelled when the progress dialog is cancelled or the activity is
     * destroyed, and cleared when a result or an error arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI compared by isNewBadHtml. A live item whose URI equals it skips the remote fetch and is
     * shown without stream metadata; it is saved under the key LastBad7Html.
     */
    volatile String lastBadHtml;

    /**
     * True when the resource arrays say the list must be expanded by Radio194167_PlaylistManager.
     * It picks the loading path in onCreate, and it makes onRestart revisit the list and onStop
     * save it.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or playlist refresh starts track 0 and then clears
     * the flag; onCreate starts it as false.
     */
    private boolean needsPlaylistSync;
    /**
     * Set when the activity is retained for a configuration change, and cleared again in onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Last text given to setTrackTitle, kept even when the title view is missing so it can be
     * saved and restored. The Stopped and now-playing handlers compare it with the no_track
     * string.
     */
    private String statusText;
    /**
     * Refresh action whose view is swapped for a spinner; it is null before the menu is built or
     * when the refresh item was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made while refreshMenuItem was null, so onCreateOptionsMenu can
     * start the spinner once the item exists.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether onCreateOptionsMenu keeps the refresh item; it is set when the list is expandable.
     */
    private boolean needRefreshAction;

    /**
     * True while dialog 2 is meant to be visible. Its OK button and cancel clear it, and when it
     * is restored as true, onCreate passes a max age of 0 to loadPlaylist.
     */
    boolean showingTrackInfo;

    /**
     * Binding to AudioService. On connect it stores the service and refreshes the display; then
     * the service either receives this list or hands back its own copy of the same list.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service; the null checks below cover a null
            // result from get().
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            // Refreshes the title, time and buttons now that the service can be asked for its
            // state.
            updateProgressDisplay();

            if (audioService != null) {
                if (isPlayingCurrentPlaylist()) {
                    if (audioService.getPlaybackState() == PlaybackState.Paused) {
                        // A pause already in effect at bind time is shown with the same blinking
                        // time text that the Paused broadcast produces.
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no list, or an empty one, gets this list with autoplay off, so
                // binding alone does not start sound.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    // Player type 3 is the value this activity uses in every play intent and in
                    // every assignment to the service.
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                } else if (playlist.isSameAs(servicePlaylist)) {
                    // Take over the service's copy of the same playlist.
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    // Points the adapter at the service's instance, so the rows show that
                    // instance's current index and state.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // Is this our initial load?
                if (needsPlaylistSync) {
                    // Initial-load request: starts the first track and clears the flag so that
                    // this happens only once.
                    playTrack(0);
                    needsPlaylistSync = false;
                }
            }
        }

        public void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; audioService keeps its reference until onDestroy clears it.
            serviceBound = false;
        }
    };

    /**
     * Connection for AudioCacheService: it stores the service and switches the service to this
     * activity's cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;

            // Selects the cache data file named after this activity, so cache state for these
            // tracks is kept in its own file.
            audioCacheService.switchCache("Radio194167_cache.dat");
        }

        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // The cache helper tied to the lost service is dropped along with it.
            cacheHelper = null;
        }
    };

    /**
     * Broadcast receiver for receiving messages from the PlaylistManager
     * service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Dispatches on the action name. LOADED and EXPANDED replace the list, NOT_LOADED
            // starts an expansion, SAVED is ignored, and ERROR stops the spinner for expansion
            // failures.
            String action = intent.getAction();

            if ("com.mivorio.dev628627.app696305.Radio194167.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Check whether the service is playing this playlist.
                boolean samePlaylist = true;
                // samePlaylist starts true and is cleared when there is no service or when the
                // service's list differs; a service holding no list keeps it true. The check is
                // made against the old list, before the field is replaced.
                if (audioService == null) {
                    samePlaylist = false;
                } else if (audioService.getPlaylist() != null) {
                    Playlist audioPlaylist = audioService.getPlaylist();
                    if (!audioPlaylist.isSameAs(playlist)) {
                        samePlaylist = false;
                    }
                }

                // repeatAll is fixed at false, so a freshly loaded list always starts with
                // RepeatMode.OFF.
                final boolean repeatAll = false;
                RepeatMode repeatMode = repeatAll
                        ? RepeatMode.ALL_TRACKS
                        : RepeatMode.OFF;
                // Read while the field still holds the old list, so the old list's shuffle order
                // carries over to the new one.
                PlaylistOrder playlistOrder = getPlaybackMode();

                // The manager publishes its result through this static holder rather than in the
                // intent; a null result leaves the current list in place.
                Playlist newPlaylist = Radio194167_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.order = playlistOrder;

                    // Sync new playlist with playing playlist to restore state.
                    syncWithPlaylist(playlist);
                    // Rebinds the adapter, restores the saved scroll index, and may start track 0
                    // on an initial load.
                    refreshPlaylistView();
                    // Writes the merged list back to Radio194167_playlist.json through the
                    // manager.
                    savePlaylist();

                    // Hand the new playlist to the service if it was playing this one.
                    if (samePlaylist) {
                        // audioService cannot be null here, because samePlaylist stays true only
                        // when a service exists.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // Ensure UI displays progress if audio is playing.
                    updateProgressDisplay();
                    // Same pause-blink restore as in onServiceConnected, for a list that arrives
                    // after binding.
                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            if (audioService.getPlaybackState() == PlaybackState.Paused) {
                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }

            } else if ("com.mivorio.dev628627.app696305.Radio194167.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Auto refresh playlist if not saved or invalid.
                expandPlaylist();

            } else if ("com.mivorio.dev628627.app696305.Radio194167.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Check whether the service is playing this playlist.
                boolean samePlaylist = true;
                // Same handling as PLAYLIST_LOADED, with two differences. There is no savePlaylist
                // call, because the expansion was requested with SAVE_AFTER_EXPANDING. The refresh
                // spinner is stopped afterwards whether or not a list arrived.
                if (audioService == null) {
                    samePlaylist = false;
                } else if (audioService.getPlaylist() != null) {
                    Playlist audioPlaylist = audioService.getPlaylist();
                    if (!audioPlaylist.isSameAs(playlist)) {
                        samePlaylist = false;
                    }
                }

                final boolean repeatAll = false;
                RepeatMode repeatMode = repeatAll
                        ? RepeatMode.ALL_TRACKS
                        : RepeatMode.OFF;
                PlaylistOrder playlistOrder = getPlaybackMode();

                Playlist newPlaylist = Radio194167_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.order = playlistOrder;

                    // Sync new playlist with playing playlist to restore state.
                    syncWithPlaylist(playlist);
                    refreshPlaylistView();

                    // Hand the new playlist to the service if it was playing this one.
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Runs even when no list was published, so a finished expansion always clears the
                // spinner.
                stopRefreshAction();

            } else if ("com.mivorio.dev628627.app696305.Radio194167.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev628627.app696305.Radio194167.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra holds the name of a PlaylistStatus constant; valueOf throws
                // IllegalArgumentException for any other name.
                String statusText = intent.getStringExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        // Only an expansion failure stops the spinner; other statuses leave the
                        // display as it is.
                        case ERROR_EXPANDING:
                            stopRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }


    /**
     * Broadcast receiver for receiving messages from the AudioCacheService.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }


    /**
     * Broadcast receiver for receiving messages from the AudioService service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Every broadcast is ignored unless the service is playing this activity's list, so
            // events for another list never touch these controls.
            if (isPlayingCurrentPlaylist()) {
                if ("com.mivorio.dev628627.app696305.broadcast.STATE_CHANGED".equals(action)) {
                    String stateText = intent.getStringExtra("com.mivorio.dev628627.app696305.extra.STATE");
                    PlaybackState playbackState;

                    intent.getIntExtra("com.mivorio.dev628627.app696305.extra.PLAYER_TYPE", 0);
                    // The state arrives as the name of a PlaybackState constant; a missing extra
                    // makes valueOf throw NullPointerException.
                    playbackState = PlaybackState.valueOf(stateText);
                    switch (playbackState) {
                        // Preparing: shows the title, shows pause, stops blinking with the time
                        // left visible, and resets progress to 0:00.
                        case Preparing: {
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayControls(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            break;
                        }
                        // Paused: shows play and blinks the time text.
                        case Paused: {
                            updatePlayControls(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;
                        }
                        // Playing: rereads the position, which also restarts the one-second
                        // updater, then shows pause and stops blinking.
                        case Playing: {
                            updateProgressDisplay();
                            updatePlayControls(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        }
                        // Stopped: onStop nulls seekBar, so the bar is looked up again before it
                        // is reset.
                        case Stopped: {
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            updatePlayControls(false);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            // The title is blanked unless it already shows the no_track text.
                            // Example: a statusText of "Song A" becomes "", while the no_track
                            // text is left as it is.
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    setTrackTitle("");
                                }
                            }
                            break;
                        }
                    }
                    // Redraw the track list to reflect the new state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    // A state change can change which row is drawn as playing, so the whole list
                    // is redrawn.
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else if ("com.mivorio.dev628627.app696305.broadcast.POSITION_CHANGED".equals(action)) {
                    // The position is written both as bar progress and as formatted time; with no
                    // seekBar (after onStop) only the time text changes. A missing extra counts as
                    // 0.
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.mivorio.dev628627.app696305.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        String time = TimeFormat.format(position);
                        setTimeText(time);

                    } else {
                        int position = intent.getIntExtra("com.mivorio.dev628627.app696305.extra.SEEK_POSITION", 0);
                        String time = TimeFormat.format(position);
                        setTimeText(time);
                    }

                } else if ("com.mivorio.dev628627.app696305.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // A null or empty title becomes the no_track text. A real title is blanked
                    // while the service is stopped, unless the no_track text is already showing,
                    // so a stopped display stays empty.
                    String title = intent
                            .getStringExtra("com.mivorio.dev628627.app696305.extra.NOW_PLAYING_TEXT");

                    if (title == null || title.length() == 0) {
                        title = getString(R.string.no_track);
                    } else {
                        if (audioService != null) {
                            if (audioService.getPlaybackState() == PlaybackState.Stopped) {
                                if (statusText != null) {
                                    if (!statusText.equals(getString(R.string.no_track))) {
                                        title = "";
                                    }
                                }
                            }
                        }
                    }
                    setTrackTitle(title);

                } else if ("com.mivorio.dev628627.app696305.broadcast.TRACK_CHANGED".equals(action)) {
                    // Nothing to do as yet.

                } else if ("com.mivorio.dev628627.app696305.broadcast.ERROR".equals(action)) {
                    // The error text takes the title slot; a null message leaves the title
                    // untouched.
                    String errorMessage = intent
                            .getStringExtra("com.mivorio.dev628627.app696305.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }


    /**
     * Broadcast receiver for receiving messages from the SetRingtoneService service.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Both ringtone results are matched and take no action.
            if ("com.mivorio.dev628627.app696305.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // ignore

            } else if ("com.mivorio.dev628627.app696305.SetRingtoneService.ERROR".equals(action)) {
                // ignore
            }
        }
    }


    /**
     * Self-rescheduling position poll. Each run writes the service position to the bar and the
     * time text, then posts itself again 1000 ms later only while the service reports playing. The
     * chain therefore ends by itself when playback stops, and updateProgressDisplay starts a new
     * one.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 means the service has no position, so the time reads 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        String time = TimeFormat.format(position);
                        setTimeText(time);

                    } else {
                        seekBar.setProgress(position);
                        String time = "0:00";
                        setTimeText(time);
                    }
                    if (audioService.isPlaying()) {
                        // Posted through the bar's handler; the branch below posts through the
                        // time view when there is no bar.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }

                } else {
                    // With no seek bar, only the time text is updated.
                    int position = audioService.getPosition();
                    String currentText = "0:00";
                    if (position != -1) {
                        currentText = TimeFormat.format(position);
                        setTimeText(currentText);

                    } else {
                        currentText = "0:00";
                        setTimeText(currentText);
                    }

                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Toggles the time text between visible and invisible on each tick. Callers that stop it set
     * the view visible again, because it may stop on an invisible frame.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Background pass that reconciles cached-item states with the playlist and playback. It
     * demotes completed items whose files are not kept, starts queued downloads when auto-download
     * is on, clears stale PLAYING or STREAMING marks and sets the current track's state. It
     * returns whether anything changed, so onPostExecute can redraw; the activity field must be
     * set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio194167 activity;

        @Override
        protected void onCancelled() {
            // ignore cancelation
        }

        @Override
        protected Object doInBackground(Object[] params) {
            boolean haveStateChange = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                // When this is false, every completed item is marked incomplete; when it is true,
                // only items whose cached file is missing are.
                final boolean deleteCachedFiles = CacheSettings.isCachingEnabled();
                final boolean queueCachedTracks = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // Compare playlists to be sure items for audio
                    // status match the playing track.
                    boolean isCurrentList = activity.playlist.isSameAs(activity.audioService
                            .getPlaylist());

                    // When the service plays a different list, AudioItem.empty() stands in, so no
                    // row matches as the current track.
                    AudioItem currentItem = isCurrentList ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int size = activity.playlist.size();
                    // Cancellation is polled once per item, and onStop cancels the task.
                    for (int i = 0; i < size; i++) {
                        // Bail out if we are being canceled.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentTrack = item.isSameTrack(currentItem);

                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

                                // Mark completed items as not complete when
                                // their cached file is not kept.
                                if (cacheItem.complete) {
                                    // Example: with caching on and the file present, the item
                                    // stays complete; with caching off or the file gone, it is
                                    // marked incomplete and a change is flagged.
                                    if (deleteCachedFiles && activity.isCachedFile(uri)) {
                                        // Keep cached items.
                                    } else {
                                        activity.audioCacheService.setItemComplete(uri, false);
                                        haveStateChange = true;
                                    }
                                }

                                CacheState state = cacheItem.state;
                                // Queued items are downloaded only when auto-download is on and
                                // the track is downloadable and not live. Both flags false matches
                                // the download-only context-menu entry.
                                if (queueCachedTracks &&
                                    state == CacheState.QUEUED) {
                                    // If configured, start downloading
                                    // any not cached queued items.
                                    if (item.isDownloadable() && !item.type.isLive()) {
                                        activity.audioCacheService.download(item.uri, false, false);
                                    }

                                } else if (state == CacheState.PLAYING || state == CacheState.STREAMING) {
                                    // Any PLAYING or STREAMING mark that is not on the service's
                                    // current track of this list is stale and is reset to STOPPED.
                                    if (!isCurrentList || !isCurrentTrack) {
                                        activity.audioCacheService.setItemStatus(uri,
                                                CacheState.STOPPED);
                                        haveStateChange = true;
                                    }
                                }
                            }

                            // The current track's state follows the service: playing gives
                            // STREAMING or PLAYING, paused gives PAUSED, and any other state
                            // leaves the mark unchanged. This runs whether or not the uri already
                            // had a cache entry.
                            if (isCurrentList && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(uri,
                                                CacheState.STREAMING);
                                        haveStateChange = true;

                                    } else {
                                        activity.audioCacheService.setItemStatus(uri,
                                                CacheState.PLAYING);
                                        haveStateChange = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(uri,
                                            CacheState.PAUSED);
                                    haveStateChange = true;
                                }
                            }
                        }
                    }

                } else {
                    // Just track cached file status as we don't know about
                    // an attached audio service or if the playing
                    // playlist is the same.
                    int size = activity.playlist.size();
                    // Same completion check as above, with no playback-state work.
                    for (int i = 0; i < size; i++) {
                        // Bail out if we are being canceled.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

                                // Mark completed items as not complete when
                                // their cached file is not kept.
                                if (cacheItem.complete) {
                                    if (deleteCachedFiles && activity.isCachedFile(uri)) {
                                        // Keep cached items.
                                    } else {
                                        activity.audioCacheService.setItemComplete(uri, false);
                                        haveStateChange = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.audioCacheService;
                }
            }
            // Boxed so it fits the untyped AsyncTask result.
            return new Boolean(haveStateChange);
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean haveStateChange = (Boolean) result;
            // The result of a cancelled task is dropped without a redraw.
            if (!isCancelled()) {
                // Redraw list to show completed status and remove
                // progress spinner, if needed.
                if (haveStateChange && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // The analytics title comes from the activity title string, and the type "Radio" matches
        // the category used by every logEvent call in this class.
        return getString(R.string.Radio194167_activity_title);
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
    public String[] getParentClassNamesArray() {
        // Parent class names come from the activity_000_classes array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentResolver.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handle Write Settings permission result.
        if (requestCode == 50) {
            // Request code 50 is the write-settings screen opened by
            // requestWriteSettingsPermission. If the permission is now held, the remembered group
            // and position resume through saveWithPermission; otherwise the pending pair is
            // cleared. A grant with nothing pending does nothing.
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    saveWithPermission(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // Handles the player buttons and the shuffle and repeat indicators by view id.
        if (v == null) {
            return;
        }

        int viewId = v.getId();
        if (viewId == R.id.play) {
            if (audioService != null) {
                // Play hands this list to the service and asks it to play the list's current
                // index, or 0 when there is no list, so the highlighted row is the one that
                // starts.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Intent serviceIntent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                serviceIntent.putExtra("com.mivorio.dev628627.app696305.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                serviceIntent.putExtra("com.mivorio.dev628627.app696305.extra.PLAYER_TYPE", 3);
                startService(serviceIntent);

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio",
                        "Play",
                        "Radio194167");
            }

        } else if (viewId == R.id.pause) {
            // Pause and stop are sent as started intents that carry the service's own action
            // names.
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());

                startService(intent);
            }

        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());

                startService(intent);
            }

        } else if (viewId == R.id.prev) {
            // When the service plays this list, previous and next go to the service; otherwise
            // only the highlighted row moves and no audio starts.
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass());

                startService(intent);

            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }

        } else if (viewId == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());

                startService(intent);

            } else {
                if (playlist != null) {
                    playlist.advance(AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // Toggles to SHUFFLE from SEQUENTIAL; any other order reported by getPlaybackMode goes
            // back to SEQUENTIAL.
            PlaylistOrder order = getPlaybackMode();
            if (order == PlaylistOrder.SEQUENTIAL) {
                setShuffleMode(PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }

        } else if (viewId == R.id.indicator_repeat) {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. With no list the mode reads as
            // OFF, so the first tap asks for ONE_TRACK.
            RepeatMode mode = playlist != null ? playlist.repeatMode : RepeatMode.OFF;
            switch (mode) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean selected = true;
        // The group id picks the action and the item id carries the playlist position, in the way
        // onCreateItemContextMenu adds them.
        int group = item.getGroupId();
        int position = item.getItemId();

        // An item id of -1 carries no position and goes straight to the superclass.
        if (position == -1) {
            // Context menu is closing.
            return super.onContextItemSelected(item);
        }

        switch (group) {
            // Sound groups 1 to 3: with the write-settings permission the save goes ahead;
            // otherwise the user is asked first and the pair is remembered for onActivityResult.
            case 1: {
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        saveWithPermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            }

            case 2: {
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        saveWithPermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            }

            case 3: {
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        saveWithPermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            }

            // Shares the track's now-playing text, or a listening_to line with the app name when
            // that text is empty. No activity starts when the item or the list is missing.
            case 4: {
                if (shareEnabled) {
                    Intent intent = null;
                    String nowPlayingText = "";
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            nowPlayingText = getNowPlayingText(audioItem);
                            if (nowPlayingText.length() == 0) {
                                nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, defaultColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }

            // Track info: stores the item and shows progress dialog 3, whose onPrepareDialog
            // starts the fetch.
            case 6: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.type.isLive();
                        trackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            }

            // Download with AUTOPLAY true; only downloadable, non-live tracks qualify. Without a
            // bound cache service, the request goes out as a started DOWNLOAD intent.
            case 11: {
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        if (track.isDownloadable() && !track.type.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(track.uri, false, true);

                            } else {
                                Intent intent = new Intent("com.mivorio.dev628627.app696305.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev628627.app696305.extra.FROM_URI", track.uri);
                                intent.putExtra("com.mivorio.dev628627.app696305.extra.AUTOPLAY", true);
                                startService(intent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio",
                                    "Play",
                                    "Radio194167");
                        }
                    }
                }
                break;
            }

            // Same as group 11, but with AUTOPLAY false and no analytics event.
            case 12: {
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        if (track.isDownloadable() && !track.type.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(track.uri, false, false);

                            } else {
                                Intent intent = new Intent("com.mivorio.dev628627.app696305.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev628627.app696305.extra.FROM_URI", track.uri);
                                intent.putExtra("com.mivorio.dev628627.app696305.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }
                break;
            }

            // Cancelling needs the bound cache service; without it nothing happens.
            case 13: {
                if (playlist != null) {
                    if (audioCacheService != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            audioCacheService.cancelDownload(track.uri);
                        }
                    }
                }
                break;
            }

            // Groups 14 and 15 both play the chosen position.
            case 14: {
                // Set autoplay to true and selectedIndex to the desired
                // position.
                playTrack(position);

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio",
                        "Play",
                        "Radio194167");
                break;
            }

            case 15: {
                // Set autoplay to true and selectedIndex to the desired
                // position.
                playTrack(position);

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio",
                        "Play",
                        "Radio194167");
                break;
            }

            // Pause needs the service on this list and a valid position. The position itself is
            // not sent, so the pause applies to whatever the service is playing.
            case 16: {
                if (audioService != null) {
                    boolean isSameList = false;
                    boolean isValidIndex = false;
                    if (playlist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        isSameList = playlist.isSameAs(servicePlaylist);
                        isValidIndex = playlist.isValidIndex(position);
                    }

                    if (isSameList && isValidIndex) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }

            // Stop, under the same conditions as pause.
            case 17: {
                if (audioService != null) {
                    boolean isSameList = false;
                    boolean isValidIndex = false;
                    if (playlist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        isSameList = playlist.isSameAs(servicePlaylist);
                        isValidIndex = playlist.isValidIndex(position);
                    }

                    if (isSameList && isValidIndex) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }

            // Reset: on this list, the service position is reset and the track's cache progress is
            // set to 0. On another list, only the cache progress is reset, which needs the cache
            // service. The list is redrawn only if something changed.
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean isValidIndex = false;
                    boolean isSameList = false;
                    if (playlist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        isSameList = playlist.isSameAs(servicePlaylist);
                        isValidIndex = playlist.isValidIndex(position);
                    }

                    boolean invalidate = false;
                    if (isSameList && isValidIndex) {
                        // Stop player and set cache progress.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPosition();
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(position), 0);
                        }
                        invalidate = true;

                    } else {
                        // Set cache progress to zero.
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(position), 0);
                            invalidate = true;
                        }
                    }

                    if (invalidate) {
                        // Tell playlist view to refresh.
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            // Deletes the cached copy, either directly or through a started DELETE intent.
            case 19: {
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        // Unmark the CacheItem as complete and delete
                        // the cached media file.
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(track.uri);

                        } else {
                            Intent intent = new Intent("com.mivorio.dev628627.app696305.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev628627.app696305.extra.FROM_URI", track.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }

            default:
                selected = false;
                break;
        }

        // Unhandled groups go to the superclass, and handled ones return true.
        return selected || super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters here. The controls are inflated before the buttons are looked up, and the
        // playlist path is chosen only after the saved state is read, because restored track-info
        // state changes the max age passed to loadPlaylist.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Radio194167_activity_title);

        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            // Inflates the radio control bar into the stub. setInflatedId(-1) passes View.NO_ID,
            // so the inflated root keeps the id it has in its own layout.
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(-1);
            View inflated = viewStub.inflate();
            if (inflated == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // The buttons are found only after the stub inflates, because they live in radio_controls.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // Lookup the recycler view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The layout size does not change with the content.
        recyclerView.setHasFixedSize(true);
        // Select how to arrange items on the screen
        layoutManager = new LinearLayoutManager(this);

        // Now bind the layout to the recycler view.
        recyclerView.setLayoutManager(layoutManager);

        // Initialize with default color.
        if (defaultColor == -1) {
            defaultColor = AppInfo.getDefaultColor(this);
        }

        // Restore Track Info state
        boolean gettingTrackInfo = false;
        // Restores track info and status after a recreation.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // Info counts as in progress when a fetch item was saved or the dialog was showing.
            gettingTrackInfo = (trackInfoItem != null ? true : showingTrackInfo);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState
                    .getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Puts the saved status back into the title view straight away.
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Initialize playlist if needed.
        needsPlaylistSync = false;

        // When the manager is idle, this code chooses how to get the list; when the manager is
        // busy, its broadcast delivers the list later.
        if (!Radio194167_PlaylistManager.isLoadingOrExpanding(this)) {
            // Determine playlist type and expandability.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio194167_track_types,
                    R.array.Radio194167_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Expandable lists are loaded from the saved JSON through the manager. The
                // MAX_AGE_MILLISECS extra is 86400000 ms (24 hours), or 0 while track info is
                // showing or being fetched. The reply arrives as PLAYLIST_LOADED or
                // PLAYLIST_NOT_LOADED.
                loadPlaylist(showingTrackInfo || gettingTrackInfo ? 0L : 86400000L);
            } else {
                // Fixed lists are built here from the resource arrays, with the current order and
                // repeat off, and shown at once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio194167/radio_playlist_696305_628627_194167";
                builder = builder.withResources(this,
                        R.array.Radio194167_track_files,
                        R.array.Radio194167_track_titles,
                        R.array.Radio194167_track_descriptions,
                        R.array.Radio194167_track_types);
                builder.source = PlaylistSource.AUTOMATIC;
                builder.order = getPlaybackMode();
                builder.repeatMode = RepeatMode.OFF;
                builder.className = getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }

        } else {
            // On a fresh start the expandable flag is computed; after a recreation the saved flag
            // stays.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio194167_track_types,
                        R.array.Radio194167_track_files);
                needRefreshAction = playlistExpandable;
            }
            // A running expansion shows the spinner, deferred until the menu exists.
            if (Radio194167_PlaylistManager.isExpanding(this)) {
                startRefreshAction();
            }
        }

        // Set the stream to the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.showBanner(this, layout);

        // Remember the current display rotation.
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Apply track list colors to layout.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        // Managed dialogs: 2 shows the collected track info and is filled in onPrepareDialog; 3 is
        // the progress dialog shown while the info is fetched.
        switch (id) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);

                // Kept so that onPrepareDialog can fill it and onSaveInstanceState can read its
                // scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                dialog = builder.setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface,
                                                int i) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            }

            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the wait cancels the task, forgets the item and removes the
                        // managed dialog, so a later showDialog(3) builds it afresh.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }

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
        // When visible, the share item is pinned as an action with the share icon; otherwise it is
        // removed.
        if (shareVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                // Now set the share icon.
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only for expandable lists; a spinner requested earlier starts
        // now that the item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancel any Track Info tasks.
        if (trackInfoTask != null) {
            // Cancels any fetch still running and drops the references this instance holds.
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        // Now release references.
        trackInfoItem = null;
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean selected = true;
        int i = item.getItemId();
        // Share builds its text from the service's current track when there is one. It uses the
        // listening_to line unless the title is empty or is the no_track text, and adds the item's
        // URI when the URI is shareable. Example: the title "Morning Show" with a shareable URI
        // gives the listening_to line, a space, then the URI.
        if (i == R.id.share) {
            String playingText = "";
            if (audioService != null && audioService.hasCurrentTrack()) {
                String nowPlaying = audioService.getNowPlayingText();
                if (nowPlaying != null && nowPlaying.length() > 0) {
                    if (!nowPlaying.equals(getString(R.string.no_track))) {
                        playingText = getString(R.string.listening_to, nowPlaying);
                    }
                }

                AudioItem item2 = audioService.getCurrentItem();
                if (item2 != null) {
                    if (item2.hasShareableUri()) {
                        // Append URI to Now Playing text.
                        if (playingText.length() > 0) {
                            playingText += " ";
                        }
                        playingText += item2.uri;
                    }
                }
            } else {
                // Without a current service track, the list's current item is described instead.
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    playingText = getNowPlayingText(audioItem);
                }
            }

            // When there is nothing to describe, the text falls back to a listening_to line with
            // the app name.
            if (playingText.length() == 0) {
                playingText = getString(R.string.listening_to, AppInfo.getAppName(this, defaultColor));
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, playingText);
            startActivity(intent);

        } else if (i == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());

                startService(intent);
            }
        } else if (i == R.id.refresh) {
            // Save current playlist UI state.
            savePreferences();

            // Ensure progress indicator is shown and start service to expand
            // playlist.
            expandPlaylist();

            getEventName();
            getActivityTitleForAnalytics();
            // Refresh saves the scroll index first and then expands the list, which also starts
            // the spinner; the event and the screen view are logged afterwards.
            Analytics.logEvent("Radio",
                    "Refresh",
                    "Radio194167");

            Analytics.logScreenView("Radio",
                    "Refresh",
                    null);

        } else if (i == R.id.shuffle_mode_on) {
            // The shuffle and repeat items return false so the superclass also sees them; the
            // repeat items are ignored when there is no list.
            setShuffleMode(PlaylistOrder.SHUFFLE, null);
            selected = false;

        } else if (i == R.id.shuffle_mode_off) {
            setShuffleMode(PlaylistOrder.SEQUENTIAL, null);
            selected = false;

        } else if (i == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(RepeatMode.OFF, null);
            } else {
                selected = false;
            }

        } else if (i == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(RepeatMode.ONE_TRACK, null);
            } else {
                selected = false;
            }

        } else if (i == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
            } else {
                selected = false;
            }

        } else if (i == R.id.goto_current_track) {
            // Scrolls the current track to the top of the list, or shows a toast saying there is
            // none.
            if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex())) {
                layoutManager.scrollToPositionWithOffset(playlist.getCurrentIndex(), 0);
            } else {
                Toast.makeText(this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
            }

        } else {
            selected = false;
        }

        return selected || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saves the scroll index, playback state and current track each time the activity leaves
        // the foreground.
        savePreferences();

        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Dialog 2 is filled from the stored texts each time it is shown; dialog 3 starts the
        // fetch for trackInfoItem.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    // A missing title falls back to the track_has_no_title text.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        title.setText(trackInfoTitle);
                    } else {
                        title.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Each info row has a heading, a separator line and a text. All three are shown
                // for a non-empty value and hidden otherwise.
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View sep = trackInfoView.findViewById(R.id.artist_line);
                TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (sep != null) {
                        sep.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (sep != null) {
                        sep.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                sep = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (sep != null) {
                        sep.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (sep != null) {
                        sep.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                sep = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (sep != null) {
                        sep.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (sep != null) {
                        sep.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                sep = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (sep != null) {
                        sep.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (sep != null) {
                        sep.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                sep = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (sep != null) {
                        sep.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Scrolling waits for layout, because the new text has no height until
                            // then.
                            scrollView.post(new Runnable() {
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
                    if (sep != null) {
                        sep.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }

        } else if (id == 3) {
            // Captured in a final local so the callbacks below can use it after the field is
            // cleared.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                // Live items fetch stream metadata remotely, unless their URI matches the last
                // failing one; in that case the info appears without metadata.
                if (item.type.isLive()) {
                    if (isNewBadHtml(item.uri)) {
                        trackInfoItem = item;
                        TrackInfoCallback taskCallback = new TrackInfoCallback() {
                            @Override
                            public void onCompletion(AudioItem readItem, ShoutcastInfo shoutcastInfo) {
                                // On success, showTrackInfo hides dialog 3 and shows dialog 2.
                                showTrackInfo(item, shoutcastInfo);
                            }

                            @Override
                            public void onError(int error) {
                                // An error clears the task and the item, removes the progress
                                // dialog, and is reported through a toast and an analytics screen
                                // view.
                                trackInfoTask = null;
                                trackInfoItem = null;
                                removeDialog(3);
                                // The live-stream path also forwards the error, with the URI, to
                                // Radio194167ShowTrackInfoCallback.
                                new Radio194167ShowTrackInfoCallback(Radio194167.this, item).onError(item.uri, error);

                                switch (error) {
                                    case PlayInfoTask.ERROR_INVALID_URI:
                                        showToast(getString(R.string.error_invalid_uri));
                                        Analytics.logScreenView(getActivityTypeForAnalytics(),
                                                "Show Track Info",
                                                "Error (Invalid URL)");
                                        break;

                                    case PlayInfoTask.ERROR_NO_DATA:
                                        showToast(getString(R.string.error_unable_to_load_shoutcast_data));
                                        Analytics.logScreenView(getActivityTypeForAnalytics(),
                                                "Show Track Info",
                                                "Error (Bad metadata)");
                                        break;

                                    case PlayInfoTask.ERROR_HOST_NOT_FOUND:
                                    // Host-not-found and I/O errors share one message.
                                    case PlayInfoTask.ERROR_IO_EXCEPTION:
                                        showToast(getString(R.string.error_host_not_found));
                                        Analytics.logScreenView(getActivityTypeForAnalytics(),
                                                "Show Track Info",
                                                "Error (Host not found)");
                                        break;

                                    case PlayInfoTask.ERROR_UNKNOWN:
                                    default:
                                        showToast(getString(R.string.error_loading_track_info));
                                        Analytics.logScreenView(getActivityTypeForAnalytics(),
                                                "Show Track Info",
                                                "Error (Unknown)");
                                        break;
                                }
                            }
                        };
                        // The task is stored so that cancelling the dialog or onDestroy can stop
                        // it.
                        RemoteTrackInfoTask infoTask = new RemoteTrackInfoTask(taskCallback);
                        trackInfoTask = infoTask;
                        infoTask.execute(new String[]{item.uri});
                    } else {
                        // The 7.html link failed before, so show the track
                        // info without stream metadata.
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }

                } else {
                    trackInfoItem = item;
                    TrackInfoCallback taskCallback = new TrackInfoCallback() {
                        @Override
                        public void onCompletion(AudioItem readItem, ShoutcastInfo shoutcastInfo) {
                            showTrackInfo(item, shoutcastInfo);
                        }

                        @Override
                        public void onError(int error) {
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);

                            switch (error) {
                                case PlayInfoTask.ERROR_INVALID_URI:
                                    showToast(getString(R.string.error_invalid_uri));
                                    Analytics.logScreenView(getActivityTypeForAnalytics(),
                                            "Show Track Info",
                                            "Error (Invalid URL)");
                                    break;

                                case PlayInfoTask.ERROR_NO_DATA:
                                    showToast(getString(R.string.error_unable_to_load_shoutcast_data));
                                    Analytics.logScreenView(getActivityTypeForAnalytics(),
                                            "Show Track Info",
                                            "Error (Bad metadata)");
                                    break;

                                case PlayInfoTask.ERROR_HOST_NOT_FOUND:
                                case PlayInfoTask.ERROR_IO_EXCEPTION:
                                    showToast(getString(R.string.error_host_not_found));
                                    Analytics.logScreenView(getActivityTypeForAnalytics(),
                                            "Show Track Info",
                                            "Error (Host not found)");
                                    break;

                                case PlayInfoTask.ERROR_UNKNOWN:
                                default:
                                    showToast(getString(R.string.error_loading_track_info));
                                    Analytics.logScreenView(getActivityTypeForAnalytics(),
                                            "Show Track Info",
                                            "Error (Unknown)");
                                    break;
                            }
                        }
                    };

                    // Start Track Info tasks.
                    if (item.isAsset()) {
                        // Assets are read by AssetInfoTask through a file descriptor; other
                        // non-live items use StreamTrackInfoTask.
                        AssetInfoTask assetTask = new AssetInfoTask(new Radio194167ShowTrackInfoListener(this, item));
                        trackInfoTask = assetTask;
                        try {
                            String filename = item.uri;
                            // The URI is taken relative to the playlist's asset folder when a
                            // folder is set. Example: folder "radio" and URI "intro.mp3" open
                            // "radio/intro.mp3".
                            if (playlist != null && playlist.folder != null &&
                                    !"".equals(playlist.folder)) {
                                filename = playlist.folder + '/' + filename;
                            }
                            assetTask.execute(getAssets().openFd(filename));

                        } catch (IOException e) {
                            // When the asset cannot be opened, the info dialog shows an error
                            // title instead. The dialog swap is posted so it runs after this
                            // preparation finishes.
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        String track = item.title;
                                        String info = getString(R.string.error_could_not_get_track_info, track);
                                        trackInfoTitle = info;
                                        trackInfoShoutcast = "";

                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoDescription = "";
                                        trackInfoScrollY = 0;

                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }

                    } else {
                        StreamTrackInfoTask streamTask = new StreamTrackInfoTask(taskCallback);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    }
                }

            } else {
                // With no item, the no-track error is shown in dialog 2 and logged.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                            trackInfoTitle = getString(R.string.error_no_track_selected);
                            trackInfoShoutcast = "";

                            trackInfoArtist = "";
                            trackInfoAlbum = "";
                            trackInfoYear = "";
                            trackInfoDescription = "";
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                        }
                    });
                }
                Analytics.logScreenView("Radio",
                        "Show Track Info",
                        "Error (AudioItem null)");
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Callback for handling permission request responses.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the sound groups passed from saveWithPermission. A grant maps
        // them to RingtoneManager types 1, 2 and 4 (TYPE_RINGTONE, TYPE_NOTIFICATION, TYPE_ALARM)
        // for the remembered position, and a refusal does nothing.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingTrackIndex, 1);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingTrackIndex, 2);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingTrackIndex, 4);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Reset pending variables.
        pendingPermissionType = -1;
        // The pending values are cleared after every result, including codes passed on to the
        // superclass.
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable lists are revisited on restart. An EXPANDED status expands the list
        // again, a SAVED one reloads it with the 24-hour max age, and the ad is refreshed.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Radio194167_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                // Ensure progress indicator is shown and start service to expand playlist.
                expandPlaylist();

            } else if (status == PlaylistStatus.SAVED) {
                // Reload the saved playlist.
                loadPlaylist(86400000L);
            }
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Note that the activity is being recreated, not truly destroyed.
        retainingInstance = true;
        // The flag marks a configuration-change restart; onPause clears it again.
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save Track Info state
        if (trackInfoItem != null) {
            // trackInfoItem is stored only when it is set, so a restore without the key reads
            // null.
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the live dialog view just before saving.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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

    @Override
    protected void onStart() {
        super.onStart();

        // Get mode preference.
        playerMode = PodcastPreferences.getPlayMode(this);

        // Binds only once: bindRequested blocks a second bindService before the connection
        // arrives. BIND_AUTO_CREATE creates the service if it is not running.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev628627.app696305.audio.action.START",
                    null,
                    Radio194167.this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev628627.app696305.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null. onStop unregisters it and nulls
        // the field, so registration in start and removal in stop stay paired.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev628627.app696305.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev628627.app696305.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev628627.app696305.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev628627.app696305.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev628627.app696305.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Initialize "Ringtone Set" Receiver.
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev628627.app696305.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev628627.app696305.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Listen for PlaylistManager broadcast messages.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev628627.app696305.Radio194167.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev628627.app696305.Radio194167.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev628627.app696305.Radio194167.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev628627.app696305.Radio194167.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev628627.app696305.Radio194167.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Brings the controls up to date for a service that was already bound.
        updateProgressDisplay();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Expandable lists are saved on stop, unless the manager is already saving or expanding.
        if (playlistExpandable && !Radio194167_PlaylistManager.isSavingOrExpanding(this)) {
            // Save the expandable playlist.
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            // Stops the cache sync pass before the services it reads are released.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || bindRequested) {
            // Unbinding also covers a bind that has not connected yet.
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (blinker != null && currentTimeView != null) {
            // The blink stops with the time text left visible.
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }

        // Unregister AudioService Receiver.
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Unregister "Ringtone Set" Receiver.
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        // Now unregister PlaylistManager Receiver.
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are dropped so the next update looks them up again; updateProgressDisplay
        // treats a null trackTitleView as its cue to fill the title again.
        trackTitleView = null;
        seekBar = null;

        // Clears any spinner, so a restart does not show a stale one.
        stopRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // Color the music controls like the tool bar.
        if (color != -1) {
            toolbarColor = color;

            LinearLayout toolbar = (LinearLayout) findViewById(R.id.music_controls);
            if (toolbar != null) {
                toolbar.setBackgroundColor(toolbarColor);
            }
        }

        // The text colour is applied even when no swatch colour came (color -1); a textColor of -1
        // falls back to the theme.
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, which name no row, are ignored.
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio",
                    "Play",
                    "Radio194167");
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Entries are added with the action as the group id and the position as the item id, as
        // onContextItemSelected reads them. The ringtone entry also needs telephony.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                // The info entry appears only when the item exists.
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0,
                        R.string.audio_context_menu_track_info);

            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled) {
                if (hasTelephony()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Picks the text colour (the given one, or the tool bar theme's foreground), derives an accent
     * from the theme, and tints the play, pause and stop icons as well as the title and time text.
     */
    private void applyThemeColors(int textColor) {
        // Use the given text color, or the tool bar theme's primary color.
        if (textColor == -1) {
            int themeResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                themeColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        } else {
            themeColor = textColor;
        }

        // The accent defaults to the text colour when the theme attribute is missing.
        themeAccentColor = themeColor;

        int themeResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            themeAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResId), themeColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }

        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Asks the manager to rebuild the list from the resource arrays. A list with path, source,
     * order, repeat and class name is published as the current list, the array ids travel in the
     * intent, SAVE_AFTER_EXPANDING makes the manager save when it is done, and the spinner starts.
     * The result comes back as PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        String service = "com.mivorio.dev628627.app696305.Radio194167.PlaylistManager";
        Intent intent = new Intent(service + ".action.EXPAND",
                null,
                getApplicationContext(),
                Radio194167_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio194167/radio_playlist_696305_628627_194167";

        expander.source = PlaylistSource.AUTOMATIC;
        expander.order = getPlaybackMode();
        expander.repeatMode = RepeatMode.OFF;
        expander.className = getClass().getName();

        Radio194167_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.FILES_RES_ID", R.array.Radio194167_track_files);
        intent.putExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio194167_track_titles);
        intent.putExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio194167_track_descriptions);
        intent.putExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio194167_track_types);
        intent.putExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.FILENAME", "Radio194167_playlist.json");
        intent.putExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAction();
    }

    /**
     * Always returns "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * The order of the list shown, else of the service's list, else SEQUENTIAL.
     */
    private PlaylistOrder getPlaybackMode() {
        PlaylistOrder order = null;
        if (order == null) {
            if (playlist != null) {
                order = playlist.order;
            } else if (audioService != null) {
                order = audioService.getPlaylistOrder();
            } else {
                order = PlaylistOrder.SEQUENTIAL;
            }
        }
        return order;
    }

    /**
     * Builds the share text from the title, then artist, album and year in parentheses joined by
     * commas, then the URI when it is shareable. Example: title "Song", artist "Band", no album
     * and year "1999" give "Song (Band, 1999)", wrapped in listening_to. An empty title falls back
     * to the URI, and an item with neither gives "".
     */
    private String getNowPlayingText(AudioItem audioItem) {
        String nowPlayingText = "";
        if (audioItem != null) {
            String nowPlaying = audioItem.title;
            if (nowPlaying != null && nowPlaying.length() > 0) {
                nowPlayingText = nowPlaying;

                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlayingText += " (";
                    if (hasArtist) {
                        nowPlayingText += artist;
                        if (hasAlbum) {
                            nowPlayingText += ", " + album;
                        }
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (hasAlbum) {
                        nowPlayingText += album;
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlayingText += year;
                    }
                    nowPlayingText += ")";
                }

                if (audioItem.hasShareableUri()) {
                    // Append URI to Now Playing text.
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += audioItem.uri;
                }
            } else {
                if (audioItem.uri != null && audioItem.uri.length() > 0) {
                    nowPlayingText = audioItem.uri;
                }
            }
        }
        // A non-empty result is passed through the listening_to format; an empty one stays empty.
        return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";
    }

    /**
     * Gate for most UI updates: true only when a service is bound, a list exists and the service's
     * list is the same as this one.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null &&
                playlist != null &&
                playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * True when a cache service is bound and a file exists at its path for this uri.
     */
    private boolean isCachedFile(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getItemPath(uri)).exists();
    }

    /**
     * Asks the manager to load the saved JSON if it is younger than staleMillis; the manager
     * answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long staleMillis) {
        String service = "com.mivorio.dev628627.app696305.Radio194167.PlaylistManager";
        Intent intent = new Intent(service + ".action.LOAD",
                null,
                this,
                Radio194167_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.FILENAME", "Radio194167_playlist.json");
        intent.putExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.MAX_AGE_MILLISECS", staleMillis);
        startService(intent);
    }

    /**
     * False for null, so a live item with no URI never starts a remote fetch.
     */
    private boolean isNewBadHtml(String url) {
        return (url != null && !url.equals(lastBadHtml));
    }

    /**
     * Marks the index as current even without a service. Then, when the adapter has an item at
     * that index and a service is bound, it hands over this list with autoplay off and starts play
     * at that index.
     */
    private void playTrack(int index) {
        // The "currentIndex" is what should be shown as selected
        // even if the audio service is playing a different index.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioItem audioItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(index);
        }

        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                // Start service to handle play path.
                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev628627.app696305.extra.TRACK_INDEX", index);
                startService(intent);

                // Look the title view up again on the next update.
                trackTitleView = null;

                // If the service is not bound yet, binding reuses the play intent and
                // onServiceConnected refreshes the display once connected; otherwise the display
                // is refreshed now.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateProgressDisplay();
                }
            }
        }
    }

    /**
     * Remembers the pair, then asks through a confirm dialog. OK opens the system write-settings
     * page for this package with request code 50, which onActivityResult handles; Cancel or
     * dismissing the dialog clears the pair.
     */
    private void requestWriteSettingsPermission(int type, int selectedIndex) {
        // Save type and index for the case permission is granted.
        pendingPermissionType = type;
        pendingTrackIndex = selectedIndex;

        // Show save dialog box and then handle permission request.
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Launch permission request dialog for Write Settings.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev628627.app696305"));
                                startActivityForResult(intent, 50);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its list, then restores the saved
     * scroll index.
     */
    void refreshPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_radio194167);
                recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Restore scroll position.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int gotoIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(gotoIndex);
                }
            }

            // On the initial load, start playing the first track if needed.
            if (needsPlaylistSync && playlist != null && audioService != null) {
                // Example: a stopped service, or one paused on another list, starts track 0; a
                // service paused on this list is left alone. The flag clears in every case.
                boolean allowCmds = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !allowCmds)) {
                    playTrack(0);
                }
                needsPlaylistSync = false;
            }
        }
    }

    /**
     * Stores the first fully visible row (0 when there is none), plus the list's playback state
     * and current index. commit writes synchronously.
     */
    private void savePreferences() {
        if (layoutManager != null) {
            int completeIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (completeIndex == RecyclerView.NO_POSITION) {
                completeIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", completeIndex);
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
     * Before Android M there is no write-settings permission to ask for, so the permission counts
     * as granted.
     */
    private boolean canWriteSettings() {
        boolean granted = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            granted = Settings.System.canWrite(this);
        }
        return granted;
    }

    /**
     * A missing telephony manager counts as telephony present; only PHONE_TYPE_NONE reports that
     * there is none.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Publishes the list as the manager's current list, then asks the manager to write
     * Radio194167_playlist.json.
     */
    private void savePlaylist() {
        String service = "com.mivorio.dev628627.app696305.Radio194167.PlaylistManager";
        Intent intent = new Intent(service + ".action.SAVE",
                null,
                this,
                Radio194167_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.FILENAME", "Radio194167_playlist.json");
        Radio194167_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Needs WRITE_EXTERNAL_STORAGE. Without it, a rationale dialog or the system request follows,
     * using the group as the request code. With it, the group maps to a RingtoneManager type and
     * the pending pair is cleared.
     */
    private void saveWithPermission(int type, int selectedIndex) {
        // Save type and index for the case permission request is required.
        pendingPermissionType = type;
        pendingTrackIndex = selectedIndex;

        // Ensure permission is granted and then set the audio file as a ringtone, notification
        // sound, or alarm sound.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Explain the requested permission.
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    // pendingPermissionType is read when OK is pressed, so it must
                                    // still hold the group at that point.
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Request permission to save the file and set as audio source.
                                        ActivityCompat.requestPermissions(Radio194167.this,
                                                new String[]{
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                // Just request permission to save the file and set as audio source.
                ActivityCompat.requestPermissions(this,
                        new String[]{
                                Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            int soundType;
            switch (type) {
                case 2:
                    soundType = RingtoneManager.TYPE_NOTIFICATION;
                    setItemAsSound(selectedIndex, soundType);
                    break;

                case 3:
                    soundType = RingtoneManager.TYPE_ALARM;
                    setItemAsSound(selectedIndex, soundType);
                    break;

                case 1:
                    soundType = RingtoneManager.TYPE_RINGTONE;
                    setItemAsSound(selectedIndex, soundType);
                    break;

                // Group 0, or any unknown group, sets nothing.
                case 0:
                default:
                    break;
            }

            // Reset pending variables.
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Checks that external storage is mounted, the index is valid, the item is not live, and
     * telephony exists when the type is ringtone. Only then does SetRingtoneService get the item,
     * the list folder and the sound type.
     */
    private void setItemAsSound(int index, int soundType) {
        // The external storage must be mounted to save the sound file.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                }

                if (audioItem != null) {
                    if (audioItem.type.isLive()) {
                        // Not available for streams
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();

                    } else if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        // Not available if device does not have telephony.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();

                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev628627.app696305.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev628627.app696305.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev628627.app696305.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // Not possible unless there is an external storage volume mounted.
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types have names; anything else throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        String name;
        switch (soundType) {
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return name;
    }

    /**
     * Applies the mode to the service and the list, then stores it under REPEAT_MODE in the shared
     * AudioActivity preferences. With no list, the mode still reaches the service and the
     * preferences.
     */
    private void setRepeatMode(RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // Save the playback mode to shared preferences.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev628627.app696305.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null) {
                e.putString("REPEAT_MODE", mode.name());
                e.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Sets the order on both the shown list and the service's list, then stores it under
     * PLAYLIST_MODE in the same preferences.
     */
    private void setShuffleMode(PlaylistOrder order, String toastText) {
        if (playlist != null) {
            playlist.order = order;
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.order = order;
        }

        // Save the playback mode to shared preferences.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev628627.app696305.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null) {
                e.putString("PLAYLIST_MODE", order.name());
                e.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Looks the time view up lazily, so a call made when the view cannot be found does nothing.
     */
    private void setTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * statusText is recorded first, so it is saved even when the view is missing.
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
     * OK and Cancel share one listener, which tells them apart by its which argument; dismissing
     * the dialog in any other way goes to cancelListener.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog dialog =
                new AlertDialog.Builder(this)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, listener)
                        .setNegativeButton(android.R.string.cancel, listener)
                        .setOnCancelListener(cancelListener)
                        .create();
        dialog.show();
    }

    /**
     * Null and empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Called from task callbacks. It drops the task and the item at once, then, on the handler's
     * thread, removes the progress dialog, fills the info texts and shows dialog 2.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        // The task is done, so drop it and its item.
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    // The empty ShoutcastInfo is compared by identity; either it or null means
                    // there is no stream metadata.
                    if (shoutcastInfo == null || shoutcastInfo == ShoutcastInfo.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String eol = System.getProperty("line.separator");

                        if (shoutcastInfo.getSongTitle().length() > 0) {
                            // The stream's song title goes under the item title, after a blank
                            // line.
                            trackInfoTitle = item.title + eol + eol + shoutcastInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // The metadata block lists the online status, current and unique
                        // listeners, peak listeners, maximum listeners and bitrate, one per line.
                        trackInfoShoutcast = (shoutcastInfo.online != 0 ?
                                getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline)) + eol +
                                getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + eol +
                                getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + eol +
                                getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + eol +
                                getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    // Log analytics if bad 7.html support.
                    if (isNewBadHtml(item.uri)) {
                        // The label records whether the URI differs from the last failing one.
                        Analytics.logScreenView("Radio",
                                "Show Track Info",
                                "Valid 7.html");
                    } else {
                        Analytics.logScreenView("Radio",
                                "Show Track Info",
                                "Invalid 7.html");
                    }
                }
            });
        }
    }

    /**
     * Shows the spinner when the refresh item exists; otherwise it records the request for
     * onCreateOptionsMenu.
     */
    private void startRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Restores the normal refresh icon and drops any deferred request.
     */
    void stopRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Carries the service's position and state into a newly loaded list and hands the list to the
     * service. If the service already holds an equal list, only the state is copied. A service
     * list that is not the same list stops the sync without a handover. Otherwise the current
     * index comes from the service list when its entry matches the service's current item, or else
     * from looking up that item, then its URI, in the new list.
     */
    private void syncWithPlaylist(Playlist oldPlaylist) {
        if (audioService != null && oldPlaylist != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                // Prepare playlist for sync operation.
                Playlist.prepare();

                if (!audioPlaylist.isEqualTo((Object) playlist)) {
                    // If audioPlaylist is not the same as the oldPlaylist just exit.
                    if (!audioPlaylist.isSameAs(oldPlaylist)) {
                        return;
                    }

                    // Find the service's current track in the new playlist.
                    boolean found = false;
                    int oldCurrentIndex = audioPlaylist.getCurrentIndex();
                    if (oldCurrentIndex != -1) {
                        AudioItem oldItem = audioPlaylist.getItem(oldCurrentIndex);
                        // Example: if index 2 of the service list holds the service's current
                        // item, index 2 is set here; if the service index is -1 and the item is
                        // found at 5 in the new list, 5 is set.
                        found = AudioItem.areSame(oldItem, audioService.getCurrentItem());
                    }

                    if (!found) {
                        // Search the new playlist for the remote audio service's current item.
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            oldCurrentIndex = oldPlaylist.indexOf(currentItem);
                            if (oldCurrentIndex == -1) {
                                oldCurrentIndex = oldPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            oldCurrentIndex = -1;
                        }
                    }

                    // Set index only if it is a valid index.
                    if (oldPlaylist.isValidIndex(oldCurrentIndex)) {
                        // An index of -1, or one out of range, leaves the new list's index as it
                        // was.
                        oldPlaylist.setCurrentIndex(oldCurrentIndex);
                    }
                }

                // Set playback state to match that of the current audio service.
                oldPlaylist.playbackState = audioService.getPlaybackState();
            }

            // Also reached when the service holds no list; the service then gets this list without
            // any state being copied.
            audioService.setPlaylist(oldPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Play and pause are shown as alternatives, and pause appears only while the service is
     * playing this list.
     */
    private void updatePlayControls(boolean isPlaying) {
        isPlaying = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Refreshes the time, the buttons and, after a view reset, the title, and starts the
     * one-second updater when playing. Nothing changes unless the service plays this list.
     */
    void updateProgressDisplay() {
        if (audioService != null) {
            if (isPlayingCurrentPlaylist()) {
                if (audioService.hasCurrentTrack()) {
                    // A null title view means onStop or playTrack reset the views, so the title is
                    // fetched again.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    final int position = audioService.getPosition();
                    if (position != -1) {
                        String time = TimeFormat.format(position);
                        setTimeText(time);

                    } else {
                        String time = "0:00";
                        setTimeText(time);
                    }

                    if (audioService.isPlaying()) {
                        if (currentTimeView != null) {
                            // Starts a new progressUpdater chain one second from now.
                            currentTimeView.postDelayed(progressUpdater, 1000);
                        }
                    }
                } else {
                    String time = "0:00";
                    setTimeText(time);
                }

                updatePlayControls(audioService.isPlaying());
            }
        }
    }
}
