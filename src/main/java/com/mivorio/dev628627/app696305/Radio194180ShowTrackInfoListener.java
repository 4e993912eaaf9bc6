/*
 * Fills the radio's track-info fields when a track's tags arrive, taking title and description
 * from the stored audio item and artist, album and year from the tags, then shows dialog 2.
 */
package com.mivorio.dev628627.app696305;

final class Radio194180ShowTrackInfoListener implements TrackInfoListener
{

    @Override
    public final void onTrackInfo(TrackMetadata trackmetadata)
    {
        radio.removeDialog(3);
        radio.stopRefreshAnimation();
        radio.trackInfoTitle = item.title;
        // Null means no tags were read and gives empty strings; a non-null result's fields are
        // copied as they are, so a missing tag stays null.
        if (trackmetadata != null)
        {
            radio.trackInfoArtist = trackmetadata.artist;
            radio.trackInfoAlbum = trackmetadata.album;
            radio.trackInfoYear = trackmetadata.year;
        } else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.refreshPlaylistAdapter();
        radio.showingTrackInfo = true;
        radio.updateNowPlaying();
        radio.showDialog(2);
        Analytics.logDetail("Radio", "Show Track Info", "MediaMetadata");
    }

    Radio194180ShowTrackInfoListener(Radio194180 radio194180, AudioItem audioitem)
    {
        radio = radio194180;
        item = audioitem;
    }

    final Radio194180 radio;
    final AudioItem item;
}
