package com.mivorio.dev628627.app696305;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's SHOUTCAST status page, /7.html on the stream's host and port.
 */
public class RemoteTrackInfoTask extends TrackInfoTask<String, ShoutcastInfo> {
    private final TrackInfoCallback callback;

    public RemoteTrackInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    /**
     * The status, or the error code the fetch ran into, goes to the callback.
     */
    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        if (info != null) {
            callback.onCompletion(null, info);
        } else {
            callback.onError(error);
        }
    }

    @Override
    protected ShoutcastInfo doInBackground(String... uris) {
        try {
            HttpURLConnection connection = open(new URL(new URL(uris[0]), "/7.html"));
            try {
                ShoutcastInfo info = ShoutcastInfo.parse(read(connection.getInputStream()));
                if (info == null) {
                    error = PlayInfoTask.ERROR_NO_DATA;
                }
                return info;
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            error = getErrorCode(e);
            return null;
        }
    }
}
