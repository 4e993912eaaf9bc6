/*
 * Runs a screen that lists radio tracks in a RecyclerView through PlaylistAdapter and drives
 * playback by sending action intents to a bound AudioService. Clicks, context-menu picks and
 * options-menu picks become either playTrack calls or service intents, and playback state comes
 * back as broadcasts that AudioServiceReceiver turns into title, time, seek-bar and play/pause
 * updates. The playlist object is shared with the service and with Radio194174_PlaylistManager, a
 * started service that loads, expands and saves it and answers through PlaylistManagerReceiver.
 * onStart binds the audio service and registers the receivers, and onStop unbinds and unregisters
 * them. Ringtone, notification and alarm requests are parked in pendingRequestCode and
 * pendingRequestType until a confirm dialog, the write-settings screen or a permission result
 * resumes them.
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

public class Radio194174 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean defaultEnabled = true;

    /**
     * Static, so one helper serves every instance of this activity; isParentReachable asks it
     * about the "material" key.
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

    /**
     * Filled in onServiceConnected from the binder's serviceReference and set to null in
     * onDestroy, so most uses check it for null first.
     */
    private AudioService audioService;
    /**
     * serviceBound turns true only once onServiceConnected runs, while serviceBindRequested
     * records that bindService has already been called; onStart checks both so it never binds
     * twice, and onStop unbinds when either is set and then clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * A non-null receiver means it is registered: onStart registers each one only while its field
     * is null, and onStop unregisters it and sets the field back to null, so a receiver is
     * registered at most once per start.
     */
    private AudioServiceReceiver audioServiceReceiver = null;
    private SetRingtoneReceiver setRingtoneReceiver = null;
    private PlaylistManagerReceiver playlistManagerReceiver = null;
    /**
     * onCreate sets this to false; whichever of onServiceConnected or setupPlaylistAdapter first
     * finds both a playlist and the service clears it, after possibly starting track 0.
     */
    private boolean pendingAutoPlay;

    /**
     * The inflated body of dialog 2; onPrepareDialog fills it and onSaveInstanceState reads its
     * scroll offset.
     */
    private View trackInfoView = null;
    /**
     * Content for the track-info dialog; showTrackInfo fills these fields, onPrepareDialog reads
     * them, and onSaveInstanceState and onCreate carry them through a recreation so a dialog that
     * was open reopens with the same text and scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    boolean showingTrackInfo;

    /**
     * The fetch that is running for dialog 3; onDestroy and cancelling the progress dialog both
     * cancel it, and showTrackInfo clears it when the result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The item whose info is being fetched; it is saved under "GettingTrackInfo" so onCreate can
     * see that a fetch was under way when the activity was recreated.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Compared in isNewBadTrackInfoHtml and saved under "LastBad7Html"; volatile makes a write
     * from any thread visible to the next read.
     */
    volatile String lastBadTrackInfoHtml;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Set by showRefreshAction when the refresh menu item does not exist yet, so
     * onCreateOptionsMenu can put up the spinner once the menu is built.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; onCreate sets it for playlists
     * that are expanded by the playlist manager.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;

    /**
     * True when the track list is expanded and saved by Radio194174_PlaylistManager rather than
     * built inline from resources; onStop and onRestart only talk to the manager when this is set.
     */
    private boolean playlistExpandable;
    private Playlist playlist;

    /**
     * The last text passed to setTrackTitle; it is saved across recreation and compared with the
     * no_track string by AudioServiceReceiver.
     */
    private String statusText;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    /**
     * Toggled on each progressBlinker tick to alternate the time text between visible and
     * invisible.
     */
    private boolean blinkOn = false;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Set by onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * applyToolbarTheme replaces both colours, so these starting values only matter until it first
     * runs at the end of onCreate.
     */
    private int toolbarThemeColor = -536870913;
    private int accentColor = -536870913;
    private int toolbarSwatchColor;
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareActionVisible = true;
    /**
     * Group id of the pending request, 1 for ringtone, 2 for notification sound, 3 for alarm; -1
     * means nothing is pending.
     */
    private int pendingRequestCode = -1;
    /**
     * Holds the playlist index of the item the pending request is for (the context-menu item id);
     * -1 means nothing is pending.
     */
    private int pendingRequestType = -1;
    /**
     * -1 means not resolved yet; onCreate fills it from AppInfo.getDefaultColor and it is passed
     * to AppInfo.getAppName for the share fallback text.
     */
    int defaultColor = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int lastDisplayRotation = -1;

    /**
     * Set when audioCacheServiceConnection connects; context-menu actions call it directly when
     * present and otherwise send an intent to AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    /**
     * A running CacheStateUpdateTask; onStop cancels it.
     */
    private CacheStateUpdateTask cacheStateTask;
    private PendingTask pendingCacheEntry;

    /**
     * Builds the share text for one item as title plus a parenthesised list of album, artist and
     * year, keeping only the non-empty parts in that order, then a space and the URI when the item
     * has a shareable one. For example title "Song", no album, artist "Band", year "1999" gives
     * "Song (Band, 1999)". Without a title the bare URI is used, and with neither the result is
     * the empty string rather than the wrapped text, so callers can supply their own fallback.
     */
    private String getNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                String title = item.title;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                String titleAlbumYear = title;
                // The parentheses are added only when at least one of album, artist or year is
                // present, so a bare title stays unadorned.
                if (hasAlbum || hasArtist || hasYear) {
                    titleAlbumYear += " (";
                    if (hasAlbum) {
                        titleAlbumYear += album;
                        if (hasArtist) {
                            titleAlbumYear += ", " + artist;
                        }
                        if (hasYear) {
                            titleAlbumYear += ", " + year;
                        }
                    } else if (hasArtist) {
                        titleAlbumYear += artist;
                        if (hasYear) {
                            titleAlbumYear += ", " + year;
                        }
                    } else if (hasYear) {
                        titleAlbumYear += year;
                    }
                    titleAlbumYear += ")";
                }
                if (item.hasShareableUri()) {
                    if (titleAlbumYear.length() > 0) {
                        titleAlbumYear += " ";
                    }
                    titleAlbumYear += item.uri;
                }
                text = titleAlbumYear;
            } else if (item.uri != null && item.uri.length() > 0) {
                text = item.uri;
            }
        }
        // Only non-empty text is wrapped in the listening_to format string; the share branch in
        // onContextItemSelected tests for the empty result and substitutes the app name.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Stores the request pair before anything else so the dialog callbacks and
     * onRequestPermissionsResult can read it later. If storage write permission is already granted
     * the request is carried out at once and the pair is cleared; otherwise the system permission
     * prompt is shown, preceded by a confirm dialog when the platform says a rationale should be
     * shown.
     */
    private void requestStoragePermission(int pendingRequestCode, int pendingRequestType) {
        this.pendingRequestCode = pendingRequestCode;
        this.pendingRequestType = pendingRequestType;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code passed to the system prompt is the group id,
                                // which is what onRequestPermissionsResult switches on to pick the
                                // ringtone type.
                                ActivityCompat.requestPermissions(Radio194174.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, Radio194174.this.pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining the rationale dialog drops the pending request so a
                                // later result cannot replay it.
                                Radio194174.this.pendingRequestCode = -1;
                                Radio194174.this.pendingRequestType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Radio194174.this.pendingRequestCode = -1;
                        Radio194174.this.pendingRequestType = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
            }
        } else {
            // Maps group ids 1, 2 and 3 to the three RingtoneManager types; any other code does
            // nothing but still clears the pair below.
            switch (pendingRequestCode) {
                case 1:
                    setRingtoneOrSound(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneOrSound(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneOrSound(pendingRequestType, RingtoneManager.TYPE_ALARM);
                    break;
            }
            this.pendingRequestCode = -1;
            this.pendingRequestType = -1;
        }
    }

    /**
     * Asks the playlist manager to load the playlist saved in "Radio194174_playlist.json", passing
     * the maximum acceptable age in milliseconds. The answer arrives in PlaylistManagerReceiver as
     * PLAYLIST_LOADED, which installs the list, or PLAYLIST_NOT_LOADED, which falls back to
     * refreshPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.mivorio.dev628627.app696305.Radio194174.PlaylistManager.action.LOAD", null,
                Radio194174.this, Radio194174_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.FILENAME", "Radio194174_playlist.json");
        loadIntent.putExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Exactly one of play and pause ends up visible; pause shows only when the caller asks for it
     * and the service is playing this activity's playlist, so another screen's playback never
     * flips these buttons. The buttons are looked up on first use and cached.
     */
    private void updatePlayPauseButtons(boolean showPause) {
        if (showPause && isPlayingCurrentPlaylist()) {
            showPause = true;
        } else {
            showPause = false;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * True only for a non-null value that differs from the last recorded one; null always gives
     * false.
     */
    private boolean isNewBadTrackInfoHtml(String html) {
        return html != null && !html.equals(lastBadTrackInfoHtml);
    }

    /**
     * Clears the fetch bookkeeping at once, then does the UI work in a runnable posted to handler,
     * whose looper is the thread that built the activity. The runnable closes the progress dialog
     * 3, composes the title and stream summary, blanks artist, album and year, and opens dialog 2,
     * whose views onPrepareDialog fills from these fields.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo lresult) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String nl = System.getProperty("line.separator");
                    // A null result or one equal by reference to ShoutcastInfo.empty() leaves the
                    // stream section empty, which onPrepareDialog then hides.
                    if (lresult == null || lresult == ShoutcastInfo.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        // A stream song title is appended after a blank line, so item "Radio One"
                        // with song "Tune" shows "Radio One", an empty line, then "Tune".
                        if (lresult.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + nl + nl + lresult.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Five lines joined by the platform line separator: online or offline
                        // status, current and unique listeners, peak listeners, maximum listeners
                        // and bitrate.
                        trackInfoShoutcast =
                                (lresult.online != 0 ? getString(R.string.metadata_status_online)
                                        : getString(R.string.metadata_status_offline)) + nl
                                + getString(R.string.metadata_current_listeners, lresult.currentListeners, lresult.uniqueListeners) + nl
                                + getString(R.string.metadata_peak_listeners, lresult.peakListeners) + nl
                                + getString(R.string.metadata_max_listeners, lresult.maxListeners) + nl + getString(R.string.metadata_bitrate, lresult.bitrate);
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // New content starts at the top; onPrepareDialog scrolls the description back
                    // to this offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // The analytics label depends on whether item.uri differs from
                    // lastBadTrackInfoHtml.
                    if (isNewBadTrackInfoHtml(item.uri)) {
                        Analytics.logScreenView("Radio", "Show Track Info", "Valid 7.html");
                    } else {
                        Analytics.logScreenView("Radio", "Show Track Info", "Invalid 7.html");
                    }
                }
            });
        }
    }

    /**
     * Records the text in statusText before touching the view so it is saved even when the view is
     * missing. onStop and playTrack null trackTitleView, which forces a fresh lookup here and lets
     * updatePlaybackUi tell that the title needs setting again.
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

    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Applies the order to the activity's playlist and to the service's playlist, then stores its
     * name under PLAYLIST_MODE in the shared "AudioActivity" preferences with a synchronous
     * commit. The toast appears only for a non-empty message, so the options-menu items, which
     * pass null, change the mode silently.
     */
    private void setPlaylistMode(Playlist.PlaylistOrder m, String msg) {
        if (playlist != null) {
            playlist.order = m;
        }
        if ((audioService != null ? audioService.getPlaylist() : null) != null) {
            audioService.getPlaylist().order = m;
        }
        SharedPreferences sp = getSharedPreferences("com.mivorio.dev628627.app696305.AudioActivity", MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", m.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Same pattern as setPlaylistMode for the repeat mode: service, local playlist, then the
     * REPEAT_MODE preference, with a toast only for a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode m, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(m);
        }
        if (playlist != null) {
            playlist.repeatMode = m;
        }
        SharedPreferences sp = getSharedPreferences("com.mivorio.dev628627.app696305.AudioActivity", MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", m.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Gives the user-visible name for a RingtoneManager type; any value other than the three
     * handled types throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    /**
     * Checks in order that external storage is mounted, that a playlist exists, that the index is
     * valid, that the item is not a live stream, and for ringtones that the device has telephony;
     * each failed check shows a long toast and stops. When all pass, SetRingtoneService gets the
     * item, the playlist folder and the type, and replies with RINGTONE_SET or ERROR broadcasts
     * that SetRingtoneReceiver listens for.
     */
    private void setRingtoneOrSound(int index, int type) {
        String sdState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(sdState)) {
            if (playlist != null) {
                // playlist.isValidIndex guards getItem, so an index of -1 or past the end gives
                // null and the "could not get selected item" toast.
                AudioItem item = playlist != null && playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    if (item.type.isLive()) {
                        Toast.makeText(Radio194174.this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(Radio194174.this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(Radio194174.this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev628627.app696305.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev628627.app696305.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev628627.app696305.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(Radio194174.this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Radio194174.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Radio194174.this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Lowercases "Radio" and appends "_event", giving "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * The menu item id carries the playlist index and the group id picks the action, matching the
     * ids onCreateItemContextMenu uses. An id of -1 is left unhandled; the default case also
     * resets handled so unknown groups fall through to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        int index = item.getItemId();
        if (index != -1) {
            handled = true;
            switch (item.getGroupId()) {
                case 1: // ringtone
                    if (ringtoneEnabled) {
                        // Write-settings access is checked before storage permission; without it
                        // the user is sent to the system settings screen and onActivityResult
                        // resumes with the storage step when they return.
                        if (canWriteSettings()) {
                            requestStoragePermission(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;
                case 2: // notification sound
                    if (notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;
                case 3: // alarm sound
                    if (alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;
                case 4: // share
                    // Shares one item's text through an ACTION_SEND chooser; empty text falls back
                    // to the listening_to string with the app name.
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem selectedItem = playlist != null ? playlist.getItem(index) : null;
                            if (selectedItem != null) {
                                String text = getNowPlayingText(selectedItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AppInfo.getAppName(this, defaultColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(Radio194174.this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Radio194174.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 6: // track info
                    if (playlist != null) {
                        // Only records the item and opens the progress dialog 3; onPrepareDialog
                        // for that id is what starts the fetch.
                        AudioItem item2 = playlist.getItem(index);
                        if (item2 != null) {
                            item2.type.isLive();
                            pendingTrackInfoItem = item2;
                            showDialog(3);
                        }
                    }
                    break;
                case 14:
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio194174");
                    break;
                case 15:
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio194174");
                    break;
                // Pause and stop act only when the service is playing this playlist and the chosen
                // index is its current track, so acting on another row has no effect.
                case 16: { // pause
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                case 17: { // stop
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                // For the current track the service position is reset as well as the cached
                // progress; for any other track only the cached progress goes back to 0. Either
                // way the list is redrawn so the row shows the change.
                case 18: { // reset cached item
                    boolean needNotify = false;
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetPosition();
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(index), 0);
                            }
                            needNotify = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(index), 0);
                            needNotify = true;
                        }
                    }
                    if (needNotify) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                }
                // Only downloadable, non-live items are fetched; the bound cache service is called
                // directly with autoplay true, otherwise a DOWNLOAD intent carries the URI and the
                // AUTOPLAY flag to AudioCacheService.
                case 11: { // fetch and play
                    AudioItem item2 = playlist != null ? playlist.getItem(index) : null;
                    if (item2 != null && item2.isDownloadable() && !item2.type.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(item2.uri, false, true);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev628627.app696305.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev628627.app696305.extra.FROM_URI", item2.uri);
                            intent.putExtra("com.mivorio.dev628627.app696305.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Radio", "Play", "Radio194174");
                    }
                    break;
                }
                // Same as fetch-and-play except autoplay is false.
                case 12: { // fetch
                    AudioItem item2 = playlist != null ? playlist.getItem(index) : null;
                    if (item2 != null && item2.isDownloadable() && !item2.type.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(item2.uri, false, false);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev628627.app696305.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev628627.app696305.extra.FROM_URI", item2.uri);
                            intent.putExtra("com.mivorio.dev628627.app696305.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                    break;
                }
                // Needs the bound cache service; there is no intent fallback for cancelling.
                case 13: { // cancel download
                    if (playlist != null && audioCacheService != null) {
                        AudioItem item2 = playlist.getItem(index);
                        if (item2 != null) {
                            audioCacheService.cancelDownload(item2.uri);
                        }
                    }
                    break;
                }
                // Deletes the cached copy through the bound cache service, or through a DELETE
                // intent when it is not bound.
                case 19: { // remove cached item
                    AudioItem item2 = playlist != null ? playlist.getItem(index) : null;
                    if (item2 != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(item2.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev628627.app696305.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev628627.app696305.extra.FROM_URI", item2.uri);
                            startService(intent);
                        }
                    }
                    break;
                }
                default:
                    handled = false;
                    break;
            }
        }
        // Unhandled picks go to super so other menus keep working.
        return handled || super.onContextItemSelected(item);
    }

    /**
     * Dispatches the playback controls by view id. Play hands this playlist to the service and
     * starts its current index (0 when there is no playlist). Previous and next go to the service
     * while it plays this playlist; otherwise they move the local playlist's cursor and redraw the
     * list. Shuffle toggles between SEQUENTIAL and SHUFFLE and repeat cycles OFF, ONE_TRACK,
     * ALL_TRACKS.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, Radio194174.this,
                            audioService.getClass());
                    intent.putExtra("com.mivorio.dev628627.app696305.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev628627.app696305.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio194174");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, Radio194174.this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Radio194174.this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, Radio194174.this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Radio194174.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, Radio194174.this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Radio194174.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getPlaylistMode() == Playlist.PlaylistOrder.SEQUENTIAL) {
                    setPlaylistMode(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // With no playlist the mode counts as OFF, so the first tap selects ONE_TRACK.
                Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {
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
     * On connect it refreshes the UI, restarts the blinking time if the service is paused on this
     * playlist, and reconciles playlists: when the service already holds a non-empty playlist that
     * isSameAs the local one, the activity adopts the service's instance so both share one cursor;
     * otherwise the service receives the local playlist. A pending autoplay then starts track 0.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updatePlaybackUi();
            if (audioService != null && isPlayingCurrentPlaylist()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (progressBlinker != null) {
                        progressBlinker.start();
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist aplaylist = audioService.getPlaylist();
                if (aplaylist != null && aplaylist.size() != 0) {
                    if (playlist.isSameAs(aplaylist)) {
                        // The adapter is pointed at the same instance so the rows reflect the
                        // service's current index and state.
                        playlist = aplaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(aplaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Once connected, the cache service is switched to "Radio194174_cache.dat" so cache
            // lookups from this screen use that file.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.switchCache("Radio194174_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            // A pending cache entry is dropped when the connection goes away.
            pendingCacheEntry = null;
        }
    };

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Created during construction, so posted runnables run on the thread that built the activity.
     */
    private final Handler handler = new Handler();

    /**
     * Shows the service's position in the seek bar (when present) and the time text, and while the
     * service is playing posts itself again after 1000 ms, so the loop stops by itself once
     * playback stops. A position of -1 means none is available and shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setTimeText(TimeFormat.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        setTimeText(TimeFormat.format(seekPosition));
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
     * Each tick flips the time text between visible and invisible; it runs while playback is
     * paused, and every caller that stops it sets the text visible again so it never stays hidden.
     */
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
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

    @Override
    public String[] getParentClassNamesArray() {
        // Names of the parent activity classes come from the activity_000_classes array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    /**
     * Inflates the radio controls into the stub, wires the buttons, sets up the list, restores
     * saved state, then chooses where the playlist comes from. If the playlist manager is idle, an
     * expandable playlist is loaded from its saved file and arrives later by broadcast, while a
     * non-expandable one is built inline from the track arrays and shown at once. If the manager
     * is busy, the activity waits for its broadcast and shows the spinner while it expands.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Radio194174_activity_title);

        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // NO_ID keeps the ids declared in the inflated layout, so findViewById can still reach
            // play, pause, stop and the time views.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(Radio194174.this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultColor == -1) {
            defaultColor = AppInfo.getDefaultColor(Radio194174.this);
        }

        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadTrackInfoHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch counts as in progress when a pending item was saved or the info dialog was
            // open.
            gettingTrackInfo = pendingTrackInfoItem != null ? true : showingTrackInfo;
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
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        pendingAutoPlay = false;

        // The manager's state is checked first so a load or expansion already running is not
        // started a second time.
        if (!Radio194174_PlaylistManager.isLoadingOrExpanding(Radio194174.this)) {
            playlistExpandable = Playlist.isExpandable(Radio194174.this, R.array.Radio194174_track_types,
                    R.array.Radio194174_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 0 is passed when track info was showing or being fetched, otherwise 24 * 60 * 60
                // * 1000 = 86,400,000 ms.
                loadPlaylist(showingTrackInfo || gettingTrackInfo ? 0 : 24 * 60 * 60 * 1000L); // 24 hours
            } else {
                Context context = Radio194174.this;
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Radio194174.this);
                expander
                        .path = "Radio194174/radio_playlist_696305_628627_194174";
                // The four resource arrays give file, title, description and type for each track,
                // aligned by position.
                Playlist.PlaylistExpander tracks = expander.withResources(context, R.array.Radio194174_track_files,
                        R.array.Radio194174_track_titles, R.array.Radio194174_track_descriptions,
                        R.array.Radio194174_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.order = getPlaylistMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.className = getClass().getName();
                playlist = tracks.build();
                setupPlaylistAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(Radio194174.this, R.array.Radio194174_track_types,
                        R.array.Radio194174_track_files);
                // Only a fresh start recomputes this; after recreation the values restored from
                // the bundle are kept.
                needRefreshAction = playlistExpandable;
            }
            if (Radio194174_PlaylistManager.isExpanding(Radio194174.this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper
                .showBanner(this, (LinearLayout) Radio194174.this.findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastDisplayRotation = display.getRotation();
        }

        // -1 tells applyToolbarTheme to derive the colour from the toolbar theme attribute.
        applyToolbarTheme(-1);
    }

    /**
     * Request code 50 is the one requestWriteSettingsPermission uses for the system write-settings
     * screen. On return, if the permission is now held and a request is pending, it moves on to
     * the storage-permission step; otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestType != -1) {
                    requestStoragePermission(pendingRequestCode, pendingRequestType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Negative indices are ignored; any other index plays that row.
     */
    @Override
    public final void onItemClick(final int index) {
        if (index >= 0) {
            playTrack(index);
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Play", "Radio194174");
        }
    }

    /**
     * Creates the adapter on first use and otherwise just swaps in the current playlist, then
     * scrolls to the "listIndex" that savePlaybackState stored. A pending autoplay starts track 0
     * only when the service is stopped, or paused on a different playlist, so it never interrupts
     * playback of this one.
     */
    void setupPlaylistAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(Radio194174.this, Radio194174.this,
                        Radio194174.this, playlist, R.layout.audio_list_row_radio194174));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if (pendingAutoPlay && playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
                pendingAutoPlay = false;
            }
        }
    }

    /**
     * The share item is shown as an action with its icon when shareActionVisible is set and
     * removed otherwise. The refresh item is kept only when needRefreshAction is set, and if a
     * refresh began before the menu existed (startProgressWhenReady) its spinner is applied now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareActionVisible) {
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

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Share text comes from the service's now-playing text when it has a current track, skipping
     * the no_track placeholder, plus the item's shareable URI after a space; without a service
     * track it comes from the playlist's current item; an empty result falls back to the app name.
     * Refresh saves the scroll and playback state before asking the manager to expand again.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();
        if (id == R.id.share) {
            String subject = "";
            if (audioService != null && audioService.hasCurrentTrack()) {
                String nowPlaying = audioService.getNowPlayingText();
                if (nowPlaying != null && nowPlaying.length() > 0
                        && !nowPlaying.equals(getString(R.string.no_track))) {
                    subject = getString(R.string.listening_to, nowPlaying);
                }
                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.hasShareableUri()) {
                    if (subject.length() > 0) {
                        subject += " ";
                    }
                    subject += audioItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                subject = getNowPlayingText(playlist.getCurrentItem());
            }

            if (subject.length() == 0) {
                subject = getString(R.string.listening_to, AppInfo.getAppName(this, defaultColor));
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, subject);
            startActivity(intent);
            handled = true;
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, Radio194174.this,
                        audioService.getClass());
                startService(intent);
            }
            handled = true;
        } else if (id == R.id.refresh) {
            savePlaybackState();
            refreshPlaylist();
            handled = true;
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Refresh", "Radio194174");
            Analytics.logScreenView("Radio", "Refresh", null);
        } else if (id == R.id.shuffle_mode_on) {
            setPlaylistMode(Playlist.PlaylistOrder.SHUFFLE, null);
        } else if (id == R.id.shuffle_mode_off) {
            setPlaylistMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
        } else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                handled = true;
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                handled = true;
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                handled = true;
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            }
        } else if (id == R.id.goto_current_track) {
            handled = true;
            // The current index must be valid; it is scrolled to the top of the list with a zero
            // offset.
            if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex())) {
                layoutManager.scrollToPositionWithOffset(playlist.getCurrentIndex(), 0);
            } else {
                Toast.makeText(Radio194174.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Stores the first completely visible row, or 0 when none is fully visible, together with the
     * playlist's playback state name and current index, in this activity's own preferences with a
     * synchronous commit. setupPlaylistAdapter reads "listIndex" back to restore the scroll.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == RecyclerView.NO_POSITION) {
                pos = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", pos);
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playbackState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        // Cleared here; onRetainCustomNonConfigurationInstance sets it again when a configuration
        // change retains the instance.
        retainingInstance = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A fetch still running is cancelled with interruption and the pending item is dropped
        // before the service reference goes.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache task, unbinds the audio service, stops the blinker with the time left visible,
     * unregisters all three receivers, and drops the cached title and seek-bar views so they are
     * looked up again after the next start.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Radio194174_PlaylistManager.isSavingOrExpanding(Radio194174.this)) {
                savePlaylist();
            }
        }
        if (cacheStateTask != null) {
            cacheStateTask.cancel(true);
            cacheStateTask = null;
        }
        if (serviceBound || serviceBindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (progressBlinker != null && timeCurrentView != null) {
            progressBlinker.stop();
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
        trackTitleView = null;
        seekBar = null;
        // Also clears startProgressWhenReady, so no spinner is pending when the menu is rebuilt.
        hideRefreshAction();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed here: an EXPANDED status starts a new expansion
        // and a SAVED status reloads the saved file if it is under 24 hours old.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Radio194174_PlaylistManager.getStatus(Radio194174.this);
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000L); // 24 hours
            }
        }
    }

    /**
     * Moves the playlist cursor to the index, fetches the row item through the adapter, and sends
     * a play intent for that index to the service. If the service is not bound yet the same intent
     * is used to bind, and onServiceConnected updates the UI; otherwise the UI is updated at once.
     * Nothing is sent when there is no adapter item or no service.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, Radio194174.this,
                        audioService.getClass());
                intent.putExtra("com.mivorio.dev628627.app696305.extra.TRACK_INDEX", index);
                startService(intent);
                // Nulling the view makes updatePlaybackUi set the title again for the new track.
                trackTitleView = null;
                if (!serviceBound) {
                    serviceBindRequested = true;
                    Radio194174.this.bindService(intent, audioServiceConnection,
                            Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Dialog 2 shows track info and dialog 3 is the indeterminate progress shown while info is
     * fetched; both are managed dialogs, so onPrepareDialog runs each time they are shown.
     * Dismissing dialog 2 clears showingTrackInfo so it is not reopened after recreation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2: // track info
                LayoutInflater inflater = LayoutInflater.from(Radio194174.this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(Radio194174.this).setCancelable(true).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;

            case 3: // progress while getting track info
                ProgressDialog progress = new ProgressDialog(Radio194174.this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the fetch and removes the dialog so
                        // its next showing builds it afresh.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Each section (artist, album, year, stream, description) shows its heading,
                // divider line and text only when its value is non-empty and hides all three
                // otherwise; a missing or empty title shows the track_has_no_title text instead.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleText.setText(trackInfoTitle);
                        } else {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView
                                    .findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the new text has been laid
                                // out; scrolling before layout would have no content height to
                                // move through.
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
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            // Starting the fetch here means every showing of dialog 3 begins one. Non-live items
            // use AssetInfoTask on the asset file when the item is an asset and
            // StreamTrackInfoTask otherwise; live items use RemoteTrackInfoTask only when
            // isNewBadTrackInfoHtml accepts their URI and otherwise go straight to showTrackInfo
            // with no stream data. With no item an error runnable is posted and logged.
            case 3: {
                AudioItem item = pendingTrackInfoItem;
                if (item != null) {
                    if (!item.type.isLive()) {
                        pendingTrackInfoItem = item;
                        AssetTrackInfoCallback callback = new AssetTrackInfoCallback(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask itemTask = new AssetInfoTask(callback);
                            trackInfoTask = itemTask;
                            try {
                                String filename = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // A non-empty playlist folder is prefixed, so folder "Radio" and
                                // URI "a.mp3" open "Radio/a.mp3" from the assets.
                                if (folder != null && !"".equals(folder)) {
                                    filename = folder + "/" + filename;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(filename);
                                itemTask.execute(afd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new AssetErrorRunnable(this, item));
                                }
                            }

                        } else {
                            StreamTrackInfoTask itemTask = new StreamTrackInfoTask(new StreamTrackInfoCallback(this, item));
                            trackInfoTask = itemTask;
                            itemTask.execute(item.uri);
                        }
                    } else {
                        if (isNewBadTrackInfoHtml(item.uri)) {
                            pendingTrackInfoItem = item;
                            StreamTrackInfoCallback callback = new StreamTrackInfoCallback(this,
                                    item);
                            RemoteTrackInfoTask itemTask = new RemoteTrackInfoTask(callback);
                            trackInfoTask = itemTask;
                            itemTask.execute(item.uri);
                        } else {
                            // Passing ShoutcastInfo.empty() leaves the stream section blank in the
                            // info dialog.
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.post(new NoItemRunnable(this));
                    }
                    Analytics.logScreenView("Radio", "Show Track Info", "Error (AudioItem null)");
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Request codes 1 to 3 are the group ids passed as request codes; a grant applies the stored
     * item index with the matching ringtone type. The pending pair is cleared afterwards whatever
     * the outcome, including denial and unrelated codes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
            int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingRequestType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingRequestType = -1;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys here must match those read in onCreate. The dialog's scroll offset is read from its
     * view only while the dialog is showing; otherwise the last stored value is not written.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadTrackInfoHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Reads the play mode, binds the audio service with a START intent unless a bind is already
     * done or pending, registers the three receivers for service, ringtone and playlist-manager
     * broadcasts, and brings the playback UI up to date.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayMode(this);

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev628627.app696305.audio.action.START", null, Radio194174.this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev628627.app696305.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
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
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev628627.app696305.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev628627.app696305.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev628627.app696305.Radio194174.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev628627.app696305.Radio194174.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev628627.app696305.Radio194174.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev628627.app696305.Radio194174.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev628627.app696305.Radio194174.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updatePlaybackUi();
    }

    /**
     * True whenever the service holds a playlist that isSameAs this activity's, whether or not it
     * is actually playing.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * True only when the cache service is bound, the URI is non-empty and a file exists at the
     * cache path the service gives for it.
     */
    private boolean isCachedFileAvailable(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getItemPath(uri)).exists();
    }

    /**
     * Before API 23 there is no separate write-settings grant, so it is always true there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        return Settings.System.canWrite(this);
    }

    /**
     * Stores the request pair, then asks for confirmation; OK opens the system write-settings
     * screen for this package with request code 50, which onActivityResult handles, and Cancel or
     * back drops the pending pair.
     */
    private void requestWriteSettingsPermission(int pendingRequestCode, int pendingRequestType) {
        this.pendingRequestCode = pendingRequestCode;
        this.pendingRequestType = pendingRequestType;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev628627.app696305"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                Radio194174.this.pendingRequestCode = -1;
                                Radio194174.this.pendingRequestType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Radio194174.this.pendingRequestCode = -1;
                        Radio194174.this.pendingRequestType = -1;
                    }
                });
    }

    /**
     * The same listener receives both buttons and tells them apart by the which argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(Radio194174.this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Every entry uses the playlist index as its item id and a group id that onContextItemSelected
     * switches on: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share. Nothing is added
     * for an invalid index, track info only when the item exists, and ringtone only on devices
     * with telephony.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, final int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled) {
                if (hasTelephony()) {
                    menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationSoundEnabled) {
                menu.add(2, index, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only a reported phone type of
        // NONE returns false.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Precedence is the local playlist's order, then the service's order, then SEQUENTIAL.
     */
    private Playlist.PlaylistOrder getPlaylistMode() {
        Playlist.PlaylistOrder mode = null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.order;
            } else if (audioService != null) {
                mode = audioService.getPlaylistOrder();
            } else {
                mode = Playlist.PlaylistOrder.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Replaces the refresh item with a progress view; if the menu is not built yet the flag defers
     * that to onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * One Toast is reused, so a quick series of mode changes replaces the message instead of
     * queueing several toasts.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    private Toast toast = null;

    /**
     * Does nothing unless the service is playing this playlist. The title is set only when
     * trackTitleView is null, which onStop and playTrack arrange; the time shows the current
     * position or "0:00", and progressUpdater is scheduled one second later while the service is
     * playing.
     */
    void updatePlaybackUi() {
        if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int seekPosition = audioService.getPosition();
                if (seekPosition != -1) {
                    setTimeText(TimeFormat.format(seekPosition));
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
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Builds an empty playlist shell with this screen's path, source, current order, repeat OFF
     * and class name, stores it in the manager as the current playlist, then asks the manager to
     * EXPAND it from the four track resource arrays and save the result to the JSON file.
     * PLAYLIST_EXPANDED or an ERROR broadcast later hides the spinner shown here.
     */
    private void refreshPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev628627.app696305.Radio194174.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio194174_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander
                .path = "Radio194174/radio_playlist_696305_628627_194174";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.order = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.className = getClass().getName();
        Radio194174_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio194174_track_files);
        expandIntent
                .putExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.TITLES_RES_ID",
                        R.array.Radio194174_track_titles);
        expandIntent.putExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio194174_track_descriptions);
        expandIntent
                .putExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        R.array.Radio194174_track_types);
        expandIntent.putExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.FILENAME", "Radio194174_playlist.json");
        expandIntent.putExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshAction();
    }

    /**
     * The playlist is handed over through the manager's current-playlist slot before the SAVE
     * intent, which carries only the file name.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev628627.app696305.Radio194174.PlaylistManager.action.SAVE", null,
                this, Radio194174_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.FILENAME", "Radio194174_playlist.json");
        Radio194174_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * A colour other than -1 is used directly; -1 derives the foreground colour from the
     * toolbar_theme attribute, keeping the previous value when that attribute is absent. The
     * accent is derived from the same theme with the toolbar colour as fallback. The play, pause
     * and stop icons are tinted and the title and time text coloured with the toolbar colour.
     */
    private void applyToolbarTheme(int toolbarColor) {
        if (toolbarColor != -1) {
            toolbarThemeColor = toolbarColor;
        } else {
            int themeAttr = ThemeUtils.getAttributeResourceId(Radio194174.this, R.attr.toolbar_theme);
            if (themeAttr != 0) {
                toolbarThemeColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(Radio194174.this, themeAttr));
            }
        }

        accentColor = toolbarThemeColor;
        int themeAttr = ThemeUtils.getAttributeResourceId(Radio194174.this, R.attr.toolbar_theme);
        if (themeAttr != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(Radio194174.this, themeAttr),
                    toolbarThemeColor);
        }

        ImageView icon = (ImageView) findViewById(R.id.play);
        if (icon != null) {
            icon.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView) findViewById(R.id.pause);
        if (icon != null) {
            icon.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView text = (TextView) Radio194174.this.findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(toolbarThemeColor);
        }

        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(toolbarThemeColor);
        }

        icon = (ImageView) findViewById(R.id.stop);
        if (icon != null) {
            icon.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int themeColor) {
        // A swatch of -1 leaves the controls background as it was; the theme colour is applied
        // either way.
        if (swatchColor != -1) {
            toolbarSwatchColor = swatchColor;
            LinearLayout layout = (LinearLayout) Radio194174.this.findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyToolbarTheme(themeColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio194174_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onUserLeaveHint() {
        // Intentionally does nothing.
    }

    /**
     * Called from the playlist-manager receiver with the field itself as p, so a freshly loaded
     * list is matched against what the service holds. When the service's playlist differs by
     * isEqualTo but isSameAs p, the current index is carried over: the service's index if its item
     * is the service's current item, else the current item's position in p, searched by item and
     * then by URI, and set only if valid. A service playlist that is not the same list is left
     * alone and p is not handed over.
     */
    void syncPlaylistToService(Playlist p) {
        if (audioService != null && p != null) {
            Playlist aplaylist = audioService.getPlaylist();
            if (aplaylist != null) {
                Playlist.prepare();
                if (!aplaylist.isEqualTo(playlist)) {
                    if (aplaylist.isSameAs(p)) {
                        int index = -1;
                        if (aplaylist.getCurrentIndex() != -1
                                && AudioItem.areSame(aplaylist.getItem(aplaylist.getCurrentIndex()), audioService.getCurrentItem())) {
                            index = aplaylist.getCurrentIndex();
                        } else {
                            AudioItem audioItem = audioService.getCurrentItem();
                            if (audioItem != null) {
                                index = p.indexOf(audioItem);
                                if (index == -1) {
                                    index = p.indexOf(audioItem.uri);
                                }
                            }
                        }
                        if (p.isValidIndex(index)) {
                            p.setCurrentIndex(index);
                        }
                    } else {
                        return;
                    }
                }
                // The service's playback state is copied so rows built from p show the right
                // state.
                p.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(p);
            audioService.playerType = 3;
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

    /**
     * Ignores every broadcast unless the service is playing this activity's playlist.
     * STATE_CHANGED resets or updates the seek bar, time, buttons, blinker and title for each
     * state and then redraws the list; POSITION_CHANGED moves the seek bar and time;
     * NOW_PLAYING_TEXT_CHANGED and ERROR set the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                if ("com.mivorio.dev628627.app696305.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.mivorio.dev628627.app696305.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev628627.app696305.extra.PLAYER_TYPE", 0);
                    // valueOf throws for a missing or unknown state name, so the service must send
                    // one of the PlaybackState names.
                    AudioService.PlaybackState stateEnum = AudioService.PlaybackState.valueOf(state);

                    switch (stateEnum) {
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (progressBlinker != null && timeCurrentView != null) {
                                progressBlinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            // The title is blanked on stop unless it already shows the no_track
                            // placeholder.
                            if (statusText != null
                                    && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        // Shows pause straight away so the user can pause while the track is still
                        // preparing.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (progressBlinker != null && timeCurrentView != null) {
                                progressBlinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            break;

                        case Playing:
                            updatePlaybackUi();
                            updatePlayPauseButtons(true);
                            if (progressBlinker != null && timeCurrentView != null) {
                                progressBlinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            break;

                        // While paused, the time text blinks until playing, preparing or stopped
                        // stops it.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (progressBlinker != null) {
                                progressBlinker.start();
                            }
                            break;

                        default:
                            break;
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev628627.app696305.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // A missing position extra counts as 0.
                        int seekPosition = intent.getIntExtra("com.mivorio.dev628627.app696305.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setTimeText(TimeFormat.format(seekPosition));
                    } else {
                        int seekPosition = intent.getIntExtra("com.mivorio.dev628627.app696305.extra.SEEK_POSITION", 0);
                        setTimeText(TimeFormat.format(seekPosition));
                    }
                } else if ("com.mivorio.dev628627.app696305.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String msg = intent.getStringExtra("com.mivorio.dev628627.app696305.extra.NOW_PLAYING_TEXT");
                    // Empty text shows the no_track placeholder; non-empty text arriving while the
                    // service is stopped blanks the title instead, unless the title already shows
                    // the placeholder.
                    if (msg == null || msg.length() == 0) {
                        msg = getString(R.string.no_track);
                    } else {
                        if (audioService != null
                                && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null
                                    && !statusText.equals(getString(R.string.no_track))) {
                                msg = "";
                            }
                        }
                    }
                    setTrackTitle(msg);
                } else if ("com.mivorio.dev628627.app696305.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev628627.app696305.broadcast.ERROR".equals(action)) {
                    String msg = intent.getStringExtra("com.mivorio.dev628627.app696305.extra.ERROR_MESSAGE");
                    if (msg != null) {
                        setTrackTitle(msg);
                    }
                }
            }
        }
    }

    /**
     * Reacts to the playlist manager. LOADED and EXPANDED both take the manager's current
     * playlist, reset repeat to OFF, keep the current order, sync it with the service and rebind
     * the adapter; LOADED also saves it and refreshes the playback UI and blinker. NOT_LOADED
     * starts an expansion, and EXPANDED and ERROR_EXPANDING hide the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev628627.app696305.Radio194174.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares the service against the
                // previous list; a service with no playlist counts as the same.
                boolean samePlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaylistOrder playlistOrder = getPlaylistMode();
                Playlist p = Radio194174_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.order = playlistOrder;
                    syncPlaylistToService(playlist);
                    setupPlaylistAdapter();
                    // The loaded list is written back so the saved file holds the new order and
                    // repeat settings.
                    savePlaylist();
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (progressBlinker != null) {
                                progressBlinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev628627.app696305.Radio194174.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                refreshPlaylist();
            } else if ("com.mivorio.dev628627.app696305.Radio194174.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean samePlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaylistOrder playlistOrder = getPlaylistMode();
                Playlist p = Radio194174_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.order = playlistOrder;
                    syncPlaylistToService(playlist);
                    setupPlaylistAdapter();

                    // The expansion intent already asked the manager to save after expanding, so
                    // this branch does not call savePlaylist.
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshAction();
            } else if ("com.mivorio.dev628627.app696305.Radio194174.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev628627.app696305.Radio194174.PlaylistManager.broadcast.ERROR".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.STATUS");
                if (stateName != null) {
                    // valueOf throws for a status name outside PlaylistStatus, so the manager must
                    // send one of its names.
                    PlaylistStatus status = PlaylistStatus.valueOf(stateName);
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
            // Cache broadcasts need no handling here.
        }
    }

    /**
     * Walks the playlist off the UI thread and brings each item's cache entry in line with the
     * files and the service. Complete entries whose file is gone, or that remain while caching is
     * off, are marked incomplete; queued entries are downloaded when auto-download is on; PLAYING
     * or STREAMING entries that are not the current track become STOPPED; and the current track
     * takes STREAMING, PLAYING or PAUSED from the service. The Boolean result tells onPostExecute
     * whether to redraw the list.
     */
    final class CacheStateUpdateTask extends AsyncTask {
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;
            if (playlist != null && audioCacheService != null) {
                boolean cachingEnabled = CacheSettings.isCachingEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (audioService != null) {
                    boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() is the item every
                    // entry is compared with through isSameTrack.
                    AudioItem currentItem = samePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int size = playlist.size();
                    changed = false;
                    // The loop tests isCancelled on each item, so onStop's cancel(true) ends the
                    // walk early.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameTrack(currentItem);
                            if (audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                                // a cached entry whose file is no longer usable is marked as not cached
                                if (cacheItem.complete && !(cachingEnabled && isCachedFileAvailable(uri))) {
                                    audioCacheService.setItemComplete(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLive()) {
                                        audioCacheService.download(item.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !isCurrent)) {
                                    audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            if (samePlaylist && isCurrent) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the completeness check runs; status changes
                    // need the service's playback state.
                    int size = playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (audioCacheService.containsItem(uri) && audioCacheService.getCacheItem(uri).complete
                                    && !(cachingEnabled && isCachedFileAvailable(uri))) {
                                audioCacheService.setItemComplete(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                if (playlist != null) {
                    AudioCacheService service = audioCacheService;
                }
                changed = false;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // A cancelled task or an unchanged cache leaves the list as it is.
            if (!isCancelled() && changed && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
