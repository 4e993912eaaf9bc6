/*
 * An ImageView that tints its image with a colour state list through a colour filter. The list and
 * blend mode come from XML attributes or setTintList. The colour matching the current drawable
 * state is reapplied whenever that state changes, for example when the view becomes pressed.
 */
package com.mivorio.dev628627.app696305;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView with coloring applied.
 */
public class TintableImageView extends ImageView {

    private ColorStateList tintList;
    /**
     * SRC_IN keeps the image's alpha and replaces its colours with the tint colour.
     */
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    public TintableImageView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        loadTintAttributes(context, attrs, 0);
    }

    public TintableImageView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        loadTintAttributes(context, attrs, defStyleAttr);
    }

    private void applyTint() {
        if (tintList != null) {
            // The colour for the current drawable state is used; 0 applies only when no entry in
            // the list matches.
            setColorFilter(tintList.getColorForState(getDrawableState(), 0), tintMode);
        }
    }

    private void loadTintAttributes(final Context context, final AttributeSet attrs, final int defStyle) {
        try {
            if (context != null) {
                final TintTypedArray array = TintTypedArray.obtainStyledAttributes(context, attrs, ResourceIds.styleable.TintableImageView, defStyle, 0);
                // The resource id is checked first so that a colour state list resource loads
                // through AppCompatResources. Otherwise, a plain colour value is read as a
                // single-colour list.
                final int colorListId = array.getResourceId(0, 0);
                if (colorListId != 0) {
                    tintList = AppCompatResources.getColorStateList(context, colorListId);
                } else {
                    tintList = array.getColorStateList(0);
                }
                array.recycle();
                // The tint is applied immediately, so the inflated view is already coloured.
                applyTint();
            }
        } catch (Resources.NotFoundException ignored) {
        }
    }

    /**
     * Sets the tint on this view.
     */
    public final void setTintList(final ColorStateList color, final PorterDuff.Mode mode) {
        tintList = color;
        tintMode = mode;
        if (color != null) {
            // The new tint is applied and a redraw is requested at once. Passing null removes any
            // filter instead.
            super.setColorFilter(color.getColorForState(getDrawableState(), 0), mode);
            invalidate();
        } else {
            super.clearColorFilter();
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // A non-stateful list gives the same colour in every state, so reapplying it is skipped.
        if (tintList != null && tintList.isStateful()) {
            applyTint();
        }
    }
}
