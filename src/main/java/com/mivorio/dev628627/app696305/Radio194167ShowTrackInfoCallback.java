/*
 * Routes the outcome of a player lookup for one AudioItem back to its Radio194167 screen.
 */
package com.mivorio.dev628627.app696305;

final class Radio194167ShowTrackInfoCallback implements PlayerCallbacks.PlayerListener {
    final Radio194167 radio; final AudioItem item;

    Radio194167ShowTrackInfoCallback(Radio194167 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResolved(ShoutcastInfo info) {
        radio.showTrackInfo(this.item, info);
    }

    @Override
    public final void onError(String html, int code) {
        // Only codes -1 and -3 store the html in lastBadHtml; every other code leaves the earlier
        // value untouched.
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
