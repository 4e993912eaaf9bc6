package com.mivorio.dev628627.app696305;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;

/**
 * Fetches a track's info off the main thread and hands it to its listener on the main thread. A
 * cancelled task reports nothing.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
    /** The PlayInfoTask error code of a task that returned null. */
    protected int error = PlayInfoTask.ERROR_UNKNOWN;

    /**
     * The PlayInfoTask error code for what went wrong while fetching a link.
     */
    static int getErrorCode(Exception e) {
        if (e instanceof MalformedURLException || e instanceof IllegalArgumentException) {
            return PlayInfoTask.ERROR_INVALID_URI;
        } else if (e instanceof UnknownHostException) {
            return PlayInfoTask.ERROR_HOST_NOT_FOUND;
        } else if (e instanceof IOException) {
            return PlayInfoTask.ERROR_IO_EXCEPTION;
        }
        return PlayInfoTask.ERROR_UNKNOWN;
    }

    /**
     * Opens an HTTP GET to the url; SHOUTCAST servers answer a browser with their pages.
     */
    static HttpURLConnection open(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        return connection;
    }

    static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1 && out.size() < 65536) {
                out.write(buffer, 0, count);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
