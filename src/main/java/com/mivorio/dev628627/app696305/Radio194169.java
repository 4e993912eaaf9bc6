/*
 * Runs a playlist screen for radio and audio items: it builds or loads the playlist, shows it in a
 * RecyclerView, and drives playback through a bound AudioService. onCreate either builds the
 * playlist from resource arrays or asks Radio194169_PlaylistManager to load or expand it. The
 * manager's answer comes back as a broadcast to PlaylistManagerReceiver, which installs the
 * playlist and hands it to the service. onStart binds the service and registers the broadcast
 * receivers, and onStop undoes both, so playback, position and error broadcasts reach
 * AudioServiceReceiver only between those two calls. Row taps, context-menu choices and control
 * buttons become intents to the service, to AudioCacheService or to SetRingtoneService. The
 * ringtone path and the track-info dialog each run a chain of steps across permission callbacks,
 * managed dialogs and background tasks.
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

import com.mivorio.dev628627.app696305.Playlist.AdvanceReason;
import com.mivorio.dev628627.app696305.Playlist.PlaylistExpander;
import com.mivorio.dev628627.app696305.Playlist.PlaylistOrder;
import com.mivorio.dev628627.app696305.Playlist.PlaylistSource;
import com.mivorio.dev628627.app696305.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is the click listener for its own control buttons and also serves as the adapter's
 * row-click and context-menu listener. That is why refreshPlaylistView passes `this` three times
 * to the PlaylistAdapter constructor.
 */
