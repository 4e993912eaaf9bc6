package com.mivorio.dev628627.app696305;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

/**
 * Opens app store pages: tells which store the device uses (Amazon devices use the Amazon
 * Appstore, Samsung devices the Galaxy Store, all others Google Play) and starts a store link,
 * falling back to its web page when no app handles the link.
 */
public final class MarketLauncher {
    private MarketLauncher() {
    }

    public static boolean isAmazonMarket() {
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static boolean isSamsungMarket() {
        return "samsung".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /**
     * The package a store sub-link such as "details?id=com.example.app" names, or "" when it
     * names none (a developer page, a search).
     */
    public static String extractPackageName(String link) {
        Uri uri = Uri.parse("market://" + link);
        String id = link.startsWith("details?") ? uri.getQueryParameter("id") : null;
        return id != null ? id : "";
    }

    /**
     * The Galaxy Store page of the app a sub-link names (the store app opens it, else the
     * browser), or null when the sub-link names no app.
     */
    public static String getSamsungLink(Context context, String link) {
        String packageName = extractPackageName(link);
        return packageName.length() > 0 ? "https://galaxystore.samsung.com/detail/" + packageName : null;
    }

    /**
     * Views uri; when no app handles it, views webUri, and when nothing handles that either, says so.
     */
    public static void launch(Context context, String uri, String webUri) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException e) {
            try {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(webUri)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } catch (ActivityNotFoundException noBrowser) {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
