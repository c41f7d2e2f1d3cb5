/*
 * Drives the Audio550583 screen together with the AudioService instance that ScreenHost holds,
 * under Robolectric. Each clip named in the track files array is registered as a 3000 ms medium
 * for the shadow MediaPlayer. Tests open the screen, act on its views, menu items or the service,
 * then call run(). run() idles the main looper and hands each start intent aimed at AudioService
 * to that same instance. Time moves only through elapse(), so progress labels, blinking and track
 * ends are checked at exact millisecond points against both service state and screen.
 */
package com.Cydelor.Musicofflineeminem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.view.View;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Playback from the screen, through the real Audio550583 and AudioService. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

	/**
	 * Length in milliseconds of every registered clip; the seek bar maximum must equal it, and
	 * elapsing this much after a track starts reaches its end.
	 */
	private static final int CLIP = 3000;
	/**
	 * Prefix for the service's intent extras; tests append TRACK_INDEX, PLAYLIST_ID and
	 * PLAYLIST_LOAD_INTENT.
	 */
	private static final String EXTRA = "com.Cydelor.Musicofflineeminem.extra.";
	private final Application app = RuntimeEnvironment.getApplication();
	private ScreenHost host;
	private AudioService service;
	private Audio550583 screen;

	@Before
	public void setUp() throws IOException {
		// The host's player knows a clip, as a device decodes it, by where it lies in the package.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		// MediaInfo(CLIP, 0) gives each clip 3000 ms and no preparation delay, so completion fires
		// after CLIP ms of looper time.
		for (String clip : app.getResources().getStringArray(R.array.Audio550583_track_files)) {
			ShadowMediaPlayer.addMediaInfo(clip(clip), new ShadowMediaPlayer.MediaInfo(CLIP, 0));
		}
		host = new ScreenHost();
		service = host.player;
	}

	/**
	 * Must yield exactly the key that setUp's transform produces for the same asset, or media info
	 * and exceptions registered with it are never looked up; the descriptor is closed once its
	 * offset is read.
	 */
	private DataSource clip(String name) throws IOException {
		try (AssetFileDescriptor afd = app.getAssets().openFd(name)) {
			return DataSource.toDataSource("asset@" + afd.getStartOffset());
		}
	}

	private void open(Intent intent) {
		screen = host.open(intent);
		run();
	}

	/** Lets the main looper catch up, handing the service what the screen started. */
	private void run() {
		shadowOf(Looper.getMainLooper()).idle();
		// Drains every recorded start; only those naming AudioService are delivered, so starts for
		// other services, such as the playlist manager, are dropped.
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
			if (i.getComponent().getClassName().equals(AudioService.class.getName())) {
				// Robolectric records started services without running them, so the intent goes
				// straight to the held instance with flags 0 and start id 1.
				service.onStartCommand(i, 0, 1);
			}
		}
		// Idles again so what the service posted in answer is applied before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void elapse(int millis) {
		// idleFor moves the looper clock forward and runs tasks due in that span, advancing the
		// player and delayed screen updates; run() then delivers any starts they made.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		run();
	}

	private void click(int id) {
		screen.findViewById(id).performClick();
		run();
	}

	private void menu(int id) {
		shadowOf(screen).clickMenuItem(id);
		run();
	}

	/**
	 * findViewByPosition returns null for a row that is not laid out, so the position must be on
	 * screen.
	 */
	private void tap(int track) {
		((RecyclerView) screen.findViewById(R.id.recycler)).getLayoutManager().findViewByPosition(track).performClick();
		run();
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private int shown(int id) {
		return screen.findViewById(id).getVisibility();
	}

	private int current() {
		return service.getPlaylist().getCurrentIndex();
	}

	@Test
	public void tappingATrackPlaysIt() {
		open(new Intent());
		tap(1);
		assertEquals(AudioService.State.Playing, service.getState());
		assertEquals(1, current());
		assertEquals(View.GONE, shown(R.id.play));
		assertEquals(View.VISIBLE, shown(R.id.pause));
		assertEquals("Middle Tone", text(R.id.track_title));
		assertEquals(CLIP, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
		// The current-time label shows minutes and two-digit seconds: 0:01 after one second, 0:02
		// after two.
		elapse(1000);
		assertEquals("0:01", text(R.id.time_current));
		elapse(1000);
		assertEquals("0:02", text(R.id.time_current));
	}

	@Test
	public void pauseBlinksPlayResumesPrevNextMoveAndStopStops() {
		open(new Intent());
		tap(1);
		elapse(1000);
		click(R.id.pause);
		assertEquals(AudioService.State.Paused, service.getState());
		assertEquals(View.VISIBLE, shown(R.id.play));
		int paused = service.getPosition();
		assertNotEquals(0, paused);
		// While paused the label blinks: hidden 500 ms after the pause, shown again at 1000 ms.
		elapse(500);
		assertEquals(View.INVISIBLE, shown(R.id.time_current));
		elapse(500);
		assertEquals(View.VISIBLE, shown(R.id.time_current));
		click(R.id.play);
		assertEquals(AudioService.State.Playing, service.getState());
		assertTrue(service.getPosition() >= paused);
		click(R.id.next);
		assertEquals(2, current());
		click(R.id.prev);
		assertEquals(1, current());
		assertEquals("Middle Tone", service.getNowPlayingText());
		menu(R.id.stop);
		assertEquals(AudioService.State.Stopped, service.getState());
		assertEquals(View.VISIBLE, shown(R.id.play));

		// With the service handed a one-track playlist, next from the screen still moves the
		// screen's playlist from 1 to 2, leaves the new one at 0 and starts nothing.
		Playlist mine = service.getPlaylist();
		Playlist other = new Playlist.Builder("other", "Other").addTracks(new String[] { "track3.wav" }, null, null, null).build();
		service.setPlaylist(other);
		click(R.id.next);
		assertEquals(2, mine.getCurrentIndex());
		assertEquals(0, other.getCurrentIndex());
		assertEquals(AudioService.State.Stopped, service.getState());
	}

	@Test
	public void draggingTheSeekBarSeeks() {
		open(new Intent());
		tap(0);
		SeekBar bar = screen.findViewById(R.id.seekbar);
		// Calls the listener with fromUser true, as a drag to 2000 ms would.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2000, true);
		run();
		assertEquals(2000, service.getPosition());
		assertEquals("0:02", text(R.id.time_current));
	}

	@Test
	public void shuffleTurnsOnAndOff() {
		open(new Intent());
		ImageView shuffle = screen.findViewById(R.id.indicator_shuffle);
		ImageView play = screen.findViewById(R.id.play);
		click(R.id.indicator_shuffle);
		assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		assertEquals(play.getColorFilter(), shuffle.getColorFilter());
		assertEquals("SHUFFLE", prefs("PLAYLIST_MODE"));
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
		// Sorting a copy checks the shuffled sequence is a permutation of 0, 1 and 2 without
		// depending on its random order.
		List<Integer> order = new ArrayList<>(service.getPlaylist().sequence);
		Collections.sort(order);
		assertEquals(Arrays.asList(0, 1, 2), order);
		menu(R.id.shuffle_mode_off);
		assertNotEquals(play.getColorFilter(), shuffle.getColorFilter());
		assertEquals("SEQUENTIAL", prefs("PLAYLIST_MODE"));
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
	}

	private String prefs(String key) {
		return app.getSharedPreferences("com.Cydelor.Musicofflineeminem.AudioActivity", 0).getString(key, null);
	}

	@Test
	public void repeatCyclesAndTheServiceFollowsAtTrackEnd() {
		open(new Intent());
		ImageView repeat = screen.findViewById(R.id.indicator_repeat);
		click(R.id.indicator_repeat);
		assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		assertEquals(((ImageView) screen.findViewById(R.id.play)).getColorFilter(), repeat.getColorFilter());
		assertEquals("ONE_TRACK", prefs("REPEAT_MODE"));
		tap(2);
		// With ONE_TRACK, the end of track 2 plays it again: index stays 2 and the service keeps
		// Playing.
		elapse(CLIP);
		assertEquals(2, current());
		assertEquals(AudioService.State.Playing, service.getState());
		menu(R.id.repeat_mode_all);
		// Under ALL_TRACKS the end of the last track wraps to index 0.
		elapse(CLIP);
		assertEquals(0, current());
		click(R.id.indicator_repeat);
		assertEquals(screen.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
		assertEquals("OFF", prefs("REPEAT_MODE"));
		assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());
	}

	@Test
	public void autoPlayTrackPlaysOnceConnected() {
		open(new Intent().putExtra("AutoPlayTrack", 2));
		assertEquals(AudioService.State.Playing, service.getState());
		assertEquals(2, current());
		assertEquals("High Tone", text(R.id.track_title));
		// A rotation after the user picked another track leaves that one playing.
		tap(0);
		elapse(1000);
		host.controller.recreate();
		screen = host.controller.get();
		run();
		// The new instance's intent still carries AutoPlayTrack 2, yet track 0 stays current at
		// 1000 ms or more, so the extra was not replayed and the track not restarted.
		assertEquals(0, current());
		assertTrue(service.getPosition() >= 1000);
	}

	@Test
	public void shareSendsTheListeningToText() {
		open(new Intent());
		menu(R.id.share);
		assertEquals(screen.getString(R.string.listening_to, "Low Tone"), shared());
		tap(1);
		menu(R.id.share);
		assertEquals(screen.getString(R.string.listening_to, "Middle Tone"), shared());
		// A hand-built context item with item id 2 and group id 4, passed straight to the handler,
		// shares High Tone, the title at index 2.
		RoboMenuItem item = new RoboMenuItem(2);
		item.setGroupId(4);
		screen.onContextItemSelected(item);
		assertEquals(screen.getString(R.string.listening_to, "High Tone"), shared());
	}

	private String shared() {
		Intent sent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		return sent.getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void playAfterTheLastTrackEndedStartsFromTheFirstInPlayOrder() {
		open(new Intent());
		menu(R.id.shuffle_mode_on);
		List<Integer> order = service.getPlaylist().sequence;
		tap(order.get(2));
		elapse(CLIP);
		assertEquals(AudioService.State.Stopped, service.getState());
		// Play after stopping at the end starts again from the first index of the sequence, not
		// from the track that just ended.
		click(R.id.play);
		assertEquals(AudioService.State.Playing, service.getState());
		assertEquals(order.get(0).intValue(), current());
	}

	@Test
	public void aTrackThatCannotOpenShowsTheError() throws IOException {
		ShadowMediaPlayer.addException(clip("track2.wav"), new IOException("undecodable"));
		open(new Intent());
		tap(1);
		assertEquals(AudioService.State.Stopped, service.getState());
		assertEquals(screen.getString(R.string.playback_error, "Middle Tone"), text(R.id.track_title));
		assertEquals(View.VISIBLE, shown(R.id.play));
	}

	@Test
	public void aPlayForAnotherPlaylistWaitsForItsLoad() {
		Playlist other = new Playlist.Builder("other", "Other")
				.addTracks(new String[] { "track1.wav", "track3.wav" }, new String[] { "A", "B" }, null, null).build();
		PendingIntent load = PendingIntent.getService(app, 1, new Intent(app, Audio550583_PlaylistManager.class),
				PendingIntent.FLAG_IMMUTABLE);
		service.onStartCommand(new Intent(service.getPlayAction()).putExtra(EXTRA + "TRACK_INDEX", 1)
				.putExtra(EXTRA + "PLAYLIST_ID", "other").putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", load), 0, 1);
		assertEquals(Audio550583_PlaylistManager.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertEquals(AudioService.State.Stopped, service.getState());
		// Once the looper idles, the pending request goes on with the delivered playlist: it
		// becomes current and track 1, titled B, plays.
		AudioService.onPlaylistLoaded(other);
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(other, service.getPlaylist());
		assertEquals(AudioService.State.Playing, service.getState());
		assertEquals("B", service.getNowPlayingText());
	}

	@Test
	public void aReloadedPlaylistKeepsTheCurrentTrack() {
		open(new Intent());
		tap(0);
		Playlist held = service.getPlaylist();
		// Same id as the held playlist with tracks rotated, so the playing track 0 now sits at
		// index 2 while currentIndex says 0.
		Playlist reloaded = new Playlist();
		reloaded.id = held.id;
		reloaded.items.addAll(Arrays.asList(held.getItem(1), held.getItem(2), held.getItem(0)));
		reloaded.currentIndex = 0;
		Playlist foreign = new Playlist();
		foreign.id = "foreign";
		AudioService.onPlaylistExpanded(reloaded);
		AudioService.onPlaylistLoaded(foreign);
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(reloaded, service.getPlaylist());
		// The service moves the index to the playing item's new place, 2, instead of the reloaded
		// value 0.
		assertEquals(2, reloaded.getCurrentIndex());
	}

	@Test
	public void aDownloadedTrackPlaysFromItsFile() throws IOException {
		// Media info exists for the cached file's path and not for this address, so the Playing
		// check depends on the track being resolved to that file.
		String uri = "http://127.0.0.1:1/song.mp3";
		AudioCacheMap map = new AudioCacheMap(null);
		map.setCached(uri, true);
		map.setFileName(uri, "song.mp3");
		File file = new File(map.getFilePath(uri));
		file.getParentFile().mkdirs();
		file.createNewFile();
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(CLIP, 0));
		// The registry is static, so the finally block clears it to keep later tests unaffected.
		AudioCacheService.registerCache("audio_cache.dat", map);
		try {
			Playlist remote = new Playlist.Builder("remote", "Remote")
					.addTracks(new String[] { uri }, null, null, new String[] { "remote" }).build();
			service.setPlaylist(remote);
			service.onStartCommand(new Intent(service.getPlayAction()).putExtra(EXTRA + "TRACK_INDEX", 0), 0, 1);
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(AudioService.State.Playing, service.getState());
		} finally {
			AudioCacheService.registerCache("audio_cache.dat", null);
		}
	}
}
