package com.mivorio.dev628627.app696305;

/**
 * Hears from a track-info task on the main thread: its result, or one of PlayInfoTask's error
 * codes.
 */
public interface TrackInfoCallback {
    /**
     * @param item the track as the task read it; the tasks here read only a link, so it is null
     * @param info the stream's status, or ShoutcastInfo.empty() when a track has none
     */
    void onCompletion(AudioItem item, ShoutcastInfo info);

    void onError(int error);
}
