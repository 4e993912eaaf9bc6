package com.mivorio.dev628627.app696305;

/**
 * Fields are assigned after hideRefreshAction and before setupTrackList. Null metadata leaves
 * artist, album and year blank. The Shoutcast field is always blank on this path.
 */
final class TrackInfoResultListener implements TrackInfoListener {
	private final Radio194176 owner;
	private final AudioItem audioItem;
	
	TrackInfoResultListener(Radio194176 owner, AudioItem audioItem) {
		this.owner = owner;
		this.audioItem = audioItem;
	}
	
	@Override
	public final void onTrackInfo(TrackMetadata trackMetadata) {
		final Radio194176 owner = this.owner;

		owner.removeDialog(3);
		owner.hideRefreshAction();

		owner.trackInfoTitle = audioItem.title;
		if (trackMetadata != null) {
			owner.trackInfoArtist = trackMetadata.artist;
			owner.trackInfoAlbum = trackMetadata.album;
			owner.trackInfoYear = trackMetadata.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = audioItem.description;

		owner.setupTrackList();
		owner.showingTrackInfo = true;
		owner.updatePlaybackUi();
		owner.showDialog(2);
		
		Analytics.logDetail("Radio", "Show Track Info", "MediaMetadata");
	}
}
