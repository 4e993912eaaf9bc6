/*
 * Drives the launcher's list to start each store link and checks the URI of the ACTION_VIEW intent
 * that results. The tests vary the manufacturer reported by the build and which activities can
 * resolve an intent. The tap helper finds a list entry by looking up the link class's name in the
 * activity_000_items array, so the array's order decides the position clicked. One test calls
 * runIntent directly to check that nothing starts and an error toast is shown.
 */
package com.mivorio.dev628627.app696305;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/**
 * The launcher's store links open the store page of their sub-link in the device's store.
 */
@RunWith(RobolectricTestRunner.class)
public class StoreLinkTest {
    /**
     * Robolectric's application, whose shadow queues every activity started through it so tap can
     * read the intent back.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** Taps the launcher entry of the store link and returns the link the started intent views. */
    private String tap(Class<?> link) {
        // A fresh launcher is built on every call, so a test that taps twice starts from a clean
        // activity each time.
        Activity000 launcher = Robolectric.buildActivity(Activity000.class).setup().get();
        // Position is the index of the class's fully qualified name in the items array; a name
        // missing from the array gives -1, which matches no entry.
        int position = Arrays.asList(app.getResources().getStringArray(R.array.activity_000_items)).indexOf(link.getName());
        ListView list = (ListView) launcher.findViewById(R.id.list);
        // Passing null for the view and the position as the id still reaches the list's item-click
        // listener, as a real tap would.
        list.performItemClick(null, position, position);
        // Pops the oldest recorded start; with nothing started it returns null and the getAction
        // check fails.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        return started.getDataString();
    }

    @Test
    public void tappingAStoreLinkOpensGooglePlay() {
        assertEquals("market://details?id=com.mivorio.dev628627.app696305", tap(Market149568.class));
    }

    @Test
    public void withoutAStoreAppTheWebPageOpens() {
        String web = "http://play.google.com/store/apps/developer?id=Mivorio";
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        // Only the web URI resolves, to a made-up browser activity; with checkActivities on,
        // starting an intent that nothing resolves fails, so the link must fall back to the web
        // page.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser);
        shadowOf(app).checkActivities(true);
        assertEquals(web, tap(Market149570.class));
    }

    @Test
    public void amazonAndSamsungDevicesUseTheirStores() {
        ShadowBuild.setManufacturer("Amazon");
        assertEquals("amzn://apps/com.mivorio.dev628627.app696305", tap(Market149568.class));
        // Each tap reads the manufacturer at that moment; the match is checked here with the
        // lowercase spelling.
        ShadowBuild.setManufacturer("samsung");
        assertEquals("https://galaxystore.samsung.com/detail/com.mivorio.dev628627.app696305", tap(Market149568.class));
    }

    @Test
    public void aDeveloperPageHasNoAmazonLink() {
        ShadowBuild.setManufacturer("Amazon");
        new Market149570().runIntent(app);
        // Null means no activity was started.
        assertEquals(null, shadowOf(app).getNextStartedActivity());
        assertEquals(app.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
    }
}
