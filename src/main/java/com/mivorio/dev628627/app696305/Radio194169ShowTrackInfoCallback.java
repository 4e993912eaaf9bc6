/*
 * Passes a resolved ShoutcastInfo for one AudioItem to Radio194169.showTrackInfo and records error
 * text for two codes.
 */
package com.mivorio.dev628627.app696305;

final class Radio194169ShowTrackInfoCallback implements PlayerCallbacks.PlayerListener {
    final Radio194169 radio;
    final AudioItem item;

    Radio194169ShowTrackInfoCallback(Radio194169 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void onResolved(ShoutcastInfo info) {
        this.radio.showTrackInfo(this.item, info);
    }

    @Override
    public final void onError(String message, int errorCode) {
        // Both -1 and -3 store the message and fall through to an empty default; any other code
        // leaves lastBadTrackInfoHtml untouched.
        switch (errorCode) {
            case -3:
            case -1:
                this.radio.lastBadTrackInfoHtml = message;
            default:
        }
    }
}
