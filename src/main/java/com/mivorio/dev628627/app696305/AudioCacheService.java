/*
 * Runs an Android service that keeps an in-memory map of audio download items and takes commands
 * from start intents or from bound clients. It hands the actual work to three other services: a
 * file downloader, a cache saver and a cache loader. Each of them reports back by broadcast, and
 * three inner receivers turn those broadcasts into item state changes and re-send them under this
 * cache's own actions. Saves and loads are tracked by the file name in flight. Switching caches
 * saves the current file first and loads the pending one when that save ends. Item getters and
 * setters delegate to the current map and return neutral defaults while it is null.
 */
package com.mivorio.dev628627.app696305;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.mivorio.dev628627.app696305.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements AudioCacheStore by forwarding to an AudioCacheMap it owns, and adds the download,
 * delete, save and load operations that go through the other services.
 */
public class AudioCacheService extends Service implements AudioCacheStore {
    private final Handler handler = new Handler();

    /**
     * Created and registered once in onCreate and set back to null in onDestroy. The null check in
     * onCreate relies on this so the receiver is never registered twice.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * True from startSaving until the saver reports SAVED, CANCELLED or ERROR for savingFileName.
     */
    private boolean saving;
    /**
     * The file of the most recently started save. startSaving skips a request for this same name,
     * and the saver receiver ignores broadcasts naming any other file. Reset to "" when a save
     * ends.
     */
    private String savingFileName;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * True from loadCache until the loader reports an outcome for loadingFileName.
     */
    private boolean loading;
    /**
     * The file of the most recently started load. It guards loadCache and filters loader
     * broadcasts the same way savingFileName does for saves.
     */
    private String loadingFileName;
    /**
     * The file the current map came from. It is set only when LOADED arrives. While it is empty,
     * switchCache loads directly without saving first, and onDestroy saves nothing.
     */
    private String loadedFileName = "";
    /**
     * A file waiting to be loaded once the save of loadedFileName finishes, is cancelled or fails.
     * "" means nothing is waiting.
     */
    private String pendingFileName = "";

    /**
     * The live item map. It is replaced wholesale by the map delivered with LOADED and set to null
     * in onDestroy, which is why the accessors check it for null.
     */
    private AudioCacheStore cache;

    /**
     * An optional bound client's callback. It is called after each status change has been
     * broadcast.
     */
    private StatusListener statusListener;

