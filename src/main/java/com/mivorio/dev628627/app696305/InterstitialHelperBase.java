/*
 * Base class for interstitial ad helpers. show stores an action and, depending on the subclass's
 * getDisplayState, runs it before the ad, after it, on dismiss or on finish, telling AdHelper that
 * the interstitial has been handled. Subclasses call dismiss and finish from their ad callbacks.
 * Static fields hold state shared by every helper, including one receiver that records the playing
 * item from playback STATE_CHANGED broadcasts while waitingForItem is set.
 */
package com.mivorio.dev628627.app696305;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

abstract public class InterstitialHelperBase {

    static AudioItem currentItem;
    /**
     * Cleared by the receiver once the first Paused broadcast has supplied currentItem, so later
     * pauses leave that item alone.
     */
    static boolean waitingForItem;
    private Runnable pendingAction;
    boolean enabled = true;
    static boolean active;
    static Context appContext;
    private static AudioServiceReceiver audioReceiver;

    public static class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent != null && "com.mivorio.dev628627.app696305.broadcast.STATE_CHANGED".equals(intent.getAction())) {
                String stateName = intent.getStringExtra("com.mivorio.dev628627.app696305.extra.STATE");
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                // Only Paused is acted on; other states pass through unchanged.
                switch(state) {

                    case Paused:
                        if(waitingForItem) {
                            currentItem = intent.getParcelableExtra("com.mivorio.dev628627.app696305.extra.CURRENT_ITEM");
                            waitingForItem = false;
                        }
                        break;
                }
            }
        }

    }

    static void registerAudioReceiver(Context context) {
        // Registers at most one receiver. Later calls do nothing until unregisterAudioReceiver
        // clears it.
        if(audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.mivorio.dev628627.app696305.broadcast.STATE_CHANGED");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            context.registerReceiver(audioReceiver, audioFilter);
        }
    }

    static void unregisterAudioReceiver(Context context) {
        if(audioReceiver != null) {
            try {
                context.unregisterReceiver(audioReceiver);
            }
            catch (IllegalArgumentException e) {
                new StringBuilder("IllegalArgumentException calling unRegisterReceiver: ").append(e.getMessage());
                e.printStackTrace();
            }
            // Cleared even when unregistering fails, so the next registerAudioReceiver call
            // registers afresh.
            audioReceiver = null;
        }
    }

    private void runPendingAction() {
        if(pendingAction != null) {
            pendingAction.run();
            // Nulled after running, so a stored action runs at most once, whichever of show,
            // dismiss or finish reaches it first.
            pendingAction = null;
        }
    }

    public final boolean show(Activity activity, Runnable pendingAction) {
        this.pendingAction = pendingAction;
        if(getDisplayState() == AdDisplayState.BEFORE_SHOW) {
            runPendingAction();
            AdHelper.onInterstitialHandled();
        }
        boolean result = showAd(activity);
        // A failed showAd also runs the action, so callers continue even when no ad appears.
        if(!result || getDisplayState() == AdDisplayState.AFTER_SHOW) {
            runPendingAction();
            AdHelper.onInterstitialHandled();
        }
        return result;
    }

    protected final void dismiss() {
        if(getDisplayState() == AdDisplayState.ON_DISMISS || getDisplayState() == AdDisplayState.ON_DISMISS_OR_FINISH) {
            runPendingAction();
        }
        // AdHelper is notified on every dismiss, whether or not this display state runs the action
        // at that point.
        AdHelper.onInterstitialHandled();
    }

    protected final void finish() {
        if(getDisplayState() == AdDisplayState.ON_DISMISS_OR_FINISH) {
            runPendingAction();
        }
        AdHelper.onInterstitialHandled();
    }

    protected abstract int getDisplayState();
    protected abstract boolean isReady(Activity activity);
    protected abstract boolean isLoaded();

    protected void onHidden() {}

    protected abstract boolean showAd(Activity activity);

    protected abstract void release();
}
