/*
 * Lists radio stations from a playlist and controls their playback through a bound AudioService,
 * and uses an AudioCacheService, when connected, for per-item cache entries. When the station list
 * is not expandable, onCreate builds the playlist straight from string-array resources. Otherwise
 * it asks Radio194181_PlaylistManager to load, expand or save a JSON copy, and
 * PlaylistManagerReceiver swaps the result in when the manager broadcasts back. onStart binds the
 * audio service and registers three broadcast receivers; onStop saves, unbinds and unregisters
 * them, so code that touches the service must allow audioService to be null. AudioServiceReceiver
 * mirrors playback state, position and now-playing text into the control bar, but only while the
 * service is playing this same playlist. Context-menu entries and permission prompts lead to
 * ringtone, share, track-info and cache actions, with track info fetched by background tasks
 * behind a progress dialog (id 3) that hands over to an info dialog (id 2).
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

public class Radio194181 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean sFirstLaunch = true;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * Set by startRefreshing when the refresh menu item does not exist yet, so onCreateOptionsMenu
     * can start the spinner once the menu is built; it is also carried through the saved instance
     * state.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set only for playlists
     * that Playlist.isExpandable reports as expandable, because only those are rebuilt by the
     * playlist manager.
     */
    private boolean needRefreshAction;
    /**
     * True from the moment showTrackInfo opens dialog 2 until its OK button or a cancel clears it.
     * onCreate reads the restored value to treat the launch as a restore and to pass a max age of
     * 0 rather than 24 hours to the loader.
     */
    boolean showingTrackInfo;
    int defaultColor = -1;

    /**
     * The list this activity shows. It can be replaced by the service's own instance when both
     * describe the same playlist, or by the manager's result after a load or expand broadcast.
     */
    private Playlist playlist;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private ImageButton pauseButton;
    private ImageButton playButton;
    private ImageButton stopButton;

    private TextView trackTitleView;
    private TextView timeCurrentView;
    private SeekBar seekBar;

    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PendingTask pendingLoader;

    private Toast toast = null;

    private int primaryColor = 0xdfffffff;
    private int accentColor = 0xdfffffff;
    private int toolbarColor;
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog's ScrollView. It is saved in onSaveInstanceState,
     * reapplied in onPrepareDialog, and reset to 0 whenever fresh info is shown.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. It is non-null only between choosing "track info" and
     * the fetch finishing or failing. It is saved as a parcelable so that a restore during a fetch
     * counts as restored in onCreate.
     */
    AudioItem trackInfoItem;

    /**
     * The running info fetch, if any. It is cancelled in onDestroy and when the progress dialog is
     * cancelled, and cleared by every completion or error path.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared against a live item's URI by isNewBadHtml to choose between a remote fetch and
     * empty info. Being volatile, a write from another thread is seen by the next read on the main
     * thread.
     */
    volatile String lastBadTrackHtml;

    /**
     * serviceBound becomes true only once onServiceConnected runs, while bindRequested is set as
     * soon as bindService is called. onStop unbinds when either is true, because a bind that was
     * requested but has not connected yet is still registered with the system.
     */
    private boolean serviceBound = false;
    private boolean cacheBound = false;
    private boolean bindRequested = false;
    private boolean playlistExpandable;
    /**
     * When true, the first track is started once both the service and the list are ready.
     * onServiceConnected and setupRecyclerList each consume and clear it, so it starts at most one
     * track. onCreate resets it on every create.
     */
    private boolean autoPlayPending;
    private CacheSyncTask cacheTask;
    private boolean retainingInstance;
    /**
     * These flags gate both the context-menu entries and their handlers. Nothing in this class
     * changes them after this point, so ringtone, notification and alarm entries are not offered
     * and sharing is.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuShown = true;

    /**
     * The last text passed to setTrackTitle. It is stored even when the title view is missing, so
     * onSaveInstanceState can keep it and onCreate can put it back.
     */
    private String statusText;
    private boolean blinkOn = false;
    private final Handler mainHandler = new Handler();
    /**
     * Each tick flips the elapsed-time view between visible and invisible, flashing the clock.
     * startBlink runs it while playback is paused; stopBlink ends it and leaves the clock visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            // The time view is looked up lazily by setTimeText, so a tick can arrive before it has
            // been found; such a tick does nothing, not even flip blinkOn.
            if(timeCurrentView != null)
            {
                if(blinkOn)
                {
                    timeCurrentView.setVisibility(View.VISIBLE);
                }
                else
                {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });
    private int lastRotation = -1;

    /**
     * A static helper shared by every instance of this activity; isParentReachable asks it whether
     * the parent screen can be reached.
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

    /**
     * Hold the pending sound request (1 ringtone, 2 notification, 3 alarm) and its list index
     * across the system permission round trips. The value -1 in either field means nothing is
     * pending. Every refusal, cancel or completion path resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackPosition = -1;
    private PlayerType playerType = PlayerType.STREAM;

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio194181_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Bridges the bound AudioService to this screen. On connect it refreshes the controls and
     * resumes the blink for a paused stream. It then reconciles playlists: it adopts the service's
     * copy when it holds the same one, or hands ours over when the service holds nothing.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder carries a reference to the service rather than the service itself; the
            // null checks below cover the case where that reference yields nothing.
            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            serviceBound = true;

            // updatePlaybackUi does nothing unless the service is playing this playlist, so
            // calling it before the playlist checks is harmless.
            updatePlaybackUi();

            if(audioService != null)
            {
                if(isPlayingThisPlaylist() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
                {
                    startBlink();
                }
            }

            if(playlist != null && audioService != null)
            {
                // A service list that is null or has size 0 counts as empty, and only then is ours
                // pushed to it. A non-empty list for a different playlist is left alone so another
                // screen's playback keeps going.
                Playlist playingList = audioService.getPlaylist();

                if(playingList != null && playingList.size() != 0)
                {
                    // Use the service's copy when it holds this playlist
                    if(playlist.isSameAs(playingList))
                    {
                        // Using the service's own instance means the current index and playback
                        // state shown in the list are the ones that actually play, and later order
                        // or repeat changes land on the same object.
                        playlist = playingList;
                        // Each hand-over to the service in this class sets playerType to 3, the
                        // same value onStart sends as the PLAYER_TYPE extra when binding.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if(adapter != null)
                        {
                            adapter.setPlaylist(playingList);
                        }
                    }
                }
                else
                {
                    // With nothing loaded in the service, our list becomes its list, so the play
                    // button and later track changes act on this playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // Reached only after the playlist check above, so the first track can start only
                // when both the service and a playlist exist.
                if(autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            serviceBound = false;
        }
    };

    /**
     * Connects to the cache service and immediately points it at this activity's own cache file.
     * On disconnect the flag and the pending loader are dropped.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // Like the audio connection, the service arrives through the binder's reference. Every
            // later use of audioCacheService checks it for null first.
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            cacheBound = true;

            // Switch the audio cache.
            audioCacheService.switchCache("Radio194181_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            cacheBound = false;
            pendingLoader = null;
        }
    };

    @Override
    protected boolean isParentReachable()
    {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the screen: inflates the radio controls into a stub, wires the buttons, sets up the
     * list, restores saved fields, and then either builds the playlist or asks the manager for it.
     * It ends by pointing volume keys at music and colouring the toolbar controls.
     */
    @Override
    public void onCreate(Bundle state)
    {
        super.onCreate(state);
        setToolbarTitle(R.string.Radio194181_activity_title);

        // The stub is filled with the radio control layout. When inflation returns null the stub
        // is hidden so that no empty bar takes space.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if(stub != null)
        {
            stub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated root keeps the id from its own layout rather than
            // taking a new one.
            stub.setInflatedId(-1);
            if(stub.inflate() == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // Each button is wired only when the layout contains it. onClick dispatches on the view
        // id, so one listener serves all of them.
        if(playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if(playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if(pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if(pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        if(stopButton == null)
        {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }

        if(stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        // The list is used without a null check here and in several handlers, so the audio_main
        // layout has to provide it. A fixed size lets RecyclerView skip relayout of the list
        // itself when rows change.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks the accent as not yet resolved. Share text uses it through AppInfo.getAppName.
        if(defaultColor == -1)
        {
            defaultColor = AppInfo.getDefaultColor(this);
        }

        // Becomes true when the saved state shows the info dialog was open or a fetch was under
        // way. It then shortens the playlist max age below to 0 instead of 24 hours.
        boolean restored = false;
        if(state != null)
        {
            showingTrackInfo = state.getBoolean("ShowingTrackInfo");
            restored = showingTrackInfo;
            lastBadTrackHtml = state.getString("LastBad7Html");

            trackInfoItem = (AudioItem)state.getParcelable("GettingTrackInfo");

            if(trackInfoItem != null)
            {
                restored = true;
            }

            trackInfoTitle = state.getString("TrackInfoTitle");
            trackInfoAlbum = state.getString("TrackInfoAlbum");
            trackInfoArtist = state.getString("TrackInfoArtist");
            trackInfoYear = state.getString("TrackInfoYear");
            trackInfoShoutcast = state.getString("TrackInfoShoutcast");
            trackInfoDescription = state.getString("TrackInfoDescription");

            trackInfoScrollY = state.getInt("TrackInfoScrollY", 0);

            statusText = state.getString("StatusText");
            if(statusText != null)
            {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = state.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = state.getBoolean("NeedRefreshAction");
            playlistExpandable = state.getBoolean("PlaylistIsExpandable");
        }

        autoPlayPending = false;

        // When the manager is already loading or expanding, starting another request would race
        // it. The else branch waits for its broadcast instead.
        if(!Radio194181_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio194181_track_types, R.array.Radio194181_track_files);

            if(playlistExpandable)
            {
                needRefreshAction = true;
                // A fresh open accepts a saved playlist file up to 24 * 60 * 60 * 1000 =
                // 86,400,000 ms old. When the info dialog or a fetch is being restored, 0 is
                // passed instead, and the manager decides what a max age of 0 means.
                long maxAge = 0L;
                if(!showingTrackInfo && !restored)
                {
                    maxAge = 24 * 60 * 60 * 1000L;
                }

                loadPlaylistFile(maxAge);
            }
            else
            {
                // A non-expandable list is built in place from four parallel string arrays and
                // shown at once, with no manager round trip.
                Playlist.PlaylistExpander expander =
                    new Playlist.PlaylistExpander(this);

                expander.path = "Radio194181/radio_playlist_696305_628627_194181";
                Playlist.PlaylistExpander filled = expander.withResources(
                    this,
                    R.array.Radio194181_track_files,
                    R.array.Radio194181_track_titles,
                    R.array.Radio194181_track_descriptions,
                    R.array.Radio194181_track_types);

                filled.source = Playlist.PlaylistSource.AUTOMATIC;
                // On a fresh create both playlist and audioService are still null here, because
                // binding starts only in onStart, so getPlaylistMode falls through to SEQUENTIAL.
                filled.order = getPlaylistMode();
                filled.repeatMode = Playlist.RepeatMode.OFF;
                filled.className = getClass().getName();
                playlist = filled.build();
                setupRecyclerList();
            }
        }
        else
        {
            // With no saved state the expandable flag is recomputed; otherwise the values restored
            // from the bundle above stand. Either way the playlist arrives later through
            // PlaylistManagerReceiver.
            if(state == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio194181_track_types, R.array.Radio194181_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Only an expansion shows the spinner. A plain load finishes without one, and EXPANDED
            // or ERROR_EXPANDING broadcasts stop it.
            if(Radio194181_PlaylistManager.isExpanding(this))
            {
                startRefreshing();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front,
        // not the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.showBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if(display != null)
        {
            lastRotation = display.getRotation();
        }

        // -1 equals 0xffffffff as an int, so applyToolbarColors takes its theme-lookup branch for
        // the text colour until onToolbarSwatchReady supplies a real one.
        applyToolbarColors(-1);
    }

    /**
     * Reads the play mode, binds the audio service once, and registers the receivers for service
     * state, ringtone results and playlist manager results. onStop undoes all of this, so
     * broadcasts reach only a started activity.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayMode(this);

        // Guarding on both flags prevents a second bindService while the first connection is still
        // pending, which would register the same connection twice.
        if(!serviceBound && !bindRequested)
        {
            bindRequested = true;

            // BIND_AUTO_CREATE creates the service if needed. The START action and PLAYER_TYPE
            // extra travel with the binding intent, not with a startService call.
            Intent startIntent = new Intent("com.mivorio.dev628627.app696305.audio.action.START", null, this,
                AudioService.class);

            startIntent.putExtra("com.mivorio.dev628627.app696305.extra.PLAYER_TYPE", 3);

            // Connect to the service
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null. onStop nulls the
        // fields after unregistering, so every start registers exactly one of each.
        if(audioServiceReceiver == null)
        {
            IntentFilter audioFilter = new IntentFilter("com.mivorio.dev628627.app696305.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev628627.app696305.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev628627.app696305.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev628627.app696305.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev628627.app696305.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if ( audioServiceReceiver != null )
            {
                registerReceiver(audioServiceReceiver, audioFilter);
            }
        }

        if(ringtoneReceiver == null)
        {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev628627.app696305.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev628627.app696305.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if ( ringtoneReceiver != null )
            {
                registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if(playlistReceiver == null)
        {
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev628627.app696305.Radio194181.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev628627.app696305.Radio194181.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev628627.app696305.Radio194181.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev628627.app696305.Radio194181.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev628627.app696305.Radio194181.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if ( playlistReceiver != null )
            {
                registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // Covers the case where the service stayed bound; on a first start audioService is still
        // null and this returns at once.
        updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist, cancels background cache work, unbinds, unregisters the
     * receivers, and drops cached views. This mirrors onStart, so the activity holds no service or
     * broadcast registrations while stopped.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // Skips saving while the manager is itself saving or expanding, so this save cannot
        // overwrite the file it is writing.
        if(playlistExpandable && !Radio194181_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylistFile();
        }

        if(cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // unbindService is called even if only a bind was requested, because the connection is
        // registered from the moment bindService returns. Both flags are cleared so onStart binds
        // again.
        if(serviceBound || bindRequested)
        {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if(audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if(ringtoneReceiver != null)
        {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if(playlistReceiver != null)
        {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Nulling the title view makes the next updatePlaybackUi re-read the now-playing text from
        // the service. Nulling the seek bar makes progress updates skip it until resetProgress
        // looks it up again.
        trackTitleView = null;
        seekBar = null;

        // onServiceConnected starts the blink again after the restart if playback is still paused.
        stopBlink();

        stopRefreshing();
    }

    /**
     * Stores the list scroll position, plus the playlist's playback state and current index, in
     * this activity's private preferences. setupRecyclerList reads listIndex back to restore the
     * scroll.
     */
    private void savePreferences()
    {
        if(layoutManager == null)
        {
            return;
        }

        // This is the first row shown in full. RecyclerView.NO_POSITION comes back when no row is,
        // for example with an empty list, and is stored as 0.
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

        if(listIndex == RecyclerView.NO_POSITION)
        {
            listIndex = 0;
        }

        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

        if(preferences == null)
        {
            return;
        }

        SharedPreferences.Editor editor = preferences.edit();

        if(editor == null)
        {
            return;
        }

        editor.putInt("listIndex", listIndex);
        if(playlist != null)
        {
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
        }

        // commit writes synchronously, so the values are on disk before the activity may be killed
        // after onPause.
        editor.commit();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Saving here rather than in onStop also catches a partly covered screen that the system
        // later destroys.
        savePreferences();
        retainingInstance = false;
    }

    /**
     * Brings an expandable list back in line with the manager's last status. EXPANDED starts a new
     * expansion, SAVED reloads the file when it is no more than 24 hours old, and any other status
     * leaves the list alone.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if(playlistExpandable)
        {
            AdHelper.refresh();

            // Refresh the playlist if necessary
            PlaylistStatus status = Radio194181_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if(status == PlaylistStatus.SAVED)
            {
                // Max age of 24 hours
                loadPlaylistFile((24 * 60 * 60 * 1000L));
            }
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // Cancelling the info fetch keeps it from trying to show dialogs for an activity that no
        // longer exists.
        if(trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;
        audioService = null;
    }

    /**
     * Saves everything onCreate restores: the pending info item, the info dialog's fields and
     * scroll, the refresh flags, and the status text.
     */
    @Override
    public void onSaveInstanceState(Bundle state)
    {
        super.onSaveInstanceState(state);
        // Stored only while a fetch is pending, so its presence on restore tells onCreate that an
        // info request was under way.
        if(trackInfoItem != null)
        {
            state.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        state.putString("LastBad7Html", lastBadTrackHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog only while it is open; otherwise the last
        // stored value is not written at all.
        if(showingTrackInfo && trackInfoView != null)
        {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if(sv != null)
            {
                trackInfoScrollY = sv.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);

        state.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state)
    {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Receives the colours picked for the toolbar. A window colour of 0xffffffff leaves the
     * control bar's background as it is; any other colour is remembered and painted behind the
     * controls.
     */
    @Override
    protected void onToolbarSwatchReady(int windowColor, int titleTextColor)
    {
        if(windowColor != 0xffffffff)
        {
            toolbarColor = windowColor;
            LinearLayout llButtons = (LinearLayout)findViewById(R.id.music_controls);
            if(llButtons != null)
            {
                llButtons.setBackgroundColor(toolbarColor);
            }

        }

        // The title colour is passed on unchanged. A value of 0xffffffff makes applyToolbarColors
        // fall back to the theme's foreground colour.
        applyToolbarColors(titleTextColor);
    }

    /**
     * Resolves primaryColor from the given text colour, or from the toolbar theme when that is
     * 0xffffffff. It derives accentColor from it and tints the play, pause and stop icons and the
     * title and time text.
     */
    private void applyToolbarColors(int textColor)
    {
        // When the theme attribute resolves to 0, primaryColor keeps its previous value, which
        // starts as the field's initial 0xdfffffff.
        if(textColor == 0xffffffff)
        {
            int appTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if(appTheme != 0)
            {
                primaryColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, appTheme));
            }
        }
        else
        {
            primaryColor = textColor;
        }

        // The accent starts equal to the primary colour and is replaced only when a toolbar theme
        // exists, which then derives it from the primary colour.
        accentColor = primaryColor;
        int appTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if(appTheme != 0)
        {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, appTheme), primaryColor);
        }

        // Each view is looked up on every call and skipped when absent. Only these five views are
        // tinted, all with primaryColor.
        ImageView ivPlay = (ImageView)findViewById(R.id.play);
        if(ivPlay != null)
        {
            ivPlay.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView ivPause = (ImageView)findViewById(R.id.pause);
        if(ivPause != null)
        {
            ivPause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tvTitle = (TextView)findViewById(R.id.track_title);
        if(tvTitle != null)
        {
            tvTitle.setTextColor(primaryColor);
        }

        TextView tvTimeCurrent = (TextView)findViewById(R.id.time_current);
        if(tvTimeCurrent != null)
        {
            tvTimeCurrent.setTextColor(primaryColor);
        }

        ImageView ivStop = (ImageView)findViewById(R.id.stop);
        if(ivStop != null)
        {
            ivStop.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Builds the share text for one item. Worked example: title "Jazz Hour", album "Live", artist
     * "Host" gives "Jazz Hour (Host, Live)", then the URI after a space if it is shareable. With
     * no title it falls back to the URI, or to "" when that is empty too. A null item also gives
     * "". A non-empty result is wrapped in the listening_to string.
     */
    private String describeItem(AudioItem item)
    {
        String trackDescription = "";

        if(item != null)
        {
            trackDescription = item.title;

            if(trackDescription == null || trackDescription.length() == 0)
            {
                trackDescription = item.uri;
                if(trackDescription != null && trackDescription.length() > 0)
                {
                    trackDescription = item.uri;
                }
                else
                {
                    trackDescription = "";
                }
            }
            else
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Only non-empty parts enter the brackets, in the order artist, album, year. With
                // only a year of "1999" the result is "Title (1999)"; with all three it is "Title
                // (Host, Live, 1999)".
                if(hasAlbum || hasArtist || hasYear)
                {
                    trackDescription += " (";
                    if(hasArtist)
                    {
                        trackDescription += artist;
                        if(hasAlbum)
                        {
                            trackDescription += ", " + album;
                        }
                        if(hasYear)
                        {
                            trackDescription += ", " + year;
                        }
                    }
                    else if(hasAlbum)
                    {
                        trackDescription += album;
                        if(hasYear)
                        {
                            trackDescription += ", " + year;
                        }
                    }
                    else if(hasYear)
                    {
                        trackDescription += year;
                    }
                    trackDescription += ")";
                }
                if(item.hasShareableUri())
                {
                    if(trackDescription.length() > 0)
                    {
                        trackDescription += " ";
                    }
                    trackDescription += item.uri;
                }
            }
        }

        return trackDescription.length() > 0 ? getString(R.string.listening_to, trackDescription) : "";
    }

    /**
     * The playlist is handed over through the manager's static setter before the SAVE intent is
     * sent, so the service finds it when the intent arrives. A PLAYLIST_SAVED broadcast follows,
     * which this screen ignores.
     */
    private void savePlaylistFile()
    {
        Intent intent =
            new Intent("com.mivorio.dev628627.app696305.Radio194181.PlaylistManager.action.SAVE",
                null,
                this,
                Radio194181_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.FILENAME", "Radio194181_playlist.json");

        Radio194181_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager to read the JSON file if it is no older than maxAge milliseconds. The
     * answer comes back as PLAYLIST_LOADED, handled by adopting the list, or PLAYLIST_NOT_LOADED,
     * handled by expanding.
     */
    private void loadPlaylistFile(long maxAge)
    {
        Intent intent =
            new Intent("com.mivorio.dev628627.app696305.Radio194181.PlaylistManager.action.LOAD",
                null,
                this,
                Radio194181_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.FILENAME", "Radio194181_playlist.json");
        intent.putExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }

    /**
     * Rebuilds the station list through the manager. A metadata-only playlist is registered as the
     * template, the four resource array ids are passed as extras, and the manager is told to save
     * after expanding. The spinner started here stops on the EXPANDED or ERROR_EXPANDING
     * broadcast.
     */
    private void expandPlaylist()
    {
        Intent intent =
            new Intent("com.mivorio.dev628627.app696305.Radio194181.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio194181_PlaylistManager.class);

        // Unlike onCreate, the expander here gets no resource arrays; the manager receives those
        // ids as intent extras instead.
        Playlist.PlaylistExpander expander =
            new Playlist.PlaylistExpander(this);

        expander.path = "Radio194181/radio_playlist_696305_628627_194181";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.order = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.className = getClass().getName();

        Radio194181_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra(
            "com.mivorio.dev628627.app696305.PlaylistManager.extra.FILES_RES_ID",
            R.array.Radio194181_track_files);

        intent.putExtra(
            "com.mivorio.dev628627.app696305.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Radio194181_track_titles);

        intent.putExtra(
            "com.mivorio.dev628627.app696305.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Radio194181_track_descriptions);

        intent.putExtra(
            "com.mivorio.dev628627.app696305.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Radio194181_track_types);

        intent.putExtra(
            "com.mivorio.dev628627.app696305.PlaylistManager.extra.FILENAME",
            "Radio194181_playlist.json");

        intent.putExtra(
            "com.mivorio.dev628627.app696305.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            true);

        startService(intent);

        // If the menu does not exist yet, startRefreshing only records the wish, and
        // onCreateOptionsMenu starts the spinner later.
        startRefreshing();
    }

    /**
     * Shows the current playlist. It creates the adapter on the first call and swaps the list into
     * the existing adapter afterwards, so scroll state and row views are kept. It then restores
     * the saved scroll position and honours a pending auto-play.
     */
    void setupRecyclerList()
    {
        if(recyclerView == null)
        {
            return;
        }

        if(recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(
                new PlaylistAdapter(this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_radio194181));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if(adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // Get preferences
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if(preferences != null)
        {
            // Defaults to row 0 when nothing was saved, so a first launch starts at the top.
            int listIndex = preferences.getInt("listIndex", 0);
            if(layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if(autoPlayPending)
        {
            if(playlist != null && audioService != null)
            {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());

                // Auto-play starts only when the service is stopped, or paused on a different
                // playlist. A paused stream from this same playlist, or anything currently
                // playing, is left untouched.
                if(audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
                {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Hands newPlaylist to the service while keeping what is playing. Both callers assign playlist
     * = newPlaylist first, so the isEqualTo check compares the service's list with the new one. A
     * service holding an unrelated playlist is left untouched, and the early return skips the
     * hand-over.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if(audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if(servicePlaylist != null)
            {
                Playlist.prepare();
                // When the lists are already equal, the index carry-over is skipped and only the
                // playback state is copied.
                if(!servicePlaylist.isEqualTo(playlist))
                {
                    if(!servicePlaylist.isSameAs(newPlaylist))
                    {
                        return;
                    }

                    // Carry the service's current track over to the new list
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only if it points at the item that is
                    // actually playing. Otherwise the playing item is searched in the new list,
                    // first as an item and then by its URI. For example, a stale index 4 after a
                    // reorder can become 2 when that is where the playing station now sits.
                    if(index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem current = audioService.getCurrentItem();
                        if(current != null)
                        {
                            index = newPlaylist.indexOf(current);
                            if(index == -1)
                            {
                                index = newPlaylist.indexOf(current.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    // A failed lookup leaves -1, which isValidIndex rejects, so the new list keeps
                    // its own current index.
                    if(newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copying the state lets the rows show whether the carried-over track is playing,
                // paused or stopped.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Makes index the current track and asks the service to play it. It binds first if the service
     * is not connected yet.
     */
    private void playTrack(int index)
    {
        if(playlist != null)
        {
            // The current index is moved even when playback cannot start below, so the list
            // selection follows the tap in every case.
            playlist.setCurrentIndex(index);
        }

        // The item is read through the adapter, which holds the same playlist after
        // setupRecyclerList. An index with no row, or no service, ends here without any playback
        // request.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(index) : null;

        if(item == null || audioService == null)
        {
            return;
        }

        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        audioService.setAutoPlay(false);

        Intent intent = new Intent(audioService.getPlayAction(),
            null,
            this,
            audioService.getClass());

        intent.putExtra("com.mivorio.dev628627.app696305.extra.TRACK_INDEX", index);

        startService(intent);

        // Clearing the cached title view makes updatePlaybackUi fetch the new now-playing text
        // instead of keeping the old one.
        trackTitleView = null;
        // When not bound, the play intent doubles as the binding intent, and onServiceConnected
        // then refreshes the controls.
        if(!serviceBound)
        {
            bindRequested = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        else
        {
            // Update radio_controls if we're playing + set statusText.
            updatePlaybackUi();
        }
    }

    @Override
    public void onItemClick(int index)
    {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if(index >= 0)
        {
            playTrack(index);
            buildEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Play", "Radio194181");
        }
    }

    private static String buildEventName()
    {
        return "Radio".toLowerCase() + "_" + "event";
    }

    /**
     * Builds the long-press menu for one row. The group id names the action (6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share) and the item id carries the row index, which
     * onContextItemSelected reads back.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index)
    {
        if(playlist == null || !playlist.isValidIndex(index))
        {
            return;
        }

        AudioItem item = playlist.getItem(index);
        if(item != null)
        {
            menu.setHeaderTitle(item.title);
            // The track-info entry is added only when the row has an item; a missing item gets the
            // generic header and no info entry.
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also needs telephony, since hasTelephony reports whether the device
        // has a phone radio.
        if(ringtoneAllowed && hasTelephony())
        {
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        }

        if(notificationAllowed)
        {
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        }

        if(alarmAllowed)
        {
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        }

        if(shareAllowed)
        {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Asks SetRingtoneService to install the item at index as a system sound of the given
     * RingtoneManager type. Checks run in order: external storage mounted, playlist present, item
     * found, not a live stream, and telephony for ringtones. Each failure shows its own toast.
     */
    private void setAsSound(int index, int type)
    {
        if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if(playlist != null)
            {
                AudioItem item = null;

                if(playlist.isValidIndex(index))
                {
                    item = playlist.getItem(index);
                }

                if(item != null)
                {
                    // A live stream has no fixed file to copy, so it is refused for every sound
                    // type. A ringtone on a device without telephony is refused next.
                    if(item.type.isLive())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                            Toast.LENGTH_LONG).show();
                    }
                    else if(!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // The playlist folder is sent along with the item, so the service can
                        // locate the item's file relative to it.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev628627.app696305.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev628627.app696305.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev628627.app696305.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only a device that reports PHONE_TYPE_NONE counts as lacking telephony; a missing
     * TelephonyManager counts as having it.
     */
    private boolean hasTelephony()
    {
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Maps the three RingtoneManager types to display names. Callers only pass TYPE_ALARM,
     * TYPE_NOTIFICATION or TYPE_RINGTONE, because any other value throws IllegalArgumentException.
     */
    private String getSoundTypeName(int tone)
    {
        String name;

        switch(tone)
        {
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
                throw new IllegalArgumentException("Invalid type: " + tone);
        }

        return name;
    }

    /**
     * Applies the repeat mode to the service and the local list, which can be separate objects,
     * and stores it under REPEAT_MODE in the shared AudioActivity preferences. Menu handlers pass
     * a null message and stay silent; the repeat button passes one to show as a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if(audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        if(playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        // The preference file is named for the audio activity rather than this class, so the
        // setting is shared with other screens that read the same file.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev628627.app696305.AudioActivity", Context.MODE_PRIVATE);

        if(prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if(message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Sets the play order on the local list and on the service's list, which may be a different
     * object, then stores it under PLAYLIST_MODE. A toast is shown only for a non-empty message.
     */
    private void setPlaylistMode(Playlist.PlaylistOrder order, String message)
    {
        if(playlist != null)
        {
            playlist.order = order;
        }

        Playlist serviceList = null;
        if(audioService != null)
        {
            serviceList = audioService.getPlaylist();
        }

        if(serviceList != null)
        {
            serviceList.order = order;
        }

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev628627.app696305.AudioActivity", Context.MODE_PRIVATE);

        if(prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null)
            {
                editor.putString("PLAYLIST_MODE", order.name());
                editor.commit();
            }
        }

        if(message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Reuses one Toast, so rapid messages replace the visible text instead of queueing behind each
     * other. Null or empty text shows nothing.
     */
    private void showToast(String text)
    {
        if(text != null && text.length() > 0)
        {
            if(toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if(toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Shows a message with OK and Cancel. Both buttons go to the same listener, which tells them
     * apart by the which argument, and back or outside taps reach the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener okListener,
            DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, okListener)
            .setNegativeButton(android.R.string.cancel, okListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Ends an info fetch and opens the info dialog. The task and item fields are cleared at once;
     * the dialog work is posted to mainHandler so it runs on the main thread whatever thread calls
     * this.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
    {
        trackInfoTask = null;
        trackInfoItem = null;
        if(mainHandler != null)
        {
            mainHandler.post(
                new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // The progress dialog is removed rather than dismissed, so the next
                        // request creates a fresh one and onPrepareDialog starts a new fetch for
                        // it.
                        removeDialog(3);
                        fillTrackInfo(item, info);
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                        // The analytics label depends on isNewBadHtml for the item's URI, the same
                        // test that decides whether a live item is fetched remotely.
                        if(isNewBadHtml(item.uri))
                        {
                            Analytics.logScreenView("Radio", "Show Track Info", "Valid 7.html");
                        }
                        else
                        {
                            Analytics.logScreenView("Radio", "Show Track Info", "Invalid 7.html");
                        }
                    }
                });
        }
    }

    /**
     * Fills the fields that dialog 2 displays. With real Shoutcast info, the song title is
     * appended to the item title and a five-line status block is built. Artist, album and year are
     * always blanked, so onPrepareDialog hides those sections for freshly fetched info.
     */
    private void fillTrackInfo(AudioItem item, ShoutcastInfo info)
    {
        // The comparison with ShoutcastInfo.empty() is by reference, so only that exact
        // placeholder object takes the plain branch.
        if(info != null && info != ShoutcastInfo.empty())
        {
            String lineSeparator = System.getProperty("line.separator");
            if(info.getSongTitle().length() > 0)
            {
                // The song title is separated by a blank line. On Android, where line.separator is
                // "\n", a station "Jazz FM" playing "Tune" shows as "Jazz FM\n\nTune".
                trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
            }
            else
            {
                trackInfoTitle = item.title;
            }

            // Lines in order: online or offline (any non-zero online value counts as online),
            // current and unique listeners, peak listeners, maximum listeners, and bitrate.
            trackInfoShoutcast = new StringBuilder()
                .append(info.online != 0
                    ? getString(R.string.metadata_status_online)
                    : getString(R.string.metadata_status_offline))
                .append(lineSeparator)
                .append(getString(R.string.metadata_current_listeners,
                    info.currentListeners, info.uniqueListeners))
                .append(lineSeparator)
                .append(getString(R.string.metadata_peak_listeners, info.peakListeners))
                .append(lineSeparator)
                .append(getString(R.string.metadata_max_listeners, info.maxListeners))
                .append(lineSeparator)
                .append(getString(R.string.metadata_bitrate, info.bitrate))
                .toString();
        }
        else
        {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Request 50 returns from the system write-settings screen opened by
     * requestWriteSettingsPermission. With the permission now granted and a request pending, the
     * flow goes on to the storage step; otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch(requestCode)
        {
            case 50:
                if(canWriteSettings())
                {
                    if(pendingRequestCode != -1 && pendingTrackPosition != -1)
                    {
                        requestStorageAndSetSound(pendingRequestCode, pendingTrackPosition);
                    }
                }
                else
                {
                    pendingRequestCode = -1;
                    pendingTrackPosition = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Before Android M (API 23) no runtime grant is needed to write system settings, so the result
     * is true there.
     */
    private boolean canWriteSettings()
    {
        boolean result = true;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Records the pending request, then explains why the write-settings permission is needed. OK
     * opens the system screen for this package with request code 50; Cancel or dismissing clears
     * the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int index)
    {
        pendingRequestCode = requestCode;
        pendingTrackPosition = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    switch(which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                            // This is the action string of Settings.ACTION_MANAGE_WRITE_SETTINGS,
                            // and the package: URI opens the page for this app directly.
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            intent.setData(Uri.parse("package:com.mivorio.dev628627.app696305"));
                            startActivityForResult(intent, 50);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingTrackPosition = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    pendingRequestCode = -1;
                    pendingTrackPosition = -1;
                }
            });
    }

    /**
     * Second step of setting a sound: make sure storage writing is allowed, then call setAsSound.
     * The sound request codes 1, 2 and 3 double as permission request codes, so
     * onRequestPermissionsResult can tell which sound type to set when the answer arrives.
     */
    private void requestStorageAndSetSound(int requestCode, int index)
    {
        pendingRequestCode = requestCode;
        pendingTrackPosition = index;

        // When the user refused before, an explanation dialog comes first and its OK button asks
        // again. Otherwise the system prompt is shown directly.
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if(ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            switch(which)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Radio194181.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingRequestCode);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingRequestCode = -1;
                                    pendingTrackPosition = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            pendingRequestCode = -1;
                            pendingTrackPosition = -1;
                        }
                    });
            }
            else
            {
                // No explanation needed, ask the user for permission.
                ActivityCompat.requestPermissions(this,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    requestCode);
            }
        }
        else
        {
            // Permission already held: the request code is mapped to a RingtoneManager type and
            // the work runs at once, then the pending request is cleared.
            switch(requestCode)
            {
                case 1:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackPosition = -1;
        }
    }

    /**
     * Completes a storage permission request started by requestStorageAndSetSound. The request
     * code selects the sound type and the stored pending index selects the track. A grant needs a
     * non-empty result array whose first entry is PERMISSION_GRANTED; an empty array means the
     * request was interrupted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch(requestCode)
        {
            case 1:
            {
                if(grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2:
            {
                if(grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3:
            {
                if(grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared for every code, including ones passed to the superclass,
        // so a stale index cannot be reused later.
        pendingRequestCode = -1;
        pendingTrackPosition = -1;
    }

    /**
     * Dispatches a long-press menu choice. The item id is the row index and the group id picks the
     * action. An id of -1, or an unknown group, goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean handled = true;
        int index = item.getItemId();
        if(index != -1)
        {
            switch(item.getGroupId())
            {
                case 1:
                    //ringtone
                    if(ringtoneAllowed)
                    {
                        // Writing system settings is checked before storage, so the full flow can
                        // be settings screen, then storage prompt, then setAsSound, with the
                        // pending fields carrying the request across both round trips.
                        if(canWriteSettings())
                        {
                            requestStorageAndSetSound(1, index);
                        }
                        else
                        {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;

                case 2:
                    //notification
                    if(notificationAllowed)
                    {
                        if(canWriteSettings())
                        {
                            requestStorageAndSetSound(2, index);
                        }
                        else
                        {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;

                case 3:
                    //alarm
                    if(alarmAllowed)
                    {
                        if(canWriteSettings())
                        {
                            requestStorageAndSetSound(3, index);
                        }
                        else
                        {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;

                case 4:
                    //share
                    if(shareAllowed)
                    {
                        Intent sendIntent = null;

                        if(playlist != null)
                        {
                            AudioItem itemToShare = playlist.getItem(index);
                            if(itemToShare != null)
                            {
                                // describeItem returns "" for an item with neither title nor URI;
                                // the share text then falls back to a message naming the app.
                                String shareText = describeItem(itemToShare);

                                if(shareText.length() == 0)
                                {
                                    shareText =
                                        getString(R.string.listening_to, AppInfo.getAppName(this, defaultColor));
                                }

                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if(sendIntent != null)
                        {
                            startActivity(sendIntent);
                        }
                    }
                    break;

                case 6:
                    // Show track info popup
                    if(playlist != null)
                    {
                        AudioItem item2 = playlist.getItem(index);
                        if(item2 != null)
                        {
                            item2.type.isLive();
                            // The item is stored before showDialog(3), because onPrepareDialog for
                            // the progress dialog reads trackInfoItem to start the fetch.
                            trackInfoItem = item2;
                            showDialog(3);
                        }
                    }
                    break;

                // Groups 11 and 12 request a download of a downloadable, non-live item. Group 11
                // passes true as the last download argument and as the AUTOPLAY extra; group 12
                // passes false in both places. Group 11 also logs a play event.
                case 11:
                    if(playlist != null)
                    {
                        AudioItem item2 = playlist.getItem(index);
                        if(item2 != null && item2.isDownloadable() && !item2.type.isLive())
                        {
                            if(audioCacheService != null)
                            {
                                audioCacheService.download(item2.uri, false, true);
                            }
                            else
                            {
                                // Without a connected cache service, the same request is sent as a
                                // DOWNLOAD intent, which starts the service.
                                Intent intent = new Intent(
                                    "com.mivorio.dev628627.app696305.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);

                                intent.putExtra("com.mivorio.dev628627.app696305.extra.FROM_URI", item2.uri);
                                intent.putExtra("com.mivorio.dev628627.app696305.extra.AUTOPLAY", true);
                                startService(intent);
                            }

                            buildEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", "Radio194181");
                        }
                    }
                    break;

                case 12:
                    if(playlist != null)
                    {
                        AudioItem item2 = playlist.getItem(index);
                        if(item2 != null && item2.isDownloadable() && !item2.type.isLive())
                        {
                            if(audioCacheService != null)
                            {
                                audioCacheService.download(item2.uri, false, false);
                            }
                            else
                            {
                                Intent intent = new Intent(
                                    "com.mivorio.dev628627.app696305.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);

                                intent.putExtra("com.mivorio.dev628627.app696305.extra.FROM_URI", item2.uri);
                                intent.putExtra("com.mivorio.dev628627.app696305.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                // Cancelling a download needs the connected cache service; there is no intent
                // fallback, so without a connection the choice does nothing.
                case 13:
                    // cancel download
                    if(playlist != null && audioCacheService != null)
                    {
                        AudioItem item2 = playlist.getItem(index);
                        if(item2 != null)
                        {
                            audioCacheService.cancelDownload(item2.uri);
                        }
                    }
                    break;

                // Groups 14 and 15 both start the row's track and log a play event, exactly as
                // tapping the row does.
                case 14:
                    //play
                    playTrack(index);
                    buildEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio194181");
                    break;

                case 15:
                    playTrack(index);
                    buildEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio194181");
                    break;

                // Pause and stop act only when the service is playing this playlist and the row is
                // its current track, so the menu of another row cannot interrupt playback.
                case 16:
                    // Pause
                    if(audioService != null && playlist != null)
                    {
                        boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                        if(isSamePlaylist && playlist.isCurrentIndex(index))
                        {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;

                case 17:
                    // Stop
                    if(audioService != null && playlist != null)
                    {
                        boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                        if(isSamePlaylist && playlist.isCurrentIndex(index))
                        {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;

                // For the playing row of this playlist, the service's position is reset as well as
                // the stored progress. For any other row only the stored progress is set to 0. The
                // list is redrawn only when something was actually cleared.
                case 18:
                    // Clear progress
                    boolean clear = false;
                    if(audioService != null && playlist != null)
                    {
                        boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                        if(isSamePlaylist && playlist.isCurrentIndex(index))
                        {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetPosition();
                            // Clear progress
                            if(audioCacheService != null)
                            {
                                audioCacheService.setItemProgress(playlist.getUri(index), 0);
                            }
                            clear = true;
                        }
                        else if(audioCacheService != null)
                        {
                            audioCacheService.setItemProgress(playlist.getUri(index), 0);
                            clear = true;
                        }
                    }

                    if(clear)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    break;

                case 19:
                    if(playlist != null)
                    {
                        AudioItem item2 = playlist.getItem(index);
                        if(item2 != null)
                        {
                            if(audioCacheService != null)
                            {
                                audioCacheService.deleteItem(item2.uri);
                            }
                            else
                            {
                                Intent intent = new Intent(
                                    "com.mivorio.dev628627.app696305.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);

                                intent.putExtra("com.mivorio.dev628627.app696305.extra.FROM_URI", item2.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        }
        else
        {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * True only when the service is connected, this screen has a playlist, and the service's list
     * is the same playlist. Receivers and transport buttons use it to decide whether service
     * events concern this screen.
     */
    private boolean isPlayingThisPlaylist()
    {
        return audioService != null &&
            playlist != null &&
            playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Picks the play order from the local list first, then the service, then SEQUENTIAL. A
     * playlist that exists wins even when its order field is null.
     */
    private Playlist.PlaylistOrder getPlaylistMode()
    {
        Playlist.PlaylistOrder order = null;

        if(order == null)
        {
            if(playlist != null)
            {
                order = playlist.order;
            }
            else
            {
                if(audioService != null)
                {
                    order = audioService.getPlaylistOrder();
                }
                else
                {
                    order = Playlist.PlaylistOrder.SEQUENTIAL;
                }
            }
        }

        return order;
    }

    /**
     * Fills dialog 2 from the track-info fields, or, for dialog 3, starts the fetch that will
     * later open dialog 2. It runs on every showDialog call, so each showDialog(3) starts a new
     * fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        // Each of the five sections has a heading, a rule and a text view. All three are shown
        // together when the matching field is non-empty and hidden together otherwise, so blank
        // metadata leaves no empty heading.
        if(id == 2)
        {
            if(showingTrackInfo && trackInfoView != null)
            {
                TextView tv;
                View view;

                tv = (TextView)trackInfoView.findViewById(R.id.title_text);
                if(tv != null)
                {
                    if(trackInfoTitle != null && trackInfoTitle.length() > 0)
                    {
                        tv.setText(trackInfoTitle);
                    }
                    else
                    {
                        tv.setText(getString(R.string.track_has_no_title));
                    }
                }

                view = trackInfoView.findViewById(R.id.artist_heading);
                View rule = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView)trackInfoView.findViewById(R.id.artist_text);

                if(trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if(view != null)
                    {
                        view.setVisibility(View.VISIBLE);
                    }
                    if(rule != null)
                    {
                        rule.setVisibility(View.VISIBLE);
                    }
                    if(tv != null)
                    {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(view != null)
                    {
                        view.setVisibility(View.GONE);
                    }
                    if(rule != null)
                    {
                        rule.setVisibility(View.GONE);
                    }
                    if(tv != null)
                    {
                        tv.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.album_heading);
                rule = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView)trackInfoView.findViewById(R.id.album_text);

                if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if(view != null)
                    {
                        view.setVisibility(View.VISIBLE);
                    }
                    if(rule != null)
                    {
                        rule.setVisibility(View.VISIBLE);
                    }
                    if(tv != null)
                    {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(view != null)
                    {
                        view.setVisibility(View.GONE);
                    }
                    if(rule != null)
                    {
                        rule.setVisibility(View.GONE);
                    }
                    if(tv != null)
                    {
                        tv.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.year_heading);
                rule = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView)trackInfoView.findViewById(R.id.year_text);

                if(trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if(view != null)
                    {
                        view.setVisibility(View.VISIBLE);
                    }
                    if(rule != null)
                    {
                        rule.setVisibility(View.VISIBLE);
                    }
                    if(tv != null)
                    {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(view != null)
                    {
                        view.setVisibility(View.GONE);
                    }
                    if(rule != null)
                    {
                        rule.setVisibility(View.GONE);
                    }
                    if(tv != null)
                    {
                        tv.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.shoutcast_heading);
                rule = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if(view != null)
                    {
                        view.setVisibility(View.VISIBLE);
                    }
                    if(rule != null)
                    {
                        rule.setVisibility(View.VISIBLE);
                    }
                    if(tv != null)
                    {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(view != null)
                    {
                        view.setVisibility(View.GONE);
                    }
                    if(rule != null)
                    {
                        rule.setVisibility(View.GONE);
                    }
                    if(tv != null)
                    {
                        tv.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.description_heading);
                rule = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView)trackInfoView.findViewById(R.id.description_text);

                if(trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if(view != null)
                    {
                        view.setVisibility(View.VISIBLE);
                    }
                    if(rule != null)
                    {
                        rule.setVisibility(View.VISIBLE);
                    }
                    if(tv != null)
                    {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        // Restoring the scroll is posted so it runs after the text has been laid
                        // out. It happens only in the branch where a description is present.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null)
                        {
                            scrollView.post(
                                new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                        }
                    }
                }
                else
                {
                    if(view != null)
                    {
                        view.setVisibility(View.GONE);
                    }
                    if(rule != null)
                    {
                        rule.setVisibility(View.GONE);
                    }
                    if(tv != null)
                    {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if(id == 3)
        {
            // A live item with a URI that passes isNewBadHtml is fetched remotely; a live item
            // that fails that test shows empty info at once. A non-live item is read from an asset
            // file descriptor when it is an asset, and otherwise from its stream.
            final AudioItem getItem = trackInfoItem;
            if(getItem != null)
            {
                if(getItem.type.isLive())
                {
                    // isNewBadHtml is true for any non-null URI other than lastBadTrackHtml; for
                    // example, with lastBadTrackHtml still null, every live item with a URI is
                    // fetched.
                    if(isNewBadHtml(getItem.uri))
                    {
                        trackInfoItem = getItem;
                        TrackInfoCallback listener =
                            new TrackInfoCallback()
                            {
                                public void onCompletion(AudioItem readItem, ShoutcastInfo info)
                                {
                                    showTrackInfo(getItem, info);
                                }

                                public void onError(int error)
                                {
                                    trackInfoTask = null;
                                    trackInfoItem = null;
                                    // On error, the failure is reported through
                                    // TrackInfoPlayerListener and TrackInfoUnavailableRunnable
                                    // runs, after the task and item fields are cleared so a new
                                    // request can begin.
                                    new TrackInfoPlayerListener(Radio194181.this, getItem).onError(getItem.uri, error);
                                    new TrackInfoUnavailableRunnable(Radio194181.this).run();
                                }
                            };

                        RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(listener);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[] { getItem.uri });
                    }
                    else
                    {
                        showTrackInfo(getItem, ShoutcastInfo.empty());
                    }
                }
                else
                {
                    trackInfoItem = getItem;
                    TrackInfoCallback listener =
                        new TrackInfoCallback()
                        {
                            // For non-live items the fetched info is not used; the dialog always
                            // opens with empty Shoutcast info.
                            public void onCompletion(AudioItem readItem, ShoutcastInfo info)
                            {
                                showTrackInfo(getItem, ShoutcastInfo.empty());
                            }

                            public void onError(int error)
                            {
                                trackInfoTask = null;
                                trackInfoItem = null;
                                new TrackInfoUnavailableRunnable(Radio194181.this).run();
                            }
                        };

                    if(getItem.isAsset())
                    {
                        AssetInfoTask trackTask = new AssetInfoTask(new Radio194181TrackInfoMetadataListener(this, getItem));
                        trackInfoTask = trackTask;
                        try
                        {
                            // An asset path is prefixed with the playlist folder when one is set.
                            // Folder "radio" and URI "a.mp3" give "radio/a.mp3" under the app's
                            // assets.
                            String path = getItem.uri;
                            if(playlist != null && playlist.folder != null && !"".equals(playlist.folder))
                            {
                                path = playlist.folder + "/" + path;
                            }
                            trackTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                        }
                        catch(IOException e)
                        {
                            // When the asset cannot be opened, the dialog still opens, with empty
                            // info, after the progress dialog is removed.
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if(mainHandler != null)
                            {
                                mainHandler.post(
                                    new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(3);
                                            showTrackInfo(getItem, ShoutcastInfo.empty());
                                        }
                                    });
                            }
                        }
                    }
                    else
                    {
                        StreamTrackInfoTask streamTask = new StreamTrackInfoTask(listener);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[] { getItem.uri });
                    }
                }
            }
            else
            {
                // With no item to look up, only the progress dialog is removed and an error screen
                // view is logged.
                if(mainHandler != null)
                {
                    mainHandler.post(
                        new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(3);
                            }
                        });
                }
                Analytics.logScreenView("Radio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    /**
     * Creates the managed dialogs. The Activity keeps each created dialog until removeDialog is
     * called: dialog 2 is reused, and its view is kept in trackInfoView for onPrepareDialog, while
     * dialog 3 is removed after each use so it is rebuilt.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch(id)
        {
            // OK and cancel both clear showingTrackInfo, so a later save does not restore a dialog
            // the user closed.
            case 2:
                trackInfoView =
                    LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                showingTrackInfo = false;
                            }
                        })
                    .setOnCancelListener(
                        new DialogInterface.OnCancelListener()
                        {
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                    .create();
                break;

            case 3:
                ProgressDialog progress =
                    new ProgressDialog(this);

                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog stops the running fetch and removes the dialog.
                // With no task running, the listener leaves everything as it is.
                progress.setOnCancelListener(
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            if(trackInfoTask != null)
                            {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                trackInfoItem = null;
                                removeDialog(3);
                            }
                        }
                    });

                dialog = progress;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Handles the control bar buttons. Play, pause and stop go to the service whenever it is
     * connected. Previous and next go to it only when it is playing this playlist, and otherwise
     * just move the local selection.
     */
    @Override
    public void onClick(View v)
    {
        Intent i;
        int index;

        if(v == null)
        {
            return;
        }

        switch(v.getId())
        {
            // Playing hands this playlist to the service and starts the current index, or index 0
            // when there is no playlist, with PLAYER_TYPE 3 in the intent.
            case R.id.play:
                if(audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    i = new Intent(
                        audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());

                    index = playlist != null ? playlist.getCurrentIndex() : 0;
                    i.putExtra("com.mivorio.dev628627.app696305.extra.TRACK_INDEX", index);
                    i.putExtra("com.mivorio.dev628627.app696305.extra.PLAYER_TYPE", 3);
                    startService(i);

                    buildEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio194181");
                }
                break;

            case R.id.pause:
                if(audioService != null)
                {
                    startService(new Intent(audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass()));
                }
                break;

            case R.id.stop:
                if(audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass()));
                }
                break;

            // When the service is busy with another list, previous and next only move this list's
            // current row and redraw it; nothing starts playing.
            case R.id.prev:
                if(isPlayingThisPlaylist())
                {
                    startService(new Intent(audioService.getPreviousAction(),
                        null,
                        this,
                        audioService.getClass()));
                }
                else
                {
                    if(playlist != null)
                    {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case R.id.next:
                if(isPlayingThisPlaylist())
                {
                    startService(new Intent(audioService.getNextAction(),
                        null,
                        this,
                        audioService.getClass()));
                }
                else
                {
                    if(playlist != null)
                    {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            // Toggles between SEQUENTIAL and SHUFFLE, using the same lookup order as
            // getPlaylistMode.
            case R.id.indicator_shuffle:
                if(getPlaylistMode() == Playlist.PlaylistOrder.SEQUENTIAL)
                {
                    setPlaylistMode(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setPlaylistMode(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;

            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. With no playlist the current
            // mode counts as OFF, so the first press selects ONE_TRACK.
            case R.id.indicator_repeat:
                Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch(mode)
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
                break;
        }
    }

    /**
     * Inflates the options menu and trims it to this screen. The share item is forced into the
     * toolbar with its icon, and the refresh item is kept only for expandable lists. That item is
     * remembered so the spinner can be attached to it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if(shareMenuShown)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if(shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if(needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);

            // Starts a spinner that was requested before the menu existed, for example by an
            // expansion begun in onCreate.
            if(startProgressWhenReady)
            {
                startRefreshing();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // This calls the superclass overload that also takes the inflater and a flag, not the
        // single-argument framework method.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the toolbar actions. Shuffle choices return false, so the superclass still sees
     * them; the share, refresh, stop, go-to-current and repeat actions report themselves handled
     * (repeat only when a playlist exists).
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        boolean handled = false;
        switch(item.getItemId())
        {
            case R.id.share:
                {
                    String shareText = "";
                    // The service's now-playing text is preferred, unless it equals the no_track
                    // string. Its current item's URI is appended when shareable. This path is used
                    // whenever the service has a track, even one from another playlist.
                    if(audioService != null && audioService.hasCurrentTrack())
                    {
                        String title = audioService.getNowPlayingText();
                        if(title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track)))
                        {
                            shareText = getString(R.string.listening_to, title);
                        }

                        AudioItem item2 = audioService.getCurrentItem();
                        if(item2 != null && item2.hasShareableUri())
                        {
                            if(shareText.length() > 0)
                            {
                                shareText += " ";
                            }
                            shareText += item2.uri;
                        }
                    }
                    else if(playlist != null)
                    {
                        // Without a service track, the list's current item is described instead,
                        // and an index of -1 leaves the text empty.
                        if(playlist.getCurrentIndex() != -1)
                        {
                            AudioItem item2 = playlist.getCurrentItem();
                            shareText = describeItem(item2);
                        }
                    }

                    // Empty text falls back to the listening_to message with the app name, so the
                    // share sheet always receives some text.
                    if(shareText.length() == 0)
                    {
                        shareText =
                            getString(R.string.listening_to, AppInfo.getAppName(this, defaultColor));
                    }

                    Intent sendIntent = new Intent(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                    startActivity(sendIntent);
                }
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.PlaylistOrder.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                if(playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if(playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if(playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            // Saving the scroll position first lets setupRecyclerList return to the same row when
            // the expanded list arrives.
            case R.id.refresh:
                // Refresh playlist
                savePreferences();
                expandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio194181");
                Analytics.logScreenView("Radio", "Refresh", null);
                handled = true;
                break;

            case R.id.stop:
                if(audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass()));
                }
                handled = true;
                break;

            // Puts the current track's row at the top of the list, offset 0. An invalid or missing
            // current index shows a toast instead.
            case R.id.goto_current_track:
                if(playlist != null && playlist.isValidIndex(playlist.getCurrentIndex()))
                {
                    layoutManager.scrollToPositionWithOffset(playlist.getCurrentIndex(), 0);
                }
                else
                {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;

            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Shows the refresh spinner as the menu item's action view when the item exists; otherwise it
     * records the request for onCreateOptionsMenu.
     */
    private void startRefreshing()
    {
        if(refreshItem != null)
        {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }

    /**
     * Removes the spinner if the item exists, and always clears any request still waiting for the
     * menu.
     */
    void stopRefreshing()
    {
        if(refreshItem != null)
        {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Marks that the activity is being kept across a configuration change; onPause clears the mark
     * again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Refreshes the control bar from the service, but only when the service is playing this
     * playlist. The title is fetched only when no title view is cached yet. Elapsed time comes
     * from the service position, with -1 shown as 0:00, and the progress updater is scheduled for
     * one second later while playing.
     */
    void updatePlaybackUi()
    {
        if(audioService != null && isPlayingThisPlaylist())
        {
            // Update radio_controls
            if(audioService.hasCurrentTrack())
            {
                if(trackTitleView == null)
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int seekPosition = audioService.getPosition();
                if(seekPosition != -1)
                {
                    setTimeText(TimeFormat.format(seekPosition));
                }
                else
                {
                    setTimeText("0:00");
                }

                if(audioService.isPlaying() && timeCurrentView != null)
                {
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            }
            else
            {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // Pause is shown only while playing this playlist; in every other case play is shown.
        // Exactly one of the two buttons is visible once both have been found.
        boolean showingPause = isPlaying && isPlayingThisPlaylist();

        if(playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if(playButton != null)
        {
            if(showingPause)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if(pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if(pauseButton != null)
        {
            if(showingPause)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Starts flashing the elapsed time; used when this playlist is paused.
     */
    private void startBlink()
    {
        if(blinker != null)
        {
            blinker.start();
        }
    }

    /**
     * Stops the flashing and forces the time visible, so the clock never stays hidden when the
     * blink ends on an off phase. Without a time view it does nothing, and the blinker keeps
     * running.
     */
    private void stopBlink()
    {
        if(blinker != null && timeCurrentView != null)
        {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Zeroes the seek bar, looking it up again if it was dropped in onStop, and shows 0:00.
     */
    private void resetProgress()
    {
        if(seekBar == null)
        {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }

        if(seekBar != null)
        {
            seekBar.setProgress(0);
        }

        setTimeText("0:00");
    }

    /**
     * Shows a title in the control bar and stores it in statusText, which the Stopped and
     * now-playing handlers compare against the no_track string.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;

        if(trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if(trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    /**
     * Writes the elapsed time, finding the view on first use. Other code reads timeCurrentView
     * directly, so this lookup is what makes the field available to them.
     */
    private void setTimeText(String time)
    {
        if(timeCurrentView == null)
        {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }

        if(timeCurrentView != null)
        {
            timeCurrentView.setText(time);
        }
    }

    /**
     * Repeats once a second while the service is playing. It updates the seek bar and time when a
     * seek bar is known, otherwise only the time. It stops rescheduling as soon as the service is
     * gone or not playing.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if(audioService == null)
            {
                return;
            }

            // The next run is posted on whichever view is in use, seek bar or time view.
            if(seekBar != null)
            {
                // update seek bar
                int seekPosition = audioService.getPosition();
                if(seekPosition != -1)
                {
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormat.format(seekPosition));
                }
                else
                {
                    seekBar.setProgress(seekPosition);
                    setTimeText("0:00");
                }

                if(audioService.isPlaying())
                {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            else
            {
                // update time
                int seekPosition = audioService.getPosition();
                if(seekPosition != -1)
                {
                    setTimeText(TimeFormat.format(seekPosition));
                }
                else
                {
                    setTimeText("0:00");
                }

                if(audioService.isPlaying())
                {
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * True only when the cache service is connected, the URL is non-empty, and the file the cache
     * service maps that URL to exists on disk.
     */
    private boolean isCachedFilePresent(String url)
    {
        return audioCacheService != null && url != null && url.length() > 0 &&
            new File(audioCacheService.getItemPath(url)).exists();
    }

    /**
     * Reconciles cache entries with the files on disk and with what the service is playing, off
     * the main thread. doInBackground returns whether any entry changed, and onPostExecute redraws
     * the list only in that case.
     */
    final class CacheSyncTask extends AsyncTask<Object, Integer, Boolean>
    {
        @Override
        protected Boolean doInBackground(Object... args)
        {
            boolean dirty = false;

            if(playlist == null || audioCacheService == null)
            {
                return Boolean.valueOf(dirty);
            }

            // When caching is turned off, every entry marked complete is marked incomplete in the
            // loop below, whether or not its file exists.
            boolean enforceCacheFiles = CacheSettings.isCachingEnabled();

            boolean autoFetch = CacheSettings.isAutoDownloadEnabled();

            if(audioService != null)
            {
                Playlist playingList = audioService.getPlaylist();
                boolean isSamePlaylist = playlist.isSameAs(playingList);
                AudioItem serviceItem;
                if(isSamePlaylist)
                {
                    serviceItem = audioService.getCurrentItem();
                }
                else
                {
                    // For another playlist, a placeholder from AudioItem.empty() stands in for the
                    // service's current item when rows are compared.
                    serviceItem = AudioItem.empty();
                }

                int size = playlist.size();
                String url;
                AudioItem cursor;
                int i = 0;

                // isCancelled is checked for every row, so onStop can end a long pass early.
                while(i < size && !isCancelled())
                {
                    cursor = playlist.getItem(i);
                    if(cursor != null)
                    {
                        url = cursor.uri;
                        boolean isServiceItem = cursor.isSameTrack(serviceItem);

                        // An entry marked complete loses that mark when caching is off or its file
                        // is missing. For example, a deleted file with caching on gives
                        // item.complete true but no file, so setItemComplete(url, false) runs and
                        // the pass is marked dirty.
                        if(audioCacheService.containsItem(url))
                        {
                            CacheItem item = audioCacheService.getCacheItem(url);
                            // A complete entry stays complete only while caching is on and its file is on disk
                            if(item.complete && !(enforceCacheFiles && isCachedFilePresent(url)))
                            {
                                audioCacheService.setItemComplete(url, false);
                                dirty = true;
                            }

                            CacheItem.CacheState state = item.state;
                            // With auto-download on, queued entries for downloadable non-live
                            // items are started. PLAYING or STREAMING entries that are not the
                            // service's current item are reset to STOPPED.
                            if(autoFetch && state == CacheItem.CacheState.QUEUED)
                            {
                                if(cursor.isDownloadable() && !cursor.type.isLive())
                                {
                                    audioCacheService.download(cursor.uri, false, false);
                                }
                            }
                            else if(state == CacheItem.CacheState.PLAYING ||
                                state == CacheItem.CacheState.STREAMING)
                            {
                                if(!isSamePlaylist || !isServiceItem)
                                {
                                    audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    dirty = true;
                                }
                            }
                        }

                        // The service's current item gets STREAMING, PLAYING or PAUSED to match
                        // the service, and each such update marks the pass dirty.
                        if(isSamePlaylist && isServiceItem)
                        {
                            if(audioService.isPlaying())
                            {
                                if(audioService.isStreaming())
                                {
                                    audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    dirty = true;
                                }
                                else
                                {
                                    audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    dirty = true;
                                }
                            }
                            else if(audioService.isPaused())
                            {
                                audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                dirty = true;
                            }
                        }
                    }
                    i++;
                }
            }
            else
            {
                // Without a service only file completeness is checked, since play states cannot be
                // compared.
                int size = playlist.size();
                String url;
                AudioItem cursor;
                int i = 0;

                while(i < size && !isCancelled())
                {
                    cursor = playlist.getItem(i);
                    if(cursor != null)
                    {
                        url = cursor.uri;
                        if(audioCacheService.containsItem(url))
                        {
                            CacheItem item = audioCacheService.getCacheItem(url);
                            // A complete entry stays complete only while caching is on and its file is on disk
                            if(item.complete && !(enforceCacheFiles && isCachedFilePresent(url)))
                            {
                                audioCacheService.setItemComplete(url, false);
                                dirty = true;
                            }
                        }
                    }
                    i++;
                }
            }

            return Boolean.valueOf(dirty);
        }

        /**
         * A cancelled pass, or one that changed nothing, leaves the list as it is.
         */
        @Override
        protected void onPostExecute(Boolean result)
        {
            if(!isCancelled() && result)
            {
                if(recyclerView != null)
                {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled()
        {
        }
    }

    /**
     * Receives SetRingtoneService results. Neither the success action nor the error action changes
     * anything on this screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if("com.mivorio.dev628627.app696305.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                // Nothing to do.
            }
        }
    }

    /**
     * Applies results from the playlist manager. Loaded and expanded lists replace the current
     * one, NOT_LOADED starts an expansion, and ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if("com.mivorio.dev628627.app696305.Radio194181.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                boolean playlistChanged = false;

                // Decided before the list is replaced: the service gets the new list afterwards
                // only if it had none or was holding this same playlist.
                if(audioService != null &&
                    (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist)))
                {
                    playlistChanged = true;
                }

                // The new list keeps the current play order, but its repeat mode is reset to OFF.
                Playlist.RepeatMode oldRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaylistOrder oldOrder = getPlaylistMode();
                Playlist newPlaylist = Radio194181_PlaylistManager.getCurrentPlaylist();

                if(newPlaylist != null)
                {
                    playlist = newPlaylist;

                    playlist.repeatMode = oldRepeatMode;
                    playlist.order = oldOrder;

                    // The service is synced first, which carries its current track into the new
                    // list. The list is shown only after that, so the right row appears current.
                    syncServicePlaylist(playlist);

                    setupRecyclerList();

                    // A loaded list is written back to the file right away. An expanded list is
                    // not, because the EXPAND intent already asked the manager to save after
                    // expanding.
                    savePlaylistFile();

                    if(playlistChanged)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // Update radio_controls if we're playing.
                    updatePlaybackUi();

                    // A paused stream from this list restarts the clock blink, as
                    // onServiceConnected does.
                    if(audioService != null)
                    {
                        if(isPlayingThisPlaylist())
                        {
                            if(audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                            {
                                startBlink();
                            }
                        }
                    }
                }
            }
            else if("com.mivorio.dev628627.app696305.Radio194181.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // A missing or too old file falls back to rebuilding the list, which also starts
                // the spinner.
                expandPlaylist();
            }
            else if("com.mivorio.dev628627.app696305.Radio194181.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same adoption as for a loaded list, without saving. The spinner is stopped even
                // when the manager produced no playlist.
                boolean playlistChanged = false;

                if(audioService != null &&
                    (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist)))
                {
                    playlistChanged = true;
                }

                Playlist.RepeatMode oldRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaylistOrder oldOrder = getPlaylistMode();

                Playlist newPlaylist = Radio194181_PlaylistManager.getCurrentPlaylist();
                if(newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.order = oldOrder;

                    syncServicePlaylist(playlist);

                    setupRecyclerList();

                    if(playlistChanged)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshing();
            }
            else if("com.mivorio.dev628627.app696305.Radio194181.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // Nothing to do.
            }
            else if("com.mivorio.dev628627.app696305.Radio194181.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The STATUS extra holds a PlaylistStatus name. Only ERROR_EXPANDING needs
                // handling, since that is the only failure that leaves a spinner running.
                String statusText = intent.getStringExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.STATUS");
                if(statusText != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch(status)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshing();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Mirrors AudioService broadcasts into the control bar and list: state changes, position
     * ticks, now-playing text and errors.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            // Only react when the service is playing this activity's playlist.
            if(!isPlayingThisPlaylist())
            {
                return;
            }

            if("com.mivorio.dev628627.app696305.broadcast.STATE_CHANGED".equals(action))
            {
                final String stateText = intent.getStringExtra("com.mivorio.dev628627.app696305.extra.STATE");
                intent.getIntExtra("com.mivorio.dev628627.app696305.extra.PLAYER_TYPE", 0);

                // The STATE extra holds a PlaybackState name. Each case fixes the play or pause
                // button, the blink and the progress display; every state change then redraws the
                // list so the row indicators follow.
                switch(AudioService.PlaybackState.valueOf(stateText))
                {
                    // Preparing shows pause at once and zeroes the progress, so the controls react
                    // before audio starts.
                    case Preparing:
                        // Get the track title from the service
                        if(audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        stopBlink();

                        if(seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");
                        break;

                    // On Stopped the title is blanked, unless it already shows the no_track text.
                    case Stopped:
                        resetProgress();

                        updatePlayPauseButtons(false);

                        stopBlink();

                        if(statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;

                    // Paused shows play and starts flashing the time; Playing restarts the
                    // once-a-second updater through updatePlaybackUi.
                    case Paused:
                        updatePlayPauseButtons(false);

                        startBlink();
                        break;

                    case Playing:
                        updatePlaybackUi();

                        updatePlayPauseButtons(true);

                        stopBlink();
                        break;

                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if("com.mivorio.dev628627.app696305.broadcast.POSITION_CHANGED".equals(action))
            {
                // The position defaults to 0 when the extra is missing, which shows as 0:00.
                if(seekBar != null)
                {
                    int newPosition = intent.getIntExtra("com.mivorio.dev628627.app696305.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(newPosition);
                    setTimeText(TimeFormat.format(newPosition));
                }
                else
                {
                    int newPosition = intent.getIntExtra("com.mivorio.dev628627.app696305.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormat.format(newPosition));
                }
            }
            else if("com.mivorio.dev628627.app696305.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Empty or missing text shows the no_track string. While stopped, a non-empty text
                // is blanked unless no_track is already shown; for example, with statusText
                // "Station A" and state Stopped, the title becomes "".
                String title = intent.getStringExtra("com.mivorio.dev628627.app696305.extra.NOW_PLAYING_TEXT");

                if(title != null && title.length() != 0)
                {
                    if(audioService != null &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                    {
                        if(statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            title = "";
                        }
                    }
                }
                else
                {
                    title = getString(R.string.no_track);
                }

                setTrackTitle(title);
            }
            else if("com.mivorio.dev628627.app696305.broadcast.TRACK_CHANGED".equals(action))
            {
                // Nothing to do.
            }
            else if("com.mivorio.dev628627.app696305.broadcast.ERROR".equals(action))
            {
                // An error message replaces the title; a missing message leaves the title as it
                // was.
                String errorText = intent.getStringExtra("com.mivorio.dev628627.app696305.extra.ERROR_MESSAGE");
                if(errorText != null)
                {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    /**
     * Returns true for any non-null URL that differs from lastBadTrackHtml. For example, with
     * lastBadTrackHtml "x", both "y" and any other non-null URL give true, "x" gives false, and
     * null gives false.
     */
    private boolean isNewBadHtml(String url)
    {
        boolean isGood = url != null && !url.equals(lastBadTrackHtml);
        return isGood;
    }
}
