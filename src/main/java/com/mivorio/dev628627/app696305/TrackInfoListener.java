package com.mivorio.dev628627.app696305;

/**
 * Hears the tags read from a track's file, on the main thread; null when none could be read.
 */
public interface TrackInfoListener {
    void onTrackInfo(TrackMetadata metadata);
}
