/*
 * Passes a resolved stream info result for the captured item to the activity's showTrackInfo, and
 * on error -3 or -1 stores the message in lastBadHtml.
 */
package com.mivorio.dev628627.app696305;

final class Radio194172ShowTrackInfoCallback implements PlayerCallbacks.PlayerListener {

	final Radio194172 radio;

	final AudioItem item;
	
	Radio194172ShowTrackInfoCallback(Radio194172 activity, AudioItem audioItem) {
		radio = activity;
		item = audioItem;
	}
	
	@Override
	public final void onResolved(ShoutcastInfo info) {
		radio.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String message, int resultCode) {
		// Only codes -3 and -1 keep the message. Every other code is ignored.
		switch (resultCode) {
		case -3:
		case -1:
			// Each qualifying error overwrites the stored message, so only the latest is kept.
			radio.lastBadHtml = message;
			break;
		}
	}

}
