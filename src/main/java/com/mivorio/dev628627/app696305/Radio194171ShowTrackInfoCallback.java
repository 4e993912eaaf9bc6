/*
 * Forwards a resolved ShoutcastInfo for one AudioItem to Radio194171.showTrackInfo.
 */
package com.mivorio.dev628627.app696305;

final class Radio194171ShowTrackInfoCallback implements PlayerCallbacks.PlayerListener {
    final Radio194171 owner;
    final AudioItem item;

    Radio194171ShowTrackInfoCallback(Radio194171 radio194171, AudioItem audioItem) {
        owner = radio194171;
        item = audioItem;
    }

    @Override
	public final void onResolved(ShoutcastInfo info) {
    	owner.showTrackInfo(item, info);
	}

    @Override
	public final void onError(String url, int errorCode) {
		// The switch has no default, so codes other than -1 and -3 skip it and lastInvalidTrackUrl
		// keeps its value.
		switch (errorCode) {
			case -3:
			case -1:
				owner.lastInvalidTrackUrl = url;
				break;
		}
	}
}
