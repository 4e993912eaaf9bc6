package com.mivorio.dev628627.app696305;

import android.content.Context;

/**
 * How a banner slides out, and whether it does.
 */
public final class BannerConfig {
    private BannerConfig() {
    }

    public static final class SlideDirection {
        public static final int NONE = 0;
        public static final int DOWN = 1;
        public static final int UP = 2;

        private SlideDirection() {
        }
    }

    public static final class AutoHide {
        private AutoHide() {
        }

        /**
         * True when a banner slides out on its own after a while (R.bool.banner_auto_hide).
         */
        public static boolean isEnabled(Context context) {
            return context.getResources().getBoolean(R.bool.banner_auto_hide);
        }
    }
}
