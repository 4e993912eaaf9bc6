/*
 * Runs the radio screen: a RecyclerView of stations plus a mini player whose play, pause, stop,
 * previous and next controls send start intents to a bound AudioService. The playlist is built
 * directly from resource arrays, or, when expandable, requested from Radio194170_PlaylistManager
 * with LOAD, EXPAND or SAVE intents; its broadcasts reach PlaylistManagerReceiver, which takes the
 * new list from the manager's static holder. AudioServiceReceiver copies the service's state,
 * position, title and errors onto the controls, but only while the service plays a list that
 * isSameAs this one. Row context menus start track info lookups through managed dialogs and
 * background tasks, share text, or set a sound after a write-settings step and a storage
 * permission step that pass work along through pendingPermissionType and pendingPermissionItem.
 * onStart binds the service and registers the receivers; onStop undoes both.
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
 * The radio screen. Shows the station playlist and a mini player that controls the AudioService.
 */
public class Radio194170 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {

    // ==========================================================================================
    // Constants
    // ==========================================================================================

    private static final String PLAYLIST_FILENAME = "Radio194170_playlist.json";

    // How old a saved playlist may be before it is reloaded.
    private static final long PLAYLIST_MAX_AGE_MILLIS = 86400000L;

    // Request codes for the permission requests.
    private static final int REQUEST_WRITE_RINGTONE = 1;
    /**
     * Each REQUEST_WRITE_* value does two jobs: it is the request code given to
     * requestPermissions, and it is the type kept in pendingPermissionType.
     * onRequestPermissionsResult and checkStoragePermissionThenSet then map 1, 2 and 3 back to
     * RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM.
     */
    private static final int REQUEST_WRITE_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_WRITE_ALARM_SOUND = 3;
    /**
     * Request code for startActivityForResult on the system write-settings screen;
     * onActivityResult matches only this value before it continues the pending sound request.
     */
    private static final int REQUEST_APPROVE_WRITE_SETTINGS = 50;

    // Context menu groups.
    private static final int PLAYLIST_CONTEXT_MENU_GROUP_SET_RINGTONE = 1;
    /**
     * The group id tells onContextItemSelected which action was chosen, while the item id of every
     * entry carries the track index, so every group value here must differ from every other group
     * value.
     */
    private static final int PLAYLIST_CONTEXT_MENU_GROUP_SET_NOTIFICATION_SOUND = 2;
    private static final int PLAYLIST_CONTEXT_MENU_GROUP_SET_ALARM_SOUND = 3;
    private static final int PLAYLIST_CONTEXT_MENU_GROUP_SHARE = 4;
    /**
     * Track info entries go in group 6; the case for it sets pendingTrackInfoItem and opens the
     * progress dialog that starts the lookup.
     */
    private static final int PLAYLIST_CONTEXT_MENU_GROUP_TRACK_INFO = 6;
    /**
     * Groups 11 to 19 have cases in onContextItemSelected, but onCreateItemContextMenu adds only
     * the track info, ringtone, notification, alarm and share entries.
     */
    private static final int PLAYLIST_CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int PLAYLIST_CONTEXT_MENU_GROUP_DOWNLOAD = 12;
    private static final int PLAYLIST_CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int PLAYLIST_CONTEXT_MENU_GROUP_RESUME = 14;
    private static final int PLAYLIST_CONTEXT_MENU_GROUP_PLAY = 15;
    private static final int PLAYLIST_CONTEXT_MENU_GROUP_PAUSE = 16;
    private static final int PLAYLIST_CONTEXT_MENU_GROUP_STOP = 17;
    private static final int PLAYLIST_CONTEXT_MENU_GROUP_COMPLETE = 18;
    private static final int PLAYLIST_CONTEXT_MENU_GROUP_DELETE = 19;

    private static boolean enabled = true;
    /**
     * Created once when the class loads and shared by every instance of this activity, because the
     * field is static.
     */
    private static MivorioActivity.ActivityHelper parentNavigation = new MivorioActivity.ActivityHelper();


    // ==========================================================================================
    // Fields
    // ==========================================================================================

    // The playlist may be null, or may not match the playlist being played, so don't assume anything.
    private Playlist playlist;
    // The text of the most recent status message (may not match the title of the playing track).
    private String statusText;
    // The background color of the controls.
    private int swatchColor;
    /**
     * -1 means not looked up yet. onCreate fills it once from AppInfo.getDefaultColor, and both
     * share paths pass it to AppInfo.getAppName for the fallback "listening to" text.
     */
    int defaultColor = -1;
    // Type and item of pending permission request.
    private int pendingPermissionType = -1;
    /**
     * A value of -1 in either field means no request is pending. Every path that finishes or
     * abandons a request resets both to -1, and onActivityResult resumes only when both hold real
     * values.
     */
    private int pendingPermissionItem = -1;
    // Stream or play media files from cache.
    private PlayerType playerMode = PlayerType.STREAM;
    // Toast to show helpful messages (so we don't queue up a lot of them).
    private Toast toast = null;
    /**
     * Set to true in onRetainCustomNonConfigurationInstance and back to false at every onPause.
     */
    private boolean retainingConfig;
    /**
     * Holds the display rotation read in onCreate; -1 until that lookup succeeds.
     */
    private int lastRotation = -1;

    // Which context menu and options menu entries are offered.
    private boolean showRingtoneOption = false;
    /**
     * With these starting values onCreateItemContextMenu adds the track info and share entries,
     * and leaves out the ringtone, notification and alarm entries; the matching cases in
     * onContextItemSelected check the same flags again before acting.
     */
    private boolean showNotificationOption = false;
    private boolean showAlarmOption = false;
    private boolean showShareOption = true;
    /**
     * Decides in onCreateOptionsMenu whether the share action is kept and pinned to the toolbar or
     * removed from the menu.
     */
    private boolean showShareMenu = true;


    // ==========================================================================================
    // UI fields
    // ==========================================================================================

    // The color to use for the player controls.
    private int toolbarColor = -536870913;
    // The color derived from the toolbar theme for the controls color.
    private int toolbarTextColor = -536870913;
    // The track info dialog view.
    private View trackInfoView;
    /**
     * The three buttons are looked up lazily with findViewById; the null checks wherever they are
     * used allow for a layout that lacks any of these ids.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;


    // ==========================================================================================
    // Playlist UI
    // ==========================================================================================

    protected RecyclerView playlistView;
    /**
     * Used both to restore the saved scroll position in setupPlaylistAdapter and to read the first
     * fully visible row in savePlaylistPosition.
     */
    protected LinearLayoutManager layoutManager;
    // True if the first track should start playing once the service and the playlist are ready.
    private boolean resumePending;

    /**
     * Null until onCreateOptionsMenu finds the refresh item, and kept null when needRefreshAction
     * is false; while it is null, showRefreshSpinner only records the wish in
     * startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;
    // True if the Refresh action exists and can be shown and hidden.
    private boolean needRefreshAction;
    // True if the current playlist is built of expandable tracks.
    private boolean playlistExpandable;
    // If the refresh action isn't available yet, the progress is started once it is.
    private boolean startProgressWhenReady;


    // ==========================================================================================
    // Track Info dialog fields
    // ==========================================================================================

    // True if the track info dialog is open.
    boolean showingTrackInfo;
    // Text for the track info dialog views.
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    // The last stream path for which no 7.html information could be fetched.
    volatile String lastBadHtml;
    // This is the pending track info item. It may be null.
    AudioItem pendingTrackInfoItem;
    // This holds a reference to the task doing the work, so we can cancel if necessary.
    TrackInfoTask trackInfoTask;
    // The dialog scroll position.
    int trackInfoScrollY;


    // ==========================================================================================
    // Audio UI fields
    // ==========================================================================================

    // The service that streams and/or plays downloaded files.
    private AudioService audioService;
    /**
     * serviceBinding is set when bindService is called and serviceBound when the connection
     * arrives. onStart binds only when both are false, and onStop unbinds when either is set and
     * then clears both, so start and stop pairs never bind twice.
     */
    private boolean serviceBinding = false;
    private boolean serviceBound = false;
    // The views showing the time and track title.
    private TextView timeCurrentView;
    /**
     * onStop and playTrack set trackTitleView to null; setTrackTitle then looks it up again, and
     * updateNowPlaying writes the service's title only while it is null.
     */
    private TextView trackTitleView;
    // The seekbar for showing progress.
    private SeekBar seekBar;
    // Used to blink the time on pause.
    private boolean blinkOn = false;
    /**
     * Created while the activity is constructed, which happens on the main thread, so the
     * Runnables that showTrackInfo and the track info fallbacks post run on the UI thread.
     */
    private final Handler handler = new Handler();
    // The receiver that listens for updates from AudioService.
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Each receiver field is non-null only between its registration in onStart and its
     * unregistration in onStop, which is how those methods avoid registering or unregistering
     * twice.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;


    // ==========================================================================================
    // Audio cache fields
    // ==========================================================================================

