/*
 * Turns a track's file tags into the radio's track-info fields, taking title and description from
 * the audio item and artist, album and year from the tags, then refreshes the list and shows
 * dialog 2.
 */
package com.mivorio.dev628627.app696305;

final class Radio194179ShowTrackInfoListener
  implements TrackInfoListener
{
  final Radio194179 radio;
  final AudioItem item;

  Radio194179ShowTrackInfoListener(Radio194179 activity, AudioItem audioItem)
  {
    radio = activity;
    item = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackMetadata metadata)
  {
    this.radio.removeDialog(3);
    this.radio.stopRefreshSpinner();
    this.radio.trackInfoTitle = this.item.title;
    // Null means no tags were read and gives empty strings; a non-null result's fields are copied
    // as they are, so a missing tag stays null.
    if (metadata != null)
    {
      this.radio.trackInfoArtist = metadata.artist;
      this.radio.trackInfoAlbum = metadata.album;
      this.radio.trackInfoYear = metadata.year;
    }
    else
    {
      this.radio.trackInfoArtist = "";
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoYear = "";
    }
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    this.radio.refreshPlaylistView();
    this.radio.showingTrackInfo = true;
    this.radio.updateProgress();
    this.radio.showDialog(2);
    Analytics.logDetail("Radio", "Show Track Info", "MediaMetadata");
  }
}
