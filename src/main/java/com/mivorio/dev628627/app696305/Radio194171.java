/*
 * An Android screen that shows a radio playlist in a RecyclerView, with play, pause and stop
 * controls, and drives playback through a bound AudioService. The playlist is either built at once
 * from resource arrays, or loaded, expanded and saved by the Radio194171_PlaylistManager service.
 * The manager hands its result over through a static current playlist and reports through
 * broadcasts. onStart binds the audio service and registers three receivers, and onStop undoes
 * both. Service broadcasts update the title, elapsed time, seek bar, buttons and list rows, but
 * only while the service holds this screen's playlist. Context menu entries open a track info
 * dialog fed by background lookup tasks, share a track, manage cached downloads, or set a track as
 * a system sound after the settings and storage permission steps.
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
 * Serves as the click listener for its own control buttons, and as both the track click and the
 * context menu listener that refreshPlaylistView hands to PlaylistAdapter.
 */
public class Radio194171
extends MivorioActivity
implements
View.OnClickListener,
PlaylistAdapter.TrackClickListener,
PlaylistAdapter.ContextMenuListener {

    private static boolean firstStart = true;

    /**
     * Inflated once in onCreateDialog for dialog 2. It is refilled by onPrepareDialog on each
     * showing and read by onSaveInstanceState for the current scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog's scroll view. onSaveInstanceState stores it,
     * onPrepareDialog reapplies it after layout, and showTrackInfo resets it to 0 so fresh info
     * opens at the top.
     */
    int trackInfoScrollY;
    /**
     * These strings are the text of the track info dialog. showTrackInfo sets the title, the
     * ShoutcastInfo status block and the description, and blanks the artist, album and year. They
     * are saved and restored with the instance state so the dialog can be rebuilt after
     * recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. It is non-null while progress dialog 3 waits for a
     * lookup, and it is saved as "GettingTrackInfo" so a recreated screen restarts the lookup.
     * showTrackInfo, the progress dialog's cancel and onDestroy clear it.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info lookup. The progress dialog's cancel listener and onDestroy cancel it with
     * interruption.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live item whose status lookup gave no data. isNotLastInvalidUrl compares
     * against it so that item skips the network lookup next time. Only one uri is remembered, so a
     * second failing station replaces the first. Being volatile, a write from any thread is seen
     * by the others.
     */
    volatile String lastInvalidTrackUrl;
    /**
     * True when the resource arrays need expansion through the playlist manager. It enables
     * loading on restart and saving on stop, and onCreate uses it to set the refresh action.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track is started as soon as both the service and the playlist exist.
     * Either the service connection or refreshPlaylistView consumes it, whichever finds both
     * ready.
     */
    private boolean autoPlayPending;
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh item from the options menu. It is null before the menu exists or when the
     * refresh entry was removed; startRefreshAnimation then records the request in
     * startProgressWhenReady instead.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh animation requested while no menu item existed. onCreateOptionsMenu starts
     * the animation once the item is found, and the flag survives recreation through the saved
     * state.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh entry. It is set whenever the playlist
     * is expandable.
     */
    private boolean needRefreshAction;
    /**
     * These flags gate the ringtone, notification and alarm context entries. With these defaults
     * only the share and track info entries are ever added to the context menu.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * True while the track info dialog is meant to be on screen. Its OK button and its cancel
     * clear it, and it is saved so a recreated screen shows the dialog again.
     */
    boolean showingTrackInfo;
    /**
     * The playlist this screen shows. It can be replaced by the service's own instance when both
     * describe the same list, or by the manager's loaded or expanded copy.
     */
    private Playlist playlist;
    private AudioCacheStore cacheListener;
    /**
     * Looked up lazily from R.id.seekbar and dropped in onStop, so each start looks it up again.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * -1 means unset. onCreate replaces it with the app's default color before it is used to build
     * the app name for share texts.
     */
    int accentColor = -1;
    /**
     * The request code and track index waiting on a permission or settings answer; -1 in either
     * means nothing is waiting. Codes 1, 2 and 3 stand for ringtone, notification and alarm, as
     * the switch in requestStoragePermissionThenSet shows. Every path that finishes or declines
     * resets both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Overwritten in onStart with the play mode read from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * The last text passed to setTrackTitle, kept even when the title view is missing. It is saved
     * with the instance state and compared with the no_track string when playback stops.
     */
    private String statusText;
    /**
     * A single Toast is reused, so quick mode changes replace the text of the one on screen
     * instead of queueing new ones.
     */
    private Toast toast = null;
    private int toolbarColor;
    /**
     * Tint for the control icons and text. applyThemeColors replaces it in onCreate and again in
     * onToolbarSwatchReady.
     */
    private int iconColor = -536870913;
    private int accentTextColor = -536870913;

    /**
     * Static, so all instances share one helper; isParentReachable asks it with the key
     * "material".
     */
    private static MivorioActivity.ActivityHelper parentChecker =
            new MivorioActivity.ActivityHelper();


    /**
     * serviceBindRequested is set as soon as bindService is called, serviceBound only once the
     * connection arrives. onStart checks both to avoid a second bind while one is pending, and
     * onStop unbinds when either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;


    /**
     * Cancelled and dropped in onStop.
     */
    private Radio194171.CacheSyncTask cacheSyncTask;
    /**
     * Flipped on each blink tick. The value before the flip picks the state: true makes the time
     * visible, false hides it.
     */
    private boolean blinkOn = false;
    /**
     * Created with the activity, so posted runnables run on the main thread's looper.
     * showTrackInfo and the lookup fallbacks use it to change dialogs from whatever thread calls
     * them.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Rotation of the default display captured in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * Receives the bound AudioService and brings this screen and the service to one shared
     * playlist.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName serviceName, IBinder service) {
            // The binder carries a reference to the service object; the cast assumes a
            // ServiceBinder wrapping an AudioService.
            AudioService audioService =
                    (AudioService) ((ServiceBinder) service).serviceReference.get();
            Radio194171.this.audioService = audioService;
            Radio194171.this.serviceBound = true;
            // Refreshes title, time and buttons straight away, so the controls match a service
            // that was already playing before this screen bound to it.
            Radio194171.this.updateProgressDisplay();
            // onStop stops the blink, so a service found paused on this same playlist restarts it
            // here and the time blinks again.
            if ((Radio194171.this.audioService != null) &&
                    Radio194171.this.isPlayingThisPlaylist() &&
                    (Radio194171.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                if (Radio194171.this.blinkTimer != null) {
                    Radio194171.this.blinkTimer.start();
                }
            }

            // A service that already holds a non-empty playlist describing the same list wins: its
            // instance replaces ours and the adapter is pointed at it, so both share one current
            // index and state. A null or empty service playlist receives ours instead. A different
            // non-empty playlist in the service is left alone.
            if ((playlist != null) && (audioService != null)) {
                Playlist incoming = audioService.getPlaylist();
                if ((incoming != null) && (incoming.size() != 0)) {
                    if (playlist.isSameAs(incoming)) {
                        playlist = incoming;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(incoming);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // Deferred auto play: with the service now bound, track 0 starts and the request
                // is consumed.
                if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName serviceName) {
            // Only the flag is cleared; audioService keeps its old reference until onDestroy.
            Radio194171.this.serviceBound = false;
        }
    };
    AudioService audioService;
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName serviceName, IBinder service) {
            AudioCacheService audioCacheService =
                    (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            Radio194171.this.audioCacheService = audioCacheService;
            Radio194171.this.cacheServiceBound = true;
            // Once connected, the cache service is switched to this screen's own cache file name.
            audioCacheService.switchCache("Radio194171_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName serviceName) {
            Radio194171.this.cacheServiceBound = false;
            Radio194171.this.cacheListener = null;
        }
    };
    /**
     * Null until the cache connection arrives. The download and delete entries then fall back to
     * starting AudioCacheService with an Intent, while cancel download and reset position do
     * without it.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;

    // Toggles the visibility of the elapsed time while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Starting with blinkOn false, the first tick hides the time, the next shows it, and
            // so on.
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
     * Polls the service's position once per second while it is playing. It reposts itself only
     * while isPlaying is true, so the loop ends on its own after a pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // A position of -1 means none; the seek bar is given the raw value and the label shows
            // 0:00.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    // With a seek bar present the next tick is posted on it, otherwise on the time
                    // view, so the loop runs on whichever view this screen holds.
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
     * These receivers are created and registered in onStart and unregistered and set to null in
     * onStop. The null checks keep a second onStart from registering them twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Builds the share text, for example title "Song", album "A", year "2001" gives "Song (A,
     * 2001)". A shareable uri is appended after a space. Without a title the uri alone is used.
     * A non-empty result goes through the listening_to format; an empty one, as for a null track,
     * stays empty.
     */
    private String describeTrack(AudioItem track) {
        String description = "";
        if (track != null) {
            String title = track.title;
            if ((title != null) && (title.length() > 0)) {
                description = track.title;

                String album = track.album;
                String artist = track.artist;
                String year = track.year;

                // A field counts as present only when it is neither null nor empty.
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                if (hasAlbum || hasArtist || hasYear) {
                    description += " (";
                } else {
                    description += "";
                }

                // Fields are joined in the order album, artist, year, with ", " only between
                // present ones. For example, artist "B" and year "1999" without an album give "(B,
                // 1999)", and year alone gives "(1999)".
                if (hasAlbum) {
                    description += album;
                    if (hasArtist) {
                        description += ", " + artist;
                    }
                    if (hasYear) {
                        description += ", " + year;
                    }
                } else {
                    if (hasArtist) {
                        description += artist;
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else {
                        if (hasYear) {
                            description += year;
                        }
                    }
                }

                if (hasAlbum || hasArtist || hasYear) {
                    description += ")";
                }

                // The uri is added only when the item reports it as shareable.
                if (track.hasShareableUri()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += track.uri;
                }
            } else {
                // An untitled item falls back to its uri whenever the uri is non-empty, without
                // the shareable check used above.
                String url = track.uri;
                if ((url != null) && (url.length() > 0)) {
                    description = track.uri;
                }
            }
        }
        // The listening_to format is applied only to a non-empty text, so callers can test for
        // length 0 and substitute their own fallback.
        description = description.length() > 0 ? getString(R.string.listening_to, description) : "";
        return description;
    }

    /**
     * Runs setItemAsSound once WRITE_EXTERNAL_STORAGE is granted. It acts at once when the
     * permission is already held, and otherwise goes through a rationale dialog or a direct system
     * request whose answer reaches onRequestPermissionsResult under the same code. The request
     * code also selects the sound type: 1 ringtone, 2 notification, 3 alarm.
     */
    private void requestStoragePermissionThenSet(
            final int requestCode, final int trackIndex) {

        // Stored before asking, because the system's answer comes in a later callback that reads
        // the track index from these fields.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        int writePermissionStatus = android.support.v4.content.ContextCompat.checkSelfPermission(
                Radio194171.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (writePermissionStatus != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog appears only when the system reports that an explanation is
            // due. Otherwise the request goes out directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(Radio194171.this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionRationale(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int i) {
                                // Both buttons share this listener, so any button other than OK
                                // drops the waiting request.
                                switch (i) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the stored field rather than the parameter, so the
                                        // code sent matches what onRequestPermissionsResult later
                                        // reads back.
                                        ActivityCompat.requestPermissions(Radio194171.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(Radio194171.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // An unknown code does nothing here, but the waiting pair is still cleared below.
            switch (requestCode) {
                case 1:
                    setItemAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setItemAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setItemAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to read the saved JSON playlist, passing maxCacheAgeMillis on as
     * the accepted age. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast, and the latter leads to expandPlaylist.
     */
    private void loadPlaylist(long maxCacheAgeMillis) {
        Intent playlistLoadIntent = new Intent("com.mivorio.dev628627.app696305.Radio194171.PlaylistManager.action.LOAD",
                null,
                Radio194171.this,
                Radio194171_PlaylistManager.class);
        String playlistPath = "Radio194171_playlist.json";
        playlistLoadIntent.putExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.FILENAME", playlistPath);
        playlistLoadIntent.putExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.MAX_AGE_MILLISECS", maxCacheAgeMillis);
        // startService returns at once; nothing here waits for the load.
        startService(playlistLoadIntent);
    }

    /**
     * Turns a finished lookup into the info dialog. The task and pending item are cleared at once,
     * so onSaveInstanceState no longer records a lookup in progress.
     */
    void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {
        trackInfoTask = null;
        pendingTrackItem = null;

        // Posting through uiHandler runs the dialog change on the main thread, whichever thread
        // the lookup callback used.
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                       @Override
                       public void run() {
                           // The progress dialog is removed rather than dismissed, so the next
                           // lookup builds a fresh one through onCreateDialog.
                           removeDialog(3);
                           String lineSeparator = System.getProperty("line.separator");
                           // The shared empty ShoutcastInfo is compared by identity and treated
                           // like null. For example, item title "Station" and song title "Song"
                           // give "Station", two line separators, then "Song".
                           if ((shoutcastInfo != null) &&
                                   (shoutcastInfo != ShoutcastInfo.empty())) {
                               if (shoutcastInfo.getSongTitle().length() > 0) {
                                   trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + shoutcastInfo.getSongTitle();
                               } else {
                                   trackInfoTitle = audioItem.title;
                               }
                               // The status block has five lines: online or offline, current and
                               // unique listeners, peak listeners, maximum listeners and bitrate.
                               trackInfoShoutcast = ((shoutcastInfo.online != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + lineSeparator +
                                       getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + lineSeparator +
                                       getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + lineSeparator +
                                       getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + lineSeparator +
                                       getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                           } else {
                               trackInfoTitle = audioItem.title;
                               trackInfoShoutcast = "";
                           }
                           // Artist, album and year are blanked so values from an earlier track
                           // never show; onPrepareDialog hides rows whose text is empty.
                           trackInfoArtist = "";
                           trackInfoAlbum = "";
                           trackInfoYear = "";
                           trackInfoDescription = audioItem.description;
                           trackInfoScrollY = 0;
                           showingTrackInfo = true;
                           // showDialog reuses the dialog built on first use; onPrepareDialog
                           // refills it from the fields set above.
                           showDialog(2);

                           // lastInvalidTrackUrl may have been set by the lookup callback just
                           // before this runnable runs, so an empty live lookup logs "Invalid".
                           if (isNotLastInvalidUrl(audioItem.uri)) {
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
     * Both buttons get the same click listener, which tells them apart by the button argument.
     * Dismissing by back or outside touch goes to the cancel listener instead.
     */
    private void showPermissionRationale(
            String message,
            DialogInterface.OnClickListener onClickListener,
            DialogInterface.OnCancelListener onCancelListener) {

        android.support.v7.app.AlertDialog.Builder dialogBuilder =
                new android.support.v7.app.AlertDialog.Builder(this);
        dialogBuilder.setMessage(message);
        dialogBuilder.setPositiveButton(android.R.string.ok, onClickListener);
        dialogBuilder.setNegativeButton(android.R.string.cancel, onClickListener);
        dialogBuilder.setOnCancelListener(onCancelListener);
        dialogBuilder.create().show();
    }

    /**
     * A negative index is ignored. Any other index starts playback through playTrackAt and logs a
     * play event.
     */
    @Override
    public final void onItemClick(int trackIndex) {
        if (trackIndex >= 0) {
            playTrackAt(trackIndex);
            buildEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Play", "Radio194171");
        }
    }

    /**
     * The group id of each entry encodes the action and the item id carries the track index;
     * onContextItemSelected reads both back. The track info entry (group 6) is added only when the
     * row has an item.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        if ((playlist != null) && playlist.isValidIndex(trackIndex)){
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone also needs a cellular radio, the same check setItemAsSound repeats.
            if (ringtoneMenuEnabled) {
                if (hasCellularRadio()) {
                    menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationMenuEnabled) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio194171_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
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
    protected boolean isParentReachable() {
        // The reachable check runs through the shared static helper rather than through a
        // per-instance one.
        return Radio194171.parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Only request code 50 is handled here; every result also reaches the base class below.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50: returning from the system "modify system settings" screen
        if (requestCode == 50) {
            // With settings writable now, the flow continues to the storage permission step for
            // the waiting track. If the user declined, the waiting pair is dropped.
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) &&
                        (pendingTrackIndex != -1)) {
                    requestStoragePermissionThenSet(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control buttons by view id. Pause and stop go straight to the service
     * whatever playlist it holds, while prev and next move the service only when it holds this
     * playlist.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // Play hands this playlist to the service and starts at the playlist's current
                // index, or at 0 when there is no playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    // The index is read from the local playlist, so a row chosen with prev or next
                    // while the service played elsewhere is where playback starts.
                    intent.putExtra("com.mivorio.dev628627.app696305.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev628627.app696305.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    buildEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio194171");
                }
            } else {
                if (id == R.id.pause) {
                    if (audioService != null) {
                        startService(new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass()));
                    }
                } else {
                    if (id == R.id.stop) {
                        if (audioService != null) {
                            startService(new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass()));
                        }
                    } else {
                        if (id == R.id.prev) {
                            // When the service holds this playlist it changes track itself.
                            // Otherwise only the local current index moves and the rows are
                            // redrawn, without starting playback.
                            if (isPlayingThisPlaylist()) {
                                startService(new Intent(audioService.getPreviousAction(),
                                        null, this, audioService.getClass()));
                            } else if (playlist != null) {
                                playlist.previous();
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            if (id == R.id.next) {
                                if (isPlayingThisPlaylist()) {
                                    startService(new Intent(audioService.getNextAction(),
                                            null, this, audioService.getClass()));
                                } else if (playlist != null) {
                                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                    }
                                } else {
                                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                // Shuffle toggles between SEQUENTIAL and SHUFFLE, starting from
                                // the order resolveShuffleMode reports.
                                if (id == R.id.indicator_shuffle) {
                                    Playlist.PlaylistOrder playlistOrder = resolveShuffleMode();
                                    if (playlistOrder == Playlist.PlaylistOrder.SEQUENTIAL) {
                                        setShuffleMode(Playlist.PlaylistOrder.SHUFFLE,
                                                getString(R.string.audio_shuffle_is_on));
                                    } else {
                                        setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL,
                                                getString(R.string.audio_shuffle_is_off));
                                    }
                                } else {
                                    if (id == R.id.indicator_repeat) {
                                        // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to
                                        // OFF. A missing playlist counts as OFF, so the first
                                        // press then gives ONE_TRACK.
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
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The item id is the track index; -1 skips every case and goes to the base class. Groups 1 to
     * 3 go through the write settings screen first when settings are not writable, then through
     * the storage permission, before setItemAsSound runs.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
                case 1: { // ringtone
                    // When the flag is off the entry does nothing, yet still counts as handled.
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionThenSet(1, index);
                        } else {
                            requestWriteSettingsThenSet(1, index);
                        }
                    }
                    handled = true;
                    break;
                }
                case 2: { // notification sound
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionThenSet(2, index);
                        } else {
                            requestWriteSettingsThenSet(2, index);
                        }
                    }
                    handled = true;
                    break;
                }
                case 3: { // alarm sound
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionThenSet(3, index);
                        } else {
                            requestWriteSettingsThenSet(3, index);
                        }
                    }
                    handled = true;
                    break;
                }
                case 16: { // pause
                    if ((audioService != null) && (playlist != null)) {
                        Playlist incoming = audioService.getPlaylist();
                        boolean isSamePlaylist = playlist.isSameAs(incoming);
                        // Pause, stop and reset position act only when the service holds this same
                        // playlist and the chosen row is its current track.
                        if (isSamePlaylist && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass()));
                        }
                    }
                    handled = true;
                    break;
                }
                case 17: { // stop
                    if ((audioService != null) && (playlist != null)) {
                        Playlist incoming = audioService.getPlaylist();
                        boolean isSamePlaylist = playlist.isSameAs(incoming);
                        if (isSamePlaylist && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass()));
                        }
                    }
                    handled = true;
                    break;
                }
                // Shows the progress dialog; onPrepareDialog then starts the lookup for
                // pendingTrackItem.
                case 6: { // track info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            boolean liveStream = audioItem.type.isLive();
                            pendingTrackItem = audioItem;
                            showDialog(3);
                        }
                    }
                    handled = true;
                    break;
                }
                // Download and play: live streams and items that are not downloadable are skipped.
                // The third download argument mirrors the AUTOPLAY extra of the Intent path, true
                // here and false for download only.
                case 11: { // download and play
                    if (playlist != null) {
                        AudioItem audioItem =
                                playlist.getItem(index);
                        if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true);
                            } else {
                                Intent downloadIntent =
                                        new Intent("com.mivorio.dev628627.app696305.AudioCache.action.DOWNLOAD",
                                                null,
                                                this.getApplicationContext(),
                                                AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev628627.app696305.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev628627.app696305.extra.AUTOPLAY", true);
                                startService(downloadIntent);
                            }
                            buildEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", "Radio194171");
                        }
                    }
                    handled = true;
                    break;
                }
                case 12: { // download only
                    if (playlist != null) {
                        AudioItem audioItem =
                                playlist.getItem(index);
                        if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, false);
                            } else {
                                Intent downloadIntent =
                                        new Intent("com.mivorio.dev628627.app696305.AudioCache.action.DOWNLOAD",
                                                null,
                                                this.getApplicationContext(),
                                                AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev628627.app696305.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev628627.app696305.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    handled = true;
                    break;
                }
                // For the current track, the service position is reset along with the stored
                // progress. For other rows only the cache's stored progress goes to 0. Rows are
                // redrawn only if something was reset.
                case 18: { // reset play position
                    if ((audioService != null) && (playlist != null)) {
                        boolean progressReset;
                        Playlist incoming = audioService.getPlaylist();
                        boolean isSamePlaylist = playlist.isSameAs(incoming);
                        if (isSamePlaylist && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetPosition();
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(index),
                                        0);
                            }
                            progressReset = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(index),
                                    0);
                            progressReset = true;
                        } else {
                            progressReset = false;
                        }
                        if (progressReset) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;
                }
                case 14: { // play from cache
                    playTrackAt(index);
                    buildEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio194171");
                    handled = true;
                    break;
                }
                case 15: { // play
                    playTrackAt(index);
                    buildEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio194171");
                    handled = true;
                    break;
                }
                // The share text comes from describeTrack. When it is empty, "listening to" the
                // app name is sent instead.
                case 4: { // share
                    if (shareMenuEnabled) {
                        Intent share = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String title = describeTrack(audioItem);
                                if (title.length() == 0) {
                                    title = getString(R.string.listening_to,
                                            AppInfo.getAppName(this, accentColor));
                                }
                                share = new Intent(Intent.ACTION_SEND);
                                share.setType("text/plain");
                                share.putExtra(Intent.EXTRA_TEXT, title);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (share != null) {
                            startActivity(share);
                        }
                    }
                    handled = true;
                    break;
                }
                case 19: { // delete from cache
                    if (playlist != null) {
                        AudioItem audioItem =
                                playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(audioItem.uri);
                            } else {
                                Intent deleteIntent =
                                        new Intent("com.mivorio.dev628627.app696305.AudioCache.action.DELETE",
                                                null,
                                                this.getApplicationContext(),
                                                AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev628627.app696305.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    handled = true;
                    break;
                }
                // Cancel has no Intent fallback: without a bound cache service the entry does
                // nothing.
                case 13: { // cancel download
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem audioItem =
                                playlist.getItem(index);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    handled = true;
                    break;
                }
            }
        }

        // Unknown groups and index -1 reach the base class, which decides the return value.
        if (!handled) {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Order matters: controls and the list are set up before the saved state is read, and the
     * playlist source is chosen last. When the manager is busy, its result arrives by broadcast
     * once onStart has registered the receiver.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        setToolbarTitle(R.string.Radio194171_activity_title);

        // The stub is replaced by the radio_controls layout. An inflated id of -1 equals
        // View.NO_ID, so the inflated root keeps the id from its own layout.
        ViewStub stub = (ViewStub) Radio194171.this.findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only if not yet known, and this activity becomes its click
        // listener.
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

        // Fixed size tells RecyclerView that adapter changes do not resize the list itself.
        recyclerView = (RecyclerView) Radio194171.this.findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(Radio194171.this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 is the unset marker from the field declaration.
        if (accentColor == -1) {
            accentColor = AppInfo.getDefaultColor(this);
        }

        boolean trackInfoPending;
        // Restores what onSaveInstanceState wrote. trackInfoPending is true when either dialog was
        // up, which keeps onCreate from reusing a day-old saved playlist.
        if (bundle != null) {
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            lastInvalidTrackUrl = bundle.getString("LastBad7Html");
            pendingTrackItem = bundle.getParcelable("GettingTrackInfo");
            trackInfoPending = (pendingTrackItem != null) || showingTrackInfo;
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        autoPlayPending = false;

        // With the manager idle, an expandable playlist is loaded through the manager, and any
        // other is built right here from resource arrays and shown at once. With the manager busy,
        // a fresh start only recomputes the expandable flag and shows the refresh animation while
        // an expansion runs.
        if (!Radio194171_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio194171_track_types,
                    R.array.Radio194171_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Reuse a saved playlist up to one day old unless track info is being shown
                loadPlaylist((!showingTrackInfo && !trackInfoPending) ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander playlistExpander =
                        new Playlist.PlaylistExpander(this);
                playlistExpander.path = "Radio194171/radio_playlist_696305_628627_194171";
                playlistExpander = playlistExpander.withResources(this,
                        R.array.Radio194171_track_files,
                        R.array.Radio194171_track_titles,
                        R.array.Radio194171_track_descriptions,
                        R.array.Radio194171_track_types);
                playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                // At this point neither playlist nor audioService is set, since the service binds
                // only in onStart, so resolveShuffleMode yields SEQUENTIAL.
                playlistExpander.order = resolveShuffleMode();
                playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
                playlistExpander.className = getClass().getName();
                playlist = playlistExpander.build();
                refreshPlaylistView();
            }
        } else {
            // After recreation the expandable flag already came from the bundle, so it is
            // recomputed only on a fresh start.
            if (bundle == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio194171_track_types,
                        R.array.Radio194171_track_files);
            }
            if (Radio194171_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.showBanner(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 tells applyThemeColors to take the icon color from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Builds dialog 2, the track info view, and dialog 3, an indeterminate progress dialog for a
     * running lookup. Other ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int i) {
        Dialog dialog;
        switch (i) {
            case 2: { // track info
                // Kept in a field because onPrepareDialog fills it and onSaveInstanceState reads
                // its scroll offset.
                trackInfoView =
                        LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(
                                new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialogInterface) {
                                        showingTrackInfo = false;
                                    }
                                })
                        .create();
                break;
            }
            case 3: { // getting track info
               ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the lookup with interruption and removes the dialog so the next
                // request builds a new one. With no task running, cancel does nothing here.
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
            }
            default: {
                dialog = super.onCreateDialog(i);
                break;
            }
        }
        return dialog;
    }

    /**
     * Share is pinned to the action bar when enabled and removed otherwise. Refresh stays only
     * when needRefreshAction is set, and a pending animation starts as soon as its item exists.
     * handled starts false, so the base class always decides the result.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean handled = false;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareActionEnabled) {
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

        // refreshMenuItem is refreshed here on each menu creation; startRefreshAnimation and
        // stopRefreshAnimation depend on it.
        if (needRefreshAction) {
            refreshMenuItem =
                    menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        if (!handled) {
            handled = super.onCreateOptionsMenu(inflater, menu, true);
        }
        return handled;
    }

    /**
     * Stops any lookup and drops the service reference; the binding itself was already released in
     * onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true); // true: interrupt the task
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }

    /**
     * Handles the toolbar actions. The shuffle items never set handled, so the base class also
     * sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.share: {
                handled = true;
                String title = "";
                // When the service has a current track, its now-playing text is used unless it
                // equals no_track, followed by the shareable uri. For example "Song" and uri U
                // give the listening_to text for "Song", a space, then U.
                if ((audioService != null) && audioService.hasCurrentTrack()) {
                    String text = audioService.getNowPlayingText();
                    if ((text != null) &&
                            (text.length() > 0) &&
                            !text.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, text);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && audioItem.hasShareableUri()) {
                        if (title.length() > 0) {
                            title += " ";
                        }
                        title += audioItem.uri;
                    }
                } else {
                    // Without a service track, the local current item is described instead; index
                    // -1 leaves the text empty.
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        title = describeTrack(playlist.getCurrentItem());
                    }
                }
                // Any empty text falls back to "listening to" the app name, so a share is always
                // sent.
                if (title.length() == 0) {
                    title = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                }
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(android.content.Intent.EXTRA_TEXT, title);
                startActivity(share);
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
                handled = true;
                break;
            }
            // The list position is saved before expansion replaces the playlist, so
            // refreshPlaylistView can scroll back to it.
            case R.id.refresh: {
                savePlaybackState();
                expandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio194171");
                Analytics.logScreenView("Radio", "Refresh", null);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            // Scrolls the current row to the top with no offset, or shows a toast when there is no
            // valid current index.
            case R.id.goto_current_track: {
                if ((playlist != null) && playlist.isValidIndex(playlist.getCurrentIndex())) {
                    layoutManager.scrollToPositionWithOffset(playlist.getCurrentIndex(), 0);
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            }
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Saves the list position and playback state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingConfig = false;
    }

    /**
     * Runs before every showing of a dialog. For dialog 2 it fills the view from the saved
     * strings; for dialog 3 it starts the lookup that later calls showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int i, Dialog dialog) {
        super.onPrepareDialog(i, dialog);
        // Each section has a heading, a divider line and a text view. All three show only when
        // that string is non-empty and are GONE otherwise.
        if (i == 2) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView trackInfoTitleView =
                            (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (trackInfoTitleView != null) {
                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                            trackInfoTitleView.setText(trackInfoTitle);
                        } else {
                            trackInfoTitleView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText =
                            (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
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
                    } else {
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
                    TextView albumText =
                            (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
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
                    } else {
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
                    TextView yearText =
                            (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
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
                    } else {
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
                    View shoutcastHeading =
                            trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine =
                            trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText =
                            (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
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
                    } else {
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
                    View descriptionHeading =
                            trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine =
                            trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText =
                            (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after layout, when the scroll view
                            // knows its content height.
                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
        } else if (i == 3) {
            // The item is captured in a final local, so the callbacks report the item this lookup
            // started with, whatever happens to pendingTrackItem later.
            final AudioItem audioItem = pendingTrackItem;
            if (audioItem != null) {
                // Live items whose uri is not the remembered invalid one get a remote status
                // lookup. Others open at once with the empty info.
                if (audioItem.type.isLive()) {
                    if (isNotLastInvalidUrl(audioItem.uri)) {
                        pendingTrackItem = audioItem;
                        RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(
                                new TrackInfoCallback() {
                                    @Override
                                    public void onCompletion(AudioItem readItem, ShoutcastInfo info) {
                                        // The shared empty instance (compared by identity) marks
                                        // the URL as invalid for later lookups.
                                        if ((info == null) || (info == ShoutcastInfo.empty())) {
                                            lastInvalidTrackUrl = audioItem.uri;
                                        }
                                        showTrackInfo(audioItem, info);
                                    }

                                    @Override
                                    public void onError(int error) {
                                        // A bad link or a page without status data marks the URL
                                        // as invalid; the dialog opens with the basic item fields.
                                        new Radio194171ShowTrackInfoCallback(Radio194171.this, audioItem).onError(audioItem.uri, error);
                                        showTrackInfo(audioItem, ShoutcastInfo.empty());
                                    }
                                });
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{audioItem.uri});
                    } else {
                        showTrackInfo(audioItem, ShoutcastInfo.empty());
                    }
                } else {
                    pendingTrackItem = audioItem;
                    // A remote file has no status page: the dialog shows the item's own fields,
                    // also when its link does not answer.
                    TrackInfoCallback listener = new TrackInfoCallback() {
                        @Override
                        public void onCompletion(AudioItem readItem, ShoutcastInfo info) {
                            showTrackInfo(audioItem, info);
                        }

                        @Override
                        public void onError(int error) {
                            showTrackInfo(audioItem, ShoutcastInfo.empty());
                        }
                    };
                    // Asset items are read through AssetInfoTask, other items through
                    // StreamTrackInfoTask.
                    if (audioItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(new Radio194171ShowTrackInfoListener(this, audioItem));
                        trackInfoTask = assetTask;
                        try {
                            String path = audioItem.uri;
                            String parentPath = (playlist != null) ? playlist.folder : null;
                            // For example folder "music" and uri "a.mp3" give "music/a.mp3"; a
                            // null or empty folder uses the uri alone.
                            String assetPath = ((parentPath != null) && !"".equals(parentPath))
                                    ? parentPath + "/" + path : path;
                            // openFd throws IOException when the asset cannot be opened as a file
                            // descriptor. The task then never runs, the lookup fields are cleared,
                            // and a fallback runnable is posted.
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException exception) {
                            exception.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Radio194171ShowTrackInfoFallback(this, audioItem));
                            }
                        }
                    } else {
                        StreamTrackInfoTask streamTask = new StreamTrackInfoTask(listener);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{audioItem.uri});
                    }
                }
            } else {
                // With no item to look up, the progress dialog is removed and a toast tells why;
                // it is posted so removal happens after the current show call has finished.
                if (uiHandler != null) {
                    uiHandler.post(new Radio194171TrackInfoUnavailableRunnable(this));
                }
                // Logged right away, while the posted runnable still waits to run.
                Analytics.logScreenView("Radio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 continue with setItemAsSound for the waiting track. An empty grantResults, as
     * when a request is interrupted, is treated as a denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // Cleared for every code, including ones passed on to the base class.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Only expandable playlists are refreshed on return. A status of EXPANDED expands again, SAVED
     * reloads the file with a one-day age limit, and any other status leaves the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus playlistStatus = Radio194171_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else {
                if (playlistStatus == PlaylistStatus.SAVED) {
                    loadPlaylist(86400000L);
                }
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

    /**
     * The keys match those read back in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle toSave) {
        super.onSaveInstanceState(toSave);

        boolean isGettingTrackInfo = pendingTrackItem != null;
        if (isGettingTrackInfo) {
            toSave.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        toSave.putString("LastBad7Html", lastInvalidTrackUrl);
        toSave.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is taken from the live view only while the dialog shows; otherwise the
        // key is not written and onCreate reads the default 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView =
                        trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    toSave.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        toSave.putString("TrackInfoTitle", trackInfoTitle);
        toSave.putString("TrackInfoAlbum", trackInfoAlbum);
        toSave.putString("TrackInfoArtist", trackInfoArtist);
        toSave.putString("TrackInfoYear", trackInfoYear);
        toSave.putString("TrackInfoShoutcast", trackInfoShoutcast);
        toSave.putString("TrackInfoDescription", trackInfoDescription);
        toSave.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        toSave.putBoolean("NeedRefreshAction", needRefreshAction);
        toSave.putBoolean("PlaylistIsExpandable", playlistExpandable);
        toSave.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service, creating it if needed, and registers the three receivers whose
     * broadcasts keep this screen current.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayMode(this);

        // Skipped while a bind is pending or already connected, so one connection is kept across
        // repeated starts.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent serviceIntent = new Intent("com.mivorio.dev628627.app696305.audio.action.START",
                    null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev628627.app696305.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter audioFilter =
                    new IntentFilter("com.mivorio.dev628627.app696305.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev628627.app696305.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev628627.app696305.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev628627.app696305.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev628627.app696305.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, audioFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter =
                    new IntentFilter("com.mivorio.dev628627.app696305.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev628627.app696305.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter playlistFilter =
                    new IntentFilter("com.mivorio.dev628627.app696305.Radio194171.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev628627.app696305.Radio194171.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev628627.app696305.Radio194171.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev628627.app696305.Radio194171.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev628627.app696305.Radio194171.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, playlistFilter);
            }
        }

        // audioService is not cleared in onStop, so after a restart this can refresh from the
        // earlier instance before the new connection arrives.
        updateProgressDisplay();
    }

    /**
     * Undoes onStart: unbinds, unregisters all three receivers, stops the blink with the time left
     * visible, and cancels the cache sync. An expandable playlist is saved only when the manager
     * is not already saving or expanding.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio194171_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // The bind flags are reset when a connection exists or a bind is still pending, and the
        // receivers registered in onStart are all removed here.
        if (serviceBound || serviceBindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if ((blinkTimer != null) && (timeCurrentView != null)) {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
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

        // Clearing the title view makes the next updateProgressDisplay set the title again, since
        // it writes the title only while this is null.
        trackTitleView = null;

        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * A toolbar color of -1 means none and leaves the controls' background unchanged. The title
     * color goes to applyThemeColors, where -1 again means take the theme's color.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int titleColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }

        applyThemeColors(titleColor);
    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Marks the index as current, takes the row's item from the adapter, and starts it through the
     * service. Nothing happens to playback without both an item and a service.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(trackIndex);
        }
        if ((audioItem != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.mivorio.dev628627.app696305.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Clearing the title view makes updateProgressDisplay write the new track's title.
            trackTitleView = null;
            // If the connection dropped, the same play Intent is used to bind again; otherwise the
            // display is refreshed at once.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateProgressDisplay();
            }
        }
    }
    public class SetRingtoneReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev628627.app696305.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev628627.app696305.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Maps the three RingtoneManager types to a display name for toasts. Any other value throws
     * IllegalArgumentException.
     */
    private String soundTypeName(int type) {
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
                throw
                        new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    private static String buildEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Asks the manager to expand the resource arrays into a full playlist and save it afterwards.
     * The shell playlist set as current carries only path, order, repeat mode and class name; the
     * arrays travel as resource ids in the extras. The answer is a PLAYLIST_EXPANDED or ERROR
     * broadcast, both of which stop the refresh animation.
     */
    private void expandPlaylist() {
        Intent collectIntent = new Intent("com.mivorio.dev628627.app696305.Radio194171.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio194171_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Radio194171/radio_playlist_696305_628627_194171";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.order = resolveShuffleMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.className = getClass().getName();

        // Set before startService, since the manager reads this static playlist when it handles
        // the Intent.
        Radio194171_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        collectIntent.putExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio194171_track_files);
        collectIntent.putExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio194171_track_titles);
        collectIntent.putExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio194171_track_descriptions);
        collectIntent.putExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio194171_track_types);
        String playlistPath = "Radio194171_playlist.json";
        collectIntent.putExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.FILENAME", playlistPath);
        collectIntent.putExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(collectIntent);
        // Without a menu item yet, this only records the request in startProgressWhenReady.
        startRefreshAnimation();
    }

    /**
     * The playlist goes to the manager through the static current playlist, not through the
     * Intent, so it must be set before the service starts.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev628627.app696305.Radio194171.PlaylistManager.action.SAVE",
                null,
                this,
                Radio194171_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.FILENAME", "Radio194171_playlist.json");
        Radio194171_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    // Hands a newly loaded playlist to the service, keeping its current track selected
    private void syncWithService(Playlist newPlaylist) {
        // Does nothing without a service or a new playlist. A service with no playlist simply
        // receives the new one.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.prepare();
                // When the service already holds our previous playlist, the index matching is
                // skipped. Otherwise a service playlist that is not the same list returns early,
                // leaving the service as it is.
                if (!current.isEqualTo((Object) playlist)) {
                    if (!current.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's current index is kept while its item matches the service's
                    // current item. Otherwise the new playlist is searched by item, then by uri.
                    // For example index -1 with current item X, and X at row 2 of the new list,
                    // selects row 2.
                    int index = current.getCurrentIndex();
                    if ((index == -1) ||
                            !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index not found in the new list leaves its current index untouched.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes over the service's playback state before it replaces the
                // service's playlist.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Builds the adapter once, passing this activity for its three listener roles; later calls
     * only swap in the current playlist. It then scrolls to the row stored by savePlaybackState
     * and handles a deferred auto play.
     */
    void refreshPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(
                        this,
                        this,
                        this,
                        playlist,
                        R.layout.audio_list_row_radio194171));
            } else {
                PlaylistAdapter playlistAdapter =
                        (PlaylistAdapter) recyclerView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(playlist);
                }
            }

            // Defaults to row 0 when nothing was stored.
            int listIndex = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                listIndex = prefs.getInt("listIndex", listIndex);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            if (autoPlayPending) {
                if ((playlist != null) && (audioService != null)) {
                    boolean fromSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    boolean alreadyStopped = audioService.isStopped();
                    boolean pausedOnOtherPlaylist = audioService.isPaused() && !fromSamePlaylist;
                    // Auto play starts track 0 only when the service is stopped, or paused on
                    // another playlist, so playback of this list is never restarted.
                    if (alreadyStopped || pausedOnOtherPlaylist) {
                        playTrackAt(0);
                    }
                    // Cleared only when both playlist and service exist; otherwise the request
                    // waits for the service connection.
                    autoPlayPending = false;
                }
            }
        }
    }

    /**
     * Order comes from the local playlist first, then from the service, and is SEQUENTIAL when
     * neither exists.
     */
    private Playlist.PlaylistOrder resolveShuffleMode() {
        Playlist.PlaylistOrder playlistOrder = null;
        if (playlistOrder == null) {
            if (playlist != null) {
                playlistOrder = playlist.order;
            } else if (audioService != null) {
                playlistOrder = audioService.getPlaylistOrder();
            } else {
                playlistOrder = Playlist.PlaylistOrder.SEQUENTIAL;
            }
        }
        return playlistOrder;
    }

    /**
     * Stores the first fully visible row, with -1 (none) stored as 0, plus the playback state and
     * current index when a playlist exists. commit writes synchronously, so the values are on disk
     * before the method returns.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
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
     * True whenever the service holds a playlist describing the same list, whether it is playing,
     * paused or stopped.
     */
    private boolean isPlayingThisPlaylist() {
        boolean result = false;
        if ((audioService != null) && (playlist != null)) {
            boolean serviceUsesSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
            result = serviceUsesSamePlaylist;
        }
        return result;
    }

    /**
     * Below API 23 there is no per-app settings grant, so this reports true.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * A missing TelephonyManager counts as having a radio; only PHONE_TYPE_NONE counts as none.
     */
    private boolean hasCellularRadio() {
        TelephonyManager telephonyManager =
                (TelephonyManager) Radio194171.this
                        .getSystemService(TELEPHONY_SERVICE);
        boolean result = (telephonyManager == null) || (telephonyManager.getPhoneType() !=
                TelephonyManager.PHONE_TYPE_NONE);
        return result;
    }

    /**
     * Shows a progress view in place of the refresh icon, or defers the request until the menu
     * item exists.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears any deferred request, so a later menu creation does not start the animation.
     */
    void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Works only while the service holds this playlist. It sets the title when the title view is
     * not yet known, shows the elapsed time, and while playing starts the progress loop one second
     * later.
     */
    void updateProgressDisplay() {
        if ((audioService != null) && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormat.format(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }
            // Called even when there is no current track, so the buttons always follow the service
            // state.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Looks the view up on first use; with no such view the text is dropped.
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
     * statusText is recorded even when the view cannot be found, so it is still saved with the
     * instance state.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView =
                    (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Exactly one of play and pause is visible: pause only while playing and while the service
     * holds this playlist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * themeMode -1 takes the icon color from the toolbar theme's foreground and keeps the previous
     * color when the theme attribute is missing; any other value is used directly. The color tints
     * the play, pause and stop icons and the title and time text.
     */
    private void applyThemeColors(int themeMode) {
        if (themeMode == -1) {
            int theme =
                    ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                this.iconColor = ThemeUtils.getForegroundColor(
                        ThemeUtils.getThemedContext(this, theme));
            }
        } else {
            this.iconColor = themeMode;
        }
        // The accent text color starts as the icon color and is replaced by the theme's accent
        // when a toolbar theme exists.
        this.accentTextColor = this.iconColor;

        int theme =
                ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            Context toolbarContext = ThemeUtils.getThemedContext(this, theme);
            this.accentTextColor = ThemeUtils.getAccentColor(toolbarContext, this.iconColor);
        }

        ImageView playImageView =
                (ImageView) findViewById(R.id.play);
        if (playImageView != null) {
            playImageView.setColorFilter(
                    this.iconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImageView =
                (ImageView) findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(
                    this.iconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleTextView =
                (TextView) findViewById(R.id.track_title);
        if (titleTextView != null) {
            titleTextView.setTextColor(
                    this.iconColor);
        }

        TextView timeTextView =
                (TextView) findViewById(R.id.time_current);
        if (timeTextView != null) {
            timeTextView.setTextColor(
                    this.iconColor);
        }

        ImageView stopImageView =
                (ImageView) findViewById(R.id.stop);
        if (stopImageView != null) {
            stopImageView.setColorFilter(
                    this.iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Shows a rationale, then on OK opens the system screen that lets this package write settings.
     * The answer returns to onActivityResult under request code 50, which continues to the storage
     * step.
     */
    private void requestWriteSettingsThenSet(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showPermissionRationale(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse(
                                        "package:com.mivorio.dev628627.app696305"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }
    /**
     * Applies the mode to the service and to the local playlist, and stores it under REPEAT_MODE.
     * A toast appears only for a non-empty message, so the options menu, which passes null,
     * changes the mode silently.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String string) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        // Shared with other audio screens through the common "AudioActivity" preferences name
        // rather than this activity's own preferences.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev628627.app696305.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((string != null) && (string.length() > 0)) {
            showToast(string);
        }
    }

    /**
     * Empty or null text shows nothing.
     */
    private void showToast(String string) {
        if ((string != null) && (string.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(string);
                toast.show();
            }
        }
    }

    /**
     * Sets the order on both the local playlist and the service's playlist, which may be the same
     * object, and stores it under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.PlaylistOrder playlistOrder, String string) {
        if (playlist != null) {
            playlist.order = playlistOrder;
        }
        Playlist playlist2 = null;
        if (audioService != null) {
            playlist2 = audioService.getPlaylist();
        }
        if (playlist2 != null) {
            playlist2.order = playlistOrder;
        }
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev628627.app696305.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playlistOrder.name());
                editor.commit();
            }
        }
        if ((string != null) && (string.length() > 0)) {
            showToast(string);
        }
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist and a valid item exist,
     * that the item is not a live stream, and that a ringtone has a cellular radio. Each failed
     * check shows its own toast; passing all hands item, folder and type to SetRingtoneService.
     */
    private void setItemAsSound(int index, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLive()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        soundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasCellularRadio() && (type == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Intent setRingtoneIntent = new Intent(Radio194171.this,
                                    SetRingtoneService.class);
                            setRingtoneIntent.putExtra("com.mivorio.dev628627.app696305.SetRingtoneService.AUDIO_ITEM", audioItem);
                            setRingtoneIntent.putExtra("com.mivorio.dev628627.app696305.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            setRingtoneIntent.putExtra("com.mivorio.dev628627.app696305.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(setRingtoneIntent);
                        }
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            soundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A null uri returns false, so such an item is treated as invalid and gets no remote lookup.
     */
    private boolean isNotLastInvalidUrl(String audioUrl) {
        boolean isNotLast = false;
        if (audioUrl != null) {
            isNotLast = !audioUrl.equals(lastInvalidTrackUrl);
        }
        return isNotLast;
    }

    /**
     * False when the cache service is unbound or the uri is null or empty; otherwise checks for
     * the file at the path the cache service reports.
     */
    private boolean cacheFileExists(String uri) {
        return (audioCacheService != null) && (uri != null) && (uri.length() > 0)
                && new File(audioCacheService.getItemPath(uri)).exists();
    }

    public class AudioCacheServiceReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Ignores every broadcast unless the service holds this playlist, so playback of another list
     * never changes this screen.
     */
    public class AudioServiceReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                AudioService.PlaybackState state;
                RecyclerView.Adapter adapter;
                if ("com.mivorio.dev628627.app696305.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.mivorio.dev628627.app696305.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev628627.app696305.extra.PLAYER_TYPE", 0);
                    // valueOf needs the STATE extra to name a PlaybackState constant exactly.
                    state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {
                        // Stopped resets the seek bar and time, shows the play button, ends the
                        // blink with the time visible, and blanks the title unless it already
                        // reads no_track.
                        case Stopped: {
                            if (seekBar == null) {
                                seekBar =
                                        (SeekBar) Radio194171.this.findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if ((blinkTimer != null) &&
                                    (timeCurrentView != null)) {
                                blinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            if ((statusText != null) &&
                                    !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        }
                        // Preparing shows the pause button before playback begins and resets the
                        // time to 0:00.
                        case Preparing: {
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if ((blinkTimer != null) &&
                                    (timeCurrentView != null)) {
                                blinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            break;
                        }
                        // Playing restarts the position loop through updateProgressDisplay and
                        // ends any blink.
                        case Playing: {
                            updateProgressDisplay();
                            updatePlayPauseButtons(true);
                            if ((blinkTimer != null) &&
                                    (timeCurrentView != null)) {
                                blinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            break;
                        }
                        // Paused starts the blink, which toggles the time view.
                        case Paused: {
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;
                        }
                    }
                    // Rows are redrawn after every state change so each row's playing mark follows
                    // the service.
                    adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev628627.app696305.broadcast.POSITION_CHANGED".equals(action)) {
                    // A missing SEEK_POSITION extra shows 0:00.
                    int position = 0;
                    if (seekBar != null) {
                        position = intent.getIntExtra("com.mivorio.dev628627.app696305.extra.SEEK_POSITION", position);
                        seekBar.setProgress(position);

                        setTimeText(TimeFormat.format(position));
                    } else {
                        position = intent.getIntExtra("com.mivorio.dev628627.app696305.extra.SEEK_POSITION", position);
                        setTimeText(TimeFormat.format(position));
                    }
                } else if ("com.mivorio.dev628627.app696305.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // An empty text shows no_track. While the service is stopped, any other text
                    // clears a title that is not no_track.
                    String title = intent.getStringExtra("com.mivorio.dev628627.app696305.extra.NOW_PLAYING_TEXT");
                    if ((title == null) || (title.length() == 0)) {
                        title = getString(R.string.no_track);
                    } else {
                        if ((audioService != null) &&
                                (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)) {
                            if ((statusText != null) &&
                                    !statusText.equals(getString(R.string.no_track))) {
                                title = "";
                            }
                        }
                    }
                    setTrackTitle(title);
                } else if ("com.mivorio.dev628627.app696305.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev628627.app696305.broadcast.ERROR".equals(action)) {
                    // Errors replace the title line; a null message leaves the title as it is.
                    String errorMessage = intent.getStringExtra("com.mivorio.dev628627.app696305.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
            return;
        }
    }

    /**
     * Applies the playlist manager's results: loaded and expanded playlists replace the current
     * one, a failed load starts an expansion, and an expansion error stops the refresh animation.
     */
    public class PlaylistManagerReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev628627.app696305.Radio194171.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced, so it compares the service's playlist
                // with the old local one; a service without a playlist counts as playing this
                // list.
                boolean isPlayingThisList = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // The order is read before the swap, so the new playlist keeps the order of the
                // previous one or the service's, while repeat is reset to OFF.
                Playlist.PlaylistOrder playlistOrder = resolveShuffleMode();
                Playlist incoming = Radio194171_PlaylistManager.getCurrentPlaylist();
                if (incoming != null) {
                    playlist = incoming;
                    playlist.repeatMode = repeatMode;
                    playlist.order = playlistOrder;
                    // Synced with the service before the view refresh, so the adapter shows the
                    // current track the service is on.
                    syncWithService(playlist);
                    refreshPlaylistView();
                    // The loaded playlist is written back through the manager; the expanded branch
                    // below does not do this.
                    savePlaylist();
                    if (isPlayingThisList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateProgressDisplay();
                    // A service paused on this playlist restarts the blink, just as the service
                    // connection does.
                    if ((audioService != null) &&
                            isPlayingThisPlaylist() &&
                            (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev628627.app696305.Radio194171.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to a full expansion from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev628627.app696305.Radio194171.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlayingThisList = (audioService != null) && ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaylistOrder playlistOrder = resolveShuffleMode();
                Playlist incoming = Radio194171_PlaylistManager.getCurrentPlaylist();
                if (incoming != null) {
                    playlist = incoming;
                    playlist.repeatMode = repeatMode;
                    playlist.order = playlistOrder;
                    syncWithService(playlist);
                    refreshPlaylistView();
                    if (isPlayingThisList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Stopped even when the manager returned no playlist, so the animation never stays
                // on after an expansion ends.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev628627.app696305.Radio194171.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else {
                if ("com.mivorio.dev628627.app696305.Radio194171.PlaylistManager.broadcast.ERROR".equals(action)) {
                    String statusName = intent.getStringExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.STATUS");
                    if (statusName != null) {
                        // valueOf needs the STATUS extra to name a PlaylistStatus constant
                        // exactly; only ERROR_EXPANDING leads to an action here.
                        PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                        switch (status) {
                            case ERROR_EXPANDING:
                                stopRefreshAnimation();
                                break;
                        }
                    }
                }
            }
            return;
        }
    }

    // Brings the cache state of each playlist item in line with the files and the player
    final class CacheSyncTask extends AsyncTask {

        /**
         * The activity whose playlist and services the task reads, on a background thread.
         */
        Radio194171 activity;

        /**
         * Needs both a playlist and a cache service; otherwise it changes nothing and returns
         * false. Cancellation is checked before each item, so a cancelled run stops partway and
         * keeps the changes already made.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean invalidate = false;
            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                boolean cacheAvailable = CacheSettings.isCachingEnabled();
                boolean restore = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    AudioItem current = null;
                    // The current item is the service's only when the service holds this playlist;
                    // otherwise the shared empty item stands in for it.
                    boolean playingThis = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    if (playingThis) {
                        current = activity.audioService.getCurrentItem();
                    } else {
                        current = AudioItem.empty();
                    }
                    int numTracks = activity.playlist.size();
                    for (int i = 0; i < numTracks; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isCurrent = track.isSameTrack(current);

                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // An entry marked complete loses that mark when caching is off or
                                // its file is gone.
                                if (cacheItem.complete) {
                                    if (!cacheAvailable || !activity.cacheFileExists(uri)) {
                                        activity.audioCacheService.setItemComplete(uri, false);
                                        invalidate = true;
                                    }
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // With auto download on, entries left QUEUED are downloaded again,
                                // except live streams and items that cannot be downloaded.
                                if (restore && (status == CacheItem.CacheState.QUEUED)) {
                                    boolean liveStream = track.type.isLive();
                                    if (track.isDownloadable() && !liveStream) {
                                        activity.audioCacheService.download(track.uri, false, false);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING) ||
                                        (status == CacheItem.CacheState.STREAMING)) {
                                    // Entries still marked PLAYING or STREAMING become STOPPED
                                    // unless they are the current track of a service playing this
                                    // list.
                                    if (!playingThis || !isCurrent) {
                                        activity.audioCacheService.setItemStatus(uri,
                                                CacheItem.CacheState.STOPPED);
                                        invalidate = true;
                                    }
                                }
                            }
                            // The current track's entry is set from the service: STREAMING or
                            // PLAYING while playing, PAUSED when paused, and unchanged when
                            // stopped.
                            if (playingThis && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(uri,
                                                CacheItem.CacheState.STREAMING);
                                        invalidate = true;
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri,
                                                CacheItem.CacheState.PLAYING);
                                        invalidate = true;
                                    }
                                } else {
                                    if (activity.audioService.isPaused()) {
                                        activity.audioCacheService.setItemStatus(uri,
                                                CacheItem.CacheState.PAUSED);
                                        invalidate = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service only the completeness check runs.
                    int numTracks = activity.playlist.size();
                    for (int i = 0; i < numTracks; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.
                                        getCacheItem(uri);
                                if (cacheItem.complete) {
                                    if (!cacheAvailable || !activity.cacheFileExists(uri)) {
                                        activity.audioCacheService.setItemComplete(uri, false);
                                        invalidate = true;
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
            return new Boolean(invalidate);
        }

        @Override
        protected final void onCancelled() {

        }

        /**
         * The rows are redrawn only when some entry changed and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {

            boolean isInvalidated = ((Boolean)result).booleanValue();
            if (!isCancelled() &&
                    isInvalidated &&
                    (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
