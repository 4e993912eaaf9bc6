/*
 * Receives the stream info lookup outcome for one captured item. A resolved result goes to the
 * activity's showTrackInfo, and errors -3 or -1 keep the message in lastBadHtml.
 */
package com.mivorio.dev628627.app696305;

final class Radio194175ShowTrackInfoCallback implements PlayerCallbacks.PlayerListener {
    final Radio194175 outer;
    final AudioItem item;

    Radio194175ShowTrackInfoCallback(Radio194175 radio, AudioItem item) {
        outer = radio;
        this.item = item;
    }

    @Override
    public final void onResolved(ShoutcastInfo loadResult) {
        outer.showTrackInfo(item, loadResult);
    }

    @Override
    public final void onError(String message, int code) {
        // Only codes -3 and -1 keep the message in lastBadHtml. Other codes are ignored here.
        switch (code) {
            case -3:
            case -1: {
                // A later qualifying error overwrites the stored message.
                outer.lastBadHtml = message;
                break;
            }
        }
    }
}
