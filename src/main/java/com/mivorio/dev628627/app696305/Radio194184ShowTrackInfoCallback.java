/*
 * Forwards a resolved Shoutcast status for the stored audio item to the radio's showTrackInfo;
 * errors only record their HTML for some codes.
 */
package com.mivorio.dev628627.app696305;

final class Radio194184ShowTrackInfoCallback implements PlayerCallbacks.PlayerListener {
    final Radio194184 radio;
    final AudioItem item;

    Radio194184ShowTrackInfoCallback(Radio194184 radio194184, AudioItem audioItem) {
        this.radio = radio194184;
        this.item = audioItem;
    }

    @Override
    public final void onResolved(ShoutcastInfo shoutcastInfo) {
        this.radio.showTrackInfo(this.item, shoutcastInfo);
    }

    @Override
    public final void onError(String html, int code) {
        // Only -3 and -1 keep the HTML in lastBadHtml; other codes are ignored.
        switch (code) {
            case -3:
            case -1:
                this.radio.lastBadHtml = html;
                break;
            default:
                break;
        }
    }
}
