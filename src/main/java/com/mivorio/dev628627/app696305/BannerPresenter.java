/*
 * Base class for ad banners. Subclasses supply a layout, a readiness check and view setup, and
 * show inflates that layout into a given parent. When auto-hide is enabled for the activity and
 * the direction is DOWN or UP, show also schedules a slide-out animation to start 20 seconds after
 * the banner appears. onAttach, onResume and onDetach are empty hooks that subclasses may
 * override.
 */
package com.mivorio.dev628627.app696305;

import android.app.Activity;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

/**
 * Provides functionality for displaying various advertising banners.
 */
public abstract class BannerPresenter {

    BannerListener listener;

    protected void onAttach(Activity activity) {}

    protected void onResume(final Activity activity) {}

    protected void onDetach(Activity activity) {}

    boolean shown = false;

    private boolean dismissing = false;

    /**
     * Gets whether the banner can be shown at this time.
     */
    protected abstract boolean canShow();

    /**
     * Gets the layout for the ad banner.
     */
    protected abstract int getLayoutId();

    /**
     * Initialises the banner view after it is created.
     */
    protected abstract boolean onViewCreated(Activity activity, View view);

    /**
     * Adds the banner to the given view and schedules its slide-out animation.
     */
    public boolean show(final Activity activity, final ViewGroup rootView, final int slideDirection) {
        // A null activity or parent returns false, and nothing is inflated or added.
        if (activity == null || rootView == null) {
            return false;
        }

        final LayoutInflater layoutInflater = activity.getLayoutInflater();

        boolean success = false;

        final int layoutId = getLayoutId();
        // canShow is checked before inflating, so a false result returns false without creating a
        // view. Inflating with a null parent means the layout root's layout_ attributes are not
        // applied.
        final View view = (canShow() && layoutInflater != null) ? layoutInflater.inflate(layoutId, null) : null;

        if (view != null) {
            // Success depends only on whether a view was inflated; the result of onViewCreated is
            // not consulted.
            onViewCreated(activity, view);
            rootView.addView(view);
            success = true;

            // Any direction other than DOWN or UP leaves the banner in place with no animation
            // scheduled.
            if (slideDirection == BannerConfig.SlideDirection.DOWN) {
                // Slide from top towards bottom of screen
                if (BannerConfig.AutoHide.isEnabled(activity)) {
                    // new Handler() binds to the calling thread's Looper, so show must run on a
                    // thread that has one, normally the UI thread.
                    Handler handler = new Handler();
                    // A Y end value of 1 relative to the view moves the banner down by its own
                    // height; for example, a 50 px banner ends 50 px lower.
                    TranslateAnimation slideOut = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0,
                            Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                            Animation.RELATIVE_TO_SELF, 1);
                    slideOut.setDuration(500L);
                    slideOut.setInterpolator(new AccelerateInterpolator(1.0f));
                    slideOut.setAnimationListener(new HideOnAnimationEndListener(view));
                    // With a 20000 ms delay and a 500 ms duration, the banner starts leaving 20 s
                    // after show and finishes at 20.5 s.
                    handler.postDelayed(new AnimationStarter(view, slideOut), 20000L);
                }
            } else if (slideDirection == BannerConfig.SlideDirection.UP) {
                // Slide from bottom to top of screen
                if (BannerConfig.AutoHide.isEnabled(activity)) {
                    Handler handler = new Handler();
                    // A Y end value of -1 moves the banner up by its own height.
                    TranslateAnimation slideOut = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0,
                            Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                            Animation.RELATIVE_TO_SELF, -1);
                    slideOut.setDuration(500L);
                    slideOut.setInterpolator(new AccelerateInterpolator(1.0f));
                    slideOut.setAnimationListener(new HideOnAnimationEndListener(view));
                    handler.postDelayed(new AnimationStarter(view, slideOut), 20000L);
                }
            }
        }

        return success;
    }

}
