/*
 * An AudioService variant for soundboard sounds, driven by intents whose actions all use the
 * soundboard action prefix. onStartCommand maps each action to a playback method of the base
 * class, and the session, track, time and queue hooks are left empty. When the player is prepared,
 * it starts, the state is marked Playing and the notification is refreshed. Starting a sound that
 * is already playing first seeks back to the start, so the sound restarts.
 */
package com.mivorio.dev628627.app696305;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

/**
 * Service for playing soundboard sounds.
 */
public class SoundboardService extends AudioService {

    @Override
    protected final void onSessionReset() {
        // Not required
    }

    @Override
    protected final void onTrackChanged(final String trackName) {
        // Not required
    }

    @Override
    protected final void onTrackTime(final String elapsedTime, final long positionMs) {
        // Not required
    }

    /**
     * The action getters return the same strings that onStartCommand matches, so changing one
     * means changing the other as well.
     */
    @Override
    public final String getPlayAction() {
        return "com.mivorio.dev628627.app696305.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction() {
        return "com.mivorio.dev628627.app696305.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction() {
        return "com.mivorio.dev628627.app696305.soundboard.action.STOP";
    }

    @Override
    public final String getSkipAction() {
        return "com.mivorio.dev628627.app696305.soundboard.action.SKIP";
    }

    @Override
    public final String getRewindAction() {
        return "com.mivorio.dev628627.app696305.soundboard.action.REWIND";
    }

    @Override
    final int getPlayerType() {
        return 1;
    }

    @Override
    final int getPlayerState() {
        return 2;
    }

    @Override
    final void releaseFocusIfIdle() {
        // Give the audio focus back once the sound is stopped or paused, as every player does
        super.releaseFocusIfIdle();
    }

    @Override
    public IBinder onBind(final Intent intent) {
        // Each bind returns a new ServiceBinder that holds this service.
        return new ServiceBinder<SoundboardService>(this);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // A null intent is ignored, and an unrecognised action does nothing.
        if (intent != null) {
            final String action = intent.getAction();

            if ("com.mivorio.dev628627.app696305.soundboard.action.PLAY".equals(action)) {
                startPlayback(intent);
            } else if ("com.mivorio.dev628627.app696305.soundboard.action.PAUSE".equals(action)) {
                pausePlayback(true);
            } else if ("com.mivorio.dev628627.app696305.soundboard.action.SKIP".equals(action)) {
                skipToNext();
            } else if ("com.mivorio.dev628627.app696305.soundboard.action.STOP".equals(action)) {
                stopPlayback();
            } else if ("com.mivorio.dev628627.app696305.soundboard.action.REWIND".equals(action)) {
                rewind();
            } else if ("com.mivorio.dev628627.app696305.soundboard.action.URL".equals(action)) {
                // URL, PAUSE_IF_PLAYING and PLAY_IF_PAUSED have no getter in this class and are
                // matched only by these literals.
                startUrlPlayback(intent);
            } else if ("com.mivorio.dev628627.app696305.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            } else if ("com.mivorio.dev628627.app696305.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(intent);
            }
        }

        // With START_NOT_STICKY, the system does not recreate the service after its process is
        // killed unless new start requests arrive.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onPrepared(final MediaPlayer mp) {
        mp.start();
        this.setPlaybackState(PlaybackState.Playing);
        // The text takes the form "<now playing> (<playing label>)".
        setNotificationText(getNowPlayingText() + " (" + getString(R.string.audio_notification_playing) + ")");
        // This runs after the text is set, so the refreshed notification shows the new text.
        this.updateNotification();
    }

    @Override
    protected final void onQueuePrevious() {
        // Not required
    }

    @Override
    protected final void onQueueNext() {
        // Not required
    }

    @Override
    protected final void onQueueEmpty() {
        // Not required
    }

    @Override
    final void startPlayback(final Intent intent) {
        // Rewind to start if playing
        if (playbackState == PlaybackState.Playing && player != null
                && player.supports(Player.PlayerCommand.SEEK_TO)) {
            player.seekTo(0);
        }

        super.startPlayback(intent);
    }
}
