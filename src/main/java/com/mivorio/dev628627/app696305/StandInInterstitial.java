package com.mivorio.dev628627.app696305;

import android.app.Activity;

/**
 * Stand-in for the ad network's interstitial, which is not part of this build: it never loads,
 * so showing it fails and the pending action runs at once.
 */
public class StandInInterstitial extends InterstitialHelperBase {

    @Override
    protected int getDisplayState() {
        return AdDisplayState.AFTER_SHOW;
    }

    @Override
    protected boolean isReady(Activity activity) {
        return false;
    }

    @Override
    protected boolean isLoaded() {
        return false;
    }

    @Override
    protected boolean showAd(Activity activity) {
        return false;
    }

    @Override
    protected void release() {
    }
}
