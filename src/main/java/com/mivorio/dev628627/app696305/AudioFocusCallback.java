package com.mivorio.dev628627.app696305;

/**
 * Callback used to pause or resume audio playback when the app loses or gains audio focus.
 */
public interface AudioFocusCallback {
    void onFocusGained();
    void onFocusLost(final boolean canDuck);
}
