package com.Cydelor.Musicofflineeminem;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays a playlist's tracks with a MediaPlayer, started with the PLAY, PAUSE, STOP, PREVIOUS and
 * NEXT actions and bound through LocalBinder. Every change is reported as a local broadcast.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	public enum State { Stopped, Preparing, Playing, Paused }

	private static final String ACTION_PREFIX = "com.Cydelor.Musicofflineeminem.audio.action.";
	private static final String BROADCAST_PREFIX = "com.Cydelor.Musicofflineeminem.broadcast.";
	private static final String EXTRA_PREFIX = "com.Cydelor.Musicofflineeminem.extra.";
	private static final String CHANNEL_ID = "audio_playback";
	private static final int NOTIFICATION_ID = 1;

	/** The live service, which the playlist manager hands new playlists; cleared in onDestroy. */
	private static AudioService instance;

	/** Zeroed by the screen when it hands a playlist over. */
	public int savedTrackCount;
	/** Set when playback stopped after the last track; a PLAY then starts from the first. */
	private boolean completed;
	private Playlist playlist;
	private AudioItem item;
	private String nowPlayingText = "";
	private MediaPlayer player;
	private State state = State.Stopped;
	/** A PLAY that waits for the playlist manager to load the playlist it names. */
	private String pendingPlaylistId;
	private int pendingTrackIndex;
	private LocalBroadcastManager broadcastManager;

	public String getPlayAction() {
		return ACTION_PREFIX + "PLAY";
	}

	public String getPauseAction() {
		return ACTION_PREFIX + "PAUSE";
	}

	public String getStopAction() {
		return ACTION_PREFIX + "STOP";
	}

	public String getPreviousAction() {
		return ACTION_PREFIX + "PREVIOUS";
	}

	public String getNextAction() {
		return ACTION_PREFIX + "NEXT";
	}

	public State getState() {
		return state;
	}

	public boolean isStopped() {
		return state == State.Stopped;
	}

	public boolean isPaused() {
		return state == State.Paused;
	}

	public boolean isPlaying() {
		return state == State.Playing;
	}

	/** True when a track is prepared, playing or paused. */
	public boolean isReady() {
		return state == State.Playing || state == State.Paused;
	}

	public boolean isStreaming() {
		return item != null && item.type.isStream();
	}

	public int getDuration() {
		return isReady() ? player.getDuration() : -1;
	}

	public int getPosition() {
		return isReady() ? player.getCurrentPosition() : -1;
	}

	public void seekTo(int millis) {
		if (isReady()) {
			player.seekTo(millis);
			send(broadcast("POSITION_CHANGED").putExtra(EXTRA_PREFIX + "SEEK_POSITION", millis));
		}
	}

	public String getNowPlayingText() {
		return nowPlayingText;
	}

	/** The track last given to the player, or null before any. */
	public AudioItem getCurrentItem() {
		return item;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	public void setCompleted(boolean completed) {
		this.completed = completed;
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
	}

	public Playlist.RepeatMode getRepeatMode() {
		return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	static void onPlaylistLoaded(Playlist loaded) {
		handOver(loaded);
	}

	static void onPlaylistExpanded(Playlist expanded) {
		handOver(expanded);
	}

	/** The playlist manager calls from its worker thread; the service takes the playlist on the main thread. */
	private static void handOver(final Playlist newPlaylist) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (instance != null && newPlaylist != null) {
					instance.takePlaylist(newPlaylist);
				}
			}
		});
	}

	private void takePlaylist(Playlist newPlaylist) {
		if (newPlaylist.id != null && newPlaylist.id.equals(pendingPlaylistId)) {
			pendingPlaylistId = null;
			playlist = newPlaylist;
			play(pendingTrackIndex);
		} else if (newPlaylist.isSameAs(playlist)) {
			// keep the current track, wherever it is in the new list
			newPlaylist.setCurrentIndex(newPlaylist.items.indexOf(playlist.getCurrentItem()));
			newPlaylist.playerState = state;
			playlist = newPlaylist;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new LocalBinder<>(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		broadcastManager = LocalBroadcastManager.getInstance(this);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
					getString(R.string.playback_notification_channel), NotificationManager.IMPORTANCE_LOW);
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
		}
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = (intent != null) ? intent.getAction() : null;
		if (getPlayAction().equals(action)) {
			int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", -1);
			String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
			if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
				requestPlaylist(playlistId, index,
						(PendingIntent) intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT"));
			} else {
				play(index);
			}
		} else if (getPauseAction().equals(action)) {
			if (state == State.Playing) {
				player.pause();
				setState(State.Paused);
				stopForeground(false);
			}
		} else if (getStopAction().equals(action)) {
			stop();
		} else if (getPreviousAction().equals(action)) {
			if (playlist != null && playlist.previous()) {
				startTrack();
			}
		} else if (getNextAction().equals(action)) {
			if (playlist != null && playlist.next(Playlist.AdvanceMode.MANUAL)) {
				startTrack();
			}
		}
		return START_NOT_STICKY;
	}

	/** Asks the playlist manager for the playlist; takePlaylist plays the track once it comes. */
	private void requestPlaylist(String playlistId, int index, PendingIntent loadIntent) {
		pendingPlaylistId = playlistId;
		pendingTrackIndex = index;
		if (loadIntent != null) {
			try {
				loadIntent.send();
			} catch (PendingIntent.CanceledException e) {
				// nothing will load it
				pendingPlaylistId = null;
			}
		}
	}

	/**
	 * Plays the track at index, or the current one when index is not a track. The track that is
	 * already loaded goes on from where it is; a completed playlist starts again from the first
	 * track in play order.
	 */
	private void play(int index) {
		if (playlist == null || playlist.size() == 0) {
			return;
		}
		if (completed || (!playlist.isValidIndex(index) && !playlist.isValidIndex(playlist.currentIndex))) {
			// from no current track, next() moves to the first track in play order
			playlist.currentIndex = -1;
			playlist.next(Playlist.AdvanceMode.MANUAL);
		} else {
			playlist.setCurrentIndex(index);
		}
		if (isReady() && AudioItem.areEqual(item, playlist.getCurrentItem())) {
			if (state == State.Paused) {
				player.start();
				setState(State.Playing);
				startForeground(NOTIFICATION_ID, buildNotification());
			}
			return;
		}
		startTrack();
	}

	/** Prepares the playlist's current track; onPrepared starts it. */
	private void startTrack() {
		releasePlayer();
		item = playlist.getCurrentItem();
		completed = false;
		nowPlayingText = item.title.isEmpty() ? item.uri : item.title;
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			setDataSource(player, item);
			player.prepareAsync();
		} catch (IOException | IllegalArgumentException | SecurityException e) {
			stop();
			sendError(getString(R.string.playback_error, nowPlayingText));
			return;
		}
		setState(State.Preparing);
		send(broadcast("NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", nowPlayingText));
		send(broadcast("TRACK_CHANGED"));
	}

	/** An asset from the app's assets; a remote track from the download cache when it holds the file, else from its URL. */
	private void setDataSource(MediaPlayer mp, AudioItem track) throws IOException {
		if (track.isAsset()) {
			String folder = playlist.folder;
			AssetFileDescriptor afd = getAssets().openFd((folder == null || folder.isEmpty()) ? track.uri : folder + "/" + track.uri);
			try {
				mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			} finally {
				afd.close();
			}
			return;
		}
		String source = track.uri;
		AudioCacheMap map = AudioCacheService.findCache("audio_cache.dat");
		if (!track.type.isStream() && map != null && map.isCached(track.uri)
				&& new File(map.getFilePath(track.uri)).exists()) {
			source = map.getFilePath(track.uri);
		}
		mp.setDataSource(source);
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		mp.start();
		setState(State.Playing);
		startForeground(NOTIFICATION_ID, buildNotification());
	}

	/** At a track's end the playlist's repeat mode picks the next track; with none left, playback stops completed. */
	@Override
	public void onCompletion(MediaPlayer mp) {
		if (playlist != null && playlist.next(Playlist.AdvanceMode.AUTOMATIC)) {
			startTrack();
		} else {
			stop();
			completed = true;
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		stop();
		sendError(getString(R.string.playback_error, nowPlayingText));
		return true;
	}

	private void stop() {
		releasePlayer();
		setState(State.Stopped);
		stopForeground(true);
		stopSelf();
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	private void setState(State newState) {
		state = newState;
		if (playlist != null) {
			playlist.playerState = newState;
		}
		send(broadcast("STATE_CHANGED").putExtra(EXTRA_PREFIX + "STATE", newState.name())
				.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", PodcastPreferences.getPlayerType(this).ordinal()));
	}

	/** Sent after the Stopped state, whose handler on the screen blanks the title that this sets. */
	private void sendError(String message) {
		send(broadcast("ERROR").putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message));
	}

	private static Intent broadcast(String name) {
		return new Intent(BROADCAST_PREFIX + name).addCategory(Intent.CATEGORY_DEFAULT);
	}

	private void send(Intent intent) {
		broadcastManager.sendBroadcast(intent);
	}

	/** Shows what plays; a tap opens the playlist's owner activity. */
	private Notification buildNotification() {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(android.R.drawable.ic_media_play)
				.setContentTitle(nowPlayingText)
				.setOnlyAlertOnce(true)
				.setShowWhen(false);
		if (playlist != null && playlist.ownerClassName != null) {
			Intent intent = new Intent().setClassName(this, playlist.ownerClassName)
					.putExtra("fromNotification", true)
					.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			builder.setContentIntent(PendingIntent.getActivity(this, RequestCodes.next(), intent,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		}
		return builder.build();
	}
}
