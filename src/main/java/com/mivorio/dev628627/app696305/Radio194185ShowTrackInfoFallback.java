/*
 * Fills the owner's track-info fields from the stored audio item alone when run as a Runnable,
 * with artist, album, year and shoutcast text blanked, then updates the track list, shows dialog 2
 * and logs an error detail.
 */
package com.mivorio.dev628627.app696305;

final class Radio194185ShowTrackInfoFallback implements Runnable {
    final Radio194185 owner;
    final AudioItem audioItem;

    Radio194185ShowTrackInfoFallback(Radio194185 owner, AudioItem audioItem) {
        this.owner = owner;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.stopRefreshAnimation();
        this.owner.updatePlaybackUi();
        this.owner.trackInfoTitle = this.audioItem.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.audioItem.description;
        this.owner.updateTrackList();
        // Set before showDialog(2), so the flag is already on when that dialog opens.
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
        Analytics.logDetail("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
