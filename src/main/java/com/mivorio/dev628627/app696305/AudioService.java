package com.mivorio.dev628627.app696305;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.text.format.DateUtils;

import java.io.IOException;

/**
 * Plays a playlist's tracks (assets from the playlist's folder, remote files and live streams) with
 * MediaPlayer. Clients bind it (action com.mivorio.dev628627.app696305.audio.action.START), hand it
 * their playlist and command it by starting it with the get*Action() intents, which may carry the
 * extras TRACK_INDEX and PLAYER_TYPE. It reports through broadcasts (category DEFAULT):
 * STATE_CHANGED {STATE, PLAYER_TYPE}, POSITION_CHANGED {SEEK_POSITION}, NOW_PLAYING_TEXT_CHANGED
 * {NOW_PLAYING_TEXT}, TRACK_CHANGED and ERROR {ERROR_MESSAGE}. While it plays it is a foreground
 * service with a notification; it holds the audio focus, pauses or ducks when it loses it and
 * resumes when it gets it back.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, AudioFocusCallback {

    public enum PlaybackState {
        Stopped, Preparing, Playing, Paused
    }

    enum FocusState {
        NoFocusNoDuck, NoFocusCanDuck, Focused
    }

    /** The MediaPlayer of one track, and what it can do with it. */
    static final class Player {
        enum PlayerCommand {
            SEEK_TO
        }

        final MediaPlayer mediaPlayer = new MediaPlayer();
        final AudioItem item;

        Player(AudioItem item) {
            this.item = item;
        }

        /** A live stream has no position to seek to. */
        boolean supports(PlayerCommand command) {
            return !item.type.isLive();
        }

        void seekTo(int positionMs) {
            mediaPlayer.seekTo(positionMs);
        }
    }

    private static final String PREFIX = "com.mivorio.dev628627.app696305.";
    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    private static final String CHANNEL_ID = "playback";
    private static final int NOTIFICATION_ID = 1;
    private static final float DUCK_VOLUME = 0.1f;

    /** Who plays: 3 for the radio stations (sent back in STATE_CHANGED as PLAYER_TYPE). */
    public int playerType;
    PlaybackState playbackState = PlaybackState.Stopped;
    FocusState audioFocus = FocusState.NoFocusNoDuck;
    AudioFocusHelper audioFocusHelper;
    Player player;

    private Playlist playlist;
    private boolean autoPlay;
    private boolean resumeOnFocusGain;
    private String notificationText = "";
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable positionTicker = new Runnable() {
        @Override
        public void run() {
            int position = getPosition();
            onTrackTime(DateUtils.formatElapsedTime(position / 1000), position);
            handler.postDelayed(this, 1000);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        audioFocusHelper = new AudioFocusHelper(getApplicationContext(), this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (getPlayAction().equals(action)) {
                startPlayback(intent);
            } else if (getPauseAction().equals(action)) {
                pausePlayback(true);
            } else if (getStopAction().equals(action)) {
                stopPlayback();
            } else if (getPreviousAction().equals(action)) {
                onQueuePrevious();
            } else if (getNextAction().equals(action) || getSkipAction().equals(action)) {
                skipToNext();
            } else if (getRewindAction().equals(action)) {
                rewind();
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(positionTicker);
        releasePlayer();
        stopForeground(true);
        super.onDestroy();
    }

    public String getPlayAction() {
        return PREFIX + "audio.action.PLAY";
    }

    public String getPauseAction() {
        return PREFIX + "audio.action.PAUSE";
    }

    public String getStopAction() {
        return PREFIX + "audio.action.STOP";
    }

    public String getPreviousAction() {
        return PREFIX + "audio.action.PREVIOUS";
    }

    public String getNextAction() {
        return PREFIX + "audio.action.NEXT";
    }

    public String getSkipAction() {
        return PREFIX + "audio.action.SKIP";
    }

    public String getRewindAction() {
        return PREFIX + "audio.action.REWIND";
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Hands the service a list (or null); with auto play on, a stopped service plays its current track. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (autoPlay && playlist != null && playbackState == PlaybackState.Stopped) {
            playCurrentItem();
        }
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public Playlist.PlaylistOrder getPlaylistOrder() {
        return playlist != null ? playlist.order : Playlist.PlaylistOrder.SEQUENTIAL;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    /** The track in the player, else the playlist's current track, or null. */
    public AudioItem getCurrentItem() {
        if (player != null) {
            return player.item;
        }
        return playlist != null ? playlist.getCurrentItem() : null;
    }

    /** True while a track is loaded in the player. */
    public boolean hasCurrentTrack() {
        return player != null;
    }

    /** The current track's title (its uri when it has none), or "" without a track. */
    public String getNowPlayingText() {
        AudioItem item = getCurrentItem();
        if (item == null) {
            return "";
        }
        return item.title != null && item.title.length() > 0 ? item.title : item.uri;
    }

    public PlaybackState getPlaybackState() {
        return playbackState;
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    /** True while the player plays from the network rather than from the app's assets. */
    public boolean isStreaming() {
        return player != null && !player.item.isAsset();
    }

    /** The position in the current track in ms, or -1 when nothing is playing or paused. */
    public int getPosition() {
        if (player != null && (playbackState == PlaybackState.Playing || playbackState == PlaybackState.Paused)) {
            return player.mediaPlayer.getCurrentPosition();
        }
        return -1;
    }

    /** Goes back to the start of the current track. */
    public void resetPosition() {
        if (player != null && player.supports(Player.PlayerCommand.SEEK_TO)) {
            player.seekTo(0);
            onTrackTime(DateUtils.formatElapsedTime(0), 0);
        }
    }

    int getPlayerType() {
        return playerType;
    }

    /** The playback state as a number (its ordinal). */
    int getPlayerState() {
        return playbackState.ordinal();
    }

    /** Gives the audio focus back once playback is stopped or paused by the user. */
    void releaseFocusIfIdle() {
        if ((playbackState == PlaybackState.Stopped || playbackState == PlaybackState.Paused)
                && audioFocus == FocusState.Focused) {
            audioFocusHelper.audioManager.abandonAudioFocus(audioFocusHelper);
            audioFocus = FocusState.NoFocusNoDuck;
        }
    }

    /**
     * Plays the track at the TRACK_INDEX extra (-1: the list's current track, or its first one in
     * the list's order). The track in the player resumes where it was paused.
     */
    void startPlayback(Intent intent) {
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        if (playlist == null) {
            return;
        }
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        if (!playlist.isValidIndex(index)) {
            if (!playlist.isValidIndex(playlist.getCurrentIndex())) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
            }
            index = playlist.getCurrentIndex();
        }
        if (player != null && playbackState != PlaybackState.Stopped
                && player.item.isSameTrack(playlist.getItem(index))) {
            if (playbackState != PlaybackState.Preparing) {
                requestFocus();
                player.mediaPlayer.start();
                setPlaybackState(PlaybackState.Playing);
                updateNotification();
            }
            return;
        }
        playlist.setCurrentIndex(index);
        playCurrentItem();
    }

    /** Plays the current track of the list from its start. */
    private void playCurrentItem() {
        releasePlayer();
        AudioItem item = playlist.getCurrentItem();
        if (item == null) {
            stopPlayback();
            return;
        }
        requestFocus();
        player = new Player(item);
        MediaPlayer mediaPlayer = player.mediaPlayer;
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                AssetFileDescriptor fd = getAssets().openFd(folder != null && folder.length() > 0
                        ? folder + "/" + item.uri : item.uri);
                try {
                    mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    fd.close();
                }
            } else {
                mediaPlayer.setDataSource(item.uri);
            }
        } catch (IOException e) {
            onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
            return;
        }
        setPlaybackState(PlaybackState.Preparing);
        onTrackChanged(getNowPlayingText());
        mediaPlayer.prepareAsync();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (audioFocus == FocusState.NoFocusCanDuck) {
            mp.setVolume(DUCK_VOLUME, DUCK_VOLUME);
        }
        mp.start();
        setPlaybackState(PlaybackState.Playing);
        setNotificationText(getNowPlayingText() + " (" + getString(R.string.audio_notification_playing) + ")");
        updateNotification();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        onQueueNext();
        if (player != null && player.mediaPlayer == mp) {
            stopPlayback();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Intent intent = new Intent(PREFIX + "broadcast.ERROR");
        intent.putExtra(PREFIX + "extra.ERROR_MESSAGE", getString(R.string.audio_error_playing, getNowPlayingText()));
        broadcast(intent);
        stopPlayback();
        return true;
    }

    /** Pauses a playing track; a pause that is not the user's resumes when the focus returns. */
    void pausePlayback(boolean fromUser) {
        if (playbackState == PlaybackState.Playing) {
            player.mediaPlayer.pause();
            resumeOnFocusGain = !fromUser;
            setPlaybackState(PlaybackState.Paused);
            updateNotification();
            if (fromUser) {
                releaseFocusIfIdle();
            }
        }
    }

    void pauseIfPlaying() {
        if (isPlaying()) {
            pausePlayback(true);
        }
    }

    void playIfPaused(Intent intent) {
        if (isPaused()) {
            startPlayback(intent);
        }
    }

    void stopPlayback() {
        releasePlayer();
        setPlaybackState(PlaybackState.Stopped);
        releaseFocusIfIdle();
        onSessionReset();
        updateNotification();
        stopSelf();
    }

    /** Moves on to the next track in the list's order, as the repeat mode allows. */
    void skipToNext() {
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
            playCurrentItem();
        }
    }

    /** Goes back to the start of a track played for more than 3 s, else to the previous track. */
    void rewind() {
        int position = getPosition();
        if (position > 3000 && player.supports(Player.PlayerCommand.SEEK_TO)) {
            resetPosition();
        } else {
            onQueuePrevious();
        }
    }

    /** Plays the URL in the intent's data as a list of one remote file. */
    void startUrlPlayback(Intent intent) {
        if (intent.getData() == null) {
            return;
        }
        Playlist list = new Playlist();
        list.id = intent.getDataString();
        list.items.add(new AudioItem(list.id, intent.getData().getLastPathSegment(), "",
                AudioItem.TrackType.FILE));
        list.setCurrentIndex(0);
        playlist = list;
        playCurrentItem();
    }

    void setPlaybackState(PlaybackState state) {
        playbackState = state;
        if (playlist != null) {
            playlist.playbackState = state;
        }
        handler.removeCallbacks(positionTicker);
        if (state == PlaybackState.Playing) {
            handler.postDelayed(positionTicker, 1000);
        }
        Intent intent = new Intent(PREFIX + "broadcast.STATE_CHANGED");
        intent.putExtra(PREFIX + "extra.STATE", state.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, getPlayerType());
        broadcast(intent);
    }

    void setNotificationText(String text) {
        notificationText = text;
    }

    /** Runs in the foreground with the notification while playing, and without one otherwise. */
    void updateNotification() {
        if (playbackState != PlaybackState.Playing) {
            stopForeground(true);
            return;
        }
        if (Build.VERSION.SDK_INT >= 26) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, getString(R.string.audio_notification_channel),
                            NotificationManager.IMPORTANCE_LOW));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(notificationText)
                .setOngoing(true);
        if (playlist != null && playlist.className != null) {
            Intent open = new Intent().setClassName(this, playlist.className);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        startForeground(NOTIFICATION_ID, builder.build());
    }

    /** Playback was stopped: the now playing text is cleared. */
    protected void onSessionReset() {
        Intent intent = new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", "");
        broadcast(intent);
    }

    /** A new track starts. */
    protected void onTrackChanged(String trackName) {
        broadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
        Intent intent = new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", trackName);
        broadcast(intent);
    }

    /** Each second while playing, and after a seek. */
    protected void onTrackTime(String elapsedTime, long positionMs) {
        Intent intent = new Intent(PREFIX + "broadcast.POSITION_CHANGED");
        intent.putExtra(PREFIX + "extra.SEEK_POSITION", (int) positionMs);
        broadcast(intent);
    }

    /** Plays the previous track in the list's order, as the repeat mode allows. */
    protected void onQueuePrevious() {
        if (playlist != null && playlist.previous()) {
            playCurrentItem();
        }
    }

    /** The current track came to its end: the next one plays, as the repeat mode allows. */
    protected void onQueueNext() {
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
            playCurrentItem();
        } else {
            onQueueEmpty();
        }
    }

    /** The list has come to its end. */
    protected void onQueueEmpty() {
        stopPlayback();
    }

    @Override
    public void onFocusGained() {
        audioFocus = FocusState.Focused;
        if (player != null) {
            player.mediaPlayer.setVolume(1f, 1f);
            if (resumeOnFocusGain && playbackState == PlaybackState.Paused) {
                player.mediaPlayer.start();
                setPlaybackState(PlaybackState.Playing);
                updateNotification();
            }
        }
        resumeOnFocusGain = false;
    }

    @Override
    public void onFocusLost(boolean canDuck) {
        if (canDuck) {
            audioFocus = FocusState.NoFocusCanDuck;
            if (player != null) {
                player.mediaPlayer.setVolume(DUCK_VOLUME, DUCK_VOLUME);
            }
        } else {
            audioFocus = FocusState.NoFocusNoDuck;
            pausePlayback(false);
        }
    }

    private void requestFocus() {
        if (audioFocus != FocusState.Focused && audioFocusHelper.requestFocus(AudioManager.AUDIOFOCUS_GAIN)) {
            audioFocus = FocusState.Focused;
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.mediaPlayer.release();
            player = null;
        }
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intent);
    }
}
