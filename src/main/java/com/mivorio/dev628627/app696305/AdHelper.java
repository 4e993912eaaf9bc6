package com.mivorio.dev628627.app696305;

import android.app.Activity;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;

/**
 * The app's ad plumbing: a banner in a screen's ad area, and an interstitial around a pending
 * action when a screen comes back. The ad network is not part of this build: StandInBanner and
 * StandInInterstitial take its place.
 */
public final class AdHelper {
    private static BannerPresenter banner;
    private static InterstitialHelperBase interstitial;
    private static WeakReference<Activity> bannerActivity;
    private static WeakReference<LinearLayout> bannerLayout;

    private AdHelper() {
    }

    private static void init(Activity activity) {
        if (banner == null) {
            banner = new StandInBanner();
            interstitial = new StandInInterstitial();
        }
        InterstitialHelperBase.appContext = activity.getApplicationContext();
        InterstitialHelperBase.registerAudioReceiver(InterstitialHelperBase.appContext);
    }

    /**
     * Shows a banner in the screen's ad area; a screen without one shows none.
     */
    public static void showBanner(Activity activity, LinearLayout layout) {
        init(activity);
        if (layout != null) {
            bannerActivity = new WeakReference<>(activity);
            bannerLayout = new WeakReference<>(layout);
            banner.onAttach(activity);
            layout.removeAllViews();
            banner.show(activity, layout, BannerConfig.SlideDirection.UP);
        }
    }

    /**
     * When the last screen with a banner comes back: the interstitial first, then a fresh banner.
     */
    public static void refresh() {
        final Activity activity = bannerActivity != null ? bannerActivity.get() : null;
        if (activity != null && !activity.isFinishing()) {
            init(activity);
            InterstitialHelperBase.active = true;
            interstitial.show(activity, new Runnable() {
                @Override
                public void run() {
                    LinearLayout layout = bannerLayout.get();
                    if (layout != null) {
                        showBanner(activity, layout);
                    }
                }
            });
        }
    }

    /**
     * Frees what the ads hold for a stopping screen.
     */
    public static void release(Activity activity) {
        if (banner != null) {
            banner.onDetach(activity);
            interstitial.release();
        }
        InterstitialHelperBase.unregisterAudioReceiver(activity.getApplicationContext());
    }

    static void onInterstitialHandled() {
        InterstitialHelperBase.active = false;
    }
}
