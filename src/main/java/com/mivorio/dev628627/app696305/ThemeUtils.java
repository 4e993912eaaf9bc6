package com.mivorio.dev628627.app696305;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.AttrRes;
import android.support.annotation.StyleRes;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads colours from a theme, e.g. the toolbar's theme overlay that a screen's attribute names.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * The resource id the context's theme holds under the attribute; 0 when it holds none.
     */
    public static int getAttributeResourceId(Context context, @AttrRes int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /**
     * The context with the theme laid over its own.
     */
    public static Context getThemedContext(Context context, @StyleRes int theme) {
        return new ContextThemeWrapper(context, theme);
    }

    /**
     * The colour of text and icons drawn on the theme's primary colour.
     */
    public static int getForegroundColor(Context themedContext) {
        TypedArray a = themedContext.obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
        try {
            return a.getColor(0, 0xdfffffff);
        } finally {
            a.recycle();
        }
    }

    /**
     * The theme's accent colour, or the fallback when it has none.
     */
    public static int getAccentColor(Context themedContext, int fallback) {
        TypedArray a = themedContext.obtainStyledAttributes(new int[]{R.attr.colorAccent});
        try {
            return a.getColor(0, fallback);
        } finally {
            a.recycle();
        }
    }
}
