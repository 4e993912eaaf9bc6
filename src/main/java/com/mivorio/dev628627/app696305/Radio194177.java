/*
 * Runs the radio playlist screen: it shows a list of stations and tracks in a RecyclerView, drives
 * a bound AudioService through play, pause, stop, previous and next intents, and mirrors the
 * service's state back into the play and pause buttons, the seek bar, the time label and the title
 * line. The playlist either comes from Radio194177_PlaylistManager, which loads, expands and saves
 * a JSON copy and reports back by broadcast, or is built in place from resource arrays when it
 * needs no expansion. The `playlist` field may be the very object the service holds, and
 * isPlayingThisPlaylist gates most UI updates so that playback of another list leaves this screen
 * alone. onStart binds the service and registers the broadcast receivers, and onStop undoes both
 * and saves the playlist. The row context menu offers track info, sharing, ringtone setting and
 * cache actions, and some of these first pass through permission dialogs.
 */
package com.mivorio.dev628627.app696305;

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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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
 * Serves as the click listener for the player buttons and as both PlaylistAdapter callbacks;
 * setupAdapter passes `this` for all three roles when it creates the adapter.
 */
public class Radio194177 extends MivorioActivity implements
        View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Background pass that reconciles each playlist entry's cache record with the files on disk
     * and with the service's live playback state. It returns a Boolean that says whether any
     * record changed, and onPostExecute redraws the list only in that case.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Every field the pass reads is reached through this reference, and doInBackground
         * dereferences it without a null check, so it must be set before execute.
         */
        Radio194177 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean updated;
            // Both the playlist and the cache service are needed; without either one the pass
            // changes nothing and returns false.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cachingEnabled = CacheSettings.isCachingEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // When the service holds a different playlist, AudioItem.empty() is used as
                    // the current item instead of the service's item, so a track from the other
                    // list is never matched by mistake.
                    boolean sameList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = sameList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    updated = false;
                    // The loop tests isCancelled before each item, so the cancel(true) in onStop
                    // stops the pass between items.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String itemUri = item.uri;
                            boolean currentlyPlaying = item.isSameTrack(currentItem);
                            if (activity.audioCacheService.containsItem(itemUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemUri);
                                // A record marked complete is reset to incomplete unless caching
                                // is enabled and the cached file really exists (isCacheReady). For
                                // example, with caching turned off in settings, every complete
                                // record in the list is reset.
                                if (cacheItem.complete && !(cachingEnabled && activity.isCacheReady(itemUri))) {
                                    activity.audioCacheService.setItemComplete(itemUri, false);
                                    updated = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // Queued records start downloading only when auto-download is on
                                // and the item is downloadable and not live; the call uses the
                                // same arguments as context group 12, whose fallback intent sends
                                // AUTOPLAY false.
                                if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLive()) {
                                        activity.audioCacheService.download(item.uri, false, false);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!sameList || !currentlyPlaying)) {
                                    // A record still marked playing or streaming is stopped when
                                    // this list is not the service's list or the item is not the
                                    // current track, which clears states left behind by earlier
                                    // playback.
                                    activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }
                            // The current track's status is then set from the service: playing
                            // gives STREAMING or PLAYING depending on isStreaming, paused gives
                            // PAUSED, and any other state leaves the record alone. This step runs
                            // whether or not containsItem found a record.
                            if (sameList && currentlyPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.STREAMING);
                                        updated = true;
                                    } else {
                                        activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.PLAYING);
                                        updated = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the completeness reset is applied;
                    // playback statuses are not touched because there is no state to compare
                    // against.
                    int count = activity.playlist.size();
                    updated = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.containsItem(uri)
                                    && activity.audioCacheService.getCacheItem(uri).complete
                                    && !(cachingEnabled && activity.isCacheReady(uri))) {
                                activity.audioCacheService.setItemComplete(uri, false);
                                updated = true;
                            }
                        }
                    }
                }
            } else {
                updated = false;
            }
            // The flag is boxed because the raw AsyncTask signature passes Object; onPostExecute
            // casts it back to Boolean.
            return new Boolean(updated);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean updated = (Boolean) result;
            // A cancelled task, an unchanged cache or a missing list view leaves the adapter as it
            // is.
            if (!isCancelled() && updated && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Cache broadcasts need no handling on this screen.
        }
    }

    /**
     * Handles the service broadcasts that onStart registers. Every action is ignored while the
     * service holds another playlist, so this screen only reacts to its own list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Radio194177.this.isPlayingThisPlaylist()) {
                if ("com.mivorio.dev628627.app696305.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.mivorio.dev628627.app696305.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev628627.app696305.extra.PLAYER_TYPE", 0);
                    // Enum.valueOf throws IllegalArgumentException for a name that is not a
                    // PlaybackState constant and NullPointerException when the extra is missing.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {
                        // Preparing: the title comes from the service, the pause button is shown,
                        // blinking stops, and the seek bar and time label return to zero.
                        case Preparing:
                            if (Radio194177.this.audioService != null) {
                                Radio194177.this.setTrackTitle(Radio194177.this.audioService.getNowPlayingText());
                            }
                            Radio194177.this.updateControls(true);
                            Radio194177.this.stopBlinking();
                            if (Radio194177.this.seekBar != null) {
                                Radio194177.this.seekBar.setProgress(0);
                            }
                            Radio194177.this.setTimeText("0:00");
                            break;
                        case Stopped:
                            Radio194177.this.resetProgress();
                            Radio194177.this.updateControls(false);
                            Radio194177.this.stopBlinking();
                            // The title is cleared on stop, unless it already shows the no-track
                            // text, which is then kept.
                            if (Radio194177.this.statusText != null && !Radio194177.this.statusText.equals(Radio194177.this.getString(R.string.no_track))) {
                                Radio194177.this.setTrackTitle("");
                            }
                            break;
                        case Playing:
                            // Playing: refreshPlaybackUi restarts the once-a-second progress poll.
                            Radio194177.this.refreshPlaybackUi();
                            Radio194177.this.updateControls(true);
                            Radio194177.this.stopBlinking();
                            break;
                        case Paused:
                            // Paused: the play button returns and the time label starts blinking
                            // until the next state change stops it.
                            Radio194177.this.updateControls(false);
                            Radio194177.this.startBlinking();
                            break;
                        default:
                            break;
                    }
                    // After any state change the whole list is redrawn so that row icons follow
                    // the new state; recyclerView is assigned in onCreate, before onStart
                    // registers this receiver.
                    RecyclerView.Adapter adapter = Radio194177.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev628627.app696305.broadcast.POSITION_CHANGED".equals(action)) {
                    int seekPosition;
                    if (Radio194177.this.seekBar != null) {
                        // The seek bar is optional in the layout, so the time label is updated
                        // either way; a missing position extra counts as 0 and shows as 0:00.
                        seekPosition = intent.getIntExtra("com.mivorio.dev628627.app696305.extra.SEEK_POSITION", 0);
                        Radio194177.this.seekBar.setProgress(seekPosition);
                        Radio194177.this.setTimeText(TimeFormat.format(seekPosition));
                    } else {
                        seekPosition = intent.getIntExtra("com.mivorio.dev628627.app696305.extra.SEEK_POSITION", 0);
                        Radio194177.this.setTimeText(TimeFormat.format(seekPosition));
                    }
                } else if ("com.mivorio.dev628627.app696305.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String titleInfo = intent.getStringExtra("com.mivorio.dev628627.app696305.extra.NOW_PLAYING_TEXT");
                    // A null or empty text becomes the no-track string. A non-empty text becomes
                    // blank when the service is stopped and the title does not already show the
                    // no-track text. In every other case the text is shown as sent.
                    if (titleInfo != null) {
                        int titleLen = titleInfo.length();
                        if (titleLen == 0) {
                            titleInfo = Radio194177.this.getString(R.string.no_track);
                        } else if (Radio194177.this.audioService != null && Radio194177.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && Radio194177.this.statusText != null && !Radio194177.this.statusText.equals(Radio194177.this.getString(R.string.no_track))) {
                            titleInfo = "";
                        }
                    } else {
                        titleInfo = Radio194177.this.getString(R.string.no_track);
                    }
                    Radio194177.this.setTrackTitle(titleInfo);
                } else if ("com.mivorio.dev628627.app696305.broadcast.TRACK_CHANGED".equals(action)) {
                } else {
                    if ("com.mivorio.dev628627.app696305.broadcast.ERROR".equals(action)) {
                        String errorText = intent.getStringExtra("com.mivorio.dev628627.app696305.extra.ERROR_MESSAGE");
                        // An error broadcast with a message replaces the title line with it; one
                        // without a message leaves the title unchanged.
                        if (errorText != null) {
                            Radio194177.this.setTrackTitle(errorText);
                        }
                    }
                }
            }
        }
    }

    /**
     * Receives the answers to the LOAD, EXPAND and SAVE requests sent to
     * Radio194177_PlaylistManager. The playlist itself is not in the intent; it is read from the
     * manager's static getCurrentPlaylist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean sameAsService;
            Playlist.RepeatMode repeatMode;
            Playlist.PlaylistOrder shuffleMode;
            Playlist playlist;
            if ("com.mivorio.dev628627.app696305.Radio194177.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // sameAsService is computed before this.playlist is replaced. It is false when
                // there is no service, or when the service holds a non-null playlist that is not
                // the old one. It stays true when the service has no playlist at all, so a fresh
                // service receives the loaded list.
                sameAsService = true;
                if (Radio194177.this.audioService == null
                        || Radio194177.this.audioService.getPlaylist() != null && !Radio194177.this.audioService.getPlaylist().isSameAs(Radio194177.this.playlist)) {
                    sameAsService = false;
                }
                repeatMode = Playlist.RepeatMode.OFF;
                // getPlaylistMode still reads the old playlist here, so the shuffle setting
                // carries over to the loaded list, while repeat is always reset to OFF.
                shuffleMode = Radio194177.this.getPlaylistMode();
                playlist = Radio194177_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Radio194177.this.playlist = playlist;
                    Radio194177.this.playlist.repeatMode = repeatMode;
                    Radio194177.this.playlist.order = shuffleMode;
                    // The service's current index and state are aligned onto the new list before
                    // the adapter is rebuilt, so the highlighted row matches what is playing.
                    Radio194177.this.syncWithServicePlaylist(Radio194177.this.playlist);
                    Radio194177.this.setupAdapter();
                    // The loaded list is written back to its JSON file; the expand path below
                    // skips this because the expand request already sets SAVE_AFTER_EXPANDING.
                    Radio194177.this.savePlaylist();
                    if (sameAsService) {
                        Radio194177.this.audioService.setPlaylist(Radio194177.this.playlist);
                        Radio194177.this.audioService.playerType = 3;
                    }
                    Radio194177.this.refreshPlaybackUi();
                    // After the UI refresh, blinking resumes if the service is paused on this
                    // list, because refreshPlaybackUi only swaps the buttons.
                    if (Radio194177.this.audioService != null && Radio194177.this.isPlayingThisPlaylist()
                            && Radio194177.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        Radio194177.this.startBlinking();
                    }
                }
            } else if ("com.mivorio.dev628627.app696305.Radio194177.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved copy could be loaded, so the list is expanded from the resource arrays
                // instead; the answer comes back as PLAYLIST_EXPANDED or ERROR.
                Radio194177.this.expandPlaylist();
            } else if ("com.mivorio.dev628627.app696305.Radio194177.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handover as the loaded case, without saving or refreshing the playback UI;
                // the refresh spinner is hidden even when no playlist arrived.
                sameAsService = true;
                if (Radio194177.this.audioService == null
                        || Radio194177.this.audioService.getPlaylist() != null && !Radio194177.this.audioService.getPlaylist().isSameAs(Radio194177.this.playlist)) {
                    sameAsService = false;
                }
                repeatMode = Playlist.RepeatMode.OFF;
                shuffleMode = Radio194177.this.getPlaylistMode();
                playlist = Radio194177_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Radio194177.this.playlist = playlist;
                    Radio194177.this.playlist.repeatMode = repeatMode;
                    Radio194177.this.playlist.order = shuffleMode;
                    Radio194177.this.syncWithServicePlaylist(Radio194177.this.playlist);
                    Radio194177.this.setupAdapter();
                    if (sameAsService) {
                        Radio194177.this.audioService.setPlaylist(Radio194177.this.playlist);
                        Radio194177.this.audioService.playerType = 3;
                    }
                }
                Radio194177.this.hideRefreshAction();
            } else if ("com.mivorio.dev628627.app696305.Radio194177.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else {
                if ("com.mivorio.dev628627.app696305.Radio194177.PlaylistManager.broadcast.ERROR".equals(action)) {
                    // The status name goes through PlaylistStatus.valueOf, which throws on a name
                    // that is not a constant; only ERROR_EXPANDING hides the spinner, and other
                    // statuses are ignored.
                    String stateName = intent.getStringExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.STATUS");
                    if (stateName != null) {
                        switch (PlaylistStatus.valueOf(stateName)) {
                            case ERROR_EXPANDING:
                                Radio194177.this.hideRefreshAction();
                                return;
                            default:
                                return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Receives the two result actions of SetRingtoneService; neither of them changes this screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev628627.app696305.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev628627.app696305.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    private static boolean sInitialized = true;
    /**
     * Shared by every instance of this screen; isParentReachable asks it whether the parent screen
     * can be reached.
     */
    private static MivorioActivity.ActivityHelper sNavHelper = new MivorioActivity.ActivityHelper();
    /**
     * Set when the cache service connects; the code checks it for null before each download,
     * cancel, delete or progress call.
     */
    private AudioCacheService audioCacheService;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Content view of track info dialog 2, inflated in onCreateDialog; onSaveInstanceState reads
     * the scroll offset of its scroll view.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog, saved as TrackInfoScrollY and reapplied by a posted
     * scrollTo when the dialog is prepared.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are filled by showTrackInfo, shown by onPrepareDialog, and kept across
     * recreation under TrackInfo* keys; an empty or null value hides that dialog section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched for progress dialog 3; it survives recreation as
     * GettingTrackInfo, and onCreate then reloads the playlist with a zero maximum age.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running info fetch; cancelling progress dialog 3 or destroying the activity cancels it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI that isNewHtml treats as not new; it is kept across recreation under LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource track types require the manager to expand the list. This choice
     * decides between loading and building in place in onCreate, whether onStop saves, and whether
     * onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * Request to play the first track once both the adapter and the service are ready; the service
     * connection and setupAdapter each consume it, and onCreate starts it as false.
     */
    private boolean startPlaybackPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item, non-null only after onCreateOptionsMenu kept the refresh entry.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers that the spinner was requested before the menu existed; onCreateOptionsMenu
     * applies it, and it is saved as StartProgressWhenActionReady.
     */
    private boolean progressWhenReady;
    /**
     * Whether the refresh entry stays in the options menu; set when the playlist is expandable.
     */
    private boolean refreshNeeded;
    /**
     * True while info dialog 2 is meant to be visible; OK or cancel on the dialog clears it.
     */
    boolean showingTrackInfo;
    /**
     * Last text passed to setTrackTitle, recorded even when the title view is missing; compared
     * against the no-track string and saved as StatusText.
     */
    private String statusText;
    /**
     * -1 means not yet resolved; onCreate fills it from AppInfo.getDefaultColor.
     */
    int defaultColor;

    /**
     * This screen's list. After onServiceConnected finds the same list in the service it is
     * replaced by the service's own object, so both then share one current index.
     */
    private Playlist playlist;
    /**
     * Dropped when the cache service disconnects.
     */
    private PendingTask playlistLoader;

    /**
     * Player views are looked up by id on first use; onStop forgets the seek bar and the title
     * view so that they are looked up again later.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Ringtone request code (1 to 3) kept across permission dialogs and the system settings
     * screen; -1 means no request is pending.
     */
    private int pendingRequestCode;
    /**
     * List position that goes with the pending request code, -1 when none.
     */
    private int pendingRequestType;
    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType;
    /**
     * One Toast is created lazily and reused, only its text changes.
     */
    private Toast toast;
    private int toolbarTint;
    private int toolbarColor;
    private int accentColor;
    /**
     * serviceBound follows the connection callbacks, and bindRequested guards against a second
     * bindService before the first connects; onStop unbinds when either is set.
     */
    private boolean serviceBound;
    private boolean bindRequested;
    private boolean ringtoneAllowed;
    private boolean notificationAllowed;
    private boolean alarmAllowed;
    private boolean shareAllowed;
    private boolean shareMenuEnabled;
    /**
     * Visibility the blink timer applies on its next tick.
     */
    private boolean blinkOn;
    /**
     * A no-argument Handler posts to the looper of the thread that constructs the activity;
     * showTrackInfo and the error callbacks use it to reach the UI thread.
     */
    private final Handler handler;
    /**
     * Display rotation captured in onCreate; -1 until then.
     */
    private int lastRotation;
    private ServiceConnection playerConnection;
    private ServiceConnection cacheConnection;
    private BlinkTimer blinker;
    private Runnable progressUpdater;

    /**
     * Sets the starting flags and creates the two service connections, the blink timer and the
     * progress poll; -1 marks the colour, the pending request fields and the rotation as not yet
     * known.
     */
    public Radio194177() {
        this.defaultColor = -1;
        this.pendingRequestCode = -1;
        this.pendingRequestType = -1;
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        this.toolbarTint = -536870913;
        this.accentColor = -536870913;
        this.serviceBound = false;
        this.bindRequested = false;
        this.ringtoneAllowed = false;
        this.notificationAllowed = false;
        this.alarmAllowed = false;
        this.shareAllowed = true;
        this.shareMenuEnabled = true;
        this.blinkOn = false;
        this.handler = new Handler();
        this.lastRotation = -1;
        // Connection to AudioService, bound in onStart and by playTrack when not yet bound.
        this.playerConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder service) {
                // The binder is cast to ServiceBinder and the service is taken from its reference,
                // so audioService can still be null here; the later steps check it.
                Radio194177.this.audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
                Radio194177.this.serviceBound = true;
                Radio194177.this.refreshPlaybackUi();
                // A service already paused on this list makes the time label blink at once on
                // connect.
                if (Radio194177.this.audioService != null && Radio194177.this.isPlayingThisPlaylist() && Radio194177.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    Radio194177.this.startBlinking();
                }
                if (Radio194177.this.playlist != null && Radio194177.this.audioService != null) {
                    Playlist audioServicePlaylist = Radio194177.this.audioService.getPlaylist();
                    // Handover rules: an empty service gets this list without autoplay; a service
                    // holding the same list lends its instance, so the screen and the adapter then
                    // track the service's current index; a service holding a different, non-empty
                    // list is left alone.
                    if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
                        Radio194177.this.audioService.setPlaylist(Radio194177.this.playlist);
                        Radio194177.this.audioService.playerType = 3;
                        Radio194177.this.audioService.setAutoPlay(false);
                    } else if (Radio194177.this.playlist.isSameAs(audioServicePlaylist)) {
                        Radio194177.this.playlist = audioServicePlaylist;
                        Radio194177.this.audioService.playerType = 3;
                        Radio194177.this.audioService.setAutoPlay(false);
                        // recyclerView is assigned in onCreate, before onStart binds, so it is set
                        // when this callback runs.
                        PlaylistAdapter adapter = (PlaylistAdapter) Radio194177.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                    // A pending start request plays track 0 as soon as the service is available
                    // and is then cleared, so it fires at most once.
                    if (Radio194177.this.startPlaybackPending) {
                        Radio194177.this.playTrack(0);
                        Radio194177.this.startPlaybackPending = false;
                    }
                }
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                // Only the flag is cleared; audioService keeps its last reference until onDestroy.
                Radio194177.this.serviceBound = false;
            }
        };
        // Connection to the cache service; on connect it switches the cache to this screen's own
        // data file, so cache records are kept per screen.
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder service) {
                Radio194177.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
                Radio194177.this.cacheServiceBound = true;
                Radio194177.this.audioCacheService.switchCache("Radio194177_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                Radio194177.this.cacheServiceBound = false;
                Radio194177.this.playlistLoader = null;
            }
        };
        // Each tick applies blinkOn and then flips it, so the time label alternates between
        // visible and invisible; stopBlinking forces it back to visible.
        this.blinker = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (Radio194177.this.timeCurrentView != null) {
                    if (Radio194177.this.blinkOn) {
                        Radio194177.this.timeCurrentView.setVisibility(View.VISIBLE);
                    } else {
                        Radio194177.this.timeCurrentView.setVisibility(View.INVISIBLE);
                    }
                    Radio194177.this.blinkOn = !Radio194177.this.blinkOn;
                }
            }
        });
        // Reads the position once and reposts itself every 1000 ms while the service is playing,
        // so the poll ends on its own after a pause or stop. A position of -1 is shown as 0:00.
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (Radio194177.this.audioService != null) {
                    int position;
                    if (Radio194177.this.seekBar == null) {
                        position = Radio194177.this.audioService.getPosition();
                        if (position != -1) {
                            Radio194177.this.setTimeText(TimeFormat.format(position));
                        } else {
                            Radio194177.this.setTimeText("0:00");
                        }
                        if (Radio194177.this.audioService.isPlaying()) {
                            // Without a seek bar the poll is posted on the time label, otherwise
                            // on the seek bar.
                            Radio194177.this.timeCurrentView.postDelayed(Radio194177.this.progressUpdater, 1000);
                        }
                    } else {
                        position = Radio194177.this.audioService.getPosition();
                        if (position != -1) {
                            Radio194177.this.seekBar.setProgress(position);
                            Radio194177.this.setTimeText(TimeFormat.format(position));
                        } else {
                            Radio194177.this.seekBar.setProgress(position);
                            Radio194177.this.setTimeText("0:00");
                        }
                        if (Radio194177.this.audioService.isPlaying()) {
                            Radio194177.this.seekBar.postDelayed(Radio194177.this.progressUpdater, 1000);
                        }
                    }
                }
            }
        };
    }

    /**
     * Gives "radio_event": the lower-cased prefix joined to "_event".
     */
    private static String buildEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Shuffle order is taken from this screen's playlist first, then from the service, and
     * SEQUENTIAL is the default when neither exists.
     */
    private Playlist.PlaylistOrder getPlaylistMode() {
        Playlist.PlaylistOrder order = null;
        if (order == null) {
            if (this.playlist != null) {
                order = this.playlist.order;
            } else {
                if (this.audioService != null) {
                    order = this.audioService.getPlaylistOrder();
                } else {
                    order = Playlist.PlaylistOrder.SEQUENTIAL;
                }
            }
        }
        return order;
    }

    /**
     * True only when a service is bound, this screen has a list, and the service holds the same
     * list by isSameAs.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Publishes a bare playlist (asset path, shuffle setting, repeat OFF, this class name) through
     * the manager's static slot, then asks the manager to fill it from the four resource arrays
     * and save the result as JSON. The answer arrives in PlaylistManagerReceiver as
     * PLAYLIST_EXPANDED or ERROR, and the refresh spinner runs meanwhile.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev628627.app696305.Radio194177.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio194177_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio194177/radio_playlist_696305_628627_194177";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.order = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.className = getClass().getName();
        Radio194177_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.FILES_RES_ID", R.array.Radio194177_track_files);
        expandIntent.putExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio194177_track_titles);
        expandIntent.putExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio194177_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio194177_track_types);
        expandIntent.putExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.FILENAME", "Radio194177_playlist.json");
        expandIntent.putExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshAction();
    }

    /**
     * Updates the player only when the service plays this list; otherwise the screen keeps its
     * current look.
     */
    void refreshPlaybackUi() {
        int position;
        if (this.audioService != null && isPlayingThisPlaylist()) {
            if (this.audioService.hasCurrentTrack()) {
                // The title is rewritten only while the title view has not been looked up;
                // playTrack and onStop clear that view so the next refresh sets the title again.
                if (this.trackTitleView == null) {
                    setTrackTitle(this.audioService.getNowPlayingText());
                }
                position = this.audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormat.format(position));
                } else {
                    setTimeText("0:00");
                }
                // The first poll runs one second later, and from then on it reposts itself.
                if (this.audioService.isPlaying() && this.timeCurrentView != null) {
                    this.timeCurrentView.postDelayed(this.progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            // updateControls rechecks isPlayingThisPlaylist, so a playing service on this list
            // shows the pause button.
            updateControls(this.audioService.isPlaying());
        }
    }

    /**
     * Looks the label up on first use and silently does nothing when the layout has none.
     */
    private void setTimeText(String text) {
        if (this.timeCurrentView == null) {
            this.timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(text);
        }
    }

    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    private void startBlinking() {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }

    private void stopBlinking() {
        // The label is forced visible after stopping, so a stop during an invisible phase does not
        // leave the time hidden.
        if (this.blinker != null && this.timeCurrentView != null) {
            this.blinker.stop();
            this.timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The first call creates the adapter with this activity as its context and its three
     * listeners; later calls only give the existing adapter the new list. It then restores the
     * scroll position that saveListState stored as listIndex, and may consume a pending start
     * request.
     */
    void setupAdapter() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio194177));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int index = prefs.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(index);
                }
            }
            if (this.startPlaybackPending && this.playlist != null && this.audioService != null) {
                boolean playingThis = this.playlist.isSameAs(this.audioService.getPlaylist());
                // A pending start plays the first track only if the service is stopped or is
                // paused on another playlist. Either way the request is cleared.
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !playingThis)) {
                    playTrack(0);
                }
                this.startPlaybackPending = false;
            }
        }
    }

    private void updateControls(boolean playing) {
        // The play and pause buttons swap visibility. A true argument only counts when the service
        // plays this list; for example, updateControls(true) while the service plays another list
        // still shows the play button.
        if (playing && isPlayingThisPlaylist()) {
            playing = true;
        } else {
            playing = false;
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (playing) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (playing) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The list is published through the manager's static slot before the SAVE intent, because the
     * intent carries only the file name; the reply is PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev628627.app696305.Radio194177.PlaylistManager.action.SAVE", null, this, Radio194177_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.FILENAME", "Radio194177_playlist.json");
        Radio194177_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(saveIntent);
    }

    /**
     * Stores the first fully visible row, with -1 (nothing fully visible) becoming 0, plus the
     * list's playback state and current index. commit writes synchronously, so the values are in
     * place before the next setupAdapter reads listIndex.
     */
    private void saveListState() {
        if (this.layoutManager != null) {
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    // Aligns the current track of the new playlist with the one the service is playing, then hands it to the service.
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Index alignment runs only when the service's list is not equal to this.playlist
                // but matches the new list by isSameAs; a service list unrelated to the new one
                // ends the method without handing anything to the service.
                if (!servicePlaylist.isEqualTo((Object) this.playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if its item at that index is the
                    // service's current item; otherwise the current item is looked up in the new
                    // list, first as an item and then by URI. For example, if the playing station
                    // moved from index 4 to 2 in the new list, the index becomes 2.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that is not valid, such as -1 when nothing matched, leaves the new
                    // list's current index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied whenever the service has a list, even when the
                // alignment was skipped.
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }
            // The new list goes to the service even when the service had none before.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * May be called from a fetch callback, so the task and pending item are cleared at once and
     * all view work is posted to the handler. The posted step removes progress dialog 3, fills the
     * trackInfo fields and shows info dialog 2.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    Radio194177.this.removeDialog(3);
                    String newLine = System.getProperty("line.separator");
                    // Compared by identity: a null result or the ShoutcastInfo.empty() instance
                    // leaves only the item's title and no server section.
                    if (info == null || info == ShoutcastInfo.empty()) {
                        Radio194177.this.trackInfoTitle = item.title;
                        Radio194177.this.trackInfoShoutcast = "";
                    } else {
                        // A non-empty song title is appended below the item title after a blank
                        // line.
                        if (info.getSongTitle().length() > 0) {
                            Radio194177.this.trackInfoTitle = item.title + newLine + newLine + info.getSongTitle();
                        } else {
                            Radio194177.this.trackInfoTitle = item.title;
                        }
                        String status;
                        if (info.online != 0) {
                            status = Radio194177.this.getString(R.string.metadata_status_online);
                        } else {
                            status = Radio194177.this.getString(R.string.metadata_status_offline);
                        }
                        // The server section has five lines joined by the platform line separator:
                        // online or offline, current and unique listeners, peak listeners, maximum
                        // listeners, and bitrate.
                        Radio194177.this.trackInfoShoutcast = status + newLine + Radio194177.this.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine + Radio194177.this.getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine + Radio194177.this.getString(R.string.metadata_max_listeners, info.maxListeners) + newLine + Radio194177.this.getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    // Artist, album and year are blanked so that onPrepareDialog hides those
                    // sections for this kind of item.
                    Radio194177.this.trackInfoArtist = "";
                    Radio194177.this.trackInfoAlbum = "";
                    Radio194177.this.trackInfoYear = "";
                    Radio194177.this.trackInfoDescription = item.description;
                    Radio194177.this.trackInfoScrollY = 0;
                    Radio194177.this.showingTrackInfo = true;
                    Radio194177.this.showDialog(2);
                    // Only the analytics label depends on whether the URI differs from
                    // lastBadHtml.
                    if (Radio194177.this.isNewHtml(item.uri)) {
                        Analytics.logScreenView("Radio", "Show Track Info", "Valid 7.html");
                    } else {
                        Analytics.logScreenView("Radio", "Show Track Info", "Invalid 7.html");
                    }
                }
            });
        }
    }

    /**
     * Applies the mode to the service and to this list, then stores its name as REPEAT_MODE in the
     * shared AudioActivity preferences file. A toast appears only for a non-empty message, so the
     * options menu, which passes null, shows none.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(newMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = newMode;
        }
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev628627.app696305.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Keeps the code and position, then asks for confirmation. OK (which is -1, BUTTON_POSITIVE)
     * opens the system write-settings screen for this package with request code 50, which
     * onActivityResult handles; Cancel (-2), any other button, or dismissing the dialog clears the
     * pending request.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int position) {
        this.pendingRequestCode = requestCode;
        this.pendingRequestType = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -2:
                        Radio194177.this.pendingRequestCode = -1;
                        Radio194177.this.pendingRequestType = -1;
                        return;
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev628627.app696305"));
                        Radio194177.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Radio194177.this.pendingRequestCode = -1;
                        Radio194177.this.pendingRequestType = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Radio194177.this.pendingRequestCode = -1;
                Radio194177.this.pendingRequestType = -1;
            }
        });
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by the `which` argument.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Ignores null or empty messages; one Toast instance is reused and only its text is updated.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * A colour of -1 means the tint is derived from the toolbar theme's foreground colour; any
     * other value is used directly. If the theme attribute is missing, the tint keeps its previous
     * value. The accent colour falls back to the tint, and play, pause, stop, the title and the
     * time label are all drawn in the tint.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.toolbarTint = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            this.toolbarTint = color;
        }
        this.accentColor = this.toolbarTint;
        int accentTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (accentTheme != 0) {
            this.accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, accentTheme), this.toolbarTint);
        }
        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(this.toolbarTint, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(this.toolbarTint, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(this.toolbarTint);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(this.toolbarTint);
        }
        ImageView v = (ImageView) findViewById(R.id.stop);
        if (v != null) {
            v.setColorFilter(this.toolbarTint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the order on both this list and the service's list, which may be different objects, and
     * stores the name as PLAYLIST_MODE in the shared preferences file.
     */
    private void setPlaylistMode(Playlist.PlaylistOrder newMode, String message) {
        if (this.playlist != null) {
            this.playlist.order = newMode;
        }
        Playlist servicePlaylist = null;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.order = newMode;
        }
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev628627.app696305.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions from the adapter are ignored. buildEventName and
        // getActivityTitleForAnalytics are called here, but the event logged uses fixed strings.
        if (position >= 0) {
            playTrack(position);
            buildEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Play", "Radio194177");
        }
    }

    /**
     * Each entry carries the row position as its item id and the action as its group: 6 for info,
     * 1 ringtone, 2 notification, 3 alarm, 4 share. The ringtone entry also needs telephony. With
     * the flag values the constructor sets, only info and share are added.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneAllowed && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Reads the row position back from the item id and dispatches on the group; an id of -1 and
     * unknown groups go to the superclass, and every group handled here returns true. Groups 11 to
     * 19 cover cache and playback actions that this class's own menu does not add.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index;
        AudioItem item2;
        Intent intent;
        boolean success;
        index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
                case 1:
                    // Groups 1 to 3 go straight to the storage-permission step when writing system
                    // settings is already allowed, and otherwise through the write-settings
                    // request first.
                    if (this.ringtoneAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;
                case 2:
                    if (this.notificationAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;
                case 3:
                    if (this.alarmAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;
                case 4:
                    if (this.shareAllowed) {
                        intent = null;
                        if (this.playlist != null) {
                            item2 = this.playlist.getItem(index);
                            if (item2 != null) {
                                String status = describeTrack(item2);
                                // When describeTrack finds nothing to say, the share text falls
                                // back to "listening to" plus the app name.
                                if (status.length() == 0) {
                                    status = getString(R.string.listening_to, AppInfo.getAppName(this, this.defaultColor));
                                }
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", status);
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
                case 6:
                    if (this.playlist != null) {
                        item2 = this.playlist.getItem(index);
                        if (item2 != null) {
                            item2.type.isLive();
                            // Stores the item and shows progress dialog 3; onPrepareDialog for
                            // that dialog starts the actual fetch.
                            this.pendingTrackInfoItem = item2;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if (this.playlist != null) {
                        item2 = this.playlist.getItem(index);
                        // Only downloadable, non-live items are cached. The bound cache service is
                        // called directly when present; otherwise a DOWNLOAD intent starts it,
                        // with the autoplay extra matching the direct call's last argument.
                        if (item2 != null && item2.isDownloadable() && !item2.type.isLive()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(item2.uri, false, true);
                            } else {
                                intent = new Intent("com.mivorio.dev628627.app696305.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev628627.app696305.extra.FROM_URI", item2.uri);
                                intent.putExtra("com.mivorio.dev628627.app696305.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            buildEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", "Radio194177");
                        }
                    }
                    break;
                case 12:
                    if (this.playlist != null) {
                        item2 = this.playlist.getItem(index);
                        if (item2 != null && item2.isDownloadable() && !item2.type.isLive()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(item2.uri, false, false);
                            } else {
                                intent = new Intent("com.mivorio.dev628627.app696305.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev628627.app696305.extra.FROM_URI", item2.uri);
                                intent.putExtra("com.mivorio.dev628627.app696305.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 13:
                    if (this.playlist != null && this.audioCacheService != null) {
                        item2 = this.playlist.getItem(index);
                        if (item2 != null) {
                            // Cancelling needs the bound cache service; without it nothing
                            // happens.
                            this.audioCacheService.cancelDownload(item2.uri);
                        }
                    }
                    break;
                case 14:
                    playTrack(index);
                    buildEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio194177");
                    break;
                case 15:
                    playTrack(index);
                    buildEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio194177");
                    break;
                case 16:
                    // Pause and stop are sent only when the service plays this list and the row is
                    // its current track, so pressing them on another row does nothing.
                    if (this.audioService != null && this.playlist != null
                            && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        startService(intent);
                    }
                    break;
                case 17:
                    if (this.audioService != null && this.playlist != null
                            && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        startService(intent);
                    }
                    break;
                case 18:
                    if (this.audioService != null && this.playlist != null) {
                        boolean itemChanged;
                        // For the current track the service position is reset as well as the cache
                        // progress; for other rows only the cache progress is reset to 0. The list
                        // redraws only if something changed.
                        if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoPlay(false);
                            this.audioService.resetPosition();
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setItemProgress(this.playlist.getUri(index), 0);
                            }
                            itemChanged = true;
                        } else if (this.audioCacheService != null) {
                            this.audioCacheService.setItemProgress(this.playlist.getUri(index), 0);
                            itemChanged = true;
                        } else {
                            itemChanged = false;
                        }
                        if (itemChanged) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (this.playlist != null) {
                        item2 = this.playlist.getItem(index);
                        if (item2 != null) {
                            if (this.audioCacheService != null) {
                                // Deletion uses the bound cache service, or else a DELETE intent
                                // that starts it.
                                this.audioCacheService.deleteItem(item2.uri);
                            } else {
                                intent = new Intent("com.mivorio.dev628627.app696305.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev628627.app696305.extra.FROM_URI", item2.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            success = true;
        } else {
            success = super.onContextItemSelected(item);
        }
        return success;
    }

    /**
     * Keeps the code and position, then checks storage write permission (0 is PERMISSION_GRANTED).
     * Without it, either a rationale dialog or the system prompt is shown, and
     * onRequestPermissionsResult finishes the job. With it, codes 1, 2 and 3 become types 1, 2 and
     * 4, and the pending request is cleared.
     */
    private void setRingtoneWithPermission(int requestCode, final int position) {
        this.pendingRequestCode = requestCode;
        this.pendingRequestType = position;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case -2:
                                Radio194177.this.pendingRequestCode = -1;
                                Radio194177.this.pendingRequestType = -1;
                                return;
                            case -1:
                                // The request code is read from the field at click time, so
                                // onRequestPermissionsResult sees the code that was kept when this
                                // method was called.
                                ActivityCompat.requestPermissions(Radio194177.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio194177.this.pendingRequestCode);
                                return;
                            default:
                                Radio194177.this.pendingRequestCode = -1;
                                Radio194177.this.pendingRequestType = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Radio194177.this.pendingRequestCode = -1;
                        Radio194177.this.pendingRequestType = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        switch (requestCode) {
            case 1:
                setRingtoneOfType(position, 1);
                break;
            case 2:
                setRingtoneOfType(position, 2);
                break;
            case 3:
                setRingtoneOfType(position, 4);
                break;
            default:
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingRequestType = -1;
    }

    /**
     * Needs external storage in the "mounted" state and a valid, non-live item. Type 1 also needs
     * telephony. The item, the playlist folder and the type then go to SetRingtoneService, and
     * every other case ends in an error toast.
     */
    private void setRingtoneOfType(int position, int ringtoneType) {
        Intent setTone;
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem selectedItem = null;
                if (this.playlist.isValidIndex(position)) {
                    selectedItem = this.playlist.getItem(position);
                }
                if (selectedItem != null) {
                    if (selectedItem.type.isLive()) {
                        // getTypeName names the sound type in the message; it throws for types
                        // other than 1, 2 and 4, and the callers only pass those.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    } else if (hasTelephony() || ringtoneType != 1) {
                        setTone = new Intent(this, SetRingtoneService.class);
                        setTone.putExtra("com.mivorio.dev628627.app696305.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        setTone.putExtra("com.mivorio.dev628627.app696305.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        setTone.putExtra("com.mivorio.dev628627.app696305.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(setTone);
                        return;
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * statusText is recorded even when no title view exists, so the saved state and later
     * comparisons still see it.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    private boolean canWriteSettings() {
        // Before API 23 there is no runtime gate on system settings, so writing is treated as
        // allowed.
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    private boolean hasTelephony() {
        // A missing TelephonyManager counts as telephony present; only phone type 0
        // (PHONE_TYPE_NONE, as on a Wi-Fi-only tablet) returns false.
        TelephonyManager tm = (TelephonyManager) getSystemService("phone");
        if (tm == null || tm.getPhoneType() != 0) {
            return true;
        }
        return false;
    }

    /**
     * Replaces the refresh action with a spinner layout; before the menu exists it only sets
     * progressWhenReady so that onCreateOptionsMenu shows the spinner later.
     */
    private void showRefreshAction() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
            this.progressWhenReady = false;
            return;
        }
        this.progressWhenReady = true;
    }

    /**
     * Clearing the action view brings back the plain refresh icon and also drops any deferred
     * spinner request.
     */
    void hideRefreshAction() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, (View) null);
        }
        this.progressWhenReady = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean trackInfoAutoShow;
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Radio194177_activity_title);
        // Inflates the radio control bar into the ViewStub and hides the stub if nothing was
        // inflated.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        if (this.stopButton == null) {
            this.stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }
        // The list is looked up without a null check, and later code relies on it being set.
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.defaultColor == -1) {
            this.defaultColor = AppInfo.getDefaultColor(this);
        }
        boolean trackInfoNeeded = false;
        // Restores the dialog state, the title, the spinner flags and the expandability saved by
        // onSaveInstanceState; a pending info item counts as a dialog to restore.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoAutoShow = this.showingTrackInfo;
            if (this.pendingTrackInfoItem != null) {
                trackInfoAutoShow = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            trackInfoNeeded = trackInfoAutoShow;
        }
        this.startPlaybackPending = false;
        // When the manager is not already busy, an expandable list is requested from the manager
        // and a plain list is built synchronously from the resource arrays. When it is busy, the
        // answer to the earlier request arrives later by broadcast and only the flags and spinner
        // are set here.
        if (!Radio194177_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio194177_track_types, R.array.Radio194177_track_files);
            if (this.playlistExpandable) {
                this.refreshNeeded = true;
                // Maximum age of the saved copy, 86400000 ms (24 hours); it is sent as 0 when the
                // info dialog has to be restored.
                long maxAge = 86400000;
                if (this.showingTrackInfo || trackInfoNeeded) {
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio194177/radio_playlist_696305_628627_194177";
                Playlist.PlaylistExpander withResources = expander.withResources(this, R.array.Radio194177_track_files, R.array.Radio194177_track_titles, R.array.Radio194177_track_descriptions, R.array.Radio194177_track_types);
                withResources.source = Playlist.PlaylistSource.AUTOMATIC;
                withResources.order = getPlaylistMode();
                withResources.repeatMode = Playlist.RepeatMode.OFF;
                withResources.className = getClass().getName();
                this.playlist = withResources.build();
                setupAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                // Only a fresh start recomputes expandability; after recreation the saved flags
                // are kept.
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio194177_track_types, R.array.Radio194177_track_files);
                this.refreshNeeded = this.playlistExpandable;
            }
            if (Radio194177_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys change media volume on this
        // screen.
        setVolumeControlStream(3);
        AdHelper.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }
        // Theme-derived colours apply until onToolbarSwatchReady delivers swatch colours.
        applyToolbarColor(-1);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The play mode preference is read again on each start.
        this.playerType = PodcastPreferences.getPlayMode(this);
        // Flag 1 is BIND_AUTO_CREATE, so binding also creates the service; bindRequested prevents
        // a second bind before the connection arrives.
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            Intent serviceIntent = new Intent("com.mivorio.dev628627.app696305.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev628627.app696305.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, this.playerConnection, 1);
        }
        IntentFilter filter;
        // Each receiver is registered only when its field is null, and onStop unregisters it and
        // nulls the field, so every start registers a fresh receiver.
        if (this.audioServiceReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev628627.app696305.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev628627.app696305.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev628627.app696305.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev628627.app696305.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev628627.app696305.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.ringtoneReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev628627.app696305.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev628627.app696305.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                registerReceiver(this.ringtoneReceiver, filter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev628627.app696305.Radio194177.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev628627.app696305.Radio194177.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev628627.app696305.Radio194177.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev628627.app696305.Radio194177.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev628627.app696305.Radio194177.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                registerReceiver(this.playlistManagerReceiver, filter);
            }
        }
        // Before the service connects this does nothing; onServiceConnected repeats the refresh.
        refreshPlaybackUi();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable list is saved on stop unless the manager is already saving or expanding
        // it.
        if (this.playlistExpandable && !Radio194177_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // Cancelling the cache pass stops its loop between items.
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // Unbinds after a completed bind or a pending one, and resets both flags so that onStart
        // binds again.
        if (this.serviceBound || this.bindRequested) {
            unbindService(this.playerConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        stopBlinking();
        if (this.audioServiceReceiver != null) {
            unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // The seek bar and title view are forgotten so they are looked up again after the next
        // start; stopBlinking runs before this so the time label is left visible.
        this.trackTitleView = null;
        this.seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels an info fetch still running so it does not post results to a destroyed screen.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackInfoItem = null;
        // audioService is kept after unbinding in onStop and is released only here.
        this.audioService = null;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The keys written here must match those read in onCreate. The scroll offset is taken from the
     * live dialog only while it is showing; otherwise the last stored offset is saved.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.radio_list_options_menu, menu);
        // Share is either pinned to the action bar (2 is SHOW_AS_ACTION_ALWAYS) with its icon, or
        // removed from the menu.
        if (this.shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(2);
                if (item != null) {
                    item.setShowAsAction(2);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh entry stays only for expandable lists, and a spinner requested earlier is
        // applied now that the item exists.
        if (this.refreshNeeded) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressWhenReady) {
                showRefreshAction();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The result comes from the superclass's three-argument overload, which receives the
        // inflater and the menu.
        return super.onCreateOptionsMenu(mi, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handled records whether this method consumed the item; false lets the superclass see it
        // as well.
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_on:
                // Shuffle items are applied here and still leave handled false, so the superclass
                // receives them too.
                setPlaylistMode(Playlist.PlaylistOrder.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                // Repeat items are handled only when a playlist exists.
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.goto_current_track:
                // Scrolls so the current track is the top row, or tells the user there is none.
                if (this.playlist != null && this.playlist.isValidIndex(this.playlist.getCurrentIndex())) {
                    this.layoutManager.scrollToPositionWithOffset(this.playlist.getCurrentIndex(), 0);
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            case R.id.share: {
                // Prefers the service's current track: "listening to" plus its title, unless that
                // title is empty or the no-track text, followed by the URI when shareable. For
                // example, the title "T" with shareable URI u gives the listening-to text for T,
                // then a space, then u. Without a current service track, describeTrack of this
                // list's current item is used, and the app name is the last fallback.
                String status = "";
                if (this.audioService != null && this.audioService.hasCurrentTrack()) {
                    String title = this.audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        status = getString(R.string.listening_to, title);
                    }
                    AudioItem item2 = this.audioService.getCurrentItem();
                    if (item2 != null && item2.hasShareableUri()) {
                        if (status.length() > 0) {
                            status = status + " ";
                        }
                        status = status + item2.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    status = describeTrack(this.playlist.getCurrentItem());
                }
                if (status.length() == 0) {
                    status = getString(R.string.listening_to, AppInfo.getAppName(this, this.defaultColor));
                }
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", status);
                startActivity(intent);
                break;
            }
            case R.id.refresh:
                // The scroll position is stored first so that setupAdapter can restore it when the
                // expanded list arrives.
                saveListState();
                expandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio194177");
                Analytics.logScreenView("Radio", "Refresh", null);
                break;
            default:
                handled = false;
                break;
        }
        if (handled || super.onOptionsItemSelected(item)) {
            return true;
        }
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1, 2 and 3 map to sound types 1, 2 and 4 and use the remembered position;
        // grantResults[0] of 0 means granted. The pending request is cleared in every case.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtoneOfType(this.pendingRequestType, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtoneOfType(this.pendingRequestType, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtoneOfType(this.pendingRequestType, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingRequestType = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the write-settings screen opened by requestWriteSettingsPermission. If writing is
        // now allowed and a request is pending, it is retried, which then goes through the
        // storage-permission check.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (!(this.pendingRequestCode == -1 || this.pendingRequestType == -1)) {
                    setRingtoneWithPermission(this.pendingRequestCode, this.pendingRequestType);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingRequestType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For expandable lists the manager's last recorded status decides: EXPANDED expands again
        // and SAVED reloads with the 24-hour maximum age; other statuses do nothing.
        if (this.playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus savedStatus = Radio194177_PlaylistManager.readStatus(this);
            if (savedStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (savedStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which triggers an
     * expansion.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.mivorio.dev628627.app696305.Radio194177.PlaylistManager.action.LOAD", null, this, Radio194177_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.FILENAME", "Radio194177_playlist.json");
        loadIntent.putExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return sNavHelper.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being retained; onPause clears the flag.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Every pause stores the scroll position and the playback state.
        saveListState();
        this.retainingInstance = false;
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    // Play gives this list to the service and starts at its current index, or at 0
                    // when there is no list.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    playIntent.putExtra("com.mivorio.dev628627.app696305.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.mivorio.dev628627.app696305.extra.PLAYER_TYPE", 3);
                    startService(playIntent);
                    buildEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio194177");
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // Previous and next go through the service when it plays this list; otherwise only
                // this list's current index moves and the rows redraw, without starting playback.
                if (isPlayingThisPlaylist()) {
                    Intent prevIntent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                    startService(prevIntent);
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    startService(nextIntent);
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE and shows a toast
                // for the new state.
                if (getPlaylistMode() == Playlist.PlaylistOrder.SEQUENTIAL) {
                    setPlaylistMode(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The repeat indicator cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to
                // OFF; with no playlist it starts from OFF.
                switch (this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            }
        }
    }

    // Builds the "listening to" text: title with artist, album and year in brackets, plus the link when shareable.
    private String describeTrack(AudioItem item) {
        String text;
        if (item != null) {
            text = item.title;
            if (text != null && text.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Non-empty details go in brackets in the order artist, album, year, joined by
                // commas. For example, title "T", artist "A", no album and year "Y" gives "T (A,
                // Y)".
                if (hasArtist || hasAlbum || hasYear) {
                    String details = text + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    text = details + ")";
                }
                // A shareable URI is appended after a space.
                if (item.hasShareableUri()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + item.uri;
                }
            } else {
                // Without a title, the URI alone is used, or nothing when the URI is empty too.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                } else {
                    text = "";
                }
            }
        } else {
            text = "";
        }
        // Non-empty text is wrapped in the listening-to string; an empty result stays empty so the
        // caller can fall back.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        // Managed dialogs are created once per id and prepared on each show; removeDialog(3)
        // elsewhere forces the progress dialog to be created again next time.
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // Info dialog 2: closing it with OK or by cancelling clears showingTrackInfo, so
                // it is not restored after recreation.
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface di, int which) {
                        Radio194177.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface di) {
                        Radio194177.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                // Indeterminate progress dialog 3; cancelling it stops the running fetch and
                // removes the dialog.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface di) {
                        if (Radio194177.this.trackInfoTask != null) {
                            Radio194177.this.trackInfoTask.cancel(true);
                            Radio194177.this.trackInfoTask = null;
                            Radio194177.this.pendingTrackInfoItem = null;
                            Radio194177.this.removeDialog(3);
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
    protected void onPrepareDialog(int id, Dialog dialog) {
        TextView tv;
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Fills the title, or shows a "no title" text when it is empty, then shows or hides
            // each of the artist, album, year, server and description sections, with heading,
            // divider and text together, depending on whether its string is empty.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                tv = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    if (this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) {
                        tv.setText(getString(R.string.track_has_no_title));
                    } else {
                        tv.setText(this.trackInfoTitle);
                    }
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(this.trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(this.trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(this.trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(this.trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(this.trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so that it runs after the dialog has laid out
                            // its new text; an immediate scrollTo could be cut short by the
                            // content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, Radio194177.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        } else if (id == 3) {
            // Starts the fetch that fills dialog 2. A live item whose URI differs from lastBadHtml
            // gets a remote fetch, and one matching it gets the dialog with no server info. A
            // non-live asset is read from the app's assets, and any other item is read as a
            // stream. With no item, the dialog is removed and an error toast is shown.
            final AudioItem item = this.pendingTrackInfoItem;
            TrackInfoCallback callback;
            if (item != null) {
                if (item.type.isLive()) {
                    if (isNewHtml(item.uri)) {
                        this.pendingTrackInfoItem = item;
                        callback = new TrackInfoCallback() {
                            @Override
                            public void onCompletion(AudioItem readItem, ShoutcastInfo result) {
                                Radio194177.this.showTrackInfo(item, result);
                            }

                            @Override
                            public void onError(int error) {
                                Radio194177.this.trackInfoTask = null;
                                Radio194177.this.pendingTrackInfoItem = null;
                                // On a remote error, TrackInfoResolveCallback handles the error
                                // for this URI first, and then the "unable to get info" step is
                                // posted to the UI thread.
                                new TrackInfoResolveCallback(Radio194177.this, item).onError(item.uri, error);
                                Radio194177.this.handler.post(new UnableToGetInfoRunnable(Radio194177.this));
                            }
                        };
                        RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(callback);
                        this.trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    this.pendingTrackInfoItem = item;
                    callback = new TrackInfoCallback() {
                        @Override
                        public void onCompletion(AudioItem readItem, ShoutcastInfo result) {
                            Radio194177.this.showTrackInfo(item, result);
                        }

                        @Override
                        public void onError(int error) {
                            Radio194177.this.trackInfoTask = null;
                            Radio194177.this.pendingTrackInfoItem = null;
                            Radio194177.this.handler.post(new UnableToGetInfoRunnable(Radio194177.this));
                        }
                    };
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(new MetadataTrackInfoListener(this, item));
                        this.trackInfoTask = assetTask;
                        try {
                            String filename = item.uri;
                            // The asset path is the playlist folder joined with the item URI; for
                            // example, folder "a" and URI "b.mp3" give "a/b.mp3", and a null or
                            // empty folder gives "b.mp3".
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            String path = folder != null && !"".equals(folder) ? folder + "/" + filename : filename;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingTrackInfoItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Radio194177TrackInfoErrorRunnable(this, item));
                            }
                        }
                    } else {
                        StreamTrackInfoTask streamTask = new StreamTrackInfoTask(callback);
                        this.trackInfoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                if (this.handler != null) {
                    this.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Radio194177.this.removeDialog(3);
                            Toast.makeText(Radio194177.this, R.string.error_no_track_selected, Toast.LENGTH_LONG).show();
                        }
                    });
                }
                Analytics.logScreenView("Radio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    private boolean isCacheReady(String uri) {
        // True only with a bound cache service, a non-empty URI and an existing file at the
        // cache's path for that URI.
        if (this.audioCacheService == null || uri == null || uri.length() <= 0 || !new File(this.audioCacheService.getItemPath(uri)).exists()) {
            return false;
        }
        return true;
    }

    private boolean isNewHtml(String html) {
        // Null returns false, and so does a URI equal to lastBadHtml.
        return html != null && !html.equals(this.lastBadHtml);
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        // A background colour of -1 leaves the control bar background unchanged; the foreground
        // colour is always passed on, where -1 again means derive it from the theme.
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout playerLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (playerLayout != null) {
                playerLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColor(foregroundColor);
    }

    private void playTrack(int index) {
        if (this.playlist != null) {
            // The current index changes even when playback cannot start.
            this.playlist.setCurrentIndex(index);
        }
        AudioItem audioItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if (adapter != null) {
            // The item comes from the adapter, so a missing adapter or a missing service stops
            // here after the index change.
            audioItem = (AudioItem) adapter.getItem(index);
        }
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            playIntent.putExtra("com.mivorio.dev628627.app696305.extra.TRACK_INDEX", index);
            startService(playIntent);
            // Clearing the title view lets refreshPlaybackUi write the new track's title.
            this.trackTitleView = null;
            if (this.serviceBound) {
                refreshPlaybackUi();
            } else {
                this.bindRequested = true;
                // If not bound yet, the play intent itself is used to bind; the UI refresh then
                // happens in onServiceConnected.
                bindService(playIntent, this.playerConnection, 1);
            }
        }
    }

    /**
     * Maps sound types 1, 2 and 4 to their display names and throws IllegalArgumentException for
     * any other value.
     */
    private String getTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 4:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio194177_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of the possible parent screens, read from a resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }
}
