package com.mivorio.dev628627.app696305;

import android.content.Context;
import android.util.TypedValue;

/**
 * The app's own name and colour, for texts and views that name the app.
 */
public final class AppInfo {
    private AppInfo() {
    }

    /**
     * The app theme's primary colour.
     */
    public static int getDefaultColor(Context context) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(R.attr.colorPrimary, value, true)) {
            return value.data;
        }
        return 0;
    }

    /**
     * The app's name, as the launcher shows it; the screens pass their default colour along,
     * which the name does not depend on.
     */
    public static String getAppName(Context context, int defaultColor) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
