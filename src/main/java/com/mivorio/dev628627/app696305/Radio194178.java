/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService,
 * keeping the track title, elapsed time, play and pause buttons and a blinking paused time in step
 * with the broadcasts that service sends. The playlist is built directly from resource arrays or,
 * when those arrays mark it expandable, loaded, expanded and saved by Radio194178_PlaylistManager,
 * which is started with intents and answers through PlaylistManagerReceiver. onStart binds the
 * service and registers the receivers, and onStop unbinds and unregisters them, so audioService
 * can be null whenever a handler runs. Each row's context menu offers track info (a progress
 * dialog, 3, then an info dialog, 2), sharing, and setting the track as ringtone, notification or
 * alarm sound after write-settings and storage-permission checks. Shuffle and repeat choices are
 * applied to both playlists and stored in shared preferences.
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
 * onCreate registers the activity as click listener on the play, pause and stop buttons, and
 * PlaylistAdapter calls it back for row taps and for building row context menus.
 */
@SuppressWarnings({"FieldCanBeLocal", "ImplicitCallToSuper", "SameParameterValue", "OverlyComplexAnonymousInnerClass", "StatementWithEmptyBody", "MagicNumber"})
public class Radio194178 extends MivorioActivity
    implements
        View.OnClickListener,
        PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.ContextMenuListener
{

    private static boolean initialized = true;

    // Static, so every instance of this screen shares one helper; isParentReachable is its only
    // use here.
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

    // Inflated in onCreateDialog for dialog 2 and then read by onPrepareDialog and
    // onSaveInstanceState to reach its child views; it stays null until that dialog has been
    // created once.
    View trackInfoView;

    // -1 means not fetched yet; onCreate fills it from AppInfo.getDefaultColor, and it is passed
    // to AppInfo.getAppName when share text falls back to the app name.
    int defaultColor = -1;

    // Receives the audio service's playback broadcasts; onStart registers it for the five actions
    // tested below and onStop unregisters it.
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String extra;
            AudioService.PlaybackState newState;

            // Broadcasts are ignored unless this screen's playlist is the one held by the service,
            // so playback started from another screen leaves this screen's controls and title
            // alone.
            if (isPlaylistPlaying()) {
                if ("com.mivorio.dev628627.app696305.broadcast.STATE_CHANGED".equals(action)) {
                    extra = intent.getStringExtra("com.mivorio.dev628627.app696305.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev628627.app696305.extra.PLAYER_TYPE", 0);
                    // Enum.valueOf throws if the extra is missing or names no PlaybackState, so
                    // the service must send one of the enum's exact names.
                    newState = AudioService.PlaybackState.valueOf(extra);

                    switch (newState)   {
                        // A track is starting: the title comes from the service, the pause button
                        // shows, and the bar and time restart at zero with blinking stopped.
                        case Preparing:
                            if (audioService != null) {
                                String title = audioService.getNowPlayingText();
                                // setTrackTitle also stores the text in statusText, which the
                                // Stopped case and onSaveInstanceState read.
                                setTrackTitle(title);
                            }
                            updatePlayControls(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            break;

                        case Playing:
                            updatePlaybackUi();
                            updatePlayControls(true);
                            stopBlinking();
                            break;

                        // Paused shows the play button and starts the BlinkTimer, which flashes
                        // the elapsed time until a later state calls stopBlinking.
                        case Paused:
                            updatePlayControls(false);
                            startBlinking();
                            break;

                        case Stopped:
                            resetProgress();
                            updatePlayControls(false);
                            stopBlinking();

                            // On stop the title is blanked only when it holds something other than
                            // the no_track text, so a "no track" message is left showing.
                            if (statusText != null && !statusText.equals(
                                getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        default:
                            break;
                    }
                    // The adapter is refreshed after every state broadcast so rows redraw from the
                    // playlist's new state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                }
                else if ("com.mivorio.dev628627.app696305.broadcast.POSITION_CHANGED".equals(action)) {
                    // With a seek bar both the bar and the time text follow the position; without
                    // one only the text is updated.
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.mivorio.dev628627.app696305.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setTimeText(TimeFormat.format(position));
                    }
                    else {
                        int position = intent.getIntExtra("com.mivorio.dev628627.app696305.extra.SEEK_POSITION", 0);
                        setTimeText(TimeFormat.format(position));
                    }
                }
                else if ("com.mivorio.dev628627.app696305.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String playerName = intent.getStringExtra(
                        "com.mivorio.dev628627.app696305.extra.NOW_PLAYING_TEXT");
                    // A missing or empty now-playing text is replaced by the no_track string, so
                    // the title slot never goes blank from this broadcast.
                    if (playerName == null || playerName.length() == 0) {
                        playerName = getString(R.string.no_track);
                    }
                    else if (audioService != null && audioService.getPlaybackState() ==
                                                     AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(
                            getString(R.string.no_track))) {
                            playerName = "";
                        }
                    }
                    setTrackTitle(playerName);
                }
                else if ("com.mivorio.dev628627.app696305.broadcast.TRACK_CHANGED".equals(action)) {
                    // nothing to do
                }
                else if ("com.mivorio.dev628627.app696305.broadcast.ERROR".equals(action)) {
                    // The error text takes the title slot; a broadcast without a message leaves
                    // the current title.
                    extra = intent.getStringExtra("com.mivorio.dev628627.app696305.extra.ERROR_MESSAGE");
                    if (extra != null) {
                        setTrackTitle(extra);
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

    // Registered in onStart for RINGTONE_SET and ERROR from SetRingtoneService; neither action
    // changes the screen.
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev628627.app696305.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // nothing to do
            }
            else if ("com.mivorio.dev628627.app696305.SetRingtoneService.ERROR".equals(action)) {
                // nothing to do
            }
        }
    }

    // Receives the playlist manager's replies: a loaded or expanded list is adopted and handed to
    // the service, NOT_LOADED triggers an expansion, and an expansion error stops the refresh
    // spinner.
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isPlaying;

            if ("com.mivorio.dev628627.app696305.Radio194178.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before playlist is replaced, so it compares against the old list: true
                // when the service has no list or holds this one, false when no service is bound.
                isPlaying = audioService != null && (audioService.getPlaylist() == null ||
                                                     audioService.getPlaylist().isSameAs(playlist));
                // The adopted list always gets repeat OFF, while its order is read by
                // getPlaybackMode from the list being replaced, so a shuffle choice survives the
                // reload.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaylistOrder order = getPlaybackMode();
                // The manager passes the list through its static current-playlist slot rather than
                // in the intent; a null slot leaves the screen's list unchanged.
                Playlist savedPlaylist = Radio194178_PlaylistManager.getCurrentPlaylist();

                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.order = order;
                    // Syncing before binding copies the service's current track index and playback
                    // state into the new list, so the adapter first draws it with the right row
                    // marked.
                    syncPlaylistWithService(playlist);
                    bindPlaylistToList();
                    // A freshly loaded list is written back to the JSON file through the manager's
                    // SAVE action.
                    savePlaylist();
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        // Player type 3 is set every time this screen hands a playlist to the
                        // service, matching the PLAYER_TYPE extra sent in onStart and onClick.
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();
                    // A player paused on this list gets the blinking time back, the same check
                    // onServiceConnected makes after binding.
                    if (audioService != null && isPlaylistPlaying() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            }
            else if ("com.mivorio.dev628627.app696305.Radio194178.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the manager reports no usable saved list, the list is rebuilt from the
                // resource arrays by expandPlaylist, which replies with PLAYLIST_EXPANDED or
                // ERROR.
                expandPlaylist();
            }
            else if ("com.mivorio.dev628627.app696305.Radio194178.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as for a loaded list, but without savePlaylist here, since
                // expandPlaylist already asks the manager to save after expanding.
                isPlaying = audioService != null && (audioService.getPlaylist() == null ||
                                                     audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaylistOrder order = getPlaybackMode();
                Playlist savedPlaylist = Radio194178_PlaylistManager.getCurrentPlaylist();

                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.order = order;
                    syncPlaylistWithService(playlist);
                    bindPlaylistToList();
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The spinner stops even when the manager's slot held no list, so a failed
                // adoption does not leave it running.
                hideRefreshIcon();
            }
            else if ("com.mivorio.dev628627.app696305.Radio194178.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do
            }
            else if ("com.mivorio.dev628627.app696305.Radio194178.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra names a PlaylistStatus; only ERROR_EXPANDING is acted on,
                // stopping the spinner that expandPlaylist started.
                String statusName = intent.getStringExtra(
                    "com.mivorio.dev628627.app696305.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshIcon();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    // Re-read from PodcastPreferences.getPlayMode on every onStart.
    private PlayerType streamType = PlayerType.STREAM;

    // One Toast is created lazily and reused, so a new message replaces the one on screen instead
    // of queuing behind it.
    private Toast toast = null;

    // Starting colour until applyTheme sets it from the toolbar theme or from the swatch colour.
    private int themeColor = -536870913;

    // Set by applyTheme to the toolbar theme's accent colour, with themeColor used when no toolbar
    // theme attribute is found.
    private int accentColor = -536870913;

    // playerBinding stops onStart from binding twice while a bind is still in flight; onStop
    // unbinds and clears both flags whether the bind completed or is still pending.
    private boolean playerBound = false;

    private boolean playerBinding = false;

    // Set in onServiceConnected and cleared only in onDestroy; most uses check it for null because
    // the bind may still be pending.
    private AudioService audioService;

    // Connection used both by onStart's bind and by playTrack's bind; onStop unbinds it.
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service is reached through the binder's serviceReference, whose get() can give
            // null, so the code below keeps checking audioService.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            playerBound = true;
            updatePlaybackUi();

            // Reconnecting to a service paused on this list restores the blinking time.
            if (audioService != null && isPlaylistPlaying()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    startBlinking();
                }
            }

            // If the service already holds a non-empty list that isSameAs this one, the screen
            // adopts the service's object so both share one instance and current index; if the
            // service's list is null or empty, this list is handed over; a different non-empty
            // list is left playing.
            if (playlist != null && audioService != null) {
                Playlist current = audioService.getPlaylist();
                if (current != null && current.size() != 0) {
                    if (playlist.isSameAs(current)) {
                        playlist = current;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(current);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // A play request recorded before the service was bound starts the first track now
                // and is cleared, so it runs once.
                if (pendingPlayRequest) {
                    playTrack(0);
                    pendingPlayRequest = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps the old reference until onDestroy.
            playerBound = false;
        }
    };

    private AudioCacheService cacheService;

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            // The cache service is pointed at this screen's own index file, CACHE_FILENAME.
            cacheService.switchCache(CACHE_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // A pending cache task is dropped along with the connection.
            cacheTask = null;
        }
    };

    private boolean cacheBound;

    private PendingTask cacheTask;

    private CacheCleanupTask cacheUpdateTask;

    // Created with the activity on the main thread, so runnables posted from track-info callbacks
    // run on the UI thread where dialogs may be shown.
    private final Handler handler = new Handler();

    // True while info dialog 2 should be up; saved across recreation so onPrepareDialog refills
    // the dialog and onCreate loads the playlist with a zero maximum age.
    boolean showingTrackInfo;

    // Phase of the blink, flipped on each tick; the next tick shows the time when true and hides
    // it when false.
    private boolean blinkVisible = false;

    private TextView currentTimeView;

    private TextView trackTitleView;

    // Last text given to setTrackTitle, kept even when the view is missing; saved in the instance
    // state and compared with the no_track string.
    private String statusText;

    // Each tick toggles the elapsed time between visible and invisible; ticks do nothing until
    // setTimeText has looked the view up.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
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

    // Shows the current position once and reposts itself every 1000 ms while the service reports
    // playing, so the chain ends by itself when playback stops or pauses.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none: the text shows 0:00 and the bar
                    // is given -1 as well.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormat.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Reposted on the view being updated rather than on handler.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormat.format(position));
                    }
                    else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    // Vertical scroll of the info dialog, read in onSaveInstanceState and reapplied in
    // onPrepareDialog; showTrackInfo resets it to 0 for each new lookup.
    int trackInfoScrollY;

    // The trackInfo strings are filled by bindTrackInfo, saved and restored across recreation, and
    // shown by onPrepareDialog, which hides any section whose text is null or empty.
    String trackInfoTitle;

    String trackInfoAlbum;

    // bindTrackInfo sets artist, album and year to empty, so those sections only show values
    // restored from a saved state.
    String trackInfoArtist;

    String trackInfoYear;

    String trackInfoShoutcast;

    String trackInfoDescription;

    // Row whose info dialog 3 is fetching; stored as a parcelable on save, so a recreated screen
    // prepares dialog 3 again and restarts the lookup.
    AudioItem pendingTrackItem;

    // Running info lookup; cancelled when dialog 3 is cancelled and in onDestroy, and cleared by
    // showTrackInfo and showTrackInfoError.
    TrackInfoTask trackInfoTask;

    // Uri of the last live stream whose lookup returned no data; a later request for the same uri
    // skips the network and shows the dialog without stream details.
    volatile String lastBadHtml;

    // Whether the resource arrays describe a playlist needing expansion; it decides between
    // loading and saving through the manager and a fixed list built in onCreate.
    private boolean playlistExpandable;

    private boolean pendingPlayRequest;

    private boolean retainingInstance;

    // Set in onCreate; several methods use it without a null check, so they rely on onCreate
    // having run.
    protected RecyclerView recyclerView;

    // Background pass that brings cache entries for this playlist in line with files on disk and
    // the player's state, returning whether any entry changed; its activity field must be set
    // before execute, and onStop cancels it.
    final class CacheCleanupTask extends AsyncTask {
        Radio194178 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;

            // Without a playlist or a cache service nothing is examined and the result is false.
            if (activity.playlist != null && activity.cacheService != null) {
                boolean cachingEnabled = CacheSettings.isCachingEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // Worked out once per pass; when another playlist plays, the player's item is
                    // taken as AudioItem.empty() for the isSameTrack checks.
                    boolean isPlaylistPlaying = activity.playlist.isSameAs(
                        activity.audioService.getPlaylist());
                    AudioItem playerItem = isPlaylistPlaying ? activity.audioService.getCurrentItem() :
                                           AudioItem.empty();
                    int c = activity.playlist.size();
                    changed = false;

                    // The loop tests isCancelled on each item, so cancel(true) from onStop ends
                    // the pass between items.
                    for (int i = 0; i < c && !isCancelled(); i++) {
                        AudioItem trackItem = activity.playlist.getItem(i);

                        if (trackItem != null) {
                            String uri = trackItem.uri;
                            boolean isPlayerItem = trackItem.isSameTrack(playerItem);

                            if (activity.cacheService.containsItem(uri)) {
                                CacheItem cacheState = activity.cacheService.getCacheItem(uri);
                                // An entry marked complete loses that mark when caching is off or
                                // its cached file no longer exists.
                                if (cacheState.complete && (!cachingEnabled ||
                                                          !isCachedFile(activity, uri))) {
                                    activity.cacheService.setItemComplete(uri, false);
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheState.state;
                                // With auto-download on, a queued entry starts downloading only if
                                // the track is downloadable and not live.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (trackItem.isDownloadable() && !trackItem.type.isLive()) {
                                        activity.cacheService.download(trackItem.uri, false, false);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING ||
                                         state == CacheItem.CacheState.STREAMING) {
                                    if (!isPlaylistPlaying || !isPlayerItem) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // do this after above operations
                            if (isPlaylistPlaying && isPlayerItem) {
                                // The player's own item then gets STREAMING, PLAYING or PAUSED
                                // from the service, and this write comes last for its uri in the
                                // pass.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else {
                                        activity.cacheService.setItemStatus(uri,
                                            CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a bound audio service only the complete flag is checked against the
                    // caching setting and the file on disk.
                    int c = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < c && !isCancelled(); i++) {
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem != null) {
                            String uri = trackItem.uri;

                            if (activity.cacheService.containsItem(uri) &&
                                activity.cacheService.getCacheItem(uri).complete &&
                                (!cachingEnabled || !isCachedFile(activity, uri))) {
                                activity.cacheService.setItemComplete(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            else {
                changed = false;
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            // The adapter is redrawn only for an uncancelled pass that changed something.
            if (!isCancelled() && changed && activity.recyclerView != null) {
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

    // Set when the spinner is asked for before the options menu exists; onCreateOptionsMenu then
    // starts it, and it is saved across recreation.
    boolean startProgressOnReady;

    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    private boolean canWriteSettings() {
        // Before API 23 apps need no runtime grant to write system settings, so this returns true
        // there.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // No TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as none,
        // which hides the ringtone menu entry and blocks the ringtone type in setRingtone.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private boolean isNewHtml(String url) {
        // False for a null uri and for the uri recorded in lastBadHtml, true for any other.
        return url != null && !url.equals(lastBadHtml);
    }

    // builds "title (artist, album, year)" from whichever parts are present, then appends the uri
    // if it is shareable. For example "Song", artist "A", no album, year "1999" gives "Song (A,
    // 1999)". A null or empty title falls back to the bare uri without the shareable check. A
    // non-empty result is wrapped in the listening_to string; an empty one stays empty.
    private String getShareText(AudioItem item) {
        // Builds share text from the title, artist, album and year, falling back to the uri when
        // there is no title.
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
                    }
                    else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    else if (hasYear) {
                        details = details + year;
                    }
                    text = details + ")";
                }

                if (item.hasShareableUri()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + item.uri;
                }
            }
            else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
                else {
                    text = "";
                }
            }
        }
        else {
            text = "";
        }
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    void showTrackInfo(final AudioItem item, final ShoutcastInfo result) {
        // Task state is cleared at once on the calling thread; the dialogs are swapped on the UI
        // thread through handler.
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog drops the managed progress dialog, so the next showDialog(3)
                    // creates a new one and its onPrepareDialog starts a new lookup.
                    removeDialog(3);
                    bindTrackInfo(item, result);
                    // Each new info dialog opens scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // An empty result sets lastBadHtml to this uri before showTrackInfo runs, so
                    // such a lookup is logged as invalid.
                    if (isNewHtml(item.uri)) {
                        Analytics.logScreenView("Radio", "Show Track Info", "Valid 7.html");
                    }
                    else {
                        Analytics.logScreenView("Radio", "Show Track Info", "Invalid 7.html");
                    }
                }
            });
        }
    }

    // a failed lookup closes the progress dialog and names what went wrong.
    private void showTrackInfoError(int error) {
        // Clears the lookup state and removes the progress dialog before choosing the message.
        trackInfoTask = null;
        pendingTrackItem = null;
        removeDialog(3);
        switch (error) {
            case PlayInfoTask.ERROR_INVALID_URI:
                showToast(getString(R.string.error_invalid_uri));
                break;
            case PlayInfoTask.ERROR_NO_DATA:
                showToast(getString(R.string.error_unable_to_load_shoutcast_data));
                break;
            // Host-not-found and I/O errors share one message.
            case PlayInfoTask.ERROR_HOST_NOT_FOUND:
            case PlayInfoTask.ERROR_IO_EXCEPTION:
                showToast(getString(R.string.error_host_not_found));
                break;
            default:
                showToast(getString(R.string.error_loading_track_info));
                break;
        }
    }

    // Fills the trackInfo fields that onPrepareDialog shows; without stream data only the title
    // and description are set.
    private void bindTrackInfo(AudioItem item, ShoutcastInfo info) {
        // ShoutcastInfo.empty() is compared by identity and acts as the no-data marker.
        if (info != null && info != ShoutcastInfo.empty()) {
            // A non-empty song title is placed after a blank line: item title "Jazz" with song
            // "Tune" gives "Jazz", an empty line, then "Tune".
            String lineSeparator = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
            }
            else {
                trackInfoTitle = item.title;
            }
            // Stream details become five lines: online or offline, current and unique listeners,
            // peak, maximum and bitrate.
            trackInfoShoutcast = new StringBuilder()
                    .append(info.online != 0
                    ? getString(R.string.metadata_status_online)
                    : getString(R.string.metadata_status_offline))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                    info.currentListeners, info.uniqueListeners))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                    info.peakListeners))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                    info.maxListeners))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                    info.bitrate)).toString();
        }
        else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    // adopts the new playlist in the service, keeping the current track where possible
    private void syncPlaylistWithService(Playlist newPlaylist) {
        // Without a service or a new list nothing changes, and the service keeps whatever it
        // holds.
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.prepare();
                // When the service's list isEqualTo the screen's current playlist field, index
                // matching is skipped and only the playback state is copied before the hand-over.
                if (!current.isEqualTo((Object) playlist)) {
                    // A service list that is a different playlist is left untouched: the return
                    // comes before setPlaylist, so the service keeps playing it.
                    if (!current.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept while it still points at the player's current
                    // item; otherwise the item is found in the new list, first as an item and then
                    // by uri, so a track moved from row 2 to row 5 gives 5.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem playerItem = audioService.getCurrentItem();
                        if (playerItem != null) {
                            index = newPlaylist.indexOf(playerItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(playerItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the new list's own current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state so rows can show playing or
                // paused.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // A service with no list receives the new one directly.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    // A statusColor of -1 asks for the toolbar theme's foreground colour; any other value is used
    // as it is. The result tints the play, pause and stop buttons and colours the title and
    // elapsed time.
    private void applyTheme(int statusColor) {
        if (statusColor == -1) {
            int id = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            // With -1 and no toolbar theme attribute, themeColor keeps its previous value.
            if (id != 0) {
                themeColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, id));
            }
        }
        else {
            themeColor = statusColor;
        }

        accentColor = themeColor;
        // The accent colour falls back to themeColor when the theme attribute is missing.
        int id = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (id != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, id), themeColor);
        }

        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(themeColor);
        }
        TextView progressView = (TextView)findViewById(R.id.time_current);
        if (progressView != null) {
            progressView.setTextColor(themeColor);
        }
        ImageView stopButton = (ImageView)findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private static String eventName() {
        return "Radio".toLowerCase() + "_event";
    }

    // Looks the view up once and caches it; a layout without time_current makes the call do
    // nothing.
    private void setTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    // statusText is set even when the view is missing, so saved state and the no_track comparisons
    // still see the title.
    private void setTrackTitle(String title) {
        statusText = title;
        // trackTitleView is cleared in playTrack and onStop; updatePlaybackUi sets the title from
        // the service only while it is null.
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared helper, passing "material".
        return activityHelper.isReachable(this, "material");
    }

    // True for an expandable playlist; decides whether the refresh menu item is kept, and is saved
    // across recreation.
    private boolean needRefreshAction;

    // Null until onCreateOptionsMenu finds the refresh item, and kept null when that item is
    // removed.
    private MenuItem refreshMenuItem;

    // Maps a RingtoneManager type to its label; any other value throws IllegalArgumentException,
    // and setRingtone's callers pass only the three types handled.
    private String ringtoneTypeName(int ringtoneType) {
        String name;
        switch (ringtoneType) {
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
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return name;
    }

    protected LinearLayoutManager layoutManager;

    private Playlist playlist;

    private static final String CACHE_FILENAME = "Radio194178_cache.dat";

    private int displayRotation = -1;

    // Null or empty messages are ignored.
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

    // ringtoneType here is the menu code 1, 2 or 3, and it doubles as the permission request code
    // so onRequestPermissionsResult knows which sound to set. The pending fields are stored first
    // because grant results arrive later in other callbacks.
    private void setRingtoneWithPermission(int ringtoneType, int itemPosition) {
        pendingPermissionCode = ringtoneType;
        pendingTrackIndex = itemPosition;

        int permissionState = ContextCompat.checkSelfPermission(
            this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionState != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // When the system wants a rationale, the request is made only after the user
                // confirms; declining or cancelling clears the pending fields.
                showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // OK and Cancel share this listener, so anything other than the
                            // positive button counts as a refusal.
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(
                                        Radio194178.this,
                                        new String[]{
                                            Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionCode);
                                    break;

                                default:
                                    pendingPermissionCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingPermissionCode = -1;
                            pendingTrackIndex = -1;
                        }
                    });
            }
            else {
                // no explanation needed, request permission
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    ringtoneType);
            }
        }
        else {
            // The codes are mapped rather than passed through: code 3 becomes TYPE_ALARM, whose
            // constant is 4, while 1 and 2 match TYPE_RINGTONE and TYPE_NOTIFICATION.
            switch (ringtoneType) {
                case 1:
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Once the request is carried out, the pending state is cleared.
            pendingPermissionCode = -1;
            pendingTrackIndex = -1;
        }
    }

    private boolean isPlaylistPlaying() {
        // Needs both a bound service and a playlist; identity is decided by Playlist.isSameAs, not
        // by object reference.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onButtonClick,
                                   DialogInterface.OnCancelListener onCancel) {
        // Both buttons report to one listener, while back or an outside tap goes to onCancel.
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, onButtonClick)
            .setNegativeButton(android.R.string.cancel, onButtonClick)
            .setOnCancelListener(onCancel)
            .create()
            .show();
    }

    // Applies the mode to the service and the screen's playlist, then stores its name under
    // REPEAT_MODE, committed synchronously, in the preferences file named after AudioActivity.
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences preferences = getSharedPreferences(
            "com.mivorio.dev628627.app696305.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    // The order is set on the screen's list and on the service's list separately, since they can
    // be different objects, then stored under PLAYLIST_MODE.
    private void setPlaybackMode(Playlist.PlaylistOrder mode, String message) {
        if (playlist != null) {
            playlist.order = mode;
        }

        Playlist audioServiceList =
            audioService != null ? audioService.getPlaylist() : null;
        if (audioServiceList != null) {
            audioServiceList.order = mode;
        }

        SharedPreferences preferences = getSharedPreferences(
            "com.mivorio.dev628627.app696305.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private ImageButton playButton;

    private ImageButton pauseButton;

    private SeekBar seekBar;

    private ImageButton stopButton;

    private void updatePlayControls(boolean playing) {
        // A playing state counts only when this screen's playlist is in the service, so playback
        // from another screen shows the play button.
        playing = playing && isPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            // Play and pause are never visible together: one is GONE whenever the other is
            // VISIBLE.
            if (playing) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // Stopping also forces the time visible, so it is not left hidden halfway through a blink;
    // nothing happens before the time view has been looked up.
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    // The bar is looked up lazily here; onStop clears the cached reference.
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    private boolean ringtoneEnabled = false;

    private boolean notificationSoundEnabled = false;

    private boolean alarmSoundEnabled = false;

    private boolean trackShareEnabled = true;

    private boolean menuShareEnabled = true;

    // Menu code 1, 2 or 3 of a ringtone request waiting on a permission or the write-settings
    // screen; -1 when none is pending.
    private int pendingPermissionCode = -1;

    // Row that pending request applies to, -1 when none.
    private int pendingTrackIndex = -1;

    // Each receiver field is non-null only while registered: onStart registers when it is null and
    // onStop unregisters and clears it, so a receiver is never registered twice.
    private PlaylistManagerReceiver playlistReceiver;

    private AudioServiceReceiver audioServiceReceiver;

    private SetRingtoneReceiver ringtoneReceiver;

    // Last non -1 status colour from the toolbar swatch, painted behind the player controls.
    private int toolbarSwatchColor;

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private Playlist.PlaylistOrder getPlaybackMode() {
        // The order comes from the screen's playlist, else from the service, else SEQUENTIAL when
        // neither exists.
        Playlist.PlaylistOrder order = null;

        if (order == null) {
            if (playlist != null) {
                order = playlist.order;
            }
            else if (audioService != null) {
                order = audioService.getPlaylistOrder();
            }
            else {
                order = Playlist.PlaylistOrder.SEQUENTIAL;
            }
        }

        return order;
    }

    // Builds an empty playlist for the asset folder, publishes it through the manager's static
    // slot and asks the manager to expand it from the resource arrays and save the result; the
    // reply comes back as PLAYLIST_EXPANDED or ERROR, which stop the spinner started here.
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev628627.app696305.Radio194178.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Radio194178_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio194178/radio_playlist_696305_628627_194178";      // folder inside assets
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.order = getPlaybackMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.className = getClass().getName();                           // calling activity

        // Published before the intent is sent, so it is in place whenever the manager handles
        // EXPAND.
        Radio194178_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.FILES_RES_ID",
            R.array.Radio194178_track_files);
        intent.putExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Radio194178_track_titles);
        intent.putExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Radio194178_track_descriptions);
        intent.putExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Radio194178_track_types);
        intent.putExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.FILENAME",
            "Radio194178_playlist.json");
        intent.putExtra(
            "com.mivorio.dev628627.app696305.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // start spinner
        showRefreshProgress();
    }

    // Nothing is written before layoutManager exists; otherwise the first fully visible row is
    // stored, with -1 (no row fully visible) stored as 0, and bindPlaylistToList scrolls back to
    // it.
    private void saveListState() {
        // save playlist scroll state
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        // Playback state and current index are stored only when a playlist exists;
                        // the row index is stored either way.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    // Asks the manager to read the JSON file; onCreate passes 86400000 ms, one day, and 0 when the
    // track info dialog is being restored. The reply is PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
    private void loadPlaylist(long maxAgeInMillis) {
        Intent intent = new Intent("com.mivorio.dev628627.app696305.Radio194178.PlaylistManager.action.LOAD",
            null, this, Radio194178_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.FILENAME",
            "Radio194178_playlist.json");
        intent.putExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillis);

        startService(intent);
    }

    void bindPlaylistToList() {
        // The first call creates the adapter and later calls only swap its playlist, so the
        // RecyclerView keeps one adapter.
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio194178));
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // restore scroll position
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // A pending play starts the first track only when the service is stopped or is paused
            // on a different list; in every case the request is cleared.
            if (pendingPlayRequest && playlist != null && audioService != null) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
                pendingPlayRequest = false;
            }
        }
    }

    private void playTrack(int index) {
        if (playlist != null) {
            // The index is set even when no service is bound, so the row is marked without
            // playing.
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // Playback starts only when the adapter has an item at the index and a service is bound.
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            // The service is started, not only bound, so playback continues after onStop unbinds
            // it.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev628627.app696305.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes the next updatePlaybackUi take the title from
            // the service.
            trackTitleView = null;
            // If not bound, binds with the same intent; onServiceConnected then refreshes the UI.
            if (!playerBound) {
                playerBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updatePlaybackUi();
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio194178_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    // Checks in order: external storage mounted, a playlist, a valid row, a non-live track, and
    // telephony when a ringtone is asked for; only then does SetRingtoneService get the item, the
    // playlist folder and the type.
    private void setRingtone(int itemPosition, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem selectedItem =
                    playlist.isValidIndex(itemPosition) ? playlist.getItem(itemPosition) : null;

                if (selectedItem != null) {
                    if (selectedItem.type.isLive()) {
                        Toast.makeText(Radio194178.this,
                            getString(R.string.unable_to_set_live_stream,
                                ringtoneTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() &&
                             ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Radio194178.this,
                            R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).
                            show();
                    }
                    else {
                        Intent intent = new Intent(Radio194178.this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev628627.app696305.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        intent.putExtra("com.mivorio.dev628627.app696305.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev628627.app696305.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(Radio194178.this,
                        R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(Radio194178.this,
                    R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(Radio194178.this,
                getString(R.string.unable_to_set_no_external_storage,
                    ringtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
        }
    }

    // Static and handed the activity because CacheCleanupTask calls it from its background thread;
    // false without a cache service or for a null or empty uri.
    private static boolean isCachedFile(Radio194178 activity, String uri) {
        return activity.cacheService != null && uri != null && uri.length() > 0 &&
               new File(activity.cacheService.getItemPath(uri)).exists();
    }

    // Replaces the refresh icon with the progress layout, or defers it through
    // startProgressOnReady until onCreateOptionsMenu has found the item.
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressOnReady = false;
        }
        else {
            // start the spinner once the menu item exists
            startProgressOnReady = true;
        }
    }

    // The deferred flag is cleared too, so a spinner requested before the menu existed will not
    // appear later.
    void hideRefreshIcon() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressOnReady = false;
    }

    void updatePlaybackUi() {
        // Does nothing unless this screen's playlist is in the service.
        if (audioService != null && isPlaylistPlaying()) {
            if (audioService.hasCurrentTrack()) {
                // The title is taken from the service only while trackTitleView is null, which
                // happens after playTrack or onStop clears it.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormat.format(position));
                }
                else {
                    setTimeText("0:00");
                }
                // Starts the one-second progress ticker while playing; progressUpdater then keeps
                // reposting itself.
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            }
            else {
                // Without a current track the time reads 0:00 but the title is left as it is.
                setTimeText("0:00");
            }
            updatePlayControls(audioService.isPlaying());
        }
    }

    // Used on API 23 and later when canWriteSettings is false: after confirmation it opens the
    // system write-settings screen for this package with request code 50, which onActivityResult
    // picks up.
    private void requestWriteSettings(int ringtoneType, int itemPosition) {
        pendingPermissionCode = ringtoneType;
        pendingTrackIndex = itemPosition;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(
                                Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse(
                                "package:com.mivorio.dev628627.app696305"));
                            startActivityForResult(intent, 50);
                            break;

                        default:
                            pendingPermissionCode = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingPermissionCode = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    // The group id encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and
    // the item id carries the row position; onContextItemSelected reads both.
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            // Track info is offered only for a row that has an item; the other entries depend only
            // on the feature flags.
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a telephony-capable device.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationSoundEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmSoundEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (trackShareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public final void onItemClick(int itemPosition) {
        // Negative positions are ignored.
        if (itemPosition >= 0) {
            playTrack(itemPosition);
            eventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Play", "Radio194178");
        }
    }

    // Publishes the current list through the manager's static slot, then asks it to save to the
    // JSON file; its PLAYLIST_SAVED reply is ignored.
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev628627.app696305.Radio194178.PlaylistManager.action.SAVE", null,
            this, Radio194178_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.FILENAME",
            "Radio194178_playlist.json");

        Radio194178_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    // The controls background takes the status colour unless it is -1, and applyTheme gets the
    // ripple colour, where -1 means derive it from the theme.
    @Override
    protected void onToolbarSwatchReady(int statusColor, int rippleColor) {
        if (statusColor != -1) {
            this.toolbarSwatchColor = statusColor;

            LinearLayout playerControlsLayout =
                (LinearLayout)findViewById(R.id.music_controls);
            if (playerControlsLayout != null) {
                playerControlsLayout.setBackgroundColor(this.toolbarSwatchColor);
            }
        }

        applyTheme(rippleColor);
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 comes back from the write-settings screen; if writing is now allowed and a
        // request is pending, it continues to the storage permission step, otherwise the request
        // is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionCode != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingPermissionCode, pendingTrackIndex);
                }
            }
            else {
                pendingPermissionCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // Play hands this playlist to the service and plays its current index (0 without a playlist);
    // pause and stop send the service's own actions.
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev628627.app696305.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev628627.app696305.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    eventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio194178");
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                // Previous and next go through the service only while it plays this list;
                // otherwise just the local index moves and the rows redraw.
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SHUFFLE and SEQUENTIAL based on getPlaybackMode, with a
                // toast naming the new state.
                if (getPlaybackMode() == Playlist.PlaylistOrder.SEQUENTIAL) {
                    setPlaybackMode(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setPlaybackMode(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // steps on from the playlist's repeat mode, off without a playlist
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                // Each tap moves OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS and ALL_TRACKS back to
                // OFF, with a toast naming the new mode.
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

    // The group id picks the action and the item id is the row; item id -1 and unknown groups go
    // to super. Any recognised group returns true even if a guard stopped the action.
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean handled;
        if (itemId != -1) {
            switch (item.getGroupId()) {
                case 1:
                    // With settings writable the storage-permission step runs and the break skips
                    // requestWriteSettings; otherwise the write-settings screen is requested
                    // first.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, itemId);
                            break;
                        }
                        requestWriteSettings(1, itemId);
                    }
                    break;
                case 2:
                    if (notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, itemId);
                            break;
                        }
                        requestWriteSettings(2, itemId);
                    }
                    break;
                case 3:
                    if (alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, itemId);
                            break;
                        }
                        requestWriteSettings(3, itemId);
                    }
                    break;
                case 4:
                    if (trackShareEnabled) {
                        Intent intent;
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(itemId);
                            if (selectedItem != null) {
                                String shareText = getShareText(selectedItem);
                                // An empty share text falls back to the listening_to string with
                                // the app name.
                                String text = shareText.length() == 0
                                        ? getString(R.string.listening_to,
                                        AppInfo.getAppName(this, defaultColor)) : shareText;
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                                intent = null;
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            intent = null;
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemId);
                        if (selectedItem != null) {
                            selectedItem.type.isLive();
                            // Stashing the item makes onPrepareDialog for dialog 3 start the
                            // lookup.
                            pendingTrackItem = selectedItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemId);
                        if (selectedItem != null && selectedItem.isDownloadable() &&
                            !selectedItem.type.isLive()) {
                            // With a bound cache service the download starts directly; without one
                            // an intent to AudioCacheService carries the uri and the autoplay flag
                            // instead.
                            if (cacheService != null) {
                                cacheService.download(selectedItem.uri, false, true);
                            }
                            else {
                                Intent intent = new Intent("com.mivorio.dev628627.app696305.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev628627.app696305.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("com.mivorio.dev628627.app696305.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            eventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", "Radio194178");
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemId);
                        if (selectedItem != null && selectedItem.isDownloadable() &&
                            !selectedItem.type.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(selectedItem.uri, false, false);
                                break;
                            }
                            Intent intent = new Intent("com.mivorio.dev628627.app696305.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev628627.app696305.extra.FROM_URI", selectedItem.uri);
                            intent.putExtra("com.mivorio.dev628627.app696305.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                    break;
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem selectedItem = playlist.getItem(itemId);
                        if (selectedItem != null) {
                            cacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    break;
                case 14:
                    playTrack(itemId);
                    eventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio194178");
                    break;
                case 15:
                    playTrack(itemId);
                    eventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio194178");
                    break;
                // Pause and stop act only when the row is the current track of the list the
                // service holds.
                case 16:
                    if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean removed;
                        // For the current track of the playing list the player position is reset
                        // as well as the cached progress; other rows need a cache service, and the
                        // rows redraw only when something was reset.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetPosition();
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getUri(itemId), 0);
                            }
                            removed = true;
                        }
                        else if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(itemId), 0);
                            removed = true;
                        }
                        else {
                            removed = false;
                        }
                        if (removed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemId);
                        if (selectedItem != null) {
                            // Deletes through the bound cache service, or sends a DELETE intent
                            // when none is bound.
                            if (cacheService != null) {
                                cacheService.deleteItem(selectedItem.uri);
                                break;
                            }
                            Intent intent = new Intent("com.mivorio.dev628627.app696305.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev628627.app696305.extra.FROM_URI", selectedItem.uri);
                            startService(intent);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            handled = true;
        }
        else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Radio194178_activity_title);

        // The music_controls stub inflates the radio controls layout; a null inflate result hides
        // the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated layout keeps its own root id.
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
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

        // The RecyclerView and its layout manager must exist before bindPlaylistToList, which runs
        // further down for a fixed playlist.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultColor == -1) {
            defaultColor = AppInfo.getDefaultColor(this);
        }

        boolean trackInfoPending;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A lookup in progress or a showing info dialog means track info is being restored,
            // which makes the playlist load below use a zero maximum age.
            trackInfoPending = pendingTrackItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A saved title is put back on screen at once, before the service connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressOnReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            trackInfoPending = false;
        }

        // A recreated screen does not replay an earlier play request.
        pendingPlayRequest = false;

        // while the manager is neither loading nor expanding, an expandable playlist is loaded from
        // the saved file, and a fixed one is built directly from the resource arrays.
        if (!Radio194178_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio194178_track_types,
                R.array.Radio194178_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A normal start loads with a maximum age of 86400000 ms, one day, and a start
                // restoring track info passes 0.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            }
            else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio194178/radio_playlist_696305_628627_194178";
                Playlist.PlaylistExpander tracks = expander.withResources(this, R.array.Radio194178_track_files,
                    R.array.Radio194178_track_titles,
                    R.array.Radio194178_track_descriptions,
                    R.array.Radio194178_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.order = getPlaybackMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.className = getClass().getName();
                // A fixed playlist is built and bound at once, with no manager round trip.
                playlist = tracks.build();
                bindPlaylistToList();
            }
        }
        else {
            // the manager is loading or expanding, so the playlist arrives through its broadcasts; an
            // expansion still in progress gets the spinner back.
            if (savedInstanceState == null) {
                // Without saved state both flags come from the resource arrays; with saved state
                // the values restored above are kept.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio194178_track_types, R.array.Radio194178_track_files);
            }
            if (Radio194178_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The display rotation is recorded once at creation.
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }

        // The initial theme comes from the toolbar theme, until onToolbarSwatchReady supplies
        // colours.
        applyTheme(-1);
    }

    // Dialog 2 shows track info and dialog 3 is the indeterminate progress dialog shown while info
    // loads; other ids go to super.
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // OK and cancel both clear showingTrackInfo, so a closed dialog is not restored
                // after recreation.
                dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the lookup and removes the dialog so the
                // next request builds a fresh one; with no task running nothing is cleared.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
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
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        // When sharing is enabled the share item is shown as an action with its icon, otherwise it
        // is removed.
        if (menuShareEnabled) {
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

        // The refresh item is kept only for an expandable playlist, and a spinner deferred by
        // showRefreshProgress starts as soon as the item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressOnReady) {
                showRefreshProgress();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    // Cancels a running lookup and drops the service reference after the super call.
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.share:
                String text = "";
                // Whenever the service has a current track it is shared, even one from another
                // playlist: the listening_to text for its now-playing text, then a space and the
                // uri when shareable.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 &&
                        !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem playerItem = audioService.getCurrentItem();
                    if (playerItem != null && playerItem.hasShareableUri()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + playerItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = getShareText(playlist.getCurrentItem());
                }
                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, AppInfo.getAppName(this, defaultColor)) : text;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            case R.id.refresh:
                saveListState();
                expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio194178");
                Analytics.logScreenView("Radio", "Refresh", null);
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setPlaybackMode(Playlist.PlaylistOrder.SHUFFLE, null);
                // The shuffle items return false after changing the mode, so
                // super.onOptionsItemSelected also sees them.
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                setPlaybackMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.repeat_mode_off:
                // Repeat items count as handled only when a playlist exists; otherwise super gets
                // them.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.goto_current_track:
                // The current row is scrolled to the top of the list; with no valid current index
                // a toast says so.
                if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex())) {
                    layoutManager.scrollToPositionWithOffset(playlist.getCurrentIndex(), 0);
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;

            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position is saved on every pause so bindPlaylistToList can restore it later.
        saveListState();
        retainingInstance = false;
    }

    // Runs on every showDialog: for dialog 2 it fills each section, and for dialog 3 it starts the
    // lookup for pendingTrackItem.
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty title shows the track_has_no_title string rather than a blank line.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    }
                    else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section's heading, divider and text are shown together when its text is
                // non-empty and hidden together otherwise; the same pattern repeats for album,
                // year, stream details and description.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // restore the saved scroll position after layout
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {
            final AudioItem trackItem = this.pendingTrackItem;
            if (trackItem != null) {
                // Live streams use RemoteTrackInfoTask unless their uri is recorded as bad, in
                // which case the dialog opens at once without stream data.
                if (trackItem.type.isLive()) {
                    if (isNewHtml(trackItem.uri)) {
                        this.pendingTrackItem = trackItem;
                        RemoteTrackInfoTask loader = new RemoteTrackInfoTask(new TrackInfoCallback() {
                            @Override
                            public void onCompletion(AudioItem readItem, ShoutcastInfo result) {
                                // An empty result marks this uri in lastBadHtml before the dialog
                                // is shown, so the next request for it skips the network.
                                if (result == null || result == ShoutcastInfo.empty()) {
                                    lastBadHtml = trackItem.uri;
                                }
                                showTrackInfo(trackItem, result);
                            }

                            @Override
                            public void onError(int error) {
                                new ResolveTrackInfoListener(Radio194178.this, trackItem).onError(trackItem.uri, error);
                                showTrackInfoError(error);
                            }
                        });
                        trackInfoTask = loader;
                        loader.execute(new String[]{trackItem.uri});
                    }
                    else {
                        showTrackInfo(trackItem, ShoutcastInfo.empty());
                    }
                }
                else {
                    this.pendingTrackItem = trackItem;
                    TrackInfoCallback listener = new TrackInfoCallback() {
                        @Override
                        public void onCompletion(AudioItem readItem, ShoutcastInfo result) {
                            showTrackInfo(trackItem, result);
                        }

                        @Override
                        public void onError(int error) {
                            showTrackInfoError(error);
                        }
                    };
                    // Tracks in the app's assets are read through AssetInfoTask with a
                    // TrackInfoLoadListener; other non-live tracks go to StreamTrackInfoTask with
                    // the local listener.
                    if (trackItem.isAsset()) {
                        AssetInfoTask assetLoader = new AssetInfoTask(new TrackInfoLoadListener(this, trackItem));
                        trackInfoTask = assetLoader;
                        try {
                            String fileName = trackItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // asset paths are relative to the playlist folder, for example folder
                            // "f" and file "a.mp3" give "f/a.mp3"; a null or empty folder uses the
                            // file name alone, as does a playlist not loaded yet.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            assetLoader.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            this.pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Radio194178TrackInfoErrorRunnable(this, trackItem));
                            }
                        }
                    }
                    else {
                        StreamTrackInfoTask networkLoader = new StreamTrackInfoTask(listener);
                        trackInfoTask = networkLoader;
                        networkLoader.execute(new String[]{trackItem.uri});
                    }
                }
            }
            else {
                // with no item to look up, the progress dialog is dismissed with a message.
                if (handler != null) {
                    // Posted through handler so the message is handled on the UI thread.
                    handler.post(new Radio194178UnableToGetTrackInfoRunnable(this));
                }
                Analytics.logScreenView("Radio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    // The request code is the ringtone menu code 1, 2 or 3; a grant sets that sound for the
    // pending row, a denial does nothing, and for every code the pending state is cleared
    // afterwards.
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only an expandable playlist is refreshed on restart: an EXPANDED status expands again
        // and a SAVED status reloads with a one-day maximum age.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Radio194178_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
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
        // Marks that a configuration change is retaining the instance; onPause clears it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    // The keys written here are the ones onCreate reads back; the scroll position is captured only
    // while the info dialog is showing.
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressOnReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The play mode preference is re-read on each start.
        streamType = PodcastPreferences.getPlayMode(this);

        // Binds only when neither bound nor binding; playerBinding is set first so a second
        // onStart before the connection arrives does not bind again.
        if (!playerBound && !playerBinding) {
            playerBinding = true;
            Intent intent = new Intent("com.mivorio.dev628627.app696305.audio.action.START", null, this,
                AudioService.class);
            intent.putExtra("com.mivorio.dev628627.app696305.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null, which onStop
        // restores.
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
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev628627.app696305.Radio194178.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev628627.app696305.Radio194178.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev628627.app696305.Radio194178.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev628627.app696305.Radio194178.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev628627.app696305.Radio194178.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // Refreshes the controls at once in case the service is already bound and playing this
        // list.
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved on stop unless the manager is already saving.
        if (playlistExpandable && !Radio194178_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheUpdateTask != null) {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }

        // Unbinds whether the bind completed or is still pending, then clears both flags so
        // onStart binds again.
        if (playerBound || playerBinding) {
            unbindService(playerConnection);
            playerBound = false;
            playerBinding = false;
        }
        stopBlinking();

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

        // Cached view references are dropped, so the next updatePlaybackUi takes the title from
        // the service and resetProgress looks the bar up again.
        trackTitleView = null;
        seekBar = null;
        hideRefreshIcon();
    }

    @Override
    protected void onUserLeaveHint() {
    }

}