    /**
     * Starts with an empty map. onCreate keeps it unless it is null or
     * AudioCacheMap.DEFAULT_INSTANCE.
     */
    public AudioCacheService() {
        cache = new AudioCacheMap();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.mivorio.dev628627.app696305.AudioCache.action.START")) {
            // Nothing to do.
        } else if (action.equals("com.mivorio.dev628627.app696305.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev628627.app696305.extra.FILENAME");
            // A missing or empty FILENAME falls back to the default cache file, so SAVE_CACHE and
            // LOAD_CACHE without the extra both use the same file.
            if (filename == null || filename.length() == 0) {
                filename = "com.mivorio.dev628627.app696305_cache.dat";
            }
            startSaving(filename);
        } else if (action.equals("com.mivorio.dev628627.app696305.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev628627.app696305.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                filename = "com.mivorio.dev628627.app696305_cache.dat";
            }
            loadCache(filename);
        } else if (action.equals("com.mivorio.dev628627.app696305.AudioCache.action.SET_ITEM")) {
            // Nothing to do.
        } else if (action.equals("com.mivorio.dev628627.app696305.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.mivorio.dev628627.app696305.extra.FROM_URI");
            // Both flags default to false when the extra is absent.
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev628627.app696305.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev628627.app696305.extra.AUTOPLAY", false);
            download(fromUri, overwrite, autoplay);
        } else if (action.equals("com.mivorio.dev628627.app696305.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.mivorio.dev628627.app696305.extra.FROM_URI");
            // The boolean result of deleteItem is not used on this path.
            deleteItem(fromUri);
        }
        return Service.START_NOT_STICKY;

    }

    /**
     * Starts the saver service with the whole map parcelled into the intent. It does nothing for
     * an empty name or a missing map, or when a save for the same name was started and has not
     * finished. A save for a different name still starts, and savingFileName then points to it, so
     * only that newer save's broadcasts are acted on.
     */
    private void startSaving(String filename) {
        if (filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // The cast holds because every assignment to cache in this class stores an
            // AudioCacheMap: the constructor, onCreate and the LOADED branch.
            intent.putExtra("com.mivorio.dev628627.app696305.extra.AUDIO_CACHE", (AudioCacheMap) cache);
            intent.putExtra("com.mivorio.dev628627.app696305.extra.FILENAME", filename);
            saving = true;
            savingFileName = filename;
            startService(intent);
        }
    }

    /**
     * Asks the loader service to read the file. The resulting map arrives later in the LOADED
     * broadcast. The guard mirrors startSaving, keyed on loadingFileName. Clearing pendingFileName
     * when it names this file keeps the saver receiver from starting the same load again.
     */
    final void loadCache(String filename){
        if (filename != null && filename.length() > 0 && cache != null && !filename.equals(loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev628627.app696305.extra.FILENAME", filename);
            loading = true;
            loadingFileName = filename;
            startService(intent);
            if (filename.equals(pendingFileName)){
                pendingFileName = "";
            }
        }
    }

    /**
     * Makes filename the active cache. Example: with "a.dat" loaded, switchCache("b.dat") stores
     * "b.dat" as pending and saves "a.dat", and the SAVED broadcast for "a.dat" then triggers
     * loadCache("b.dat"). A later switchCache("a.dat") clears the pending name, which drops the
     * queued switch. If no load has completed yet, the file is loaded at once without saving.
     */
    public final void switchCache (String filename){

        if (filename.length() > 0) {
            if ((loadedFileName == null) || (loadedFileName.length() == 0)) {
                loadCache(filename);
            } else if (!filename.equals(loadedFileName)) {
                pendingFileName = filename;
                startSaving(loadedFileName);
            } else {
                pendingFileName = "";
            }
        }
    }


    @Override
    public IBinder onBind(Intent intent) {
        // Bound clients get a ServiceBinder built around this instance. Through it they call the
        // AudioCacheStore and public methods directly rather than through intents.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when new clients bind after all clients
        // have unbound.
        return true;
    }

    @Override
    public void onCreate() {
        // Replacing DEFAULT_INSTANCE keeps this service from attaching its listener to that shared
        // map.
        if (cache == null || cache == AudioCacheMap.DEFAULT_INSTANCE) {
            cache = new AudioCacheMap();
        }
        // Each status change on the map first goes out as a STATUS_CHANGE broadcast and is then
        // passed to the bound client's listener, if one is set. The LOADED branch attaches the
        // same wrapper again because the loaded map is a different object.
        cache.setStatusListener(new StatusListener() {
            @Override
            public final void onStatusChanged(String fromUri, CacheState status) {
                broadcastStatusChange(fromUri, status);

                if (statusListener != null) {
                    statusListener.onStatusChanged(fromUri, status);
                }
            }
        });

        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev628627.app696305.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev628627.app696305.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev628627.app696305.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev628627.app696305.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                registerAppReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev628627.app696305.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev628627.app696305.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev628627.app696305.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, filter);
                // Both the saver and loader receivers are set up with their markers reset, so a
                // new instance starts with nothing in flight. Using "" rather than null keeps the
                // name checks uniform.
                saving = false;
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev628627.app696305.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev628627.app696305.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev628627.app696305.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, filter);
                loading = false;
                loadingFileName = "";
            }
        }
    }

    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // RECEIVER_NOT_EXPORTED exists from Android 13. It keeps other apps from delivering these
        // actions to the receivers; before it, a signature permission that only this app holds does.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            // With a null scheduler, onReceive runs on the main thread. So do onStartCommand and
            // the lifecycle calls, which means the flags and file names are not touched from two
            // threads at once.
            registerReceiver(receiver, filter, "com.mivorio.dev628627.app696305.permission.CACHE_BROADCAST", null);
        }
    }

    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFileName = "";
        }

        startSaving(loadedFileName);

        if (cache != null) {
            cache.setStatusListener((StatusListener) null);
        }
        cache = null;
    }

    /**
     * Handles all three save outcomes the same way. Each broadcast is ignored unless it names
     * savingFileName. SAVED is re-sent as the cache's SAVED, CANCELLED goes out through
     * broadcastCancelled, and ERROR goes out as the generic error. Then the saving markers are
     * cleared and any pending file is loaded. A switch therefore still goes ahead when the old
     * cache could not be written.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev628627.app696305.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev628627.app696305.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {

                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.mivorio.dev628627.app696305.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.mivorio.dev628627.app696305.extra.FILENAME", filename);
                    sendBroadcast(savedIntent);

                    saving = false;
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0){
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.mivorio.dev628627.app696305.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev628627.app696305.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {

                    broadcastCancelled(filename);

                    saving = false;
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0){
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.mivorio.dev628627.app696305.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev628627.app696305.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {

                    broadcastError();

                    saving = false;
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0){
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Acts only on broadcasts naming loadingFileName. On LOADED the delivered map replaces the
     * current one, and nothing from the old map is merged in. loadedFileName and the listener are
     * then updated, and the cache's LOADED is broadcast. CANCELLED and ERROR leave both cache and
     * loadedFileName as they were, so the previous map stays active.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev628627.app696305.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev628627.app696305.extra.FILENAME");
                if (filename != null && filename.equals(loadingFileName)) {
                    loadedFileName = filename;
                    // From here on, every accessor and download works on the unparcelled map.
                    // Items held only in the old map are no longer reachable.
                    cache = (AudioCacheMap) intent.getParcelableExtra("com.mivorio.dev628627.app696305.extra.AUDIO_CACHE");
                    if (filename.equals(pendingFileName)){
                        pendingFileName = "";
                    }

                    cache.setStatusListener(new StatusListener() {
                        @Override
                        public final void onStatusChanged(String fromUri, CacheState status) {

                            broadcastStatusChange(fromUri, status);

                            if (statusListener != null) {
                                statusListener.onStatusChanged(fromUri, status);
                            }
                        }
                    });

                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction("com.mivorio.dev628627.app696305.AudioCache.broadcast.LOADED");
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    loadedIntent.putExtra("com.mivorio.dev628627.app696305.extra.FILENAME", filename);
                    sendBroadcast(loadedIntent);

                    loading = false;
                    loadingFileName = "";
                }
            } else if ("com.mivorio.dev628627.app696305.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev628627.app696305.extra.FILENAME");
                if (filename != null && filename.equals(loadingFileName)) {

                    broadcastCancelled(filename);

                    loading = false;
                    loadingFileName = "";
                }
            } else if ("com.mivorio.dev628627.app696305.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev628627.app696305.extra.FILENAME");
                if (filename != null && filename.equals(loadingFileName)) {

                    broadcastError();

                    loading = false;
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Maps downloader broadcasts onto item states, only for non-empty URIs the current map
     * contains. URIs the map does not hold are ignored, for example ones from a map since replaced
     * by a load. CANCELLED sets the status only, so the STATUS_CHANGE broadcast is the one signal
     * for it. DOWNLOADING and DOWNLOADED also re-send their own broadcasts with the target path.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev628627.app696305.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev628627.app696305.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (cache.containsItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.mivorio.dev628627.app696305.extra.TO_PATH");
                        cache.setItemStatus(fromUri, CacheState.DOWNLOADING);
                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.mivorio.dev628627.app696305.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.mivorio.dev628627.app696305.extra.FROM_URI", fromUri);
                        downloadingIntent.putExtra("com.mivorio.dev628627.app696305.extra.TO_PATH", toPath);
                        AudioCacheService.this.sendBroadcast(downloadingIntent);
                    }
                }
            }
            if ("com.mivorio.dev628627.app696305.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev628627.app696305.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (cache.containsItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.mivorio.dev628627.app696305.extra.TO_PATH");
                        // The item is flagged complete and then given DOWNLOADED status. The
                        // AUTOPLAY flag from the downloader is forwarded so whoever receives
                        // DOWNLOADED can decide whether to start playback.
                        cache.setItemComplete(fromUri, true);
                        cache.setItemStatus(fromUri, CacheState.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.mivorio.dev628627.app696305.extra.AUTOPLAY", false);

                        Intent downloadedIntent = new Intent();
                        downloadedIntent.setAction("com.mivorio.dev628627.app696305.AudioCache.broadcast.DOWNLOADED");
                        downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadedIntent.putExtra("com.mivorio.dev628627.app696305.extra.FROM_URI", fromUri);
                        downloadedIntent.putExtra("com.mivorio.dev628627.app696305.extra.TO_PATH", toPath);
                        downloadedIntent.putExtra("com.mivorio.dev628627.app696305.extra.AUTOPLAY", autoplay);
                        AudioCacheService.this.sendBroadcast(downloadedIntent);
                    }
                }
            } else if ("com.mivorio.dev628627.app696305.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev628627.app696305.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (cache.containsItem(fromUri)) {
                        cache.setItemStatus(fromUri, CacheState.CANCELLED);
                    }
                }
            } else if ("com.mivorio.dev628627.app696305.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev628627.app696305.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (cache.containsItem(fromUri)) {
                        cache.setItemStatus(fromUri, CacheState.ERROR);
                        String errorMessage = intent.getStringExtra("com.mivorio.dev628627.app696305.extra.ERROR_MESSAGE");

                        // A non-empty downloader message is passed on in ERROR_MESSAGE, with the
                        // source URI in FILE, as a failed delete does. Otherwise the generic error
                        // with an empty FILE is sent.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.mivorio.dev628627.app696305.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.mivorio.dev628627.app696305.extra.ERROR_MESSAGE", errorMessage);
                            errorIntent.putExtra("com.mivorio.dev628627.app696305.extra.FILE", fromUri);
                            AudioCacheService.this.sendBroadcast(errorIntent);
                        }
                        else{
                            broadcastError();
                        }

                    }
                }
            }
        }
    }

    @Override
    public final CacheItem getCacheItem(String fromUri) {
        // Without a map, an empty CacheItem is returned rather than null.
        return cache != null ? cache.getCacheItem(fromUri) : CacheItem.empty();
    }

    @Override
    public final String getCacheDirectory() {
        return cache != null ? cache.getCacheDirectory() : "";
    }

    @Override
    public final void setStatusListener(StatusListener listener) {
        // Stored only on the service and not passed to the map. The map's own listener is the
        // service's wrapper, which broadcasts first and then calls this one.
        statusListener = listener;
    }

    @Override
    public final void setItemProgress(String fromUri, int percent) {
        if (cache != null) {
            cache.setItemProgress(fromUri, percent);
        }
    }

    @Override
    public final void setItemProgressAndStatus(String fromUri, int percent, CacheState status) {
        if (cache != null) {
            cache.setItemProgressAndStatus(fromUri, percent, status);
        }
    }

    @Override
    public final void setItemStatus(String fromUri, CacheState status) {
        if (cache != null) {
            cache.setItemStatus(fromUri, status);
        }
    }

    @Override
    public final void setItemPath(String fromUri, String toPath) {
        if (cache != null) {
            cache.setItemPath(fromUri, toPath);
        }
    }

    @Override
    public final void setItemComplete(String fromUri, boolean isComplete) {
        if (cache != null) {
            cache.setItemComplete(fromUri, isComplete);
        }
    }

    @Override
    public final boolean containsItem(String fromUri) {
        return cache != null ? cache.containsItem(fromUri) : false;
    }

    @Override
    public final boolean isCached(String fromUri) {
        return cache != null ? cache.isCached(fromUri) : false;
    }

    @Override
    public final CacheState getItemStatus(String fromUri) {
        return cache != null ? cache.getItemStatus(fromUri) : CacheState.NONE;
    }

    @Override
    public final String getItemPath(String fromUri) {
        return cache != null ? cache.getItemPath(fromUri) : "";
    }

    @Override
    public final String getItemDisplayName(String fromUri) {
        return cache != null ? cache.getItemDisplayName(fromUri) : "";
    }

    @Override
    public final String createItemPath(String fromUri) {
        return cache != null ? cache.createItemPath(fromUri) : "";
    }

    /**
     * Returns true when the file is already present or a download was started. It returns false
     * for a missing map, an empty URI or unavailable storage, and in those cases no status
     * changes. With overwrite false and an item that is cached and still on disk, the item is set
     * to READY and ALREADY_IN_CACHE is sent without downloading. A cached item whose file is gone
     * falls through and is downloaded again.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay) {
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            if (!overwrite && cache.isCached(fromUri)) {
                String toPath = cache.getItemPath(fromUri);
                File destFile = new File(toPath);
                if (destFile.exists()) {
                    cache.setItemStatus(fromUri, CacheState.READY);
                    Intent alreadyCachedIntent = new Intent();
                    alreadyCachedIntent.setAction("com.mivorio.dev628627.app696305.AudioCache.broadcast.ALREADY_IN_CACHE");
                    alreadyCachedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    alreadyCachedIntent.putExtra("com.mivorio.dev628627.app696305.extra.FROM_URI", fromUri);
                    alreadyCachedIntent.putExtra("com.mivorio.dev628627.app696305.extra.TO_PATH", toPath);
                    alreadyCachedIntent.putExtra("com.mivorio.dev628627.app696305.extra.AUTOPLAY", autoplay);
                    sendBroadcast(alreadyCachedIntent);
                    return true;
                }
            }

            if (CacheSettings.isStorageAvailable()) {
                // QUEUED is set before the downloader starts. DOWNLOADING arrives later through
                // FileDownloaderReceiver.
                cache.setItemStatus(fromUri, CacheState.QUEUED);

                File cacheDir = new File(cache.getCacheDirectory());
                // Creates the cache directory before the path is assigned. The boolean result of
                // mkdirs is ignored, since it is also false when the directory already exists.
                cacheDir.mkdirs();
                String toPath = cache.createItemPath(fromUri);
                cache.setItemPath(fromUri, toPath);

                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.mivorio.dev628627.app696305.extra.FROM_URI", fromUri);
                downloadIntent.putExtra("com.mivorio.dev628627.app696305.extra.TO_PATH", cache.getItemPath(fromUri));
                // The downloader is told to request audio types and to reject a text/html
                // response. OVERWRITE and AUTOPLAY are passed through so they return with its
                // broadcasts.
                downloadIntent.putExtra("com.mivorio.dev628627.app696305.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.mivorio.dev628627.app696305.extra.AUTOPLAY", autoplay);
                downloadIntent.putExtra("com.mivorio.dev628627.app696305.extra.OVERWRITE", overwrite);
                ArrayList<String> unacceptableTypes = new ArrayList<String>();
                unacceptableTypes.add("text/html");
                downloadIntent.putStringArrayListExtra("com.mivorio.dev628627.app696305.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);

                startService(downloadIntent);
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Sends a CANCEL action to the downloader service. The resulting CANCELLED state comes back
     * through FileDownloaderReceiver. Items that are only QUEUED are left alone by this method.
     */
    public final void cancelDownload(String fromUri) {
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            CacheState status = cache.getItemStatus(fromUri);

            // Only a running download can be cancelled by the downloader service.
            if (status == CacheState.DOWNLOADING) {
                Intent cancelIntent = new Intent("com.mivorio.dev628627.app696305.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra("com.mivorio.dev628627.app696305.extra.FROM_URI", fromUri);
                startService(cancelIntent);
            }
        }
    }

    /**
     * Returns true once storage is available and the item is cached, even if the path is empty or
     * the background delete later fails. An existing file is deleted off the main thread by
     * FileDeleteTask. A file that is already missing just has the item reset to incomplete and
     * READY, with no DELETED broadcast.
     */
    public final boolean deleteItem(final String fromUri) {
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            if (CacheSettings.isStorageAvailable()) {
                if (cache.isCached(fromUri)) {
                    final String path = cache.getItemPath(fromUri);
                    if (path != null && path.length() > 0) {
                        final File file = new File(path);
                        if (file.exists()) {
                            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                @Override
                                public final void onResult(boolean success) {
                                    // The task can finish after onDestroy has set cache to null,
                                    // in which case the result is dropped.
                                    if (cache == null) {
                                        return;
                                    }
                                    if(success) {
                                        cache.setItemComplete(fromUri, false);
                                        // The item stays in the map as READY but is no longer
                                        // complete, so a later download fetches it again.
                                        cache.setItemStatus(fromUri, CacheState.READY);

                                        Intent deletedIntent = new Intent();
                                        deletedIntent.setAction("com.mivorio.dev628627.app696305.AudioCache.broadcast.DELETED");
                                        deletedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                        deletedIntent.putExtra("com.mivorio.dev628627.app696305.extra.FROM_URI", fromUri);
                                        deletedIntent.putExtra("com.mivorio.dev628627.app696305.extra.TO_PATH", path);
                                        sendBroadcast(deletedIntent);
                                    }
                                    else{
                                        // The localized message names the file path, while the
                                        // FILE extra carries the source URI, matching the
                                        // downloader's error broadcast.
                                        String msg = getString(R.string.unable_to_delete_file, path);
                                        Intent errorIntent = new Intent();
                                        errorIntent.setAction("com.mivorio.dev628627.app696305.AudioCache.broadcast.ERROR");
                                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                        errorIntent.putExtra("com.mivorio.dev628627.app696305.extra.ERROR_MESSAGE", msg);
                                        errorIntent.putExtra("com.mivorio.dev628627.app696305.extra.FILE", fromUri);
                                        sendBroadcast(errorIntent);
                                    }
                                }
                            }).execute(path);
                        }
                        else{
                            cache.setItemComplete(fromUri, false);
                            cache.setItemStatus(fromUri, CacheState.READY);
                        }
                    }
                    return true;
                }
            } else {
                return false;
            }
        }
        return false;
    }

    /**
     * Sends the generic error with an empty FILE and no ERROR_MESSAGE, so receivers cannot tell
     * which item or file failed. Saver errors, loader errors and downloader errors without a
     * message all use it.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev628627.app696305.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev628627.app696305.extra.FILE", "");
        sendBroadcast(intent);
    }

    /**
     * Sends the status as its enum name, with the item URI in FILE. status must not be null,
     * because name() is called on it.
     */
    final void broadcastStatusChange(String fromUri, CacheState status) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev628627.app696305.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev628627.app696305.extra.STATUS", status.name());
        intent.putExtra("com.mivorio.dev628627.app696305.extra.FILE", fromUri);
        sendBroadcast(intent);

    }

    /**
     * Reports a cancelled save or load, with the cache file name in FILENAME. Download
     * cancellations do not go through here.
     */
    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev628627.app696305.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev628627.app696305.extra.FILENAME", fileName);
        sendBroadcast(intent);
    }

}
