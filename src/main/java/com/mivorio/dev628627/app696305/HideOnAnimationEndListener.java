/*
 * Listens to an animation and sets the view given at construction to GONE when the animation ends;
 * start and repeat events do nothing.
 */
package com.mivorio.dev628627.app696305;

import android.view.View;
import android.view.animation.Animation;

/**
 * Hides (GONE) a view once its animation ends.
 */
public class HideOnAnimationEndListener implements Animation.AnimationListener {
    private final View view;

    public HideOnAnimationEndListener(View view) {
        this.view = view;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // GONE, unlike INVISIBLE, also frees the space the view held in its layout.
        view.setVisibility(View.GONE);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
