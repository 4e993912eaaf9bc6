/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService,
 * sending it start-service intents and following its state through broadcasts. onCreate either
 * builds the playlist from resource arrays or asks Radio194175_PlaylistManager to load or expand
 * it. PlaylistManagerReceiver installs the result, and syncServicePlaylist hands it to the
 * service. onStart binds the service and registers three receivers, and onStop saves, unbinds and
 * unregisters them, so receivers and binding live only between start and stop. Context-menu picks
 * share text, manage cache downloads, fetch track info into dialogs through onPrepareDialog, or
 * set a ringtone through a write-settings, then storage, then setRingtone permission chain.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

public class Radio194175 extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {
  private static boolean firstRun = true;

  /**
   * Static, so every instance shares one helper; in this class it is queried only by
   * isParentReachable.
   */
  private static MivorioActivity.ActivityHelper themeHelper = new MivorioActivity.ActivityHelper();

  /**
   * Set only from a real toolbar swatch in onToolbarSwatchReady and painted onto the music
   * controls' background there.
   */
  private int toolbarColor;
  
  /** Receiver for the broadcasts of SetRingtoneService. */
  public class SetRingtoneReceiver extends BroadcastReceiver
  {
  	@Override
  	public void onReceive(Context context, Intent intent)
  	{
  		String action = intent.getAction();
  		
  		if (!"com.mivorio.dev628627.app696305.SetRingtoneService.RINGTONE_SET".equals(action))
  		{
  			"com.mivorio.dev628627.app696305.SetRingtoneService.ERROR".equals(action);
  		}
  	}
  }
  
  /** Audio service broadcast receiver */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
  	@Override
  	public void onReceive(Context context, Intent intent)
  	{
  		String action = intent.getAction();
  		// Broadcasts that concern another playlist in the service are dropped here, so playback
  		// started from another screen never moves this screen's seek bar, clock, title or buttons.
  		if (isPlayingThisPlaylist())
  		{
  			if ("com.mivorio.dev628627.app696305.broadcast.STATE_CHANGED".equals(action))
  			{
  				String stateName = intent.getStringExtra("com.mivorio.dev628627.app696305.extra.STATE");
  				intent.getIntExtra("com.mivorio.dev628627.app696305.extra.PLAYER_TYPE", 0);
  				// valueOf needs an exact enum constant name; an unknown name throws
  				// IllegalArgumentException and a missing extra (null) throws NullPointerException.
  				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
  				switch (state)
  				{
  				// A stop rewinds the seek bar and clock to 0:00 and shows the play button. It also
  				// stops the blinker and forces the clock visible, because a stopped blink can
  				// leave it hidden.
  				case Stopped:
  					if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
  					if (seekBar != null) seekBar.setProgress(0);
  					setTimeText("0:00");
  					updateControls(false);
  					if (blinker != null && timeView != null)
  					{
  						blinker.stop();
  						timeView.setVisibility(View.VISIBLE);
  					}
  					// The title is cleared only while it shows something other than the no_track
  					// message, so "no track" stays on screen but a stale track name does not.
  					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
  						setTrackTitle("");
  					break;
  				case Playing:
  					updatePlaybackUi();
  					updateControls(true);
  					if (blinker != null && timeView != null)
  					{
  						blinker.stop();
  						timeView.setVisibility(View.VISIBLE);
  					}
  					break;
  				case Paused:
  					// Paused shows the play button and starts the blinker, which makes the clock
  					// flash until a Stopped, Playing or Preparing state stops it.
  					updateControls(false);
  					if (blinker != null) blinker.start();
  					break;
  				case Preparing:
  					// While preparing, the title is taken from the service at once rather than
  					// waiting for a NOW_PLAYING_TEXT_CHANGED broadcast; the position resets to
  					// 0:00 for the new track.
  					if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
  					updateControls(true);
  					if (blinker != null && timeView != null)
  					{
  						blinker.stop();
  						timeView.setVisibility(View.VISIBLE);
  					}
  					if (seekBar != null) seekBar.setProgress(0);
  					setTimeText("0:00");
  					break;
  				default:
  					break;
  				}
  				// Rows are redrawn after every state change so per-row playing or paused markers
  				// follow the service; this assumes trackList was set in onCreate.
  				RecyclerView.Adapter adapter = trackList.getAdapter();
  				if (adapter != null) adapter.notifyDataSetChanged();
  			}
  			else if ("com.mivorio.dev628627.app696305.broadcast.POSITION_CHANGED".equals(action))
  			{
  				int progress;
  				// The position extra defaults to 0 when absent. The seek bar is updated only if it
  				// was found earlier, but the clock text is always written.
  				if (seekBar != null)
  				{
  					progress = intent.getIntExtra("com.mivorio.dev628627.app696305.extra.SEEK_POSITION", 0);
  					seekBar.setProgress(progress);
  					setTimeText(TimeFormat.format(progress));
  				}
  				else
  				{
  					progress = intent.getIntExtra("com.mivorio.dev628627.app696305.extra.SEEK_POSITION", 0);
  					setTimeText(TimeFormat.format(progress));
  				}
  			}
  			else if ("com.mivorio.dev628627.app696305.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
  			{
  				String nowPlayingText = intent.getStringExtra("com.mivorio.dev628627.app696305.extra.NOW_PLAYING_TEXT");
  				// A null or empty text becomes the no_track message. A non-empty text is blanked
  				// while the service is stopped and the title already shows a track name, so a
  				// stopped player keeps an empty title.
  				if (nowPlayingText == null || nowPlayingText.length() == 0)
  					nowPlayingText = getString(R.string.no_track);
  				else if (audioService != null &&
  								 audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
  								 statusText != null && !statusText.equals(getString(R.string.no_track)))
  				{
  					nowPlayingText = "";
  				}
  				setTrackTitle(nowPlayingText);
  			}
  			else if ("com.mivorio.dev628627.app696305.broadcast.TRACK_CHANGED".equals(action))
  			{
  			}
  			else if ("com.mivorio.dev628627.app696305.broadcast.ERROR".equals(action))
  			{
  				// A null message leaves the current title untouched.
  				String text = intent.getStringExtra("com.mivorio.dev628627.app696305.extra.ERROR_MESSAGE");
  				if (text != null)
  					setTrackTitle(text);
  			}
  		}
  	}
  }
  
  /**
   * Background pass that reconciles this playlist's cache entries with files on disk and with the
   * player's state, then redraws the list only if some entry changed. The caller must set activity
   * before execute, since doInBackground reads every field through it.
   */
  final class CacheStatusTask extends AsyncTask
  {
  	Radio194175 activity;

  	@Override
  	protected Object doInBackground(Object[] params)
  	{
  	  boolean modified = false;
  	  
  	  // Without a playlist or a bound cache service nothing is checked and the result is false, so
  	  // onPostExecute does no redraw.
  	  if (activity.playlist != null && activity.audioCacheService != null)
  	  {
  	    boolean keepDownloaded = CacheSettings.isCachingEnabled();
  	    boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

  	    boolean current;
  	    AudioItem currentItem;
  	    
  	  	if (activity.audioService != null)
  	  	{
  	  		// current is true only when the service holds this same playlist; every PLAYING,
  	  		// STREAMING or PAUSED update below needs both current and a matching item.
  	  		current = activity.playlist.isSameAs(activity.audioService.getPlaylist());
  	  		currentItem = current ? activity.audioService.getCurrentItem() :
  	  			                      AudioItem.empty();
  		    int numItems = activity.playlist.size();
  	  		// isCancelled is checked on each step, so cancel(true) from onStop ends the loop
  	  		// between items.
  	  		for (int i = 0; i < numItems && !isCancelled(); i++)
  	  		{
  	  			AudioItem item = activity.playlist.getItem(i);
  	  			if (item != null)
  	  			{
  	  		    String uri = item.uri;
  	  			  boolean matches = item.isSameTrack(currentItem);
  	  		    if (activity.audioCacheService.containsItem(uri))
  	  		    {
  	  		    	CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
  	  		    	if (cacheItem.complete)
  	  		    	{
  	  		    		// A complete entry stays complete only when caching is enabled and its
  	  		    		// file exists at getItemPath. For example, with caching turned off every
  	  		    		// complete entry of this playlist is marked incomplete and the pass
  	  		    		// reports a change.
  	  		    		boolean validSource = false;
  	  		    		if (keepDownloaded && activity.audioCacheService != null)
  	  		    		{
  	  		    			validSource = uri != null && uri.length() > 0 &&
  	  		    					          (new File(activity.audioCacheService.getItemPath(uri))).exists();
  	  		    		}
  	  		    		if (!validSource)
  	  		    		{
  	  		    			activity.audioCacheService.setItemComplete(uri, false);
  	  		    			modified = true;
  	  		    		}
  	  		    	}
  	  		      CacheItem.CacheState state = cacheItem.state;
  	  		      // With auto-download on, queued entries start downloading without autoplay, but
  	  		      // only for downloadable, non-live items.
  	  		      if (autoDownload && state == CacheItem.CacheState.QUEUED)
  	  		      {
  	  		      	if (item.isDownloadable() && !item.type.isLive())
  	  		      	{
  	  		          activity.audioCacheService.download(item.uri, false, false);
  	  		        }
  	  		      }
  	  		      else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
  	  		      {
  	  		      	// An entry still marked PLAYING or STREAMING that is not the service's current
  	  		      	// track of this playlist is set back to STOPPED.
  	  		      	if (!current || !matches)
  	  		      	{
  	  		      		activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
	  		      		  modified = true;
  	  		      	}
  	  		      }
  	  		    }
  	  		    // The current track gets STREAMING, PLAYING or PAUSED from the live service state.
  	  		    // This runs even for items without a cache entry, and runs after the reset above,
  	  		    // so the current item ends with the service's state.
  	  		    if (current && matches)
  	  		    {
  	  		      if (activity.audioService.isPlaying())
  	  		      {
  	  		      	if (activity.audioService.isStreaming())
  	  		      	{
  	  		          activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
  	  		          modified = true;
  	  		      	}
  	  		      	else
  	  		      	{
  	  		      		activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
	  		      		  modified = true;
  	  		      	}
  	  		      }
  	  		      else if (activity.audioService.isPaused())
  	  		      {
  	  		        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
  	  		      	modified = true;
  	  		      }
  	  		    }
  	  	    }
  	  	  }
  	  	}
  	  	else
  	  	{
		    // With no bound audio service only file validity is checked; no playback state is
		    // written.
		    int numItems = activity.playlist.size();
  	  		for (int i = 0; i < numItems && !isCancelled(); i++)
  	  		{
  	  			AudioItem item = activity.playlist.getItem(i);
  	  			if (item != null)
  	  			{
		  	      String uri = item.uri;
		  	      if (activity.audioCacheService.containsItem(uri))
		  	      {
		  	    	  CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
		  	    	  if (cacheItem.complete)
		  	    	  {
		  	    		  boolean validSource = false;
		  	    		  if (keepDownloaded && activity.audioCacheService != null)
		  	    		  {
		  	    			  validSource = uri != null && uri.length() > 0 &&
		  	    					            (new File(activity.audioCacheService.getItemPath(uri))).exists();
		  	    		  }
		  	    		  if (!validSource)
		  	    		  {
		  	    			  activity.audioCacheService.setItemComplete(uri, false);
		  	    			  modified = true;
		  	    		  }
		  	    	  }
		  	      }
  	  			}
  	  		}
		  }
  		}
  	  // The task is raw-typed, so the flag travels to onPostExecute as a boxed Boolean.
  	  return new Boolean(modified);
  	}

