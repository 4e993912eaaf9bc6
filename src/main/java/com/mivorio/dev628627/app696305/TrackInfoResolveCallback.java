/*
 * Forwards resolved stream info to the radio's showTrackInfo for this item. On error codes -3 and
 * -1 it stores the returned HTML in the radio's lastBadHtml.
 */
package com.mivorio.dev628627.app696305;

final class TrackInfoResolveCallback implements PlayerCallbacks.PlayerListener {
    final Radio194177 radio;
    final AudioItem item;

    TrackInfoResolveCallback(Radio194177 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResolved(ShoutcastInfo info) {
        radio.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String html, final int errorCode) {
        switch (errorCode) {
            case -3:
            case -1:
                radio.lastBadHtml = html;
                break;
            // Any other error code leaves lastBadHtml as it was and shows nothing.
            default:
                break;
        }
    }
}
