/*
 * Player listener bound to one Radio194185 and one audio item. A resolved stream status is passed
 * on with that item to showTrackInfo, and some error codes keep the returned HTML on the owner.
 */
package com.mivorio.dev628627.app696305;

final class Radio194185ShowTrackInfoCallback implements PlayerCallbacks.PlayerListener {

    final Radio194185 owner;

    final AudioItem audioItem;

    Radio194185ShowTrackInfoCallback(Radio194185 owner, AudioItem audioItem) {
        this.owner = owner;
        this.audioItem = audioItem;
    }

    @Override
    public final void onResolved(ShoutcastInfo i) {
        // Uses the item captured at construction, even if another item is playing by then.
        this.owner.showTrackInfo(this.audioItem, i);
    }

    @Override
    public final void onError(String html, int responseCode) {
        // For codes -3 and -1 the HTML is kept in lastBadTrackHtml. All other codes are ignored.
        switch (responseCode) {
            case -3:
            case -1:
                this.owner.lastBadTrackHtml = html;
                break;
            default:
                break;
        }
    }
}
