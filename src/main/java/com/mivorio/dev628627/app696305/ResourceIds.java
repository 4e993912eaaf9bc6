package com.mivorio.dev628627.app696305;

/**
 * The styleable attribute arrays the custom views read (res/values/attrs_views.xml); each view
 * reads its attribute at index 0.
 */
public final class ResourceIds {
    public static final class styleable {
        public static final int[] ScrimInsetsFrameLayout = R.styleable.ScrimInsetsFrameLayout;
        public static final int[] SlidingPanel = R.styleable.SlidingPanel;
        public static final int[] TintableImageView = R.styleable.TintableImageView;
    }
}
