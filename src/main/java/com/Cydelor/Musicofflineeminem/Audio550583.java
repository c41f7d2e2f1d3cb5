package com.Cydelor.Musicofflineeminem;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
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
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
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
import java.util.ArrayList;

/**
 * The audio player activity.
 */
public class Audio550583 extends AndromoActivity implements View.OnClickListener,
    PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.ContextMenuProvider {

	  /**
	   * Background pass that matches cache entries against storage; a new one is started on every
	   * cache-service connection, and onStop cancels and drops it.
	   */
	  private CacheSyncTask cacheSyncTask;
	  /**
	   * These three receivers are registered with the local broadcast manager in onStart only
	   * while null and are unregistered and nulled in onStop, so each is registered at most once
	   * per start.
	   */
	  private SetRingtoneReceiver ringtoneReceiver;
	  private AudioServiceReceiver audioServiceReceiver;
	  private PlaylistManagerReceiver playlistManagerReceiver;

	  /**
	   * Root of the track-info dialog's layout, inflated in onCreateDialog; onPrepareDialog fills
	   * it and onSaveInstanceState reads the description's scroll position from it.
	   */
	  private View trackInfoView;
	  /**
	   * Vertical scroll offset of the dialog's description; it is saved with the instance state,
	   * reapplied by a posted scrollTo in onPrepareDialog, and reset to 0 whenever fresh info is
	   * shown.
	   */
	  int trackInfoScrollY;
	  /**
	   * The dialog's text fields are filled by showTrackInfo or the tag listener; an empty or null
	   * one hides its section in onPrepareDialog, and all are saved and restored so a recreated
	   * activity can redraw the open dialog.
	   */
	  String trackInfoTitle;
	  String trackInfoAlbum;
	  String trackInfoArtist;
	  String trackInfoYear;
	  String trackInfoShoutcast;
	  String trackInfoDescription;
	  /**
	   * Track whose info lookup is under way; it is non-null from the context-menu pick until a
	   * result or a cancel clears it, and a non-null value in the saved state makes onCreate treat
	   * the launch as a restart.
	   */
	  AudioItem pendingTrackInfoItem;
	  /**
	   * Holds the running lookup, whichever of the stream-info, asset-tag or remote-tag tasks it
	   * is, so the progress dialog's cancel and onDestroy can cancel it; the result paths set it
	   * back to null.
	   */
	  TrackInfoTask trackInfoTask;
	  /**
	   * Uri of the last stream whose info lookup returned nothing, written from the lookup's
	   * callback; isNewHtml compares against it so onPrepareDialog does not query the same stream
	   * again, and it survives recreation through the instance state. volatile makes that write
	   * visible to every thread that reads the field.
	   */
	  volatile String lastBadHtml;
	  /**
	   * True while the track-info dialog is meant to be open; the OK button and cancel clear it,
	   * onPrepareDialog fills the dialog only while it is set, and onCreate passes a max age of 0
	   * to the playlist load when it was saved as true.
	   */
	  boolean showingTrackInfo;

	  /**
	   * The activity's playlist; onServiceConnected may replace it with the service's own instance
	   * when both describe the same list, after which a change made through either reference is
	   * seen by both.
	   */
	  private Playlist playlist;
	  /**
	   * Set from the binder in onServiceConnected and nulled in onDestroy; nearly every control
	   * path checks it for null first, since clicks and broadcasts can arrive before the service
	   * connects.
	   */
	  private AudioService audioService;

	  /**
	   * Static, so the ad decision made by shouldShowAds is computed once per process and reused
	   * by every instance of this activity.
	   */
	  private static AndromoActivity.AdState adConfig = new AndromoActivity.AdState();

  /**
   * Last text given to setTrackTitle, kept even when the view is missing; it is compared with the
   * no_track string to decide whether a title is already showing, and it is saved across
   * recreation.
   */
  private String statusText;
  private TextView trackTitleView;
  private TextView timeCurrentView;
  private TextView timeTotalView;
  private SeekBar seekBar;
  private ImageButton playButton;
  private ImageButton pauseButton;


  /**
   * Filled once in onCreate by matching this class's name against the resource array; it stays -1
   * when no entry matches and is passed to ActivityTitles for the fallback share text.
   */
  int activityIndex = -1; // index of this activity's name in the array of all activity names
  /**
   * A sound-setting request parked while permission dialogs or the system settings screen are up:
   * the type, one of the three request codes below, and the track position, both -1 when nothing
   * is pending; every outcome resets them.
   */
  private int pendingPermissionType = -1;
  private int pendingTrackIndex = -1;

  /**
   * Tint colours for the controls; applyThemeColors overwrites both from the toolbar theme or the
   * given text colour, and updateShuffleIcon and updateRepeatIcon choose between them per mode.
   */
  private int backgroundColor;
  private int activeColor = 0xdfffffff;
  private int inactiveColor = 0xdfffffff;

  /**
   * Ids of the managed dialogs opened with showDialog and built in onCreateDialog; once a lookup
   * finishes, the info dialog replaces the progress dialog.
   */
  static final int DIALOG_TRACK_INFO = 2;
  static final int DIALOG_GETTING_TRACK_INFO = 3;

  /**
   * Request code for the system write-settings screen; onActivityResult matches it to resume the
   * parked sound request.
   */
  private static final int REQUEST_WRITE_SETTINGS = 50;

  /**
   * Each value is both the sound type passed around this activity and the runtime-permission
   * request code, so onRequestPermissionsResult can map the result straight back to
   * RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
   */
  private static final int REQUEST_EXTERNAL_STORAGE_FOR_RINGTONE = 1;
  private static final int REQUEST_EXTERNAL_STORAGE_FOR_NOTIFICATION = 2;
  private static final int REQUEST_EXTERNAL_STORAGE_FOR_ALARM = 3;

  /**
   * Keys in the getPrefs file; the stored values are enum constant names written with name() and
   * read back with valueOf.
   */
  private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
  private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";

  private static final long PLAYLIST_MAX_AGE_DEFAULT = 86400000L; // one day, in millisecs

  /**
   * Replaced from PodcastPreferences on every onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;

  /**
   * A single Toast is kept and its text replaced, so quick successive messages update one toast
   * rather than creating one per message.
   */
  private Toast toast = null;

  /**
   * Created along with the activity on its thread and used to post dialog changes from the lookup
   * tasks' callbacks back onto that thread.
   */
  private final Handler handler = new Handler();
  /**
   * serviceBinding is set when bindService is requested and serviceBound when the connection
   * arrives; onStart binds only when both are false, and onStop unbinds when either is set, so a
   * bind still in flight is undone too.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;

  /**
   * All four are true, so every sound and share entry is offered; the ringtone entry also needs a
   * device with telephony.
   */
  private boolean ringtoneMenuEnabled = true;
  private boolean notificationMenuEnabled = true;
  private boolean alarmMenuEnabled = true;
  private boolean shareMenuEnabled = true;

  /**
   * Whether the playlist is managed by the playlist-manager service; it picks the load path in
   * onCreate, the reload in onRestart and the save in onStop, and it is kept across recreation.
   */
  private boolean playlistExpandable;
  /**
   * When set, track 0 is played once both the service and the playlist are ready; it is cleared
   * once that happens.
   */
  private boolean autoPlayPending;
  /**
   * Set true when the instance is retained across a configuration change and false again in
   * onPause.
   */
  private boolean retainedInstance;

  /**
   * refreshInProgress means the refresh spinner is wanted but the menu item did not exist yet;
   * needRefresh means the refresh item stays in the options menu. Both survive recreation.
   */
  private boolean refreshInProgress;
  private boolean needRefresh;

  /**
   * Which visibility the next blink tick applies; it flips on every tick.
   */
  private boolean progressBlinkOn = false;

  /**
   * Cache service from the second binding; cacheServiceBound is true from a successful bindService
   * until onStop or a disconnect.
   */
  private AudioCacheService cacheService;
  private boolean cacheServiceBound;
  /**
   * Dropped when the cache service disconnects.
   */
  private AudioCacheController cacheRequest;

  /**
   * The track list and its layout manager; the manager's first fully visible position is saved as
   * listIndex, and refreshAdapter scrolls back to it.
   */
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Obtained in onCreate, before onStart uses it to register the three receivers.
   */
  private LocalBroadcastManager localBroadcastManager;

  /**
   * Display rotation recorded in onCreate; -1 until then.
   */
  private int lastRotation = -1;
  /**
   * Track position from the launching intent's AutoPlayTrack extra, read only on a fresh launch;
   * it is played once the service and the playlist are both ready and then set back to -1.
   */
  private int autoPlayTrack = -1;

  private boolean shareActionEnabled = true;
  /**
   * The refresh item captured in onCreateOptionsMenu, so a spinner can be attached to it later;
   * null when the menu was built without it.
   */
  private MenuItem refreshMenuItem;

  /**
   * Connection to the AudioService; on connect it syncs the two playlists, restores a paused
   * track's blink and runs any pending auto-play.
   */
  private ServiceConnection serviceConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
      // The binder is cast to LocalBinder and its serviceRef dereferenced; the code after this
      // still checks for a null service.
      audioService = (AudioService) ((LocalBinder) service).serviceRef.get();
      serviceBound = true;
      // Draws position, title and buttons as soon as the service is reachable.
      refreshPlaybackUi();
      // A paused track of this playlist starts blinking its time again; the running flag keeps the
      // tick from being posted twice.
      if (audioService != null && isPlayingPlaylist()
          && audioService.getState() == AudioService.State.Paused) {
        if (blinkTimer != null && !blinkTimer.running) {
          blinkTimer.handler.postDelayed(blinkTimer.runnable, blinkTimer.interval);
          blinkTimer.running = true;
        }
      }
      if (playlist != null && audioService != null) {
        Playlist pl = audioService.getPlaylist();
        if (pl != null && pl.size() != 0) {
          // sync our playlist with the one in the service
          if (playlist.isSameAs(pl)) {
            playlist = pl;
            audioService.savedTrackCount = 0;
            audioService.setCompleted(false);
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(pl);
            }
          }
        }
        else {
          // With no playlist, or an empty one, in the service, the activity's playlist is handed
          // over instead.
          audioService.setPlaylist(playlist);
          audioService.savedTrackCount = 0;
          // remove the completed flag
          audioService.setCompleted(false);
        }

        // Auto-play runs only after the playlists are synced: the launching track wins over
        // autoPlayPending, and both are cleared so the track plays once.
        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayPending = false;
        }
        else if (autoPlayPending) {
          playTrack(0);
          autoPlayPending = false;
        }
      }
      // The indicators are drawn from the stored preferences, not from either playlist.
      updateShuffleIcon(getShuffleMode());
      updateRepeatIcon(getRepeatMode());
    }

    @Override
    public final void onServiceDisconnected(ComponentName arg0) {
      serviceBound = false;
    }
  };

  /**
   * Connection to AudioCacheService; on connect it points the service at this activity's cache
   * file, starts a merge of a leftover per-activity file when one exists, and starts the cache
   * sync.
   */
  private ServiceConnection cacheServiceConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
      cacheService = (AudioCacheService) ((LocalBinder) service).serviceRef.get();
      cacheServiceBound = true;
      AudioCacheService cacheSvc = cacheService;
      // When the service holds a map for another file, that cache is registered and saved before
      // switching, so its entries are kept.
      String cacheResourceName = "audio_cache.dat";
      // tell the cache service to load or create the cache for this activity
      if (cacheSvc.cacheMap != null) {
        // Three cases: no map loaded selects the file with false; a map with an empty or null name
        // selects it with true; a map for another file is registered and saved under its own name
        // before switching with false. A map already for this file is left alone.
        if (!cacheResourceName.equals(cacheSvc.currentFileName)) {
          if (cacheSvc.currentFileName == null || cacheSvc.currentFileName.length() <= 0) {
            cacheSvc.setCurrentFile(cacheResourceName, true);
          }
          else {
            // save the current cache, then change to the one for this activity
            AudioCacheService.registerCache(cacheSvc.currentFileName, cacheSvc.cacheMap);
            cacheSvc.requestSave(cacheSvc.currentFileName);
            cacheSvc.setCurrentFile(cacheResourceName, false);
          }
        }
      }
      else {
        cacheSvc.setCurrentFile(cacheResourceName, false);
      }

      // check to see if a cache merge is needed
      // A leftover cache file named after this activity, when found and not already current, is
      // passed to AudioCacheLoader with the merge-and-delete flag.
      String mergeWithName = "Audio550583_cache.dat";
      if (!AudioCacheService.isNotFound(cacheSvc, mergeWithName)
          && !mergeWithName.equals(cacheSvc.currentFileName)) {
        Intent loadIntent = new Intent(cacheSvc, AudioCacheLoader.class);
        loadIntent.putExtra("com.Cydelor.Musicofflineeminem.extra.FILENAME", mergeWithName);
        loadIntent.putExtra("com.Cydelor.Musicofflineeminem.extra.MERGE_AND_DELETE", true);
        cacheSvc.startService(loadIntent);
      }
      // A new task per connection; owner must be set before execute, because doInBackground reads
      // the activity's playlist and services through it.
      cacheSyncTask = new CacheSyncTask();
      cacheSyncTask.owner = Audio550583.this;
      cacheSyncTask.execute();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      cacheServiceBound = false;
      cacheRequest = null;
    }
  };

  // toggles the current time's visibility while playback is paused
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
    @Override
    public final void run() {
      // Each tick flips the current-time view between visible and invisible, with progressBlinkOn
      // naming the state to apply; nothing happens before the view has been looked up.
      if (timeCurrentView != null) {
        if (progressBlinkOn) {
          timeCurrentView.setVisibility(View.VISIBLE);
        }
        else {
          timeCurrentView.setVisibility(View.INVISIBLE);
        }
        progressBlinkOn = !progressBlinkOn;
      }
    }
  });

  /**
   * Builds the share text for a track: the title, then the non-empty ones of album, artist and
   * year in parentheses, then the uri for web links; with no title only the uri is used. For title
   * T, artist A and year Y with no album the inner text is "T (A, Y)", and the result is always
   * wrapped in the listening_to string.
   */
  private String describeTrack(AudioItem item) {
    String desc = "";

    if (item != null && item.title != null && item.title.length() > 0) {
      String album = item.album;
      String artist = item.artist;
      String year = item.year;

      boolean hasAlbum = album != null && album.length() > 0;
      boolean hasArtist = artist != null && artist.length() > 0;
      boolean hasYear = year != null && year.length() > 0;

      desc = item.title;
      if (hasAlbum || hasArtist || hasYear) {
        desc += " (";
        if (hasAlbum) {
          desc += album;
          if (hasArtist) {
            desc += ", " + artist;
          }

          if (hasYear) {
            desc += ", " + year;
          }
        }
        else if (hasArtist) {
          desc += artist;
          if (hasYear) {
            desc += ", " + year;
          }
        }
        else if (hasYear) {
          desc += year;
        }
        desc += ")";
      }
      if (item.isWebLink()) {
        if (desc.length() > 0) {
          desc += " ";
        }
        desc += item.uri;
      }
    }
    else if (item != null && item.uri != null && item.uri.length() > 0) {
      desc = item.uri;
    }
    return getString(R.string.listening_to, desc);
  }

  /**
   * Asks the playlist manager to load the saved playlist file, passing the max age in
   * milliseconds; the result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
   * handled by PlaylistManagerReceiver.
   */
  private void requestPlaylistLoad(long maxage) {
    Intent intent = new Intent("com.Cydelor.Musicofflineeminem.Audio550583.PlaylistManager.action.LOAD", null,
        this, Audio550583_PlaylistManager.class);
    intent.putExtra("com.Cydelor.Musicofflineeminem.PlaylistManager.extra.FILENAME", "Audio550583_playlist.json");
    intent.putExtra("com.Cydelor.Musicofflineeminem.PlaylistManager.extra.MAX_AGE_MILLISECS", maxage);
    startService(intent);
  }

  /**
   * Opens the info dialog for a stream. The lookup fields are cleared at once, so a state save
   * from here on records no lookup to resume, and the dialog work is posted to the handler because
   * this runs from the lookup's callback.
   */
  private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
    trackInfoTask = null;
    pendingTrackInfoItem = null;

    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(DIALOG_GETTING_TRACK_INFO);

          String sinfo = "";
          // Both null and the shared empty() instance, compared by reference, mean there is no
          // stream info; then only the item's title is shown.
          if (info != null && info != ShoutcastInfo.empty()) {
            String br = System.getProperty("line.separator");

            if (info.getSongTitle().length() > 0) {
              // With item title R and song title S the dialog title becomes R, a blank line, then
              // S; the breaks use the platform line separator.
              trackInfoTitle = item.title + br + br + info.getSongTitle();
            }
            else {
              trackInfoTitle = item.title;
            }

            // Five lines are built: online or offline by a non-zero status, current and unique
            // listeners, peak, maximum and bitrate, the last one with no trailing separator.
            sinfo += getString(
                info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + br;
            sinfo += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + br;
            sinfo += getString(R.string.metadata_peak_listeners, info.peakListeners) + br;
            sinfo += getString(R.string.metadata_max_listeners, info.maxListeners) + br;
            sinfo += getString(R.string.metadata_bitrate, info.bitrate);
          }
          else {
            trackInfoTitle = item.title;
          }

          trackInfoShoutcast = sinfo;
          // Stream info carries no tags here, so the album, artist and year sections are emptied
          // and onPrepareDialog hides them.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;

          showDialog(DIALOG_TRACK_INFO);

          isNewHtml(item.uri);
        }
      });
    }
  }

  /** Shows a stream's status in the info dialog, through the activity's own showTrackInfo. */
  static void showTrackInfo(Audio550583 activity, AudioItem item, ShoutcastInfo info) {
    activity.showTrackInfo(item, info);
  }

  /** Drops the finished lookup behind the "getting track info" dialog. */
  static void clearTrackInfoTask(Audio550583 activity) {
    activity.trackInfoTask = null;
  }

  /** Makes the info dialog open scrolled to the top. */
  static void resetTrackInfoScroll(Audio550583 activity) {
    activity.trackInfoScrollY = 0;
  }

  /** Forgets the pending item, so the saved state no longer records a lookup to resume. */
  static void clearPendingTrackInfoItem(Audio550583 activity) {
    activity.pendingTrackInfoItem = null;
  }

  /**
   * Adds the appropriate context menu items for the track at <code>position</code> in <code>menu</code>.
   * 
   * @param menu the context menu to update
   * @param position the position in the list view of the clicked item
   */
  @Override
  public final void buildContextMenu(ContextMenu menu, int position) {
    // Entries are added only for a valid position; each entry's id is the track position and its
    // group id names the action, which is how onContextItemSelected reads both back: 6 info, 1
    // ringtone, 2 notification, 3 alarm, 4 share.
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem item = playlist.getItem(position);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      }
      else {
        // Without an item the header falls back to the generic title and the info entry is left
        // out, while the sound and share entries are still added.
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // The ringtone entry is offered only on devices that isPhoneDevice reports as having
      // telephony.
      if (ringtoneMenuEnabled && isPhoneDevice()) {
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationMenuEnabled) {
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmMenuEnabled) {
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareMenuEnabled) {
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  /**
   * Tints the shuffle indicator: the shuffle icon in the inactive colour for SEQUENTIAL or any
   * other value, the active colour on the current drawable for SHUFFLE.
   */
  private void updateShuffleIcon(final Playlist.ShuffleMode newMode) {
    ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      switch (newMode) {
        case SEQUENTIAL:
          // if shuffle is set to SEQUENTIAL, the indicator shows the shuffle icon in inactive color
          shuffleButton.setImageDrawable(
              getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
        case SHUFFLE:
          // if shuffle is set to SHUFFLE, the indicator is shown in the active color
          shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          // use inactive color if there's an invalid mode
          shuffleButton.setImageDrawable(
              getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * Applies a shuffle mode to both playlists, stores it and shows the optional toast; the
   * options-menu paths pass null, so no toast appears there. Only a switch to SHUFFLE reshuffles.
   */
  private void setShuffleMode(Playlist.ShuffleMode newMode, String toastMessage) {
    if (playlist != null) {
      // set the playlist's mode
      playlist.shuffleMode = newMode;
      if (newMode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.reshuffle();
      }
    }

    Playlist pl = audioService != null ? audioService.getPlaylist() : null;
    if (pl != null) {
      // set the shared playlist's mode
      pl.shuffleMode = newMode;
      if (newMode == Playlist.ShuffleMode.SHUFFLE) {
        // if the service's playlist matches ours in size, use our sequence
        boolean useMySequence =
          playlist != null && playlist.sequence != null
          && ((pl.items == null || pl.items.size() == 0) || playlist.sequence.size() == pl.items.size());
        // Example: with a local sequence of 10 positions and 10 service items, the service gets a
        // copy of the local order, so the list and playback agree; with 12 service items it
        // reshuffles on its own, as it also does when there is no local playlist.
        if (useMySequence) {
          pl.sequence = new ArrayList<>(playlist.sequence);
        }
        else {
          pl.reshuffle();
        }
      }
    }
    updateShuffleIcon(newMode);

    // save the setting in preferences
    SharedPreferences preferences = getPrefs();
    // commit writes the mode to disk before returning; getShuffleMode reads it from here, so the
    // preference, not either playlist, decides the mode shown and used later.
    if (preferences != null) {
      SharedPreferences.Editor prefsEditor = preferences.edit();
      if (prefsEditor != null) {
        prefsEditor.putString(PREF_PLAYLIST_MODE, newMode.name());
        prefsEditor.commit();
      }
    }

    if (toastMessage != null && toastMessage.length() > 0) {
      showToast(toastMessage);
    }
  }

  /**
   * Tints the repeat indicator: the plain repeat icon in the inactive colour for OFF and unknown
   * values, in the active colour for ALL_TRACKS, and the repeat-one icon in the active colour for
   * ONE_TRACK.
   */
  private void updateRepeatIcon(final Playlist.RepeatMode newMode) {
    ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      switch (newMode) {
        case OFF:
          // if repeat is off, the indicator shows the repeat icon in inactive color
          repeatButton.setImageDrawable(
              getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
        case ALL_TRACKS:
          // if repeat all is on, the indicator shows the repeat icon in the active color
          repeatButton.setImageDrawable(
              getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
          repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;
        case ONE_TRACK:
          // if repeat is set to repeat one track, the icon shows the repeat one ("1") icon in the active color
          repeatButton.setImageDrawable(
              getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          // use inactive color if there's an invalid mode
          repeatButton.setImageDrawable(
              getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * Sets the repeat mode on the service and the local playlist, redraws the indicator and stores
   * the mode name under PREF_REPEAT_MODE; the toast is shown only for a non-empty message.
   */
  private void setRepeatMode(Playlist.RepeatMode newMode, String toastMessage) {
    if (audioService != null) {
      audioService.setRepeatMode(newMode);
    }
    if (playlist != null) {
      playlist.repeatMode = newMode;
    }
    updateRepeatIcon(newMode);

    // save the setting in preferences
    SharedPreferences preferences = getPrefs();
    if (preferences != null) {
      SharedPreferences.Editor prefsEditor = preferences.edit();
      if (prefsEditor != null) {
        prefsEditor.putString(PREF_REPEAT_MODE, newMode.name());
        prefsEditor.commit();
      }
    }

    if (toastMessage != null && toastMessage.length() > 0) {
      showToast(toastMessage);
    }
  }

  /**
   * Both buttons share one click listener, which tells them apart by its which argument; the
   * cancel listener covers dismissal by back or an outside touch, which triggers neither button.
   */
  private void showConfirmDialog(
      String msg, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(msg).setPositiveButton(android.R.string.ok, listener).setNegativeButton(
        android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
  }

  /**
   * Exactly one of play and pause is visible. The flag is ignored unless the service is playing
   * this activity's playlist, so another list playing in the service still shows play here. The
   * buttons are looked up lazily because they live in the inflated controls.
   */
  private void updatePlayPauseButtons(boolean isPlaying) {
    isPlaying = isPlaying && isPlayingPlaylist();
    // update visibility of player controls
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (isPlaying) {
        playButton.setVisibility(View.GONE);
      }
      else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (isPlaying) {
        pauseButton.setVisibility(View.VISIBLE);
      }
      else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * True only with a bound cache service and a non-empty name whose resolved path exists on
   * storage; CacheSyncTask uses it to check each cached file.
   */
  private boolean isCachedFilePresent(String fileName) {
    return cacheService != null && fileName != null && fileName.length() > 0
        && new File(cacheService.getFilePath(fileName)).exists();
  }

  /**
   * False for a null link or for the stream whose last lookup failed; onPrepareDialog then skips
   * the network lookup and shows the dialog without stream info.
   */
  private boolean isNewHtml(String link) {
    return link != null && !link.equals(lastBadHtml);
  }

  /**
   * Sets a track as a sound once storage-write permission is held. With it, setAsSound runs at
   * once and the parked request is cleared; without it the system is asked, first through an
   * explanation dialog when the platform recommends one, with the type as request code so
   * onRequestPermissionsResult finishes the job with the parked track index.
   */
  private void requestRingtonePermission(int type, int trackIndex) {
    pendingPermissionType = type;
    pendingTrackIndex = trackIndex;
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        != PackageManager.PERMISSION_GRANTED) {
      // should we show an explanation?
      if (ActivityCompat.shouldShowRequestPermissionRationale(
          this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        // show an explanation to the user, then request the permission
        showConfirmDialog(
          getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
              // A positive answer asks the system; a negative answer or any other button drops the
              // parked request.
              switch (which) {
                case Dialog.BUTTON_POSITIVE:
                  // the request code is used in onRequestPermissionsResult
                  ActivityCompat.requestPermissions(
                      Audio550583.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                      pendingPermissionType);
                  break;

                case Dialog.BUTTON_NEGATIVE:
                  pendingPermissionType = -1;
                  pendingTrackIndex = -1;
                  break;

                default:
                  pendingPermissionType = -1;
                  pendingTrackIndex = -1;
                  break;
              }
            }
          },
          new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
              pendingPermissionType = -1;
              pendingTrackIndex = -1;
            }
          });
      }
      else {
        // no explanation needed, request the permission.
        // The callback method, onRequestPermissionsResult(), gets the result of the request.
        ActivityCompat.requestPermissions(
            this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
      }
    }
    else {
      // permission has been granted; set the sound
      switch (type) {
        // Any other type falls through without setting a sound, and the parked request is still
        // cleared.
        case REQUEST_EXTERNAL_STORAGE_FOR_RINGTONE:
          setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
          break;
        case REQUEST_EXTERNAL_STORAGE_FOR_NOTIFICATION:
          setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case REQUEST_EXTERNAL_STORAGE_FOR_ALARM:
          setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
          break;
      }
      pendingPermissionType = -1;
      pendingTrackIndex = -1;
    }
  }

  /**
   * Explains, then opens the system screen that lets this app write system settings, which returns
   * to onActivityResult with REQUEST_WRITE_SETTINGS; declining or cancelling drops the parked
   * request.
   */
  private void requestWriteSettingsPermission(int type, int trackIndex) {
    pendingPermissionType = type;
    pendingTrackIndex = trackIndex;
    // show an explanation to the user
    showConfirmDialog(
        getString(R.string.write_settings_permission_request),
      new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
              Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
              intent.setData(Uri.parse("package:com.Cydelor.Musicofflineeminem"));
              startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
              break;

            case DialogInterface.BUTTON_NEGATIVE:
              pendingPermissionType = -1;
              pendingTrackIndex = -1;
              break;

            default:
              pendingPermissionType = -1;
              pendingTrackIndex = -1;
              break;
          }
        }
      },
      new DialogInterface.OnCancelListener() {
        public void onCancel(DialogInterface dialog) {
          pendingPermissionType = -1;
          pendingTrackIndex = -1;
        }
      });
  }

  /**
   * Compares our playlist with the service's playlist and, if they differ, gives <code>playlist</code>
   * to the service.<br/>
   * <br/>
   * If the service's current track is in <code>playlist</code>, it is made current there as well.
   * 
   * @param playlist the instance of Playlist to be synced with the service
   */
  private void syncPlaylistWithService(Playlist playlist) {
    if (audioService == null || playlist == null) {
      return;
    }

    // The service's list is compared field by field with this.playlist; callers pass that same
    // field, so the parameter and this.playlist are one object here.
    Playlist serviceList = audioService.getPlaylist();
    if (serviceList != null) {
      Playlist.init();

      // do they have the same settings and contain the same audio items?
      boolean equalPlaylists = true;
      Playlist myPlaylist = this.playlist;
      // Identical instances count as equal without comparing, and a null local playlist counts as
      // different.
      if (myPlaylist != serviceList) {
        if (myPlaylist != null) {
          if (!Equality.equal(serviceList.name, myPlaylist.name)
              || !Equality.equal(serviceList.id, myPlaylist.id)
              || !Equality.equal(serviceList.source, myPlaylist.source)
              || !Equality.equal(serviceList.folder, myPlaylist.folder)
              || !Equality.equal(serviceList.shuffleMode, myPlaylist.shuffleMode)
              || !Equality.equal(serviceList.format, myPlaylist.format)
              || !Equality.equal(serviceList.repeatMode, myPlaylist.repeatMode)
              || !Equality.equal(serviceList.origin, myPlaylist.origin)
              || !Equality.equal(serviceList.items, myPlaylist.items)
              || !Equality.equal(serviceList.sequence, myPlaylist.sequence)) {
            equalPlaylists = false;
          }
        }
        else {
          equalPlaylists = false;
        }
      }

      if (!equalPlaylists) {
        // A differing list that is not the same playlist is kept out of the service, which keeps
        // its own list; a differing version of the same playlist goes on to locate the current
        // track.
        if (!serviceList.isSameAs(playlist)) {
          return;
        }

        // current index in service's playlist
        int newIndex = serviceList.getCurrentIndex();
        // The service's index is kept when its item matches what the service is playing; otherwise
        // the playing item is searched for in the new list, first by equals, then by uri ignoring
        // case. Example: the playing item sits at 3 in the service's old list but at 5 in the new
        // one, so newIndex becomes 5.
        if (newIndex == -1 || !AudioItem.areEqual(serviceList.getItem(newIndex), audioService.getCurrentItem())) {
          AudioItem newTrackItem = audioService.getCurrentItem();
          newIndex = -1;
          if (newTrackItem != null) {
            // get the item's index in the new playlist
            if (playlist.items != null) {
              int size = playlist.items.size();
              for (int n = 0; n < size; n++) {
                if (newTrackItem.equals(playlist.items.get(n))) {
                  newIndex = n;
                  break;
                }
              }
            }

            if (newIndex == -1) {
              // the item wasn't found; look it up by its uri
              String uri = newTrackItem.uri;
              if (playlist.items != null && uri != null) {
                int size = playlist.items.size();
                for (int n = 0; n < size; n++) {
                  if (uri.equalsIgnoreCase(playlist.items.get(n).uri)) {
                    newIndex = n;
                    break;
                  }
                }
              }
            }
          }
        }

        // if the currently-playing track is in the new playlist, set it as current in the playlist
        if (playlist.isValidIndex(newIndex)) {
          // An index of -1 or out of range leaves the new list's current index as it was.
          playlist.setCurrentIndex(newIndex);
        }
      }

      // save the service's playback state
      playlist.playerState = audioService.getState();
    }

    // change to the new playlist on the service
    audioService.setPlaylist(playlist);
    // Every path reaching here hands the list to the service, including when the service had none,
    // and resets its saved track count.
    audioService.savedTrackCount = 0;
  }

  /**
   * Ignores null or empty messages; the toast is created once with empty text and reused
   * afterwards.
   */
  private void showToast(String message) {
    if (message != null && message.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  /**
   * Derives the control colours. With -1 the active colour comes from the toolbar theme's text
   * colour, otherwise from the argument; the inactive colour starts equal to it and is dimmed
   * through the theme when one is set. Play, pause, previous, next, title and times get the active
   * colour; shuffle and repeat start in the inactive one until their update methods retint them by
   * mode.
   */
  private void applyThemeColors(int textColor) {
    if (textColor == -1) {
      int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
        int kind = ThemeUtils.resolveStyle(this, toolbarTheme);
        activeColor = inactiveColor = ThemeUtils.getTextColor(kind);
      }
    }
    else {
      activeColor = textColor;
    }

    inactiveColor = activeColor;

    int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0) {
      int kind = ThemeUtils.resolveStyle(this, toolbarTheme);
      inactiveColor = ThemeUtils.getInactiveColor(kind, activeColor);
    }

    ImageView img = (ImageView)findViewById(R.id.play);
    if (img != null) {
      img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    img = (ImageView)findViewById(R.id.pause);
    if (img != null) {
      img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    TextView tv = (TextView)findViewById(R.id.track_title);
    if (tv != null) {
      tv.setTextColor(activeColor);
    }
    tv = (TextView)findViewById(R.id.time_current);
    if (tv != null) {
      tv.setTextColor(activeColor);
    }

    img = (ImageView) findViewById(R.id.prev);
    if (img != null) {
      img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    img = (ImageView) findViewById(R.id.next);
    if (img != null) {
      img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }

    img = (ImageView)findViewById(R.id.indicator_shuffle);
    if (img != null) {
      img.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    img = (ImageView)findViewById(R.id.indicator_repeat);
    if (img != null) {
      img.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }

    tv = (TextView)findViewById(R.id.time_total);
    if (tv != null) {
      tv.setTextColor(activeColor);
    }
  }

  /**
   * A background of -1 keeps the controls' current background; the text colour, -1 included, is
   * passed on to applyThemeColors.
   */
  @Override
  protected final void applyToolbarColors(int background, int textColor) {
    if (background != -1) {
      backgroundColor = background;
      LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
      if (musicControls != null) {
        musicControls.setBackgroundColor(backgroundColor);
      }
    }

    applyThemeColors(textColor);
  }

  /**
   * The first call decides from whether an ad provider is configured and marks the shared state as
   * checked; later calls reuse that answer.
   */
  @Override
  protected final boolean shouldShowAds() {
    AndromoActivity.AdState state = adConfig;

    if (!state.checked) {
      state.showAds = AdSettings.getProvider(this) != null;
      state.checked = true;
    }
    return state.showAds;
  }

  /**
   * The view is looked up on first use, so nothing is shown until the controls have been inflated.
   */
  private void setTimeTotal(String time) {
    if (timeTotalView == null) {
      timeTotalView = (TextView) findViewById(R.id.time_total);
    }
    if (timeTotalView != null) {
      timeTotalView.setText(time);
    }
  }

  /**
   * Makes a track current and starts it. The item is read from the adapter's playlist, so nothing
   * plays before the adapter exists or while the service is unbound; a pending autoPlayTrack is
   * then played later from onServiceConnected. The service gets this playlist with a cleared
   * completed flag, then a play intent carrying the index.
   */
  private void playTrack(int trackIndex) {
    if (playlist != null) {
      playlist.setCurrentIndex(trackIndex);
    }

    PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();

    AudioItem item = null;
    if (playlistAdapter != null) {
      item = playlistAdapter.playlist != null ? playlistAdapter.playlist.getItem(trackIndex) : null;
    }

    if (item != null && audioService != null) {
      // set the service's playlist to our playlist
      audioService.setPlaylist(playlist);
      audioService.savedTrackCount = 0;
      // remove the completed flag
      audioService.setCompleted(false);

      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.Cydelor.Musicofflineeminem.extra.TRACK_INDEX", trackIndex);
      startService(intent);
      // Clearing the cached title view makes the next setTrackTitle look it up again.
      trackTitleView = null;
      // Without a binding the same intent is bound so the connection callback redraws the bar;
      // with one the bar is redrawn at once.
      if (!serviceBound) {
        serviceBinding = true;
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
      }
      else {
        refreshPlaybackUi();
      }
    }
  }

  // There are three available types: RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM.
  //
  private void setAsSound(int index, int type) {
    // Needs mounted external storage. Streams cannot become sounds, and the ringtone type is
    // refused on devices without telephony; otherwise SetRingtoneService gets the item, the
    // playlist's folder and the type, and its outcome arrives through SetRingtoneReceiver.
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      AudioItem item = null;
      if (playlist != null) {
        item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
        if (item != null) {
          if (item.type.isStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
          }
          else if (!isPhoneDevice() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          }
          else {
            // call the SetRingtoneService to set the corresponding ringtone (ringtone/notification/alarm)
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.Cydelor.Musicofflineeminem.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.Cydelor.Musicofflineeminem.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.Cydelor.Musicofflineeminem.SetRingtoneService.RINGTONE_TYPE", type);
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
      Toast.makeText(this,
          getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
    }
  }

  private void setTimeCurrent(String time) {
    if (timeCurrentView == null) {
      timeCurrentView = (TextView) findViewById(R.id.time_current);
    }
    if (timeCurrentView != null) {
      timeCurrentView.setText(time);
    }
  }

  /**
   * Maps a RingtoneManager type to its display name and throws IllegalArgumentException for any
   * other value, so callers must pass one of the three types.
   */
  private String getSoundTypeName(int type) {
    switch (type) {
      case RingtoneManager.TYPE_RINGTONE:
        return getString(R.string.ringtone);
      case RingtoneManager.TYPE_NOTIFICATION:
        return getString(R.string.notification_sound);
      case RingtoneManager.TYPE_ALARM:
        return getString(R.string.alarm_sound);
      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }
  }

  /**
   * statusText is updated even when the view is missing, so the saved state and the no_track
   * checks still see the latest title.
   */
  private void setTrackTitle(String title) {
    statusText = title;
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(title);
    }
  }

  /**
   * Handles the control bar. Play and pause go through the service; previous and next go through
   * it only while it plays this playlist, otherwise they just move the playlist's cursor and
   * redraw the list; shuffle toggles and repeat cycles.
   */
  @Override
  public void onClick(View v) {
    if (v != null) {
      int id = v.getId();
      if (id == R.id.play) {
        if (audioService != null) {
          // set the service's playlist to our playlist
          audioService.setPlaylist(playlist);
          audioService.savedTrackCount = 0;

          // Play starts at the playlist's current index, or 0 without a playlist; the playlist is
          // handed over first so that the index refers to this list.
          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          intent.putExtra(
              "com.Cydelor.Musicofflineeminem.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
          intent.putExtra("com.Cydelor.Musicofflineeminem.extra.PLAYER_TYPE", 0);
          startService(intent);
        }
      }
      else if (id == R.id.pause) {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(intent);
        }
      }
      else if (id == R.id.stop) {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
      }
      else if (id == R.id.prev) {
        if (isPlayingPlaylist()) {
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
      }
      else if (id == R.id.next) {
        if (isPlayingPlaylist()) {
          Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
          startService(intent);
        }
        else if (playlist != null) {
          playlist.next(Playlist.AdvanceMode.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (id == R.id.indicator_shuffle) {
        if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        }
        else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      }
      else if (id == R.id.indicator_repeat) {
        // the cycle is: repeat off, repeat single, repeat all
        Playlist.RepeatMode repeatMode = getRepeatMode();
        switch (repeatMode) {
          case OFF:
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;
          case ONE_TRACK:
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            break;
          case ALL_TRACKS:
            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;
        }
      }
    }
  }

  /**
   * Negative positions, such as RecyclerView's -1 for no position, are ignored.
   */
  @Override
  public final void onTrackClicked(int index) {
    // Sanity check.
    if (index < 0) {
      return;
    }

    playTrack(index);
  }

  /**
   * Asks the playlist manager to rebuild the playlist from the resource arrays. A blank playlist
   * carrying the path, update mode, stored modes and this class is handed over through the
   * manager's static current playlist before the intent starts it; the intent carries the array
   * resource ids, the file name and a request to save afterwards. The PLAYLIST_EXPANDED or
   * expanding-error broadcast hides the spinner shown here.
   */
  private void expandPlaylist() {
    Intent intent = new Intent(
      "com.Cydelor.Musicofflineeminem.Audio550583.PlaylistManager.action.EXPAND", null,
      getApplicationContext(), Audio550583_PlaylistManager.class);
    Playlist.Builder builder = new Playlist.Builder(this);
    builder.path = "Audio550583/playlist_992971_841366_550583";
    builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
    // pass the shuffle and repeat modes to enable persistent settings
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.ownerClassName = getClass().getName();
    Audio550583_PlaylistManager.setCurrentPlaylist(builder.build());
    intent.putExtra("com.Cydelor.Musicofflineeminem.PlaylistManager.extra.FILES_RES_ID",
        R.array.Audio550583_track_files);
    intent.putExtra("com.Cydelor.Musicofflineeminem.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Audio550583_track_titles);
    intent.putExtra("com.Cydelor.Musicofflineeminem.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Audio550583_track_descriptions);
    intent.putExtra("com.Cydelor.Musicofflineeminem.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Audio550583_track_types);
    intent.putExtra("com.Cydelor.Musicofflineeminem.PlaylistManager.extra.FILENAME", "Audio550583_playlist.json");
    intent.putExtra("com.Cydelor.Musicofflineeminem.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);

    showRefreshAction();
  }

  /**
   * Attaches the playlist to the list and runs any pending auto-play. The adapter is created once
   * and afterwards only given the new playlist; the list scrolls back to the row saved by
   * savePlaybackState.
   */
  private void refreshAdapter() {
    if (recyclerView == null) {
      return;
    }

    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
    }
    else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }

    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null) {
      int index = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(index);
      }
    }

    // Without both a playlist and a service, any pending auto-play is kept for onServiceConnected.
    if (playlist != null && audioService != null) {
      if (autoPlayTrack >= 0) {
        boolean isPlayingPlaylist = playlist.isSameAs(audioService.getPlaylist());
        // Auto-play starts only when the service is stopped, or paused on another list, so
        // playback already running, or paused on this list, is left alone; autoPlayTrack is
        // cleared either way, and the early return leaves autoPlayPending untouched when neither
        // was pending.
        if (audioService.isStopped() || (audioService.isPaused() && !isPlayingPlaylist)) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
      }
      else if (autoPlayPending) {
        boolean isPlayingPlaylist = playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !isPlayingPlaylist)) {
          playTrack(0);
        }
      }
      else {
        return;
      }
      autoPlayPending = false;
    }
  }

  /**
   * A named preferences file for shuffle and repeat, separate from getPreferences, which holds
   * this activity's list position and player state.
   */
  private SharedPreferences getPrefs() {
    return getSharedPreferences("com.Cydelor.Musicofflineeminem.AudioActivity", MODE_PRIVATE);
  }

  /**
   * Reads the stored repeat mode, OFF by default. valueOf either returns a constant or throws, so
   * the fallbacks to the playlist, the service and OFF apply only when no preferences object is
   * returned.
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode repeatMode = null;
    SharedPreferences preferences = getPrefs();
    if (preferences != null) {
      String repeatStr = preferences.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
      repeatMode = Playlist.RepeatMode.valueOf(repeatStr);
    }
    if (repeatMode == null) {
      if (playlist != null) {
        repeatMode = playlist.repeatMode;
      }
      else if (audioService != null) {
        repeatMode = audioService.getRepeatMode();
      }
      else {
        repeatMode = Playlist.RepeatMode.OFF;
      }
    }
    return repeatMode;
  }

  /**
   * Same as getRepeatMode for shuffle, defaulting to SEQUENTIAL; the fallback chain again runs
   * only without a preferences object.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode shuffleMode = null;
    SharedPreferences preferences = getPrefs();
    if (preferences != null) {
      String shuffleStr = preferences.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
      shuffleMode = Playlist.ShuffleMode.valueOf(shuffleStr);
    }
    if (shuffleMode == null) {
      if (playlist != null) {
        shuffleMode = playlist.shuffleMode;
      }
      else if (audioService != null) {
        shuffleMode = audioService.getShuffleMode();
      }
      else {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return shuffleMode;
  }

  /**
   * Stores the first fully visible row, 0 when none is fully visible, plus the playlist's player
   * state name and current index, in this activity's own preferences; refreshAdapter scrolls back
   * to the row.
   */
  private void savePlaybackState() {
    if (layoutManager == null) {
      return;
    }

    int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
    // save the current index to come back when the activity restarts
    if (listIndex == -1) {
      listIndex = 0;
    }
    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putInt("listIndex", listIndex);
        if (playlist != null) {
          editor.putString("playerState", playlist.playerState.name());
          editor.putInt("currentTrack", playlist.getCurrentIndex());
        }
        editor.commit();
      }
    }
  }

  /**
   * Central check for the UI: the service exists, the activity has a playlist, and the service's
   * list is the same playlist by isSameAs.
   */
  private boolean isPlayingPlaylist() {
    return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
  }

  /**
   * Before API 23 writing settings needs no grant, so this is always true there.
   */
  private boolean canWriteSettings() {
    return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
  }

  /**
   * A missing telephony manager counts as a phone; only PHONE_TYPE_NONE rules a device out.
   */
  private boolean isPhoneDevice() {
    TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
    return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * Puts a progress bar in place of the refresh item. When the item does not exist yet, the wish
   * is kept in refreshInProgress and onCreateOptionsMenu shows it once the item is built.
   */
  private void showRefreshAction() {
    if (refreshMenuItem != null) {
      refreshMenuItem.setActionView(new android.widget.ProgressBar(this));
      refreshInProgress = false;
    }
    else {
      // the menu item isn't ready yet; show it when it is
      refreshInProgress = true;
    }
  }

  /**
   * Removes the spinner when there is one and always clears the kept wish.
   */
  private void hideRefreshAction() {
    if (refreshMenuItem != null) {
      refreshMenuItem.setActionView(null);
    }
    refreshInProgress = false;
  }

  /**
   * Redraws the bar from the service. The seek bar is found again on every call because onStop
   * drops it. When the service is not playing this playlist, everything resets to zero, no_track
   * and no blinking, and the list is redrawn.
   */
  private void refreshPlaybackUi() {
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) {
      if (audioService == null || !isPlayingPlaylist()) {
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setTimeCurrent("0:00");
        setTimeTotal("0:00");
        setTrackTitle(getString(R.string.no_track));
        stopBlinking();

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }

      seekBar.setEnabled(true);

      // A ready service supplies the seek bar's maximum, the position, the total time and, when no
      // title is shown, the now-playing text; -1 from getPosition or getDuration shows 0:00.
      if (audioService.isReady()) {
        seekBar.setMax(audioService.getDuration());
        // if no track title is displayed, get the text from the service
        if (trackTitleView == null || statusText == null
            || statusText.equals(getString(R.string.no_track))) {
          setTrackTitle(audioService.getNowPlayingText());
        }

        int currentPosition = audioService.getPosition();

        if (currentPosition != -1) {
          seekBar.setProgress(currentPosition);
          setTimeCurrent(TimeFormat.format(currentPosition));
        }
        else {
          seekBar.setProgress(0);
          setTimeCurrent("0:00");
        }

        int trackDuration = audioService.getDuration();

        setTimeTotal(trackDuration != -1 ? TimeFormat.format(trackDuration) : "0:00");

        // While playing, progressRunnable is scheduled to move the seek bar after 1000 ms.
        if (audioService.isPlaying()) {
          seekBar.postDelayed(progressRunnable, 1000);
        }
      }
      else {
        seekBar.setProgress(0);
      }

      // The listener is replaced on each call; a user drag seeks only while this playlist is
      // playing, but the time label follows the drag either way.
      seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
          if (fromUser && audioService != null) {
            if (isPlayingPlaylist()) {
              audioService.seekTo(progress);
            }
            setTimeCurrent(TimeFormat.format(progress));
          }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {}

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {}
      });

      updatePlayPauseButtons(audioService.isPlaying());
    }
  }

  /**
   * The playlist is passed to the manager through its static current-playlist slot before the SAVE
   * intent starts it, so the manager saves this instance.
   */
  private void savePlaylist() {
    Intent intent =
        new Intent("com.Cydelor.Musicofflineeminem.Audio550583.PlaylistManager.action.SAVE", null, this,
            Audio550583_PlaylistManager.class);
    intent.putExtra("com.Cydelor.Musicofflineeminem.PlaylistManager.extra.FILENAME", "Audio550583_playlist.json");
    Audio550583_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  /**
   * Removes the pending blink tick, marks the timer stopped and leaves the time visible, so it
   * cannot stay hidden mid-blink; nothing happens until the time view has been looked up.
   */
  private void stopBlinking() {
    if (blinkTimer != null && timeCurrentView != null) {
        blinkTimer.handler.removeCallbacks(blinkTimer.runnable);
        blinkTimer.running = false;
        timeCurrentView.setVisibility(View.VISIBLE);
    }
  }

  @Override
  public final String[] getActivityClassNames() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected final String getSectionName() {
    return "Audio";
  }

  @Override
  protected final String getTitleText() {
    return getString(R.string.Audio550583_activity_title);
  }

  @Override
  protected final void setContentLayout() {
    setContentView(R.layout.audio_main);
  }

  /**
   * Adds the content ad after the superclass has loaded its own ads.
   */
  @Override
  public final void loadAds() {
    super.loadAds();

    AdManager.loadContentAd(
        this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  /**
   * Back from the write-settings screen: when writing is now allowed the parked request moves on
   * to the storage-permission step, otherwise it is dropped.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      case REQUEST_WRITE_SETTINGS:
        if (canWriteSettings()) {
          if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
            requestRingtonePermission(pendingPermissionType, pendingTrackIndex);
          }
        }
        else {
          pendingPermissionType = -1;
          pendingTrackIndex = -1;
        }
        break;
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Runs a context-menu action. The item id is the track position and the group id the action, as
   * set when the menu was built; unknown groups and an id of -1 go to the superclass.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int trackNum = item.getItemId();
    if (trackNum != -1) {
      int group = item.getGroupId();

      Intent shareIntent = null;
      switch (group) {
        case 1:
          // Sound entries first need the right to write system settings; with it they move on to
          // the storage-permission step, without it the settings screen comes first and
          // onActivityResult resumes afterwards.
          if (ringtoneMenuEnabled) {
            if (canWriteSettings()) {
              requestRingtonePermission(REQUEST_EXTERNAL_STORAGE_FOR_RINGTONE, trackNum);
            }
            else {
              requestWriteSettingsPermission(REQUEST_EXTERNAL_STORAGE_FOR_RINGTONE, trackNum);
            }
          }
          break;

        case 2:
          if (notificationMenuEnabled) {
            if (canWriteSettings()) {
              requestRingtonePermission(REQUEST_EXTERNAL_STORAGE_FOR_NOTIFICATION, trackNum);
            }
            else {
              requestWriteSettingsPermission(REQUEST_EXTERNAL_STORAGE_FOR_NOTIFICATION, trackNum);
            }
          }
          break;

        case 3:
          if (alarmMenuEnabled) {
            if (canWriteSettings()) {
              requestRingtonePermission(REQUEST_EXTERNAL_STORAGE_FOR_ALARM, trackNum);
            }
            else {
              requestWriteSettingsPermission(REQUEST_EXTERNAL_STORAGE_FOR_ALARM, trackNum);
            }
          }
          break;

        case 4: // share
          if (shareMenuEnabled) {
            if (playlist != null) {
              AudioItem audioItem = playlist.getItem(trackNum);
              if (audioItem != null) {
                // A share sends the described track as plain text, with the activity title as
                // fallback when the description comes out empty.
                String message = describeTrack(audioItem);
                if (message.length() == 0) {
                  message = getString(R.string.listening_to, ActivityTitles.get(this, activityIndex));
                }
                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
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
          break;

        case 6: // show info
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(trackNum);
            if (audioItem != null) {
              // The info entry only opens the progress dialog here; onPrepareDialog then starts
              // the lookup for pendingTrackInfoItem.
              pendingTrackInfoItem = audioItem;
              showDialog(DIALOG_GETTING_TRACK_INFO);
            }
          }
          break;

        case 11: // play and download
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(trackNum);
            // Only remote, non-stream items are downloaded. Two request codes are drawn from
            // RequestCodes so the play and playlist-load PendingIntents do not replace each other.
            if (audioItem != null && audioItem.isRemote() && !audioItem.type.isStream()) {
              int playRequestCode = RequestCodes.next();
              Playlist pl = playlist;
              String title = audioItem.title;
              Intent playIntent =
                  new Intent("com.Cydelor.Musicofflineeminem.audio.action.PLAY", null, this, AudioService.class);
              playIntent.putExtra("com.Cydelor.Musicofflineeminem.extra.TRACK_INDEX", trackNum);
              playIntent.putExtra("com.Cydelor.Musicofflineeminem.extra.PLAYER_TYPE", 0);
              if (pl != null) {
                playIntent.putExtra("com.Cydelor.Musicofflineeminem.extra.PLAYLIST_ID", pl.id);
              }
              playIntent.putExtra("com.Cydelor.Musicofflineeminem.extra.PLAYLIST_MANAGER_PREFIX",
                  Audio550583_PlaylistManager.getActionPrefix());
              if (title != null && !title.isEmpty()) {
                playIntent.putExtra("com.Cydelor.Musicofflineeminem.extra.TITLE", title);
              }

              // The play intent also carries a PendingIntent for the manager's load intent for
              // this playlist file.
              Intent requestIntent = Audio550583_PlaylistManager.createLoadIntent(this, "Audio550583_playlist.json");
              playIntent.putExtra("com.Cydelor.Musicofflineeminem.extra.PLAYLIST_LOAD_INTENT",
                  PendingIntent.getService(this, RequestCodes.next(), requestIntent, 0));

              // If the cache service is running, it plays the download when done,
              // else start the service to download and play.
              PendingIntent pendingIntent = PendingIntent.getService(this, playRequestCode, playIntent, 0);
              if (pendingIntent != null) {
                if (cacheService != null) {
                  cacheService.download(audioItem.uri, false, true, pendingIntent);
                }
                else {
                  Intent downloadIntent = new Intent("com.Cydelor.Musicofflineeminem.AudioCache.action.DOWNLOAD",
                      null, getApplicationContext(), AudioCacheService.class);
                  downloadIntent.putExtra("com.Cydelor.Musicofflineeminem.extra.FROM_URI", audioItem.uri);
                  downloadIntent.putExtra("com.Cydelor.Musicofflineeminem.extra.AUTOPLAY", true);
                  downloadIntent.putExtra("com.Cydelor.Musicofflineeminem.extra.AUTOPLAY_INTENT", pendingIntent);
                  startService(downloadIntent);
                }
              }
              else {
                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              }
            }
          }
          break;

        case 12: // download only
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(trackNum);
            if (audioItem != null && audioItem.isRemote() && !audioItem.type.isStream()) {
              if (cacheService != null) {
                cacheService.startDownload(audioItem.uri);
              }
              else {
                Intent downloadIntent = new Intent("com.Cydelor.Musicofflineeminem.AudioCache.action.DOWNLOAD",
                    null, getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.Cydelor.Musicofflineeminem.extra.FROM_URI", audioItem.uri);
                downloadIntent.putExtra("com.Cydelor.Musicofflineeminem.extra.AUTOPLAY", false);
                startService(downloadIntent);
              }
            }
          }
          break;

        case 13: // cancel download
          if (playlist != null && cacheService != null) {
            AudioItem audioItem = playlist.getItem(trackNum);
            if (audioItem != null) {
              AudioCacheService cacheSvc = cacheService;
              String fromUri = audioItem.uri;
              if (cacheSvc.cacheMap != null && fromUri != null && fromUri.length() > 0) {
                CacheItem.Status status = cacheSvc.cacheMap.getStatus(fromUri);
                // Only queued or downloading items can be cancelled; the request goes to
                // FileDownloader with the uri, the current time and the cache file name.
                if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                  Intent cancelIntent = new Intent("com.Cydelor.Musicofflineeminem.FileDownloader.action.CANCEL",
                      null, cacheSvc.getApplicationContext(), FileDownloader.class);
                  cancelIntent.putExtra("com.Cydelor.Musicofflineeminem.extra.FROM_URI", fromUri);
                  cancelIntent.putExtra("com.Cydelor.Musicofflineeminem.extra.TIMESTAMP",
                      System.currentTimeMillis());
                  cancelIntent.putExtra("com.Cydelor.Musicofflineeminem.extra.AUDIO_CACHE_FILENAME",
                      cacheSvc.currentFileName);
                  cacheSvc.startService(cancelIntent);
                }
              }
            }
          }
          break;

        case 14:
        case 15: // play but don't download
          playTrack(trackNum);
          break;

        case 16: // pause player
          // Pause acts only when the chosen track is the current one of this playlist in the
          // service, and it resets the saved track count and completed flag first; stop below
          // follows the same rule.
          if (audioService != null && playlist != null
              && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(trackNum)) {
            audioService.savedTrackCount = 0;
            // remove the completed flag
            audioService.setCompleted(false);
            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(intent);
          }
          break;

        case 17: // stop player
          if (audioService != null && playlist != null
              && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(trackNum)) {
            audioService.savedTrackCount = 0;
            // remove the completed flag
            audioService.setCompleted(false);
            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
          }
          break;

        case 18: // mark listened
          if (audioService != null && playlist != null) {
            boolean handled = false;
            // Marking a track listened resets its stored progress to 0 in the cache service and,
            // for the playing track, also seeks to the start; the list is redrawn only when
            // something was done.
            boolean isPlayingContextMenuTrack =
                playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(trackNum);
            if (isPlayingContextMenuTrack) {
              audioService.savedTrackCount = 0;
              // remove the completed flag
              audioService.setCompleted(false);
              audioService.seekTo(0);
              if (cacheService != null) {
                cacheService.updateProgress(playlist.getItemKey(trackNum), 0);
              }
              handled = true;
            }
            else if (cacheService != null) {
              cacheService.updateProgress(playlist.getItemKey(trackNum), 0);
              handled = true;
            }
            if (handled) {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
          break;

        case 19: // delete download
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(trackNum);
            if (audioItem != null) {
              // Deletion goes straight to a bound cache service, or is sent as a DELETE intent
              // that starts it.
              if (cacheService != null) {
                cacheService.deleteCache(audioItem.uri);
              }
              else {
                Intent deleteIntent = new Intent("com.Cydelor.Musicofflineeminem.AudioCache.action.DELETE", null,
                    getApplicationContext(), AudioCacheService.class);
                deleteIntent.putExtra("com.Cydelor.Musicofflineeminem.extra.FROM_URI", audioItem.uri);
                startService(deleteIntent);
              }
            }
          }
          break;

        default:
          return super.onContextItemSelected(item);
      }
      // Every recognised group consumes the event, even when its action did nothing.
      return true;
    }

    return super.onContextItemSelected(item);
  }

  /**
   * Builds the screen and starts getting a playlist. The controls stub is inflated, listeners
   * attached, the list set up, saved dialog and menu state restored and the launching track read;
   * the playlist then comes from one of three paths: waiting for a busy manager's broadcast,
   * asking the manager to load an expandable list, or building it at once from resource arrays.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.show();
      actionBar.setTitle(R.string.Audio550583_activity_title);
    }

    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
        stub.setLayoutResource(R.layout.music_controls);
        // NO_ID keeps the ids set in the inflated layout instead of giving its root a new one.
        stub.setInflatedId(View.NO_ID);
        View inflated = stub.inflate();
        if (inflated == null) {
          stub.setVisibility(View.GONE);
        }
    }
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
        playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
        pauseButton.setOnClickListener(this);
    }

    ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setOnClickListener(this);
    }
    ImageButton nextButton = (ImageButton) findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    }
    ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      shuffleButton.setOnClickListener(this);
    }
    ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      repeatButton.setOnClickListener(this);
    }

    recyclerView = (RecyclerView) findViewById(R.id.recycler);

    // Adapter changes do not resize the RecyclerView itself, so it can skip its own re-layout on
    // updates.
    recyclerView.setHasFixedSize(true);

    // use a linear layout manager
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // find the index of this class in the array of activity class names
    if (activityIndex == -1) {
      String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
      String name = getClass().getName();
      String prefix = getPackageName() + ".";
      int index = -1;
      // Example: for class p.Audio550583 in package p, the entry "Audio550583" matches and its
      // position becomes the index; no match leaves -1.
      for (int n = 0; n < classNames.length; n++) {
        if (name.equals(prefix + classNames[n])) {
          index = n;
          break;
        }
      }
      activityIndex = index;
    }

    boolean isRestarting = false;

    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      // A lookup in flight at save time marks a restart, which later picks a zero max age for the
      // playlist load.
      if (pendingTrackInfoItem != null) {
        isRestarting = true;
      }

      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

      // The title is redrawn from the saved text before the service reconnects.
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setTrackTitle(statusText);
      }

      refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    Intent intent = getIntent();
    if (intent != null) {
      // A recreated activity has already played its launching track.
      if (savedInstanceState == null) {
        // -1 when the extra is missing.
        autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      }
    }

    autoPlayPending = false;

    // if the playlist is loading or expanding, the playlist manager's broadcast sets it up when done
    boolean isBusy = Audio550583_PlaylistManager.isLoadingOrExpanding(this);
    // A manager already loading or expanding will broadcast its result, so nothing is started in
    // that case.
    if (!isBusy) {
      playlistExpandable = Playlist.isExpandable(this);
      if (playlistExpandable) {
        needRefresh = true;

        long maxage = 0;
        // maxage stays 0 while a dialog or a lookup is being restored, otherwise it is one day.
        if (!showingTrackInfo && !isRestarting) {
          maxage = PLAYLIST_MAX_AGE_DEFAULT;
        }
        requestPlaylistLoad(maxage);
      }
      else {
        // Non-expandable playlists are built synchronously from the four parallel resource arrays,
        // with the stored shuffle and repeat modes, and shown at once.
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.path = "Audio550583/playlist_992971_841366_550583";
        builder.source = Playlist.Builder.Source.RESOURCES;

        Resources resources = getResources();
        String[] audioFiles = resources.getStringArray(R.array.Audio550583_track_files);
        String[] audioTitles = resources.getStringArray(R.array.Audio550583_track_titles);
        String[] audioDescriptions = resources.getStringArray(R.array.Audio550583_track_descriptions);
        String[] audioTypes = resources.getStringArray(R.array.Audio550583_track_types);
        builder.setTracks(audioFiles, audioTitles, audioDescriptions, audioTypes);
        builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
        // pass the shuffle and repeat modes to enable persistent settings
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();

        playlist = builder.build();
        refreshAdapter();
      }
    }
    else {
      // While the manager is busy, expandability is computed only on a fresh launch, since a
      // recreated activity restored it from the saved state; the spinner shows while it is
      // expanding.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this);
        needRefresh = playlistExpandable;
      }
      if (Audio550583_PlaylistManager.isExpanding(this)) {
        showRefreshAction();
      }
    }

    // hardware volume keys control the music stream
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
    Display d = wm.getDefaultDisplay();
    if (d != null) {
        lastRotation = d.getRotation();
    }

    // -1 derives the colours from the toolbar theme.
    applyThemeColors(-1);
  }

  /**
   * Creates the app's dialogs.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;
    switch (id) {
      // The info dialog is built once on the view kept in trackInfoView, and onPrepareDialog
      // refills it each time it is shown; the progress dialog's cancel stops the lookup and
      // removes the dialog, which happens only while a task is set.
      case DIALOG_TRACK_INFO:
        LayoutInflater inflater = LayoutInflater.from(this);
        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
        dialog = new android.support.v7.app.AlertDialog.Builder(this)
          .setTitle(R.string.track_info_dialog_title)
          .setView(trackInfoView)
          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
              showingTrackInfo = false;
            }
          })
          .setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
              showingTrackInfo = false;
            }
          }).create();
        break;

      case DIALOG_GETTING_TRACK_INFO:
        ProgressDialog pd = new ProgressDialog(this);
        pd.setMessage(getString(R.string.getting_track_info));
        pd.setIndeterminate(true);
        pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              pendingTrackInfoItem = null;
              removeDialog(DIALOG_GETTING_TRACK_INFO);
            }
          }
        });
        dialog = pd;
        break;

      default:
        dialog = super.onCreateDialog(id);
        break;
    }
    return dialog;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    // With shareActionEnabled true the share entry is always shown as an action with its icon.
    if (shareActionEnabled) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        shareItem.setIcon(R.drawable.ic_share_black_24dp);
      }
    }
    else {
      menu.removeItem(R.id.share);
    }

    // The refresh item is kept and captured only when needRefresh is set; a spinner wished for
    // before the menu existed is attached now.
    if (needRefresh) {
      MenuItem refreshItem = menu.findItem(R.id.refresh);
      refreshMenuItem = refreshItem;
      if (refreshInProgress) {
        showRefreshAction();
      }
    }
    else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    // createOptionsMenu is the superclass's helper that finishes the menu.
    return super.createOptionsMenu(inflater, menu);
  }

  @Override
  protected void onDestroy() {
    // A running lookup is cancelled and the service reference dropped; the binding itself was
    // undone in onStop.
    if (trackInfoTask != null) {
        trackInfoTask.cancel(true);
        trackInfoTask = null;
    }
    pendingTrackInfoItem = null;
    audioService = null;

    super.onDestroy();
  }

  /**
   * Handles the options a user can pick from the app's option menu.
   * 
   * @param item - The menu item the user selected.
   * @return Returns true to go no further.
   * @see AudioService
   * @see Intent
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;

    // Refresh saves the list position and expands the playlist again. The shuffle entries do not
    // set handled, so the superclass also sees them; the repeat entries count as handled only with
    // a playlist.
    switch (item.getItemId()) {
      case R.id.refresh: {
        savePlaybackState();
        expandPlaylist();
        handled = true;
      }
      break;

      case R.id.goto_current_track: {
        // This entry only shows the no_current_track toast.
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
      }
      break;

      case R.id.shuffle_mode_off: {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      }
      break;

      case R.id.shuffle_mode_on: {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
      }
      break;

      case R.id.repeat_mode_off: {
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }
      }
      break;

      case R.id.repeat_mode_single: {
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }
      }
      break;

      case R.id.repeat_mode_all: {
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
      }
      break;

      case R.id.stop: {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        handled = true;
      }
      break;

      case R.id.share: {
        String message = "";
        // Share prefers the service's now-playing text when it is ready, adding the uri for web
        // links; otherwise the local playlist's current item is described, and the activity title
        // is the last fallback.
        if (audioService != null && audioService.isReady()) {
          String trackName = audioService.getNowPlayingText();
          if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
            message = getString(R.string.listening_to, trackName);
          }
          AudioItem audioItem = audioService.getCurrentItem();
          if (audioItem != null && audioItem.isWebLink()) {
            if (message.length() > 0) {
              message += " ";
            }
            message += audioItem.uri;
          }
        }
        else if (playlist != null) {
          int track = playlist.getCurrentIndex();
          if (track != -1) {
            AudioItem audioItem = playlist.getCurrentItem();
            message = describeTrack(audioItem);
          }
        }
        if (message.length() == 0) {
          message = getString(R.string.listening_to, ActivityTitles.get(this, activityIndex));
        }

        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
        startActivity(shareIntent);

        handled = true;
      }
      break;

      default:
        break;
    }
    return handled || super.onOptionsItemSelected(item);
  }

  @Override
  protected void onPause() {
    super.onPause();

    // Saves list position and player state each time the activity leaves the foreground.
    savePlaybackState();

    retainedInstance = false;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    // Fills the track-info dialog from the fields, or starts the lookup behind the progress
    // dialog.
    switch(id) {
      case DIALOG_TRACK_INFO:
        // Each section, artist, album, year, stream info and description, is shown with its
        // heading and rule only when its text is non-empty.
        if (showingTrackInfo && trackInfoView != null) {
          TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
          if (tv != null) {
            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
              tv.setText(trackInfoTitle);
            }
            else {
              tv.setText(getString(R.string.track_has_no_title));
            }
          }
          View heading = trackInfoView.findViewById(R.id.artist_heading);
          View line = trackInfoView.findViewById(R.id.artist_line);
          tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
          if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (tv != null) {
              tv.setText(trackInfoArtist);
              tv.setVisibility(View.VISIBLE);
            }
          }
          else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }
            if (line != null) {
              line.setVisibility(View.GONE);
            }
            if (tv != null) {
              tv.setVisibility(View.GONE);
            }
          }

          heading = trackInfoView.findViewById(R.id.album_heading);
          line = trackInfoView.findViewById(R.id.album_line);
          tv = (TextView) trackInfoView.findViewById(R.id.album_text);
          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (tv != null) {
              tv.setText(trackInfoAlbum);
              tv.setVisibility(View.VISIBLE);
            }
          }
          else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }
            if (line != null) {
              line.setVisibility(View.GONE);
            }
            if (tv != null) {
              tv.setVisibility(View.GONE);
            }
          }

          heading = trackInfoView.findViewById(R.id.year_heading);
          line = trackInfoView.findViewById(R.id.year_line);
          tv = (TextView) trackInfoView.findViewById(R.id.year_text);
          if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (tv != null) {
              tv.setText(trackInfoYear);
              tv.setVisibility(View.VISIBLE);
            }
          }
          else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }
            if (line != null) {
              line.setVisibility(View.GONE);
            }
            if (tv != null) {
              tv.setVisibility(View.GONE);
            }
          }

          heading = trackInfoView.findViewById(R.id.shoutcast_heading);
          line = trackInfoView.findViewById(R.id.shoutcast_line);
          tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (tv != null) {
              tv.setText(trackInfoShoutcast);
              tv.setVisibility(View.VISIBLE);
            }
          }
          else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }
            if (line != null) {
              line.setVisibility(View.GONE);
            }
            if (tv != null) {
              tv.setVisibility(View.GONE);
            }
          }

          heading = trackInfoView.findViewById(R.id.description_heading);
          line = trackInfoView.findViewById(R.id.description_line);
          tv = (TextView) trackInfoView.findViewById(R.id.description_text);

          if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (tv != null) {
              tv.setText(trackInfoDescription);
              tv.setVisibility(View.VISIBLE);

              // The scroll is posted so it runs after the new text has been laid out.
              final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
              if (scrollview != null) {
                scrollview.post(new Runnable() {
                  @Override
                  public void run() {
                    scrollview.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
          }
          else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }
            if (line != null) {
              line.setVisibility(View.GONE);
            }
            if (tv != null) {
              tv.setVisibility(View.GONE);
            }
          }
        }
        break;

      case DIALOG_GETTING_TRACK_INFO:
        // After recreation the managed progress dialog is prepared again, and this branch restarts
        // the lookup from the restored item.
        final AudioItem item = pendingTrackInfoItem;

        // With no item the dialog is removed through a post, after this prepare call has returned.
        if (item == null) {
          // nothing to look up; close the waiting dialog
          if (handler != null) {
            handler.post(new Runnable() {
              @Override
              public void run() {
                removeDialog(DIALOG_GETTING_TRACK_INFO);
              }
            });
          }

          break;
        }

        // Streams get stream info unless their uri failed before; the listener records a failure
        // in lastBadHtml before opening the dialog, so the next request for that stream skips the
        // network.
        if (item.type.isStream()) {
          // get the stream's Shoutcast info, unless the link failed before
          if (isNewHtml(item.uri)) {
            pendingTrackInfoItem = item;
            ShoutcastInfoTask task = new ShoutcastInfoTask(new ShoutcastInfoTask.Listener() {
              @Override
              public void onShoutcastInfo(ShoutcastInfo info) {
                if (info == null || info == ShoutcastInfo.empty()) {
                  lastBadHtml = item.uri;
                }
                showTrackInfo(item, info);
              }
            });
            trackInfoTask = task;
            task.execute(new String[] { item.uri });
          }
          else {
            showTrackInfo(item, ShoutcastInfo.empty());
          }
          break;
        }

        pendingTrackInfoItem = item;
        // The tag listener clears the lookup fields at once and posts the switch from the progress
        // dialog to the info dialog; an empty tag title falls back to the item's title.
        TrackInfoTask.Listener tagListener = new TrackInfoTask.Listener() {
          @Override
          public void onTrackInfo(final String title, final String album, final String artist, final String year) {
            trackInfoTask = null;
            pendingTrackInfoItem = null;
            if (handler != null) {
              handler.post(new Runnable() {
                @Override
                public void run() {
                  removeDialog(DIALOG_GETTING_TRACK_INFO);
                  trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                  trackInfoAlbum = album;
                  trackInfoArtist = artist;
                  trackInfoYear = year;
                  trackInfoShoutcast = "";
                  trackInfoDescription = item.description;
                  trackInfoScrollY = 0;
                  showingTrackInfo = true;
                  showDialog(DIALOG_TRACK_INFO);
                }
              });
            }
          }
        };

        // Asset tracks are read through a file descriptor from the app's assets, under the
        // playlist's folder when one is set; for folder F and file x.mp3 the path opened is
        // F/x.mp3.
        if (item.isAsset()) {
          AssetTagTask task = new AssetTagTask(tagListener);
          trackInfoTask = task;

          try {
            String filename = item.uri;
            String folderName = playlist.folder;
            // asset files can be put in folders under /assets
            if (folderName != null && !"".equals(folderName)) {
              filename = folderName + "/" + filename;
            }
            task.execute(new AssetFileDescriptor[] { getAssets().openFd(filename) });
          }
          catch (IOException e) {
            // If the asset cannot be opened, the lookup is dropped and the dialog shows the item's
            // own title and description with no tags.
            e.printStackTrace();
            trackInfoTask = null;
            pendingTrackInfoItem = null;
            if (handler != null) {
              handler.post(new Runnable() {
                @Override
                public void run() {
                  showTrackInfo(item, ShoutcastInfo.empty());
                }
              });
            }
          }
        }
        else {
          // Other tracks have their tags read from their uri.
          RemoteTagTask task = new RemoteTagTask(tagListener);
          trackInfoTask = task;
          task.execute(new String[] { item.uri });
        }
        break;
    }
  }


  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
    // is shown.
    MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
    if (shuffleMenu != null) {
      SubMenu shuffleSubMenu = shuffleMenu.getSubMenu();
      if (shuffleSubMenu != null) {
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        MenuItem item =
          shuffleSubMenu.findItem(
            shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }

    MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
    if (repeatMenu != null) {
      SubMenu repeatSubMenu = repeatMenu.getSubMenu();
      if (repeatSubMenu != null) {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        int itemId = R.id.repeat_mode_off;
        switch (repeatMode) {
          case ALL_TRACKS:
            itemId = R.id.repeat_mode_all;
            break;
          case OFF:
            itemId = R.id.repeat_mode_off;
            break;
          case ONE_TRACK:
            itemId = R.id.repeat_mode_single;
            break;
        }
        MenuItem item = repeatSubMenu.findItem(itemId);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // Finishes the parked sound request when the first result is a grant, treating an empty result
    // array as a denial; whatever the outcome, the parked request is cleared afterwards.
    switch (requestCode) {
      case REQUEST_EXTERNAL_STORAGE_FOR_RINGTONE:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case REQUEST_EXTERNAL_STORAGE_FOR_NOTIFICATION:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case REQUEST_EXTERNAL_STORAGE_FOR_ALARM:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    pendingPermissionType = -1;
    pendingTrackIndex = -1;
  }

  @Override
  protected void onRestart() {
    super.onRestart();

    // For expandable playlists the manager's last status picks the next step on return: EXPANDED
    // leads to another expansion, SAVED to a load with the one-day max age, and other states wait
    // for broadcasts.
    if (playlistExpandable) {
        AdManager.refresh();

        // check the playlist manager's state to see which step to execute next
        PlaylistStatus loaderState = Audio550583_PlaylistManager.readStatus(this);
        if (loaderState == PlaylistStatus.EXPANDED) {
          expandPlaylist();
        }
        else if (loaderState == PlaylistStatus.SAVED) {
          requestPlaylistLoad(PLAYLIST_MAX_AGE_DEFAULT);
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
    retainedInstance = true;

    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    // Saves the dialog and menu state. The description's scroll is read from the live dialog view
    // while it is showing; otherwise no scroll value is written and it restores as 0.
    if (pendingTrackInfoItem != null) {
        outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
    }
    outState.putString("LastBad7Html", lastBadHtml);

    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null) {
      View scrollview = trackInfoView.findViewById(R.id.scrollview);
      if (scrollview != null) {
        trackInfoScrollY = scrollview.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);

    outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
    outState.putBoolean("NeedRefreshAction", needRefresh);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

    outState.putString("StatusText", statusText);
  }

  @Override
  protected void onStart() {
    // Binds the audio service unless a binding exists or is under way, binds the cache service,
    // registers the three receivers and redraws the bar; the service callbacks complete the
    // picture once they connect.
    super.onStart();

    playerType = PodcastPreferences.getPlayerType(this);

    // bind to the service whenever this activity is active
    if (!serviceBound && !serviceBinding) {
      serviceBinding = true;
      Intent intent = new Intent("com.Cydelor.Musicofflineeminem.audio.action.START", null, this,
          AudioService.class);
      intent.putExtra("com.Cydelor.Musicofflineeminem.extra.PLAYER_TYPE", 0);
      bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }
    // bindService reports whether the binding was started, so onStop unbinds only in that case.
    cacheServiceBound = bindService(new Intent("com.Cydelor.Musicofflineeminem.AudioCache.action.START", null, this,
        AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

    if (audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("com.Cydelor.Musicofflineeminem.broadcast.STATE_CHANGED");
      filter.addAction("com.Cydelor.Musicofflineeminem.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.Cydelor.Musicofflineeminem.broadcast.POSITION_CHANGED");
      filter.addAction("com.Cydelor.Musicofflineeminem.broadcast.TRACK_CHANGED");
      filter.addAction("com.Cydelor.Musicofflineeminem.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");

      audioServiceReceiver = new AudioServiceReceiver();
      localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
    }

    if (ringtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.Cydelor.Musicofflineeminem.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.Cydelor.Musicofflineeminem.SetRingtoneService.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");

      ringtoneReceiver = new SetRingtoneReceiver();
      localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
    }

    if (playlistManagerReceiver == null) {
      IntentFilter filter = new IntentFilter(
          "com.Cydelor.Musicofflineeminem.Audio550583.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.Cydelor.Musicofflineeminem.Audio550583.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.Cydelor.Musicofflineeminem.Audio550583.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.Cydelor.Musicofflineeminem.Audio550583.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.Cydelor.Musicofflineeminem.Audio550583.PlaylistManager.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");

      playlistManagerReceiver = new PlaylistManagerReceiver();
      localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
    }

    refreshPlaybackUi();
  }

  @Override
  protected void onStop() {
    // Saves an expandable playlist unless the manager is already saving or expanding, then cancels
    // the cache sync, undoes both bindings, unregisters the receivers and drops the cached views
    // so they are looked up again after a restart.
    super.onStop();

    if (playlistExpandable && !Audio550583_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }

    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    if (serviceBound || serviceBinding) {
      unbindService(serviceConnection);
      serviceBound = false;
      serviceBinding = false;
    }
    if (cacheServiceBound) {
      unbindService(cacheServiceConnection);
      cacheServiceBound = false;
    }

    if (audioServiceReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }

    if (ringtoneReceiver != null) {
      localBroadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }

    if (playlistManagerReceiver != null) {
      localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }

    trackTitleView = null;
    seekBar = null;

    hideRefreshAction();
  }

  @Override
  protected void onUserLeaveHint() {}

  /**
   * Seek-bar ticker: it reschedules itself every 1000 ms while the service plays, and stops once
   * playback pauses, the service is gone or onStop has dropped the seek bar.
   */
  private Runnable progressRunnable = new Runnable() {
    @Override
    public void run() {
        if (audioService == null) {
            return;
        }

        if (seekBar != null) {
            int position = audioService.getPosition();
            if (position != -1) {
              seekBar.setProgress(position);
              setTimeCurrent(TimeFormat.format(position));
            }
            else {
              seekBar.setProgress(position);
              setTimeCurrent("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressRunnable, 1000);
            }
        }
    }
  };

  /**
   * Background pass over every playlist item with a cache entry. Its present flag is matched to
   * whether the cached file exists; with a service, queued downloads restart when online, stale
   * playing or streaming states become STOPPED, and the playing item gets STREAMING, PLAYING or
   * PAUSED. It returns whether anything changed, and onPostExecute redraws the list in that case.
   */
  final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
    /**
     * Set by the cache connection callback before execute.
     */
    Audio550583 owner;

    @Override
    protected final Boolean doInBackground(Void... params) {
      boolean syncedCache = false;

      if (owner.playlist == null || owner.cacheService == null) {
        return syncedCache;
      }

      boolean hasStorage = false;
      String state = Environment.getExternalStorageState();

      // Read-only media counts too, since only the existence of cached files is checked.
      if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
        // We can read the media
        hasStorage = true;
      }

      boolean connected = NetworkUtil.isConnected();

      if (owner.audioService != null) {
        boolean isPlayingPlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
        AudioItem playingItem;
        // Only when the service plays this playlist is its current item compared; otherwise
        // AudioItem.emptyItem() is compared.
        if (isPlayingPlaylist) {
          playingItem = owner.audioService.getCurrentItem();
        }
        else {
          playingItem = AudioItem.emptyItem();
        }

        final int size = owner.playlist.size();
        for (int i = 0; i < size && !isCancelled(); i++) {
          AudioItem item = owner.playlist.getItem(i);
          if (item == null) {
            continue;
          }
          String fromUri = item.uri;

          // check whether this item is the one that's playing on the main player
          boolean itemIsPlaying = false;
          if (playingItem != null && item.uri != null && playingItem.uri != null) {
            // Uris are compared after normalizeUri and ignoring case, so differently written forms
            // of the same uri match.
            itemIsPlaying = AudioItem.normalizeUri(item.uri).equalsIgnoreCase(AudioItem.normalizeUri(playingItem.uri));
          }

          if (owner.cacheService.containsItem(fromUri)) {
            CacheItem cacheItem = owner.cacheService.getItem(fromUri);
            // A present flag with no file behind it clears the flag; a DOWNLOADED status without
            // the flag sets it when the file exists, and otherwise falls back to NONE.
            if (cacheItem.present) {
              if (!(hasStorage && owner.isCachedFilePresent(cacheItem.fileName))) {
                // the cached file is no longer available
                owner.cacheService.setItemFlag(fromUri, false);
                syncedCache = true;
              }
            }
            else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
              if (hasStorage && owner.isCachedFilePresent(cacheItem.fileName)) {
                owner.cacheService.setItemFlag(fromUri, true);
              }
              else {
                owner.cacheService.setItemStatus(fromUri, CacheItem.Status.NONE);
              }
              syncedCache = true;
            }
            // The status here is the one read at the start of this item.
            CacheItem.Status downloadState = cacheItem.status;
            // A queued remote, non-stream download restarts only while the device is connected.
            if (connected && downloadState == CacheItem.Status.QUEUED) {
              if (item.isRemote() && !item.type.isStream()) {
                owner.cacheService.startDownload(item.uri);
              }
            }
            else if ((downloadState == CacheItem.Status.PLAYING || downloadState == CacheItem.Status.STREAMING)
                && (!isPlayingPlaylist || !itemIsPlaying)) {
              // the player isn't playing this item, reset its state
              owner.cacheService.setItemStatus(fromUri, CacheItem.Status.STOPPED);
              syncedCache = true;
            }
          }
          // The playing item's status follows the player: STREAMING or PLAYING while playing,
          // PAUSED while paused; in any other state the item is skipped.
          if (isPlayingPlaylist && itemIsPlaying) {
            CacheItem.Status playState;
            if (owner.audioService.isPlaying()) {
              if (owner.audioService.isStreaming()) {
                playState = CacheItem.Status.STREAMING;
              }
              else {
                playState = CacheItem.Status.PLAYING;
              }
            }
            else {
              if (!owner.audioService.isPaused()) {
                continue;
              }
              playState = CacheItem.Status.PAUSED;
            }
            owner.cacheService.setItemStatus(fromUri, playState);
            syncedCache = true;
          }
        }
      }
      else {
        // Without a service only file presence is reconciled, by the same rules as above.
        final int size = owner.playlist.size();
        for (int i = 0; i < size && !isCancelled(); i++) {
          AudioItem item = owner.playlist.getItem(i);
          if (item == null) {
            continue;
          }
          String fromUri = item.uri;
          if (owner.cacheService.containsItem(fromUri)) {
            CacheItem cacheItem = owner.cacheService.getItem(fromUri);
            if (cacheItem.present) {
              if (hasStorage && owner.isCachedFilePresent(cacheItem.fileName)) {
                continue;
              }
              owner.cacheService.setItemFlag(fromUri, false);
            }
            else {
              if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                continue;
              }
              if (hasStorage && owner.isCachedFilePresent(cacheItem.fileName)) {
                owner.cacheService.setItemFlag(fromUri, true);
              }
              else {
                owner.cacheService.setItemStatus(fromUri, CacheItem.Status.NONE);
              }
            }
            syncedCache = true;
          }
        }
      }

      return syncedCache;
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Boolean syncedCache) {
      // The list is redrawn only when the pass changed something and was not cancelled.
      if (!isCancelled() && syncedCache && owner.recyclerView != null) {
        RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }

  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }

  }

  /**
   * Follows the audio service's broadcasts; each one is ignored unless the service is playing this
   * activity's playlist.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if (!isPlayingPlaylist()) {
        return;
      }

      if ("com.Cydelor.Musicofflineeminem.broadcast.STATE_CHANGED".equals(action)) {
        String state = intent.getStringExtra("com.Cydelor.Musicofflineeminem.extra.STATE");

        // update player state UI
        AudioService.State servicestate = AudioService.State.valueOf(state);

        switch (servicestate) {
          // Playing redraws and stops blinking; Preparing shows the new title and zeroes the bar;
          // Paused starts the blink once; Stopped zeroes the bar and blanks the title unless
          // no_track is already shown. The list is redrawn after every state.
          case Playing: {
            refreshPlaybackUi();
            updatePlayPauseButtons(true);
            stopBlinking();
          }
          break;

          case Preparing: {
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            stopBlinking();
            // clear the seekbar to show the new track is loading
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setTimeCurrent("0:00");
          }
          break;

          case Paused: {
            updatePlayPauseButtons(false);
            // start blinking the current time
            if (blinkTimer != null && !blinkTimer.running) {
              blinkTimer.handler.postDelayed(blinkTimer.runnable, blinkTimer.interval);
              blinkTimer.running = true;
            }
          }
          break;

          case Stopped: {
            if (seekBar == null) {
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setTimeCurrent("0:00");
            updatePlayPauseButtons(false);
            stopBlinking();
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
          }
          break;

          default:
          break;
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else if ("com.Cydelor.Musicofflineeminem.broadcast.POSITION_CHANGED".equals(action)) {
        // The position extra defaults to 0, and nothing moves until the seek bar has been found.
        if (seekBar != null) {
          int position = intent.getIntExtra("com.Cydelor.Musicofflineeminem.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setTimeCurrent(TimeFormat.format(position));
        }
      }
      else if ("com.Cydelor.Musicofflineeminem.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String response = intent.getStringExtra("com.Cydelor.Musicofflineeminem.extra.NOW_PLAYING_TEXT");
        // An empty text shows no_track; while the service is stopped and a title is shown, the
        // text is blanked instead.
        if (response == null || response.length() == 0) {
          response = getString(R.string.no_track);
        }
        else if (audioService != null && audioService.getState() == AudioService.State.Stopped
            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
          response = "";
        }
        setTrackTitle(response);
      }
      else if ("com.Cydelor.Musicofflineeminem.broadcast.TRACK_CHANGED".equals(action)) {
      }
      else if ("com.Cydelor.Musicofflineeminem.broadcast.ERROR".equals(action)) {
        String error = intent.getStringExtra("com.Cydelor.Musicofflineeminem.extra.ERROR_MESSAGE");
        // An error message replaces the title text.
        if (error != null) {
          setTrackTitle(error);
        }
      }
    }
  }

  /**
   * Turns SetRingtoneService's result into a toast naming the sound type from the RINGTONE_TYPE
   * extra.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      int type = intent.getIntExtra("com.Cydelor.Musicofflineeminem.SetRingtoneService.RINGTONE_TYPE", -1);

      if ("com.Cydelor.Musicofflineeminem.SetRingtoneService.RINGTONE_SET".equals(action)) {
        Toast.makeText(Audio550583.this, getString(R.string.sound_set, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
      }
      else if ("com.Cydelor.Musicofflineeminem.SetRingtoneService.ERROR".equals(action)) {
        Toast.makeText(Audio550583.this, getString(R.string.unable_to_set_sound, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
      }
    }
  }

  /**
   * Adopts playlists produced by the playlist manager and moves the load, expand and error steps
   * along.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.Cydelor.Musicofflineeminem.Audio550583.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Whether the service plays this activity's list is decided before the new playlist
        // replaces the old one; a service with no list counts as well.
        boolean isPlayingExpandablePlaylist =
          audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist pl = Audio550583_PlaylistManager.getCurrentPlaylist();
        if (pl != null) {
          playlist = pl;
          // overwrite the playlist's shuffle and repeat modes with the saved values
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          // sync our playlist with the one in the audio service
          syncPlaylistWithService(playlist);
          refreshAdapter();
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());

          // The loaded playlist is saved back through the manager.
          savePlaylist();

          if (isPlayingExpandablePlaylist) {
            // set the service's playlist to our playlist
            audioService.setPlaylist(playlist);
            audioService.savedTrackCount = 0;
          }

          // set up the track title and seek times
          refreshPlaybackUi();

          if (audioService != null && isPlayingPlaylist()
              && audioService.getState() == AudioService.State.Paused) {
            // start blinking the current time
            if (blinkTimer != null && !blinkTimer.running) {
              blinkTimer.handler.postDelayed(blinkTimer.runnable, blinkTimer.interval);
              blinkTimer.running = true;
            }
          }
        }
      }
      else if ("com.Cydelor.Musicofflineeminem.Audio550583.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
          .equals(action)) {
        // Nothing could be loaded, so the playlist is rebuilt from the resource arrays.
        expandPlaylist();
      }
      else if ("com.Cydelor.Musicofflineeminem.Audio550583.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
          .equals(action)) {
        // Expansion is adopted like a load, but without saving or redrawing the bar, and the
        // spinner is removed at the end.
        boolean isPlayingExpandablePlaylist =
          audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist pl = Audio550583_PlaylistManager.getCurrentPlaylist();
        if (pl != null) {
          playlist = pl;
          // overwrite the playlist's shuffle and repeat modes with the saved values
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          // sync our playlist with the one in the audio service
          syncPlaylistWithService(playlist);
          refreshAdapter();
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());

          if (isPlayingExpandablePlaylist) {
            // set the service's playlist to our playlist
            audioService.setPlaylist(playlist);
            audioService.savedTrackCount = 0;
          }
        }

        hideRefreshAction();
      }
      else if ("com.Cydelor.Musicofflineeminem.Audio550583.PlaylistManager.broadcast.PLAYLIST_SAVED"
          .equals(action)) {
      }
      else if ("com.Cydelor.Musicofflineeminem.Audio550583.PlaylistManager.broadcast.ERROR".equals(action)) {
        String statusString = intent.getStringExtra("com.Cydelor.Musicofflineeminem.PlaylistManager.extra.STATUS");
        if (statusString != null) {
          // valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus
          // constant, so the manager must send exact constant names.
          PlaylistStatus status = PlaylistStatus.valueOf(statusString);
          switch (status) {
            case ERROR_EXPANDING:
              {
                // Of the error states, only an expansion error changes the UI, by removing the
                // spinner.
                hideRefreshAction();
              }
              break;

            case ERROR_LOADING:
              {
              }
              break;

            case ERROR_SAVING:
              {
              }
              break;

            default:
              break;
          }
        }

      }
    }
  }

}
