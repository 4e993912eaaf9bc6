/*
 * FrameLayout that paints a scrim drawable over the system-window inset strips on top of its
 * children. fitSystemWindows stores the insets and turns drawing on. draw then fills the top,
 * bottom, left and right strips.
 */
package com.mivorio.dev628627.app696305;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ScrimInsetsFrameLayout extends FrameLayout
{
    /**
     * Taken from index 0 of the ScrimInsetsFrameLayout styleable. It stays null when the attribute
     * is absent, and then nothing is painted.
     */
    private Drawable scrimDrawable;
    /**
     * Null until fitSystemWindows runs. Until then draw paints no scrim.
     */
    private Rect insets;
    /**
     * Reused on every draw, so no Rect is allocated per frame.
     */
    private Rect tempBounds = new Rect();
    private OnInsetsCallback insetsCallback;

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        initAttributes(context, attrs, defStyleAttr);
    }

    private void initAttributes(Context context, AttributeSet attrs, int defStyle)
    {
        TypedArray a = context.obtainStyledAttributes(
                attrs, ResourceIds.styleable.ScrimInsetsFrameLayout, defStyle, 0);

        if(a != null)
        {
            scrimDrawable = a.getDrawable(0);
            a.recycle();
            // Drawing stays off until fitSystemWindows supplies the insets.
            setWillNotDraw(true);
        }
    }

    @Override
    public void draw(Canvas canvas)
    {
        // The children are drawn first, so the scrim lies over them.
        super.draw(canvas);

        int width = getWidth();
        int height = getHeight();
        if(insets != null && scrimDrawable != null)
        {
            int sc = canvas.save();
            // Shifting by the scroll offset keeps the strips on the view's visible edges rather
            // than moving them with scrolled content.
            canvas.translate(getScrollX(), getScrollY());

            // Top
            tempBounds.set(0, 0, width, insets.top);
            scrimDrawable.setBounds(tempBounds);
            scrimDrawable.draw(canvas);

            // Bottom
            tempBounds.set(0, height - insets.bottom, width, height);
            scrimDrawable.setBounds(tempBounds);
            scrimDrawable.draw(canvas);

            // Left
            tempBounds.set(0, insets.top, insets.left, height - insets.bottom);
            // The left and right strips span only between the top and bottom strips, so the
            // corners are painted once. For height 1920 with a top inset of 63 and a bottom inset
            // of 126, the left strip covers y from 63 to 1794.
            scrimDrawable.setBounds(tempBounds);
            scrimDrawable.draw(canvas);

            // Right
            tempBounds.set(width - insets.right, insets.top, width,
                    height - insets.bottom);
            scrimDrawable.setBounds(tempBounds);
            scrimDrawable.draw(canvas);

            canvas.restoreToCount(sc);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets)
    {
        // Stores a copy, so later changes to the caller's Rect do not alter the stored insets.
        this.insets = new Rect(insets);
        setWillNotDraw(scrimDrawable == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        // Returning true consumes the insets, so they are not applied as padding here or passed on
        // further.
        return true;
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        // The drawable's invalidations redraw this view while it is attached. The callback is
        // cleared again on detach.
        if(scrimDrawable != null) scrimDrawable.setCallback(this);
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        if(scrimDrawable != null) scrimDrawable.setCallback(null);
    }

    public void setOnInsetsCallback(OnInsetsCallback insetsCallback)
    {
        this.insetsCallback = insetsCallback;
    }

    public static interface OnInsetsCallback
    {
    }
}
