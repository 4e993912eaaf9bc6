/*
 * Plays tracks through AudioService and SoundboardService on Robolectric's shadow media player and
 * checks the states they broadcast, their playlist position and their foreground notification.
 * Each test binds a service to get its instance, then drives it with start commands built by send,
 * which idles the main looper so prepared and finished players report before the next assertion.
 * The states list records every broadcast state in the order it arrived.
 */
package com.mivorio.dev628627.app696305;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** AudioService plays a bound station's playlist; SoundboardService restarts a playing sound, stops at its end and gives the focus back. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String P = "com.mivorio.dev628627.app696305.";
    private final List<String> states = new ArrayList<>();
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        for (int i = 0; i < 2; i++) {
            // The shadow player prepares only sources it has media info for: the 0.mp3 and 1.mp3
            // links, each 60000 ms long with no preparation delay, so a track ends after a minute
            // of looper time.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://127.0.0.1/" + i + ".mp3"),
                    new ShadowMediaPlayer.MediaInfo(60000, 0));
        }
        IntentFilter filter = new IntentFilter(P + "broadcast.STATE_CHANGED");
        // A filter matches a broadcast only if it lists all of the broadcast's categories, so
        // broadcasts carrying the default category still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                states.add(intent.getStringExtra(P + "extra.STATE"));
            }
        }, filter);
    }

    /**
     * Gets the running service back through its binder, as a bound client would, so its public
     * methods can be called directly.
     */
    private static <S extends AudioService> S bind(Class<S> type) {
        S service = Robolectric.buildService(type).create().get();
        @SuppressWarnings("unchecked")
        ServiceBinder<S> binder = (ServiceBinder<S>) service.onBind(new Intent(P + "audio.action.START"));
        return binder.serviceReference.get();
    }

    private static void send(AudioService service, String action, int index) {
        // Each command carries the track index and player type extras; tests pass index -1 to
        // commands that do not pick a track.
        service.onStartCommand(new Intent(action).putExtra(P + "extra.TRACK_INDEX", index)
                .putExtra(P + "extra.PLAYER_TYPE", 3), 0, 1);
        // Work the service posts to the main looper, such as its broadcasts, runs only when the
        // looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void playsPausesSkipsAndStops() {
        AudioService service = bind(AudioService.class);
        service.setPlaylist(PlaylistTest.list(2));
        // Playing index 0 passes through Preparing before Playing, and the foreground
        // notification's text ends with the state in brackets.
        send(service, service.getPlayAction(), 0);
        assertEquals(List.of("Preparing", "Playing"), states);
        assertTrue(shadowOf(service).getLastForegroundNotification().extras
                .getCharSequence("android.text").toString().endsWith("(Playing)"));

        send(service, service.getPauseAction(), -1);
        send(service, service.getPlayAction(), -1);
        assertEquals(List.of("Preparing", "Playing", "Paused", "Playing"), states);

        // Previous on the first track stays at 0 and next on the last stays at 1 while repeat is
        // off; with ALL_TRACKS, next from 1 wraps to 0.
        send(service, service.getPreviousAction(), -1);
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        send(service, service.getNextAction(), -1);
        send(service, service.getNextAction(), -1);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service, service.getNextAction(), -1);
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        // 61 seconds outlast the 60000 ms track, so its completion moves on to index 1 and
        // playback continues.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());

        // Stopping broadcasts Stopped last and takes the service out of the foreground.
        send(service, service.getStopAction(), -1);
        assertEquals("Stopped", states.get(states.size() - 1));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void playOnAnotherListPlaysItsTrackNotTheOneInThePlayer() {
        AudioService service = bind(AudioService.class);
        service.setPlaylist(PlaylistTest.list(2));
        send(service, service.getPlayAction(), 0);
        // The second list drops its first item, so its index 0 is the item titled "Track 1"; a
        // play with index 0 must follow the list just set, not the track the player had.
        Playlist other = PlaylistTest.list(2);
        other.items.remove(0);
        other.setCurrentIndex(0);
        service.setPlaylist(other);
        send(service, service.getPlayAction(), 0);
        assertEquals("Track 1", service.getNowPlayingText());
    }

    @Test
    public void losingAudioFocusPausesAndRegainingResumes() {
        AudioService service = bind(AudioService.class);
        service.setPlaylist(PlaylistTest.list(2));
        send(service, service.getPlayAction(), 1);
        // The helper is the service's focus listener, so calling it directly acts as the system
        // would: a transient loss pauses and a gain resumes.
        service.audioFocusHelper.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
        service.audioFocusHelper.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
    }

    @Test
    public void soundboardPlayWhilePlayingStartsAgainAtZero() {
        SoundboardService service = bind(SoundboardService.class);
        service.setPlaylist(PlaylistTest.list(1));
        send(service, service.getPlayAction(), 0);
        // Three seconds of looper time push the position to at least 3000 ms, so the restart below
        // shows as a drop to 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(service.getPosition() >= 3000);

        // A play while the same sound is playing starts it again from 0 rather than being ignored.
        send(service, service.getPlayAction(), 0);
        assertEquals(0, service.getPosition());
        assertTrue(service.isPlaying());

        // When the 60000 ms sound ends, the soundboard stops and leaves the foreground.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals("Stopped", states.get(states.size() - 1));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void soundboardPausesResumesRewindsSkipsPlaysAUrlAndStops() {
        SoundboardService service = bind(SoundboardService.class);
        service.setPlaylist(PlaylistTest.list(2));
        String a = P + "soundboard.action.";
        send(service, service.getPlayAction(), 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        send(service, service.getPauseAction(), -1);
        // Each conditional action acts only in its named state: PLAY_IF_PAUSED resumes a paused
        // sound and PAUSE_IF_PLAYING pauses a playing one, giving the alternating states below.
        send(service, a + "PLAY_IF_PAUSED", -1);
        send(service, a + "PAUSE_IF_PLAYING", -1);
        send(service, a + "PLAY_IF_PAUSED", -1);
        assertEquals(List.of("Preparing", "Playing", "Paused", "Playing", "Paused", "Playing"), states);

        // Rewind puts the position back to 0; skip moves on to "Track 1" and keeps playing.
        send(service, service.getRewindAction(), -1);
        assertEquals(0, service.getPosition());
        send(service, service.getSkipAction(), -1);
        assertEquals("Track 1", service.getNowPlayingText());
        assertTrue(service.isPlaying());

        // The URL action takes its link as the intent's data, which send cannot add, so
        // onStartCommand is called directly; the now-playing text becomes the link's last path
        // segment.
        service.onStartCommand(new Intent(a + "URL", Uri.parse("http://127.0.0.1/0.mp3")), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("0.mp3", service.getNowPlayingText());
        assertTrue(service.isPlaying());

        send(service, service.getStopAction(), -1);
        assertEquals("Stopped", states.get(states.size() - 1));
        // Stopping gives up the focus: the last listener the shadow AudioManager saw abandoned is
        // the helper itself.
        assertEquals(service.audioFocusHelper,
                shadowOf(service.audioFocusHelper.audioManager).getLastAbandonedAudioFocusListener());
    }
}
