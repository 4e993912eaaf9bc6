/*
 * A LinearLayout that plays a fade animation before hiding. setVisibility catches a hide request
 * while the panel is on screen, sets hidden and starts the animation. hideListener then applies
 * GONE when the animation ends, unless a VISIBLE call has cleared hidden in the meantime. The
 * hidden flag also feeds the saved state, so a panel caught mid-fade is restored as gone.
 */
package com.mivorio.dev628627.app696305;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

/**
 * Linear layout which is animated when changing visibility.
 */
public class SlidingPanel extends LinearLayout {
    private int duration = 300;
    private boolean hidden = false;
    private Animation slideAnimation = null;

    public SlidingPanel(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        // Read attributes
        TypedArray array = context.obtainStyledAttributes(attrs, ResourceIds.styleable.SlidingPanel, 0, 0);
        // Index 0 is the first attribute of the SlidingPanel styleable; 300 ms is used when it is
        // absent.
        duration = array.getInt(0, 300);
        array.recycle();

        // Load fade animation
        slideAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
        slideAnimation.setDuration(duration);
        // hideListener is a field initialiser, so it has already run before this constructor body
        // and is non-null here.
        slideAnimation.setAnimationListener(hideListener);
    }

    /**
     * Hiding a panel on screen plays the fade first; hideListener hides it when the fade ends, unless
     * the panel was shown again meanwhile.
     */
    @Override
    public void setVisibility(final int visibility) {
        // isShown is false when the panel is detached or any ancestor is not visible; the hide is
        // then applied at once with no fade. A second hide during the fade also takes the
        // immediate path, because hidden is already true.
        if (visibility != View.VISIBLE && isShown() && !hidden) {
            hidden = true;
            startAnimation(slideAnimation);
            return;
        }
        if (visibility == View.VISIBLE) {
            hidden = false;
            // This stops a running fade. If that fade's end callback still runs, it sees hidden as
            // false and does nothing.
            clearAnimation();
        }
        super.setVisibility(visibility);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        SavedState state = new SavedState(super.onSaveInstanceState());
        // During the fade the view still reports itself visible, so hidden takes precedence and
        // GONE is saved.
        state.panelVisibility = hidden ? View.GONE : getVisibility();
        return state;
    }

    @Override
    protected void onRestoreInstanceState(final Parcelable state) {
        SavedState savedState = (SavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());
        hidden = savedState.panelVisibility != View.VISIBLE;
        // Calling super applies the saved value directly, without starting the fade.
        super.setVisibility(savedState.panelVisibility);
    }

    Animation.AnimationListener hideListener = new Animation.AnimationListener() {
        public void onAnimationEnd(final Animation animation) {
            if (hidden) {
                // hidden is true here, so setVisibility skips the fade branch and passes GONE to
                // super.
                setVisibility(View.GONE);
            }
        }

        public void onAnimationRepeat(final Animation animation) {
        }

        public void onAnimationStart(final Animation animation) {
        }
    };

    /**
     * Custom saved state.
     */
    static class SavedState extends BaseSavedState {
        int panelVisibility;

        SavedState(final Parcelable superState) {
            super(superState);
        }

        private SavedState(final Parcel source) {
            super(source);
            // Fields must be read in the same order writeToParcel writes them: super state first,
            // then this int.
            this.panelVisibility = source.readInt();
        }

        @Override
        public void writeToParcel(final Parcel out, final int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(this.panelVisibility);
        }

        /**
         * The Parcelable contract needs this public static CREATOR to rebuild the state from a
         * parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR =
            new Parcelable.Creator<SavedState>() {
                @Override
                public SavedState createFromParcel(final Parcel source) {
                    return new SavedState(source);
                }

                @Override
                public SavedState[] newArray(final int size) {
                    return new SavedState[size];
                }
            };
    }
}
