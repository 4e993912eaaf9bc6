/*
 * Opens the store page named by the Market149568_sublink resource in whichever store
 * MarketLauncher detects. It passes MarketLauncher.launch an app-scheme link plus a web fallback
 * and logs the choice to Analytics.
 */
package com.mivorio.dev628627.app696305;

import android.content.Context;
import android.widget.Toast;

public class Market149568 {

    public void runIntent(Context context) {
        Context appContext = context.getApplicationContext();
        String link = appContext.getResources().getString(R.string.Market149568_sublink);
        if(com.mivorio.dev628627.app696305.MarketLauncher.isAmazonMarket()) {
            String appName = com.mivorio.dev628627.app696305.MarketLauncher.extractPackageName(link);
            // An empty package name means no store page can be built, so the user only gets a
            // toast.
            if(appName.length() > 0) {
                String gotoLink = "amzn://apps/" + appName;
                String webLink = "http://www.amazon.com/gp/mas/dl/" + appName;
                MarketLauncher.launch(context, gotoLink, webLink);
                Analytics.logEvent("Market", gotoLink, null);
                Analytics.logDetail("Market", "Amazon", null);
                Analytics.flush();
            }
            else {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        }
        else if(com.mivorio.dev628627.app696305.MarketLauncher.isSamsungMarket()) {
            String appName = com.mivorio.dev628627.app696305.MarketLauncher.getSamsungLink(context, link);
            // A null or empty link opens nothing and shows no message, though the feature is still
            // logged below.
            if(appName != null && !appName.equals("")) {
                MarketLauncher.launch(context, appName, appName);
                Analytics.logEvent("Market", appName, null);
                Analytics.logDetail("Market", "Samsung Apps", null);
                Analytics.flush();
            }
        }
        else {
            String gotoLink = "market://" + link;
            String webLink;
            // Links starting with details? or developer? go under the web store's apps path, dev?
            // goes under the same path over https, and anything else goes under the store root.
            if(link.startsWith("details?") || link.startsWith("developer?")) {
                webLink = "http://play.google.com/store/apps/" + link;
            }
            else if(link.startsWith("dev?")) {
                webLink = "https://play.google.com/store/apps/" + link;
            }
            else {
                webLink = "http://play.google.com/store/" + link;
            }
            com.mivorio.dev628627.app696305.MarketLauncher.launch(context, gotoLink, webLink);
            Analytics.logEvent("Market", gotoLink, null);
            Analytics.logDetail("Market", "Google Play", null);
            Analytics.flush();
        }
        // Logged once per call whichever branch ran, including the branches that opened nothing.
        Analytics.logFeatureUsed("Market");
        Analytics.flush();
    }
}
