/*
 * Receives player callbacks for one audio item. A resolved result goes with that item to
 * owner.showTrackInfo. Error codes -3 and -1 store the message in owner.lastBadHtml, and other
 * codes are ignored.
 */
package com.mivorio.dev628627.app696305;

final class TrackLoadListener implements PlayerCallbacks.PlayerListener {
	private final Radio194176 owner;
	final AudioItem audioItem;
	
	TrackLoadListener(Radio194176 owner, AudioItem audioItem) {
		this.owner = owner;
		this.audioItem = audioItem;
	}

	@Override
	public final void onResolved(ShoutcastInfo info) {
		owner.showTrackInfo(audioItem, info);
	}

	@Override
	public final void onError(String errorMessage, int errorCode) {
		switch (errorCode) {
		case -3:
		case -1:
			owner.lastBadHtml = errorMessage;
		}
	}
}
