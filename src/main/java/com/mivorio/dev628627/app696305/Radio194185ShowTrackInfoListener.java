/*
 * Turns a track's file tags into the owner's track-info fields, with title and description from
 * the stored audio item and artist, album and year from the tags, then updates the track list and
 * playback UI and shows dialog 2.
 */
package com.mivorio.dev628627.app696305;

final class Radio194185ShowTrackInfoListener implements TrackInfoListener {
    final Radio194185 owner;
    final AudioItem audioItem;

    Radio194185ShowTrackInfoListener(Radio194185 owner, AudioItem audioItem) {
        this.owner = owner;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackMetadata result) {
        this.owner.removeDialog(3);
        this.owner.stopRefreshAnimation();
        this.owner.trackInfoTitle = this.audioItem.title;
        // A null result means no tags were read and gives empty strings; a non-null result's
        // fields are copied as they are, so a missing tag stays null.
        if (result != null) {
            this.owner.trackInfoArtist = result.artist;
            this.owner.trackInfoAlbum = result.album;
            this.owner.trackInfoYear = result.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.audioItem.description;
        this.owner.updateTrackList();
        this.owner.showingTrackInfo = true;
        this.owner.updatePlaybackUi();
        this.owner.showDialog(2);
        Analytics.logDetail("Radio", "Show Track Info", "MediaMetadata");
    }
}
