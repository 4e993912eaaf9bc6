/*
 * Shows a radio playlist in a RecyclerView with play, pause and stop controls, and drives a bound
 * AudioService through startService intents that carry track indexes and player-type extras.
 * Radio194180_PlaylistManager loads, expands and saves the playlist in the background and reports
 * back by broadcast; PlaylistManagerReceiver then replaces the playlist field and hands the new
 * list to the audio service. Playback state, position and now-playing text also arrive by
 * broadcast, through AudioServiceReceiver, which updates the buttons, the time text, the blink
 * timer and the list rows. Each row's context menu leads to track info (a progress dialog that
 * starts an async lookup), to setting the track as a phone sound (write-settings check, then
 * storage permission, then SetRingtoneService), or to sharing. onStart binds the service and
 * registers the receivers, and onStop saves the playlist, unbinds and unregisters, so the two
 * calls must stay paired.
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

import java.io.File;
import java.io.IOException;

/**
 * One instance is the click listener for the transport buttons and also the adapter's track-click
 * and context-menu listener, so row taps and long presses come back to onItemClick and
 * onCreateItemContextMenu here.
 */
public class Radio194180 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.ContextMenuListener {
    private static boolean firstRun = true;

    /**
     * Static, so one helper is shared by every instance of this activity; it is only consulted by
     * isParentReachable.
     */
    private static ActivityHelper appHelper = new ActivityHelper();
    /**
     * Also passed to AppInfo.getAppName when the share text or the server-problems message needs
     * the app's name.
     */
    int accentColor = 0xFFFFFFFF;
    private int swatchColor;
    /**
     * Null until cacheConnection reports a connection; the menu and cleanup code check it for null
     * and fall back to startService intents where they can.
     */
    private AudioCacheService audioCacheService;
    /**
     * Filled in by audioConnection and cleared in onDestroy. A disconnect does not clear it, so
     * code that calls the service checks it for null rather than relying on serviceBound.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    private boolean cacheServiceBound;

    /**
     * Cancelled and dropped in onStop so that its loop, which tests isCancelled on each row, stops
     * early.
     */
    private CacheCleanupTask cacheCleanupTask;

    /**
     * Root view of the track info dialog (id 2). It is kept so that onPrepareDialog can fill its
     * fields and onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;
    /**
     * Restored across recreation and applied by a posted scrollTo once the description is shown;
     * showTrackInfo resets it to 0 for each new track.
     */
    int trackInfoScrollY;
    /**
     * These strings are written by showTrackInfo on the UI thread, rendered by onPrepareDialog
     * case 2, and saved and restored under matching keys so that a reopened dialog shows the same
     * content.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Track whose info is being fetched. It is non-null from the menu choice until the lookup ends
     * or is cancelled, and it is saved as "GettingTrackInfo" so that a recreated activity can
     * resume the lookup.
     */
    AudioItem pendingItem;
    /**
     * Also serves as a flag: each onError callback acts only while this is non-null, so clearing
     * it on cancel makes a later error report do nothing.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Volatile, so a value written on another thread is seen by the UI thread. A live item whose
     * uri equals this string skips the remote lookup and shows empty info instead.
     */
    volatile String lastBad7Html;

    /**
     * True when the track resources need expanding by Radio194180_PlaylistManager; this decides
     * whether onStop saves and onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * Cleared in onCreate; when set, it is consumed once, by whichever of onServiceConnected or
     * refreshPlaylistAdapter reaches it first with a service available.
     */
    private boolean autoPlayPending;
    private boolean retainingConfig;
    private Playlist playlist;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Null until onCreateOptionsMenu runs, or when the refresh entry was removed from the menu;
     * startRefreshAnimation checks it before swapping in the progress view.
     */
    private MenuItem refreshItem;
    /**
     * Records a refresh animation asked for before the menu existed; onCreateOptionsMenu starts it
     * once refreshItem is known. It is saved across recreation.
     */
    private boolean startProgressPending;
    /**
     * Whether the refresh entry stays in the options menu. It is set when the playlist is
     * expandable and is saved across recreation.
     */
    private boolean needRefresh;

    private AudioCacheStore cacheTask;

    /**
     * Only looked up in the Stopped branch of AudioServiceReceiver, and reset to null in onStop,
     * so the updaters also handle a null seek bar and write the time text alone.
     */
    private SeekBar seekBar;
    private TextView timeView;
    /**
     * onStop and playTrack reset this to null, and updateNowPlaying writes the title only while it
     * is null, so the next update refreshes the title text.
     */
    private TextView titleView;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    // Request code of the pending action: 1 ringtone, 2 notification sound, 3 alarm sound
    private int pendingSoundType = -1;
    /**
     * Row position waiting for a sound assignment; -1 together with pendingSoundType -1 means
     * nothing is pending, and the two are set and cleared together.
     */
    private int pendingTrackIndex = -1;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast is reused so that a new message replaces the shown text instead of queueing
     * another toast.
     */
    private Toast toast = null;

    /**
     * Tint for the play, pause and stop icons and for the title and time text; applyToolbarColors
     * recomputes it whenever toolbar colors are known.
     */
    private int controlColor = 0xDFFFFFFF;
    private int textColor = 0xDFFFFFFF;

    /**
     * serviceBinding is set when bindService is requested and is not cleared on connect, so both
     * flags can be true at once; onStop undoes the binding if either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * These start false, so the ringtone, notification and alarm entries are left out of the
     * context menu, and their groups are ignored in onContextItemSelected, unless set elsewhere.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;

    private boolean shareEnabled = true;

    /**
     * Chooses between showing the share entry as a toolbar action and removing it from the options
     * menu.
     */
    private boolean shareItemVisible = true;

    /**
     * True while the track info dialog is open. The OK button and cancel both clear it, and it is
     * saved so that a recreated activity restores the dialog content.
     */
    boolean showingTrackInfo;

    /**
     * Phase of the time-view blink. The blink runnable flips it on every tick.
     */
    private boolean blinkOn = false;

    /**
     * Created with the activity on the main thread, so runnables posted from lookup callbacks run
     * on the UI thread.
     */
    private final Handler handler = new Handler();

    private int lastRotation = -1;

