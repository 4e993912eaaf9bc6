/*
 * Runs playlist work on the IntentService worker thread: it loads a saved playlist file under an
 * age limit, expands the shared current playlist from string-array resources, and saves a playlist
 * to a file. Each request's outcome is written as a PlaylistStatus name into a private
 * SharedPreferences file, which the static getStatus, isLoading, isSaving and isExpanding helpers
 * read back from any context. Each outcome is also announced by a broadcast carrying the filename,
 * the playlist id or the status. The loaded or expanded playlist lives in a static field that the
 * expand and save actions read, so a load or expand has to set it before those requests are
 * useful. A cancel request is acted on in onStartCommand on the calling thread, where it flags the
 * service and cancels the active loader and expander.
 */
package com.mivorio.dev628627.app696305;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio194182_PlaylistManager extends IntentService {
	/**
	 * Static, so it is shared by every instance of the service and outlives onDestroy while the
	 * process lives. It is null until a load or expand succeeds or setCurrentPlaylist is called,
	 * and expand and save both depend on it.
	 */
	private static Playlist currentPlaylist;
	
	private static final String ACTION_LOAD = "com.mivorio.dev628627.app696305.Radio194182.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev628627.app696305.Radio194182.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev628627.app696305.Radio194182.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev628627.app696305.Radio194182.PlaylistManager.action.CANCEL";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev628627.app696305.Radio194182.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev628627.app696305.Radio194182.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev628627.app696305.Radio194182.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev628627.app696305.Radio194182.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev628627.app696305.Radio194182.PlaylistManager.broadcast.ERROR";
	/**
	 * Extra keys used both on request intents and on the result broadcasts; EXTRA_FILENAME and
	 * EXTRA_STATUS travel in both directions.
	 */
	private static final String EXTRA_FILENAME = "com.mivorio.dev628627.app696305.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev628627.app696305.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev628627.app696305.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev628627.app696305.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev628627.app696305.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev628627.app696305.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev628627.app696305.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.mivorio.dev628627.app696305.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev628627.app696305.PlaylistManager.extra.PLAYLIST_ID";
	
	/**
	 * Set on the main thread in onStartCommand and read on the worker thread, hence volatile. It
	 * is never reset, so once set it turns every later load and expand handled by this instance
	 * into a cancelled result.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last status, read by broadcastError and the NOT_LOADED broadcast; the
	 * SharedPreferences copy is what the static readers see.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Hold the most recent loader and expander so onStartCommand and onDestroy can cancel them
	 * from another thread; each loadPlaylist and savePlaylist call replaces fileLoader.
	 */
	private volatile Playlist.PlaylistLoader fileLoader;
	private volatile Playlist.PlaylistExpander expander;

	public Radio194182_PlaylistManager() {
		super("Radio194182_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Returns null when the file is stale, missing or unreadable, and sets the matching status. If
	 * the loader reports cancel, the status is left as the caller set it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMS) {
		Playlist result = null;
		fileLoader = new Playlist.PlaylistLoader();
        if (fileLoader != null) {
            try {
                // Example with the default one-day limit of 86,400,000 ms: a file saved 25 hours
                // ago gives an age of 90,000,000 ms, which is over the limit, so the status
                // becomes STALE and the body is never read.
                long now = System.currentTimeMillis();
                fileLoader.load(this, filename);
                // The age check uses fileLoader.timestamp from this load call, so readPlaylist is
                // reached only after load has run and the age has passed.
                if (!fileLoader.isCancelled() && !fileLoader.hasFailed()) {
                    long lastSaved = fileLoader.timestamp;
                    long playlistAgeMS = now - lastSaved;
                    if (maxAgeMS > 0) {
                        // A negative age, meaning a save time later than now, is also treated as
                        // stale. A maxAgeMS of zero or less skips the age check entirely.
                        if (playlistAgeMS < 0 || playlistAgeMS > maxAgeMS) {
                            setStatus(PlaylistStatus.STALE);
                        } else {
                            result = fileLoader.readPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);
                        }
                    } else {
                        result = fileLoader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (!fileLoader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
		return result;
	}
	
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		// Reads the same file and key that setStatus writes and returns UNKNOWN when nothing has
		// been stored yet. valueOf throws if the stored name matches no constant.
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev628627.app696305.Radio194182.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
            String name = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(name);
		}
		return result;
	}

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading, so a caller polling this during an expand sees true.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as saving, whether or not the expand request asked for a save.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;
        // A null playlist, a null filename or an empty filename ends in ERROR_SAVING and an error
        // broadcast, and the filename extra is left off when it is null.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The new loader replaces fileLoader, and onDestroy deliberately leaves it alone while
            // the status is SAVING.
            fileLoader = new Playlist.PlaylistLoader(playlist);
            if (fileLoader != null) {
                try {
                    fileLoader.save(this, filename);
                    saved = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (saved) {
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(broadcast);
                } else {
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev628627.app696305.Radio194182.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
                // commit writes synchronously, so the new status is visible to getStatus before
                // any broadcast that follows it.
                editor.commit();
			}
		}
	}

    private void broadcastError(String filename, String playlistID) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Reads the status field, so callers must set the status first; every caller here does.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistID != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        sendBroadcast(broadcast);
    }

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
    public void onDestroy() {
		// Skipped while saving so that a file being written is not marked cancelled. The loader is
		// cancelled by setting its state field directly.
		if (status != PlaylistStatus.SAVING && fileLoader != null) {
			if (fileLoader.isRunning() || fileLoader.isPending()) {
				fileLoader.state = Playlist.PlaylistLoader.FileLoadState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
        super.onDestroy();
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// Handled here because onHandleIntent runs one intent at a time on the worker thread,
			// and a queued cancel would wait behind the work it is meant to stop. The intent is
			// still passed to super, so it is queued, and it reaches the empty cancel branch in
			// onHandleIntent.
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (fileLoader != null) {
					fileLoader.state = Playlist.PlaylistLoader.FileLoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
        String playlistID;
        Playlist playlist;
        Intent complete;
        String filename;
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				playlist = null;
				String filename_input = intent.getStringExtra(EXTRA_FILENAME);
				// The default of 1000 * 60 * 60 * 24 is 86,400,000 ms, one day. Passing zero or a
				// negative value disables the staleness check.
				long maxAgeMS = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
                if (filename_input != null && !"".equals(filename_input)) {
                    playlist = loadPlaylist(filename_input, maxAgeMS);
                    // Cancellation is checked before success, so a playlist that was read before
                    // the cancel arrived is discarded.
                    if (cancelled || (fileLoader != null && fileLoader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename_input, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            complete = new Intent();
                            complete.setAction(BROADCAST_PLAYLIST_LOADED);
                            complete.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced only on success; a failed or cancelled
                            // load leaves the previous playlist in place.
                            currentPlaylist = playlist;
                            complete.putExtra(EXTRA_FILENAME, filename_input);
                            sendBroadcast(complete);
                        }
                    } else {
                        complete = new Intent();
                        complete.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        complete.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries STALE, NOT_FOUND or ERROR_LOADING. It stays LOADING if the
                        // header reported cancel.
                        complete.putExtra(EXTRA_STATUS, status.name());
                        complete.putExtra(EXTRA_FILENAME, filename_input);
                        sendBroadcast(complete);
                    }
                } else {
                    // A missing or empty filename is reported as ERROR_LOADING, with LOADING
                    // already written just before.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename_input, null);
                }
			} else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist card = currentPlaylist;
                if (card != null) {
                    playlist = null;
                    // The id is captured now so that the error broadcasts below can name the
                    // playlist.
                    playlistID = card.id;
                    // All four extras must hold string-array resource ids; any that are absent
                    // read as 0.
                    int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean save = false;
                    // A null filename passes this test because "".equals(null) is false.
                    // savePlaylist then rejects it with ERROR_SAVING after the expansion has
                    // already succeeded.
                    if (!"".equals(filename)) {
                        save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    // Checked before the resource arrays are read, so a cancel that has already
                    // arrived skips the expansion entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String)null, card.id);
                        return;
                    } else if (card != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The new playlist takes the card's id and title, plus author, link,
                            // description and image copied from the card, and its tracks come from
                            // the four arrays passed to expand.
                            expander = new Playlist.PlaylistExpander(card.id, card.title);
                            if (expander != null) {
                                String[] files = res.getStringArray(files_res_id);
                                String[] titles = res.getStringArray(titles_res_id);
                                String[] descriptions = res.getStringArray(descriptions_res_id);
                                String[] types = res.getStringArray(types_res_id);
                                expander.author = card.author;
                                expander.link = card.link;
                                expander.description = card.description;
                                expander.image = card.image;
                                playlist = expander.expand(files, titles, descriptions, types).build();
                            }
                        }
                    }
                    // A cancel that arrived during expand discards whatever was built and reports
                    // CANCELLED_EXPANDING.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String)null, playlistID);
                    } else if (playlist != null) {
                        // EXPANDED is stored and broadcast before the optional save. The save then
                        // moves the status on to SAVING and then SAVED or ERROR_SAVING, so a
                        // reader reacting to this broadcast may see any of those.
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            complete = new Intent();
                            complete.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            complete.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            complete.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            sendBroadcast(complete);
                        }
                        if (save) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError((String)null, playlistID);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError((String)null, null);
                }
			} else if (ACTION_SAVE.equals(action)) {
                // A null currentPlaylist or a missing filename leads savePlaylist to ERROR_SAVING.
                // Valid input sets SAVING a second time inside savePlaylist.
                setStatus(PlaylistStatus.SAVING);
				playlist = currentPlaylist;
				filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				/* Cancellation is handled in onStartCommand */
			}
		}
	}
}
