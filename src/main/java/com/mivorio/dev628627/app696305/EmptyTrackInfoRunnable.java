package com.mivorio.dev628627.app696305;

/**
 * Same display as TrackInfoResultListener but without metadata. Here updatePlaybackUi runs
 * before the fields are filled. The analytics label marks this as the error path.
 */
final class EmptyTrackInfoRunnable implements Runnable {
	private final Radio194176 owner;
	private final AudioItem audioItem;
	
	EmptyTrackInfoRunnable(Radio194176 owner, AudioItem audioItem) {
		this.owner = owner;
		this.audioItem = audioItem;
	}

	@Override
	public final void run() {
		final Radio194176 owner = this.owner;

		owner.removeDialog(3);
		owner.hideRefreshAction();
		owner.updatePlaybackUi();

		owner.trackInfoTitle = audioItem.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = audioItem.description;

		owner.setupTrackList();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
		
		Analytics.logDetail("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
