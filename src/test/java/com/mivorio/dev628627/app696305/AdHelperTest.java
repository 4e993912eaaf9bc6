package com.mivorio.dev628627.app696305;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * A screen's ad area: the banner shows, slides away on its own when auto-hide is on, and a
 * screen that comes back gets the interstitial's pending action (a fresh banner) at once.
 */
@RunWith(RobolectricTestRunner.class)
public class AdHelperTest {

    @Test
    public void theBannerShowsThenHidesAndComesBackAfterTheInterstitial() {
        Activity activity = Robolectric.buildActivity(Activity000.class).setup().get();
        LinearLayout area = new LinearLayout(activity);
        activity.setContentView(area);

        AdHelper.showBanner(activity, area);
        View banner = area.getChildAt(0);
        assertEquals(View.VISIBLE, banner.getVisibility());
        for (int i = 0; i < 25; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        assertEquals(View.GONE, banner.getVisibility());

        AdHelper.refresh();
        assertEquals(1, area.getChildCount());
        assertNotSame(banner, area.getChildAt(0));
        assertEquals(View.VISIBLE, area.getChildAt(0).getVisibility());
    }
}