    // The service that manages the cache.
    private AudioCacheService cacheService;
    /**
     * Cleared when the cache service connection drops.
     */
    private AudioCacheStore cacheLoader;
    // Running cache synchronization task.
    private CacheSyncTask cacheTask;
    // Cache service binding status.
    private boolean cacheBound;


    // ==========================================================================================
    // Service broadcast receiver
    // ==========================================================================================

    /**
     * Listens for changes broadcast by the AudioService.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only update the UI if the service is playing this playlist.
            String action = intent.getAction();
            // Broadcasts for any other playlist are dropped entirely, so while another list plays
            // the controls keep whatever this playlist last showed.
            if (isPlayingThisPlaylist()) {
                // The STATE extra must hold the name of a PlaybackState; Enum.valueOf throws
                // IllegalArgumentException for any other string and NullPointerException when the
                // extra is missing.
                if ("com.mivorio.dev628627.app696305.broadcast.STATE_CHANGED".equals(action)) {
                    String stateString = intent.getStringExtra("com.mivorio.dev628627.app696305.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev628627.app696305.extra.PLAYER_TYPE", 0);
                    switch (AudioService.PlaybackState.valueOf(stateString)) {
                        case Playing:
                            // updateNowPlaying refreshes title and time and, since the service is
                            // playing, schedules progressUpdater to tick once a second.
                            updateNowPlaying();
                            updatePlayPauseButtons(true);
                            // The time is forced visible because the blinker may have stopped
                            // halfway through a blink with the view hidden.
                            if ((blinker != null) && (timeCurrentView != null)) {
                                // Stop blinking.
                                blinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            // While paused, progressUpdater stops posting itself because isPlaying
                            // is false, so the time stays at the last position and the blinker
                            // makes it flash.
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;
                        case Stopped:
                            // seekBar is looked up again here because onStop sets it to null.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if ((blinker != null) && (timeCurrentView != null)) {
                                // Stop blinking.
                                blinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            // The title is cleared unless it already shows the no_track text, so a
                            // stopped player keeps that placeholder but loses the name of the
                            // track it was playing.
                            if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                                setTrackTitle("");
                            }
                            break;
                        case Preparing:
                            // While preparing, the service's now-playing text is shown, the
                            // buttons show Pause, and bar and time restart from zero.
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if ((blinker != null) && (timeCurrentView != null)) {
                                // Stop blinking.
                                blinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            break;
                        default:
                            break;
                    }
                    // Every state change redraws the whole list so row indicators follow the new
                    // state. playlistView is assigned in onCreate, which always runs before
                    // onStart registers this receiver.
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev628627.app696305.broadcast.POSITION_CHANGED".equals(action)) {
                    // The same position value moves the bar and, through TimeFormat.format, the
                    // time text; without a seek bar only the text changes.
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.mivorio.dev628627.app696305.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        String timeText = TimeFormat.format(position);
                        setTimeText(timeText);
                    } else {
                        int position = intent.getIntExtra("com.mivorio.dev628627.app696305.extra.SEEK_POSITION", 0);
                        String timeText = TimeFormat.format(position);
                        setTimeText(timeText);
                    }
                } else if ("com.mivorio.dev628627.app696305.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.mivorio.dev628627.app696305.extra.NOW_PLAYING_TEXT");
                    String textToShow;
                    // A missing or empty text shows the no_track string, so the title line never
                    // stays blank from this broadcast alone.
                    if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                        textToShow = getString(R.string.no_track);
                    } else {
                        textToShow = nowPlayingText;
                        if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) &&
                                (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            // Don't show the text of a stopped player.
                            textToShow = "";
                        }
                    }
                    setTrackTitle(textToShow);
                } else if (!"com.mivorio.dev628627.app696305.broadcast.TRACK_CHANGED".equals(action)
                        && "com.mivorio.dev628627.app696305.broadcast.ERROR".equals(action)) {
                    // This branch runs only for ERROR, since TRACK_CHANGED fails the first test.
                    // The error message replaces the title; a missing message leaves the title as
                    // it was.
                    String errorOnTrack = intent.getStringExtra("com.mivorio.dev628627.app696305.extra.ERROR_MESSAGE");
                    if (errorOnTrack != null) {
                        setTrackTitle(errorOnTrack);
                    }
                }
            }
        }
    }


    // ==========================================================================================
    // Toolbar customization
    // ==========================================================================================

    /**
     * Applies the toolbar colors to the player controls.
     * @param color the color to use, or -1 to take it from the toolbar theme
     */
    private void applyToolbarColors(int color) {
        // -1 doubles as the marker for reading the theme, so a color whose int value is -1 cannot
        // be applied through this method. Without a toolbar theme, toolbarColor keeps its previous
        // value.
        if (color == -1) {
            int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                toolbarColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            toolbarColor = color;
        }
        // toolbarTextColor starts as the controls color and is replaced by
        // ThemeUtils.getAccentColor, given toolbarColor, whenever a toolbar theme exists.
        toolbarTextColor = toolbarColor;
        int toolbarThemeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            toolbarTextColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarThemeId), toolbarColor);
        }

        // Play, pause and stop icons and the title and time texts get toolbarColor. SRC_IN keeps
        // each icon's alpha shape and replaces its pixels with the filter color, which tints the
        // icon.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(toolbarColor);
        }

        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(toolbarColor);
        }

        ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the toolbar swatch colors to this activity.
     * @param toolbarBackgroundColor the background color (-1 means keep the current one)
     * @param toolbarColor the color for the controls
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarBackgroundColor, int toolbarColor) {
        // A background of -1 keeps the current one; any other value is stored in swatchColor and
        // painted behind the controls. The controls color is applied either way, and -1 for it
        // makes applyToolbarColors read the theme.
        if (toolbarBackgroundColor != -1) {
            swatchColor = toolbarBackgroundColor;

            // Set the controls container to the background color.
            LinearLayout sliderAndControls = (LinearLayout) findViewById(R.id.music_controls);
            // onCreate inflates the stub with NO_ID as the inflated id, so this lookup finds a
            // view only if radio_controls itself gives one the music_controls id, and that view
            // must be a LinearLayout or the cast throws.
            if (sliderAndControls != null) {
                sliderAndControls.setBackgroundColor(swatchColor);
            }
        }
        applyToolbarColors(toolbarColor);
    }

    private static String getAnalyticsEvent() {
        // "Radio" lowercased is "radio", so the result is always "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // The analytics title is the same string resource used for the toolbar title in onCreate.
        return getString(R.string.Radio194170_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }


    // ==========================================================================================
    // Cache customization
    // ==========================================================================================

    final class CacheSyncTask extends AsyncTask {

        /**
         * Must be assigned before execute, since doInBackground and onPostExecute dereference it
         * without a null check.
         */
        Radio194170 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Set whenever a cache entry is written, so onPostExecute redraws the list only when
            // something changed.
            boolean updatePlaylist = false;
            if ((activity.playlist != null) && (activity.cacheService != null)) {
                // With caching enabled, a complete entry stays complete only while its file still
                // exists; with caching disabled, every complete entry found is marked incomplete,
                // because the negated test below is then always true.
                boolean cancelQueuedItems = CacheSettings.isCachingEnabled();
                boolean resumeDownloads = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // Decided once per run. If the service plays another list, currentItem is
                    // AudioItem.empty() and the current-item branch below is skipped anyway
                    // because playingCurrentList is false.
                    boolean playingCurrentList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = playingCurrentList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    // total is read once, so the loop counts on the playlist keeping its size
                    // while this task runs on the background thread; null items are skipped.
                    int total = activity.playlist.size();
                    for (int i = 0; i < total; i++) {
                        // Checking isCancelled on each pass lets onStop's cancel(true) end the
                        // scan between items rather than after the whole list.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        // The item's URI is the key for every cache lookup and update below.
                        String itemId = item.uri;
                        boolean isCurrentItem = item.isSameTrack(currentItem);
                        if (activity.cacheService.containsItem(itemId)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(itemId);
                            if ((cacheItem.complete) && (!(cancelQueuedItems && activity.isCachedFilePresent(itemId)))) {
                                // This item isn't in the cache.
                                activity.cacheService.setItemComplete(itemId, false);
                                updatePlaylist = true;
                            }
                            // Example: an item in state QUEUED with auto download on and a
                            // downloadable, non-live track is downloaded again; with auto download
                            // off it stays queued.
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // Queued downloads resume only when CacheSettings.isAutoDownloadEnabled()
                            // allows it and the item is downloadable and not a live stream, since
                            // a live stream has no end to download.
                            if (resumeDownloads && (cacheState == CacheItem.CacheState.QUEUED)) {
                                // Both download flags are false here, unlike the context menu's
                                // download-and-play case, which passes true as the last argument.
                                if ((item.isDownloadable()) && (!item.type.isLive())) {
                                    // Queued downloads are resumed if enabled by the preferences.
                                    activity.cacheService.download(item.uri, false, false);
                                }
                            } else if (((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) &&
                                    ((!playingCurrentList) || (!isCurrentItem))) {
                                // A row still marked PLAYING or STREAMING that is not the
                                // service's current track of this list is set to STOPPED, so stale
                                // rows stop showing as active.
                                activity.cacheService.setItemStatus(itemId, CacheItem.CacheState.STOPPED);
                                updatePlaylist = true;
                            }
                        }
                        // The current track's state is forced to match the service: STREAMING or
                        // PLAYING while it plays, depending on isStreaming, and PAUSED while
                        // paused. A stopped service leaves the stored state unchanged.
                        if ((playingCurrentList) && (isCurrentItem)) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    // Make sure cache state matches streaming state.
                                    activity.cacheService.setItemStatus(itemId, CacheItem.CacheState.STREAMING);
                                    updatePlaylist = true;
                                } else {
                                    // If not streaming, must be playing from local file.
                                    activity.cacheService.setItemStatus(itemId, CacheItem.CacheState.PLAYING);
                                    updatePlaylist = true;
                                }
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setItemStatus(itemId, CacheItem.CacheState.PAUSED);
                                updatePlaylist = true;
                            }
                        }
                    }
                } else {
                    // Even if the audio service isn't bound, check for missing cached items.
                    int total = activity.playlist.size();
                    // Without a bound audio service only the completeness rule above is applied;
                    // play states are left alone since there is nothing to compare them with.
                    for (int i = 0; i < total; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String itemId = item.uri;
                        if (activity.cacheService.containsItem(itemId)
                                && activity.cacheService.getCacheItem(itemId).complete
                                && (!(cancelQueuedItems && activity.isCachedFilePresent(itemId)))) {
                            // This item isn't in the cache.
                            activity.cacheService.setItemComplete(itemId, false);
                            updatePlaylist = true;
                        }
                    }
                }
            }
            // The flag is boxed because the untyped AsyncTask returns Object; onPostExecute casts
            // it back, and this method never returns null.
            return new Boolean(updatePlaylist);
        }

        /**
         * AsyncTask calls this instead of onPostExecute after a cancel, so a cancelled scan never
         * redraws the list.
         */
        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The list is redrawn only when the task was not cancelled and at least one cache
            // entry changed.
            Boolean updatePlaylist = (Boolean) result;
            if (!isCancelled()) {
                if ((updatePlaylist) && (activity.playlistView != null)) {
                    RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Returns true if the cached file for the given path exists.
     */
    private boolean isCachedFilePresent(String path) {
        // A null or empty path returns false without asking the service. For any non-empty key,
        // getItemPath is expected to return a non-null path, since File(null) would throw.
        return (cacheService != null) && (path != null) && (path.length() > 0)
                && new File(cacheService.getItemPath(path)).exists();
    }

    // ==========================================================================================
    //  Audio UI
    // ==========================================================================================

    /**
     * Shows the value in the Time text view.
     * @param time the string to display
     */
    private void setTimeText(String time) {
        // The view is looked up once and then reused; if the layout lacks the id, every call looks
        // again and the text is simply not shown.
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    /**
     * The blinker runs when the audio is paused and blinks the time.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // blinkOn is read before it flips: true shows the time and false hides it, so two
            // ticks make one full blink. A null time view leaves blinkOn unchanged.
            if (timeCurrentView != null) {
                if (blinkOn) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * The progress updater makes the time tick along as the track is playing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Runs on the main thread through View.postDelayed and posts itself again every 1000
            // ms only while the service reports isPlaying, so pausing or stopping ends the loop
            // after at most one more tick.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none; the time then reads 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        String timeText = TimeFormat.format(position);
                        setTimeText(timeText);
                    } else {
                        // The bar is handed -1 here, which ProgressBar clamps to its minimum, so
                        // it shows empty.
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    // Without a seek bar the same work is done on the time text alone, and the
                    // next tick is posted on timeCurrentView, which setTimeText has just looked
                    // up.
                    int position = audioService.getPosition();
                    if (position != -1) {
                        String timeText = TimeFormat.format(position);
                        setTimeText(timeText);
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

    /**
     * Sets the text in the Title text view.
     */
    private void setTrackTitle(String trackTitle) {
        // statusText is stored even when no title view exists, because the receiver compares
        // against it and onSaveInstanceState saves it for onCreate to show again.
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Starts playing the specified track.
     * @param index the index of the track in the playlist
     */
    private void playTrack(int index) {
        // The index is stored on this activity's playlist first, so even when nothing can start,
        // the list remembers the chosen track.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // playlistView is assigned in onCreate. The item is taken from the adapter at the same
        // index, which matches the playlist when the adapter shows this activity's playlist.
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
        // Nothing starts when the adapter has no item at that index or the service is not
        // connected yet.
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            // The play action comes from the service itself, and the index travels as TRACK_INDEX,
            // so the service picks the track from the playlist it was just given.
            Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            startIntent.putExtra("com.mivorio.dev628627.app696305.extra.TRACK_INDEX", index);
            startService(startIntent);
            // Clearing the cached title view lets updateNowPlaying write the new track's title,
            // since it writes the title only while the view is null.
            trackTitleView = null;
            // startService keeps the service running on its own; when not bound, bindService
            // attaches so onServiceConnected can update the controls. Otherwise the controls are
            // refreshed at once.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                // Update the UI from the service.
                updateNowPlaying();
            }
        }
    }

    /**
     * Returns the name of the ringtone type.
     * @param ringtoneType a constant from RingtoneManager
     * @return the name as it should be shown to the user
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String ringtoneTypeName;
        // Only the three RingtoneManager types are accepted; any other value throws
        // IllegalArgumentException. setRingtone is reached only with these three types.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneTypeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneTypeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                ringtoneTypeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return ringtoneTypeName;
    }

    /**
     * Returns true if the app may modify system settings. Always true before Marshmallow.
     * @return true if modifying system settings is allowed
     */
    private boolean canWriteSettings() {
        boolean canChangeSettings;
        // From API 23 modifying system settings is a special grant read with
        // Settings.System.canWrite; on earlier versions the method returns true without asking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canChangeSettings = Settings.System.canWrite(this);
        } else {
            canChangeSettings = true;
        }
        return canChangeSettings;
    }

    /**
     * Makes sure that the app can write to storage before setting a ringtone or other sound.
     * @param permissionType one of the REQUEST_WRITE_* codes
     * @param item the index of the item in the playlist
     */
    private void checkStoragePermissionThenSet(final int permissionType, final int item) {
        // The pending pair is stored first so the rationale dialog and onRequestPermissionsResult
        // know which sound type and which track to set once the user answers.
        pendingPermissionType = permissionType;
        pendingPermissionItem = item;

        // Three outcomes: no grant with a rationale shows a confirm dialog first, no grant without
        // a rationale requests the permission at once, and an existing grant sets the sound
        // immediately.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener buttonClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dlg, int btn) {
                        switch (btn) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is pendingPermissionType read when OK is
                                // pressed; it still holds the value stored above unless another
                                // request replaced it in between.
                                ActivityCompat.requestPermissions(Radio194170.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Cancel and any other button clear the pending pair, so no sound
                                // is set for this request.
                                pendingPermissionType = -1;
                                pendingPermissionItem = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionItem = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        buttonClickListener, cancelListener);
            } else {
                // The REQUEST_WRITE_* value is passed as the request code, so
                // onRequestPermissionsResult can tell which sound type to set from the code alone.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionType);
            }
        } else {
            // The permission has already been granted.
            switch (permissionType) {
                // Types other than the three REQUEST_WRITE_* codes set nothing, and the pending
                // pair is cleared in every case after the switch.
                case REQUEST_WRITE_RINGTONE:
                    setRingtone(item, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_WRITE_NOTIFICATION_SOUND:
                    setRingtone(item, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_WRITE_ALARM_SOUND:
                    setRingtone(item, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionItem = -1;
        }
    }

    /**
     * Asks the user to allow this app to modify system settings.
     * @param permissionType one of the REQUEST_WRITE_* codes
     * @param item the index of the item in the playlist
     */
    private void requestWriteSettingsPermission(final int permissionType, int item) {
        // The pair is stored before asking because the answer arrives later in onActivityResult,
        // which checks canWriteSettings and then calls checkStoragePermissionThenSet with these
        // same values.
        pendingPermissionType = permissionType;
        pendingPermissionItem = item;

        DialogInterface.OnClickListener buttonClickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dlg, int btn) {
                switch (btn) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // The permission can only be granted on the system settings screen.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the settings screen on this app's own entry rather
                        // than on the general list.
                        intent.setData(Uri.parse("package:com.mivorio.dev628627.app696305"));
                        // Returning from the settings screen lands in onActivityResult with
                        // REQUEST_APPROVE_WRITE_SETTINGS, where the grant is read again with
                        // canWriteSettings rather than from resultCode.
                        startActivityForResult(intent, REQUEST_APPROVE_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = -1;
                        pendingPermissionItem = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionItem = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                buttonClickListener, cancelListener);
    }

    /**
     * Shows the message using a single Toast, replacing any previous message.
     * If the message is null or empty, then no toast will be shown.
     * @param message
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            // The Toast is created once with empty text and then reused; later calls only swap its
            // text and show it again, so a quick series of messages shows the latest one.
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
     * Shows a dialog with the message and two buttons.
     * @param message
     * @param listener
     * @param cancelListener
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder alertBuilder = new android.support.v7.app.AlertDialog.Builder(this);
        // One listener serves both OK and Cancel and tells them apart by the button constant it
        // receives; dismissing without a button goes to cancelListener.
        alertBuilder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);
        Dialog dialog = alertBuilder.create();
        dialog.show();
    }

    // ==========================================================================================
    // Features
    // ==========================================================================================

    private boolean hasTelephony() {
        boolean hasTelephony;
        // A missing TelephonyManager counts as having telephony; only a device whose phone type is
        // PHONE_TYPE_NONE, such as one with no cellular radio, is treated as having no phone
        // support.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null) {
            hasTelephony = true;
        } else {
            hasTelephony = (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
        return hasTelephony;
    }

    /**
     * Shows the Pause button while this playlist is playing, and the Play button otherwise.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // Pause shows only when playing is true and the service plays this playlist. Example:
        // playing true while the service plays another list still shows Play and hides Pause.
        boolean isHandlingThisAudio = playing && (isPlayingThisPlaylist());
        // Update the Play button
        if (playButton == null) {
            // Each button is looked up once; if the layout lacks it, the visibility change is
            // skipped.
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isHandlingThisAudio) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        // Update the Pause button
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isHandlingThisAudio) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns true if the path is not null and differs from the last path without 7.html information.
     * @param html
     * @return
     */
    private boolean isNewBadHtml(String html) {
        // Example: with lastBadHtml "a", the path "a" gives false and "b" gives true; a null path
        // always gives false.
        boolean isNewBadHtml = ((html != null) && (!html.equals(lastBadHtml)));
        return isNewBadHtml;
    }

    /**
     * Closes the progress dialog and shows the track info dialog.
     * @param item the item to show.
     * @param shoutcastInfo optional shoutcast info (can be empty)
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        // Clearing the task and pending item marks the lookup as done, so onSaveInstanceState no
        // longer stores it and the progress dialog's cancel listener finds no task to stop.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        // All UI work goes through the main-thread handler, so it runs on the UI thread whichever
        // thread the lookup callback uses.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog drops the managed progress dialog entirely, so onCreateDialog
                    // builds a new one the next time track info is requested.
                    removeDialog(PLAYLIST_DIALOG_GETTING_TRACK_INFO);
                    // Null, or an info object that is the same reference as ShoutcastInfo.empty(),
                    // shows only the item's title and an empty metadata section.
                    if ((shoutcastInfo != null) && (shoutcastInfo != ShoutcastInfo.empty())) {
                        String lineSep = System.getProperty("line.separator");
                        // Example: item title "Station" and song title "Song" give Station, a
                        // blank line, then Song.
                        if (shoutcastInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSep + lineSep + shoutcastInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        StringBuilder builder = new StringBuilder();
                        // online is read as a flag: any nonzero value shows the online text, zero
                        // shows the offline text.
                        builder.append(
                                ((shoutcastInfo.online != 0) ? getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline)))
                                .append(lineSep);
                        // The listener counts and bitrate are formatted into string resources, one
                        // per line, with no separator after the bitrate.
                        builder.append(getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners))
                                .append(lineSep);
                        builder.append(getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners))
                                .append(lineSep);
                        builder.append(getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners))
                                .append(lineSep);
                        builder.append(getString(R.string.metadata_bitrate, shoutcastInfo.bitrate));
                        trackInfoShoutcast = builder.toString();
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always cleared here, so onPrepareDialog hides
                    // those three sections for every track shown through this method.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new dialog starts at the top; only a dialog restored from saved state
                    // keeps its earlier scroll offset.
                    trackInfoScrollY = 0;
                    // showingTrackInfo must be true before showDialog, because onPrepareDialog
                    // fills the views only while it is set.
                    showingTrackInfo = true;
                    showDialog(PLAYLIST_DIALOG_TRACK_INFO);
                    // Send analytics
                    if (isNewBadHtml(item.uri)) {
                        // Example: when the remote lookup failed, onError stored this item's path
                        // in lastBadHtml before calling here, so isNewBadHtml is false and the
                        // invalid label is logged.
                        Analytics.logScreenView("Radio", "Show Track Info", "Valid 7.html");
                    } else {
                        Analytics.logScreenView("Radio", "Show Track Info", "Invalid 7.html");
                    }
                }
            });
        }
    }

    /**
     * @param order
     * @param message the message, if any, to show to the user after the mode is changed.
     */
    private void setPlaylistMode(Playlist.PlaylistOrder order, String message) {
        // The order is set on this playlist and also on the service's playlist, since the two may
        // be different objects.
        if (playlist != null) {
            playlist.order = order;
        }
        // Without a connected service only this playlist and the saved preference change.
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.order = order;
        }
        // Save it in preferences.
        SharedPreferences settings = getSharedPreferences("com.mivorio.dev628627.app696305.AudioActivity", Context.MODE_PRIVATE);
        // Saved under PLAYLIST_MODE in a preferences file shared with setRepeatMode; commit writes
        // synchronously on the calling thread.
        if (settings != null) {
            SharedPreferences.Editor edit = settings.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", order.name());
                edit.commit();
            }
        }
        // The options menu passes null, so no toast appears; the shuffle indicator passes a
        // message, which is shown.
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * @param mode
     * @param message the message, if any, to show to the user after the mode is changed.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // The service receives the mode through its setter, while this playlist's field is set
        // directly; either step is skipped when its object is missing.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        // Save it in preferences.
        SharedPreferences settings = getSharedPreferences("com.mivorio.dev628627.app696305.AudioActivity", Context.MODE_PRIVATE);
        // Stored under REPEAT_MODE next to PLAYLIST_MODE in the same preferences file.
        if (settings != null) {
            SharedPreferences.Editor edit = settings.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Sets the specified item as the Ringtone, Notification Sound, or Alarm Sound.
     * @param item the index in the playlist.
     * @param ringtoneType the type of ringtone to set
     */
    private void setRingtone(int item, int ringtoneType) {
        // Checks run in a fixed order: storage mounted, playlist present, valid index, not live,
        // and phone support for the ringtone type. The first failure shows a long toast and
        // nothing else happens.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(item) ? playlist.getItem(item) : null;
                if (audioItem != null) {
                    // Live items are refused, and the toast names the requested sound type through
                    // getRingtoneTypeName.
                    if (audioItem.type.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The item, the playlist folder and the sound type go to
                        // SetRingtoneService as extras; its RINGTONE_SET and ERROR broadcasts are
                        // caught by the receiver registered in onStart.
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.mivorio.dev628627.app696305.SetRingtoneService.AUDIO_ITEM", audioItem);
                        setRingtoneIntent.putExtra("com.mivorio.dev628627.app696305.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setRingtoneIntent.putExtra("com.mivorio.dev628627.app696305.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(setRingtoneIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks the playlist manager to load the saved file with an age limit; onCreate passes 0 when
     * restoring track info and PLAYLIST_MAX_AGE_MILLIS otherwise, and onRestart passes the full
     * limit.
     */
    private void loadPlaylist(long maxAge) {
        // The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
        // PlaylistManagerReceiver, and the second one leads to expandPlaylist.
        Intent loadIntent = new Intent("com.mivorio.dev628627.app696305.Radio194170.PlaylistManager.action.LOAD", null,
                this, Radio194170_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        loadIntent.putExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * Writes the current playlist to PLAYLIST_FILENAME through the playlist manager; onStop calls
     * this for expandable lists and the load receiver calls it after a load.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev628627.app696305.Radio194170.PlaylistManager.action.SAVE", null,
                this, Radio194170_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The playlist goes through the manager's static holder before the service starts, since
        // the intent carries only the filename.
        Radio194170_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private boolean isPlayingThisPlaylist() {
        // isSameAs decides whether the lists match, so they need not be the same object; a missing
        // service or playlist gives false.
        return (audioService != null) &&
                (playlist != null) &&
                (playlist.isSameAs(audioService.getPlaylist()));
    }

    private void showRefreshSpinner() {
        // Before the options menu exists there is no item to change, so the request is kept in
        // startProgressWhenReady and onCreateOptionsMenu calls this again.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears any deferred request, so a spinner asked for before the menu existed does not
     * appear later.
     */
    void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev628627.app696305.Radio194170.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio194170_PlaylistManager.class);
        // The built playlist carries the path, order and repeat mode and is placed in the
        // manager's static holder before the intent names the four resource arrays to expand.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio194170/radio_playlist_696305_628627_194170";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.order = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.className = this.getClass().getName();
        Playlist playlist = expander.build();
        Radio194170_PlaylistManager.setCurrentPlaylist(playlist);
        expandIntent.putExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.FILES_RES_ID", R.array.Radio194170_track_files);
        expandIntent.putExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio194170_track_titles);
        expandIntent.putExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio194170_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio194170_track_types);
        expandIntent.putExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        expandIntent.putExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        // The spinner stays until PLAYLIST_EXPANDED arrives or an ERROR broadcast carries the
        // ERROR_EXPANDING status; onStop also hides it.
        showRefreshSpinner();
    }

    /**
     * Creates the playlist adapter if needed. Otherwise, gives the adapter the current playlist.
     */
    void setupPlaylistAdapter() {
        // Without a playlist view nothing happens, including the resume step below.
        if (playlistView != null) {
            if (playlistView.getAdapter() == null) {
                // This activity is passed three times, once for each role the adapter needs, which
                // is how onItemClick and onCreateItemContextMenu receive row events.
                playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio194170));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // Restore any previous list position
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            // getPreferences is private to this activity; listIndex is written by
            // savePlaylistPosition and defaults to 0, the top of the list.
            if (settings != null) {
                int listIndex = settings.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            // This step runs only once both the playlist and the service exist. It starts track 0
            // if the service is stopped, or if it is paused on another playlist, and the flag is
            // cleared even when nothing plays.
            if (resumePending && (playlist != null) && (audioService != null)) {
                boolean samePlaylistAsService = playlist.isSameAs(audioService.getPlaylist());
                if ((audioService.isStopped()) || ((audioService.isPaused()) && (!samePlaylistAsService))) {
                    playTrack(0);
                }
                resumePending = false;
            }
        }
    }

    /**
     * Shows the service's track title, time and play state if it is playing this playlist.
     */
    void updateNowPlaying() {
        // Does nothing while the service is disconnected or plays another list, so onStart's call
        // before binding has no effect and onServiceConnected repeats it.
        if ((audioService != null) && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                // The title is written only while the cached view is null, which happens after
                // onStop or playTrack clears it, so a title set since by a broadcast is not
                // overwritten.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                // A position of -1 means none and shows 0:00.
                int position = audioService.getPosition();
                if (position != -1) {
                    String timeText = TimeFormat.format(position);
                    setTimeText(timeText);
                } else {
                    setTimeText("0:00");
                }
                // If the track is playing, keep the time text updated.
                if (audioService.isPlaying() && (timeCurrentView != null)) {
                    // The first tick is posted one second later; progressUpdater then keeps
                    // posting itself while the service plays.
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            // The buttons are updated on every call, even when the service has no current track.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private Playlist.PlaylistOrder getPlaylistMode() {
        // The order is taken from this playlist first, then from the service, and is SEQUENTIAL
        // when neither exists.
        Playlist.PlaylistOrder order = null;
        if (order == null) {
            if (playlist != null) {
                order = playlist.order;
            } else if (audioService != null) {
                order = audioService.getPlaylistOrder();
            } else {
                order = Playlist.PlaylistOrder.SEQUENTIAL;
            }
        }
        return order;
    }

    /**
     * Copies the current track and play state from the service's playlist into the new playlist,
     * then hands the new playlist to the service.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without both a service and a new playlist.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's playlist isEqualTo this activity's playlist, the index
                // matching is skipped and only the play state is copied before the hand-over.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // A service playing an unrelated list keeps it: the method returns before
                    // copying state or handing anything over.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The service list's index is kept only if it still points at the item the
                    // service plays; otherwise that item is searched in the new list, first as an
                    // item and then by its URI. Example: index 2 holds another track while the
                    // service plays X, found at 5 in the new list, so 5 is used.
                    if ((currentIndex == -1) || (!AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem()))) {
                        // Look the playing item up in the new playlist.
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index of -1 or outside the new list leaves the new playlist's own current
                    // index.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The service's playback state is copied whenever the service had a playlist,
                // including after an equal-list match.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // When the service had no playlist the new one is handed over without any copying.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    // ==========================================================================================
    // LifeCycle Functions
    // ==========================================================================================

    /**
     * Saves the currently visible track index to shared preferences.
     */
    private void savePlaylistPosition() {
        if (layoutManager != null) {
            // The first fully visible row is saved; NO_POSITION, as for an empty or unlaid list,
            // is saved as 0.
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == RecyclerView.NO_POSITION) {
                firstVisibleItem = 0;
            }
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor edit = settings.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstVisibleItem);
                    // playerState and currentTrack are written only when a playlist exists;
                    // listIndex is written in every case and read back by setupPlaylistAdapter.
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playbackState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Binds to the AudioService and registers the broadcast receivers.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // The play mode is read again on every start, so a change made elsewhere applies when the
        // screen returns.
        playerMode = PodcastPreferences.getPlayMode(this);
        if ((!serviceBound) && (!serviceBinding)) {
            serviceBinding = true;
            // The service is bound with BIND_AUTO_CREATE rather than started here, so the binding
            // alone creates it if needed; play actions in playTrack and onClick start it
            // explicitly.
            Intent startIntent = new Intent("com.mivorio.dev628627.app696305.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev628627.app696305.extra.PLAYER_TYPE", 3);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Register for changes in the AudioService
        if (audioServiceReceiver == null) {
            // Each receiver is registered only while its field is null, and onStop unregisters and
            // clears it, so repeated start and stop cycles never register a receiver twice.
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
        // Register for changes in the SetRingtoneService
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev628627.app696305.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev628627.app696305.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        // Register for changes in the PlaylistManager
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev628627.app696305.Radio194170.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev628627.app696305.Radio194170.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev628627.app696305.Radio194170.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev628627.app696305.Radio194170.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev628627.app696305.Radio194170.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
        // Update the UI to match the current state of the service
        updateNowPlaying();
    }

    /**
     * Saves an expandable playlist, unbinds from the service and unregisters the receivers.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved on every stop unless the manager reports that a save is
        // already running.
        if ((playlistExpandable) && (!Radio194170_PlaylistManager.isSaving(this))) {
            savePlaylist();
        }
        // Cancelling the cache task ends its loop at the next item check and keeps onPostExecute
        // from running.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // unbindService is also called while a bind is only pending; audioService itself keeps its
        // reference until onDestroy clears it.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if ((blinker != null) && (timeCurrentView != null)) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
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
        // These views are looked up again when needed.
        trackTitleView = null;
        seekBar = null;

        // Hiding the spinner also drops any deferred spinner request, so it does not reappear when
        // the menu is rebuilt.
        hideRefreshSpinner();
    }

    /**
     * Sets up the controls and the playlist view, restores the saved state and loads the playlist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Radio194170_activity_title);

        // The controls come from a ViewStub that is inflated with radio_controls; setInflatedId
        // with NO_ID keeps whatever ids the inflated layout declares.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);

            View inflated = stub.inflate();
            if (inflated == null) {
                // Hide the container so that an empty area isn't shown.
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

        // The layout must contain the recycler view, since it is used without a null check;
        // setHasFixedSize tells RecyclerView that content changes do not change its own size.
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        if (defaultColor == -1) {
            defaultColor = AppInfo.getDefaultColor(this);
        }

        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            // Track info state is restored first, so the load request below can tell whether a
            // dialog is being restored.
            boolean wasShowingTrackInfo = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A pending lookup counts as restoring track info even if its dialog was not showing
            // yet.
            restoringTrackInfo = (pendingTrackInfoItem != null) ? true : wasShowingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The last title shown before the activity was recreated appears again at once.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // The refresh flags come back from the bundle so the options menu is rebuilt with the
            // same refresh state.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        resumePending = false;
        // While the manager is busy, no new request is sent; the running job answers through
        // PlaylistManagerReceiver.
        boolean loadingAny = Radio194170_PlaylistManager.isLoading(this);
        if (!loadingAny) {
            // isExpandable decides from the track types and files arrays whether the list goes
            // through the playlist manager.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio194170_track_types, R.array.Radio194170_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Load the saved playlist; if that fails, it gets expanded.
                long maxAge = ((!showingTrackInfo) && (!restoringTrackInfo)) ? PLAYLIST_MAX_AGE_MILLIS : 0L;
                // Example: a restored track info dialog loads with maxAge 0, otherwise 86400000
                // ms, which is 24 hours.
                loadPlaylist(maxAge);
            } else {
                // A non-expandable list is built at once from the four resource arrays, and the
                // adapter is set up without the playlist manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio194170/radio_playlist_696305_628627_194170";
                expander = expander.withResources(this, R.array.Radio194170_track_files,
                        R.array.Radio194170_track_titles,
                        R.array.Radio194170_track_descriptions,
                        R.array.Radio194170_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.order = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.className = this.getClass().getName();
                playlist = expander.build();
                setupPlaylistAdapter();
            }
        } else {
            // The playlist manager is busy; wait for its broadcast.
            if (savedInstanceState == null) {
                // On a fresh start the flags are read from the resources; on a restore they
                // already came from the bundle.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio194170_track_types, R.array.Radio194170_track_files);
            }
            // If expanding, show the spinner
            boolean expanding = Radio194170_PlaylistManager.isExpanding(this);
            // A running expansion shows the spinner; if the menu does not exist yet, the request
            // waits for onCreateOptionsMenu.
            if (expanding) {
                showRefreshSpinner();
            }
        }
        // Hardware volume keys then change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Store the device's current orientation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // The rotation at creation time is kept in lastRotation.
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyToolbarColors take the control colors from the toolbar theme.
        applyToolbarColors(-1);
    }


    // The track info dialog.
    private static final int PLAYLIST_DIALOG_TRACK_INFO = 2;
    // The progress dialog shown while track info is loaded.
    private static final int PLAYLIST_DIALOG_GETTING_TRACK_INFO = 3;

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case PLAYLIST_DIALOG_TRACK_INFO:
                LayoutInflater trackInfoInflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its children later.
                trackInfoView = trackInfoInflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder trackInfoBuilder = new android.support.v7.app.AlertDialog.Builder(this);
                trackInfoBuilder.setCancelable(true);
                trackInfoBuilder.setView(trackInfoView);
                trackInfoBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // OK and cancel both clear showingTrackInfo, so onSaveInstanceState stores
                        // false and onPrepareDialog stops filling the views.
                        showingTrackInfo = false;
                    }
                });
                trackInfoBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = trackInfoBuilder.create();
                break;
            case PLAYLIST_DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog, for example with Back, cancels the running
                // lookup, drops the pending item and removes the dialog.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Stop and clean up the track info task.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(PLAYLIST_DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                // Any other id goes to the base class.
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == PLAYLIST_DIALOG_TRACK_INFO) {
            // Views are filled only while showingTrackInfo is true. Each section with empty text
            // has its heading, line and text hidden, so a missing field leaves no empty row.
            if ((showingTrackInfo) && (trackInfoView != null)) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // An empty or null title shows the track_has_no_title string instead.
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        titleView.setText(trackInfoTitle);
                    } else {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }
                // Album follows the same rule as artist: visible only when its text is non-empty.
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                // Only the description section restores the saved scroll offset, because it is the
                // section that can be long enough to scroll.
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);
                        // Restore the scroll position once the view has been laid out.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == PLAYLIST_DIALOG_GETTING_TRACK_INFO) {
            // Start loading the track info for the pending item.
            final AudioItem getTrackInfoItem = pendingTrackInfoItem;
            // The pending item picks the lookup: live items query remote stream information unless
            // the path is the remembered failure, assets are read from the package, and other
            // items use the stream task.
            if (getTrackInfoItem != null) {
                if (getTrackInfoItem.type.isLive()) {
                    if (isNewBadHtml(getTrackInfoItem.uri)) {
                        pendingTrackInfoItem = getTrackInfoItem;
                        TrackInfoCallback callback = new TrackInfoCallback() {
                            @Override
                            public void onCompletion(AudioItem readItem, ShoutcastInfo result) {
                                showTrackInfo(getTrackInfoItem, result);
                            }

                            @Override
                            public void onError(int error) {
                                // Remember the stream that returned no information.
                                lastBadHtml = getTrackInfoItem.uri;
                                // A null info makes showTrackInfo show only the title and the
                                // description.
                                showTrackInfo(getTrackInfoItem, null);
                            }
                        };
                        // Try to receive the latest metadata.
                        RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(callback);
                        // The task is kept in trackInfoTask so the progress dialog's cancel
                        // listener and onDestroy can cancel it.
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{getTrackInfoItem.uri});
                    } else {
                        // The stream is known to have no information.
                        showTrackInfo(getTrackInfoItem, ShoutcastInfo.empty());
                    }
                } else {
                    pendingTrackInfoItem = getTrackInfoItem;
                    // For items that are not live, both callbacks pass ShoutcastInfo.empty(), so
                    // the dialog shows only title and description whatever the lookup read.
                    TrackInfoCallback callback = new TrackInfoCallback() {
                        @Override
                        public void onCompletion(AudioItem readItem, ShoutcastInfo shoutcastInfo) {
                            showTrackInfo(getTrackInfoItem, ShoutcastInfo.empty());
                        }

                        @Override
                        public void onError(int error) {
                            showTrackInfo(getTrackInfoItem, ShoutcastInfo.empty());
                        }
                    };
                    if (getTrackInfoItem.isAsset()) {
                        // Asset lookups report through Radio194170ShowTrackInfoListener instead of
                        // the callback above.
                        AssetInfoTask assetTask = new AssetInfoTask(new Radio194170ShowTrackInfoListener(this, getTrackInfoItem));
                        trackInfoTask = assetTask;
                        try {
                            String filename = getTrackInfoItem.uri;
                            // Assets may be stored in the playlist's folder.
                            String folder = (playlist != null) ? playlist.folder : null;
                            // A missing playlist counts as no folder. An empty folder means
                            // the asset sits at the root. For example, folder "music" and path
                            // "a.mp3" open "music/a.mp3".
                            String assetName = ((folder != null) && (!"".equals(folder))) ? folder + "/" + filename : filename;
                            // openFd throws IOException for a missing asset, and also for one
                            // stored compressed in the package. The catch then closes the progress
                            // dialog and shows the item's own text.
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetName)});
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                // The fallback is posted so it runs on the UI thread after this
                                // method returns.
                                handler.post(new Radio194170ShowTrackInfoFallback(Radio194170.this, getTrackInfoItem));
                            }
                        }
                    } else {
                        StreamTrackInfoTask streamTask = new StreamTrackInfoTask(callback);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{getTrackInfoItem.uri});
                    }
                }
            } else {
                if (handler != null) {
                    // With no pending item, a runnable is posted that handles the unavailable case
                    // on the UI thread.
                    handler.post(new Radio194170TrackInfoUnavailableRunnable(Radio194170.this));
                }
                // A null pending item closes the progress dialog with a message and logs the case.
                Analytics.logScreenView("Radio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves the state of the activity before it is terminated or rotated.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is saved only while a lookup runs, so onCreate can tell that track info
        // was being fetched.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog shows; otherwise no
        // offset is saved and onCreate falls back to 0.
        if ((showingTrackInfo) && (trackInfoView != null)) {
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
        // statusText is saved so onCreate can put the last title back before the service
        // reconnects.
        outState.putString("StatusText", statusText);
    }


    // ==========================================================================================
    // Interface methods and classes
    // ==========================================================================================

    @Override
    public String[] getParentClassNamesArray() {
        // The parent screens are listed in the activity_000_classes string array resource.
        String[] parentClassNames = getResources().getStringArray(R.array.activity_000_classes);
        return parentClassNames;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The check goes through the shared static ActivityHelper with the "material" key.
        return parentNavigation.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode is not read; canWriteSettings decides, and a granted write moves on to the
        // storage permission step with the stored pair.
        if (requestCode == REQUEST_APPROVE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if ((pendingPermissionType != -1) && (pendingPermissionItem != -1)) {
                    checkStoragePermissionThenSet(pendingPermissionType, pendingPermissionItem);
                }
            } else {
                // The permission wasn't granted, so don't do any more work.
                pendingPermissionType = -1;
                pendingPermissionItem = -1;
            }
        }
        // The base class receives every result, including this one.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // When share is enabled it is pinned to the toolbar with its icon; otherwise the item is
        // removed from the menu.
        if (showShareMenu) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // With no refresh action the item is removed and refreshMenuItem set to null, so the
        // spinner methods then leave the menu alone.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A spinner requested before the menu existed is shown now.
            if (startProgressWhenReady) {
                showRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        boolean result = super.onCreateOptionsMenu(inflater, menu, true);
        return result;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // cancel(true) also interrupts the task's thread if it is running; the pending item and
        // the service reference are dropped afterwards.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.refresh:
                // The scroll position is saved before the refresh so setupPlaylistAdapter can
                // restore it when the expanded list arrives.
                savePlaylistPosition();
                expandPlaylist();
                // Send analytics
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                // Refresh is logged both as an event and as a screen view.
                Analytics.logEvent("Radio", "Refresh", "Radio194170");
                Analytics.logScreenView("Radio", "Refresh", null);
                handled = true;
                break;
            // The shuffle items leave handled false, so they also reach
            // super.onOptionsItemSelected.
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.PlaylistOrder.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat changes need a playlist; without one handled stays false and the item
                // goes to the base class.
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
            case R.id.goto_current_track:
                // Offset 0 scrolls the current track to the top of the list; an invalid index
                // shows a toast instead.
                if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex())) {
                    layoutManager.scrollToPositionWithOffset(playlist.getCurrentIndex(), 0);
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            case R.id.share:
                // The text comes from the service's current track if it has one, else from this
                // playlist's current item, else the app name. Example: now playing "Song" with a
                // shareable URI gives the listening_to text for "Song", a space, then the URI.
                String shareText = "";
                if ((audioService != null) && (audioService.hasCurrentTrack())) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    // The no_track placeholder is never shared as a title.
                    if ((nowPlayingText != null) && (nowPlayingText.length() > 0) &&
                            (!nowPlayingText.equals(getString(R.string.no_track)))) {
                        shareText = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && (currentItem.hasShareableUri())) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                } else {
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        // getNowPlayingText already wraps its text in listening_to, or returns an
                        // empty string when there is nothing to share.
                        shareText = getNowPlayingText(playlist.getCurrentItem());
                    }
                }
                if (shareText.length() == 0) {
                    // Both share paths fall back to the app name looked up with defaultColor.
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, defaultColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            case R.id.stop:
                // The menu stop item uses the same service action as the stop button in onClick.
                if (audioService != null) {
                    Intent startIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(startIntent);
                }
                handled = true;
                break;
            default:
                break;
        }
        if ((handled) || (super.onOptionsItemSelected(item))) {
            return true;
        }
        return false;
    }

    /**
     * Builds the "listening to" text for a playlist track.
     * @return the text to share for the item
     */
    private String getNowPlayingText(AudioItem selectedItem) {
        // Example: title "Song", artist "A" and album "B" give "Song (A, B)". A stream then adds a
        // space and its path. Without a title, the path alone is used. A non-empty result goes
        // through listening_to; an empty one, as for a null item, stays empty.
        String text = "";
        if (selectedItem != null) {
            String selectedTitle = selectedItem.title;
            if ((selectedTitle != null) && (selectedTitle.length() > 0)) {
                String artist = selectedItem.artist;
                String album = selectedItem.album;
                String year = selectedItem.year;
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));
                // Parts are joined with a comma and space in the order artist, album, year.
                // Example: only year "1999" with title "Song" gives "Song (1999)".
                if ((hasArtist) || (hasAlbum) || (hasYear)) {
                    // If there is any info, add it in parentheses.
                    StringBuilder builder = new StringBuilder();
                    builder.append(selectedTitle).append(" (");
                    if (hasArtist) {
                        builder.append(artist);
                        if (hasAlbum) {
                            builder.append(", ").append(album);
                        }
                        if (hasYear) {
                            builder.append(", ").append(year);
                        }
                    } else if (hasAlbum) {
                        builder.append(album);
                        if (hasYear) {
                            builder.append(", ").append(year);
                        }
                    } else if (hasYear) {
                        builder.append(year);
                    }
                    builder.append(")");
                    text = builder.toString();
                } else {
                    text = selectedTitle;
                }
                // Shareable items also get their URI after a space, both with and without
                // parenthesised details.
                if (selectedItem.hasShareableUri()) {
                    // Append the stream's path.
                    if (text.length() > 0) {
                        text += " ";
                    }
                    String trackPath = selectedItem.uri;
                    text += trackPath;
                }
            } else {
                String trackPath = selectedItem.uri;
                if ((trackPath != null) && (trackPath.length() > 0)) {
                    // Some playlists do not contain titles.
                    text = selectedItem.uri;
                }
            }
        }
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean modifiableMenu = super.onPrepareOptionsMenu(menu);
        return modifiableMenu;
    }

    /**
     * Sets the pending sound once the storage permission is granted.
     * @param requestCode the request code of the permission request
     * @param permissions permissions that were requested
     * @param grantResults the grant result for the corresponding permissions
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_WRITE_RINGTONE:
                // Only a first result of PERMISSION_GRANTED sets the sound; an empty grantResults
                // array, as after an interrupted request, does nothing.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // pendingPermissionItem must still hold the index stored before the request,
                    // because the result carries only the request code.
                    setRingtone(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_WRITE_NOTIFICATION_SOUND:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_WRITE_ALARM_SOUND:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                // Codes other than the three REQUEST_WRITE_* values go to the base class, but the
                // pending pair is still cleared below.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Unset any pending values.
        pendingPermissionType = -1;
        pendingPermissionItem = -1;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The scroll position and play state are saved on every pause, so rotation or returning
        // later restores the list.
        savePlaylistPosition();
        retainingConfig = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Re-expands or reloads an expandable playlist when the activity comes back.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists are refreshed: after an expansion the list is expanded again,
        // after a save it is reloaded with the 24-hour limit, and other statuses do nothing.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Radio194170_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_MAX_AGE_MILLIS);
            }
        }
    }

    @Override
    protected void setContentView() {
        // The layout is audio_main; the controls stub and recycler view that onCreate looks up
        // belong to it.
        setContentView(R.layout.audio_main);
    }


    // ==========================================================================================
    // OnClickListener implementation
    // ==========================================================================================

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands this playlist to the service and starts it at the playlist's
                    // current index, or 0 without a playlist; nothing happens before the service
                    // connects.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    startIntent.putExtra("com.mivorio.dev628627.app696305.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    startIntent.putExtra("com.mivorio.dev628627.app696305.extra.PLAYER_TYPE", 3);
                    startService(startIntent);
                    // send the event to analytics
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio194170");
                }

            } else if (id == R.id.pause) {
                if (audioService != null) {
                    // Pause and stop send the service's own actions whichever playlist it plays.
                    Intent startIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(startIntent);
                }

            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent startIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(startIntent);
                }

            } else if (id == R.id.prev) {
                // Previous and next go to the service only when it plays this playlist; otherwise
                // they move this playlist's own index and redraw, without starting playback.
                if (isPlayingThisPlaylist()) {
                    Intent startIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(startIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent startIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(startIntent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new
                // state.
                if (getPlaylistMode() == Playlist.PlaylistOrder.SEQUENTIAL) {
                    setPlaylistMode(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycle between different repeat settings
                Playlist.RepeatMode nextMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                // Example: OFF becomes ONE_TRACK, ONE_TRACK becomes ALL_TRACKS and ALL_TRACKS
                // becomes OFF; with no playlist the cycle starts from OFF.
                switch (nextMode) {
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
     * Receiver for updates from the AudioCacheService.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }


    // ==========================================================================================
    // ServiceConnection objects
    // ==========================================================================================

    /**
     * Connection to the AudioService.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The service is read from the binder's serviceReference; the null checks below allow
            // that read to yield null.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            // serviceBinding is left set; onStop clears both flags when it unbinds.
            serviceBound = true;

            updateNowPlaying();
            // A service already paused on this playlist starts the blinker at once, so a returning
            // user sees the time flash.
            if ((audioService != null) && (isPlayingThisPlaylist()) && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                // Make the time blink
                if (blinker != null) {
                    blinker.start();
                }
            }
            // When the service has no playlist or an empty one it gets this one with autoplay off,
            // so binding alone starts nothing.
            if ((playlist != null) && (audioService != null)) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                // If the service has no playlist yet, give it this one.
                if ((audioServicePlaylist == null) || (audioServicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(audioServicePlaylist)) {
                    // When the lists match, this activity adopts the service's playlist object, so
                    // both share one current index and state, and the adapter is pointed at that
                    // object.
                    playlist = audioServicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(audioServicePlaylist);
                    }
                }
                // A pending resume starts track 0 once the service and playlist are both present,
                // then clears the flag.
                if (resumePending) {
                    playTrack(0);
                    resumePending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its old reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection to the AudioCacheService.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            // switchCache selects this screen's own cache file on every connect.
            cacheService.switchCache("Radio194170_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // The cache loader is dropped together with the binding flag.
            cacheLoader = null;
        }
    };


    // ==========================================================================================
    // TrackClickListener - Playlist implementation
    // ==========================================================================================

    @Override
    public final void onItemClick(int trackIndex) {
        // Negative indexes are ignored; others go to playTrack, and the play event is logged even
        // when playTrack starts nothing.
        if (trackIndex >= 0) {
            playTrack(trackIndex);
            // send the event to analytics
            getAnalyticsEvent();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Play", "Radio194170");
        }
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        // Invalid indexes or a missing playlist produce an empty menu. The item id of every entry
        // is the track index, which onContextItemSelected reads back.
        if ((playlist != null) && (playlist.isValidIndex(trackIndex))) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only for a non-null item; the other entries depend only on
                // their flags.
                menu.add(PLAYLIST_CONTEXT_MENU_GROUP_TRACK_INFO, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Don't offer the ringtone option without phone support
            if ((showRingtoneOption) && (hasTelephony())) {
                menu.add(PLAYLIST_CONTEXT_MENU_GROUP_SET_RINGTONE, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationOption) {
                menu.add(PLAYLIST_CONTEXT_MENU_GROUP_SET_NOTIFICATION_SOUND, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmOption) {
                menu.add(PLAYLIST_CONTEXT_MENU_GROUP_SET_ALARM_SOUND, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareOption) {
                menu.add(PLAYLIST_CONTEXT_MENU_GROUP_SHARE, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }


    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean processed = false;
        // The item id is the index of the track in the playlist.
        int itemId = menuItem.getItemId();
        // An item id of -1 carries no track index, so the base class handles it.
        if (itemId != -1) {
            switch (menuItem.getGroupId()) {
                case PLAYLIST_CONTEXT_MENU_GROUP_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem contextMenuItem = playlist.getItem(itemId);
                        if (contextMenuItem != null) {
                            contextMenuItem.type.isLive();
                            // pendingTrackInfoItem must be set before showDialog, because
                            // onPrepareDialog reads it to choose and start the lookup.
                            pendingTrackInfoItem = contextMenuItem;
                            showDialog(PLAYLIST_DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    processed = true;
                    break;
                case PLAYLIST_CONTEXT_MENU_GROUP_SHARE:
                    // Share builds text with getNowPlayingText and falls back to the app name;
                    // missing item or playlist shows a toast instead.
                    if (showShareOption) {
                        String shareSpec = null;
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(itemId);
                            if (selectedItem != null) {
                                shareSpec = getNowPlayingText(selectedItem);
                                if (shareSpec.length() == 0) {
                                    shareSpec = getString(R.string.listening_to, AppInfo.getAppName(this, defaultColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareSpec);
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
                    processed = true;
                    break;
                case PLAYLIST_CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemId);
                        // Only downloadable, non-live items download. With a bound cache service
                        // it is called directly; otherwise the request goes as an intent with
                        // AUTOPLAY true.
                        if ((selectedItem != null) && (selectedItem.isDownloadable()) && (!selectedItem.type.isLive())) {
                            if (cacheService != null) {
                                cacheService.download(selectedItem.uri, false, true);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev628627.app696305.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev628627.app696305.extra.FROM_URI", selectedItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev628627.app696305.extra.AUTOPLAY", true);
                                startService(downloadIntent);
                            }
                            // send the event to analytics
                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", "Radio194170");
                        }
                    }
                    processed = true;
                    break;
                case PLAYLIST_CONTEXT_MENU_GROUP_DOWNLOAD:
                    // Same as download-and-play, but with autoplay off in both the direct call and
                    // the intent.
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemId);
                        if ((selectedItem != null) && (selectedItem.isDownloadable()) && (!selectedItem.type.isLive())) {
                            if (cacheService != null) {
                                cacheService.download(selectedItem.uri, false, false);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev628627.app696305.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev628627.app696305.extra.FROM_URI", selectedItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev628627.app696305.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    processed = true;
                    break;
                case PLAYLIST_CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD:
                    // Cancelling a download needs a bound cache service; without one nothing is
                    // sent.
                    if ((playlist != null) && (cacheService != null)) {
                        AudioItem selectedItem = playlist.getItem(itemId);
                        if (selectedItem != null) {
                            cacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    processed = true;
                    break;
                case PLAYLIST_CONTEXT_MENU_GROUP_RESUME:
                    // Resume and play both restart the chosen track through playTrack and log a
                    // play event.
                    playTrack(itemId);
                    // send the event to analytics
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio194170");
                    processed = true;
                    break;
                case PLAYLIST_CONTEXT_MENU_GROUP_PLAY:
                    playTrack(itemId);
                    processed = true;
                    // send the event to analytics
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio194170");
                    break;

                case PLAYLIST_CONTEXT_MENU_GROUP_PAUSE:
                    // Only the track that is playing can be paused.
                    if ((audioService != null) && (playlist != null)) {
                        // The check compares the playlist and that the index is valid, not which
                        // track plays, so any valid row of the playing list sends pause.
                        boolean isSelectedItemPlaying = (playlist.isSameAs(audioService.getPlaylist())) && (playlist.isValidIndex(itemId));
                        if (isSelectedItemPlaying) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent startIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(startIntent);
                        }
                    }
                    processed = true;
                    break;

                case PLAYLIST_CONTEXT_MENU_GROUP_STOP:
                    // Only the track that is playing can be stopped.
                    if ((audioService != null) && (playlist != null)) {
                        boolean isSelectedItemPlaying = (playlist.isSameAs(audioService.getPlaylist())) && (playlist.isValidIndex(itemId));
                        if (isSelectedItemPlaying) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent startIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(startIntent);
                        }
                    }
                    processed = true;
                    break;

                // The item's cache progress is reset to 0 under the playlist's cache key. If the
                // item is in the service's playlist, playback goes back to the start first.
                case PLAYLIST_CONTEXT_MENU_GROUP_COMPLETE:
                    if ((audioService != null) && (playlist != null)) {
                        boolean isUpdatingAdapter;
                        // Same playlist and index test as pause and stop; the list is redrawn
                        // whenever a progress reset was sent.
                        boolean isSelectedItemPlaying = (playlist.isSameAs(audioService.getPlaylist())) && (playlist.isValidIndex(itemId));
                        if (isSelectedItemPlaying) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetPosition();
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getUri(itemId), 0);
                            }
                            isUpdatingAdapter = true;
                        } else if (cacheService != null) {
                            // The item isn't being played, so just reset its progress.
                            cacheService.setItemProgress(playlist.getUri(itemId), 0);
                            isUpdatingAdapter = true;
                        } else {
                            isUpdatingAdapter = false;
                        }
                        if (isUpdatingAdapter) {
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    processed = true;
                    break;

                case PLAYLIST_CONTEXT_MENU_GROUP_DELETE:
                    // Deleting uses the bound cache service directly, or a DELETE intent with the
                    // item's URI when none is bound.
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemId);
                        if (selectedItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(selectedItem.uri);
                            } else {
                                // No service is bound, so ask it to delete the item by its URI.
                                Intent deleteIntent = new Intent("com.mivorio.dev628627.app696305.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev628627.app696305.extra.FROM_URI", selectedItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    processed = true;
                    break;

                case PLAYLIST_CONTEXT_MENU_GROUP_SET_RINGTONE:
                    if (showRingtoneOption) {
                        // Setting a sound needs the write-settings grant first; without it the
                        // user is sent to system settings, and onActivityResult continues with the
                        // storage permission step.
                        if (canWriteSettings()) {
                            checkStoragePermissionThenSet(REQUEST_WRITE_RINGTONE, itemId);
                        } else {
                            requestWriteSettingsPermission(REQUEST_WRITE_RINGTONE, itemId);
                        }
                    }
                    processed = true;
                    break;
                case PLAYLIST_CONTEXT_MENU_GROUP_SET_NOTIFICATION_SOUND:
                    if (showNotificationOption) {
                        if (canWriteSettings()) {
                            checkStoragePermissionThenSet(REQUEST_WRITE_NOTIFICATION_SOUND, itemId);
                        } else {
                            requestWriteSettingsPermission(REQUEST_WRITE_NOTIFICATION_SOUND, itemId);
                        }
                    }
                    processed = true;
                    break;
                case PLAYLIST_CONTEXT_MENU_GROUP_SET_ALARM_SOUND:
                    if (showAlarmOption) {
                        if (canWriteSettings()) {
                            checkStoragePermissionThenSet(REQUEST_WRITE_ALARM_SOUND, itemId);
                        } else {
                            requestWriteSettingsPermission(REQUEST_WRITE_ALARM_SOUND, itemId);
                        }
                    }
                    processed = true;
                    break;

                default:
                    return super.onContextItemSelected(menuItem);
            }
        } else {
            processed = super.onContextItemSelected(menuItem);
        }
        return processed;
    }

    /**
     * The broadcast receiver that gets notified when ringtones are set.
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
     * Receiver that listens for updates from the PlaylistManager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A loaded list replaces this one, is synced with the service, shown, saved back at
            // once, and then reflected in the controls.
            if ("com.mivorio.dev628627.app696305.Radio194170.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The service gets the new playlist if it has none or is playing this one.
                boolean playThisPlaylist = (audioService != null) &&
                        ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaylistOrder newOrder = getPlaylistMode();
                // Get the latest playlist.
                Playlist newPlaylist = Radio194170_PlaylistManager.getCurrentPlaylist();
                // The manager passes the list through its static holder, not through the intent.
                // playThisPlaylist was computed before the replacement, so it compares the service
                // with the old list.
                if (newPlaylist != null) {
                    // A loaded list always gets repeat OFF and the order getPlaylistMode read from
                    // the old playlist.
                    playlist = newPlaylist;
                    playlist.repeatMode = newRepeatMode;
                    playlist.order = newOrder;
                    syncServicePlaylist(playlist);
                    // setupPlaylistAdapter also restores the saved scroll position and may start a
                    // pending track.
                    setupPlaylistAdapter();
                    savePlaylist();
                    if (playThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    // Make sure that the changes get reflected in the UI.
                    updateNowPlaying();
                    if ((audioService != null) && (isPlayingThisPlaylist()) && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        // Make the time blink
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev628627.app696305.Radio194170.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The saved playlist could not be loaded, so expand it instead.
                expandPlaylist();
            } else if ("com.mivorio.dev628627.app696305.Radio194170.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as a load without saving; the spinner is hidden even when no playlist
                // came back.
                boolean playThisPlaylist = (audioService != null) &&
                        ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaylistOrder newOrder = getPlaylistMode();
                Playlist newPlaylist = Radio194170_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = newRepeatMode;
                    playlist.order = newOrder;
                    syncServicePlaylist(playlist);
                    setupPlaylistAdapter();
                    if (playThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshSpinner();
            } else if (!"com.mivorio.dev628627.app696305.Radio194170.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev628627.app696305.Radio194170.PlaylistManager.broadcast.ERROR".equals(action)) {
                // STATUS must name a PlaylistStatus; only ERROR_EXPANDING acts, by hiding the
                // spinner. PLAYLIST_SAVED never reaches here because of the first test.
                String statusString = intent.getStringExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
}
