package com.mivorio.dev628627.app696305;

/**
 * When an interstitial runs its pending action: before the ad, after it is shown, when it is
 * dismissed, or when it is dismissed or its flow finishes.
 */
public final class AdDisplayState {
    public static final int BEFORE_SHOW = 0;
    public static final int AFTER_SHOW = 1;
    public static final int ON_DISMISS = 2;
    public static final int ON_DISMISS_OR_FINISH = 3;

    private AdDisplayState() {
    }
}