    /**
     * Binding callbacks for AudioService. On connect, the activity's playlist is either handed to
     * an empty service or swapped for the service's equal instance, so the activity and the
     * service end up using one list.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder exposes the service through serviceReference, which the cast assumes is a
            // ServiceBinder whose referent is an AudioService.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updateNowPlaying();
            // A service paused on this playlist makes the time text blink right after binding,
            // matching what the Paused broadcast does later.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                if (audioService.getPlaybackState() == PlaybackState.Paused && blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, gets this activity's playlist
                // without auto-play; playerType 3 matches the value every call site in this class
                // uses.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else {
                    // When the service already holds an equivalent list, the field is pointed at
                    // the service's own instance and the adapter is given that instance, so the
                    // rows reflect the index and state the service keeps.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) Radio194180.this.recyclerView
                                .getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // A pending auto-play starts track 0 once the service is available, then the flag
                // is cleared so it fires only once.
                if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        // Only serviceBound is cleared; audioService keeps its last reference and serviceBinding
        // stays set, so onStop still unbinds.
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Binding callbacks for AudioCacheService; on connect the service is switched to this
     * activity's own cache file, "Radio194180_cache.dat".
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.switchCache("Radio194180_cache.dat");
        }

        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // cacheTask is dropped with the connection, and audioCacheService keeps its last
            // value.
            cacheTask = null;
        }
    };

    /**
     * Runs on each timer tick and alternates the time view between VISIBLE (0) and INVISIBLE (4).
     * For example, with blinkOn false the view is hidden and blinkOn becomes true, and the next
     * tick shows it again. Code that stops the timer sets VISIBLE afterwards, because a stop can
     * land in the hidden phase.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        public final void run() {
            boolean z = true;
            if (timeView != null) {
                if (blinkOn) {
                    timeView.setVisibility(0);
                } else {
                    timeView.setVisibility(4);
                }
                if (blinkOn) {
                    z = false;
                }
                blinkOn = z;
            }
        }
    });

    /**
     * Refreshes the seek bar and time text from the service and reposts itself every 1000 ms while
     * the service reports playing, so the loop ends by itself on pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // Position -1 means no position is known; the seek bar receives -1, which
                    // ProgressBar clamps to its minimum, and the text shows "0:00".
                    if (position == -1) {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    } else {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormat.format(position));
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormat.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    private String statusText;

    /**
     * Reconciles the cache service's entries with the playlist on a background thread. The
     * activity field must be set before execute, because every step reads the playlist and the
     * services through it. The result is a Boolean that tells onPostExecute whether any entry
     * changed.
     */
    final class CacheCleanupTask extends AsyncTask {
        Radio194180 activity;

        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cleanupEnabled = CacheSettings.isCachingEnabled();
                boolean autoQueue = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // isCurrent tells whether the service is on this playlist; otherwise an empty
                    // item stands in for the player's item, so no row matches it.
                    boolean isCurrent = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem playerItem = isCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int n = activity.playlist.size();
                    // Stops between rows as soon as the task is cancelled, so a cancel from onStop
                    // ends a long list early.
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            boolean isPlayerItem = item.isSameTrack(playerItem);
                            if (activity.audioCacheService.containsItem(fromUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
                                // Only entries marked complete are checked against disk.
                                boolean pendingDeletion = cacheItem.complete;
                                if (pendingDeletion) {
                                    boolean localFileExists;
                                    // The file counts as missing when caching is disabled, when
                                    // the uri is null or empty, or when nothing exists at the
                                    // cache path. For example, with caching disabled every
                                    // complete entry is set back to incomplete.
                                    if (!cleanupEnabled || activity.audioCacheService == null || fromUri == null
                                            || fromUri.length() <= 0 || !new File(activity.audioCacheService
                                                    .getItemPath(fromUri)).exists()) {
                                        localFileExists = false;
                                    } else {
                                        localFileExists = true;
                                    }
                                    if (!localFileExists) {
                                        activity.audioCacheService.setItemComplete(fromUri, false);
                                        changed = true;
                                    }
                                }
                                CacheState state = cacheItem.state;
                                // With auto-download enabled, a QUEUED entry is downloaded without
                                // auto-play, but only for downloadable items that are not live
                                // streams.
                                if (autoQueue && state == CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLive()) {
                                        activity.audioCacheService.download(item.uri, false, false);
                                    }
                                } else if ((state == CacheState.PLAYING || state == CacheState.STREAMING)
                                        && (!isCurrent || !isPlayerItem)) {
                                    activity.audioCacheService.setItemStatus(fromUri, CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The player's current row gets STREAMING or PLAYING depending on
                            // isStreaming, or PAUSED when paused; in other states its status is
                            // left unchanged.
                            if (isCurrent && isPlayerItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(fromUri, CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.audioCacheService.setItemStatus(fromUri, CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(fromUri, CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service there is no player state to reflect, so only the
                    // complete-file check runs.
                    int n = activity.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            if (activity.audioCacheService.containsItem(fromUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
                                boolean pendingDeletion = cacheItem.complete;
                                if (pendingDeletion) {
                                    boolean localFileExists;
                                    if (!cleanupEnabled || activity.audioCacheService == null || fromUri == null
                                            || fromUri.length() <= 0 || !new File(activity.audioCacheService
                                                    .getItemPath(fromUri)).exists()) {
                                        localFileExists = false;
                                    } else {
                                        localFileExists = true;
                                    }
                                    if (!localFileExists) {
                                        activity.audioCacheService.setItemComplete(fromUri, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        protected final void onCancelled() {
        }

        /**
         * The adapter is redrawn only when an entry changed and the task was not cancelled, which
         * saves a full rebind on every pass.
         */
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed.booleanValue() && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio194180_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Acts only while the service's playlist is the same as this activity's, so broadcasts about
     * another screen's playlist leave this screen untouched.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isPlaying = isPlayingCurrentPlaylist();
            if (isPlaying) {
                if ("com.mivorio.dev628627.app696305.broadcast.STATE_CHANGED".equals(action)) {
                    // The STATE extra must hold a PlaybackState constant name; Enum.valueOf throws
                    // for any other string, including null.
                    String stateName = intent.getStringExtra("com.mivorio.dev628627.app696305.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev628627.app696305.extra.PLAYER_TYPE", 0);
                    switch (PlaybackState.valueOf(stateName)) {
                    case Playing:
                        // Playing stops the blink, forces the time text visible and shows the
                        // pause button.
                        updateNowPlaying();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && timeView != null) {
                            blinkTimer.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    case Stopped:
                        // The seek bar is looked up here because onStop resets it, so a Stopped
                        // broadcast can reset its progress to 0.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null && timeView != null) {
                            blinkTimer.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        // Clears the title after a stop unless it already shows the no_track text;
                        // for example, "Song A" becomes "" while the no_track text stays.
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        // Preparing already shows the pause button and the service's now-playing
                        // text, before any audio plays, and resets the position to 0.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && timeView != null) {
                            blinkTimer.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    }
                    // Every state change redraws the rows, so per-row play state indicators follow
                    // the service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev628627.app696305.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // A missing SEEK_POSITION extra reads as 0, which shows "0:00".
                        int position = intent.getIntExtra("com.mivorio.dev628627.app696305.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setTimeText(TimeFormat.format(position));
                    } else {
                        int position = intent.getIntExtra("com.mivorio.dev628627.app696305.extra.SEEK_POSITION", 0);
                        setTimeText(TimeFormat.format(position));
                    }
                } else if ("com.mivorio.dev628627.app696305.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.mivorio.dev628627.app696305.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the no_track message. Non-empty text is blanked while the
                    // service is stopped, unless the title already shows no_track, which matches
                    // the clearing done for Stopped.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else if (audioService != null
                            && audioService.getPlaybackState() == PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                    setTrackTitle(text);
                } else if ("com.mivorio.dev628627.app696305.broadcast.TRACK_CHANGED".equals(action)) {
                    // nothing to do
                } else if ("com.mivorio.dev628627.app696305.broadcast.ERROR".equals(action)) {
                    // An error message, when present, replaces the track title line.
                    String text = intent.getStringExtra("com.mivorio.dev628627.app696305.extra.ERROR_MESSAGE");
                    if (text != null) {
                        setTrackTitle(text);
                    }
                }
            }
        }
    }

    /**
     * Receives the playlist manager's results. LOADED and EXPANDED replace the playlist with the
     * manager's current one and pass it on to the service, NOT_LOADED falls back to expanding, and
     * an expanding error ends the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev628627.app696305.Radio194180.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed before the playlist field is replaced, so the comparison uses the list
                // the service was given earlier; a service with no playlist also counts as
                // current.
                boolean playingCurrent = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSameAs(playlist)) {
                        playingCurrent = true;
                    }
                }
                RepeatMode repeatMode = RepeatMode.OFF;
                // getPlaylistMode reads the old playlist's order here, before the replacement, so
                // a shuffle choice survives a reload.
                PlaylistOrder playlistOrder = getPlaylistMode();

                Playlist freshPlaylist = Radio194180_PlaylistManager.getCurrentPlaylist();
                if (freshPlaylist != null) {
                    playlist = freshPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.order = playlistOrder;

                    // syncServicePlaylist carries the service's current track and state into the
                    // new list before the adapter and the saved file use it.
                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    savePlaylist();
                    if (playingCurrent) {
                        // playingCurrent can be true only when audioService was non-null, so no
                        // null check is needed here.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlaying();
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getPlaybackState() == PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev628627.app696305.Radio194180.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No saved playlist could be loaded, so the tracks are rebuilt from the resource
                // arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev628627.app696305.Radio194180.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same hand-over as for LOADED, except that nothing is saved here; expandPlaylist
                // asks the manager to save after expanding.
                boolean playingCurrent = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSameAs(playlist)) {
                        playingCurrent = true;
                    }
                }
                RepeatMode repeatMode = RepeatMode.OFF;
                PlaylistOrder playlistOrder = getPlaylistMode();

                Playlist freshPlaylist = Radio194180_PlaylistManager.getCurrentPlaylist();
                if (freshPlaylist != null) {
                    playlist = freshPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.order = playlistOrder;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    if (playingCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Runs even when the manager has no playlist, so the refresh spinner does not stay
                // on.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev628627.app696305.Radio194180.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // nothing to do
            } else if ("com.mivorio.dev628627.app696305.Radio194180.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                PlaylistStatus status = null;
                String statusExtra = intent
                        .getStringExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.STATUS");
                // The status extra holds a PlaylistStatus name; only ERROR_EXPANDING stops the
                // refresh animation, and other errors leave it running.
                if (statusExtra != null) {
                    status = PlaylistStatus.valueOf(statusExtra);
                    switch (status) {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev628627.app696305.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev628627.app696305.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return appHelper.isReachable(Radio194180.this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * All three transport buttons and the prev, next, shuffle and repeat controls come through
     * here, and each is told apart by its view id.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Pressing play hands this playlist to the service first, then asks it to play
                    // the playlist's current index, or 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev628627.app696305.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev628627.app696305.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    Radio194180.getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio194180");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // With the service on this playlist, the service moves to the previous track;
                // otherwise only the local index moves and the rows are redrawn, and no playback
                // starts.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                // Same split as previous: the service advances when it plays this list, otherwise
                // the local playlist advances with reason MANUAL.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles the order: SEQUENTIAL becomes SHUFFLE, and any other order becomes
                // SEQUENTIAL.
                PlaylistOrder mode = getPlaylistMode();
                if (mode == PlaylistOrder.SEQUENTIAL) {
                    setPlaylistMode(PlaylistOrder.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(PlaylistOrder.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF. Without a
                // playlist the cycle starts from OFF, so the first tap selects ONE_TRACK.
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

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        // returning from the write settings screen
        case 50:
            // Request 50 comes from requestSettingsPermission. If writing settings is now allowed,
            // the chain continues to the storage-permission step with the stored sound type and
            // row; otherwise both are cleared.
            if (canWriteSettings()) {
                if (pendingSoundType != -1 && pendingTrackIndex != -1) {
                    handleStoragePermission(pendingSoundType, pendingTrackIndex);
                }
            } else {
                pendingSoundType = -1;
                pendingTrackIndex = -1;
            }
            break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Radio194180_activity_title);

        // The controls layout replaces the stub; with the inflated id set to -1, View.NO_ID, the
        // inflated root keeps the id from its own layout.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(-1);
            View stubView = viewStub.inflate();
            if (stubView == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Opaque white is treated as not set yet and is replaced from AppInfo.
        if (accentColor == 0xFFFFFFFF) {
            accentColor = AppInfo.getDefaultColor(this);
        }

        // Becomes true when a lookup was pending or the info dialog was open before recreation; it
        // changes the load age below.
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            boolean showingTrackInfo0 = savedInstanceState
                    .getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingTrackInfo0;
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored pending item alone counts as getting track info.
            gettingTrackInfo = pendingItem != null ? true
                    : showingTrackInfo0;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState
                    .getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState
                    .getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Restores the last status line before any broadcast arrives.
                setTrackTitle(statusText);
            }
            startProgressPending = savedInstanceState
                    .getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState
                    .getBoolean("PlaylistIsExpandable");
        }

        autoPlayPending = false;
        // While the manager is idle, the playlist is either loaded from its saved file (expandable
        // tracks) or built directly from the resource arrays.
        if (!Radio194180_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio194180_track_types,
                    R.array.Radio194180_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                long age;
                if (!showingTrackInfo && !gettingTrackInfo) {
                    // 86400000 ms is 24 hours (24 × 60 × 60 × 1000) and is passed as the maximum
                    // age of the saved file. When the info dialog is open or being fetched, 0 is
                    // passed instead.
                    age = 86400000;
                } else {
                    age = 0;
                }
                loadPlaylist(age);
            } else {
                // Non-expandable tracks are built in place, with no manager round trip, and bound
                // to the list at once.
                Playlist.PlaylistExpander laxpander = new Playlist.PlaylistExpander(this);
                laxpander.path = "Radio194180/radio_playlist_696305_628627_194180";
                laxpander = laxpander.withResources(this,
                        R.array.Radio194180_track_files,
                        R.array.Radio194180_track_titles,
                        R.array.Radio194180_track_descriptions,
                        R.array.Radio194180_track_types);
                laxpander.source = PlaylistSource.AUTOMATIC;
                laxpander.order = getPlaylistMode();
                laxpander.repeatMode = RepeatMode.OFF;
                laxpander.className = getClass().getName();
                playlist = laxpander.build();
                refreshPlaylistAdapter();
            }
        } else {
            // The manager is busy, so its result arrives by broadcast; on a fresh start the flags
            // are computed here, and a running expansion resumes the spinner.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio194180_track_types,
                        R.array.Radio194180_track_files);
                needRefresh = playlistExpandable;
            }
            if (Radio194180_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Include a line like the following in any Activity that needs a banner ad.
        AdHelper.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // "window" is the value of Context.WINDOW_SERVICE.
        WindowManager wm = (WindowManager) getSystemService("window");
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 tells applyToolbarColors to take the control color from the toolbar theme.
        applyToolbarColors(-1);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Managed dialogs: this runs once per id until removeDialog, while onPrepareDialog runs on
     * each show, including the automatic re-show after recreation.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;
        switch (id) {
        // track info
        case 2:
            LayoutInflater factory = LayoutInflater.from(this);
            // Kept in a field so that onPrepareDialog and onSaveInstanceState can reach the
            // dialog's text and scroll views.
            this.trackInfoView = factory.inflate(R.layout.audio_track_info, null);
            DialogInterface.OnClickListener callBack = new DialogInterface.OnClickListener() {
                public final void onClick(DialogInterface dialog, int which) {
                    showingTrackInfo = false;
                }
            };
            dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView)
                    .setPositiveButton(android.R.string.ok, callBack)
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public final void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
            break;
        // getting track info
        case 3:
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling the progress dialog cancels the lookup and clears trackInfoTask, which
            // makes the callbacks' onError do nothing. removeDialog forces a fresh dialog next
            // time.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public final void onCancel(DialogInterface dialog) {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingItem = null;
                        removeDialog(3);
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

        // The share entry becomes a toolbar action with its icon, or is removed from the menu
        // altogether.
        if (shareItemVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshItem is captured here, and a spinner requested before the menu existed starts
        // now; without refresh the entry is removed and refreshItem is set to null.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            // trackInfoTask is cleared right after cancel. A cancelled task reports nothing, so
            // no removeDialog runs on the finished activity.
            trackInfoTask = null;
        }
        // The saved state was written before onDestroy, so clearing these only drops references
        // held by this instance.
        pendingItem = null;
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
        case R.id.share:
            String trackDescription = "";
            // Share text comes from the service's track first: "listening to" plus the title, then
            // a space and the uri when it is shareable. Otherwise it comes from the local current
            // row, and failing that from the app name.
            if (audioService != null && audioService.hasCurrentTrack()) {
                String trackTitle = audioService.getNowPlayingText();
                if (trackTitle != null
                        && trackTitle.length() > 0
                        && !trackTitle.equals(getString(R.string.no_track))) {
                    trackDescription = getString(R.string.listening_to, trackTitle);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.hasShareableUri()) {
                    if (trackDescription.length() > 0) {
                        trackDescription += " ";
                    }
                    trackDescription += currentItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                trackDescription = buildTrackDescription(playlist.getCurrentItem());
            }
            if (trackDescription.length() == 0) {
                String appTitle = AppInfo.getAppName(this, accentColor);
                trackDescription = getString(R.string.listening_to, appTitle);
            }
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, trackDescription);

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
            // The scroll position is saved before expanding, so refreshPlaylistAdapter can return
            // to it when the new list arrives.
            savePlaylistIndex();
            expandPlaylist();
            Radio194180.getEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Refresh", "Radio194180");
            Analytics.logScreenView("Radio", "Refresh", null);
            handled = true;
            break;
        // The shuffle entries leave handled false, so the base class also sees the selection.
        case R.id.shuffle_mode_off:
            setPlaylistMode(PlaylistOrder.SEQUENTIAL, null);
            break;
        case R.id.shuffle_mode_on:
            setPlaylistMode(PlaylistOrder.SHUFFLE, null);
            break;
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(RepeatMode.OFF, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;
        case R.id.goto_current_track:
            if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex())) {
                // Scrolls the current row to the top edge of the list, at offset 0.
                layoutManager.scrollToPositionWithOffset(playlist.getCurrentIndex(), 0);
            } else {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
            handled = true;
            break;
        default:
            break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stores the first fully visible row for refreshPlaylistAdapter to restore.
        savePlaylistIndex();

        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
        // track info
        case 2:
            // Each section (artist, album, year, stream status, description) is shown only when
            // its text is non-empty; otherwise its heading, rule line and text are all set to
            // GONE.
            if (showingTrackInfo && this.trackInfoView != null) {
                TextView textView = (TextView) this.trackInfoView
                            .findViewById(R.id.title_text);
                if (textView != null) {
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        textView.setText(this.trackInfoTitle);
                    } else {
                        // An empty or null title shows the track_has_no_title text instead of a
                        // blank line.
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                View line = this.trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoArtist);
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
                heading = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoAlbum);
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
                heading = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoYear);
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
                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoShoutcast);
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
                heading = this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView thisScrollView = (ScrollView) this.trackInfoView
                                .findViewById(R.id.scrollview);
                        if (thisScrollView != null) {
                            // The scroll is posted so that it runs after the description has been
                            // laid out; scrolling earlier would have no content height to scroll
                            // into.
                            thisScrollView.post(new Runnable() {
                                public final void run() {
                                    thisScrollView.scrollTo(0, trackInfoScrollY);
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
            break;
        // getting track info
        case 3:
            // A captured local is used because pendingItem is cleared by the callbacks before they
            // use the item.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLive()) {
                    String html = item.uri;
                    // Live items query the stream's status page by uri, unless that uri equals
                    // lastBad7Html or is null; in that case the dialog opens at once with empty
                    // info.
                    if (isDifferentFromLastBad(html)) {
                        TrackInfoCallback cb = new TrackInfoCallback() {
                            public final void onCompletion(AudioItem readItem, ShoutcastInfo info) {
                                pendingItem = null;
                                showTrackInfo(item, info);
                                trackInfoTask = null;
                            }

                            public final void onError(int error) {
                                // A failed lookup marks a bad status page and ends in a message; a
                                // cancelled task (dialog cancelled, or onDestroy) reports nothing.
                                if (trackInfoTask != null) {
                                    pendingItem = null;
                                    trackInfoTask = null;
                                    new Radio194180ShowTrackInfoCallback(Radio194180.this, item).onError(item.uri, error);
                                    new Radio194180TrackInfoUnavailableRunnable(Radio194180.this).run();
                                }
                            }
                        };
                        // Set again before execute so that onSaveInstanceState still records the
                        // item while the task runs.
                        pendingItem = item;
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(cb);
                        trackInfoTask = task;
                        task.execute(new String[] { item.uri });
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    TrackInfoCallback cb = new TrackInfoCallback() {
                        public final void onCompletion(AudioItem readItem, ShoutcastInfo info) {
                            pendingItem = null;
                            showTrackInfo(item, info);
                            trackInfoTask = null;
                        }

                        public final void onError(int error) {
                            if (trackInfoTask != null) {
                                pendingItem = null;
                                trackInfoTask = null;
                                new Radio194180TrackInfoUnavailableRunnable(Radio194180.this).run();
                            }
                        }
                    };
                    pendingItem = item;
                    // Asset tracks read their own file through AssetInfoTask, which reports
                    // through Radio194180ShowTrackInfoListener; cb is used by the stream task in
                    // the else branch.
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(new Radio194180ShowTrackInfoListener(this, item));
                        trackInfoTask = task;
                        try {
                            String fromUri = item.uri;
                            String path;
                            // The asset path is the playlist folder plus "/" plus the uri when a
                            // folder is set. For example, folder "radio" and uri "a.mp3" give
                            // "radio/a.mp3", and with no folder the path is "a.mp3".
                            if (playlist == null || playlist.folder == null
                                    || "".equals(playlist.folder)) {
                                path = fromUri;
                            } else {
                                path = playlist.folder + "/"
                                        + fromUri;
                            }
                            task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;
                            // Opening the asset failed, so the lookup state is cleared and the
                            // not-found alert is posted to run after this prepare step, once the
                            // progress dialog can be removed.
                            if (handler != null) {
                                final AudioItem internalItem = item;
                                handler.post(new Runnable() {
                                    public final void run() {
                                        removeDialog(3);
                                        String text = getString(
                                                R.string.track_info_notfound,
                                                internalItem.title);
                                        new android.support.v7.app.AlertDialog.Builder(Radio194180.this)
                                                .setMessage(text)
                                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                                    public final void onClick(
                                                            DialogInterface dialog,
                                                            int button) {
                                                        dialog.dismiss();
                                                    }
                                                })
                                                .create().show();
                                    }
                                });
                            }
                        }
                    } else {
                        StreamTrackInfoTask task = new StreamTrackInfoTask(cb);
                        trackInfoTask = task;
                        task.execute(new String[] { item.uri });
                    }
                }
            } else {
                // A progress dialog with nothing to look up is removed, and a server-problems
                // alert naming the app is shown instead.
                if (handler != null) {
                    handler.post(new Runnable() {
                        public final void run() {
                            removeDialog(3);
                            String title = AppInfo.getAppName(Radio194180.this,
                                    accentColor);
                            String text = getString(R.string.track_info_server_problems,
                                    title);
                            new android.support.v7.app.AlertDialog.Builder(Radio194180.this)
                                    .setMessage(text)
                                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                        public final void onClick(DialogInterface dialog,
                                                int button) {
                                            dialog.dismiss();
                                        }
                                    }).create().show();
                        }
                    });
                }
                Analytics.logScreenView("Radio", "Show Track Info", "Error (AudioItem null)");
            }
            break;
        default:
            break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // The request code is the sound type used when asking (1 ringtone, 2 notification, 3
        // alarm), and each one is mapped to its RingtoneManager type here.
        switch (requestCode) {
        case 1: {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        }

        case 2: {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        }

        case 3: {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        }

        default: {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        }

        // Runs for every request code, so the pending sound choice is cleared whether the
        // permission was granted, denied or cancelled.
        pendingSoundType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed on return: a manager status of EXPANDED triggers
        // a new expansion, SAVED reloads with the 24-hour maximum age, and other statuses do
        // nothing.
        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus status = Radio194180_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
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
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The item is written only when a lookup is pending, so a missing key on restore means no
        // lookup.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBad7Html);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll offset is read only while it is open; otherwise the key is left out
        // and restores as 0.
        if (showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        // Keys here must match the reads in onCreate, or the restored dialog text and flags are
        // lost.
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady",
                startProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayMode(this);

        // Binds only when no binding is current or in progress, so repeated onStart calls do not
        // stack bindings; the bind intent carries the START action and PLAYER_TYPE 3.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev628627.app696305.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev628627.app696305.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null, and onStop unregisters it and
        // resets the field, which keeps each register matched by one unregister.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev628627.app696305.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev628627.app696305.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev628627.app696305.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev628627.app696305.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev628627.app696305.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev628627.app696305.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev628627.app696305.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev628627.app696305.Radio194180.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                    "com.mivorio.dev628627.app696305.Radio194180.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev628627.app696305.Radio194180.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                    "com.mivorio.dev628627.app696305.Radio194180.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev628627.app696305.Radio194180.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // Before the service connects this does nothing, and onServiceConnected repeats the call
        // once the service is known.
        updateNowPlaying();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is saved only for expandable lists, and not while the manager is saving or
        // expanding.
        if (playlistExpandable
                && !Radio194180_PlaylistManager
                        .isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheCleanupTask != null) {
            cacheCleanupTask.cancel(true);
            cacheCleanupTask = null;
        }

        // A binding that was requested is undone, whether it completed, is still pending or was
        // disconnected; unbindService throws for a connection that was never bound.
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // The blink is stopped with the time text visible, so the screen does not come back in the
        // hidden phase.
        if (blinkTimer != null && timeView != null) {
            blinkTimer.stop();
            timeView.setVisibility(View.VISIBLE);
        }

        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Resetting these makes the next update look the views up again and rewrite the title.
        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int appIconTextColor) {
        // An opaque white swatch is ignored; any other swatch colors the controls bar before the
        // icons and text are recolored.
        if (swatchColor != 0xFFFFFFFF) {
            this.swatchColor = swatchColor;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.swatchColor);
            }
        }
        applyToolbarColors(appIconTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position >= 0) {
            playTrack(position);
            Radio194180.getEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Play", "Radio194180");
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int itemPosition) {
        if (playlist == null || !playlist.isValidIndex(itemPosition)) {
            return;
        }

        AudioItem item = playlist.getItem(itemPosition);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // Track info is offered only for rows with an item; the ringtone entry also requires
            // telephony.
            menu.add(6, itemPosition, 0,
                    R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneEnabled && hasPhoneService()) {
            menu.add(1, itemPosition, 0,
                    R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(2, itemPosition, 0,
                    R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, itemPosition, 0,
                    R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) {
            menu.add(4, itemPosition, 0,
                    R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int position = item.getItemId();
        // Item id -1 is not a row position, so the base class handles it.
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
        // ringtone
        case 1:
            // The sound assignment is a chain: the system write-settings permission first, then
            // storage permission, then SetRingtoneService.
            if (ringtoneEnabled) {
                if (canWriteSettings()) {
                    handleStoragePermission(1, position);
                } else {
                    requestSettingsPermission(1, position);
                }
            }
            break;
        // notification sound
        case 2:
            if (notificationEnabled) {
                if (canWriteSettings()) {
                    handleStoragePermission(2, position);
                } else {
                    requestSettingsPermission(2, position);
                }
            }
            break;
        // alarm sound
        case 3:
            if (alarmEnabled) {
                if (canWriteSettings()) {
                    handleStoragePermission(3, position);
                } else {
                    requestSettingsPermission(3, position);
                }
            }
            break;
        // share
        case 4:
            if (shareEnabled) {
                Intent shareIntent = null;
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        String description = buildTrackDescription(audioItem);
                        if (description.length() == 0) {
                            description = getString(R.string.listening_to,
                                    AppInfo.getAppName(this, accentColor));
                        }
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, description);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (shareIntent != null) {
                    startActivity(shareIntent);
                }
            }
            break;
        // track info
        case 6:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    audioItem.type.isLive();
                    // Storing the item and showing dialog 3 starts the lookup, because
                    // onPrepareDialog for id 3 launches the task.
                    pendingItem = audioItem;
                    showDialog(3);
                }
            }
            break;
        // download and play
        case 11:
            if (playlist != null) {
                AudioItem track = playlist.getItem(position);
                if (track != null) {
                    // Only downloadable items that are not live are downloaded. With the cache
                    // service bound it is called directly; otherwise a DOWNLOAD intent with
                    // FROM_URI and AUTOPLAY true starts it.
                    if (track.isDownloadable() && !track.type.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(track.uri, false, true);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev628627.app696305.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev628627.app696305.extra.FROM_URI", track.uri);
                            intent.putExtra("com.mivorio.dev628627.app696305.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                        Radio194180.getEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Radio", "Play", "Radio194180");
                    }
                }
            }
            break;
        // download
        case 12:
            if (playlist != null) {
                AudioItem track = playlist.getItem(position);
                if (track != null) {
                    // Same as download-and-play, but with AUTOPLAY false.
                    if (track.isDownloadable() && !track.type.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(track.uri, false, false);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev628627.app696305.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev628627.app696305.extra.FROM_URI", track.uri);
                            intent.putExtra("com.mivorio.dev628627.app696305.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
            }
            break;
        // cancel download
        case 13:
            // Cancelling needs the bound cache service; there is no intent fallback.
            if (playlist != null && audioCacheService != null) {
                AudioItem track = playlist.getItem(position);
                if (track != null) {
                    audioCacheService.cancelDownload(track.uri);
                }
            }
            break;
        // play
        case 14:
            playTrack(position);
            Radio194180.getEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Play", "Radio194180");
            break;
        case 15:
            playTrack(position);
            Radio194180.getEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Play", "Radio194180");
            break;
        // pause
        case 16:
            if (audioService != null && playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // Pause and stop act only when this playlist is the service's and the row is its
                // current track.
                if (playlist.isSameAs(servicePlaylist) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            }
            break;
        // stop
        case 17:
            if (audioService != null && playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (playlist.isSameAs(servicePlaylist) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            }
            break;
        // reset progress
        case 18:
            if (audioService != null && playlist != null) {
                boolean refreshList = false;
                Playlist servicePlaylist = audioService.getPlaylist();
                // For the service's current track, the service's position is reset as well as the
                // stored cache progress; for any other row only the stored progress is set to 0,
                // and that needs the cache service.
                if (playlist.isSameAs(servicePlaylist) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    audioService.resetPosition();
                    if (audioCacheService != null) {
                        audioCacheService.setItemProgress(
                                playlist.getUri(position), 0);
                    }
                    refreshList = true;
                } else if (audioCacheService != null) {
                    audioCacheService.setItemProgress(playlist.getUri(position),
                            0);
                    refreshList = true;
                }
                if (refreshList) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;
        // delete
        case 19:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    if (audioCacheService != null) {
                        audioCacheService.deleteItem(audioItem.uri);
                    } else {
                        Intent intent = new Intent("com.mivorio.dev628627.app696305.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev628627.app696305.extra.FROM_URI", audioItem.uri);
                        startService(intent);
                    }
                }
            }
            break;
        default:
            return super.onContextItemSelected(item);
        }

        // Every recognised group reports the selection as handled, even when its checks skipped
        // the action.
        return true;
    }

    private boolean isDifferentFromLastBad(String toHtml) {
        // A null string gives false. For example, uri "x" with lastBad7Html "x" gives false, and
        // with "y" it gives true.
        return toHtml != null && !toHtml.equals(lastBad7Html);
    }

    void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo info) {
        // Cleared at once, on whichever thread the callback runs, so the cancel handlers see no
        // task; the UI work is posted to the handler.
        trackInfoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                public final void run() {
                    removeDialog(3);

                    // ShoutcastInfo.empty() is compared by reference, so only that exact instance,
                    // or null, counts as no stream info.
                    if ((info == null) || (info == ShoutcastInfo.empty())) {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    } else {
                        String p = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            // The stream's song title is appended after two line separators; for
                            // example, "Station", a blank line, then "Song".
                            trackInfoTitle = audioItem.title + p + p + info.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        // Five lines: online or offline, current and unique listeners, peak,
                        // maximum and bitrate, each joined by the platform line separator.
                        trackInfoShoutcast = (info.online != 0 ? getString(R.string.metadata_status_online)
                                : getString(R.string.metadata_status_offline))
                                + p
                                + getString(R.string.metadata_current_listeners,
                                        info.currentListeners, info.uniqueListeners)
                                + p
                                + getString(R.string.metadata_peak_listeners, info.peakListeners)
                                + p
                                + getString(R.string.metadata_max_listeners, info.maxListeners)
                                + p
                                + getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    // The analytics label says whether the item's uri matched the last bad status
                    // page.
                    if (isDifferentFromLastBad(audioItem.uri)) {
                        Analytics.logScreenView("Radio", "Show Track Info", "Valid 7.html");
                    } else {
                        Analytics.logScreenView("Radio", "Show Track Info", "Invalid 7.html");
                    }
                }
            });
        }
    }

    private void requestSettingsPermission(int soundType, int position) {
        // Stored first, so that onActivityResult can continue with them after the system screen
        // returns.
        pendingSoundType = soundType;
        pendingTrackIndex = position;

        DialogInterface.OnClickListener callBack = new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialog, int which) {
                // showConfirmDialog uses this one listener for both buttons, so the button id
                // decides between continuing and clearing.
                switch (which) {
                case Dialog.BUTTON_POSITIVE:
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    // Opens the write-settings page for this package; the result returns to
                    // onActivityResult with request code 50.
                    intent.setData(Uri.parse("package:com.mivorio.dev628627.app696305"));
                    startActivityForResult(intent, 50);
                    break;
                case Dialog.BUTTON_NEGATIVE:
                default:
                    pendingSoundType = -1;
                    pendingTrackIndex = -1;
                    break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelCallBack = new DialogInterface.OnCancelListener() {
            public final void onCancel(DialogInterface dialog) {
                pendingSoundType = -1;
                pendingTrackIndex = -1;
            }
        };
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, callBack, cancelCallBack);
    }

    private void handleStoragePermission(int soundType, int position) {
        // Stored so that the rationale dialog and onRequestPermissionsResult can reach the choice.
        this.pendingSoundType = soundType;
        this.pendingTrackIndex = position;

        int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat
                    .shouldShowRequestPermissionRationale(
                            this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.

                DialogInterface.OnClickListener callBack = new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case Dialog.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Radio194180.this,
                                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                    pendingSoundType);
                            break;
                        case Dialog.BUTTON_NEGATIVE:
                        default:
                            pendingSoundType = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelCallBack = new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                    }
                };
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, callBack, cancelCallBack);
            } else {
                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        soundType);
            }
        } else {
            // With storage already granted, the sound is set now and the pending values are
            // cleared, since no callback will come.
            switch (soundType) {
            case 1:
                setTrackAsSound(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setTrackAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setTrackAsSound(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
            }
            pendingSoundType = -1;
            pendingTrackIndex = -1;
        }
    }

    private void showConfirmDialog(String message,
            DialogInterface.OnClickListener okListener,
            DialogInterface.OnCancelListener cancelListener) {
        // The OK and Cancel buttons share okListener, which tells them apart by the button id;
        // dismissing the dialog calls cancelListener.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    private void applyToolbarColors(int appIconTextColor) {
        // -1 takes the control color from the toolbar theme's foreground, when that theme
        // attribute resolves; any other value is used as given.
        if (appIconTextColor == -1) {
            final int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                controlColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            controlColor = appIconTextColor;
        }

        textColor = controlColor;
        final int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            // Starts as the control color and becomes the theme accent color when the theme
            // resolves.
            textColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId),
                    this.controlColor);
        }

        // Play, pause and stop icons are tinted with SRC_IN, so only their shapes take the color.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(controlColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(controlColor);
        }
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
    }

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

    private void setRepeatMode(RepeatMode mode, String text) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        // Saved with commit, which writes synchronously, under REPEAT_MODE in the shared
        // AudioActivity preferences.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev628627.app696305.AudioActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    private void setPlaylistMode(PlaylistOrder mode, String text) {
        // Both the local and the service playlist get the new order; they may be the same object
        // after onServiceConnected.
        if (playlist != null) {
            playlist.order = mode;
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.order = mode;
        }
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev628627.app696305.AudioActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The order is saved by enum name under PLAYLIST_MODE in the same preferences file
                // as the repeat mode.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * soundType here is a RingtoneManager type, not a request code. For example, request code 3
     * arrives here as TYPE_ALARM, which is 4.
     */
    private void setTrackAsSound(int position, int soundType) {
        String extState = Environment.getExternalStorageState();
        // Mounted external storage is required; otherwise a toast names the sound type.
        if (Environment.MEDIA_MOUNTED.equals(extState)) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }
                if (audioItem != null) {
                    boolean isStream = audioItem.type.isLive();
                    // Live streams cannot be set as a sound, and a ringtone needs a telephony
                    // radio.
                    if (isStream) {
                        String text = getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(soundType));
                        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // The service receives the item, the playlist folder and the sound type.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev628627.app696305.SetRingtoneService.AUDIO_ITEM",
                                audioItem);
                        intent.putExtra("com.mivorio.dev628627.app696305.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.mivorio.dev628627.app696305.SetRingtoneService.RINGTONE_TYPE",
                                soundType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String text = getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(soundType));
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
        }
    }

    private String getSoundTypeName(int soundType) {
        String soundTypeName;
        switch (soundType) {
        case RingtoneManager.TYPE_RINGTONE:
            soundTypeName = getString(R.string.ringtone);
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            soundTypeName = getString(R.string.notification_sound);
            break;
        case RingtoneManager.TYPE_ALARM:
            soundTypeName = getString(R.string.alarm_sound);
            break;
        default:
            // Only the three RingtoneManager types are accepted; any other value throws
            // IllegalArgumentException.
            throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return soundTypeName;
    }

    private static String getEventName() {
        // Yields "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    private void loadPlaylist(long maxAge) {
        // The manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, handled by
        // PlaylistManagerReceiver.
        Intent intent = new Intent("com.mivorio.dev628627.app696305.Radio194180.PlaylistManager.action.LOAD", null,
                this, Radio194180_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.FILENAME",
                "Radio194180_playlist.json");
        intent.putExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev628627.app696305.Radio194180.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio194180_PlaylistManager.class);
        // Built without the withResources call used in onCreate, so the track arrays reach the
        // manager only as resource ids in the intent below.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio194180/radio_playlist_696305_628627_194180";
        expander.source = PlaylistSource.AUTOMATIC;
        expander.order = getPlaylistMode();
        expander.repeatMode = RepeatMode.OFF;
        expander.className = getClass().getName();
        // Set as the manager's current playlist before startService, so it is in place when the
        // EXPAND intent arrives.
        Radio194180_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio194180_track_files);
        intent.putExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio194180_track_titles);
        intent.putExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio194180_track_descriptions);
        intent.putExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio194180_track_types);
        intent.putExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.FILENAME",
                "Radio194180_playlist.json");
        // The manager saves after expanding, which is why the EXPANDED handler does not save.
        intent.putExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner runs until the EXPANDED broadcast or an ERROR_EXPANDING status stops it.
        startRefreshAnimation();
    }

    // Carries the service's current track and state over to a newly loaded playlist.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Callers replace the playlist field before calling, so playlist and newPlaylist are the
        // same object here. If the service's list is not equal to it and not the same playlist,
        // the method returns early and leaves the service's list alone.
        if (audioService != null && newPlaylist != null) {
            Playlist p = audioService.getPlaylist();
            if (p != null) {
                Playlist.prepare();
                if (!p.isEqualTo((Object) playlist)) {
                    if (!p.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when its item matches the service's current
                    // item. Otherwise the current item is searched in the new list, first as an
                    // item and then by uri. For example, a current item found at row 5 gives index
                    // 5.
                    int servicePlaylistTrackIndex = p.getCurrentIndex();
                    if (servicePlaylistTrackIndex == -1
                            || !AudioItem.areSame(p.getItem(servicePlaylistTrackIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem pi = audioService.getCurrentItem();
                        if (pi != null) {
                            servicePlaylistTrackIndex = newPlaylist.indexOf(pi);
                            if (servicePlaylistTrackIndex == -1) {
                                servicePlaylistTrackIndex = newPlaylist.indexOf(pi.uri);
                            }
                        } else {
                            servicePlaylistTrackIndex = -1;
                        }
                    }
                    // An index that is not valid in the new list leaves its current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(servicePlaylistTrackIndex)) {
                        newPlaylist.setCurrentIndex(servicePlaylistTrackIndex);
                    }
                }
                // The service's playback state is copied so that the rows show the right
                // indicator.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Reached when the service's list matches or is null; the new list then goes to the
            // service.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    void refreshPlaylistAdapter() {
        if (recyclerView != null) {
            // The adapter is created once and only has its playlist swapped on later calls, which
            // keeps the RecyclerView's existing adapter.
            if (recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(
                        Radio194180.this, Radio194180.this, Radio194180.this, playlist,
                        R.layout.audio_list_row_radio194180);
                recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView
                        .getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(playlist);
                }
            }

            SharedPreferences preferences = Radio194180.this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                // The list scrolls back to the row saved by savePlaylistIndex, or to 0 when
                // nothing was saved.
                int index = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }
            if (autoPlayPending && this.playlist != null && audioService != null) {
                boolean isCurrent = this.playlist.isSameAs(audioService.getPlaylist());
                // Auto-play starts track 0 only when the service is stopped, or paused on another
                // playlist.
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    private void playTrack(int position) {
        if (playlist != null) {
            // The index is set even without a service, so the row is marked current for a later
            // play.
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item comes from the adapter; with no adapter or no item at that position, nothing is
        // sent to the service.
        AudioItem item = playlistAdapter != null ? (AudioItem) playlistAdapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev628627.app696305.extra.TRACK_INDEX", position);
            startService(intent);

            // Resetting titleView lets updateNowPlaying rewrite the title for the new track.
            titleView = null;

            // When the service is not bound yet, the play intent doubles as the bind intent;
            // otherwise the screen refreshes at once.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlaying();
            }
        }
    }

    private PlaylistOrder getPlaylistMode() {
        // The order comes from the playlist, else from the service, else SEQUENTIAL.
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

    private void savePlaylistIndex() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION (-1), meaning no row is fully visible, is stored as 0. playlist.playbackState
            // must be set, because its name is stored.
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences preferences = Radio194180.this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    // listIndex is what refreshPlaylistAdapter reads back to restore the scroll
                    // position.
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev628627.app696305.Radio194180.PlaylistManager.action.SAVE", null,
                this, Radio194180_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.FILENAME",
                "Radio194180_playlist.json");
        // The manager takes the playlist from its static current playlist, so it is set before the
        // SAVE intent is sent.
        Radio194180_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * For example, title "Song", artist "A" and year "1999" give "Song (A, 1999)"; adding album
     * "B" gives "Song (A, B, 1999)". A web link appends a space and its URI, and without a title
     * the URI alone is used. A non-empty result is wrapped in the listening_to text; an empty
     * one stays empty.
     */
    private String buildTrackDescription(AudioItem item) {
        String trackTitle = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                boolean hasArtist = false;
                boolean hasAlbum = false;
                boolean hasYear = false;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                if (artist != null && artist.length() > 0) {
                    hasArtist = true;
                }
                if (album != null && album.length() > 0) {
                    hasAlbum = true;
                }
                if (year != null && year.length() > 0) {
                    hasYear = true;
                }
                trackTitle = item.title;
                if (hasArtist || hasAlbum || hasYear) {
                    trackTitle += " (";
                    if (hasArtist) {
                        trackTitle += artist;
                        if (hasAlbum) {
                            trackTitle += ", " + album;
                        }
                        if (hasYear) {
                            trackTitle += ", " + year;
                        }
                    } else if (hasAlbum) {
                        trackTitle += album;
                        if (hasYear) {
                            trackTitle += ", " + year;
                        }
                    } else if (hasYear) {
                        trackTitle += year;
                    }
                    trackTitle += ")";
                }
                if (item.hasShareableUri()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                trackTitle = item.uri;
            }
        }
        return trackTitle.length() > 0 ? getString(R.string.listening_to, trackTitle) : "";
    }

    private void startRefreshAnimation() {
        // Before the menu exists, the request is only recorded; onCreateOptionsMenu starts the
        // spinner later.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            startProgressPending = false;
        } else {
            startProgressPending = true;
        }
    }

    void stopRefreshAnimation() {
        if (refreshItem != null) {
            // The pending flag is also cleared, so a spinner requested before the menu existed
            // does not start later.
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        startProgressPending = false;
    }

    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        // Before Android M there is no runtime write-settings permission, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    private boolean hasPhoneService() {
        boolean hasPhoneService = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Without a telephony manager a phone is assumed; PHONE_TYPE_NONE means no voice radio, as
        // on a tablet without telephony.
        if (telephonyManager != null) {
            hasPhoneService = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return hasPhoneService;
    }

    private boolean isPlayingCurrentPlaylist() {
        // True when the service holds this playlist, whether or not it is playing.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    void updateNowPlaying() {
        if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                // The title is written only when titleView is null, so broadcast titles are not
                // overwritten by the service's text.
                if (titleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormat.format(position));
                } else {
                    setTimeText("0:00");
                }
                // Starts the once-a-second progress loop while playing.
                if (audioService.isPlaying() && timeView != null) {
                    timeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only while the service plays this playlist; in every other case
        // the play button shows. The stop button is not touched.
        boolean isPlayingCurrentPlaylist = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingCurrentPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingCurrentPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setTimeText(String text) {
        if (timeView == null) {
            // Looked up lazily, because views may not exist when broadcasts or runnables arrive.
            timeView = (TextView) findViewById(R.id.time_current);
        }
        if (timeView != null) {
            timeView.setText(text);
        }
    }

    private void setTrackTitle(String text) {
        // The text is kept even when no title view exists, so onSaveInstanceState can restore it.
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

}
