/*
 * Error path for showing track info. It closes dialog 3, hides the refresh action, fills the track
 * fields from the item only, opens dialog 2 and logs the error label.
 */
package com.mivorio.dev628627.app696305;

final class Radio194183ShowTrackInfoFallback implements Runnable {
    final Radio194183 outer;
    final AudioItem item;

    Radio194183ShowTrackInfoFallback(Radio194183 radio194183, AudioItem audioitem) {
        outer = radio194183;
        item = audioitem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.hideRefreshAction();
        outer.updatePlayerUi();
        outer.trackInfoTitle = item.title;
        // Artist, album, year and Shoutcast text are blanked so an earlier track's values do not
        // carry into dialog 2.
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateList();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
        Analytics.logDetail("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
