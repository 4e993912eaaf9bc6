package com.mivorio.dev628627.app696305;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * HTTP helpers for downloads through HttpURLConnection.
 */
public final class HttpUtils {

    /**
     * Told how many bytes a transfer has in all, and how many have arrived so far. onProgress
     * returns true to stop the transfer.
     */
    public interface TransferListener {
        boolean onProgress(long progressBytes);

        void addTotalBytes(long size);
    }

    private HttpUtils() {
    }

    /**
     * Opens a GET connection and reads its status. Accept and User-Agent are sent when not null.
     * An answer other than 2xx throws an IOException that names the status.
     */
    public static HttpURLConnection openConnection(String url, String accept, String userAgent,
                                                   int connectTimeoutMs, int readTimeoutMs) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(connectTimeoutMs);
        conn.setReadTimeout(readTimeoutMs);
        if (accept != null)
            conn.setRequestProperty("Accept", accept);
        if (userAgent != null)
            conn.setRequestProperty("User-Agent", userAgent);
        int code = conn.getResponseCode();
        if (code / 100 != 2) {
            conn.disconnect();
            throw new IOException("HTTP " + code + " " + conn.getResponseMessage() + ": " + url);
        }
        return conn;
    }

    /**
     * True when the connection's content type, without its parameters, is one of the given types.
     */
    public static boolean hasUnacceptableContentType(HttpURLConnection conn, Collection<String> unacceptableMimeTypes) {
        String contentType = conn.getContentType();
        if (contentType == null)
            return false;
        String mimeType = contentType.split(";")[0].trim();
        for (String unacceptable : unacceptableMimeTypes) {
            if (unacceptable.equalsIgnoreCase(mimeType))
                return true;
        }
        return false;
    }

    /**
     * Writes the connection's body to the file, telling the listener the content length and then
     * the bytes written after each chunk. A transfer that fails or that the listener stops leaves
     * no file behind.
     */
    public static void downloadToFile(HttpURLConnection conn, File toFile, TransferListener listener) throws IOException {
        boolean done = false;
        InputStream in = null;
        OutputStream out = null;
        try {
            int length = conn.getContentLength();
            if (length >= 0)
                listener.addTotalBytes(length);
            in = conn.getInputStream();
            out = new BufferedOutputStream(new FileOutputStream(toFile));
            byte[] buffer = new byte[8192];
            long bytes = 0;
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
                bytes += count;
                if (listener.onProgress(bytes))
                    break;
            }
            done = count == -1;
        } finally {
            if (out != null)
                out.close();
            if (in != null)
                in.close();
            conn.disconnect();
            if (!done)
                toFile.delete();
        }
    }
}
