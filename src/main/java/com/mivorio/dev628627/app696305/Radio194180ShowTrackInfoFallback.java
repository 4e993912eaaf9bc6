/*
 * Shows dialog 2 with track info built from the stored audio item alone when run as a Runnable,
 * blanking artist, album, year and shoutcast text, and logs an error detail.
 */
package com.mivorio.dev628627.app696305;

final class Radio194180ShowTrackInfoFallback implements Runnable
{

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        radio.stopRefreshAnimation();
        radio.updateNowPlaying();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.refreshPlaylistAdapter();
        // Set after the adapter refresh and before showDialog(2), so the flag is on when that
        // dialog opens.
        radio.showingTrackInfo = true;
        radio.showDialog(2);
        Analytics.logDetail("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

    Radio194180ShowTrackInfoFallback(Radio194180 radio194180, AudioItem audioitem)
    {
        radio = radio194180;
        item = audioitem;
    }

    final Radio194180 radio;
    final AudioItem item;
}
