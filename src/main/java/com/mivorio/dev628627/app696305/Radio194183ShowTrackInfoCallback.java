/*
 * Hands a resolved Shoutcast status for the stored audio item to the radio's showTrackInfo; errors
 * only keep their text.
 */
package com.mivorio.dev628627.app696305;

final class Radio194183ShowTrackInfoCallback implements PlayerCallbacks.PlayerListener {
    final Radio194183 outer;
    final AudioItem item;

    Radio194183ShowTrackInfoCallback(Radio194183 radio194183, AudioItem audioitem) {
        outer = radio194183;
        item = audioitem;
    }

    @Override public final void onResolved(ShoutcastInfo shoutcastinfo) {
        outer.showTrackInfo(item, shoutcastinfo);
    }

    @Override public final void onError(String lastbadhtml, int i) {
        // Codes -3 and -1 store the text in lastBad7Html; other codes do nothing.
        switch (i) {
        case -3:
        case -1:
            outer.lastBad7Html = lastbadhtml;
            break;
        default:
            break;
        }
    }
}
