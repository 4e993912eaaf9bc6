/*
 * Attaches each custom view to the content frame of a real launcher activity and checks its
 * behavior through focus, saved state, drawn pixels, child positions or nested-scroll callbacks.
 * show adds a view at a fixed size and runs the main looper so layout happens. draw renders the
 * view into a bitmap of its current size, so it needs a view that has been laid out. Native
 * graphics mode makes the pixels read back come from real rendering.
 */
package com.mivorio.dev628627.app696305;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.PorterDuff;
import android.graphics.RecordingCanvas;
import android.graphics.RenderNode;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.Parcelable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.EditText;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

/**
 * The custom views the layouts use, each doing its job in a real window.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewsTest {
    /**
     * JUnit makes a new instance for each test, so every test gets its own activity and an empty
     * content frame.
     */
    private final Activity activity = Robolectric.buildActivity(Activity000.class).setup().get();

    private <T extends View> T show(T view, int width, int height) {
        ((FrameLayout) activity.findViewById(android.R.id.content)).addView(view, width, height);
        // Running the pending main-looper work performs layout, which gives the view its width and
        // height.
        shadowOf(Looper.getMainLooper()).idle();
        return view;
    }

    private static Bitmap draw(View view) {
        // createBitmap throws on a zero width or height, which is what an unlaid view has.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    public void scrollingTextViewStaysFocused() {
        ScrollingTextView title = show(new ScrollingTextView(activity), 100, 20);
        EditText other = show(new EditText(activity), 100, 20);
        other.requestFocus();
        // Focus has already moved to the EditText before the window-focus loss is delivered, yet
        // both views must still report being focused.
        title.onWindowFocusChanged(false);
        assertTrue(other.isFocused());
        assertTrue(title.isFocused());
    }

    @Test
    public void tintFollowsTheState() {
        TintableImageView image = show(new TintableImageView(activity,
                Robolectric.buildAttributeSet().addAttribute(R.attr.tint, "#ff00ff00").build()), 10, 10);
        image.setImageDrawable(new ColorDrawable(Color.WHITE));
        // A white drawable under the green tint from the attribute shows as green at the center
        // (5, 5) of the 10x10 view.
        assertEquals(Color.GREEN, draw(image).getPixel(5, 5));

        // Pressed matches the first state set and the empty set matches every other state; the
        // first match wins, so the empty set must come last.
        image.setTintList(new ColorStateList(new int[][] {{android.R.attr.state_pressed}, {}},
                new int[] {Color.RED, Color.BLUE}), PorterDuff.Mode.SRC_IN);
        image.setPressed(true);
        assertEquals(Color.RED, draw(image).getPixel(5, 5));
        image.setPressed(false);
        assertEquals(Color.BLUE, draw(image).getPixel(5, 5));
    }

    @Test
    public void slidingPanelFadesBeforeItHides() {
        SlidingPanel panel = show(new SlidingPanel(activity,
                Robolectric.buildAttributeSet().addAttribute(R.attr.duration, "500").build()), 10, 10);
        // Hiding starts a fade of the 500 ms given in the attribute and leaves the panel visible
        // until it ends; idling for 1 s finishes it.
        panel.setVisibility(View.GONE);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals(500, panel.getAnimation().getDuration());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, panel.getVisibility());

        panel.setVisibility(View.VISIBLE);
        panel.setVisibility(View.GONE);
        // Showing the panel during the fade must cancel the pending hide.
        panel.setVisibility(View.VISIBLE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("shown again during the fade", View.VISIBLE, panel.getVisibility());
    }

    @Test
    public void slidingPanelKeepsItsVisibility() {
        SlidingPanel panel = show(new SlidingPanel(activity, null), 10, 10);
        // saveHierarchyState stores state only for views with an id, and the restored panel reads
        // it back under the same id.
        panel.setId(R.id.list);
        panel.setVisibility(View.GONE);
        SparseArray<Parcelable> state = new SparseArray<>();
        panel.saveHierarchyState(state);

        SlidingPanel restored = new SlidingPanel(activity, null);
        restored.setId(R.id.list);
        restored.restoreHierarchyState(state);
        assertEquals(View.GONE, restored.getVisibility());
    }

    @Test
    public void scrimCoversTheInsets() {
        ViewGroup[] layouts = {new ScrimInsetsFrameLayout(activity, scrim()),
                new ScrimInsetsLinearLayout(activity, scrim()), new ScrimInsetsRelativeLayout(activity, scrim())};
        int scrim = activity.getResources().getColor(R.color.accent);
        // Insets of 10 at the top and 5 at the bottom on a 20x40 layout: y = 5 lies in the top
        // band, y = 20 in the uncovered middle, and y = 37 in the bottom band (35 to 39).
        for (ViewGroup layout : layouts) {
            show(layout, 20, 40).dispatchApplyWindowInsets(new WindowInsets.Builder()
                    .setSystemWindowInsets(Insets.of(0, 10, 0, 5)).build());
            Bitmap bitmap = draw(layout);
            assertEquals(scrim, bitmap.getPixel(10, 5));
            assertEquals(Color.TRANSPARENT, bitmap.getPixel(10, 20));
            assertEquals(scrim, bitmap.getPixel(10, 37));
        }
    }

    private AttributeSet scrim() {
        return Robolectric.buildAttributeSet().addAttribute(R.attr.insetForeground, "@color/accent").build();
    }

    @Test
    public void maxTextureSizeIsRecordedOnAnAcceleratedDraw() {
        // Laid out by hand without a window; a bitmap canvas is not hardware accelerated, so no
        // limits should be recorded.
        MaxTextureSizeLinearLayout layout = new MaxTextureSizeLinearLayout(activity, null);
        layout.layout(0, 0, 10, 10);
        // The limits are static fields and keep values between tests, so they are reset first.
        TextureLimits.maxWidth = 0;
        draw(layout);
        assertEquals("not accelerated", 0, TextureLimits.maxWidth);

        // ViewGroups skip onDraw by default; clearing this flag lets the layout's own drawing run
        // on the recording canvas.
        layout.setWillNotDraw(false);
        RenderNode node = new RenderNode("limits");
        // A RenderNode's RecordingCanvas is hardware accelerated, and its maximum bitmap size is
        // what must be copied into TextureLimits.
        RecordingCanvas canvas = node.beginRecording();
        layout.draw(canvas);
        node.endRecording();
        assertEquals(canvas.getMaximumBitmapWidth(), TextureLimits.maxWidth);
        assertEquals(canvas.getMaximumBitmapHeight(), TextureLimits.maxHeight);
    }

    /**
     * A holder that asks for a divider only at adapter position 1, so of the three rows only the
     * middle one gets one.
     */
    static class Row extends RecyclerView.ViewHolder implements SelectiveDividerItemDecoration.DividableItem {
        Row(View view) {
            super(view);
        }

        public boolean shouldDivide() {
            return getAdapterPosition() == 1;
        }
    }

    @Test
    public void dividerSitsBeforeTheRowThatAsksForOne() {
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.addItemDecoration(new SelectiveDividerItemDecoration(activity, null, LinearLayoutManager.VERTICAL));
        list.setAdapter(new RecyclerView.Adapter<Row>() {
            public Row onCreateViewHolder(ViewGroup parent, int type) {
                View row = new View(activity);
                row.setBackgroundColor(Color.WHITE);
                row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 10));
                return new Row(row);
            }

            public void onBindViewHolder(Row row, int position) {
            }

            public int getItemCount() {
                return 3;
            }
        });
        show(list, 50, 200);
        View dividing = list.getChildAt(1);
        View plain = list.getChildAt(2);
        int padding = activity.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        // The gap between row 0 and row 1 is the divider plus padding counted twice, so taking
        // away 2 * padding leaves the divider's height.
        int dividerHeight = dividing.getTop() - list.getChildAt(0).getBottom() - 2 * padding;
        assertTrue(dividerHeight > 0);
        assertEquals("no divider before a plain row", 0, plain.getTop() - dividing.getBottom());

        Bitmap bitmap = draw(list);
        // The pixel just above row 1 lies in the divider. The pixel one divider-height higher lies
        // in padding and is transparent: with 10 px rows and padding p, the divider spans the rows
        // just above 10 + 2p + d.
        assertNotEquals("divider", Color.TRANSPARENT, bitmap.getPixel(25, dividing.getTop() - 1));
        assertEquals("padding", Color.TRANSPARENT, bitmap.getPixel(25, dividing.getTop() - dividerHeight - 1));
    }

    @Test
    public void webViewHandsWhatItCannotScrollToItsParent() {
        // Keeps the consumed and unconsumed dy values from the parent's last onNestedScroll call.
        final int[] scrolled = new int[2];
        FrameLayout parent = new FrameLayout(activity) {
            // Accepting every nested scroll lets the web view's scroll dispatches reach
            // onNestedScroll.
            @Override
            public boolean onStartNestedScroll(View child, View target, int axes) {
                return true;
            }

            @Override
            public void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
                scrolled[0] = dyConsumed;
                scrolled[1] = dyUnconsumed;
            }
        };
        NestedScrollWebView web = new NestedScrollWebView(activity, null);
        parent.addView(web, 100, 100);
        show(parent, 100, 100);
        // Starting 10 px down, a 25 px drag downward (y 50 to 75) scrolls the content up. The view
        // can use only 10 px before it reaches the top, so it hands the remaining 15 px to its
        // parent. Both values are negative because the scroll goes upward.
        web.scrollTo(0, 10);
        web.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 50, 0));
        web.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 50, 75, 0));
        assertEquals("scrolled up to the top", -10, scrolled[0]);
        assertEquals("left for the parent", -15, scrolled[1]);
    }
}
