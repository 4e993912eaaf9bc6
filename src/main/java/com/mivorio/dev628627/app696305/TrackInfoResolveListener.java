package com.mivorio.dev628627.app696305;

/**
 * Forwards resolved Shoutcast info to the radio. On some error codes it keeps the returned HTML on
 * the radio.
 */
final class TrackInfoResolveListener implements RemoteTrackInfoTask.ResolveCallback {
    TrackInfoResolveListener(Radio194174 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResolved(ShoutcastInfo shoutcastInfo) {
        radio.showRemoteTrackInfo(item, shoutcastInfo);
    }

    @Override
    public final void onError(String html, int ret) {
        // Only codes -3 and -1 store the HTML. All other codes are ignored.
        switch (ret) {
            case -3:       // Fall through
            case -1:
                radio.lastBadTrackInfoHtml = html;
                break;
        }
    }

    final Radio194174 radio;
    final AudioItem item;
}
