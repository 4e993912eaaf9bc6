package com.mivorio.dev628627.app696305;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Checks that a remote file answers at its link; such a track has no status page, so a good link
 * gives ShoutcastInfo.empty().
 */
public class StreamTrackInfoTask extends RemoteTrackInfoTask {

    public StreamTrackInfoTask(TrackInfoCallback callback) {
        super(callback);
    }

    @Override
    protected ShoutcastInfo doInBackground(String... uris) {
        try {
            HttpURLConnection connection = open(new URL(uris[0]));
            try {
                connection.setRequestMethod("HEAD");
                if (connection.getResponseCode() / 100 != 2) {
                    error = PlayInfoTask.ERROR_NO_DATA;
                    return null;
                }
                return ShoutcastInfo.empty();
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            error = getErrorCode(e);
            return null;
        }
    }
}
