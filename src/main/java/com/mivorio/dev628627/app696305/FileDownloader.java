/*
 * Downloads one URI per queued intent into a file on the service's worker thread and reports each
 * stage by broadcast: DOWNLOADING when the transfer starts, PROGRESS on each callback, then
 * DOWNLOADED, ERROR or CANCELLED. onStartCommand sees every intent first, on the main thread. It
 * turns a CANCEL action into the shared volatile cancelled flag and copies that flag into the
 * current ProgressListener, whose onProgress hands it back to HttpUtils.downloadToFile. The
 * fromUri field records the download in progress, so a cancel that names a URI can be matched
 * against it.
 */
package com.mivorio.dev628627.app696305;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    /**
     * The worker thread writes this and onStartCommand reads it on the main thread, hence
     * volatile; it lets a CANCEL carrying a URI stop only the matching download.
     */
    private volatile String fromUri;
    /**
     * Set by a cancel or by onDestroy, reset at the start of each handled intent, and checked
     * after download returns to choose the CANCELLED broadcast.
     */
    private volatile boolean cancelled;
    /**
     * Replaced for each download before the connection opens, so a cancel arriving mid-transfer
     * reaches the listener in use.
     */
    ProgressListener listener;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the destination file, or null when either argument is null or an IOException occurs;
     * with overwrite false and the file already present, it returns that file without fetching
     * anything.
     */
    private File download(String fromUri, String toPath, String acceptHeader,
                          Collection<String> unacceptableMimeTypes, boolean overwrite) {
        File toFile = null;
        if((fromUri != null) && (toPath != null)) {
            // File location is determined as follows:
            // If toPath is existing directory then guess filename and place file there.
            // If toPath is non-existing directory then treat as filename.
            toFile = new File(toPath);
            if(toFile.isDirectory()) {
                String guessedFileName = URLUtil.guessFileName(fromUri, null, null);
                // This exception is not caught here, since only IOException is handled below, so
                // it leaves onHandleIntent.
                if(guessedFileName == null)
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                toFile = new File(toFile, guessedFileName);
            }
            if(overwrite || !toFile.exists()) {
                WifiManager wifiManager = (WifiManager)getSystemService(WIFI_SERVICE);
                // Created per download and released in the finally below.
                WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
                //noinspection TryFinallyCanBeTryWithResources
                try {
                    if(wifiLock != null) {
                        // keep wifi up while downloading
                        wifiLock.setReferenceCounted(false);
                        try {
                            wifiLock.acquire();
                        }
                        catch(UnsupportedOperationException e) {
                            // A failed acquire is only logged and the download goes ahead without
                            // the lock; the isHeld check in the finally keeps release from running
                            // on a lock never taken.
                            e.printStackTrace();
                        }
                    }
                    //noinspection ConstantConditions
                    String destPath = toFile.getAbsolutePath();
                    Intent startedIntent = new Intent();
                    startedIntent.setAction("com.mivorio.dev628627.app696305.FileDownloader.broadcast.DOWNLOADING");
                    startedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    startedIntent.putExtra("com.mivorio.dev628627.app696305.extra.FROM_URI", fromUri);
                    startedIntent.putExtra("com.mivorio.dev628627.app696305.extra.TO_PATH", destPath);
                    sendBroadcast(startedIntent);
                    listener = new ProgressListener(fromUri);
                    if(fromUri == null)
                        throw new IllegalArgumentException("spec cannot be null");
                    HttpURLConnection conn = HttpUtils.openConnection(fromUri, acceptHeader, null, 30 * 1000, 60 * 1000);
                    if(conn != null) {
                        // A null list skips the content-type check; an unacceptable type closes
                        // the connection and throws FileNotFoundException, an IOException, so it
                        // ends in the ERROR broadcast below and a null result.
                        if((unacceptableMimeTypes == null) || !HttpUtils.hasUnacceptableContentType(conn, unacceptableMimeTypes)) {
                            HttpUtils.downloadToFile(conn, toFile, listener);
                        }
                        else {
                            conn.disconnect();
                            throw new FileNotFoundException("Unacceptable content-type.");
                        }
                    }
                }
                catch(IOException e) {
                    e.printStackTrace();
                    broadcastError(fromUri, e.getMessage());
                    // With a null result, onHandleIntent sends no DOWNLOADED broadcast.
                    toFile = null;
                }
                finally {
                    if(wifiLock != null && wifiLock.isHeld())
                        wifiLock.release();
                }
            }
        }
        return toFile;
    }

    private void broadcastCancelled(String fromUri) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev628627.app696305.FileDownloader.broadcast.CANCELLED");
        intent.putExtra("com.mivorio.dev628627.app696305.extra.FROM_URI", fromUri);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intent);
    }

    private void broadcastError(String fromUri, String errorMessage) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.mivorio.dev628627.app696305.FileDownloader.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.mivorio.dev628627.app696305.extra.FROM_URI", fromUri);
        errorIntent.putExtra("com.mivorio.dev628627.app696305.extra.ERROR_MESSAGE", errorMessage);
        sendBroadcast(errorIntent);
    }

    @Override
    public void onDestroy() {
        // Stopping the service, including by stopSelf after a cancel, flags the running transfer
        // so the next progress callback returns true to HttpUtils.
        cancelled = true;
        if(listener != null)
            listener.cancelled = cancelled;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was handled in onStartCommand; it starts no download.
        if ("com.mivorio.dev628627.app696305.FileDownloader.action.CANCEL".equals(intent.getAction()))
            return;
        // Cleared for each intent so that a cancel aimed at an earlier download does not mark this
        // one.
        cancelled = false;
        fromUri = intent.getStringExtra("com.mivorio.dev628627.app696305.extra.FROM_URI");
        final String toPath = intent.getStringExtra("com.mivorio.dev628627.app696305.extra.TO_PATH");
        final String acceptHeader = intent.getStringExtra("com.mivorio.dev628627.app696305.extra.ACCEPT_HEADER");
        final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev628627.app696305.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwrite defaults to true and, further down, autoplay to false when the extras are
        // absent.
        final boolean overwrite = intent.getBooleanExtra("com.mivorio.dev628627.app696305.extra.OVERWRITE", true);
        if((fromUri != null) && (toPath != null)) {
            File toFile = download(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite);
            // Cancellation wins over a returned file: a transfer stopped part-way still yields
            // CANCELLED, not DOWNLOADED.
            if (cancelled) {
                broadcastCancelled(fromUri);
            }
            else if(toFile != null) {
                boolean autoplay = intent.getBooleanExtra("com.mivorio.dev628627.app696305.extra.AUTOPLAY", false);
                String destPath = toFile.getAbsolutePath();
                Intent playIntent = new Intent();
                playIntent.setAction("com.mivorio.dev628627.app696305.FileDownloader.broadcast.DOWNLOADED");
                playIntent.addCategory(Intent.CATEGORY_DEFAULT);
                playIntent.putExtra("com.mivorio.dev628627.app696305.extra.FROM_URI", fromUri);
                playIntent.putExtra("com.mivorio.dev628627.app696305.extra.TO_PATH", destPath);
                playIntent.putExtra("com.mivorio.dev628627.app696305.extra.AUTOPLAY", autoplay);
                sendBroadcast(playIntent);
            }
        }
        else {
            // Sent with whatever fromUri held, which may be null.
            broadcastError(fromUri, getString(R.string.error_invalid_parameters));
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            String action = intent.getAction();
            if((action != null) && (action.equals("com.mivorio.dev628627.app696305.FileDownloader.action.CANCEL"))) {
                String fromUri = intent.getStringExtra("com.mivorio.dev628627.app696305.extra.FROM_URI");
                boolean cancel = true;
                // Without a FROM_URI extra the cancel applies to any download; with one it applies
                // only when the extra is non-empty and equals the current fromUri, so a cancel for
                // "b" while "a" is running does nothing.
                if(fromUri != null) {
                    cancel = fromUri.length() > 0 && fromUri.equals(this.fromUri);
                }
                if (cancel) {
                    cancelled = true;
                    if(listener != null)
                        listener.cancelled = cancelled;
                    stopSelf();
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Turns HttpUtils transfer callbacks for one URI into PROGRESS broadcasts and carries the
     * cancel flag back to the transfer.
     */
    private final class ProgressListener implements HttpUtils.TransferListener {

        private long totalBytes;
        private String fromUri;
        /**
         * Written from the main thread by cancel handling and read on the worker thread in
         * onProgress.
         */
        volatile boolean cancelled;

        ProgressListener(String fromUri) {
            this.fromUri = fromUri;
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            if(!cancelled) {
                FileDownloader context = FileDownloader.this;
                String fromUri = this.fromUri;
                long totalBytes = this.totalBytes;
                Intent progressIntent = new Intent();
                progressIntent.setAction("com.mivorio.dev628627.app696305.FileDownloader.broadcast.PROGRESS");
                progressIntent.addCategory(Intent.CATEGORY_DEFAULT);
                progressIntent.putExtra("com.mivorio.dev628627.app696305.extra.FROM_URI", fromUri);
                progressIntent.putExtra("com.mivorio.dev628627.app696305.extra.PROGRESS_BYTES", progressBytes);
                progressIntent.putExtra("com.mivorio.dev628627.app696305.extra.TOTAL_BYTES", totalBytes);
                context.sendBroadcast(progressIntent);
            }
            // The returned flag goes back to HttpUtils on every callback, including ones that
            // broadcast nothing.
            return cancelled;
        }

        @Override
        public final void addTotalBytes(long fileSize) {
            // Accumulates rather than replaces: calls with 1000 and then 500 leave 1500, which
            // each later PROGRESS reports as TOTAL_BYTES; with no call it stays 0.
            totalBytes += fileSize;
        }

    }
}
