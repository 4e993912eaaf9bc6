/*
 * Turns each call into one info-level line under the tag "Analytics", starting with a word for its
 * kind ("event", "screen", "detail", "feature", "created", "started", "stopped"). Nothing is
 * stored or sent, so flush only logs a marker.
 */
package com.mivorio.dev628627.app696305;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the analytics service, which is not part of this build: each event is written to
 * the log and nothing more.
 */
public final class Analytics {
    private static final String TAG = "Analytics";

    private Analytics() {
    }

    public static void logEvent(String category, String action, String label) {
        Log.i(TAG, "event " + category + " / " + action + " / " + label);
    }

    public static void logScreenView(String category, String action, String label) {
        Log.i(TAG, "screen " + category + " / " + action + " / " + label);
    }

    public static void logDetail(String category, String action, String label) {
        Log.i(TAG, "detail " + category + " / " + action + " / " + label);
    }

    public static void flush() {
        Log.i(TAG, "flush");
    }

    public static void logFeatureUsed(String feature) {
        Log.i(TAG, "feature " + feature);
    }

    public static void activityCreated(Activity activity) {
        // getSimpleName drops the package, so an Activity000 logs "created Activity000".
        Log.i(TAG, "created " + activity.getClass().getSimpleName());
    }

    public static void activityStarted(Activity activity, String screenName) {
        Log.i(TAG, "started " + activity.getClass().getSimpleName() + " / " + screenName);
    }

    public static void activityStopped(Activity activity) {
        Log.i(TAG, "stopped " + activity.getClass().getSimpleName());
    }
}
