package com.mivorio.dev628627.app696305;

/**
 * The tags a track's file carries.
 */
public class TrackMetadata {
    public String artist;
    public String album;
    public String year;
}