  	@Override
  	protected void onCancelled()
  	{
  	}

  	@Override
  	protected void onPostExecute(Object result)
  	{
  		boolean modified = ((Boolean) result).booleanValue();
  		// No redraw after cancellation, when nothing changed, or when the list view is gone.
  		if (!isCancelled() && modified && activity.trackList != null)
  		{
  			RecyclerView.Adapter adapter = activity.trackList.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
  		}
  	}
  } // CacheStatusTask

  /** Audio cache service broadcast receiver */
  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
  	@Override
  	public void onReceive(Context context, Intent intent)
  	{
  	}
  }
  
  /**
   * Turns one of the three RingtoneManager types into the localized name used in setRingtone's
   * failure toasts; any other value throws IllegalArgumentException.
   */
  private String getRingtoneTypeName(int ringtoneType)
  {
  	String typeName;
  	switch (ringtoneType)
  	{
  	case RingtoneManager.TYPE_ALARM:
  		typeName = getString(R.string.alarm_sound);
  		break;
		case RingtoneManager.TYPE_NOTIFICATION:
			typeName = getString(R.string.notification_sound);
			break;
  	case RingtoneManager.TYPE_RINGTONE:
  		typeName = getString(R.string.ringtone);
  		break;
  	default:
  		throw new IllegalArgumentException("Invalid type: " + ringtoneType);
  	}
  	return typeName;
  }

  @Override
  public void onItemClick(int position)
  {
  	// Negative positions, such as the -1 a RecyclerView reports for a detached row, are ignored. A
  	// valid one plays that track and logs a fixed "Radio"/"Play" analytics event.
  	if (position >= 0)
  	{
      playTrack(position);

      String eventName = getAnalyticsEventName();
      String activityTitle = getActivityTitleForAnalytics();
      Analytics.logEvent("Radio", "Play", "Radio194175");
  	}
  }

  @Override
  public void onCreateItemContextMenu(ContextMenu menu, int position)
  {
	  // Each entry carries the row position as its item id and the action as its group id;
	  // onContextItemSelected reads both back, so the two must stay in step.
	  if (playlist != null && playlist.isValidIndex(position))
    {
      AudioItem item = playlist.getItem(position);
      if (item != null)
      {
        menu.setHeaderTitle(item.title);
        menu.add(Menu.FIRST + 5, position, Menu.NONE, R.string.audio_context_menu_track_info);
      }
      else
      {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // The ringtone entry also needs a phone radio, since hasTelephony treats PHONE_TYPE_NONE as
      // a device that cannot ring.
      if (ringtoneAllowed && hasTelephony())
      {
        menu.add(Menu.FIRST, position, Menu.NONE, R.string.audio_context_menu_ringtone);
      }
      if (notificationAllowed)
      {
        menu.add(Menu.FIRST + 1, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
      }
      if (alarmAllowed)
      {
        menu.add(Menu.FIRST + 2, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
      }
      if (shareAllowed)
      {
        menu.add(Menu.FIRST + 3, position, Menu.NONE, R.string.audio_context_menu_share);
      }
    }
  }

  /**
   * Stores the request type and item in fields first, because the rationale dialog and
   * onRequestPermissionsResult answer later and read them from there. Types 1, 2 and 3 mean
   * ringtone, notification and alarm and are also used as the permission request codes. If storage
   * is already granted, the sound is set at once and the pending state is cleared.
   */
  private void requestStoragePermission(final int requestType, final int itemId)
  {
    permissionRequestCode = requestType;
    permissionItemId = itemId;

    if (ContextCompat.checkSelfPermission(this,
                                          Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
        PackageManager.PERMISSION_GRANTED)
    {
      // The rationale dialog is shown only when the platform says an explanation is due; otherwise
      // the system prompt opens directly.
      if (ActivityCompat.shouldShowRequestPermissionRationale(
          this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
      {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialog, int which)
          {
            switch (which)
            {
            case DialogInterface.BUTTON_NEGATIVE:
              // Cancel, any other button and a back-press all clear the pending request so a later
              // result cannot act on it.
              permissionRequestCode = -1;
              permissionItemId = -1;
              break;
            case DialogInterface.BUTTON_POSITIVE:
              // Uses the stored field, not requestType, so the code matches what
              // onRequestPermissionsResult will switch on.
              ActivityCompat.requestPermissions(Radio194175.this,
                                                new String[]
                                                {
                                                  Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                },
                                                permissionRequestCode);
              break;
            default:
              permissionRequestCode = -1;
              permissionItemId = -1;
              break;
            }
          }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
          @Override
          public void onCancel(DialogInterface dialog)
          {
            permissionRequestCode = -1;
            permissionItemId = -1;
          }
        };
        showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
      }
      else
      {
        ActivityCompat.requestPermissions(this,
                                          new String[]
                                          {
                                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                                          },
                                          requestType);
      }
    }
    else
    {
      // Permission is already held: the sound is set without a prompt, then the pending state is
      // reset to -1.
      switch (requestType)
      {
      case 1:
        setRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
        break;
      case 2:
        setRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case 3:
        setRingtone(itemId, RingtoneManager.TYPE_ALARM);
        break;
      }
      permissionRequestCode = -1;
      permissionItemId = -1;
    }
  }

  /**
   * First link of the chain on devices that gate system settings. OK opens the system
   * write-settings screen for this package with request code 50, and onActivityResult then goes on
   * to the storage step with the stored type and item. Cancel or back clears the stored state.
   */
  private void requestWriteSettingsPermission(final int requestType, final int itemId)
  {
    permissionRequestCode = requestType;
    permissionItemId = itemId;

    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog, int which)
      {
        switch (which)
        {
        case DialogInterface.BUTTON_NEGATIVE:
          permissionRequestCode = -1;
          permissionItemId = -1;
          break;
        case DialogInterface.BUTTON_POSITIVE:
          Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
          intent.setData(Uri.parse("package:com.mivorio.dev628627.app696305"));
          startActivityForResult(intent, 50);
          break;
        default:
          permissionRequestCode = -1;
          permissionItemId = -1;
          break;
        }
      }
    };
    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
    {
      @Override
      public void onCancel(DialogInterface dialog)
      {
        permissionRequestCode = -1;
        permissionItemId = -1;
      }
    };
    showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
  }

  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  @Override
  public void onClick(View view)
  {
    if (view != null)
    {
      final int id = view.getId();
      // Play hands this playlist to the service, marks the player type as 3 and starts it at the
      // playlist's current index, or at 0 without a playlist. The same type 3 is also sent as an
      // extra.
      if (id == R.id.play)
      {
        if (audioService != null)
        {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;

          Intent intent = new Intent(audioService.getPlayAction(),
                                     null, this, audioService.getClass());
          int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
          intent.putExtra("com.mivorio.dev628627.app696305.extra.TRACK_INDEX", trackIndex);
          intent.putExtra("com.mivorio.dev628627.app696305.extra.PLAYER_TYPE", 3);
          startService(intent);

          String eventName = getAnalyticsEventName();
          String activityTitle = getActivityTitleForAnalytics();
          Analytics.logEvent("Radio", "Play", "Radio194175");
        }
      }
      else if (id == R.id.pause)
      {
        if (audioService != null)
        {
          Intent intent = new Intent(audioService.getPauseAction(),
                                     null, this, audioService.getClass());
          startService(intent);
        }
      }
      else if (id == R.id.stop)
      {
        if (audioService != null)
        {
          Intent intent = new Intent(audioService.getStopAction(),
                                     null, this, audioService.getClass());
          startService(intent);
        }
      }
      else if (id == R.id.prev)
      {
      	// When the service is not playing this playlist, only the list's own cursor moves back and
      	// the rows are redrawn. Otherwise the service is told to skip, and the rows follow through
      	// its broadcasts.
      	if (!isPlayingThisPlaylist())
      	{
      		if (playlist != null)
      		{
        		playlist.previous();
  		      RecyclerView.Adapter adapter = trackList.getAdapter();
  		      if (adapter != null) adapter.notifyDataSetChanged();
        	}
      		else
      		{
      			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      		}
      	}
      	else
      	{
          Intent intent = new Intent(audioService.getPreviousAction(),
        		                         null, this, audioService.getClass());
          startService(intent);
      	}
      }
      else if (id == R.id.next)
      {
      	// Same split as the previous button: a local MANUAL advance when idle, or a next action
      	// sent to the service when it plays this playlist.
      	if (!isPlayingThisPlaylist())
      	{
      		if (playlist != null)
      		{
        		playlist.advance(Playlist.AdvanceReason.MANUAL);
  		      RecyclerView.Adapter adapter = trackList.getAdapter();
  		      if (adapter != null) adapter.notifyDataSetChanged();
        	}
      		else
      		{
      			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      		}
      	}
      	else
      	{
          Intent intent = new Intent(audioService.getNextAction(),
        		                         null, this, audioService.getClass());
          startService(intent);
      	}
      }
      else if (id == R.id.indicator_shuffle)
      {
      	Playlist.PlaylistOrder currentOrder = getPlaylistOrder();
      	// Only SEQUENTIAL turns into SHUFFLE; any other order turns into SEQUENTIAL, and each
      	// change shows its own toast.
      	if (currentOrder == Playlist.PlaylistOrder.SEQUENTIAL)
      	{
      		setPlaylistOrder(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      	}
      	else
      	{
      		setPlaylistOrder(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      	}
      }
      else if (id == R.id.indicator_repeat)
      {
      	// Cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again. Without a playlist the cycle starts
      	// from OFF, so the first tap selects ONE_TRACK.
      	Playlist.RepeatMode currentMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
      	switch (currentMode)
      	{
      	case OFF:
      		setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
      		break;
      	case ONE_TRACK:
      	  setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
      		break;
      	case ALL_TRACKS:
      	  setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
      		break;
      	default:
      		break;
      	}
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    boolean handled = false;

    // The item id holds the row position set in onCreateItemContextMenu; -1 marks an entry that is
    // not one of these rows, so it goes to the superclass.
    int position = item.getItemId();
    if (position != -1)
    {
      handled = true;
      String eventName;
      String activityTitle;
      switch (item.getGroupId())
      {
      case Menu.FIRST:
        // Ringtone path: if the app can already write system settings it goes to the storage step;
        // otherwise the write-settings step comes first and carries the same type 1 and position
        // on.
        if (ringtoneAllowed)
        {
          if (canWriteSettings())
          {
            requestStoragePermission(1, position);
          }
          else
          {
            requestWriteSettingsPermission(1, position);
          }
        }
        break;
      case Menu.FIRST + 1:
        if (notificationAllowed)
        {
          if (canWriteSettings())
          {
            requestStoragePermission(2, position);
          }
          else
          {
            requestWriteSettingsPermission(2, position);
          }
        }
        break;
      case Menu.FIRST + 2:
        if (alarmAllowed)
        {
          if (canWriteSettings())
          {
            requestStoragePermission(3, position);
          }
          else
          {
            requestWriteSettingsPermission(3, position);
          }
        }
        break;
      case Menu.FIRST + 3:
        // The share text comes from buildNowPlayingText. When that is empty, a listening_to text
        // with the app name is used so the share is never blank. No chooser is shown unless an
        // intent was built.
        if (shareAllowed)
        {
          Intent intent = null;
          if (playlist != null)
          {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null)
            {
            	String text = buildNowPlayingText(audioItem);
            	if (text.length() == 0)
            	{
                text = getString(R.string.listening_to, AppInfo.getAppName(this, defaultColor));
            	}
              intent = new Intent(Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(Intent.EXTRA_TEXT, text);
            }
            else
            {
              Toast.makeText(this, R.string.error_could_not_get_selected_item,
                             Toast.LENGTH_LONG).show();
            }
          }
          else
          {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if (intent != null)
          {
            startActivity(intent);
          }
        }
        break;
	    case Menu.FIRST + 5:
	      // pendingTrack must be set before showDialog, because onPrepareDialog reads it to start
	      // the matching metadata lookup.
	      if (playlist != null)
	      {
	        AudioItem audioItem = playlist.getItem(position);
	        if (audioItem != null)
	        {
	          audioItem.type.isLive();
	          pendingTrack = audioItem;
	          showDialog(DIALOG_GET_TRACK_INFO);
	        }
	      }
	      break;
      case Menu.FIRST + 10:
        if (playlist != null)
        {
          AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null)
          {
            // Only downloadable, non-live items are fetched. The bound cache service is used when
            // present; otherwise a DOWNLOAD intent with autoplay set to true starts the cache
            // service, which does the same work.
            if (audioItem.isDownloadable() && !audioItem.type.isLive())
            {
              if (audioCacheService != null)
              {
                audioCacheService.download(audioItem.uri, false, true);
              }
              else
              {
                Intent intent = new Intent("com.mivorio.dev628627.app696305.AudioCache.action.DOWNLOAD",
                                           null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev628627.app696305.extra.FROM_URI", audioItem.uri);
                intent.putExtra("com.mivorio.dev628627.app696305.extra.AUTOPLAY", true);
                startService(intent);
              }

              eventName = getAnalyticsEventName();
              activityTitle = getActivityTitleForAnalytics();
              Analytics.logEvent("Radio", "Play", "Radio194175");
            }
          }
        }
        break;
      case Menu.FIRST + 11:
        if (playlist != null)
        {
          AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null)
          {
            // Same as the previous case, but the download does not start playback afterwards.
            if (audioItem.isDownloadable() && !audioItem.type.isLive())
            {
              if (audioCacheService != null)
              {
                audioCacheService.download(audioItem.uri, false, false);
              }
              else
              {
                Intent intent = new Intent("com.mivorio.dev628627.app696305.AudioCache.action.DOWNLOAD",
                                           null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev628627.app696305.extra.FROM_URI", audioItem.uri);
                intent.putExtra("com.mivorio.dev628627.app696305.extra.AUTOPLAY", false);
                startService(intent);
              }
            }
          }
        }
        break;
      case Menu.FIRST + 12:
        // Cancelling needs the bound cache service; without it the pick does nothing.
        if (playlist != null && audioCacheService != null)
        {
          AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null)
          {
            audioCacheService.cancelDownload(audioItem.uri);
          }
        }
        break;
      case Menu.FIRST + 13:
      	playTrack(position);
        eventName = getAnalyticsEventName();
        activityTitle = getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio194175");
        break;
      case Menu.FIRST + 14:
      	playTrack(position);
        eventName = getAnalyticsEventName();
        activityTitle = getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio194175");
        break;
      case Menu.FIRST + 15:
    	  // Pauses only when the service holds this playlist and the position is valid. Autoplay
    	  // is switched off first so the service does not go on by itself.
    	  if (audioService != null && playlist != null)
    	  {
    		  boolean validIndex = playlist.isSameAs(audioService.getPlaylist()) && playlist.isValidIndex(position);
    		  if (validIndex)
    		  {
    	      audioService.playerType = 3;
    		    audioService.setAutoPlay(false);
    			  Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
    			  startService(intent);
        	}
    	  }
    	  break;
      case Menu.FIRST + 16:
    	  if (audioService != null && playlist != null)
    	  {
    		  boolean validIndex = playlist.isSameAs(audioService.getPlaylist()) && playlist.isValidIndex(position);
    		  if (validIndex)
    		  {
    	      audioService.playerType = 3;
    		    audioService.setAutoPlay(false);
    			  Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
    			  startService(intent);
        	}
    	  }
    	  break;
      case Menu.FIRST + 17:
    	  if (audioService != null && playlist != null)
    	  {
    		  boolean modified = false;
    		  // Rewind: when the service holds this playlist, the player position and the cached
    		  // progress are both zeroed. Otherwise only the cached progress is zeroed, if a cache
    		  // service is bound. The rows are redrawn whenever something changed.
    		  boolean validIndex = playlist.isSameAs(audioService.getPlaylist()) && playlist.isValidIndex(position);
    		  if (validIndex)
    		  {
    	      audioService.playerType = 3;
    		    audioService.setAutoPlay(false);
    		    audioService.resetPosition();
    			  if (audioCacheService != null) audioCacheService.setItemProgress(playlist.getUri(position), 0);
    			  modified = true;
    		  }
    		  else if (audioCacheService != null)
    		  {
    		  	audioCacheService.setItemProgress(playlist.getUri(position), 0);
    		  	modified = true;
    		  }
    		  if (modified)
    		  {
    		  	RecyclerView.Adapter adapter = trackList.getAdapter();
    		  	if (adapter != null) adapter.notifyDataSetChanged();
    		  }
    	  }
        break;
      case Menu.FIRST + 18:
        if (playlist != null)
        {
          AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null)
          {
            // Deletes through the bound cache service, or with a DELETE intent when it is not
            // bound.
            if (audioCacheService != null)
            {
            	audioCacheService.deleteItem(audioItem.uri);
            }
            else
            {
            	Intent intent = new Intent("com.mivorio.dev628627.app696305.AudioCache.action.DELETE",
            			                       null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.mivorio.dev628627.app696305.extra.FROM_URI", audioItem.uri);
              startService(intent);
            }
          }
        }
      	break;
      default:
        handled = super.onContextItemSelected(item);
        break;
      }
    }
    else
    {
      handled = super.onContextItemSelected(item);
    }
    return handled;
  }

  /**
   * Formats an item for sharing, wrapped in the listening_to string. For example, title "T", album
   * "Al", artist "Ar" and year "Yr" give "T (Al, Ar, Yr)". Without the album this becomes "T (Ar,
   * Yr)", and with none of the three it is just "T". Without a title the URI alone is used. With
   * neither title nor URI, or a null item, the result is "".
   */
  private String buildNowPlayingText(AudioItem audioItem)
  {
  	String title;
  	if (audioItem != null)
  	{
  	  title = audioItem.title;
  	  if (title != null && title.length() > 0)
  	  {
    		String album = audioItem.album;
    		String artist = audioItem.artist;
    		String year = audioItem.year;
  
    		boolean hasAlbum = album != null && album.length() > 0;
    		boolean hasArtist = artist != null && artist.length() > 0;
    		boolean hasYear = year != null && year.length() > 0;
    		
        if (hasAlbum || hasArtist || hasYear)
          title += " (";
        if (hasAlbum)
        {
          title += album;
          if (hasArtist)
          {
            title += ", " + artist;
          }
          if (hasYear)
          {
            title += ", " + year;
          }
        }
        else
        {
          if (hasArtist)
          {
            title += artist;
            if (hasYear)
            {
              title += ", " + year;
            }
          }
          else if (hasYear)
          {
            title += year;
          }
        }
        if (hasAlbum || hasArtist || hasYear)
          title += ")";

        // Remote items also carry their address.
  	    if (audioItem.hasShareableUri())
  	    {
  	      if (title.length() > 0) title += " ";
  	      title += audioItem.uri;
  	    }
  	  }
  	  else
  	  {
  	    String src = audioItem.uri;
  	    if (src != null && src.length() > 0)
  	    {
  	      title = audioItem.uri;
  	    }
  	    else
  	    {
  	      title = "";
  	    }
  	  }
  	}
  	else
  	{
  	  title = "";
  	}

  	// The listening_to wrapper is added only around a non-empty text; "" comes back bare so
  	// callers can detect it and fall back to the app name.
  	return title.length() > 0 ? getString(R.string.listening_to, title) : "";
  }

  private void playTrack(int position)
  {
    if (playlist != null)
    {
      // The playlist's current index moves first, so the service and the rows agree on the
      // selected track before playback starts.
      playlist.setCurrentIndex(position);
    }

    PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
    // The item is read through the adapter; when there is no adapter or item, nothing is sent.
    AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(position) : null;
    if (audioItem != null)
    {
      if (audioService != null)
      {
        audioService.setPlaylist(playlist);
      	audioService.playerType = 3;
        audioService.setAutoPlay(false);
        
        // Autoplay is turned off, then the service is started with the play action and an explicit
        // TRACK_INDEX, so the clicked row plays instead of the service's remembered track.
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.mivorio.dev628627.app696305.extra.TRACK_INDEX", position);
        startService(intent);
        
        // Dropping the cached title view makes updatePlaybackUi rewrite the title, since it sets
        // the title only when titleView is null.
        titleView = null;
        // If not yet bound, the same intent is used to bind, and onServiceConnected refreshes the
        // UI later; the pending flag keeps onStart from binding a second time.
        if (!serviceBound)
        {
          serviceBindPending = true;
          bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        else
        {
          updatePlaybackUi();
        }
      }
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setToolbarTitle(R.string.Radio194175_activity_title);

    ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null)
		{
      // The stub is swapped for the radio control bar; NO_ID lets the inflated layout keep its own
      // root id.
      viewStub.setLayoutResource(R.layout.radio_controls);
      viewStub.setInflatedId(View.NO_ID);
			View view = viewStub.inflate();
			if (view == null)
			{
				viewStub.setVisibility(View.GONE);
			}
		}

    if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
    if (playButton != null) playButton.setOnClickListener(this);
    if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
    if (pauseButton != null) pauseButton.setOnClickListener(this);
    if (stopButton == null) stopButton = (ImageButton) findViewById(R.id.stop);
    if (stopButton != null) stopButton.setOnClickListener(this);

    trackList = (RecyclerView) findViewById(R.id.recycler);
    trackList.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    trackList.setLayoutManager(layoutManager);

    // -1 means not yet resolved; an already resolved color is kept.
    if (defaultColor == -1)
    {
      defaultColor = AppInfo.getDefaultColor(this);
    }

    boolean inProgress = false;
    // The keys read here match those written in onSaveInstanceState. inProgress is true when a
    // track-info lookup was running, and then the saved playlist is loaded with an age limit of 0
    // instead of one day.
    if (savedInstanceState != null)
    {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      inProgress = pendingTrack != null;

      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      // The restored status is shown at once, before any service broadcast arrives.
      if (statusText != null) setTrackTitle(statusText);

      progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    // Autoplay stays off here, so neither refreshTrackList nor onServiceConnected starts a track
    // on their own after creation.
    pendingAutoPlay = false;

    // When the manager is idle, an expandable playlist is loaded from its saved file and arrives
    // by broadcast. Otherwise the playlist is built right here from the four resource arrays and
    // shown at once.
    if (!Radio194175_PlaylistManager.isLoadingOrExpanding(this))
    {
      playlistExpandable = Playlist.isExpandable(this, R.array.Radio194175_track_types, R.array.Radio194175_track_files);
      if (playlistExpandable)
      {
        needRefreshAction = true;
        loadPlaylist(showingTrackInfo || inProgress ? 0 : PLAYLIST_VALID_MILLISECS);
      }
      else
      {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio194175/radio_playlist_696305_628627_194175";
        expander = expander.withResources(this, R.array.Radio194175_track_files, R.array.Radio194175_track_titles,
                                         R.array.Radio194175_track_descriptions, R.array.Radio194175_track_types);
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.order = getPlaylistOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.className = this.getClass().getName();
        playlist = expander.build();

        refreshTrackList();
      }
    }
    else
    {	
      // The manager is busy, so its result will come through PlaylistManagerReceiver. A fresh
      // start recomputes expandability, while a recreated screen keeps the restored flag.
      if (savedInstanceState == null)
      {
      	needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio194175_track_types, R.array.Radio194175_track_files);
      }
      // Shows the refresh spinner, or records it for onCreateOptionsMenu if the menu does not
      // exist yet.
      if (Radio194175_PlaylistManager.isExpanding(this)) showRefreshAction();
    }

    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    LinearLayout ad = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdHelper.showBanner(this, ad);

    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    // Remembers the current screen rotation; -1 stays when no display is available.
    if (display != null) lastRotation = display.getRotation();

    // -1 asks applyToolbarTheme to take the foreground color from the toolbar theme attribute.
    applyToolbarTheme(-1);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    switch (requestCode)
    {
    // Code 50 is the write-settings screen opened by requestWriteSettingsPermission. If the
    // permission is now held and a request is still stored, the chain goes on to the storage step;
    // otherwise the stored request is dropped.
    case 50:
      if (canWriteSettings())
      {
        if (permissionRequestCode != -1 && permissionItemId != -1)
        {
          requestStoragePermission(permissionRequestCode, permissionItemId);
        }
      }
      else
      {
        permissionRequestCode = -1;
        permissionItemId = -1;
      }
      break;
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    switch (requestCode)
    {
    case 1:
      // Codes 1 to 3 are those sent by requestStoragePermission. An empty grant array, which the
      // platform returns for an interrupted request, counts as a denial.
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
      {
        setRingtone(permissionItemId, RingtoneManager.TYPE_RINGTONE);
      }
      break;
    case 2:
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
      {
        setRingtone(permissionItemId, RingtoneManager.TYPE_NOTIFICATION);
      }
      break;
    case 3:
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
      {
        setRingtone(permissionItemId, RingtoneManager.TYPE_ALARM);
      }
      break;
    default:
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      break;
    }
    // The stored request is cleared after every result, unknown codes included, so a later grant
    // cannot act on an old item.
    permissionRequestCode = -1;
    permissionItemId = -1;
  }

  @Override
  protected void onDestroy()
  {
    super.onDestroy();

    if (metadataTask != null)
    {
      // cancel(true) lets a running lookup be interrupted, so its callback finds the track no
      // longer pending.
      metadataTask.cancel(true);
      metadataTask = null;
    }

    pendingTrack = null;

    audioService = null;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean handled;
    switch (item.getItemId())
    {
    case R.id.share:
    {
      // Sharing prefers the service's now-playing text, skipping the no_track message and adding
      // the item's URI when it is shareable. Without a current service track it uses the
      // playlist's current item, and finally the app name.
      String text = "";
      if (audioService != null && audioService.hasCurrentTrack())
      {
        String trackTitle = audioService.getNowPlayingText();
        if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
        {
          text = getString(R.string.listening_to, trackTitle);
        }
        AudioItem audioItem = audioService.getCurrentItem();
        if (audioItem != null && audioItem.hasShareableUri())
        {
          if (text.length() > 0) text += " ";
          text += audioItem.uri;
        }
      }
      else if (playlist != null && playlist.getCurrentIndex() != -1)
      {
        text = buildNowPlayingText(playlist.getCurrentItem());
      }
      if (text.length() == 0)
      {
        text = getString(R.string.listening_to, AppInfo.getAppName(this, defaultColor));
      }
      Intent intent = new Intent(Intent.ACTION_SEND);
      intent.setType("text/plain");
      intent.putExtra(Intent.EXTRA_TEXT, text);
      startActivity(intent);
      handled = true;
      break;
    }
    case R.id.stop:
      if (audioService != null)
      {
        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(intent);
      }
      handled = true;
      break;
    case R.id.refresh:
    {
      // The list position is saved before expanding, so refreshTrackList can scroll back to it
      // when the new playlist arrives.
      savePosition();
      expandPlaylist();
      String eventName = getAnalyticsEventName();
      String activityTitle = getActivityTitleForAnalytics();
      Analytics.logEvent("Radio", "Refresh", "Radio194175");
      Analytics.logScreenView("Radio", "Refresh", null);
      handled = true;
      break;
    }
    case R.id.shuffle_mode_on:
      setPlaylistOrder(Playlist.PlaylistOrder.SHUFFLE, null);
      // Reported as unhandled, so the return line still passes the item on to the superclass after
      // the order is changed.
      handled = false;
      break;
    case R.id.shuffle_mode_off:
      setPlaylistOrder(Playlist.PlaylistOrder.SEQUENTIAL, null);
      handled = false;
      break;
    case R.id.repeat_mode_off:
      // Repeat changes count as handled only when there is a playlist; otherwise the superclass
      // gets the item.
      if (playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    case R.id.repeat_mode_single:
      if (playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    case R.id.repeat_mode_all:
      if (playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    case R.id.goto_current_track:
      // Scrolls so the current track sits at the top of the list; with no valid current index a
      // toast says so instead.
      if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex()))
        layoutManager.scrollToPositionWithOffset(playlist.getCurrentIndex(), 0);
      else
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      handled = true;
      break;
    default:
      handled = false;
      break;
    }
    return handled || super.onOptionsItemSelected(item);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  protected void onRestart()
  {
    super.onRestart();

    // Only expandable playlists are refreshed on return. EXPANDED triggers a new expansion and
    // SAVED reloads the file with the one-day age limit; other states are left alone.
    if (playlistExpandable)
    {
      AdHelper.refresh();

      PlaylistStatus status = Radio194175_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED)
      {
        expandPlaylist();
      }
      else if (status == PlaylistStatus.SAVED)
      {
        loadPlaylist(PLAYLIST_VALID_MILLISECS);
      }
    }
  }

  @Override
  protected void onStart()
  {
    super.onStart();

    playerMode = PodcastPreferences.getPlayMode(this);
    // Binds at most once per start cycle; the pending flag covers the gap until onServiceConnected
    // runs, and onStop clears both flags.
    if (!serviceBound && !serviceBindPending)
    {
    	serviceBindPending = true;
      Intent intent = new Intent("com.mivorio.dev628627.app696305.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.mivorio.dev628627.app696305.extra.PLAYER_TYPE", 3);
      bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
    }

    // Each receiver is created and registered only while its field is null; onStop unregisters it
    // and sets the field back to null, so start and stop stay paired.
    if (audioServiceReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev628627.app696305.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev628627.app696305.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev628627.app696305.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev628627.app696305.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev628627.app696305.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null)
      {
        registerReceiver(audioServiceReceiver, filter);
      }
    }

    if (setRingtoneReceiver == null)
    {
  	  IntentFilter filter = new IntentFilter("com.mivorio.dev628627.app696305.SetRingtoneService.RINGTONE_SET");
  	  filter.addAction("com.mivorio.dev628627.app696305.SetRingtoneService.ERROR");
  	  filter.addCategory(Intent.CATEGORY_DEFAULT);
  	  setRingtoneReceiver = new SetRingtoneReceiver();
  	  if (setRingtoneReceiver != null)
  	  {
  	    registerReceiver(setRingtoneReceiver, filter);
  	  }
    }

    if (playlistManagerReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev628627.app696305.Radio194175.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev628627.app696305.Radio194175.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev628627.app696305.Radio194175.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev628627.app696305.Radio194175.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev628627.app696305.Radio194175.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null)
      {
        registerReceiver(playlistManagerReceiver, filter);
      }
    }

    // Fills in the clock, title and buttons from the service if it is already connected; otherwise
    // onServiceConnected does it.
    updatePlaybackUi();
  }

  @Override
  protected void onStop()
  {
    super.onStop();

    // The playlist is saved only when no save or expansion is already under way, which avoids a
    // second concurrent write.
    if (playlistExpandable && !Radio194175_PlaylistManager.isSavingOrExpanding(this))
    {
      savePlaylist();
    }

  	if (cacheTask != null)
  	{
  		cacheTask.cancel(true);
  		cacheTask = null;
  	}
    // A bind that is still pending is unbound too, so the connection is dropped even before
    // onServiceConnected has run.
    if (serviceBound || serviceBindPending)
    {
      unbindService(playbackConnection);
      serviceBound = false;
      serviceBindPending = false;
    }
    // Stops the blinker and leaves the clock visible, since a stop mid-blink could leave it
    // hidden.
    if (blinker != null && timeView != null)
    {
      blinker.stop();
      timeView.setVisibility(View.VISIBLE);
    }
    if (audioServiceReceiver != null)
    {
      unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (setRingtoneReceiver != null)
    {
  	  unregisterReceiver(setRingtoneReceiver);
  	  setRingtoneReceiver = null;
    }
    if (playlistManagerReceiver != null)
    {
      unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }
    // Cached views are dropped so the next start looks them up again.
    titleView = null;
    seekBar = null;

    hideRefreshAction();
  }

  @Override
  protected void onPause()
  {
    super.onPause();

    // The scroll position and playback state are written on every pause, so they survive even when
    // onStop or onDestroy never run.
    savePosition();
    
    retainingInstance = false;
  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState)
  {
    super.onSaveInstanceState(savedInstanceState);

    if (pendingTrack != null)
    {
      savedInstanceState.putParcelable("GettingTrackInfo", pendingTrack);
    }
    savedInstanceState.putString("LastBad7Html", lastBadHtml);
    savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is read from the live dialog view, so a recreated dialog can reopen at the
    // same place.
    if (showingTrackInfo && trackInfoView != null)
    {
      View v = trackInfoView.findViewById(R.id.scrollview);
      if (v != null)
      {
        trackInfoScrollY = v.getScrollY();
        savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
    savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
    savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
    savedInstanceState.putString("TrackInfoYear", trackInfoYear);
    savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

    savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
    savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);

    savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

    savedInstanceState.putString("StatusText", statusText);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onUserLeaveHint()
  {
  }

  @Override
  protected void onResume()
  {
    super.onResume();
  }

  @Override
  protected void onToolbarSwatchReady(int swatchColor, int selectedTextColor)
  {
  	// -1 means no swatch; then the control bar keeps its color and only the tints are refreshed.
  	if (swatchColor != -1)
  	{
  		toolbarColor = swatchColor;
  		
    	LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
    	if (controls != null)
    	{
    		controls.setBackgroundColor(toolbarColor);
    	}
  	}
  	
  	applyToolbarTheme(selectedTextColor);
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    // The flag marks a configuration change in progress; onPause clears it again.
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);

    // The share entry is pinned as an action icon, or removed when sharing is hidden.
    if (shareMenuVisible)
    {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null)
      {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null)
        {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }

    // The refresh entry is kept only when the playlist can be refreshed. If showRefreshAction ran
    // before the menu existed, its spinner is applied now.
    if (needRefreshAction)
    {
      refreshItem = menu.findItem(R.id.refresh);
      if (progressWhenReady) showRefreshAction();
    }
    else
    {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }
    
    return super.onCreateOptionsMenu(inflater, menu, true);
  }
  
  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  @Override
  protected boolean isParentReachable()
  {
    return themeHelper.isReachable(this, "material");
  }

  @Override
  public String[] getParentClassNamesArray()
  {
    return this.getResources().getStringArray(R.array.activity_000_classes);
  }
  
  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Radio";
  }
  
  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Radio194175_activity_title);
  }
  
  private static String getAnalyticsEventName()
  {
    // Always returns "radio_event".
    return "Radio".toLowerCase() + "_event";
  }
  
  private void setTrackTitle(String text)
  {
  	// statusText is stored even when no title view exists, because it is saved in
  	// onSaveInstanceState and checked by the receivers.
  	statusText = text;
  	
  	if (titleView == null) titleView = (TextView) findViewById(R.id.track_title);
  	if (titleView != null) titleView.setText(text);
  }
  
  private void setTimeText(String text)
  {
  	if (timeView == null) timeView = (TextView) findViewById(R.id.time_current);
  	if (timeView != null) timeView.setText(text);
  }
  
  /** Tints the player controls; -1 takes the color from the toolbar theme. */
  private void applyToolbarTheme(int theme)
  {
		// -1 takes the foreground color of the toolbar theme attribute; if the attribute is
		// missing, themeColor keeps its previous value.
		if (theme == -1)
		{
			int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0)
			{
        themeColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, themeId));
			}
		}
  	else
  	{
  	  themeColor = theme;
  	}
  	
  	int accentColor = themeColor;
  	
  	// The accent color falls back to themeColor unless the toolbar theme supplies one.
  	int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0)
		{
      accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), themeColor);
		}

		themeAccentColor = accentColor;

  	// Play, pause and stop icons get an SRC_IN filter, so their shapes keep their outline but take
  	// the single theme color; the title and clock text use the same color.
  	ImageView playImageView = (ImageView) findViewById(R.id.play);
  	if (playImageView != null) playImageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
  	ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
  	if (pauseImageView != null) pauseImageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
  	TextView titleTextView = (TextView) findViewById(R.id.track_title);
  	if (titleTextView != null) titleTextView.setTextColor(themeColor);
  	TextView timeTextView = (TextView) findViewById(R.id.time_current);
  	if (timeTextView != null) timeTextView.setTextColor(themeColor);

  	ImageView stopImageView = (ImageView) findViewById(R.id.stop);
  	if (stopImageView != null) stopImageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
  }

  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }

  ///// PLAYBACK /////

  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private AudioCacheService audioCacheService;
  private boolean cacheBound;
  private CacheStatusTask cacheTask;
  
  private View trackInfoView;
  int defaultColor = -1;
  /**
   * -1 in both fields means no ringtone request is waiting for a dialog, permission or settings
   * answer.
   */
  private int permissionRequestCode = -1;
  private int permissionItemId = -1;
  /**
   * Only sharing is allowed by default, so the ringtone, notification and alarm entries appear in
   * the context menu only if these flags are turned on.
   */
  private boolean ringtoneAllowed = false;
  private boolean notificationAllowed = false;
  private boolean alarmAllowed = false;
  private boolean shareAllowed = true;
  private boolean shareMenuVisible = true;
  private String statusText;
  private Toast toast = null;

  private int themeColor = -536870913;
  private int themeAccentColor = -536870913;

  /**
   * serviceBound becomes true in onServiceConnected; serviceBindPending covers the time from
   * bindService until then.
   */
  private boolean serviceBound = false;
  private boolean serviceBindPending = false;

  private boolean timeVisible = false;
  
  /**
   * Each run flips the clock between visible and invisible, so repeated runs make it blink.
   * Stopping can leave the clock hidden, which is why the receiver makes it visible again after
   * each stop.
   */
  private BlinkTimer blinker = new BlinkTimer(new Runnable() {
      @Override
      public void run() {
    	  if (timeView != null)
    	  {
        	if (timeVisible)
        	{
        		timeView.setVisibility(View.VISIBLE);
        	}
        	else
        	{
        		timeView.setVisibility(View.INVISIBLE);
        	}
          timeVisible = !timeVisible;
    	  }
      }
  });
  
  private final Handler handler = new Handler();
  private boolean pendingAutoPlay;
  private boolean retainingInstance;
  
  private int lastRotation = -1;
  
  
  /**
   * Refreshes the seek bar and clock once, then reposts itself every 1000 ms while the service is
   * playing, so the chain ends by itself on pause or stop. A position of -1 shows 0:00.
   */
  private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null)
			{
			  if (seekBar != null)
			  {
			    int currentPosition = audioService.getPosition();
			  	if (currentPosition != -1)
				  {
				  	seekBar.setProgress(currentPosition);
				  	setTimeText(TimeFormat.format(currentPosition));
				  }
			  	else
			  	{
				  	seekBar.setProgress(currentPosition);
				  	setTimeText("0:00");
			  	}
					if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
			  }
			  else
			  {
			    int currentPosition = audioService.getPosition();
			  	if (currentPosition != -1)
				  {
				  	setTimeText(TimeFormat.format(currentPosition));
				  }
			  	else
			  	{
				  	setTimeText("0:00");
			  	}
					// Without a seek bar the repost goes through the clock view, which is assumed
					// to exist at this point.
					if (audioService.isPlaying()) timeView.postDelayed(progressUpdater, 1000);
			  }
	  	}
		}
	};
	
  public class PlaylistManagerReceiver extends android.content.BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      boolean playerStopped;
      String action = intent.getAction();
      if ("com.mivorio.dev628627.app696305.Radio194175.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // Worked out before the playlist field is replaced: true when the service has no playlist
        // or holds the one this screen showed until now, so only then is the service moved to the
        // new list.
        playerStopped = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

        // A loaded playlist always starts with repeat off but keeps the current shuffle order.
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.PlaylistOrder order = getPlaylistOrder();
        
        Playlist loadedPlaylist = Radio194175_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null)
        {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.order = order;
          syncServicePlaylist(playlist);

          refreshTrackList();

          // The loaded playlist is saved again right away, once its repeat and order fields have
          // been applied.
          savePlaylist();

          if (playerStopped)
          {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
          
          updatePlaybackUi();
          
      		// A paused player's clock blinks, as in the Paused case of
      		// AudioServiceReceiver.
      		if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
      		{
      			if (blinker != null) blinker.start();
      		}
        }
      }
      else if ("com.mivorio.dev628627.app696305.Radio194175.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        // No usable saved file, so the playlist is rebuilt from the resource arrays.
        expandPlaylist();
      }
      else if ("com.mivorio.dev628627.app696305.Radio194175.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        // Same steps as after loading, except no save here, since expandPlaylist already asked the
        // manager to save after expanding.
        playerStopped = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.PlaylistOrder order = getPlaylistOrder();

        Playlist expandedPlaylist = Radio194175_PlaylistManager.getCurrentPlaylist();
        if (expandedPlaylist != null)
        {
          playlist = expandedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.order = order;
          syncServicePlaylist(playlist);

          refreshTrackList();

          if (playerStopped)
          {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }
        hideRefreshAction();
      }
      else if ("com.mivorio.dev628627.app696305.Radio194175.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
      {
      }
      else if ("com.mivorio.dev628627.app696305.Radio194175.PlaylistManager.broadcast.ERROR".equals(action))
      {
        // An unknown status name makes valueOf throw. Only ERROR_EXPANDING hides the spinner.
        String stateName = intent.getStringExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.STATUS");
        if (stateName != null)
        {
          PlaylistStatus state = PlaylistStatus.valueOf(stateName);
          switch (state)
          {
          case ERROR_EXPANDING:
            hideRefreshAction();
            break;
          default:
            break;
          }
        }
      }
    }
  }

  /** Hands the given playlist to the audio service, keeping the service's current track where possible. */
  private void syncServicePlaylist(Playlist newPlaylist)
  {
    if (audioService != null && newPlaylist != null)
    {
      Playlist rxPlaylist = audioService.getPlaylist();
      if (rxPlaylist != null)
      {
        Playlist.prepare();
        // Callers set the playlist field to newPlaylist before calling, so this test is true when
        // the service holds a different object. A service playlist that is not the same list at
        // all makes the method return without handing anything over.
        if (!rxPlaylist.isEqualTo(playlist))
        {
          if (!rxPlaylist.isSameAs(newPlaylist))
          {
            return;
          }
          // The service's own index is kept when it still points at the service's current item.
          // Otherwise the item is looked up in the new list, first as an item and then by URI. For
          // example, index 3 no longer holding current item X, while X sits at 5 in the new list,
          // gives 5; if X is missing the index stays unchanged.
          int ix = rxPlaylist.getCurrentIndex();
          if (ix == -1 || !AudioItem.areSame(rxPlaylist.getItem(ix), audioService.getCurrentItem()))
          {
            AudioItem audioItem = audioService.getCurrentItem();
            if (audioItem != null)
            {
              ix = newPlaylist.indexOf(audioItem);
              if (ix == -1)
              {
                ix = newPlaylist.indexOf(audioItem.uri);
              }
            }
            else
            {
              ix = -1;
            }
          }
          if (newPlaylist.isValidIndex(ix))
          {
            newPlaylist.setCurrentIndex(ix);
          }
        }
        // The new list takes on the service's playback state before it is handed over.
        newPlaylist.playbackState = audioService.getPlaybackState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 3;
    }
  }

  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  private MenuItem refreshItem;
  protected RecyclerView trackList;
  private TextView timeView;
  private SeekBar seekBar;
  private TextView titleView;
  protected LinearLayoutManager layoutManager;
  private boolean needRefreshAction;
  private boolean progressWhenReady;

	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	boolean showingTrackInfo;
	int trackInfoScrollY;
  AudioItem pendingTrack;
  TrackInfoTask metadataTask;
  volatile String lastBadHtml;
  private boolean playlistExpandable;
	private Playlist playlist;
	
	private PlayerType playerMode = PlayerType.STREAM;
  
	private PendingTask progressTask;
	
	/** Asks the playlist manager service to load the saved playlist. */
	private void loadPlaylist(long maxAbsence)
	{
		// The result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; a
		// maxAbsence of 86,400,000 ms is one day.
		Intent intent = new Intent("com.mivorio.dev628627.app696305.Radio194175.PlaylistManager.action.LOAD", null, this, Radio194175_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAbsence);
		startService(intent);
	}

	private void savePlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev628627.app696305.Radio194175.PlaylistManager.action.SAVE", null, this, Radio194175_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		// The playlist is handed over through the manager's static slot before the service starts,
		// so the service reads it from there.
		Radio194175_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void expandPlaylist()
	{
  	Intent intent = new Intent("com.mivorio.dev628627.app696305.Radio194175.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio194175_PlaylistManager.class);
    // The shell playlist carries only path, order, repeat mode and class name; the manager fills
    // in the tracks from the resource ids and saves the result after expanding.
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.path = "Radio194175/radio_playlist_696305_628627_194175";
    expander.source = Playlist.PlaylistSource.AUTOMATIC;
    expander.order = getPlaylistOrder();
    expander.repeatMode = Playlist.RepeatMode.OFF;
    expander.className = this.getClass().getName();
    Radio194175_PlaylistManager.setCurrentPlaylist(expander.build());
    intent.putExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.FILES_RES_ID", R.array.Radio194175_track_files);
		intent.putExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio194175_track_titles);
		intent.putExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio194175_track_descriptions);
    intent.putExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio194175_track_types);
    intent.putExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    intent.putExtra("com.mivorio.dev628627.app696305.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
  			            
    // The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
    showRefreshAction();
	}

	void refreshTrackList()
	{
		if (trackList != null)
		{
		  	// The adapter is created once and later only has its playlist swapped, so the view
		  	// keeps its adapter.
		  	if (trackList.getAdapter() == null)
		  	{
		  	  trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio194175));
		  	}
		  	else
		  	{
		  	  PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
		  	  if (adapter != null) adapter.setPlaylist(playlist);
		  	}
		  	
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				// Scrolls back to the first fully visible row stored by savePosition, or to 0 if
				// nothing was stored.
				int listIndex = prefs.getInt("listIndex", 0);
				if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
			}
			
			if (pendingAutoPlay)
			{
				if (playlist != null && audioService != null)
				{
				  boolean isSameList = playlist.isSameAs(audioService.getPlaylist());
					// Autoplay starts track 0 only when the service is stopped, or paused on
					// another playlist. The flag is cleared only once playlist and service both
					// exist, so a later call can still start playback.
					if (audioService.isStopped() || (audioService.isPaused() && !isSameList))
					{
						playTrack(0);
					}
					pendingAutoPlay = false;
				}
			}
		}
	}
  
  private Playlist.PlaylistOrder getPlaylistOrder()
  {
  	Playlist.PlaylistOrder order = null;
  	if (order == null)
  	{
  		// Use the current order.
  		if (playlist != null)
  		{
  			order = playlist.order;
  		}
  		else if (audioService != null)
  		{
  			order = audioService.getPlaylistOrder();
  		}
  		else
  		{
  			order = Playlist.PlaylistOrder.SEQUENTIAL;
  		}
  	}
  	return order;
  }

  private void setPlaylistOrder(Playlist.PlaylistOrder order, String message)
  {
    Playlist rxPlaylist = null;
    
    // The order goes to both the screen's playlist and the service's playlist, which may be
    // different objects.
    if (playlist != null) playlist.order = order;
    if (audioService != null)
    {
    	rxPlaylist = audioService.getPlaylist();
    }
    if (rxPlaylist != null) rxPlaylist.order = order;
    
    SharedPreferences prefs = getSharedPreferences("com.mivorio.dev628627.app696305.AudioActivity", MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        // Saved by enum name under PLAYLIST_MODE; commit writes synchronously before the toast.
        editor.putString("PLAYLIST_MODE", order.name());
        editor.commit();
      }
    }
    
    if (message != null && message.length() > 0) showToast(message);
  }

  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
  {
  	if (audioService != null)
  	{
  		// The service and the local playlist are both updated, and the mode is stored by enum name
  		// under REPEAT_MODE.
  		audioService.setRepeatMode(repeatMode);
  	}
    if (playlist != null)
    {
      playlist.repeatMode = repeatMode;
    }
    
    SharedPreferences prefs = getSharedPreferences("com.mivorio.dev628627.app696305.AudioActivity", MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    
    if (message != null && message.length() > 0) showToast(message);
  }  
  
  private boolean isPlayingThisPlaylist()
  {
  	// Compares playlists with isSameAs, so a separate object holding the same list counts as this
  	// playlist.
  	return audioService != null && playlist != null &&
  			   playlist.isSameAs(audioService.getPlaylist());
  }
  
  private ServiceConnection playbackConnection = new ServiceConnection()
  {
    @Override
    public void onServiceConnected(ComponentName className, IBinder binder)
    {
      ServiceBinder serviceBinder = (ServiceBinder) binder;
      // The service comes from a reference inside the binder; a null result is allowed for by the
      // null checks that follow.
      audioService = (AudioService) serviceBinder.serviceReference.get();
      serviceBound = true;
      updatePlaybackUi();
      if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
      {
    	  if (blinker != null) blinker.start();
      }
      
      if (playlist != null && audioService != null)
      {
        Playlist rxPlaylist = audioService.getPlaylist();
        // If the service has no tracks it takes this screen's playlist. If it already holds the
        // same list, the screen adopts the service's object, so both share one current index and
        // state.
        if (rxPlaylist == null || rxPlaylist.size() == 0)
        {
          audioService.setPlaylist(playlist);
      	  audioService.playerType = 3;
          audioService.setAutoPlay(false);
        }
        else if (playlist.isSameAs(rxPlaylist))
        {
          playlist = rxPlaylist;
          
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
          
          PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
          if (adapter != null)
          {
        	  adapter.setPlaylist(rxPlaylist);
          }
        }
        
        // A pending autoplay waits until the service is connected and then starts track 0 once.
        if (pendingAutoPlay)
        {
          playTrack(0);
          pendingAutoPlay = false;
        }
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName className)
    {
      serviceBound = false;
    }
	};
	
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public void onServiceConnected(ComponentName className, IBinder binder)
    {
      ServiceBinder serviceBinder = (ServiceBinder) binder;
      audioCacheService = (AudioCacheService) serviceBinder.serviceReference.get();
      cacheBound = true;
      
      // Each screen points the cache service at its own cache file.
      audioCacheService.switchCache("Radio194175_cache.dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName className)
    {
      cacheBound = false;

      progressTask = null;
    }
	};
	
	private void savePosition()
	{
    if (layoutManager != null)
    {
      // -1, meaning no row is fully visible, is stored as 0.
      int currentViewPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (currentViewPosition == -1) currentViewPosition = 0;

      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    	SharedPreferences.Editor editor;
    	if (prefs != null)
      {
        editor = prefs.edit();
        if (editor != null)
        {
    			editor.putInt("listIndex", currentViewPosition);
    			if (playlist != null)
    			{
    				// The playback state name and current index are stored next to the scroll
    				// position, only when there is a playlist.
    				editor.putString("playerState", playlist.playbackState.name());
    				editor.putInt("currentTrack", playlist.getCurrentIndex());
    			}
    			
    			editor.commit();
        }
      }
    }
	}
	
  private void showToast(String message)
  {
  	if (message != null && message.length() > 0)
  	{
  		// One Toast is reused, so a quick run of messages replaces the text instead of queuing
  		// several toasts.
  		if (toast == null)
      {
  			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
  		if (toast != null)
      {
      	toast.setText(message);
        toast.show();
      }
  	}
  }

  private void setRingtone(final int position, int requestType)
  {
    // Checks run in this order: external storage mounted, a playlist, a valid index, a non-live
    // track, and a phone radio for ringtones. Each failure shows its own toast. The work itself
    // goes to SetRingtoneService with the item, the playlist folder and the type.
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
    {
      if (playlist != null)
      {
        AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) :
          null;
        if (audioItem != null)
        {
          if (audioItem.type.isLive())
          {
            String text = getString(R.string.unable_to_set_live_stream,
                                     getRingtoneTypeName(requestType));
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
          }
          else if ((!hasTelephony()) && (requestType == RingtoneManager.TYPE_RINGTONE))
          {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          }
          else
          {
          	Intent intent = new Intent(this, SetRingtoneService.class);
          	intent.putExtra("com.mivorio.dev628627.app696305.SetRingtoneService.AUDIO_ITEM", audioItem);
          	intent.putExtra("com.mivorio.dev628627.app696305.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
          	intent.putExtra("com.mivorio.dev628627.app696305.SetRingtoneService.RINGTONE_TYPE", requestType);
          	startService(intent);
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_could_not_get_selected_item,
                         Toast.LENGTH_LONG).show();
        }
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else
    {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                                     getRingtoneTypeName(requestType)), Toast.LENGTH_LONG).show();
    }
  }

	private boolean hasTelephony()
  {
  	TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
  	// A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as none.
  	return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }
  
  private boolean canWriteSettings()
  {
		// Below Android M no runtime check exists, so write access is reported as granted.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}		
		return true;
  }
  
  private void showRefreshAction()
  {
	  // Before the menu exists, the request is only remembered in progressWhenReady, and
	  // onCreateOptionsMenu shows the spinner later.
	  if (refreshItem != null)
	  {
	    MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
		  progressWhenReady = false;
	  }
	  else
	  {
		  progressWhenReady = true;
	  }
  }
  
  void hideRefreshAction()
  {
  	if (refreshItem != null) MenuItemCompat.setActionView(refreshItem, (View) null);
  	progressWhenReady = false;
  }
  
  private void updateControls(boolean playing)
  {
  	// The pause button shows only when playing and the service holds this playlist; in every other
  	// case the play button shows.
  	boolean isPlaying = playing && isPlayingThisPlaylist();
  	
  	if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
  	if (playButton != null)
  	{
  	  if (isPlaying)
  	  {
  		playButton.setVisibility(View.GONE);
  	  }
  	  else
  	  {
  		playButton.setVisibility(View.VISIBLE);
  	  }
  	}
  	if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
  	if (pauseButton != null)
  	{
  	  if (isPlaying)
  	  {
  		pauseButton.setVisibility(View.VISIBLE);
  	  }
  	  else
  	  {
  		pauseButton.setVisibility(View.GONE);
  	  }
  	}
  }
  
  void updatePlaybackUi()
  {
  	// Does nothing unless the service is playing from this playlist, so another screen's track
  	// never shows here.
  	if (audioService != null && isPlayingThisPlaylist())
  	{
  		if (audioService.hasCurrentTrack())
  		{
  			// The title is written only when the view has not been cached yet, which is why
  			// playTrack and onStop clear titleView.
  			if (titleView == null)
  				setTrackTitle(audioService.getNowPlayingText());
  			
  			int currentPosition = audioService.getPosition();
        if (currentPosition != -1)
        {
        	setTimeText(TimeFormat.format(currentPosition));
        }
      	else
      	{
        	setTimeText("0:00");
      	}
  			
      	// Starts the once-per-second progressUpdater chain after one second, and only while
      	// playing.
      	if (audioService.isPlaying() && timeView != null)
  			{
      		timeView.postDelayed(progressUpdater, 1000);
  			}
  		}
  		else
  		{
    	  setTimeText("0:00");
  		}
  		
  		updateControls(audioService.isPlaying());
  	}
  }

  ///// META DATA /////
  
  private boolean isNewBadPage(String uri)
  {
    // True for any URI other than the last one recorded as bad; a null URI is never new.
    return uri != null && !uri.equals(lastBadHtml);
  }

  void showTrackInfo(final AudioItem item, final ShoutcastInfo result)
  {
    metadataTask = null;
    pendingTrack = null;

    // The dialog work is posted to the handler, created with the activity on the main thread, so
    // it runs there after the current callback returns.
    if (handler != null)
    {
      handler.post(new Runnable()
      {
        @Override
        public void run()
        {
          removeDialog(DIALOG_GET_TRACK_INFO);
          
          if (result != null && result != ShoutcastInfo.empty())
          {
            String eol = System.getProperty("line.separator");

        	  // With a known song name the title becomes the item title, two line breaks, then the
        	  // song, followed by status, listener counts and bitrate lines. An empty result keeps
        	  // only the item title and no status section.
        	  if (result.getSongTitle().length() > 0)
        		  trackInfoTitle = item.title + eol + eol + result.getSongTitle();
        	  else
        		  trackInfoTitle = item.title;

        	  trackInfoShoutcast =
                  getString(result.online != 0 ?
              	  R.string.metadata_status_online : R.string.metadata_status_offline) + eol +
                  getString(R.string.metadata_current_listeners, result.currentListeners,
                            result.uniqueListeners) + eol +
                  getString(R.string.metadata_peak_listeners, result.peakListeners) + eol +
                  getString(R.string.metadata_max_listeners, result.maxListeners) + eol +
                  getString(R.string.metadata_bitrate, result.bitrate);
          }
          else
          {
        	  trackInfoTitle = item.title;
        	  trackInfoShoutcast = "";
          }
          
          // Artist, album and year are always blanked here, so onPrepareDialog hides their
          // sections; the description comes from the item and scrolling starts at the top.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          
          showDialog(DIALOG_TRACK_INFO);
          
	        // The analytics label records whether the URI differed from the last bad one.
	        if (isNewBadPage(item.uri))
	        {
	        	Analytics.logScreenView("Radio", "Show Track Info", "Valid 7.html");
	        }
	        else
	        {
	        	Analytics.logScreenView("Radio", "Show Track Info", "Invalid 7.html");
	        }
        }
      });
    }
  }

  ///// DIALOGS /////

  private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GET_TRACK_INFO = 3;

	private static final String PLAYLIST_FILENAME = "Radio194175_playlist.json";
	/**
	 * 86,400,000 ms is 24 hours, the largest age of a saved playlist that onCreate and onRestart
	 * accept.
	 */
	private static final long PLAYLIST_VALID_MILLISECS = 86400000L;
	
  private void showConfirmDialog(String message,
                                 DialogInterface.OnClickListener clickListener,
                                 DialogInterface.OnCancelListener cancelListener)
  {
  	// One click listener serves both buttons, and it tells them apart by the which argument.
  	new AlertDialog.Builder(this)
    .setMessage(message)
    .setPositiveButton(android.R.string.ok, clickListener)
    .setNegativeButton(android.R.string.cancel, clickListener)
    .setOnCancelListener(cancelListener)
    .create()
    .show();
  }
  
  @Override
  @SuppressWarnings("deprecation")
	protected Dialog onCreateDialog(int id)
	{
    Dialog dialog;
   	switch (id) {
			case DIALOG_GET_TRACK_INFO:
			{
				// Indeterminate wait dialog. Cancelling it also cancels the running lookup and
				// clears pendingTrack, so a late result finds nothing pending.
				ProgressDialog pd = new ProgressDialog(this);
				dialog = pd;
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				pd.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (metadataTask != null)
						{
							metadataTask.cancel(true);
							metadataTask = null;
							pendingTrack = null;

    					removeDialog(DIALOG_GET_TRACK_INFO);
						}
					}
				});
	    	break;
			}
      case DIALOG_TRACK_INFO:
      {
      	// The inflated view is kept in a field so onPrepareDialog can fill it and
      	// onSaveInstanceState can read its scroll position.
      	trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        dialog = new AlertDialog.Builder(this)
         .setCancelable(true)
         .setView(trackInfoView)
           .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
              {
                 @Override
                 public void onClick(DialogInterface dialog, int which)
                 {
                   // OK and cancel both clear showingTrackInfo, so the dialog is not reopened
                   // after recreation.
                   showingTrackInfo = false;
                 }
              }
           )
      		 .setOnCancelListener(new DialogInterface.OnCancelListener()
            {
							@Override
							public void onCancel(DialogInterface dialog)
							{
		  					showingTrackInfo = false;
							}
		    		}
         )
         .create();
        break;
      }
      default:
        dialog = super.onCreateDialog(id);
        break;
    }
    
    return dialog;
	}
  
	@Override
	@SuppressWarnings("deprecation")
	protected void onPrepareDialog(int id, Dialog dialog)
	{
  	super.onPrepareDialog(id, dialog);
  	
		if (id == DIALOG_TRACK_INFO)
		{
      // Each section (artist, album, year, stream info, description) has a heading, a rule line
      // and a text view. All three are shown when the value is non-empty and removed with GONE
      // otherwise.
      if (showingTrackInfo && trackInfoView != null)
      {
      	TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (textView != null)
        {
      		if (trackInfoTitle != null && trackInfoTitle.length() > 0) textView.setText(trackInfoTitle);
      		else textView.setText(getString(R.string.track_has_no_title));
        }

    		View heading = trackInfoView.findViewById(R.id.artist_heading);
    		View line = trackInfoView.findViewById(R.id.artist_line);
    		textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
    		if (trackInfoArtist != null && trackInfoArtist.length() > 0)
  			{
    			if (heading != null) heading.setVisibility(View.VISIBLE);
    			if (line != null) line.setVisibility(View.VISIBLE);
      		if (textView != null)
      		{
        		textView.setText(trackInfoArtist);
        		textView.setVisibility(View.VISIBLE);
      		}
  			}
    		else
  			{
    			if (heading != null) heading.setVisibility(View.GONE);
    			if (line != null) line.setVisibility(View.GONE);
      		if (textView != null) textView.setVisibility(View.GONE);
  			}

			  heading = trackInfoView.findViewById(R.id.album_heading);
			  line = trackInfoView.findViewById(R.id.album_line);
    		textView = (TextView) trackInfoView.findViewById(R.id.album_text);
    		if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
  			{
    			if (heading != null) heading.setVisibility(View.VISIBLE);
    			if (line != null) line.setVisibility(View.VISIBLE);
      		if (textView != null)
      		{
        		textView.setText(trackInfoAlbum);
        		textView.setVisibility(View.VISIBLE);
      		}
  			}
    		else
  			{
    			if (heading != null) heading.setVisibility(View.GONE);
    			if (line != null) line.setVisibility(View.GONE);
      		if (textView != null) textView.setVisibility(View.GONE);
  			}

			  heading = trackInfoView.findViewById(R.id.year_heading);
			  line = trackInfoView.findViewById(R.id.year_line);
    		textView = (TextView) trackInfoView.findViewById(R.id.year_text);
    		if (trackInfoYear != null && trackInfoYear.length() > 0)
  			{
    			if (heading != null) heading.setVisibility(View.VISIBLE);
    			if (line != null) line.setVisibility(View.VISIBLE);
      		if (textView != null)
      		{
        		textView.setText(trackInfoYear);
        		textView.setVisibility(View.VISIBLE);
      		}
  			}
    		else
  			{
    			if (heading != null) heading.setVisibility(View.GONE);
    			if (line != null) line.setVisibility(View.GONE);
      		if (textView != null) textView.setVisibility(View.GONE);
  			}

			  heading = trackInfoView.findViewById(R.id.shoutcast_heading);
			  line = trackInfoView.findViewById(R.id.shoutcast_line);
    		textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
    		if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
  			{
    			if (heading != null) heading.setVisibility(View.VISIBLE);
    			if (line != null) line.setVisibility(View.VISIBLE);
      		if (textView != null)
      		{
        		textView.setText(trackInfoShoutcast);
        		textView.setVisibility(View.VISIBLE);
      		}
  			}
    		else
  			{
    			if (heading != null) heading.setVisibility(View.GONE);
    			if (line != null) line.setVisibility(View.GONE);
      		if (textView != null) textView.setVisibility(View.GONE);
  			}

			  heading = trackInfoView.findViewById(R.id.description_heading);
			  line = trackInfoView.findViewById(R.id.description_line);
    		textView = (TextView) trackInfoView.findViewById(R.id.description_text);
    		if (trackInfoDescription != null && trackInfoDescription.length() > 0)
  			{
    			if (heading != null) heading.setVisibility(View.VISIBLE);
    			if (line != null) line.setVisibility(View.VISIBLE);
      		if (textView != null)
      		{
        		textView.setText(trackInfoDescription);
    			  textView.setVisibility(View.VISIBLE);

            final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (sv != null)
            {
              // The saved scroll offset is applied after layout through post, since scrolling
              // before the text is measured would be lost.
              sv.post(new Runnable()
              {
                @Override
                public void run()
                {
                  sv.scrollTo(0, trackInfoScrollY);
                }
              });
            }
      		}
  			}
    		else
  			{
    			if (heading != null) heading.setVisibility(View.GONE);
    			if (line != null) line.setVisibility(View.GONE);
      		if (textView != null) textView.setVisibility(View.GONE);
  			}
      }
		}
		else if (id == DIALOG_GET_TRACK_INFO)
		{
  		  final AudioItem item = pendingTrack;
  		  if (item != null)
  		  {
    			// Live items are looked up remotely unless their URI is the one last recorded as
    			// bad; a bad URI skips the network and shows the item's own fields at once.
    			if (item.type.isLive())
    			{
    				if (isNewBadPage(item.uri))
    				{
    					pendingTrack = item;
		
    					TrackInfoCallback callback = new TrackInfoCallback()
    					{
    						@Override
    						public void onCompletion(AudioItem readItem, ShoutcastInfo result)
    						{
    							showTrackInfo(item, result);
    						}

    						@Override
    						public void onError(int error)
    						{
    							metadataTask = null;
    							pendingTrack = null;
    							// A remote failure first goes to the error callback for the URI,
    							// then tells the user that no track info is available.
    							new Radio194175ShowTrackInfoCallback(Radio194175.this, item).onError(item.uri, error);
    							new Radio194175TrackInfoUnavailableRunnable(Radio194175.this).run();
    						}
    					};
    					
     					RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(callback);
     					metadataTask = remoteTask;
    					remoteTask.execute(new String[] { item.uri });
     				}
    				else
             showTrackInfo(item, ShoutcastInfo.empty());
    			}
    			else
    			{
    				pendingTrack = item;

    				TrackInfoCallback callback = new TrackInfoCallback()
    				{
    					@Override
    					public void onCompletion(AudioItem readItem, ShoutcastInfo result)
    					{
    						showTrackInfo(item, result);
    					}

    					@Override
    					public void onError(int error)
    					{
    						metadataTask = null;
    						pendingTrack = null;
    						new Radio194175TrackInfoUnavailableRunnable(Radio194175.this).run();
    					}
    				};
    				
    				// Bundled assets are read with an asset task, with the playlist folder put in
    				// front of the path when set; other items are read from their stream.
    				if (item.isAsset())
            {   
          		AssetInfoTask assetTask = new AssetInfoTask(new Radio194175ShowTrackInfoListener(this, item));
          		metadataTask = assetTask;
        	  	try
      	      {
      	  		  String uri = item.uri;
        		    String folder = playlist != null ? playlist.folder : null;
            	  if (folder != null && !"".equals(folder)) uri = folder + "/" + uri;
              	AssetFileDescriptor afd = getAssets().openFd(uri);
                assetTask.execute(new AssetFileDescriptor[] { afd });
      	      }
      	  	  catch (IOException ioe)
      	      {
      	        // If the asset cannot be opened, the wait dialog is removed after this call
      	        // returns and the track's title and description are shown.
      	        ioe.printStackTrace();
      	  	  	metadataTask = null;
      	        pendingTrack = null;
      	        
        	        if (handler != null)
        	        {
        	          handler.post(new Radio194175ShowTrackInfoFallback(this, item));
        	        }
      	      }
            }
    				else
    				{
 	         	  StreamTrackInfoTask streamTask = new StreamTrackInfoTask(callback);
 	         	  metadataTask = streamTask;
    				  streamTask.execute(new String[] { item.uri });
    				}
    			}
  		  }
  		  else
  		  {
        // With no pending track, the dialog is removed and the failure told from a posted
        // runnable, so the removal runs after the current showDialog has finished.
        if (handler != null)
        {
          handler.post(new Radio194175TrackInfoUnavailableRunnable(this));
        }
      	Analytics.logScreenView("Radio", "Show Track Info", "Error (AudioItem null)");
  		  }
		}
	}

}
