/*
 * Holds a view and an animation so that starting it can be passed around as a Runnable and run
 * later. Each run calls startAnimation again.
 */
package com.mivorio.dev628627.app696305;

import android.view.View;
import android.view.animation.Animation;

/**
 * Starts an animation on a view when run.
 */
public class AnimationStarter implements Runnable {
    private final View view;
    private final Animation animation;

    public AnimationStarter(View view, Animation animation) {
        this.view = view;
        this.animation = animation;
    }

    @Override
    public void run() {
        view.startAnimation(animation);
    }
}
