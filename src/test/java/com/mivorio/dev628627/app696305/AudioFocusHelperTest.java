/*
 * Drives an AudioFocusHelper through the focus changes the system could send and checks how each
 * reaches its AudioFocusCallback. The request goes to Robolectric's shadow AudioManager, whose
 * last recorded request yields the listener the system would call.
 */
package com.mivorio.dev628627.app696305;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The audio focus the system grants and takes back reaches the callback as gained / lost.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioFocusHelperTest {

    @Test
    public void focusChangesReachTheCallback() {
        // Each callback appends one word, so the kind and order of every call can be checked as a
        // single string at the end.
        final List<String> calls = new ArrayList<>();
        Context context = RuntimeEnvironment.getApplication();
        AudioFocusHelper helper = new AudioFocusHelper(context, new AudioFocusCallback() {
            public void onFocusGained() {
                calls.add("gained");
            }

            public void onFocusLost(boolean canDuck) {
                calls.add(canDuck ? "duck" : "lost");
            }
        });
        // The shadow records the listener only once a request is made, so requestFocus must come
        // first; the shadow grants it, hence true.
        assertTrue(helper.requestFocus(AudioManager.AUDIOFOCUS_GAIN));
        AudioManager.OnAudioFocusChangeListener listener = shadowOf((AudioManager) context.getSystemService(Context.AUDIO_SERVICE))
                .getLastAudioFocusRequest().listener;

        // A transient loss arrives as a plain loss with canDuck false; only the CAN_DUCK variant
        // sets canDuck, and a permanent loss is also "lost".
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertEquals("[lost, duck, gained, lost]", calls.toString());
    }
}
