/*
 * Opens the app's page in whichever store MarketLauncher reports, building an app URI and a web
 * URL from the sub-link string resource, launching them and logging the store choice to Analytics.
 */
package com.mivorio.dev628627.app696305;

import android.content.Context;
import android.content.res.Resources;
import android.widget.Toast;

public class Market149570 {
    public void runIntent(Context context) {
        // The sub-link is the part of the market link that follows the store's base address.
        final Resources resources = context.getApplicationContext().getResources();
        final String subLink = resources.getString(R.string.Market149570_sublink);
        // Stores are checked in the order Amazon, Samsung, then Google Play as the fallback, so a
        // device reported as both Amazon and Samsung takes the Amazon path.
        if (MarketLauncher.isAmazonMarket()) {
            String amazonApp = MarketLauncher.extractPackageName(subLink);
            // An empty extracted package name means the sub-link names no Amazon app, so the user
            // sees a toast and nothing is launched.
            if (amazonApp.length() > 0) {
                String amazonIntentUrl = "amzn://apps/" + amazonApp;
                String amazonWebsiteUrl = "http://www.amazon.com/gp/mas/dl/" + amazonApp;
                MarketLauncher.launch(context, amazonIntentUrl, amazonWebsiteUrl);
                Analytics.logEvent("Market", amazonIntentUrl, null);
                Analytics.logDetail("Market", "Amazon", null);
                Analytics.flush();
            } else {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        } else if (MarketLauncher.isSamsungMarket()) {
            String samsungAppUri = MarketLauncher.getSamsungLink(context, subLink);
            // Unlike the Amazon path, a null or empty Samsung link launches nothing and shows no
            // message; a valid URI serves as both launch targets.
            if (samsungAppUri != null && !samsungAppUri.equals("")) {
                MarketLauncher.launch(context, samsungAppUri, samsungAppUri);
                Analytics.logEvent("Market", samsungAppUri, null);
                Analytics.logDetail("Market", "Samsung Apps", null);
                Analytics.flush();
            }
        } else {
            String marketIntentUrl = "market://" + subLink;
            String marketWebsiteUrl;
            if (subLink.startsWith("details?") || subLink.startsWith("developer?")) {
                marketWebsiteUrl = "http://play.google.com/store/apps/" + subLink;
            } else if (subLink.startsWith("dev?")) {
                marketWebsiteUrl = "https://play.google.com/store/apps/" + subLink;
            } else {
                marketWebsiteUrl = "http://play.google.com/store/" + subLink;
            }
            MarketLauncher.launch(context, marketIntentUrl, marketWebsiteUrl);
            Analytics.logEvent("Market", marketIntentUrl, null);
            Analytics.logDetail("Market", "Google Play", null);
            Analytics.flush();
        }

        // Feature use is logged on every path, including those that launched nothing.
        Analytics.logFeatureUsed("Market");
        Analytics.flush();
    }
}
