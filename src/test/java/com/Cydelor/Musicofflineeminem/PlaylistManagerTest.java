/*
 * Exercises Audio550583_PlaylistManager as a started service that loads, saves, expands and
 * cancels playlist work on a worker thread, reporting each result as a local broadcast. A receiver
 * registered before each test collects those broadcasts in order, and next() polls the main looper
 * until a new one arrives or five seconds pass. Gated makes the worker block at file or resource
 * access so a test can send commands or read status while it waits, then release it. The last test
 * drives the same flow from the screen, checking which manager actions it starts and how its
 * refresh item and adapter follow the broadcasts.
 */
package com.Cydelor.Musicofflineeminem;

import static com.Cydelor.Musicofflineeminem.Audio550583_PlaylistManager.*;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.ProgressBar;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

	private static final String FILE = "Audio550583_playlist.json";
	/**
	 * One day in milliseconds, the maximum age sent with load requests.
	 */
	private static final long DAY = 86400000L;
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Every broadcast in arrival order; seen counts those next() has already returned.
	 */
	private final List<Intent> got = new ArrayList<>();
	private int seen;
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			got.add(intent);
		}
	};

	/** The manager, its worker held where it opens its file or reads resources until the test lets it go on. */
	public static class Gated extends Audio550583_PlaylistManager {
		/**
		 * Static so the worker and the test share them: the worker releases reached at a gate,
		 * then waits for a permit on go.
		 */
		static final Semaphore reached = new Semaphore(0), go = new Semaphore(0);

		private void gate() {
			// Blocks only off the main looper, so calls on the test thread pass through and only
			// the worker pauses.
			if (Looper.myLooper() != Looper.getMainLooper()) {
				reached.release();
				go.acquireUninterruptibly();
			}
		}

		@Override
		public FileInputStream openFileInput(String name) throws FileNotFoundException {
			gate();
			return super.openFileInput(name);
		}

		@Override
		public FileOutputStream openFileOutput(String name, int mode) throws FileNotFoundException {
			gate();
			return super.openFileOutput(name, mode);
		}

		@Override
		public Resources getResources() {
			gate();
			return super.getResources();
		}
	}

	@Before
	public void listen() {
		ScreenHost.freshBroadcasts();
		setCurrentPlaylist(null);
		IntentFilter filter = new IntentFilter(BROADCAST_ERROR);
		for (String action : new String[] {BROADCAST_PLAYLIST_LOADED, BROADCAST_PLAYLIST_NOT_LOADED,
				BROADCAST_PLAYLIST_EXPANDED, BROADCAST_PLAYLIST_SAVED})
			filter.addAction(action);
		// A filter lacking a category rejects intents that carry it, so the default category is
		// listed for broadcasts that include it.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
	}

	@After
	public void unlisten() {
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
	}

	/**
	 * Two tracks, one asset and one remote, with index, modes and position all set, so a save and
	 * load round trip can be compared field by field.
	 */
	private static Playlist playlist() {
		Playlist.Builder builder = new Playlist.Builder("id", "Name");
		builder.currentIndex = 1;
		builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		builder.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		builder.position = 1234;
		return builder.addTracks(new String[] {"a.mp3", "http://h/b.mp3"}, new String[] {"A", "B"},
				new String[] {"da", "db"}, new String[] {"asset", "remote"}).build();
	}

	private Intent intent(String action, String filename) {
		return new Intent(action, null, app, Audio550583_PlaylistManager.class).putExtra(EXTRA_FILENAME, filename);
	}

	private Intent load() {
		return intent(ACTION_LOAD_PLAYLIST, FILE).putExtra(EXTRA_MAX_AGE_MILLISECS, DAY);
	}

	private Intent expand() {
		return intent(ACTION_EXPAND_PLAYLIST, FILE).putExtra(EXTRA_SAVE_AFTER_EXPANDING, true)
				.putExtra(EXTRA_FILES_RES_ID, R.array.Audio550583_track_files)
				.putExtra(EXTRA_TITLES_RES_ID, R.array.Audio550583_track_titles)
				.putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio550583_track_descriptions)
				.putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.Audio550583_track_types);
	}

	/** The next broadcast, waiting while the worker thread runs. */
	private Intent next() throws InterruptedException {
		// Polls every 5 ms for up to 5 s, idling the main looper each time so
		// LocalBroadcastManager delivers what the worker posted.
		for (long end = System.currentTimeMillis() + 5000; got.size() <= seen && System.currentTimeMillis() < end; ) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
		assertTrue("no broadcast", got.size() > seen);
		return got.get(seen++);
	}

	private Intent run(Intent intent) throws InterruptedException {
		// A new service instance per intent, started with flags 0 and start id 1; the result is
		// the first broadcast not yet seen.
		Robolectric.buildService(Audio550583_PlaylistManager.class, intent).create().startCommand(0, 1);
		return next();
	}

	private void save(Playlist playlist) throws InterruptedException {
		// Saving writes whichever playlist is current, so it is set first.
		setCurrentPlaylist(playlist);
		assertEquals(BROADCAST_PLAYLIST_SAVED, run(intent(ACTION_SAVE_PLAYLIST, FILE)).getAction());
	}

	private static void assertNotLoaded(String status, Intent broadcast) {
		assertEquals(BROADCAST_PLAYLIST_NOT_LOADED, broadcast.getAction());
		assertEquals(status, broadcast.getStringExtra(EXTRA_STATUS));
	}

	@Test
	public void saveWritesTheCurrentPlaylistOrReportsErrorSaving() throws Exception {
		save(playlist());
		assertTrue(app.getFileStreamPath(FILE).length() > 0);
		// Without a file name the save fails, reported as BROADCAST_ERROR with status
		// ERROR_SAVING.
		Intent error = run(intent(ACTION_SAVE_PLAYLIST, null));
		assertEquals(BROADCAST_ERROR, error.getAction());
		assertEquals("ERROR_SAVING", error.getStringExtra(EXTRA_STATUS));
	}

	@Test
	public void loadMakesTheSavedPlaylistCurrentOrReportsNotFound() throws Exception {
		Playlist saved = playlist();
		save(saved);
		assertEquals(BROADCAST_PLAYLIST_LOADED, run(load()).getAction());
		Playlist loaded = getCurrentPlaylist();
		assertNotSame(saved, loaded);
		assertEquals(saved.items, loaded.items);
		// Joins the scalar fields into one string, so a mismatch shows them all at once.
		assertEquals(saved.id + saved.name + saved.sequence + saved.currentIndex + saved.repeatMode + saved.shuffleMode
				+ saved.position, loaded.id + loaded.name + loaded.sequence + loaded.currentIndex + loaded.repeatMode
				+ loaded.shuffleMode + loaded.position);
		assertNotLoaded("NOT_FOUND", run(intent(ACTION_LOAD_PLAYLIST, "other.json")));
	}

	@Test
	public void staleFutureOrMalformedFilesAreNotLoaded() throws Exception {
		save(playlist());
		JSONObject json = new JSONObject(new String(Files.readAllBytes(app.getFileStreamPath(FILE).toPath()),
				StandardCharsets.UTF_8));
		long savedAt = json.getLong("timestamp");
		// Two days old and one hour ahead both fall outside the one-day window and are reported
		// STALE.
		for (long timestamp : new long[] {savedAt - 2 * DAY, savedAt + 3600000L}) {
			Files.write(app.getFileStreamPath(FILE).toPath(), json.put("timestamp", timestamp).toString().getBytes());
			assertNotLoaded("STALE", run(load()));
		}
		// createLoadIntent asks for no age check
		assertEquals(BROADCAST_PLAYLIST_LOADED, run(createLoadIntent(app, FILE)).getAction());
		// Truncated JSON gives ERROR_LOADING rather than STALE or NOT_FOUND.
		Files.write(app.getFileStreamPath(FILE).toPath(), "{\"id\":".getBytes());
		assertNotLoaded("ERROR_LOADING", run(load()));
	}

	@Test
	public void expandBuildsFromResourcesKeepingTheBaseStateThenSaves() throws Exception {
		setCurrentPlaylist(playlist());
		// Holds the playlist from before expansion, to check the player moves on to the expanded
		// one.
		AudioService player = Robolectric.buildService(AudioService.class).create().get();
		player.setPlaylist(getCurrentPlaylist());
		Intent expanded = run(expand());
		assertEquals(BROADCAST_PLAYLIST_EXPANDED, expanded.getAction());
		assertEquals("id", expanded.getStringExtra(EXTRA_PLAYLIST_ID));
		Playlist p = getCurrentPlaylist();
		assertEquals(app.getResources().getStringArray(R.array.Audio550583_track_titles)[2], p.getItem(2).title);
		// Three tracks come from the resources while index, modes and position are kept from the
		// current playlist.
		assertEquals("3 1 ALL_TRACKS SHUFFLE 1234",
				p.size() + " " + p.currentIndex + " " + p.repeatMode + " " + p.shuffleMode + " " + p.position);
		assertEquals(BROADCAST_PLAYLIST_SAVED, next().getAction());
		// Reads the saved file back on its own to confirm it holds the expanded items.
		Playlist.Loader loader = new Playlist.Loader();
		loader.load(app, FILE);
		assertEquals(p.items, new Playlist(loader, app).items);
		// the player goes on with the expanded playlist
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(p, player.getPlaylist());
	}

	@Test
	public void cancelStopsARunningLoad() throws Exception {
		Playlist current = playlist();
		save(current);
		// The Gated worker stops at its first gate; the cancel reaches that same instance as start
		// id 2 before the worker is let go.
		ServiceController<Gated> manager = Robolectric.buildService(Gated.class, load()).create().startCommand(0, 1);
		assertTrue(Gated.reached.tryAcquire(5, SECONDS));
		manager.withIntent(intent(ACTION_CANCEL_PLAYLIST_ACTION, null)).startCommand(0, 2);
		// Released only after the cancel arrived, so the load ends as CANCELLED_LOADING and the
		// current playlist is left as it was.
		Gated.go.release();
		Intent error = next();
		assertEquals(BROADCAST_ERROR, error.getAction());
		assertEquals("CANCELLED_LOADING", error.getStringExtra(EXTRA_STATUS));
		assertSame(current, getCurrentPlaylist());
	}

	@Test
	public void statusInPreferencesFollowsExpandingSavingAndLoading() throws Exception {
		setCurrentPlaylist(playlist());
		// An expand and a load queued on one Gated instance; the worker handles them in turn,
		// pausing at each gate.
		Robolectric.buildService(Gated.class, expand()).create().startCommand(0, 1).withIntent(load()).startCommand(0, 2);
		// at the resources, the file written, the file read
		for (String expected : new String[] {"EXPANDING true true true", "SAVING false false true",
				"LOADING true false false"}) {
			assertTrue(Gated.reached.tryAcquire(5, SECONDS));
			// During expansion all three checks are true, during its save only
			// isSavingOrExpanding, during the load only isLoadingOrExpanding.
			assertEquals(expected, readStatus(app) + " " + isLoadingOrExpanding(app) + " " + isExpanding(app) + " "
					+ isSavingOrExpanding(app));
			Gated.go.release();
		}
		// These two are the expand request's EXPANDED and SAVED broadcasts.
		next();
		next();
		assertEquals(BROADCAST_PLAYLIST_LOADED, next().getAction());
		assertEquals(PlaylistStatus.FRESH, readStatus(app));
	}

	/**
	 * Consumes recorded starts up to the first with the action, dropping the rest; with none, the
	 * test fails.
	 */
	private Intent startedByScreen(String action) {
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; )
			if (action.equals(intent.getAction()))
				return intent;
		throw new AssertionError("not started: " + action);
	}

	@Test
	@Config(qualifiers = "mcc001")
	public void screenShowsTheRefreshedPlaylistWithItsSavedModes() throws Exception {
		// Modes saved in the screen's preferences, which the playlist it shows must carry.
		app.getSharedPreferences("com.Cydelor.Musicofflineeminem.AudioActivity", 0).edit()
				.putString("REPEAT_MODE", "ONE_TRACK").putString("PLAYLIST_MODE", "SHUFFLE").commit();
		ScreenHost host = new ScreenHost();
		listen();
		host.open(null);
		ActivityController<Audio550583> screen = host.controller;
		Intent load = startedByScreen(ACTION_LOAD_PLAYLIST);
		assertEquals(DAY, load.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 0));
		// no saved file: the screen expands from resources with the refresh spinner on
		assertNotLoaded("NOT_FOUND", run(load));
		// While expansion is pending the refresh item shows a ProgressBar action view; the
		// EXPANDED broadcast clears it.
		MenuItem refresh = shadowOf(screen.get()).getOptionsMenu().findItem(R.id.refresh);
		assertTrue(refresh.getActionView() instanceof ProgressBar);
		assertEquals(BROADCAST_PLAYLIST_EXPANDED, run(startedByScreen(ACTION_EXPAND_PLAYLIST)).getAction());
		assertNull(refresh.getActionView());
		Playlist shown = ((PlaylistAdapter) ((RecyclerView) screen.get().findViewById(R.id.recycler)).getAdapter()).playlist;
		assertEquals("3 ONE_TRACK SHUFFLE", shown.size() + " " + shown.repeatMode + " " + shown.shuffleMode);
		assertEquals(BROADCAST_PLAYLIST_SAVED, next().getAction());
		// Stopping the screen starts a save, and restarting it asks for another load with a
		// one-day maximum age.
		screen.stop();
		startedByScreen(ACTION_SAVE_PLAYLIST);
		screen.restart();
		assertEquals(DAY, startedByScreen(ACTION_LOAD_PLAYLIST).getLongExtra(EXTRA_MAX_AGE_MILLISECS, 0));
		screen.stop().destroy();
	}
}
