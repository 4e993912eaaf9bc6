/*
 * Opens dialog 2 on Radio194171 with only the AudioItem's title and description, setting artist,
 * album, year and Shoutcast to empty strings.
 */
package com.mivorio.dev628627.app696305;

final class Radio194171ShowTrackInfoFallback implements Runnable {
    final Radio194171 owner;
    final AudioItem item;

    Radio194171ShowTrackInfoFallback(Radio194171 radio194171, AudioItem audioItem) {
        owner = radio194171;
        item = audioItem;
    }

    @Override
	public final void run() {
        owner.removeDialog(3);
        owner.stopRefreshAnimation();
        // updateProgressDisplay runs here before the fields are written; the listener runs it
        // after showingTrackInfo is set.
        owner.updateProgressDisplay();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshPlaylistView();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
		Analytics.logDetail("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
