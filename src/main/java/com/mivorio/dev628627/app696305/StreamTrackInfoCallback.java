package com.mivorio.dev628627.app696305;

/**
 * Forwards resolved Shoutcast info to the radio. On an error it reports that track info is
 * unavailable, and on some error codes it keeps the stream's link on the radio as a bad status page.
 */
final class StreamTrackInfoCallback implements TrackInfoCallback {
    StreamTrackInfoCallback(Radio194174 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onCompletion(AudioItem readItem, ShoutcastInfo shoutcastInfo) {
        radio.showTrackInfo(item, shoutcastInfo);
    }

    @Override
    public final void onError(int ret) {
        radio.trackInfoTask = null;
        radio.pendingTrackInfoItem = null;
        new NoItemRunnable(radio).run();
        // Only codes -3 and -1 store the link. All other codes are ignored.
        switch (ret) {
            case -3:       // Fall through
            case -1:
                radio.lastBadTrackInfoHtml = item.uri;
                break;
        }
    }

    final Radio194174 radio;
    final AudioItem item;
}
