package com.mivorio.dev628627.app696305;

import android.app.Activity;
import android.view.View;

/**
 * Stand-in for the ad network's banner, which is not part of this build: a plain placeholder view
 * (R.layout.ad_banner) that can always be shown.
 */
public class StandInBanner extends BannerPresenter {

    @Override
    protected boolean canShow() {
        return true;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.ad_banner;
    }

    @Override
    protected boolean onViewCreated(Activity activity, View view) {
        return true;
    }
}
