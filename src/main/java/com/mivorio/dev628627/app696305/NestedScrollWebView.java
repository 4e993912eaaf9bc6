/*
 * Lets a WebView take part in nested scrolling by delegating every NestedScrollingChild call to a
 * NestedScrollingChildHelper and feeding vertical drags through it. onTouchEvent offers each move
 * to the parent before and after the WebView scrolls itself. It keeps a running nestedYOffset, so
 * the copied event handed to the WebView stays aligned while the parent moves the view. Horizontal
 * movement is never dispatched; only the y axis is tracked.
 */
package com.mivorio.dev628627.app696305;

import android.content.Context;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

public class NestedScrollWebView extends WebView implements NestedScrollingChild {
    public static final String TAG = NestedScrollWebView.class.getSimpleName();

    /**
     * Both arrays are reused on every move as out-parameters for the dispatch calls; only index 1,
     * the y value, is read.
     */
    private final int[] scrollConsumed = new int[2]; // Temp for scrolling calculations
    private final int[] scrollOffset = new int[2]; // Temp for scrolling calculations

    private NestedScrollingChildHelper scrollHelper;
    /**
     * Y of the previous touch point, adjusted by what the parent consumed; nestedYOffset is the
     * total distance the parent has moved the view during the current gesture.
     */
    private int lastMotionY;
    private int nestedYOffset;

    public NestedScrollWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initScrollHelper();
    }

    public NestedScrollWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initScrollHelper();
    }

    private void initScrollHelper() {
        // The helper must exist before setNestedScrollingEnabled runs, because that override
        // delegates to it.
        scrollHelper = new NestedScrollingChildHelper(this);
        setNestedScrollingEnabled(true);
    }

    @Override
    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        return scrollHelper.dispatchNestedFling(velocityX, velocityY, consumed);
    }

    @Override
    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return scrollHelper.dispatchNestedPreFling(velocityX, velocityY);
    }

    @Override
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        return scrollHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
        return scrollHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
    }

    @Override
    public boolean hasNestedScrollingParent() {
        // Type 0 is ViewCompat.TYPE_TOUCH, the same type used by startNestedScroll and
        // stopNestedScroll.
        return scrollHelper.hasNestedScrollingParent(0);
    }

    @Override
    public boolean isNestedScrollingEnabled() {
        return scrollHelper.isNestedScrollingEnabled();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean result = false;

        // vtev is a copy that may be shifted further during a move; it is recycled at the end,
        // while ev belongs to the caller.
        final MotionEvent vtev = MotionEvent.obtain(ev);
        final int actionMasked = ev.getActionMasked();
        // Each new gesture starts with no accumulated offset.
        if (actionMasked == MotionEvent.ACTION_DOWN) {
            nestedYOffset = 0;
        }
        // eventY is read before the offset is applied, so lastMotionY and deltaY use unshifted
        // coordinates.
        final int eventY = (int) ev.getY();
        ev.offsetLocation(0, nestedYOffset);
        vtev.offsetLocation(0, nestedYOffset);

        switch (actionMasked) {
            case MotionEvent.ACTION_DOWN:
                lastMotionY = eventY;
                startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL);
                result = super.onTouchEvent(ev);
                break;

            case MotionEvent.ACTION_MOVE:
                // A positive deltaY means the finger moved up, so the content should scroll down.
                int deltaY = lastMotionY - eventY;
                if (dispatchNestedPreScroll(0, deltaY, scrollOffset, scrollConsumed)) {
                    deltaY -= scrollOffset[1];
                    vtev.offsetLocation(0, scrollConsumed[1]);
                    nestedYOffset += scrollConsumed[1];
                }
                int oldY = getScrollY();
                lastMotionY = eventY - scrollConsumed[1];
                // Scrolling stops at the top: with oldY 10 and deltaY -30, newScrollY is 0,
                // dyConsumed is -10 and dyUnconsumed is -20, which is offered to the parent.
                int newScrollY = Math.max(0, oldY + deltaY);
                int dyConsumed = newScrollY - oldY;
                int dyUnconsumed = deltaY - dyConsumed;
                if (dispatchNestedScroll(0, dyConsumed, 0, dyUnconsumed, scrollConsumed)) {
                    lastMotionY -= scrollConsumed[1];
                    vtev.offsetLocation(0, scrollConsumed[1]);
                    nestedYOffset += scrollConsumed[1];
                }
                result = super.onTouchEvent(vtev);
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A second finger, a lift or a cancel ends the nested scroll session with the
                // parent.
                stopNestedScroll();
                result = super.onTouchEvent(ev);
                break;
        }

        vtev.recycle();
        return result;
    }

    @Override
    public void setNestedScrollingEnabled(boolean enabled) {
        scrollHelper.setNestedScrollingEnabled(enabled);
    }

    @Override
    public boolean startNestedScroll(int axes) {
        return scrollHelper.startNestedScroll(axes, 0);
    }

    @Override
    public void stopNestedScroll() {
        scrollHelper.stopNestedScroll(0);
    }
}
