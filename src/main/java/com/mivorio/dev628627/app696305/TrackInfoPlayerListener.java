/*
 * Passes a player's track-info result back to the given Radio194181: a resolved result is shown
 * for the audio item, and error codes -3 and -1 store the failing URL in radio.lastBadTrackHtml;
 * other codes are ignored.
 */
package com.mivorio.dev628627.app696305;

final class TrackInfoPlayerListener implements com.mivorio.dev628627.app696305.PlayerCallbacks.PlayerListener {
	final Radio194181 radio;
	final AudioItem item;

	TrackInfoPlayerListener(Radio194181 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResolved(ShoutcastInfo loadResult) {
		radio.showTrackInfo(item, loadResult);
	}

	@Override
	public final void onError(String trackUrl, int rc) {                                                
		switch (rc) {                                                                             
		case -3:                             
		case -1:                             
			radio.lastBadTrackHtml = trackUrl;  
			break;
		default:
			break;
		}
	}                                      
}