public class Radio194169 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean initialized = true;
    /**
     * Static, so every instance of this activity shares one helper. Only isParentReachable reads
     * it.
     */
    private static ActivityHelper activityHelper = new ActivityHelper();

    private int toolbarColor;

    /**
     * Holds the running info lookup so that the progress dialog's cancel listener and onDestroy
     * can cancel it. showTrackInfo and the error callbacks set it back to null once a result or an
     * error arrives.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Last text given to the title view, kept even when the view is missing. It is saved across
     * recreation and compared against the no_track string to decide whether a stop blanks the
     * title.
     */
    private String statusText;

    /**
     * Stays null until onServiceConnected runs and is cleared only in onDestroy, so nearly every
     * use below checks it for null first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set by cacheServiceConnection. The context-menu actions fall back to starting
     * AudioCacheService by intent when it is null.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Background cache reconciliation pass. onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Chooses where the playlist comes from: true means the manager service loads or expands it,
     * false means onCreate builds it locally. It also decides whether onStop saves the playlist
     * and whether onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * One-shot request to start track 0 once both the playlist and the service exist. Whichever of
     * refreshPlaylistView and onServiceConnected sees it first consumes it by setting it to false.
     */
    private boolean needsPlaylistSync;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh-animation request made before the options menu existed.
     * onCreateOptionsMenu starts the animation when the flag is set.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item. It is restored from saved state or derived
     * from whether the playlist is expandable.
     */
    private boolean needRefreshAction;

    private Playlist playlist;
    private AudioCacheStore cacheSession;

    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 marks the color as not yet fetched. onCreate replaces it with AppInfo.getDefaultColor,
     * and the share fallback passes it to AppInfo.getAppName.
     */
    int defaultStationColor = -1;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * One Toast is created lazily and reused, so rapid messages replace the shown text instead of
     * queueing separate toasts.
     */
    private Toast toast = null;

    /**
     * Tint for the control icons and texts. applyToolbarColors overwrites both color fields, first
     * at the end of onCreate and again from onToolbarSwatchReady.
     */
    private int toolbarBaseColor = 0xDFFFFFFF;
    private int toolbarAdjustedColor = 0xDFFFFFFF;

    /**
     * Capability switches for the context menu. onCreateItemContextMenu adds an entry only when
     * its flag is true, and onContextItemSelected checks the flag again, so a disabled group does
     * nothing even if chosen.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * Share is the only context-menu capability that starts enabled. shareMenuVisible separately
     * controls the share action in the options menu.
     */
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;

    /**
     * True between onServiceConnected and onServiceDisconnected or onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, so onStart and playTrackAt do not bind a second time
     * while a connection is still pending. onStop resets it together with serviceBound.
     */
    private boolean serviceBindRequested = false;

    /**
     * Visibility the blinker applies on its next tick. It flips after each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created when the activity is constructed, which is on the main thread, so runnables posted
     * from the lookup callbacks run where views and dialogs may be touched.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Display rotation captured at the end of onCreate.
     */
    private int lastRotation = -1;

    /**
     * Picks the base tint and then tints each control that exists. When the toolbar theme
     * attribute resolves to 0, an incoming -1 leaves toolbarBaseColor at its previous value. A
     * derived accent color is also computed from the theme and stored in toolbarAdjustedColor, but
     * the views are tinted with the base color.
     */
    private void applyToolbarColors(int baseColor) {
        // -1 means: take the color from the toolbar theme
        if (baseColor == -1) {
            int toolbarThemeRes = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeRes != 0) {
                toolbarBaseColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, toolbarThemeRes));
            }
        } else {
            toolbarBaseColor = baseColor;
        }

        // Starts equal to the base color so it still has a value when no toolbar theme is set.
        toolbarAdjustedColor = toolbarBaseColor;
        int toolbarThemeRes = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeRes != 0) {
            toolbarAdjustedColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarThemeRes), toolbarBaseColor);
        }

        // Each view is looked up and null-checked separately, because the controls come from a
        // ViewStub layout that may lack some of them.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(toolbarBaseColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(toolbarBaseColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(toolbarBaseColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(toolbarBaseColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(toolbarBaseColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Polls the service once per second while it plays. Each run reads the position, updates the
     * time text and seek bar if one exists, and schedules itself again only if isPlaying is still
     * true. The loop therefore ends by itself once playback stops and has to be restarted by
     * updateNowPlayingUi.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 from getPosition means there is no position, which is shown as "0:00"
                    // rather than as formatted time.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    // The next run is posted on whichever view exists, the seek bar or else the
                    // time view, since either works as the message host.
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
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Records the text first, so it survives rotation even when the view is absent. It then looks
     * the view up lazily, because onStop and playTrackAt set trackTitleView to null.
     */
    private void setTrackTitle(String statusText) {
        this.statusText = statusText;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(statusText);
        }
    }

    /**
     * Looks up the time view lazily on first use. The progress loop and the blinker also read this
     * cached field.
     */
    private void setTimeText(String timeText) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeText);
        }
    }

    /**
     * Shows pause only when something plays and the service's playlist is this screen's. Playback
     * of another playlist, or none, shows play instead.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean thisPlaylist = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (thisPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (thisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Checks, in order: external storage mounted, playlist present, item found at a valid index,
     * item not live, and for the ringtone type a phone radio present. Each failed check ends in
     * its own toast. Only when every check passes is SetRingtoneService started with the item, the
     * playlist folder and the type, and its outcome then arrives as a SetRingtoneReceiver
     * broadcast.
     */
    private void setRingtoneFromItem(int index, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                // An invalid index, including -1 left over in pendingPermissionIndex, yields null
                // and the could-not-get-item toast.
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    if (item.type.isLive()) {
                        Toast.makeText(Radio194169.this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Radio194169.this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // The extra keys are plain strings and must match the names
                        // SetRingtoneService reads.
                        Intent setRingtoneIntent = new Intent(Radio194169.this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.mivorio.dev628627.app696305.SetRingtoneService.AUDIO_ITEM", item);
                        setRingtoneIntent.putExtra("com.mivorio.dev628627.app696305.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setRingtoneIntent.putExtra("com.mivorio.dev628627.app696305.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(setRingtoneIntent);
                    }
                } else {
                    Toast.makeText(
                            Radio194169.this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Radio194169.this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Radio194169.this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display label. Callers must pass TYPE_ALARM,
     * TYPE_NOTIFICATION or TYPE_RINGTONE, because any other value throws.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String ringtoneTypeName = "";
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                ringtoneTypeName = getString(R.string.alarm_sound);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneTypeName = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_RINGTONE:
                ringtoneTypeName = getString(R.string.ringtone);
                break;

            // setRingtoneFromItem calls this only with the three constants, so this branch is
            // reached only by a new caller passing another value.
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return ringtoneTypeName;
    }

    /**
     * Context-menu entries carry the row index as the item id and the action as the group id, as
     * set up in onCreateItemContextMenu. Known groups return true even when a guard stopped them;
     * an index of -1 or an unknown group falls through to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // -1 is the item id a menu item has when none was given, so such items go straight to
        // super.
        int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
                // Groups 1 to 3 begin the ringtone chain: write-settings access first, then the
                // storage permission, then setRingtoneFromItem. The same numbers serve as
                // permission request codes in requestStoragePermissionAndSet and
                // onRequestPermissionsResult, so all three places must agree.
                case 1: // set as ringtone
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;

                case 2: // set as notification sound
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;

                case 3: // set as alarm sound
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;

                // Builds a plain-text send intent from the row's item. The activity is started
                // only when an intent was built, so a missing playlist or item ends with a toast
                // alone.
                case 4: // share
                    if (shareAllowed) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem item2 = playlist.getItem(index);
                            if (item2 != null) {
                                String nowPlayingText = buildNowPlayingText(item2);
                                // An empty description means the item has neither title nor URI,
                                // so the text falls back to the app name.
                                if (nowPlayingText.length() == 0) {
                                    nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, defaultStationColor));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                            } else {
                                Toast.makeText(
                                        Radio194169.this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Radio194169.this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                // Only records the item and opens the progress dialog. The lookup itself starts in
                // onPrepareDialog for ID_GETTING_TRACK_INFO, which reads pendingTrackInfoItem, so
                // the field must be set before showDialog.
                case 6: // track info
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(index);
                        if (item2 != null) {
                            boolean isLive = item2.type.isLive();
                            pendingTrackInfoItem = item2;
                            showDialog(ID_GETTING_TRACK_INFO);
                        }
                    }
                    break;

                // Live or non-downloadable items are ignored without a message. With the cache
                // service bound the call goes to it directly; otherwise an intent starts
                // AudioCacheService with the same URI and the autoplay flag set.
                case 11: // download and play
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(index);
                        if (item2 != null && item2.isDownloadable() && !item2.type.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(item2.uri, false, true);
                            } else {
                                // The action and extra strings must match those AudioCacheService
                                // handles.
                                Intent downloadIntent = new Intent("com.mivorio.dev628627.app696305.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev628627.app696305.extra.FROM_URI",
                                        item2.uri);
                                downloadIntent.putExtra("com.mivorio.dev628627.app696305.extra.AUTOPLAY", true);

                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent(getActivityTypeForAnalytics(), "Play", "Radio194169");
                        }
                    }
                    break;

                // Same as group 11 except that the autoplay flag is false, so the download does
                // not start playback.
                case 12: // download and queue
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(index);
                        if (item2 != null && item2.isDownloadable() && !item2.type.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(item2.uri, false, false);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev628627.app696305.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev628627.app696305.extra.FROM_URI",
                                        item2.uri);
                                downloadIntent.putExtra("com.mivorio.dev628627.app696305.extra.AUTOPLAY", false);

                                startService(downloadIntent);
                            }
                        }
                    }
                    break;

                // Cancelling needs the bound cache service; unlike the download actions there is
                // no intent fallback.
                case 13: // cancel download
                    if (playlist != null) {
                        if (audioCacheService != null) {
                            AudioItem item2 = playlist.getItem(index);
                            if (item2 != null) {
                                audioCacheService.cancelDownload(item2.uri);
                            }
                        }
                    }
                    break;

                // Plays the row, then logs the play event under the activity type.
                case 14: // play track
                    playTrackAt(index);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent(getActivityTypeForAnalytics(), "Play", "Radio194169");
                    break;

                // Runs the same steps as group 14.
                case 15: // queue track
                    playTrackAt(index);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent(getActivityTypeForAnalytics(), "Play", "Radio194169");
                    break;

                // Acts only when the service's playlist is this one and the index is valid. The
                // pause intent carries no index, so it pauses whatever the service is currently
                // playing in this playlist.
                case 16: // pause track
                    if (audioService != null) {
                        boolean thisPlaylist = false;
                        if (playlist != null) {
                            thisPlaylist = playlist.isSameAs(audioService.getPlaylist()) && playlist.isValidIndex(index);
                        }
                        if (thisPlaylist) {
                            // Each command first sets the same numeric player type and turns
                            // autoplay off, as every other service command in this activity does.
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass()));
                        }
                    }
                    break;

                // Same guard as pause, with the service's stop action.
                case 17: // stop track
                    if (audioService != null) {
                        boolean thisPlaylist = false;
                        if (playlist != null) {
                            thisPlaylist = playlist.isSameAs(audioService.getPlaylist()) && playlist.isValidIndex(index);
                        }
                        if (thisPlaylist) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass()));
                        }
                    }
                    break;

                // Clears a row's saved progress. When this playlist is the active one, the
                // service's position is reset too. When another playlist is active, only the cache
                // record is cleared, and only if the cache service is bound.
                case 18: // clear track
                    if (audioService != null && playlist != null) {
                        boolean thisPlaylist = playlist.isSameAs(audioService.getPlaylist()) && playlist.isValidIndex(index);
                        boolean needUpdate = false;
                        if (thisPlaylist) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetPosition();
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(index), 0);
                            }
                            needUpdate = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(index), 0);
                            needUpdate = true;
                        }
                        // Redraws every row so the progress indicators reflect the cleared value.
                        if (needUpdate) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Removes the item's cached copy through the bound service or, failing that,
                // through a DELETE intent carrying the item's URI.
                case 19: // delete from cache
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(index);
                        if (item2 != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(item2.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.mivorio.dev628627.app696305.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev628627.app696305.extra.FROM_URI",
                                        item2.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;

                // Unknown groups return super's answer instead of true.
                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Wraps the item description in the listening_to string. It returns "" rather than a bare
     * template, so callers can detect the empty case and substitute the app-name fallback.
     */
    private String buildNowPlayingText(AudioItem item) {
        String stationText = getStationNameFromTitle(item);
        return stationText.length() > 0 ? getString(R.string.listening_to, stationText) : "";
    }

    /**
     * Builds "title (artist, album, year)", leaving out empty parts, and appends the URI after a
     * space for remote items. Example: title "Song", artist "A", album empty, year "1999", an
     * asset, gives "Song (A, 1999)". With no title the URI alone is returned, or "" when that is
     * empty too. A null item gives "".
     */
    private static String getStationNameFromTitle(AudioItem item) {
        String stationText = "";
        if (item != null) {
            stationText = item.title;
            if (stationText != null && stationText.length() > 0) {
                String artistText = item.artist;
                String albumText = item.album;
                String yearText = item.year;
                boolean anyArtist = (artistText != null) && (artistText.length() > 0);
                boolean anyAlbum = (albumText != null) && (albumText.length() > 0);
                boolean anyYear = (yearText != null) && (yearText.length() > 0);
                // The nesting places each comma only after a part that was written, so the text
                // never starts with a separator. For example, album "B" with year "2001" and no
                // artist gives " (B, 2001)".
                if (anyArtist || anyAlbum || anyYear) {
                    stationText += " (";
                    if (anyArtist) {
                        stationText += artistText;
                        if (anyAlbum) {
                            stationText += ", " + albumText;
                        }
                        if (anyYear) {
                            stationText += ", " + yearText;
                        }
                    } else if (anyAlbum) {
                        stationText += albumText;
                        if (anyYear) {
                            stationText += ", " + yearText;
                        }
                    } else if (anyYear) {
                        stationText += yearText;
                    }
                    stationText += ")";
                }
                // Runs only when the title was non-empty, so the URI is added after the
                // parenthesised details.
                if (item.hasShareableUri()) {
                    if (stationText.length() > 0) {
                        stationText += " ";
                    }
                    stationText += item.uri;
                }
            } else {
                // With an empty title the URI is used on its own, whether or not hasShareableUri
                // would accept it.
                String nowPlayingText = item.uri;
                if (nowPlayingText != null && nowPlayingText.length() > 0) {
                    stationText = item.uri;
                } else {
                    stationText = "";
                }
            }
        }
        return stationText;
    }

    /**
     * Stores the type and index in fields first, because the permission callback receives only the
     * request code, and that code is the type itself (1 to 3). If the permission is already held,
     * the action runs at once and the pending fields are cleared.
     */
    private void requestStoragePermissionAndSet(int ringtoneType, final int index) {
        pendingPermissionType = ringtoneType;
        pendingPermissionIndex = index;

        // WRITE_EXTERNAL_STORAGE is checked at runtime. When the platform explains the need first,
        // the request is issued only from the dialog's OK button.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the stored pendingPermissionType as the request
                                        // code, which equals ringtoneType unless another request
                                        // replaced it while the dialog was open.
                                        ActivityCompat.requestPermissions(Radio194169.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionType = -1;
                                        pendingPermissionIndex = -1;
                                        break;

                                    // Any other button value is treated like cancel and drops the
                                    // pending request.
                                    default:
                                        pendingPermissionType = -1;
                                        pendingPermissionIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingPermissionIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            // Only types 1 to 3 trigger an action; any other value just clears the pending fields.
            switch (ringtoneType) {
                case 1:
                    setRingtoneFromItem(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtoneFromItem(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtoneFromItem(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Clearing after the direct path means a later permission result cannot replay this
            // request.
            pendingPermissionType = -1;
            pendingPermissionIndex = -1;
        }
    }

    /**
     * True when the bound service's playlist isSameAs this screen's. It ignores the playback
     * state, so a paused or stopped service still counts.
     */
    private boolean isPlayingThisPlaylist() {
        boolean thisPlaylist = false;
        if (audioService != null && playlist != null) {
            thisPlaylist = playlist.isSameAs(audioService.getPlaylist());
        }
        return thisPlaylist;
    }

    /**
     * Negative indexes are ignored, so a row without a position never starts playback.
     */
    @Override
    public void onItemClick(int index) {
        if (index >= 0) {
            playTrackAt(index);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent(getActivityTypeForAnalytics(), "Play", "Radio194169");
        }
    }

    /**
     * Builds the long-press menu for one row. Every entry uses the row index as its item id and
     * the action number as its group, which onContextItemSelected decodes. Nothing is added for an
     * invalid index.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int index) {
        if (playlist != null && playlist.isValidIndex((index))) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                // The track-info entry needs a real item, and the header falls back to a generic
                // title without one.
                contextMenu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also requires telephony, matching the refusal in
            // setRingtoneFromItem.
            if (ringtoneAllowed && hasTelephony()) {
                contextMenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                contextMenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                contextMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Ignores every broadcast unless the service is playing this screen's playlist, so playback
     * started from another playlist leaves this screen untouched.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Both checks read the service's state when the broadcast arrives, not when it was
            // sent.
            if (isPlayingThisPlaylist()) {
                if ("com.mivorio.dev628627.app696305.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.mivorio.dev628627.app696305.extra.STATE");
                    int playerType = intent.getIntExtra("com.mivorio.dev628627.app696305.extra.PLAYER_TYPE", 0);
                    // The STATE extra must name a PlaybackState constant exactly; enum valueOf
                    // throws on a null or unknown name.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            break;

                        // The title is blanked unless it already shows the no_track placeholder,
                        // so the placeholder stays visible after a stop.
                        case Stopped:
                            resetProgress();
                            updatePlayPauseButtons(false);
                            stopBlinking();

                            // Compares against the localized string, so statusText must have been
                            // set from the same resource to match.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        case Playing:
                            updateNowPlayingUi();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;

                        // Pausing starts the blinking time display. Every other state stops it,
                        // which also leaves the time view visible.
                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;

                        default:
                            break;
                    }
                    // Every state broadcast redraws all rows so the per-row play indicators match
                    // the new state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev628627.app696305.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.mivorio.dev628627.app696305.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setTimeText(TimeFormat.format(position));
                    } else {
                        int position = intent.getIntExtra("com.mivorio.dev628627.app696305.extra.SEEK_POSITION", 0);
                        setTimeText(TimeFormat.format(position));
                    }
                } else if ("com.mivorio.dev628627.app696305.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.mivorio.dev628627.app696305.extra.NOW_PLAYING_TEXT");
                    // An empty text shows the placeholder. A non-empty text while the service is
                    // stopped is blanked unless the placeholder is already shown, the same rule as
                    // the Stopped case.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else {
                        if (audioService != null) {
                            AudioService.PlaybackState state = audioService.getPlaybackState();
                            if (state == AudioService.PlaybackState.Stopped) {
                                if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                    nowPlayingText = "";
                                }
                            }
                        }
                    }
                    setTrackTitle(nowPlayingText);
                } else if ("com.mivorio.dev628627.app696305.broadcast.TRACK_CHANGED".equals(action)) {
                    // Nothing to update for a track change
                } else if ("com.mivorio.dev628627.app696305.broadcast.ERROR".equals(action)) {
                    // A missing message leaves the current title in place.
                    String errorMessage = intent.getStringExtra("com.mivorio.dev628627.app696305.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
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
            // Neither result needs any handling here
            if ("com.mivorio.dev628627.app696305.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev628627.app696305.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Reacts to the playlist manager's results. The loaded or expanded playlist is read from the
     * manager's static holder rather than from the intent, installed as this screen's playlist
     * with repeat OFF and the current order, synced to the service and shown. The refresh
     * animation ends on expansion or on an expansion error.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev628627.app696305.Radio194169.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before the playlist field is replaced, because afterwards the
                // comparison would be made against the new object. It is also true when the
                // service holds no playlist at all.
                boolean wasPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // Repeat mode is reset to OFF on every load, while the order is carried over from
                // getPlaylistMode.
                RepeatMode currentRepeatMode = RepeatMode.OFF;
                PlaylistOrder currentOrder = getPlaylistMode();
                // A null playlist from the manager leaves the screen unchanged.
                Playlist loadedPlaylist = Radio194169_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.order = currentOrder;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    // Writes the loaded playlist back through the manager's SAVE action straight
                    // away.
                    savePlaylist();
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlayingUi();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev628627.app696305.Radio194169.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do once saved
            } else if ("com.mivorio.dev628627.app696305.Radio194169.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When nothing could be loaded, the playlist is rebuilt from resources; that
                // request ends in PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            } else if ("com.mivorio.dev628627.app696305.Radio194169.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as PLAYLIST_LOADED, except that no save is requested here, because
                // the expand intent already asked the manager to save, and the animation stops
                // even when no playlist came back.
                boolean wasPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                RepeatMode currentRepeatMode = RepeatMode.OFF;
                PlaylistOrder currentOrder = getPlaylistMode();
                Playlist expandedPlaylist = Radio194169_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.order = currentOrder;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();

                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Stopping here also covers the case where the manager returned no playlist.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev628627.app696305.Radio194169.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra is parsed with valueOf and must name a PlaylistStatus constant.
                // Only ERROR_EXPANDING stops the animation.
                String statusName = intent.getStringExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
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

    // Hands the new playlist to the service, keeping the service's current track selected in it
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Without a bound service or a playlist nothing happens. When the service has no playlist
        // yet, the new one is simply handed over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // The callers pass the field playlist itself, so `isEqualTo` and `isSameAs` look at
                // the same object at these call sites.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Keeps the service's current index if the item there is still the service's
                    // current item. Otherwise the index is looked up in the new playlist, first by
                    // item and then by URI, and -1 means not found. For example, if the current
                    // item now sits at position 7 of the new list, 7 becomes the current index.
                    int requestedIndex = servicePlaylist.getCurrentIndex();
                    if (requestedIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(requestedIndex),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            requestedIndex = newPlaylist.indexOf(currentItem);
                            // The URI lookup catches an item that is present again but is a
                            // different object.
                            if (requestedIndex == -1) {
                                requestedIndex = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            requestedIndex = -1;
                        }
                    }
                    // A -1 or out-of-range index leaves the new playlist's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(requestedIndex)) {
                        newPlaylist.setCurrentIndex(requestedIndex);
                    }
                }
                // Copies the service's playback state, which savePlaybackPosition later writes out
                // by name.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // The early return above skips this hand-over when the service holds a different
            // playlist, so playback from another screen is not replaced.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Receives the bound AudioService and reconciles playlists. An empty service gets this
     * screen's playlist without autoplay. A service already holding the same playlist has its
     * instance adopted, so screen and service share one object for index and state. Any other
     * playlist is left alone. A pending one-shot sync then starts track 0.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder must be a ServiceBinder, and the service is read from its
            // serviceReference.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            updateNowPlayingUi();

            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // The UI refresh above runs first, so the title and buttons reflect the service before
            // any playlist is handed over.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    // From here on, changes to the current index made by the service show up
                    // directly in this screen's list.
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // Runs even when the service was left on another playlist, since playTrackAt hands
                // this playlist to the service anyway.
                if (needsPlaylistSync) {
                    playTrackAt(0);
                    needsPlaylistSync = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. audioService keeps the old reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connect, the cache service is pointed at this screen's own cache file by name, so its
     * records are kept apart from other screens.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;

            // The name must stay the same across runs for earlier cache records to be found again.
            audioCacheService.switchCache("Radio194169_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // Drops the cached store session along with the binding.
            cacheSession = null;
        }
    };

    /**
     * Each tick applies blinkVisible to the time view and then inverts it, so successive ticks
     * alternate between visible and invisible. Ticks are skipped while the time view is unknown.
     */
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
            @Override
            public void run() {
                if (timeCurrentView != null) {
                    // blinkVisible names the state being applied on this tick, not the state
                    // before it.
                    if (blinkVisible) {
                        timeCurrentView.setVisibility(View.VISIBLE);
                    } else {
                        timeCurrentView.setVisibility(View.INVISIBLE);
                    }
                    blinkVisible = !blinkVisible;
                }
            }
    });

    /**
     * The blinker is stopped and the view forced visible only when the time view is known; both
     * steps depend on that check.
     */
    private void stopBlinking() {
        if (progressBlinker != null && timeCurrentView != null) {
            progressBlinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Started from the Paused broadcast and from the two places that find the service already
     * paused.
     */
    private void startBlinking() {
        if (progressBlinker != null) {
            progressBlinker.start();
        }
    }

    /**
     * Finds the seek bar lazily and rewinds it, with the time text, to zero.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * Background pass that reconciles cache records with files on disk and with what the service
     * is playing. It returns whether any record changed, and onPostExecute redraws the list only
     * for a changed, uncancelled result.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute, because doInBackground reads every field through it.
         */
        Radio194169 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            // doInBackground returns a Boolean on every path, so this cast holds.
            boolean dirty = ((Boolean) result).booleanValue();
            if (!isCancelled() && dirty && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            // A missing playlist or cache service skips the whole pass and reports no change.
            boolean isDirty = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean keepCached = CacheSettings.isCachingEnabled();
                boolean cacheDownloads = CacheSettings.isAutoDownloadEnabled();

                Playlist playlist = activity.playlist;

                if (activity.audioService != null) {
                    boolean playlistMatches = playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist, the comparison target is the empty
                    // item, so no row counts as the current track.
                    AudioItem serviceCurrentAudioItem = (playlistMatches ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    int count = playlist.size();
                    // Checks isCancelled on each step, so the cancel in onStop ends the pass
                    // early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isServiceCurrent = audioItem.isSameTrack(serviceCurrentAudioItem);
                            boolean hasCompleteFile = false;
                            // A record marked complete stays complete only when caching is on and
                            // the file exists. For example, with caching on and the file deleted,
                            // the record is set incomplete and the pass is marked changed.
                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.complete) {
                                    if (keepCached) {
                                        hasCompleteFile = (activity.audioCacheService != null
                                                && uri != null && uri.length() > 0
                                                && (new File(activity.audioCacheService.getItemPath(uri))).exists());
                                    }
                                    if (!keepCached || !hasCompleteFile) {
                                        activity.audioCacheService.setItemComplete(uri, false);
                                        isDirty = true;
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued records start downloading when auto-download is on,
                                // without autoplay and only for downloadable, non-live items.
                                // Records still marked playing or streaming that are not the
                                // service's current track are set to STOPPED.
                                if (cacheDownloads &&
                                        state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() &&
                                            !audioItem.type.isLive()) {
                                        activity.audioCacheService.download(audioItem.uri, false, false);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) {
                                    // Only stale playing markers are cleared; the current track is
                                    // set again below.
                                    if (!playlistMatches || !isServiceCurrent) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        isDirty = true;
                                    }
                                }
                            }
                            // The service's current track gets STREAMING, PLAYING or PAUSED from
                            // the service's state. A stopped service leaves the record as it is.
                            if (playlistMatches && isServiceCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                        isDirty = true;
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                        isDirty = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    isDirty = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service, only the completeness check runs, and play states
                    // are left untouched.
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean hasCompleteFile = false;
                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.complete) {
                                    if (keepCached) {
                                        hasCompleteFile = (activity.audioCacheService != null
                                                && uri != null && uri.length() > 0
                                                && (new File(activity.audioCacheService.getItemPath(uri))).exists());
                                    }
                                    if (!keepCached || !hasCompleteFile) {
                                        activity.audioCacheService.setItemComplete(uri, false);
                                        isDirty = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Boxed because AsyncTask results are passed as Object here.
            return new Boolean(isDirty);
        }
    }

    /**
     * Dialog ids for the managed-dialog calls: 2 is the finished info dialog and 3 is the progress
     * dialog shown while the lookup runs.
     */
    private final static int ID_TRACK_INFO = 2;
    private final static int ID_GETTING_TRACK_INFO = 3;
    /**
     * True while the info dialog should be showing. It is saved with the instance state, so
     * onPrepareDialog refills the dialog after recreation, and the OK and cancel handlers clear
     * it.
     */
    boolean showingTrackInfo;

    /**
     * Item whose info is being fetched. It is saved as a parcelable, so a lookup interrupted by
     * recreation can start again.
     */
    AudioItem pendingTrackInfoItem;

    /**
     * URI of the last live item whose lookup failed or came back empty. It is volatile because the
     * lookup callbacks write it, and they may run off the main thread.
     */
    volatile String lastBadTrackInfoHtml;

    /**
     * Contents of the info dialog. They are filled by showTrackInfo, read by onPrepareDialog and
     * saved in onSaveInstanceState so the dialog can be rebuilt after rotation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the description, captured on save and applied again after the next
     * layout.
     */
    int trackInfoScrollY;
    /**
     * -1 means no ringtone request is pending. Type and index are set together and cleared
     * together across the permission dialogs and callbacks.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionIndex = -1;

    /**
     * Null or empty messages show nothing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // Created once with an empty text and retargeted with setText on each call.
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
     * False for a null URI and for the URI last marked bad, so a station that just failed is not
     * queried again.
     */
    private boolean isNewTrackInfoHtml(String uri) {
        boolean isNew = (uri != null) && !uri.equals(lastBadTrackInfoHtml);
        return isNew;
    }

    /**
     * Managed dialogs are built once per id and reused by later showDialog calls until
     * removeDialog discards them. The info dialog's inflated view is kept in trackInfoView for
     * onPrepareDialog and for saving the scroll offset.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case ID_TRACK_INFO:
                // Inflated without a parent because the dialog supplies its own container.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            // Cancelling the progress dialog cancels the running lookup and removes the dialog, so
            // the next request builds it afresh. With no task running, the cancel only dismisses
            // it.
            case ID_GETTING_TRACK_INFO:
                ProgressDialog progress = (new ProgressDialog(Radio194169.this));
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // removeDialog is called here too, which drops the cached instance so the
                        // next showDialog reaches onCreateDialog again.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(ID_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;

            default:
                return super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Runs on every showDialog, not just the first. For the info dialog it refreshes the contents;
     * for the progress dialog it is where the lookup actually starts.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case ID_TRACK_INFO:
                // While the flag is false, the dialog keeps whatever it showed last.
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView trackInfoTextView;
                        trackInfoTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (trackInfoTextView != null) {
                            // An empty title shows a fixed no-title text instead of an empty line.
                            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                                trackInfoTextView.setText(trackInfoTitle);
                            } else {
                                trackInfoTextView.setText(getString(R.string.track_has_no_title));
                            }
                        }

                        // Each optional section has a heading, a divider line and a text. All
                        // three are shown when the text is non-empty and set to GONE otherwise, so
                        // no empty heading remains.
                        View trackInfoHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                        View trackInfoLineView = trackInfoView.findViewById(R.id.artist_line);
                        trackInfoTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (trackInfoHeadingView != null) {
                                trackInfoHeadingView.setVisibility(View.VISIBLE);
                            }
                            if (trackInfoLineView != null) {
                                trackInfoLineView.setVisibility(View.VISIBLE);
                            }
                            if (trackInfoTextView != null) {
                                trackInfoTextView.setText(trackInfoArtist);
                                trackInfoTextView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (trackInfoHeadingView != null) {
                                trackInfoHeadingView.setVisibility(View.GONE);
                            }
                            if (trackInfoLineView != null) {
                                trackInfoLineView.setVisibility(View.GONE);
                            }
                            if (trackInfoTextView != null) {
                                trackInfoTextView.setVisibility(View.GONE);
                            }
                        }

                        trackInfoHeadingView = trackInfoView.findViewById(R.id.album_heading);
                        trackInfoLineView = trackInfoView.findViewById(R.id.album_line);
                        trackInfoTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (trackInfoHeadingView != null) {
                                trackInfoHeadingView.setVisibility(View.VISIBLE);
                            }
                            if (trackInfoLineView != null) {
                                trackInfoLineView.setVisibility(View.VISIBLE);
                            }
                            if (trackInfoTextView != null) {
                                trackInfoTextView.setText(trackInfoAlbum);
                                trackInfoTextView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (trackInfoHeadingView != null) {
                                trackInfoHeadingView.setVisibility(View.GONE);
                            }
                            if (trackInfoLineView != null) {
                                trackInfoLineView.setVisibility(View.GONE);
                            }
                            if (trackInfoTextView != null) {
                                trackInfoTextView.setVisibility(View.GONE);
                            }
                        }

                        trackInfoHeadingView = trackInfoView.findViewById(R.id.year_heading);
                        trackInfoLineView = trackInfoView.findViewById(R.id.year_line);
                        trackInfoTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (trackInfoHeadingView != null) {
                                trackInfoHeadingView.setVisibility(View.VISIBLE);
                            }
                            if (trackInfoLineView != null) {
                                trackInfoLineView.setVisibility(View.VISIBLE);
                            }
                            if (trackInfoTextView != null) {
                                trackInfoTextView.setText(trackInfoYear);
                                trackInfoTextView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (trackInfoHeadingView != null) {
                                trackInfoHeadingView.setVisibility(View.GONE);
                            }
                            if (trackInfoLineView != null) {
                                trackInfoLineView.setVisibility(View.GONE);
                            }
                            if (trackInfoTextView != null) {
                                trackInfoTextView.setVisibility(View.GONE);
                            }
                        }

                        trackInfoHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                        trackInfoLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                        trackInfoTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (trackInfoHeadingView != null) {
                                trackInfoHeadingView.setVisibility(View.VISIBLE);
                            }
                            if (trackInfoLineView != null) {
                                trackInfoLineView.setVisibility(View.VISIBLE);
                            }
                            if (trackInfoTextView != null) {
                                trackInfoTextView.setText(trackInfoShoutcast);
                                trackInfoTextView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (trackInfoHeadingView != null) {
                                trackInfoHeadingView.setVisibility(View.GONE);
                            }
                            if (trackInfoLineView != null) {
                                trackInfoLineView.setVisibility(View.GONE);
                            }
                            if (trackInfoTextView != null) {
                                trackInfoTextView.setVisibility(View.GONE);
                            }
                        }

                        trackInfoHeadingView = trackInfoView.findViewById(R.id.description_heading);
                        trackInfoLineView = trackInfoView.findViewById(R.id.description_line);
                        trackInfoTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (trackInfoHeadingView != null) {
                                trackInfoHeadingView.setVisibility(View.VISIBLE);
                            }
                            if (trackInfoLineView != null) {
                                trackInfoLineView.setVisibility(View.VISIBLE);
                            }
                            if (trackInfoTextView != null) {
                                trackInfoTextView.setText(trackInfoDescription);
                                trackInfoTextView.setVisibility(View.VISIBLE);
                                // The scroll is posted so it runs after layout, when the
                                // description's height is known and the saved offset can be
                                // reached.
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (trackInfoHeadingView != null) {
                                trackInfoHeadingView.setVisibility(View.GONE);
                            }
                            if (trackInfoLineView != null) {
                                trackInfoLineView.setVisibility(View.GONE);
                            }
                            if (trackInfoTextView != null) {
                                trackInfoTextView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;

            case ID_GETTING_TRACK_INFO:
                // Captured in a final local so the callbacks below still refer to this item after
                // the field is cleared.
                final AudioItem item = pendingTrackInfoItem;
                if (item != null) {
                    // Live items query the station for status details; other items read their own
                    // file or stream.
                    if (item.type.isLive()) {
                        // Live radio item
                        if (isNewTrackInfoHtml(item.uri)) {
                            pendingTrackInfoItem = item;
                            final TrackInfoCallback callback
                                    = new TrackInfoCallback() {

                                @Override
                                public void onCompletion(AudioItem readItem, ShoutcastInfo infoFrom7Html) {
                                    // The result counts only if the parsed info is not the
                                    // empty instance. Otherwise the URI is marked bad and the
                                    // dialog still opens, with the item's own text only.
                                    if (infoFrom7Html != null
                                            && infoFrom7Html != ShoutcastInfo.empty()) {
                                        showTrackInfo(item, infoFrom7Html);
                                    } else {
                                        lastBadTrackInfoHtml = item.uri;
                                        showTrackInfo(item, ShoutcastInfo.empty());
                                    }
                                }

                                @Override
                                public void onError(int error) {
                                    // Marks the URI bad, clears the pending state, and posts the
                                    // dialog removal and the toast to the main thread.
                                    lastBadTrackInfoHtml = item.uri;
                                    trackInfoTask = null;
                                    pendingTrackInfoItem = null;
                                    if (uiHandler != null) {
                                        uiHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                removeDialog(ID_GETTING_TRACK_INFO);
                                                showToast(getString(R.string.http_error));
                                            }
                                        });
                                    }
                                    // The numeric error code goes into the analytics label.
                                    Analytics.logScreenView(getActivityTypeForAnalytics(), "Show Track Info", "Error (" + error + ")");
                                }
                            };
                            RemoteTrackInfoTask resultTask =
                                    new RemoteTrackInfoTask(callback);
                            trackInfoTask = resultTask;
                            resultTask.execute(item.uri);
                        } else {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else {
                        // Non-live item
                        pendingTrackInfoItem = item;
                        // Passes whatever info arrives to showTrackInfo, which treats null or the
                        // empty instance as having no extra details.
                        final TrackInfoCallback callback
                                = new TrackInfoCallback() {

                            @Override
                            public void onCompletion(AudioItem readItem, ShoutcastInfo info) {
                                // showTrackInfo posts its UI work, so this may be called from any
                                // thread.
                                showTrackInfo(item, info);
                            }

                            @Override
                            public void onError(final int error) {
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(ID_GETTING_TRACK_INFO);
                                            showToast(getString(R.string.http_error));
                                        }
                                    });
                                }
                                Analytics.logScreenView(getActivityTypeForAnalytics(), "Show Track Info", "Error (" + error + ")");
                            }
                        };
                        // Assets are read through a file descriptor. The path gets the playlist
                        // folder as a prefix when that folder is non-empty; for example, folder
                        // "music" and URI "a.mp3" open "music/a.mp3".
                        if (item.isAsset()) {
                            AssetInfoTask resultProvider = new AssetInfoTask(new Radio194169ShowTrackInfoListener(this, item));
                            trackInfoTask = resultProvider;
                            try {
                                String path = item.uri;
                                // A missing playlist means the URI is used as the full asset path.
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    path = folder + "/" + path;
                                }
                                // openFd throws IOException for an asset that does not exist,
                                // which leads to the not-found toast below.
                                AssetFileDescriptor fileDescriptor = getAssets().openFd(path);
                                resultProvider.execute(fileDescriptor);
                            } catch (IOException e) {
                                // The failure is reported the same way as a lookup error, and the
                                // URI is named in the toast.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(ID_GETTING_TRACK_INFO);
                                            showToast(getString(R.string.error_track_not_found, item.uri));
                                        }
                                    });
                                }
                            }
                        } else {
                            // Other non-live items are read remotely from their URI.
                            StreamTrackInfoTask remoteTask = new StreamTrackInfoTask(callback);
                            trackInfoTask = remoteTask;
                            remoteTask.execute(item.uri);
                        }
                    }
                } else {
                    // A null item, for example one not restored after recreation, removes the
                    // progress dialog with a toast and logs the case.
                    if (uiHandler != null) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(ID_GETTING_TRACK_INFO);
                                showToast(getString(R.string.error_no_selection));
                            }
                        });
                    }
                    Analytics.logScreenView(getActivityTypeForAnalytics(), "Show Track Info", "Error (AudioItem null)");
                }
                break;

            default:
                break;
        }
    }

    /**
     * Completes a lookup. The pending fields are cleared at once, and the UI work is posted to the
     * main thread: remove the progress dialog, fill the info fields, then showDialog for the info
     * dialog, whose onPrepareDialog reads those fields.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        // Cleared before the post, so a cancel that arrives in between finds no task to cancel.
        pendingTrackInfoItem = null;
        trackInfoTask = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(ID_GETTING_TRACK_INFO);

                    // The empty instance is compared by identity, so only that exact object counts
                    // as having no details.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String newline = System.getProperty("line.separator");
                        // A non-empty song title goes under the item title after a blank line; for
                        // example, "Station" and "Song" give "Station", an empty line, then
                        // "Song".
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newline + newline + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Builds the status block one line each: online or offline, current and
                        // unique listeners, peak, maximum and bitrate. It is formatted from the
                        // string resources in that order.
                        trackInfoShoutcast = (info.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + newline +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + newline +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + newline +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are reset on every lookup, so those sections stay
                    // hidden in the dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    // Must be set before showDialog, because onPrepareDialog fills the dialog only
                    // while it is true.
                    showingTrackInfo = true;

                    showDialog(ID_TRACK_INFO);
                    // The label depends on whether the URI is marked bad at the moment the dialog
                    // opens.
                    if (isNewTrackInfoHtml(item.uri)) {
                        Analytics.logScreenView(getActivityTypeForAnalytics(), "Show Track Info", "Valid 7.html");
                    } else {
                        Analytics.logScreenView(getActivityTypeForAnalytics(), "Show Track Info", "Invalid 7.html");
                    }
                }
            });
        }
    }

    /**
     * Inflates the options menu. The share action is pinned to the action bar with an icon or
     * removed, and the refresh item is kept only when needRefreshAction is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // shareMenuVisible starts true and nothing in this class changes it, so share is pinned
        // unless a subclass changes it.
        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Once the refresh item exists, a remembered animation request is started on it.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Finishes through the base class's inflater-aware overload and returns its result.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Precedence: this screen's playlist order, then the service's order, then SEQUENTIAL when
     * neither exists.
     */
    private Playlist.PlaylistOrder getPlaylistMode() {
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
     * Applies the order to this screen's playlist and to the service's playlist, which may be the
     * same object, and stores the order name under PLAYLIST_MODE. commit writes synchronously.
     */
    private void setPlaylistMode(PlaylistOrder playlistOrder, String toastMessage) {
        if (playlist != null) {
            playlist.order = playlistOrder;
        }
        // Updating the service's playlist too keeps the shuffle setting in effect when the service
        // plays a different instance.
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.order = playlistOrder;
        }
        // The preferences file name is a shared string, so any screen using the same name sees the
        // same stored modes.
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev628627.app696305.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playlistOrder.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Same pattern as setPlaylistMode, except that the service is updated through its own setter
     * and the name is stored under REPEAT_MODE.
     */
    private void setRepeatMode(RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev628627.app696305.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Returns true for handled items; otherwise the base class gets the item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.refresh:
                // The scroll position and state are saved before re-expanding, so
                // refreshPlaylistView can restore the list position afterwards.
                savePlaybackPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent(getActivityTypeForAnalytics(), "Refresh", "Radio194169");
                Analytics.logScreenView(getActivityTypeForAnalytics(), "Refresh", null);
                handled = true;
                break;

            // Share text comes from the service's current track when it has one, even when that
            // track belongs to another playlist. Otherwise it comes from this playlist's current
            // item, and finally from the app name.
            case R.id.share:
                String playingText = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String label = audioService.getNowPlayingText();
                    // The placeholder text is never shared as a track name.
                    if (label != null && label.length() > 0 && !label.equals(getString(R.string.no_track))) {
                        playingText = getString(R.string.listening_to, label);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null) {
                        if (item2.hasShareableUri()) {
                            if (playingText.length() > 0) {
                                playingText += " ";
                            }
                            playingText += item2.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // A current item without title or URI yields "", which the fallback below
                    // replaces.
                    playingText = buildNowPlayingText(playlist.getCurrentItem());
                }
                // This fallback guarantees the shared text is never empty.
                if (playingText.length() == 0) {
                    playingText = getString(R.string.listening_to, AppInfo.getAppName(this, defaultStationColor));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, playingText);
                startActivity(shareIntent);

                handled = true;
                break;

            // handled stays false for the shuffle items, so they also fall through to
            // super.onOptionsItemSelected.
            case R.id.shuffle_mode_on:
                setPlaylistMode(PlaylistOrder.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(PlaylistOrder.SEQUENTIAL, null);
                break;

            // Without a playlist the repeat items do nothing here and pass to super.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            // Scrolls the current row to the top of the list with zero offset; with no valid
            // current index a toast is shown instead.
            case R.id.goto_current_track:
                if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex())) {
                    layoutManager.scrollToPositionWithOffset(playlist.getCurrentIndex(), 0);
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;

            // Stops whatever the service is playing, whichever playlist it belongs to.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * The menu may not exist yet, because onCreate runs before onCreateOptionsMenu, so a request
     * made early is stored in startProgressWhenReady and applied later.
     */
    private void startRefreshAnimation() {
        // Refresh icon will get animated when available
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears any stored request, so a menu built later does not start the animation.
     */
    void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Sets the current index, then plays only when the adapter has an item at that index and the
     * service is known. The service receives this playlist and a play intent carrying TRACK_INDEX.
     * Without a service only the index changes.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // recyclerView is set in onCreate, so this assumes onCreate has run.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent audioServiceIntent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                audioServiceIntent.putExtra("com.mivorio.dev628627.app696305.extra.TRACK_INDEX", index);
                startService(audioServiceIntent);
                // Dropping the cached view makes the next setTrackTitle look it up again, and lets
                // updateNowPlayingUi write the title.
                trackTitleView = null;
                // When not yet bound, it binds with the same play intent and the UI is refreshed
                // from onServiceConnected; otherwise it is refreshed at once.
                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(audioServiceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateNowPlayingUi();
                }
            }
        }
    }

    /**
     * Creates the adapter once and later only swaps its playlist, so scroll state and row views
     * survive a reload.
     */
    void refreshPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(
                        new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio194169));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // listIndex is written by savePlaybackPosition; 0 is used when nothing was saved.
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                int requestedPlaylistPosition = preferences.getInt("listIndex", 0);

                if (layoutManager != null) {
                    layoutManager.scrollToPosition(requestedPlaylistPosition);
                }
            }
            // One-shot sync. It starts the first track when the service is stopped, or is
            // paused on a different playlist. The flag is cleared either way.
            if (needsPlaylistSync && playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean isSame = playlist.isSameAs(servicePlaylist);
                // Starts track 0 when the service is stopped, or when it is paused on another
                // playlist. A service playing something else is left alone, and the flag is
                // cleared either way.
                if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
                    playTrackAt(0);
                }
                needsPlaylistSync = false;
            }
        }
    }

    /**
     * Lowercases "Radio" and appends "_event", giving "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio194169_activity_title);
    }

    /**
     * Sets up controls and the list, restores saved state, then chooses a playlist source. If the
     * manager is already loading or expanding, only the refresh state is restored and its
     * broadcast is awaited. An expandable playlist is loaded through the manager. Any other
     * playlist is built locally from resource arrays and shown at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Radio194169_activity_title);

        // The stub must get its layout before inflate, and the control buttons below exist only
        // after it is inflated.
        ViewStub musicControlsView = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsView != null) {
            musicControlsView.setLayoutResource(R.layout.radio_controls);
            // With NO_ID, the inflated root keeps whatever id its own layout gives it.
            musicControlsView.setInflatedId(View.NO_ID);
            View view = musicControlsView.inflate();
            if (view == null) {
                // Disable view
                musicControlsView.setVisibility(View.GONE);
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
        // The layout must contain this RecyclerView, because the next line dereferences it without
        // a check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Skipped when the color was already set.
        if (defaultStationColor == -1) {
            defaultStationColor = AppInfo.getDefaultColor(this);
        }

        boolean restoringTrackInfo = false;
        // Restores the info-dialog fields and the refresh state. restoringTrackInfo is true when a
        // dialog was open or a lookup was pending, which later forces a fresh load.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadTrackInfoHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A pending lookup counts even if no dialog was showing.
            restoringTrackInfo = showingTrackInfo || (pendingTrackInfoItem != null);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Restored here so onCreateOptionsMenu can act on them when the menu is built.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Cleared so neither refreshPlaylistView nor onServiceConnected starts track 0 for this
        // creation.
        needsPlaylistSync = false;

        // The manager is already busy, so no new request is sent. Its result arrives by broadcast
        // once onStart registers the receiver.
        if (Radio194169_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                // Computed only on a fresh start; after recreation both flags came from the saved
                // state.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio194169_track_types,
                        R.array.Radio194169_track_files);
            }
            // Resumes the animation that was showing before recreation.
            if (Radio194169_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio194169_track_types,
                    R.array.Radio194169_track_files);
            // Expandable playlists are always loaded through the manager and get the refresh menu
            // item.
            if (playlistExpandable) {
                needRefreshAction = true;
                // 1000 × 60 × 60 × 24 = 86,400,000 ms, one day, passed to the manager as the
                // maximum age of the saved playlist.
                long maxAgeMillisecs = 1000L * 60 * 60 * 24;
                // When the info dialog is being restored, 0 is passed instead.
                if (showingTrackInfo || restoringTrackInfo) {
                    maxAgeMillisecs = 0;
                }
                loadPlaylist(maxAgeMillisecs);
            } else {
                // Builds the playlist in memory from the four resource arrays, with automatic
                // source, the current order and repeat off.
                Playlist.PlaylistExpander playlistExpander = new PlaylistExpander(this);
                playlistExpander.path = "Radio194169/radio_playlist_696305_628627_194169";
                playlistExpander = playlistExpander.withResources(this,
                        R.array.Radio194169_track_files,
                        R.array.Radio194169_track_titles,
                        R.array.Radio194169_track_descriptions,
                        R.array.Radio194169_track_types);
                // These fields must be set before build is called.
                playlistExpander.source = PlaylistSource.AUTOMATIC;
                playlistExpander.order = getPlaylistMode();
                playlistExpander.repeatMode = RepeatMode.OFF;
                // Stores this activity's class name in the playlist being built.
                playlistExpander.className = this.getClass().getName();
                playlist = playlistExpander.build();
                refreshPlaylistView();
            }
        }

        // The volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.showBanner(this, contentAdLayout);

        // The window manager's default display supplies the rotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 selects the toolbar theme's color, since no swatch has arrived yet.
        applyToolbarColors(-1);
    }

    /**
     * Asks the manager to load the saved playlist file, passing the maximum age; the reply comes
     * as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent loadIntent = new Intent("com.mivorio.dev628627.app696305.Radio194169.PlaylistManager.action.LOAD", null, this, Radio194169_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.FILENAME", "Radio194169_playlist.json");
        loadIntent.putExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(loadIntent);
    }

    /**
     * Rebuilds the playlist through the manager. The manager's static playlist is seeded first
     * with a bare expander build that has path, order and repeat mode but no resource arrays. The
     * arrays go as extras instead, and the manager is told to save the result.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev628627.app696305.Radio194169.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio194169_PlaylistManager.class);

        // The path must match the one used in onCreate's local build.
        PlaylistExpander expander = new PlaylistExpander(this);
        expander.path = "Radio194169/radio_playlist_696305_628627_194169";
        expander.source = PlaylistSource.AUTOMATIC;
        expander.order = getPlaylistMode();
        expander.repeatMode = RepeatMode.OFF;
        expander.className = this.getClass().getName();
        // Seeding happens before startService, so the manager finds it when it handles EXPAND.
        Radio194169_PlaylistManager.setCurrentPlaylist(expander.build());

        expandIntent.putExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.FILES_RES_ID", R.array.Radio194169_track_files);
        expandIntent.putExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio194169_track_titles);
        expandIntent.putExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio194169_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio194169_track_types);
        expandIntent.putExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.FILENAME", "Radio194169_playlist.json");
        // Because of this flag, the PLAYLIST_EXPANDED handler does not request its own save.
        expandIntent.putExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        // Started here, so every caller of expandPlaylist shows progress until PLAYLIST_EXPANDED
        // or ERROR stops it.
        startRefreshAnimation();
    }

    /**
     * The intent carries only the file name, so the playlist is handed over through the manager's
     * static setter before the service starts.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev628627.app696305.Radio194169.PlaylistManager.action.SAVE", null, this, Radio194169_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.FILENAME", "Radio194169_playlist.json");
        // This overwrites whatever playlist the manager currently holds.
        Radio194169_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Saves the list position, and the playlist's state and current index, to this activity's
     * private preferences; refreshPlaylistView reads listIndex back.
     */
    private void savePlaybackPosition() {
        // Save list position and playlist state
        if (layoutManager != null) {
            // -1 means no row is fully visible, which is stored as 0.
            int currentPlaylistPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (currentPlaylistPosition == -1) {
                currentPlaylistPosition = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", currentPlaylistPosition);
                    if (playlist != null) {
                        // Playback state and current index are stored next to the scroll position.
                        // playlist.playbackState must not be null here.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Binds the service unless bound or already pending, registers the three receivers once each,
     * then refreshes the now-playing UI. A null receiver field means not registered, and onStop
     * nulls each one after unregistering, so registrations and unregistrations stay paired.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Read on every start, so a change made in settings is picked up when returning.
        playerMode = PodcastPreferences.getPlayMode(this);

        // serviceBindRequested stops a second bind while the first is still connecting.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev628627.app696305.audio.action.START",
                    null, Radio194169.this, AudioService.class);
            // The same numeric player type is set on every playback command in this activity.
            intent.putExtra("com.mivorio.dev628627.app696305.extra.PLAYER_TYPE", 3);

            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Registered with CATEGORY_DEFAULT, so only broadcasts that match this filter are
        // delivered.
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
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev628627.app696305.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev628627.app696305.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }
        // Needed before any manager request completes; requests sent from onCreate answer after
        // this registration.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev628627.app696305.Radio194169.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev628627.app696305.Radio194169.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev628627.app696305.Radio194169.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev628627.app696305.Radio194169.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev628627.app696305.Radio194169.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // After a restart audioService may still hold the previous reference, since
        // onServiceDisconnected does not clear it, so this can update the UI before the new
        // connection arrives.
        updateNowPlayingUi();
    }

    /**
     * Acts only when the service plays this playlist. It sets the time text, schedules the
     * one-second progress loop while playing, and updates the play and pause buttons.
     */
    void updateNowPlayingUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                // The title is written only when the cached view was dropped, after onStop or
                // playTrackAt; otherwise broadcasts keep it current.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                // -1 means no position and is shown as "0:00".
                int currentSeekPosition = audioService.getPosition();
                if (currentSeekPosition != -1) {
                    setTimeText(TimeFormat.format(currentSeekPosition));
                } else {
                    setTimeText("0:00");
                }
                // Each call while playing posts one more run of progressUpdater.
                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }
            // Runs even when there is no current track, so the buttons still reflect the service.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Saves the expandable playlist unless the manager is already saving or expanding, cancels the
     * cache pass, unbinds the service, stops blinking, unregisters all receivers and drops the
     * cached views.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Skipped during manager work, so a save does not overlap a running expand or save.
        if (playlistExpandable
                && !Radio194169_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // cancel(true) also lets the pass stop between items through its isCancelled checks.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinds a binding that is connected or still pending, and resets both flags so onStart
        // binds again.
        if (serviceBound || serviceBindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        // Leaves the time view visible while the screen is stopped.
        stopBlinking();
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
        // The views are found again lazily after the next start.
        trackTitleView = null;
        seekBar = null;

        // Also clears any stored request, so the next menu build does not restart the animation.
        stopRefreshAnimation();
    }

    /**
     * Handles the control bar. Play hands this playlist to the service and starts the current
     * index. Pause and stop act on whatever the service plays. Previous and next go through the
     * service only when it plays this playlist; otherwise they just move this playlist's index.
     * The two indicators toggle shuffle and cycle repeat.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                // Passing this playlist makes the service switch to it even if it was playing
                // another.
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        Intent playIntent = new Intent(audioService.getPlayAction(),
                                null, this, audioService.getClass());
                        playIntent.putExtra("com.mivorio.dev628627.app696305.extra.TRACK_INDEX",
                                playlist != null ? playlist.getCurrentIndex() : 0);
                        playIntent.putExtra("com.mivorio.dev628627.app696305.extra.PLAYER_TYPE", 3);
                        startService(playIntent);

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent(getActivityTypeForAnalytics(), "Play", "Radio194169");
                    }
                    break;

                // No playlist check, so this pauses whatever the service plays.
                case R.id.pause:
                    if (audioService != null) {
                        Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;

                case R.id.stop:
                    if (audioService != null) {
                        Intent stopIntent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;

                // isPlayingThisPlaylist is true only with a bound service, which covers the
                // dereference below.
                case R.id.prev:
                    if (isPlayingThisPlaylist()) {
                        Intent prevIntent = new Intent(audioService.getPreviousAction(),
                                null, this, audioService.getClass());
                        startService(prevIntent);
                    } else {
                        // Only the highlighted row moves; nothing starts playing.
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                case R.id.next:
                    if (isPlayingThisPlaylist()) {
                        Intent nextIntent = new Intent(audioService.getNextAction(),
                                null, this, audioService.getClass());
                        startService(nextIntent);
                    } else {
                        if (playlist != null) {
                            playlist.advance(AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                // Toggles between the two orders and shows a toast naming the new state.
                case R.id.indicator_shuffle:
                    if (getPlaylistMode() == PlaylistOrder.SEQUENTIAL) {
                        setPlaylistMode(PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setPlaylistMode(PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;

                // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF. Without a playlist it starts from
                // OFF, so the first tap selects ONE_TRACK.
                case R.id.indicator_repeat:
                    switch (playlist != null ? playlist.repeatMode : RepeatMode.OFF) {
                        case OFF:
                            setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                    break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Delegates to the shared helper with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    /**
     * Possible parent activities come from a resource array of class names.
     */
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
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Supplies the layout that holds the recycler, the control stub and the ad container looked up
     * in onCreate.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Refreshes the ad, then re-reads the manager's status for expandable playlists: EXPANDED
     * expands again, SAVED reloads with a one-day maximum age, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            // The status is read from the manager, since nothing in this activity records it.
            PlaylistStatus status = Radio194169_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(1000L * 60 * 60 * 24);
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

    /**
     * Saves the list position every time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackPosition();
        // Reset here. Only onRetainCustomNonConfigurationInstance sets it back to true.
        retainingInstance = false;
    }

    /**
     * Marks that the instance is being retained across a configuration change, then returns the
     * base class's object unchanged.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    private boolean retainingInstance;

    /**
     * Every key written here must match the key read in onCreate. The scroll offset is written
     * only while the info dialog shows; otherwise the key is absent and onCreate reads its default
     * 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadTrackInfoHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The offset is read from the live view because the field holds only the value captured at
        // the last save.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        // Null strings are stored as-is, and onCreate reads them back as null.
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

    /**
     * Cancels a running lookup so its callbacks stop posting dialogs, then drops the pending item
     * and the service reference.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        // Cleared after the cancel, so a late callback finds no pending item.
        pendingTrackInfoItem = null;
        audioService = null;
    }

    /**
     * A background color of -1 leaves the control bar's background unchanged, while the foreground
     * color always goes to applyToolbarColors, where -1 again means the theme's color.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        // The background is applied only when the swatch supplies one.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        // Re-tints icons and texts to contrast with the new background.
        applyToolbarColors(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
        // Does not call through to super
    }

    /**
     * Request codes 1, 2 and 3 map to the ringtone, notification and alarm types. The action runs
     * only when the first result is granted. The pending fields are cleared afterwards in every
     * case, including denial and codes passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // Clearing here means a denied request has to be started again from the context menu.
        pendingPermissionType = -1;
        pendingPermissionIndex = -1;
    }

    /**
     * Stores the pending request and asks the user to allow changing system settings. OK opens the
     * system screen for this app with request code 50, and the chain continues in
     * onActivityResult.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        pendingPermissionType = type;
        pendingPermissionIndex = index;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // This is a system settings screen, not a runtime permission
                                // dialog, so the result comes back through onActivityResult.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: URI selects which app's settings page opens and
                                // must name this app's package.
                                intent.setData(Uri.parse("package:com.mivorio.dev628627.app696305"));
                                // 50 must match the request code checked in onActivityResult.
                                Radio194169.this.startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingPermissionIndex = -1;
                                break;

                            default:
                                pendingPermissionType = -1;
                                pendingPermissionIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionIndex = -1;
                    }
                });
    }

    /**
     * Request code 50 resumes the ringtone chain. The decision rests on canWriteSettings, not on
     * resultCode: if access is granted and a request is pending, the chain moves on to the storage
     * step; otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            // The access is checked again here rather than assumed from the user's return.
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionIndex != -1) {
                    requestStoragePermissionAndSet(pendingPermissionType, pendingPermissionIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionIndex = -1;
            }
        }
        // Runs for every request code, including 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which value; back or an
     * outside tap goes to the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Before Android 6.0 there is no separate write-settings grant, so access is assumed; from 6.0
     * on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean allowed;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            allowed = Settings.System.canWrite(this);
        } else {
            allowed = true;
        }
        return allowed;
    }

    /**
     * Returns false only when a TelephonyManager exists and reports PHONE_TYPE_NONE; a missing
     * manager counts as having telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        boolean hasTelephony =
                tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return hasTelephony;
    }
}
