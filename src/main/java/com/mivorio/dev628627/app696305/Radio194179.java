/*
 * Runs a radio screen: a list of stations or tracks, playback controls, a track info dialog,
 * sharing, and setting a track as a ringtone, notification or alarm sound. Playback runs in a
 * bound AudioService. The activity binds in onStart and unbinds in onStop, and it acts on the
 * service's broadcasts only while the service holds this screen's playlist, updating the title,
 * time text, seek bar and play/pause buttons. Loading, expanding and saving the playlist go to
 * Radio194179_PlaylistManager as service intents; the list itself travels through that class's
 * static current playlist, and results come back as broadcasts. Track info needs two steps in
 * order: showDialog(3) opens a progress dialog whose onPrepareDialog starts a background fetch for
 * pendingItem, and the fetch's callback removes that dialog and opens dialog 2, filled from the
 * trackInfo fields.
 */
package com.mivorio.dev628627.app696305;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Radio194179 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {

	private static MivorioActivity.ActivityHelper helper = new MivorioActivity.ActivityHelper();
	private static boolean firstLaunch = true;

	/**
	 * Last step before a sound is set: requestCode 1, 2 or 3 picks ringtone, notification or
	 * alarm, and item is the track index. Both are stored first because the answer may arrive
	 * later in onRequestPermissionsResult. If storage access is already granted the sound is set
	 * at once. Otherwise the system prompt is shown, preceded by an explanation dialog when the
	 * platform says a rationale is due.
	 */
	private void handleStoragePermission(final int requestCode, final int item) {
		pendingPermissionType = requestCode;
		pendingPermissionItem = item;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(
					getString(R.string.file_save_permission_request),
					new android.content.DialogInterface.OnClickListener() {

						@Override
						public final void onClick(DialogInterface dialog, int which) {
							switch (which) {
								case DialogInterface.BUTTON_POSITIVE: 
									// The stored request code is reused, so
									// onRequestPermissionsResult sees the same 1, 2 or 3 and maps
									// it to the same sound type.
									ActivityCompat.requestPermissions(Radio194179.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionType);
									break;
								case DialogInterface.BUTTON_NEGATIVE: 
								default: 
									// -1 in both fields marks that no request is pending;
									// onActivityResult checks both before it resumes anything.
									pendingPermissionType = -1;
									pendingPermissionItem = -1;
									break;
							}
						}
					},
					new android.content.DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface d) {
							pendingPermissionType = -1;
							pendingPermissionItem = -1;
						}
					}
				);
			}
			else {
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			}
		}
		else {
			// Request codes map to RingtoneManager types: 1 to TYPE_RINGTONE (1), 2 to
			// TYPE_NOTIFICATION (2) and 3 to TYPE_ALARM (4). onRequestPermissionsResult uses the
			// same mapping.
			switch (requestCode) {
				case 1: 
					setRingtone(item, 1);
					break;
				case 2: 
					setRingtone(item, 2);
					break;
				case 3: 
					setRingtone(item, 4);
					break;
			}
			pendingPermissionType = -1;
			pendingPermissionItem = -1;
		}
	}

	/**
	 * Brings the cache service's per-track records into line with the playlist and the player on a
	 * worker thread, then redraws the list if anything changed. The host field must be assigned
	 * before execute, because every step reaches the playlist and the services through it. Without
	 * a playlist or a bound cache service the result is false and nothing is redrawn.
	 */
	final class CacheStateTask extends AsyncTask<Object, Void, Boolean> {

		Radio194179 host;

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final Boolean doInBackground(Object[] args) {
			boolean updated = false;
			if (host.playlist != null && host.audioCacheService != null) {
				boolean sameAsService = false;
				boolean removeOnComplete = CacheSettings.isCachingEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if (host.audioService != null) {
					// The service's current item counts only when the service holds this screen's
					// playlist. Otherwise current is the empty item, so no row matches it and the
					// player's state is never copied onto a record.
					sameAsService = host.playlist.isSameAs(host.audioService.getPlaylist());
					AudioItem current = sameAsService ? host.audioService.getCurrentItem() : AudioItem.empty();
					int count = host.playlist.size();
					// isCancelled is checked on every step, so the cancel(true) in onStop ends the
					// loop early.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = host.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean itemIsCurrent = item.isSameTrack(current);
							if (host.audioCacheService.containsItem(uri)) {
								CacheItem cacheItem = host.audioCacheService.getCacheItem(uri);
								// A complete record stays complete only when caching is enabled
								// and a file exists at the cache service's path for the uri. In
								// every other case, including a null or empty uri, the complete
								// flag is cleared and the list is marked for redraw.
								if (cacheItem.complete) {
									boolean fileExists = false;
									if (removeOnComplete) {
										if (host.audioCacheService != null
											&& uri != null && uri.length() > 0) {
											String filePath = host.audioCacheService.getItemPath(uri);
											File file = new File(filePath);
											fileExists = file.exists();
										}
									}
									if (!fileExists) {
										host.audioCacheService.setItemComplete(uri, false);
										updated = true;
									}
								}
								CacheItem.CacheState status = cacheItem.state;
								// A queued record starts a download only when auto-download is on
								// and the item is downloadable and not live.
								if (autoDownload && status == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLive()) {
										host.audioCacheService.download(item.uri, false, false);
									}
								}
								else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
									&& (!sameAsService || !itemIsCurrent)) {

									// A record left PLAYING or STREAMING is reset to STOPPED when
									// it is not the current track of the list the service holds,
									// for example after the service moved on to another track.
									host.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									updated = true;
								}
							}
							// The current track's record then mirrors the player: STREAMING or
							// PLAYING while it plays, PAUSED while it is paused. A stopped player
							// leaves the record unchanged.
							if (sameAsService && itemIsCurrent) {
								if (host.audioService.isPlaying()) {
									if (host.audioService.isStreaming()) {
										host.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
										updated = true;
									}
									else {
										host.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
										updated = true;
									}
								}
								else if (host.audioService.isPaused()) {
									host.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
									updated = true;
								}
							}
						}
					}
				}
				else {
					// Without a player, only the completeness check runs.
					int count = host.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = host.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (host.audioCacheService.containsItem(uri)) {
								CacheItem cacheItem = host.audioCacheService.getCacheItem(uri);
								if (cacheItem.complete) {
									boolean fileExists = false;
									if (removeOnComplete) {
										if (uri != null && uri.length() > 0) {
											String filePath = host.audioCacheService.getItemPath(uri);
											File file = new File(filePath);
											fileExists = file.exists();
										}
									}
									if (!fileExists) {
										host.audioCacheService.setItemComplete(uri, false);
										updated = true;
									}
								}
							}
						}
					}
				}
			}
			else if (host.playlist != null) {
				AudioCacheService cacheService = host.audioCacheService;
			}
			return new Boolean(updated);
		}

		@Override
		protected final void onPostExecute(Boolean updated) {
			// A cancelled task or a pass that changed nothing leaves the list as it is; otherwise
			// the whole adapter is redrawn.
			if (!isCancelled() && updated.booleanValue()) {
				if (host.recyclerView != null) {
					RecyclerView.Adapter adapter = host.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

	}

	/**
	 * Receiver for AudioService intents
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			// Every broadcast is ignored unless the service holds this screen's playlist, so
			// playback of a different playlist never changes these controls.
			if (isPlayingThisPlaylist()) {

				if ("com.mivorio.dev628627.app696305.broadcast.STATE_CHANGED".equals(action)) {

					String statename = intent.getStringExtra("com.mivorio.dev628627.app696305.extra.STATE");
					intent.getIntExtra("com.mivorio.dev628627.app696305.extra.PLAYER_TYPE", 0);

					// valueOf throws when the STATE extra is missing or is not the name of a
					// PlaybackState constant, so senders must always include it.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(statename);
					switch (state) {

						// A track is starting: show its title, set the buttons as if playing, stop
						// the blinking and reset the seek bar and time text to zero.
						case Preparing: {
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}
							updatePlayPauseButtons(true);
							// Blinking may have left the time text invisible, so it is made
							// visible again once the blink stops.
							if (blinkTask != null) {
								if (timeCurrentView != null) {
									blinkTask.stop();
									timeCurrentView.setVisibility(View.VISIBLE);
								}
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setTimeText("0:00");
						} break;

						case Playing: {
							updateProgress();
							updatePlayPauseButtons(true);
							if (blinkTask != null) {
								if (timeCurrentView != null) {
									blinkTask.stop();
									timeCurrentView.setVisibility(View.VISIBLE);
								}
							}
						} break;

						// While paused, blinkTask flashes the time text until a later state stops
						// it.
						case Paused: {
							updatePlayPauseButtons(false);
							if (blinkTask != null) {
								blinkTask.start();
							}
						} break;

						case Stopped: {
							// The seek bar is looked up again here because onStop clears the
							// cached reference.
							if (seekBar == null) {
								seekBar = (SeekBar)findViewById(R.id.seekbar);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setTimeText("0:00");
							updatePlayPauseButtons(false);
							if (blinkTask != null) {
								if (timeCurrentView != null) {
									blinkTask.stop();
									timeCurrentView.setVisibility(View.VISIBLE);
								}
							}
							// On stop the title is cleared, unless it already reads no_track, in
							// which case it is kept.
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
						} break;

						default:
							break;

					}

					// Every state change redraws the rows so their indicators follow the player.
					// recyclerView is expected to be set, as onCreate does.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}

				}
				else if ("com.mivorio.dev628627.app696305.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						// The position goes both to the seek bar and, formatted by TimeFormat, to
						// the time text; a missing extra counts as 0.
						int seekPosition = intent.getIntExtra("com.mivorio.dev628627.app696305.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPosition);
						setTimeText(TimeFormat.format(seekPosition));
					}
					else {
						int seekPosition = intent.getIntExtra("com.mivorio.dev628627.app696305.extra.SEEK_POSITION", 0);
						setTimeText(TimeFormat.format(seekPosition));
					}
				}
				else if ("com.mivorio.dev628627.app696305.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String playingText = intent.getStringExtra("com.mivorio.dev628627.app696305.extra.NOW_PLAYING_TEXT");
					// Empty or missing text becomes no_track. With the player stopped, a received
					// text is shown only while the title is null or no_track; otherwise the title
					// is blanked.
					if (playingText == null || playingText.length() == 0) {
						playingText = getString(R.string.no_track);
					}
					else if (audioService != null
						&& audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {

						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							playingText = "";
						}
					}
					setTrackTitle(playingText);
				}
				else if ("com.mivorio.dev628627.app696305.broadcast.ERROR".equals(action)) {
					String errorText = intent.getStringExtra("com.mivorio.dev628627.app696305.extra.ERROR_MESSAGE");
					// A broadcast without a message leaves the title unchanged.
					if (errorText != null) {
						setTrackTitle(errorText);
					}
				}

			}

		}

	}

	/**
	 * Receiver for PlaylistManager intents
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if ("com.mivorio.dev628627.app696305.Radio194179.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// This is decided before playlist is replaced. It is true when the service holds
				// no list or holds the one shown so far, and false when no service is bound. Only
				// in the true case is the service given the new list, so a load never takes over a
				// different playlist that is playing.
				boolean samePlaylist = true;
				if (audioService == null
					|| (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))) {

					samePlaylist = false;
				}
				// Repeat is reset to OFF on every load, while the order from the current list or
				// the service carries over.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.PlaylistOrder playlistOrder = getPlaylistOrder();

				Playlist loadedList = Radio194179_PlaylistManager.getCurrentPlaylist();
				if (loadedList != null) {
					playlist = loadedList;
					playlist.repeatMode = repeatMode;
					playlist.order = playlistOrder;
					// applyPlaylist runs before the view refresh, so the loaded list already
					// carries the service's current index and playback state when it is drawn.
					applyPlaylist(playlist);
					refreshPlaylistView();

					// The loaded list is written back through the manager, and savePlaylist also
					// makes it the manager's current playlist.
					savePlaylist();

					if (samePlaylist) {
						audioService.setPlaylist(playlist);
						// playerType 3 is the same value that onStart sends as PLAYER_TYPE when
						// binding.
						audioService.playerType = 3;
					}

					updateProgress();

					// If the service is paused on this list, the time text blinks, just as it
					// would after a Paused broadcast.
					if (audioService != null && isPlayingThisPlaylist()) {
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
							if (blinkTask != null) {
								blinkTask.start();
							}
						}
					}
				}
			}
			else if ("com.mivorio.dev628627.app696305.Radio194179.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved list could be loaded, so one is built again from the resource arrays.
				expandPlaylist();
			}
			else if ("com.mivorio.dev628627.app696305.Radio194179.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same handover rules as after a load, but there is no save here, because the
				// expand intent already asks the manager to save.
				boolean samePlaylist = true;
				if (audioService == null
					|| (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))) {

					samePlaylist = false;
				}
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.PlaylistOrder playlistOrder = getPlaylistOrder();

				Playlist expandedList = Radio194179_PlaylistManager.getCurrentPlaylist();
				if (expandedList != null) {
					playlist = expandedList;
					playlist.repeatMode = repeatMode;
					playlist.order = playlistOrder;
					applyPlaylist(playlist);
					refreshPlaylistView();

					if (samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				// The spinner stops whether or not an expanded list came back.
				stopRefreshSpinner();
			}
			else if (!"com.mivorio.dev628627.app696305.Radio194179.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
				&& "com.mivorio.dev628627.app696305.Radio194179.PlaylistManager.broadcast.ERROR".equals(action)) {
				// STATUS must name a PlaylistStatus constant or valueOf throws. Only
				// ERROR_EXPANDING has an effect, which is to stop the refresh spinner.
				String statusName = intent.getStringExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {

						case ERROR_EXPANDING:
							stopRefreshSpinner();
							break;

						default:
							break;

					}
				}
			}

		}

	}

	/**
	 * Receiver for SetRingtone intents
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if (!"com.mivorio.dev628627.app696305.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev628627.app696305.SetRingtoneService.ERROR".equals(action);
			}

		}

	}

	/**
	 * Receiver for AudioCacheService intents
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			// no cache broadcast needs handling here

		}

	}

	/**
	 * Fills in the track info from the metadata read for a track that is not a live stream
	 */
	final class TrackInfoLoadedListener implements TrackInfoListener {

		Radio194179 host;
		AudioItem item;

		TrackInfoLoadedListener(Radio194179 host, AudioItem item) {
			this.host = host;
			this.item = item;
		}

		public final void onTrackInfo(final TrackMetadata metadata) {

			// Clearing pendingTask and pendingItem first means a later cancel finds no task, and
			// onSaveInstanceState no longer stores an item to fetch again.
			host.pendingTask = null;
			host.pendingItem = null;
			// Dialog 3 is the progress dialog. removeDialog discards it, so the next showDialog(3)
			// builds it again through onCreateDialog.
			host.removeDialog(3);
			if (metadata != null) {

				String title = item.title;
				if (title != null) {
					host.trackInfoTitle = title;
				}
				else {
					host.trackInfoTitle = item.title;
				}

				// Missing tags are stored as null, and onPrepareDialog hides the matching section
				// when a value is null or empty.
				String album = metadata.album;
				if (album != null) {
					host.trackInfoAlbum = album;
				}
				else {
					host.trackInfoAlbum = null;
				}

				String artist = metadata.artist;
				if (artist != null) {
					host.trackInfoArtist = artist;
				}
				else {
					host.trackInfoArtist = null;
				}

				String year = metadata.year;
				if (year != null) {
					host.trackInfoYear = year;
				}
				else{
					host.trackInfoYear = null;
				}

			}
			else {
				// Without metadata the dialog shows only the item's own title and description.
				host.trackInfoTitle = item.title;
				host.trackInfoArtist = null;
				host.trackInfoAlbum = null;
				host.trackInfoYear = null;
			}
			// Files have no stream status, so that section stays hidden.
			host.trackInfoShoutcast = "";
			host.trackInfoDescription = item.description;
			// A newly filled dialog starts scrolled to the top.
			host.trackInfoScrollY = 0;

			// showingTrackInfo must be set before showDialog(2), because onPrepareDialog fills the
			// view only while it is true.
			host.showingTrackInfo = true;
			host.showDialog(2);

		}
	}

	
	/**
	 * Shows the Shoutcast info fetched for a live stream, or the checked link of a remote file
	 */
	final class RemoteTrackInfoCallback implements TrackInfoCallback {

		Radio194179 host;
		AudioItem item;

		RemoteTrackInfoCallback(Radio194179 host, AudioItem item) {
			this.host = host;
			this.item = item;
		}

		/**
		 * readItem is not used; the item given at construction is shown, and showTrackInfo moves
		 * the dialog work onto the main-thread handler.
		 */
		public final void onCompletion(AudioItem readItem, final ShoutcastInfo info) {
			host.showTrackInfo(item, info);
		}

		/**
		 * Closes the progress dialog and names what went wrong; a bad status page is remembered.
		 */
		public final void onError(int error) {
			host.pendingTask = null;
			host.pendingItem = null;
			host.removeDialog(3);
			new Radio194179ShowTrackInfoCallback(host, item).onError(item.uri, error);
			// ERROR_HOST_NOT_FOUND and ERROR_IO_EXCEPTION share one message, and any code not
			// listed gets the generic track-info error.
			switch (error) {
				case PlayInfoTask.ERROR_INVALID_URI:
					host.showToast(host.getString(R.string.error_invalid_uri));
					break;
				case PlayInfoTask.ERROR_NO_DATA:
					host.showToast(host.getString(R.string.error_unable_to_load_shoutcast_data));
					break;
				case PlayInfoTask.ERROR_HOST_NOT_FOUND:
				case PlayInfoTask.ERROR_IO_EXCEPTION:
					host.showToast(host.getString(R.string.error_host_not_found));
					break;
				default:
					host.showToast(host.getString(R.string.error_loading_track_info));
					break;
			}
		}
	}

	
	/**
	 * Closes the progress dialog and tells the user when there is no AudioItem to show info for
	 */
	final class MissingItemRunnable implements Runnable {
		Radio194179 host;
		MissingItemRunnable(Radio194179 host) {
			this.host = host;
		}
		public final void run() {
			host.removeDialog(3);
			Toast.makeText(host, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		}
	}

	
	/**
	 * Closes the progress dialog when an asset track could not be opened
	 */
	final class TrackInfoFailedRunnable implements Runnable {
		Radio194179 host;
		AudioItem item;
		TrackInfoFailedRunnable(Radio194179 host, AudioItem item) {
			this.host = host;
			this.item = item;
		}
		public final void run() {
			host.removeDialog(3);
		}
	}

	
	/**
	 * Builds the share text from an item's tags. For example, title "Song", artist "A" and year
	 * "1999" give "Song (A, 1999)", and the uri follows if showUri is true. When the title is
	 * blank, only the uri is used, with no tags. A null item gives "". A non-empty result is
	 * passed through the listening_to string.
	 */
	private String buildNowPlayingText(AudioItem item) {

		String playingText = "";

		if (item != null) {

			playingText = item.title;

			if (playingText == null || playingText.length() <= 0) {
				playingText = "";
				if (item.uri != null && item.uri.length() > 0) {
					playingText = item.uri;
				}
			}
			else {

				String grouped = "";

				String tagartist = item.artist;
				String tagalbum = item.album;
				String tagyear = item.year;

				boolean hasArtist = (tagartist != null && tagartist.length() > 0);
				boolean hasAlbum = (tagalbum != null && tagalbum.length() > 0);
				boolean hasYear = (tagyear != null && tagyear.length() > 0);

				// Tags present are joined in the order artist, album, year, separated by ", ". For
				// example, only album "B" and year "2001" give "Song (B, 2001)".
				if (hasArtist || hasAlbum || hasYear) {
					grouped = "(";
					if (hasArtist) {
						grouped = grouped + tagartist;
						if (hasAlbum) {
							grouped = grouped + ", " + tagalbum;
						}
						if (hasYear) {
							grouped = grouped + ", " + tagyear;
						}
					}
					else if (hasAlbum) {
						grouped = grouped + tagalbum;
						if (hasYear) {
							grouped = grouped + ", " + tagyear;
						}
					}
					else if (hasYear) {
						grouped = grouped + tagyear;
					}
					grouped = grouped + ")";
					playingText = playingText + " " + grouped;
				}

				// hasShareableUri decides whether the uri is added after the title and tags,
				// separated by one space.
				if (item.hasShareableUri()) {
					if (playingText.length() > 0) {
						playingText = playingText + " ";
					}
					playingText = playingText + item.uri;
				}

			}

		}

		String nowPlaying = playingText.length() > 0 ? getString(R.string.listening_to, playingText) : "";
		return nowPlaying;
	}

	/**
	 * Show the track info dialog for a stream, filled from its Shoutcast info
	 *
	 * @param item the playlist item associated with this information
	 * @param info the parsed ShoutcastInfo, if any
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {

		// These are cleared at once, so cancelling the progress dialog no longer refers to a
		// finished task.
		pendingTask = null;
		pendingItem = null;

		// The dialog work is posted to the activity's handler, which was created with the activity
		// on the main thread. Dialog calls therefore run there, whichever thread calls this
		// method.
		if (handler != null) {
			Runnable dialogTask = new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					// Only null or the exact ShoutcastInfo.empty() instance counts as no info,
					// because the check compares references.
					if (info == null || info == ShoutcastInfo.empty()) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					else {

						// The platform line separator is used. A non-empty song title follows the
						// item title after one blank line, so "Station" and song "Tune" become
						// "Station", an empty line, then "Tune".
						String crlf = System.getProperty("line.separator");
						if (info.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + crlf + crlf + info.getSongTitle();
						}
						else {
							trackInfoTitle = item.title;
						}

						StringBuilder shoutcast = new StringBuilder();
						// online is a number, and any non-zero value counts as online.
						if (info.online != 0) {
							shoutcast.append(getString(R.string.metadata_status_online));
						}
						else {
							shoutcast.append(getString(R.string.metadata_status_offline));
						}
						// Each figure goes on its own line through a format string: current and
						// unique listeners, then peak, maximum and bitrate.
						shoutcast.append(crlf).append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners));
						shoutcast.append(crlf).append(getString(R.string.metadata_peak_listeners, info.peakListeners));
						shoutcast.append(crlf).append(getString(R.string.metadata_max_listeners, info.maxListeners));
						shoutcast.append(crlf).append(getString(R.string.metadata_bitrate, info.bitrate));
						trackInfoShoutcast = shoutcast.toString();
					}

					// The tag fields are set to empty so that onPrepareDialog hides those sections
					// for streams.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					// The log label records whether this uri differs from the last one whose
					// status page failed.
					if (isNewTrackInfoHtml(item.uri)) {
						Analytics.logScreenView("Radio", "Show Track Info", "Valid 7.html");
					}
					else {
						Analytics.logScreenView("Radio", "Show Track Info", "Invalid 7.html");
					}
				}
			};
			handler.post(dialogTask);
		}
	}

	/**
	 * Set the playlist order
	 *
	 * @param order the PlaylistOrder
	 * @param message optional message to show in Toast, or null
	 */
	private void setPlaylistOrder(Playlist.PlaylistOrder order, String message) {
		// The shown list and the service's list both get the order, since they may be separate
		// objects. The service's list is null-checked on its own, apart from the service.
		if (playlist != null) {
			playlist.order = order;
		}
		Playlist serviceList = null;
		if (audioService != null) {
			serviceList = audioService.getPlaylist();
		}
		if (serviceList != null) {
			serviceList.order = order;
		}
		// The order is stored by enum name under PLAYLIST_MODE in a private preferences file;
		// commit writes it before returning.
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev628627.app696305.AudioActivity", android.content.Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("PLAYLIST_MODE", order.name());
				edit.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Set the repeat mode
	 *
	 * @param mode the RepeatMode to set
	 * @param message optional message to show in Toast, or null
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		// The service is told through its own setter and the local list is updated directly. The
		// mode is stored by enum name under REPEAT_MODE in the same preferences file that holds
		// the order.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev628627.app696305.AudioActivity", android.content.Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("REPEAT_MODE", mode.name());
				edit.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by its which argument; cancelling
	 * the dialog goes to cancelListener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * A true playing value is not enough on its own: pause is shown and play hidden only when the
	 * service also holds this screen's playlist. The buttons are looked up lazily, so a call made
	 * before they exist does nothing.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean isPlayingThisPlaylist = playing && isPlayingThisPlaylist();

		if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) {
			if (isPlayingThisPlaylist) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) {
			if (isPlayingThisPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}

	}

	/**
	 * Copies the service position to the seek bar and time text, then posts itself again after
	 * 1000 ms while the service is playing, so the loop ends by itself on pause or stop. A
	 * position of -1 means none and shows "0:00".
	 */
	private Runnable progressTask = new Runnable() {
			@Override
			public void run() {
				if (audioService != null) {

					if (seekBar != null) {

						int currentPosition = audioService.getPosition();
						if (currentPosition != -1) {
							seekBar.setProgress(currentPosition);
							String timecode = TimeFormat.format(currentPosition);
							setTimeText(timecode);
						}
						else {
							seekBar.setProgress(currentPosition);
							setTimeText("0:00");
						}

						if (audioService.isPlaying()) {
							// The next run is posted on the seek bar when it exists, otherwise on
							// the time text view.
							seekBar.postDelayed(progressTask, 1000);
						}

					}
					else {

						int currentPosition = audioService.getPosition();
						if (currentPosition != -1) {
							String timecode = TimeFormat.format(currentPosition);
							setTimeText(timecode);
						}
						else {
							setTimeText("0:00");
						}

						if (audioService.isPlaying()) {
							timeCurrentView.postDelayed(progressTask, 1000);
						}

					}

				}

			}
		};

	/**
	 * Used to check whether a given AudioItem URI is the one whose 7.html was last found bad.
	 *
	 * @param uri the AudioItem URI to test
	 * @return true if the URI is not null and differs from the last bad one, false otherwise
	 */
	private boolean isNewTrackInfoHtml(String uri) {
		boolean isNew = false;
		if (uri != null) {
			isNew = !uri.equals(lastBadHtml);
		}
		return isNew;
	}

	private void setTimeText(String text) {
		// The view is looked up once and cached; unlike the title view and seek bar, onStop does
		// not clear this cache.
		if (timeCurrentView == null) timeCurrentView = (TextView)findViewById(R.id.time_current);
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	/**
	 * One Toast is reused, so a new message replaces the one on screen instead of queuing behind
	 * it. Null or empty text shows nothing.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * First step for a sound action when the app may not write system settings. Once the user
	 * agrees, the system's write-settings screen opens with request code 50, and onActivityResult
	 * continues with the storage step for the stored type and track.
	 */
	private void handleWriteSettingsPermission(final int requestCode, final int item) {
		pendingPermissionType = requestCode;
		pendingPermissionItem = item;
		showConfirmDialog(
			getString(R.string.write_settings_permission_request),
			new android.content.DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int which) {
					switch (which) {
						case DialogInterface.BUTTON_POSITIVE: 
							Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
							// The package uri names this app, so the settings screen opens on this
							// app's own entry.
							intent.setData(Uri.parse("package:com.mivorio.dev628627.app696305"));
							startActivityForResult(intent, 50);
							break;
						case DialogInterface.BUTTON_NEGATIVE: 
						default: 
							pendingPermissionType = -1;
							pendingPermissionItem = -1;
							break;
					}
				}
			},
			new android.content.DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface d) {
					pendingPermissionType = -1;
					pendingPermissionItem = -1;
				}
			}
		);
	}

	/**
	 * Hands a newly loaded or expanded list to the player while keeping its place. Nothing happens
	 * without a bound service or a list. If the service already holds a list that is neither the
	 * shown one nor the same playlist as loadedList, the method returns without touching the
	 * service.
	 */
	private void applyPlaylist(Playlist loadedList)
	{
		if (audioService != null) {

			if (loadedList != null) {
				Playlist current = audioService.getPlaylist();
				if (current != null) {

					Playlist.prepare();
					if (!current.isEqualTo(playlist)) {
						if (!current.isSameAs(loadedList)) {
							return;
						}
						// user pressed Refresh
						int currentIndex = current.getCurrentIndex();
						// The service's index is trusted only if it still points at the service's
						// current item. Otherwise that item is looked up in the new list, first as
						// an item and then by its uri; with no current item the index is -1.
						if (currentIndex == -1 || !AudioItem.areSame(current.getItem(currentIndex), audioService.getCurrentItem())) {
							AudioItem item = audioService.getCurrentItem();
							if (item != null) {
								currentIndex = loadedList.indexOf(item);
								if (currentIndex == -1) {
									currentIndex = loadedList.indexOf(item.uri);
								}
							}
							else {
								currentIndex = -1;
							}
						}

						// An index of -1 or one out of range leaves the new list's own current
						// index unchanged.
						if (loadedList.isValidIndex(currentIndex)) {
							loadedList.setCurrentIndex(currentIndex);
						}
					}

					// The new list takes the player's state, so the rows show it and
					// savePlaybackPosition stores it.
					loadedList.playbackState = audioService.getPlaybackState();

				}

				// This is also reached when the service had no list yet, which hands it the new
				// one directly.
				audioService.setPlaylist(loadedList);
				audioService.playerType = 3;
			}

		}
	}

	/**
	 * Starts SetRingtoneService for one track with a RingtoneManager type (1 ringtone, 2
	 * notification, 4 alarm). Each failed check ends in a long Toast: external storage must be
	 * mounted, a playlist loaded and the index valid, the track must not be live, and a ringtone
	 * needs a phone radio. The item and the playlist folder travel in the intent.
	 */
	private void setRingtone(int trackIndex, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				}
				if (item != null) {
					if (item.type.isLive()) {
						// ringtoneTypeName throws for any type other than 1, 2 or 4, so only those
						// types may reach here.
						String typeName = ringtoneTypeName(type);
						String noticeText = getString(R.string.unable_to_set_live_stream, typeName);
						Toast.makeText(this, noticeText, Toast.LENGTH_LONG).show();
					}
					else if (!hasPhoneService() && (type == RingtoneManager.TYPE_RINGTONE)) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev628627.app696305.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev628627.app696305.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev628627.app696305.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			String typeName = ringtoneTypeName(type);
			String noticeText = getString(R.string.unable_to_set_no_external_storage, typeName);
			Toast.makeText(this, noticeText, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * A palette of -1 means no colour was given. The fallback is then read from the theme named by
	 * toolbar_theme, and left as it was if that attribute is missing. An accent is derived from
	 * the same theme with the fallback as its default, but only the fallback is applied: it tints
	 * play, pause and stop and colours the title and time text.
	 */
	private void applyToolbarColors(int palette) {
		if (palette == -1) {
			int textAttr = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (textAttr != 0) {
				Context themeId = ThemeUtils.getThemedContext(this, textAttr);
				toolbarColorFallback = ThemeUtils.getForegroundColor(themeId);
			}
		}
		else {
			toolbarColorFallback = palette;
		}
		toolbarColorAccent = toolbarColorFallback;
		int textAttr = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		if (textAttr != 0) {
			Context themeId = ThemeUtils.getThemedContext(this, textAttr);
			toolbarColorAccent = ThemeUtils.getAccentColor(themeId, toolbarColorFallback);
		}

		ImageView playView = (ImageView)findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(toolbarColorFallback, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView)findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(toolbarColorFallback, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(toolbarColorFallback);
		}
		TextView currentView = (TextView)findViewById(R.id.time_current);
		if (currentView != null) {
			currentView.setTextColor(toolbarColorFallback);
		}
		ImageView stopView = (ImageView)findViewById(R.id.stop);
		if (stopView != null) {
			stopView.setColorFilter(toolbarColorFallback, PorterDuff.Mode.SRC_IN);
		}

	}

	/**
	 * statusText keeps the text even before the view exists, so it can be saved with the instance
	 * state and compared with no_track by the receivers.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null) trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Request the specified track index be played
	 * @param trackIndex the track index to play
	 */
	private void playTrack(int trackIndex) {

		// The index is set on the shown list first, so the service, which is handed this list,
		// plays from it.
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		AudioItem playItem = null;

		// The adapter's item is only checked for null; the intent asks for playback by index.
		// recyclerView must already be set, as onCreate does.
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (adapter != null) {
			playItem = (AudioItem)adapter.getItem(trackIndex);
		}

		if (playItem != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev628627.app696305.extra.TRACK_INDEX", trackIndex);
				startService(intent);

				// Dropping the cached title view makes updateProgress set the title again from the
				// service's now-playing text.
				trackTitleView = null;

				// If the service is not bound yet, the same intent is used to bind and
				// onServiceConnected then calls updateProgress; otherwise progress is shown at
				// once.
				if (!serviceBound) {
					serviceBinding = true;
					bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				}
				else {
					updateProgress();
				}
			}

		}

	}

	/**
	 * Maps a RingtoneManager type to its display string. Any other value throws
	 * IllegalArgumentException, so callers pass only 1, 2 or 4.
	 */
	private String ringtoneTypeName(int ringtoneType)
	{
		String displayName = null;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE: 
				displayName = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION: 
			   displayName = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM: 
			   displayName = getString(R.string.alarm_sound);
				break;
			default: 
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return displayName;
	}

	/**
	 * Get the Analytics event name for this activity
	 *
	 * @return the event name for Analytics
	 */
	private static String getAnalyticsEventName() {
		// Gives "radio_event"; the callers in this class discard the result.
		return "Radio".toLowerCase() + "_event";
	}

	// Fields

	private View trackInfoView;
	/**
	 * The trackInfo fields hold what dialog 2 shows. The track-info callbacks fill them,
	 * onPrepareDialog reads them, and onSaveInstanceState and onCreate carry them across
	 * recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * The track whose info is being fetched and the task fetching it; both are null when no fetch
	 * runs. A saved pendingItem makes onCreate load an expandable list with a maximum age of 0.
	 */
	AudioItem pendingItem;
	TrackInfoTask pendingTask;
	/**
	 * isNewTrackInfoHtml compares uris against this value. Because it is volatile, a write from
	 * any thread is visible to the main thread.
	 */
	volatile String lastBadHtml;

	/**
	 * -1 means no permission request is pending. Otherwise the type (1 to 3) and the track index
	 * wait here across the dialogs, the settings screen and the permission prompt.
	 */
	private int pendingPermissionType = -1;
	private int pendingPermissionItem = -1;
	private PlayerType playerType = PlayerType.STREAM;

	private SeekBar seekBar;
	private TextView trackTitleView;
	private TextView timeCurrentView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	private Toast toast = null;
	private int toolbarColor;

	private int toolbarColorFallback = 0xDFFFFFFF;
	private int toolbarColorAccent = 0xDFFFFFFF;

	int listColor = -1;
	private String statusText;

	/**
	 * serviceBinding is set when bindService is called and serviceBound when the connection
	 * arrives. onStart binds only if both are false, and onStop unbinds if either is true.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * The context menu offers ringtone, notification and alarm entries only when the matching flag
	 * is true, and the share entry only when shareAllowed is true.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareVisible = true;
	/**
	 * Set from Playlist.isExpandable. When true, the list comes through the manager's saved file,
	 * is refreshed in onRestart and is saved in onStop.
	 */
	private boolean playlistExpandable;
	private boolean autoPlayPending;
	private boolean retainingInstance;

	private Playlist playlist;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	private MenuItem refreshMenuItem;
	/**
	 * Records a spinner request made before the refresh menu item existed; onCreateOptionsMenu
	 * starts the spinner when it runs.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether the refresh item stays in the options menu.
	 */
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	private boolean blinkVisible = false;

	private int displayRotation = -1;
	private PendingTask trackInfoCache;
	private CacheStateTask cacheStateTask;

	/**
	 * Created with the activity, so runnables posted to it run on the main thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * When the player binds, the screen syncs with it: progress and buttons update, a paused state
	 * on this list starts the blink, and the two playlists are reconciled.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName cls, IBinder binder)
			{
				ServiceBinder myBinder = (ServiceBinder)binder;
				audioService = (AudioService)myBinder.serviceReference.get();
				serviceBound = true;

				updateProgress();

				if (audioService != null && isPlayingThisPlaylist()) {

					if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {

						if (blinkTask != null) {
							blinkTask.start();
						}

					}

				}

				// An empty service receives the shown list. If the service already holds the same
				// playlist, the screen adopts the service's instance so both share one current
				// index and state, and the adapter is switched to it.
				if (playlist != null && audioService != null) {
					Playlist serviceList = audioService.getPlaylist();
					if (serviceList == null || serviceList.size() == 0) {
						// initialize the Audio Service with our list
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
					}
					else if (serviceList != null && playlist.isSameAs(serviceList)) {
						playlist = serviceList;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(serviceList);
						}
					}
					// A pending auto-play starts the first track once the service is ready.
					if (autoPlayPending) {
						playTrack(0);
						autoPlayPending = false;
					}
				}

			}

			@Override
			public void onServiceDisconnected(ComponentName cls)
			{
				// Only the flag is cleared; audioService keeps its last value until onDestroy.
				serviceBound = false;
			}
		};

	private ServiceConnection cacheConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName cls, IBinder binder)
			{
				ServiceBinder myBinder = (ServiceBinder)binder;
				audioCacheService = (AudioCacheService)myBinder.serviceReference.get();
				cacheServiceBound = true;
				// Each connection points the cache service at this screen's own cache file.
				audioCacheService.switchCache("Radio194179_cache.dat");
			}

			@Override
			public void onServiceDisconnected(ComponentName cls)
			{
				cacheServiceBound = false;
				trackInfoCache = null;
			}
		};

	/**
	 * Each tick flips the time text between visible and invisible. The Paused state starts the
	 * timer, and the other states stop it and make the text visible again.
	 */
	private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
			@Override
			public void run() {
				if (timeCurrentView != null) {
					if (blinkVisible) {
						timeCurrentView.setVisibility(View.VISIBLE);
					}
					else {
						timeCurrentView.setVisibility(View.INVISIBLE);
					}
					blinkVisible = !blinkVisible;
				}
			}
		});

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio194179_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}
	
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isDetailActivity()
	{ 
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void onToolbarSwatchReady(int primary, int accent) {
		// A primary of -1 means no colour, and the controls bar keeps its background. An accent of
		// -1 makes applyToolbarColors read the colour from the theme.
		if (primary != -1) {
			toolbarColor = primary;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(accent);
	}

	@Override
	public String[] getParentClassNamesArray() {
		Resources resources = getResources();
		String[] classes = resources.getStringArray(R.array.activity_000_classes);
		return classes;
	}

	@Override
	protected boolean isParentReachable() {
		boolean reachable = helper.isReachable(this, "material");
		return reachable;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Radio194179_activity_title);

		// Replace with radio controls layout
		ViewStub controls = (ViewStub)findViewById(R.id.music_controls);
		// The controls stub is replaced by the radio controls layout. setInflatedId(-1), which is
		// View.NO_ID, lets the inflated layout keep its own id, and a failed inflate hides the
		// stub.
		if (controls != null) {
			controls.setLayoutResource(R.layout.radio_controls);
			controls.setInflatedId(-1);
			if (controls.inflate() == null) {
				controls.setVisibility(View.GONE);
			}
		}

		// The buttons are looked up after the stub is inflated, because they live in the radio
		// controls layout.
		if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null) stopButton = (ImageButton)findViewById(R.id.stop);
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// listColor starts at -1 and only then takes the app's default colour.
		if (listColor == -1) {
			listColor = AppInfo.getDefaultColor(this);
		}

		boolean showTrackInfo = false;
		// Restores the dialog data and flags. A saved pendingItem means a fetch was running when
		// the activity was destroyed.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				showTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

		}

		autoPlayPending = false;
		// With the manager idle, an expandable list is loaded from the saved file. maxAge is 0
		// when a track-info dialog is shown or pending, and otherwise 86400000 ms, which is one
		// day.
		if (!Radio194179_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio194179_track_types, R.array.Radio194179_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				if (showingTrackInfo || showTrackInfo) {
					loadPlaylist(0);
				}
				else {
					loadPlaylist(86400000L);
				}
			}
			else {
				// A list that is not expandable is built here from the file, title, description
				// and type arrays, with repeat OFF and the current order, and shown at once
				// without the manager.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.path = "Radio194179/radio_playlist_696305_628627_194179";
				Playlist.PlaylistExpander resourceBuilder = builder.withResources(
					this,
					R.array.Radio194179_track_files,
					R.array.Radio194179_track_titles,
					R.array.Radio194179_track_descriptions,
					R.array.Radio194179_track_types
				);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.order = getPlaylistOrder();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.className = getClass().getName();
				playlist = resourceBuilder.build();

				refreshPlaylistView();

			}
		}
		else {
			// While the manager is busy, only a fresh start works out expandability; a recreated
			// activity keeps its saved flags. If an expansion is under way the spinner is
			// requested, and it starts once the menu exists.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio194179_track_types, R.array.Radio194179_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio194179_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		}

		// Volume keys adjust the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.showBanner(this, contentAdLayout);

		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// Colours are first taken from the theme; onToolbarSwatchReady may apply others later.
		applyToolbarColors(-1);

	}

	/**
	 * Asks the manager to load the saved list if it is no older than maxAge milliseconds. The
	 * answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.mivorio.dev628627.app696305.Radio194179.PlaylistManager.action.LOAD", null, this, Radio194179_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.FILENAME", "Radio194179_playlist.json");
		intent.putExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);

		// With shareVisible set, share always sits in the action bar with its icon; otherwise it
		// is removed from the menu.
		if (shareVisible) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept for startRefreshSpinner, and a spinner requested before the
		// menu existed starts now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshSpinner();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean consumed = true;

		switch (item.getItemId())
		{
			// The shuffle items change the order and leave consumed false, so the item is also
			// passed to the superclass.
			case R.id.shuffle_mode_on: {
				setPlaylistOrder(Playlist.PlaylistOrder.SHUFFLE, null);
				consumed = false;
			} break;
			case R.id.shuffle_mode_off: {
				setPlaylistOrder(Playlist.PlaylistOrder.SEQUENTIAL, null);
				consumed = false;
			} break;
			// The repeat items need a loaded playlist; without one the item goes to the
			// superclass.
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					consumed = true;
				}
				else {
					consumed = false;
				}
			} break;
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					consumed = true;
				}
				else {
					consumed = false;
				}
			} break;
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					consumed = true;
				}
				else {
					consumed = false;
				}
			} break;
			// Share text is chosen in this order: the service's now-playing text plus a shareable
			// uri of its current item, then buildNowPlayingText for the shown list's current
			// track, then the app name. no_track is never shared as a title.
			case R.id.share: {
				String nowplaying = "";
				if (audioService != null && audioService.hasCurrentTrack()) {
					String name = audioService.getNowPlayingText();
					if (name != null
						&& name.length() > 0 && !name.equals(getString(R.string.no_track))) {

						nowplaying = getString(R.string.listening_to, name);
					}
					AudioItem current = audioService.getCurrentItem();
					if (current != null && current.hasShareableUri()) {
						if (nowplaying.length() > 0) {
							nowplaying = nowplaying + " ";
						}
						nowplaying = nowplaying + current.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem current = playlist.getCurrentItem();
					nowplaying = buildNowPlayingText(current);
				}
				if (nowplaying.length() == 0) {
					nowplaying = getString(R.string.listening_to, AppInfo.getAppName(this, listColor));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, nowplaying);
				startActivity(shareIntent);
				consumed = true;
			} break;
			case R.id.refresh: {
				// The scroll position is saved before the list is rebuilt, so refreshPlaylistView
				// can scroll back to it.
				savePlaybackPosition();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Refresh", "Radio194179");
				Analytics.logScreenView("Radio", "Refresh", null);
				consumed = true;
			} break;
			case R.id.stop: {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				consumed = true;
			} break;
			// Scrolls the current track to the top of the list; with no valid current index a
			// Toast says so.
			case R.id.goto_current_track: {
				if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex())) {
					layoutManager.scrollToPositionWithOffset(playlist.getCurrentIndex(), 0);
				}
				else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				consumed = true;
			} break;
			default: {
				consumed = false;
			}
		}

		if (!consumed) {
			consumed = super.onOptionsItemSelected(item);
		}

		return consumed;
	}

	@Override
	public void onClick(View view)
	{
		if (view != null) {
			switch (view.getId()) {

				// Play hands the shown list to the service and starts at the list's current index,
				// or at 0 when there is no list. PLAYER_TYPE 3 matches the binding intent.
				case R.id.play: {
					if (audioService != null) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
						Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
						int trackIndex = 0;
						if (playlist != null) trackIndex = playlist.getCurrentIndex();
						intent.putExtra("com.mivorio.dev628627.app696305.extra.TRACK_INDEX", trackIndex);
						intent.putExtra("com.mivorio.dev628627.app696305.extra.PLAYER_TYPE", 3);
						startService(intent);

						getAnalyticsEventName();
						getActivityTitleForAnalytics();
						Analytics.logEvent("Radio", "Play", "Radio194179");
					}
				} break;

				case R.id.pause: {
					if (audioService != null) {
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				} break;

				case R.id.stop: {
					if (audioService != null) {
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				} break;

				// When the service plays this list, prev and next go to the service. Otherwise
				// only the list's cursor moves and the rows are redrawn, without starting
				// playback.
				case R.id.prev: {
					if (isPlayingThisPlaylist()) {
						Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
						startService(intent);
					}
					else if (playlist != null) {
						playlist.previous();

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				} break;

				case R.id.next: {
					if (isPlayingThisPlaylist()) {
						Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
						startService(intent);
					}
					else if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				} break;

				// Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a Toast naming the new
				// state.
				case R.id.indicator_shuffle: {
					if (getPlaylistOrder() == Playlist.PlaylistOrder.SEQUENTIAL) {
						setPlaylistOrder(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					}
					else {
						setPlaylistOrder(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					}
				} break;

				case R.id.indicator_repeat: {
					// Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no
					// list it starts from OFF.
					Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
					switch (mode) {
						case OFF: setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song)); break;
						case ONE_TRACK: setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs)); break;
						case ALL_TRACKS: setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off)); break;
						default: break;
					}
				} break;

			}
		}
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions are ignored.
		if (position >= 0) {
			playTrack(position);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			Analytics.logEvent("Radio", "Play", "Radio194179");
		}
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {

		// Each entry's group is its action and its item id is the row position, which
		// onContextItemSelected reads back: 6 is track info, 1 ringtone, 2 notification, 3 alarm
		// and 4 share.
		if (playlist != null) {
			if (playlist.isValidIndex(position)) {
				AudioItem item = playlist.getItem(position);
				if (item != null) {
					menu.setHeaderTitle(item.title);
					// group 6: track info
					menu.add(6, position, 0, R.string.audio_context_menu_track_info);
				}
				else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}

				// The ringtone entry also needs a phone radio, the same check that setRingtone
				// makes.
				if (ringtoneAllowed && hasPhoneService()) {
					menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
				}
				if (notificationAllowed) {
					menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
				}
				if (alarmAllowed) {
					menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
				}

				if (shareAllowed) {
					menu.add(4, position, 0, R.string.audio_context_menu_share);
				}
			}
		}

	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		boolean consumed = true;

		int trackIndex = item.getItemId();

		// -1 is not a row position, so such items go to the superclass.
		if (trackIndex != -1) {
			// the menu group tells which action was chosen, the item id is the track index
			switch (item.getGroupId()) {
				// Each sound action starts at handleWriteSettingsPermission when settings cannot
				// be written, and otherwise goes straight to the storage step. The group number
				// doubles as the permission request code.
				case 1: {
					if (ringtoneAllowed) {
						if (canWriteSettings()) {
							handleStoragePermission(1, trackIndex);
						}
						else {
							handleWriteSettingsPermission(1, trackIndex);
						}
					}
				} break;
				case 2: {
					if (notificationAllowed) {
						if (canWriteSettings()) {
							handleStoragePermission(2, trackIndex);
						}
						else {
							handleWriteSettingsPermission(2, trackIndex);
						}
					}
				} break;
				case 3: {
					if (alarmAllowed) {
						if (canWriteSettings()) {
							handleStoragePermission(3, trackIndex);
						}
						else {
							handleWriteSettingsPermission(3, trackIndex);
						}
					}
				} break;
				// Share uses the text built from the row's item, falling back to the app name when
				// that text is empty.
				case 4: {
					if (shareAllowed) {
						Intent shareIntent = null;
						if (playlist != null) {
							AudioItem shareItem = playlist.getItem(trackIndex);
							if (shareItem != null) {
								String nowplaying = buildNowPlayingText(shareItem);
								if (nowplaying.length() == 0) {
									nowplaying = getString(R.string.listening_to, AppInfo.getAppName(this, listColor));
								}
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, nowplaying);
							}
							else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
				} break;
				// Track info stores the item and opens the progress dialog, whose onPrepareDialog
				// then starts the fetch.
				case 6: {
					if (playlist != null) {
						AudioItem item1 = playlist.getItem(trackIndex);
						if (item1 != null) {
							item1.type.isLive();
							pendingItem = item1;
							showDialog(3);
						}
					}
				} break;
				// 11 downloads and plays, while 12 only downloads; both act only on downloadable,
				// non-live items. Without a bound cache service the request goes out as a DOWNLOAD
				// intent with AUTOPLAY set to match.
				case 11: {
					if (playlist != null) {
						AudioItem item1 = playlist.getItem(trackIndex);
						if (item1 != null && item1.isDownloadable() && !item1.type.isLive()) {
							if (audioCacheService != null) {
								audioCacheService.download(item1.uri, false, true);
							}
							else {
								Intent intent = new Intent("com.mivorio.dev628627.app696305.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev628627.app696305.extra.FROM_URI", item1.uri);
								intent.putExtra("com.mivorio.dev628627.app696305.extra.AUTOPLAY", true);
								startService(intent);
							}
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
							Analytics.logEvent("Radio", "Play", "Radio194179");
						}
					}
				} break;
				case 12: {
					if (playlist != null) {
						AudioItem item1 = playlist.getItem(trackIndex);
						if (item1 != null && item1.isDownloadable() && !item1.type.isLive()) {
							if (audioCacheService != null) {
								audioCacheService.download(item1.uri, false, false);
							}
							else {
								Intent intent = new Intent("com.mivorio.dev628627.app696305.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev628627.app696305.extra.FROM_URI", item1.uri);
								intent.putExtra("com.mivorio.dev628627.app696305.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
				} break;
				// Cancelling a download needs a bound cache service.
				case 13: {
					if (playlist != null && audioCacheService != null) {
						AudioItem item1 = playlist.getItem(trackIndex);
						if (item1 != null) {
							audioCacheService.cancelDownload(item1.uri);
						}
					}
				} break;
				// 14 and 15 both play the row.
				case 14:
				case 15: {
					playTrack(trackIndex);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Radio", "Play", "Radio194179");
				} break;
				// Pause (16) and stop (17) act only when the row is the current track of the list
				// the service holds.
				case 16: {
					boolean handled = false;
					if (audioService != null) {
						if (playlist != null) {
							Playlist serviceList = audioService.getPlaylist();
							if (playlist.isSameAs(serviceList)) {
								handled = playlist.isCurrentIndex(trackIndex);
							}
						}
					}
					if (handled) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				} break;
				case 17: {
					boolean handled = false;
					if (audioService != null) {
						if (playlist != null) {
							Playlist serviceList = audioService.getPlaylist();
							if (playlist.isSameAs(serviceList)) {
								handled = playlist.isCurrentIndex(trackIndex);
							}
						}
					}
					if (handled) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				} break;
				// Restart rewinds the service when the row is its current track, and resets the
				// cached progress for the uri to 0 when the cache service is bound. The rows are
				// redrawn if either step ran.
				case 18: {
					boolean restarted = false;
					if (audioService != null) {
						if (playlist != null) {
							Playlist serviceList = audioService.getPlaylist();
							if (playlist.isSameAs(serviceList) && playlist.isCurrentIndex(trackIndex)) {
								audioService.playerType = 3;
								audioService.setAutoPlay(false);
								audioService.resetPosition();

								if (audioCacheService != null) {
									audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
								}
								restarted = true;
							}
							else if (audioCacheService != null) {
								audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
								restarted = true;
							}
						}
					}
					if (restarted) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				} break;
				// Delete goes to the bound cache service, or out as a DELETE intent when the
				// service is not bound.
				case 19: {
					if (playlist != null) {
						AudioItem item1 = playlist.getItem(trackIndex);
						if (item1 != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteItem(item1.uri);
							}
							else {
								Intent intent = new Intent("com.mivorio.dev628627.app696305.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev628627.app696305.extra.FROM_URI", item1.uri);
								startService(intent);
							}
						}
					}
				} break;
				default: {
					consumed = super.onContextItemSelected(item);
				}
			}
		}
		else {
			consumed = super.onContextItemSelected(item);
		}
		return consumed;
	}

	/**
	 * Save the scroll position and current track
	 */
	private void savePlaybackPosition() {
		if (layoutManager != null) {
			// Saves the first fully visible row (0 when none is fully visible), the playback state
			// name and the current index into this activity's own preferences.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) listIndex = 0;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * False with no service or no list; otherwise isSameAs compares the shown list with the
	 * service's list.
	 */
	private boolean isPlayingThisPlaylist() {
		boolean playingThisPlaylist = false;
		if (audioService != null && playlist != null) {
			playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
		}
		return playingThisPlaylist;
	}

	/**
	 * The order comes from the shown list, else from the service, else it is SEQUENTIAL.
	 */
	private Playlist.PlaylistOrder getPlaylistOrder() {
		Playlist.PlaylistOrder order = null;
		if (order == null) {
			if (playlist != null) {
				order = playlist.order;
			}
			else if (audioService != null) {
				order = audioService.getPlaylistOrder();
			}
			else {
				order = Playlist.PlaylistOrder.SEQUENTIAL;
			}
		}
		return order;
	}

	/**
	 * Below API 23 (M) there is no runtime grant for writing settings, so writing counts as
	 * allowed.
	 */
	private boolean canWriteSettings() {
		boolean canWriteSettings = true;
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			canWriteSettings = Settings.System.canWrite(this);
		}
		return canWriteSettings;
	}

	/**
	 * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE, as on a device
	 * without a phone radio, counts as none.
	 */
	private boolean hasPhoneService() {
		TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		boolean hasPhoneService = (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		return hasPhoneService;
	}

	/**
	 * If the menu item exists, the spinner layout replaces it now; otherwise the request is kept
	 * until onCreateOptionsMenu.
	 */
	private void startRefreshSpinner() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			startProgressWhenReady = false;
		}
		else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Removes the spinner and drops any request still waiting for the menu.
	 */
	void stopRefreshSpinner() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Refreshes the title, time text and buttons, but only when the service holds this list. The
	 * title is set only while the view cache is empty, as after playTrack or onStop. While
	 * playing, progressTask is scheduled after 1000 ms.
	 */
	void updateProgress() {

		if (audioService != null) {

			if (isPlayingThisPlaylist()) {

				if (audioService.hasCurrentTrack()) {

					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int currentPosition = audioService.getPosition();
					if (currentPosition != -1) {
						String timecode = TimeFormat.format(currentPosition);
						setTimeText(timecode);
					}
					else {
						setTimeText("0:00");
					}

					if (audioService.isPlaying() && timeCurrentView != null) {
						timeCurrentView.postDelayed(progressTask, 1000);
					}
				}
				else {
					setTimeText("0:00");
				}

				updatePlayPauseButtons(audioService.isPlaying());
			}

		}
	}

	/**
	 * Creates the adapter on first use and afterwards only swaps in the list, then scrolls to the
	 * row saved by savePlaybackPosition, or 0 if none was saved.
	 */
	void refreshPlaylistView() {

		if (recyclerView != null) {

			if (recyclerView.getAdapter() == null) {
				PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio194179);
				recyclerView.setAdapter(adapter);
			}
			else {
				PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int listIndex = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}

			// A pending auto-play starts track 0 only when the service is stopped, or is paused on
			// a different playlist. The request is used up once both a service and a list exist.
			if (autoPlayPending) {
				if (playlist != null && audioService != null) {
					boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}

		}

	}

	/**
	 * Seeds the manager's current playlist with an expander-built list carrying the path, order
	 * and class name, then asks the manager to expand it from the resource array ids in the intent
	 * and save it under the playlist file name. PLAYLIST_EXPANDED or ERROR later stops the spinner
	 * started here.
	 */
	private void expandPlaylist() {
		Intent expand = new Intent("com.mivorio.dev628627.app696305.Radio194179.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio194179_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.path = "Radio194179/radio_playlist_696305_628627_194179";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.order = getPlaylistOrder();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.className = getClass().getName();
		Radio194179_PlaylistManager.setCurrentPlaylist(builder.build());
		expand.putExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.FILES_RES_ID", R.array.Radio194179_track_files);
		expand.putExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio194179_track_titles);
		expand.putExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio194179_track_descriptions);
		expand.putExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio194179_track_types);
		expand.putExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.FILENAME", "Radio194179_playlist.json");
		expand.putExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expand);

		startRefreshSpinner();
	}

	/**
	 * The intent carries only the file name, so the list is handed over through the manager's
	 * static current playlist before the service starts.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev628627.app696305.Radio194179.PlaylistManager.action.SAVE", null, this, Radio194179_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.FILENAME", "Radio194179_playlist.json");
		Radio194179_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50 is the write-settings screen opened by handleWriteSettingsPermission. If writing is
		// now allowed and a request is pending, the storage step continues; otherwise the pending
		// request is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingPermissionType != -1 && pendingPermissionItem != -1) {
					handleStoragePermission(pendingPermissionType, pendingPermissionItem);
				}
			}
			else {
				pendingPermissionType = -1;
				pendingPermissionItem = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] results) {
		switch (requestCode) {
			// Codes 1 to 3 come from handleStoragePermission. The stored track index is used, and
			// the codes map to ringtone types 1, 2 and 4.
			case 1: {
				// If request is cancelled, the result arrays are empty.
				if (results.length > 0
					&& results[0] == PackageManager.PERMISSION_GRANTED) {

					setRingtone(pendingPermissionItem, 1);

				}
			} break;
			case 2: {
				// If request is cancelled, the result arrays are empty.
				if (results.length > 0
					&& results[0] == PackageManager.PERMISSION_GRANTED) {

					setRingtone(pendingPermissionItem, 2);

				}
			} break;
			case 3: {
				// If request is cancelled, the result arrays are empty.
				if (results.length > 0
					&& results[0] == PackageManager.PERMISSION_GRANTED) {

					setRingtone(pendingPermissionItem, 4);

				}
			} break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, results);
				break;
		}
		// The pending request is cleared whatever the outcome, including a denial or a code passed
		// to the superclass.
		pendingPermissionType = -1;
		pendingPermissionItem = -1;
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		switch (id) {
			// 3 is the indeterminate progress dialog shown during a track-info fetch; cancelling
			// it cancels the running task and discards the dialog.
			case 3: {

				ProgressDialog dialog2 = new ProgressDialog(this);
				dialog = dialog2;
				dialog2.setMessage(getString(R.string.getting_track_info));
				dialog2.setIndeterminate(true);
				dialog2.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							if (pendingTask != null) {
								pendingTask.cancel(true);
								pendingTask = null;
								pendingItem = null;
								removeDialog(3);
							}
						}
					});

			} break;

			// 2 is the track info dialog. Its view is kept in trackInfoView so onPrepareDialog and
			// onSaveInstanceState can reach it, and closing it either way clears showingTrackInfo.
			case 2: {

				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Radio194179.this)
					.setCancelable(true)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					});

				dialog = builder.create();

			} break;

			default:
				dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {

		super.onPrepareDialog(id, dialog);

		// Fills dialog 2 from the trackInfo fields. Artist, album, year, stream status and
		// description each show their heading, line and text only when the value is non-empty.
		if (id == 2) {

			if (showingTrackInfo && trackInfoView != null) {

				TextView trackTitle = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (trackTitle != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						trackTitle.setText(trackInfoTitle);
					}
					else {
						trackTitle.setText(getString(R.string.track_has_no_title));
					}
				}

				View headerView = null;
				View lineView = null;
				TextView textView = null;

				headerView = trackInfoView.findViewById(R.id.artist_heading);
				lineView = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (headerView != null) headerView.setVisibility(View.VISIBLE);
					if (lineView != null) lineView.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (headerView != null) headerView.setVisibility(View.GONE);
					if (lineView != null) lineView.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}

				headerView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (headerView != null) headerView.setVisibility(View.VISIBLE);
					if (lineView != null) lineView.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (headerView != null) headerView.setVisibility(View.GONE);
					if (lineView != null) lineView.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}

				headerView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (headerView != null) headerView.setVisibility(View.VISIBLE);
					if (lineView != null) lineView.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (headerView != null) headerView.setVisibility(View.GONE);
					if (lineView != null) lineView.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}

				headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (headerView != null) headerView.setVisibility(View.VISIBLE);
					if (lineView != null) lineView.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (headerView != null) headerView.setVisibility(View.GONE);
					if (lineView != null) lineView.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}

				headerView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (headerView != null) headerView.setVisibility(View.VISIBLE);
					if (lineView != null) lineView.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							final ScrollView scroller = scrollView;
							// The scroll is posted so it runs after the text has been laid out,
							// and trackInfoScrollY is read when it runs.
							scroller.post(new Runnable() 
								{
									public void run()
									{
										scroller.scrollTo(0, trackInfoScrollY);
									}
								});
						}
					}
				}
				else {
					if (headerView != null) headerView.setVisibility(View.GONE);
					if (lineView != null) lineView.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}

			}

		}
		else if (id == 3) {
			// Preparing dialog 3 starts the fetch for pendingItem, so pendingItem must be set
			// before showDialog(3).
			final AudioItem item = pendingItem;
			if (item != null) {
				boolean isLive = item.type.isLive();
				if (isLive) {
					// A live item fetches remote status info, unless its uri is the one whose
					// status page last failed; that case goes straight to showTrackInfo with the
					// empty info.
					if (this.isNewTrackInfoHtml(item.uri)) {
						pendingItem = item;
						RemoteTrackInfoCallback callback = new RemoteTrackInfoCallback(this, item);
						RemoteTrackInfoTask load = new RemoteTrackInfoTask(callback);
						pendingTask = load;
						load.execute(item.uri);
					}
					else {
						// this URI's 7.html was already found bad
						showTrackInfo(item, ShoutcastInfo.empty());
					}
				}
				else {

					// A file reads its metadata: an asset through an opened file descriptor,
					// anything else from its uri, reporting through RemoteTrackInfoCallback.
					pendingItem = item;
					TrackInfoLoadedListener callback = new TrackInfoLoadedListener(this, item);
					if (item.isAsset()) {
						AssetInfoTask load = new AssetInfoTask(callback);
						pendingTask = load;
						try {
							String path = item.uri;
							// A null or empty folder, or a playlist not loaded yet, leaves the asset path
							// as the bare uri.
							String parent = playlist != null ? playlist.folder : null;
							if (parent != null) {
								if (!"".equals(parent)) {
									path = parent + "/" + path;
								}
							}
							AssetFileDescriptor sd = this.getAssets().openFd(path);
							load.execute(sd);
						}
						catch (IOException ioe) {
							// If the asset cannot be opened, the task is dropped and the fallback
							// runnable is posted to the handler.
							ioe.printStackTrace();
							pendingTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Radio194179ShowTrackInfoFallback(this, item));
							}
						}

					}
					else {

						StreamTrackInfoTask load = new StreamTrackInfoTask(new RemoteTrackInfoCallback(this, item));
						pendingTask = load;
						load.execute(item.uri);

					}

				}
			}
			else {
				// With no item to fetch, the posted runnable removes the progress dialog and shows
				// an error Toast.
				if (handler != null) {
					handler.post(new Radio194179.MissingItemRunnable(this));
				}
				Analytics.logScreenView("Radio", "Show Track Info", "Error (AudioItem null)");
			}

		}

	}

	@Override
	protected void onStart() {

		super.onStart();

		playerType = PodcastPreferences.getPlayMode(this);
		// Binds with PLAYER_TYPE 3 unless already bound or binding; BIND_AUTO_CREATE creates the
		// service if it is not running.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent binding = new Intent("com.mivorio.dev628627.app696305.audio.action.START", null, this, AudioService.class);
			binding.putExtra("com.mivorio.dev628627.app696305.extra.PLAYER_TYPE", 3);
			bindService(binding, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// register for broadcasts
		if (audioServiceReceiver == null) {
			// Each receiver is registered only when absent and unregistered in onStop, so every
			// start registers it exactly once.
			IntentFilter filter = new IntentFilter("com.mivorio.dev628627.app696305.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev628627.app696305.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev628627.app696305.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev628627.app696305.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev628627.app696305.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}

		// register for broadcasts
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev628627.app696305.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev628627.app696305.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter);
			}
		}

		// register for broadcasts
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev628627.app696305.Radio194179.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev628627.app696305.Radio194179.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev628627.app696305.Radio194179.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev628627.app696305.Radio194179.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev628627.app696305.Radio194179.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Updates the controls at once, in case the service is already bound.
		updateProgress();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// On return to an expandable list, an EXPANDED status runs expansion again and a SAVED
		// status reloads the file if it is less than a day old (86400000 ms). Any other status
		// does nothing.
		if (playlistExpandable) {

			AdHelper.refresh();

			PlaylistStatus status = Radio194179_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}

		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {

		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// pendingItem is saved only while a fetch is running, and its presence makes onCreate
		// reload the list at once.
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog view. When the dialog is not showing, no
		// offset is saved and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStop() {
		super.onStop();

		// An expandable list is saved unless the manager is already saving or expanding.
		if (playlistExpandable) {
			if (!Radio194179_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		// The cache-state task is cancelled, which ends its loop.
		if (cacheStateTask != null) {
			cacheStateTask.cancel(true);
			cacheStateTask = null;
		}

		// Unbinding also covers a bind that has not connected yet.
		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (blinkTask != null) {
			if (timeCurrentView != null) {
				blinkTask.stop();
				timeCurrentView.setVisibility(View.VISIBLE);
			}
		}

		// unregister your broadcast receiver
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Cached views are cleared so they are looked up again later, and updateProgress then sets
		// the title afresh.
		trackTitleView = null;

		seekBar = null;

		stopRefreshSpinner();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// A running track-info task is cancelled and the service reference is dropped.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
	}

	@Override
	protected void onPause() {

		super.onPause();

		// The scroll position is saved at every pause, so refreshPlaylistView can restore it.
		savePlaybackPosition();

		retainingInstance = false;

	}

	@Override
	protected void onUserLeaveHint() {

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

}
