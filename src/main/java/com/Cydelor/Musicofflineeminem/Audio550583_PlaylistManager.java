/*
 * An IntentService that loads, expands and saves playlists on its worker thread, one intent at a
 * time, and reports each outcome as a local broadcast. Progress is kept as a PlaylistStatus, both
 * in a field and in shared preferences, so other components can poll it through the static read
 * helpers. The last loaded or expanded playlist lives in a static field. Expanding builds a new
 * playlist from it plus track arrays taken from resources, and can save the result afterwards. A
 * cancel intent is handled in onStartCommand on the main thread: it marks the active loader and
 * builder cancelled, so the worker's checks see it, and then stops the service.
 */
package com.Cydelor.Musicofflineeminem;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio550583_PlaylistManager extends IntentService {

	/**
	 * IntentService uses this name for its worker thread.
	 */
	public Audio550583_PlaylistManager() {
		super("Audio550583_PlaylistManager");
	}
	 
	/**
	 * These fields are volatile because the worker thread writes them while onStartCommand and
	 * onDestroy read or change them on the main thread.
	 */
	private volatile Playlist.Loader loader;
	private volatile Playlist.Builder expander;
	/**
	 * Only a cancel intent sets this, and nothing clears it, so later load and expand intents
	 * handled by this instance also report cancellation.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	/**
	 * setStatus keeps this in-memory copy in step with the persisted value.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * This is static, so the playlist outlives a single service instance and is shared with
	 * callers of the static getter and setter.
	 */
	private static Playlist currentPlaylist = null;

	static final String prefsName = "com.Cydelor.Musicofflineeminem.Audio550583.PlaylistManager";
	static final String actionPrefix = prefsName + '.';
	// extras use a different prefix than actions and broadcasts
	static final String extraPrefix = "com.Cydelor.Musicofflineeminem.PlaylistManager.";

	final static String ACTION_LOAD_PLAYLIST = actionPrefix + "action.LOAD";
	final static String ACTION_EXPAND_PLAYLIST = actionPrefix + "action.EXPAND";
	final static String ACTION_SAVE_PLAYLIST = actionPrefix + "action.SAVE";
	final static String ACTION_CANCEL_PLAYLIST_ACTION = actionPrefix + "action.CANCEL";
	final static String BROADCAST_PLAYLIST_LOADED = actionPrefix + "broadcast.PLAYLIST_LOADED";
	final static String BROADCAST_PLAYLIST_NOT_LOADED = actionPrefix + "broadcast.PLAYLIST_NOT_LOADED";
	final static String BROADCAST_PLAYLIST_EXPANDED = actionPrefix + "broadcast.PLAYLIST_EXPANDED";
	final static String BROADCAST_PLAYLIST_SAVED = actionPrefix + "broadcast.PLAYLIST_SAVED";
	final static String BROADCAST_ERROR = actionPrefix + "broadcast.ERROR";
	final static String PREF_STATUS = "STATUS";

	final static String EXTRA_FILENAME = extraPrefix + "extra.FILENAME";
	final static String EXTRA_MAX_AGE_MILLISECS = extraPrefix + "extra.MAX_AGE_MILLISECS";
	final static String EXTRA_FILES_RES_ID = extraPrefix + "extra.FILES_RES_ID";
	final static String EXTRA_TITLES_RES_ID = extraPrefix + "extra.TITLES_RES_ID";
	final static String EXTRA_DESCRIPTIONS_RES_ID = extraPrefix + "extra.DESCRIPTIONS_RES_ID";
	final static String EXTRA_TRACK_TYPES_RES_ID = extraPrefix + "extra.TRACK_TYPES_RES_ID";
	final static String EXTRA_SAVE_AFTER_EXPANDING = extraPrefix + "extra.SAVE_AFTER_EXPANDING";
	final static String EXTRA_STATUS = extraPrefix + "extra.STATUS";
	final static String EXTRA_PLAYLIST_ID = extraPrefix + "extra.PLAYLIST_ID";

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio550583_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public static String getActionPrefix() {
		return actionPrefix;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(final Playlist newPlaylist) {
		currentPlaylist = newPlaylist;
	}

	/**
	 * Returns UNKNOWN when no status has ever been stored; a stored name that matches no constant
	 * makes valueOf throw.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains(PREF_STATUS))
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		return status;
	}


	/**
	 * commit writes synchronously, so a poller on another thread sees the new status before the
	 * next step runs.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(prefsName, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString(PREF_STATUS, newStatus.name());
				ed.commit();
			}
		}
	}

	/**
	 * These helpers read the persisted status, not the field, so callers need only a
	 * ContextWrapper and no service instance.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(final ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Returns null when the playlist is stale, missing, failed or cancelled, and sets the matching
	 * status, except when cancelled. Example: with a one-day max age and a file written two days
	 * ago, age exceeds maxAge, so the status is STALE.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.Loader();

		try {
			// The current time is taken before loading, so time spent reading the file does not
			// count towards the age.
			long now = System.currentTimeMillis();
			loader.load(this, filename);
			if (!loader.isCancelled() && (loader.state != Playlist.Loader.State.FAILED)) {
				long age = now - loader.timestamp;
				// A max age of 0 or less turns the check off, and a timestamp in the future, which
				// gives a negative age, also counts as stale.
				if ((maxAge > 0L) && ((age < 0L) || (age > maxAge))) {
					setStatus(PlaylistStatus.STALE);
				} else {
					playlist = new Playlist(loader, this);
					setStatus(PlaylistStatus.FRESH);
					// Send the loaded playlist to AudioService
					AudioService.onPlaylistLoaded(playlist);
				}
			} else if (!loader.isCancelled()) {
				// Reached only for a failed load that was not cancelled; a cancelled load leaves
				// the status for onHandleIntent to set.
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * Checks its arguments, writes the playlist through a loader into the app's private file, and
	 * broadcasts either SAVED or an error. Any IOException, including one from flush or close,
	 * ends in ERROR_SAVING.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if ((playlist == null) || (filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Replacing the loader field lets onStartCommand mark this save cancelled.
		loader = new Playlist.Loader(playlist);
		try {
			loader.state = Playlist.Loader.State.SAVING;
			DataOutputStream dos = null;

			try {
				dos = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
				loader.write(dos);
				loader.state = Playlist.Loader.State.DONE;
			} catch (IOException e) {
				loader.state = Playlist.Loader.State.FAILED;
				throw e;
			} finally {
				if (dos != null) {
					// Flushing inside a try lets close run even when flush throws.
					try {
						dos.flush();
					} finally {
						dos.close();
					}
				}
			}
			setStatus(PlaylistStatus.SAVED);
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(intent);
			// Returning here skips the error tail, which only the outer catch reaches.
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast needs this manager, and IntentService calls onCreate before any intent
		// is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// An unfinished load or save is marked cancelled unless the status is SAVING; the builder
		// is cancelled only while pending or running.
		if ((status != PlaylistStatus.SAVING) && (loader != null))
			if ((loader.state == Playlist.Loader.State.LOADING) || (loader.state == Playlist.Loader.State.SAVING))
				loader.state = Playlist.Loader.State.CANCELLED;
		if ((expander != null) && ((expander.state == Playlist.Builder.State.PENDING) || (expander.state == Playlist.Builder.State.RUNNING)))
				expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent is ignored.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				Playlist playlist = null;

				// LOADING is set before the extras are read, so pollers see it at once.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The one-day default is used only when the intent has no max age;
				// createLoadIntent always passes 0.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

				if ((filename != null) && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAge);

					// Cancellation is checked first because loadPlaylist also returns null when
					// cancelled. A cancelled builder left over from an earlier expand counts here
					// too.
					if (cancelled || 
							((loader != null) && loader.isCancelled()) ||
							((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist == null) {
						// This broadcast carries the status (STALE, NOT_FOUND or ERROR_LOADING) so
						// receivers can tell why nothing loaded.
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcast);
					} else if (playlist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is set before the broadcast is sent, so receivers that
						// call getCurrentPlaylist get the new playlist.
						currentPlaylist = playlist;
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
				} else {
					// Reached when the filename extra is missing or empty.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				// The base playlist comes from the static field; when it is null the error
				// broadcast carries neither a filename nor an id.
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist basePlaylist = currentPlaylist;
				if (basePlaylist != null) {
					final String basePlaylistId = basePlaylist.id;
					Playlist playlist = null;
					// Each extra names a string-array resource, and the four arrays go together
					// into addTracks.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off, but a null one passes this check, and
					// savePlaylist then reports ERROR_SAVING.
					final boolean saveAfter = (!"".equals(filename)) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError (null, basePlaylist.id);
					} else if (basePlaylist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// The builder keeps the base id and name, and is given the base's
							// index, repeat, shuffle and position so playback state carries over.
							expander = new Playlist.Builder(basePlaylist.id, basePlaylist.name);

			       			if (expander != null) {
			       				final String[] files;
			       				final String[] titles;
			       				final String[] descs;
			       				final String[] trackTypes;
			       				files = resources.getStringArray(filesResId);
			       				titles = resources.getStringArray(titlesResId);
			       				descs = resources.getStringArray(descriptionsResId);
			       				trackTypes = resources.getStringArray(trackTypesResId);
			       				expander.currentIndex = basePlaylist.currentIndex;
			       				expander.repeatMode = basePlaylist.repeatMode;
			       				expander.shuffleMode = basePlaylist.shuffleMode;
			       				expander.position = basePlaylist.position;
			       				playlist = expander.addTracks(files, titles, descs, trackTypes).build();
							}
						}
					}

	       			// The builder is checked after build, so a cancel that arrives during
	       			// expansion wins over a built result.
	       			if ((expander != null) && expander.isCancelled()) {
	       				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylistId);
	       			} else if (playlist != null) {
	       				setStatus(PlaylistStatus.EXPANDED);
	       				// AudioService gets the expanded playlist, before currentPlaylist is replaced.
	       				AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						// The save runs after the expanded broadcast and moves the status on to
						// SAVING, then SAVED or ERROR_SAVING.
						if (saveAfter)
							savePlaylist(playlist, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, basePlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// A null current playlist makes savePlaylist report ERROR_SAVING.
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL_PLAYLIST_ACTION.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	    // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
	    // effect while the worker is busy; the queued cancel intent then does nothing.
	    if ((intent != null) && ACTION_CANCEL_PLAYLIST_ACTION.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null)
				loader.state = Playlist.Loader.State.CANCELLED;
			if (expander != null)
				expander.cancel();
			// stopSelf without a start id stops the service even while other intents are still
			// queued.
			stopSelf();
	    }
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * The error broadcast always carries the current status name, and adds the filename and
	 * playlist id only when they are given.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcast.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcast);
	}

}
