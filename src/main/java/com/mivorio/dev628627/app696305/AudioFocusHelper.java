/*
 * Turns system audio focus changes into calls on an AudioFocusCallback, and asks for focus on the
 * music stream. Once requestFocus registers this object, the platform reports each later focus
 * change through onAudioFocusChange.
 */
package com.mivorio.dev628627.app696305;

import android.content.Context;
import android.media.AudioManager;

/**
 * Helper class to handle gaining/losing audio focus.
 */
public final class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
    AudioManager audioManager;
    AudioFocusCallback listener;

    public AudioFocusHelper(final Context context, final AudioFocusCallback callback) {
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.listener = callback;
    }

    /**
     * The reason is passed as the focus duration hint. The result is true only when the request
     * comes back as granted; any other result gives false.
     */
    public boolean requestFocus(final int reason) {
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == audioManager.requestAudioFocus(this,
                AudioManager.STREAM_MUSIC, reason);
    }

    @Override
    public void onAudioFocusChange(final int focusChange) {
        // With no callback set, focus changes are dropped.
        if (listener != null) {
            switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                listener.onFocusGained();
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                listener.onFocusLost(false);
                break;
            // Only a transient loss that allows ducking passes true, so the callback may lower the
            // volume instead of pausing.
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                listener.onFocusLost(true);
                break;
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
            default:
                break;
            }
        }
    }
}
