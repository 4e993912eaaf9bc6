package com.mivorio.dev628627.app696305;

/**
 * Listens to a banner; BannerPresenter holds one, and no banner here reports to it yet.
 */
public interface BannerListener {
}
