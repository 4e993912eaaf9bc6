/*
 * Hands a resolved ShoutcastInfo for one AudioItem to Radio194168.showTrackInfo, and keeps error
 * text for two codes.
 */
package com.mivorio.dev628627.app696305;

final class Radio194168ShowTrackInfoCallback implements ShoutcastInfoService.ResolveCallback {
    final Radio194168 radio;
    final AudioItem item;

    Radio194168ShowTrackInfoCallback(Radio194168 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void onResolved(ShoutcastInfo info) {
        this.radio.showTrackInfo(this.item, info);
    }

    @Override
    public final void onError(String message, int errorCode) {
        // Cases -1 and -3 run the assignment and then fall into the empty default, so only those
        // codes change lastBadHtml.
        switch (errorCode) {
            case -3:
            case -1:
                this.radio.lastBadHtml = message;
            default:
        }
    }
}
