/*
 * Serves audio from a local HttpServer and starts AudioCacheService and its worker services by
 * hand under Robolectric, then checks files, saved cache maps, broadcasts and notifications. setUp
 * registers the three cache names, fills BODY, starts the server and a ScreenHost, and records
 * each matching local broadcast's action in heard. pump drains started service intents through run
 * and idles the main looper until a test's condition holds. run logs each intent in started, which
 * count reads. tearDown destroys every controller, unregisters the receiver and stops the server.
 */
package com.Cydelor.Musicofflineeminem;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The download cache: AudioCacheService, its worker services and the screen's joins to it. */
@RunWith(RobolectricTestRunner.class)
public class DownloadCacheTest {

	/**
	 * Extra names are built as X plus a name, and the cache service's actions and broadcasts as
	 * CACHE plus "action." or "broadcast." plus a name.
	 */
	private static final String X = "com.Cydelor.Musicofflineeminem.extra.";
	private static final String CACHE = "com.Cydelor.Musicofflineeminem.AudioCache.";
	private static final String UPDATER_SAVED = "com.Cydelor.Musicofflineeminem.AudioCacheUpdater.broadcast.SAVED";
	/**
	 * The tests expect the screen to merge this file into the cache and delete it once it binds,
	 * or to mark it not found when it is absent.
	 */
	private static final String LEFTOVER = "Audio550583_cache.dat";
	/**
	 * setUp fills it with each index cast to a byte, so only the low 8 bits stay (index 300 holds
	 * 44), and a stored file can be compared byte for byte.
	 */
	private static final byte[] BODY = new byte[50000];

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Keyed by service class name, so later intents reach the same worker instance; one test also
	 * keeps a second cache service here under "next" so tearDown destroys it.
	 */
	private final Map<String, ServiceController<?>> workers = new HashMap<>();
	/**
	 * Every intent handed to run, in order, including ones for services that are never built.
	 */
	private final List<Intent> started = new ArrayList<>();
	private final List<String> heard = new ArrayList<>();
	private HttpServer server;
	private String base;
	/**
	 * Written on the server's pool threads and read on the test thread, hence volatile.
	 */
	private volatile String accept;
	private ScreenHost host;
	private ServiceController<AudioCacheService> cacheController;
	private AudioCacheService cache;
	private ActivityController<Audio550583> screenController;
	/**
	 * Adds the action of every broadcast the filter lets through to heard, which the pump
	 * conditions read.
	 */
	private final BroadcastReceiver listener = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			heard.add(intent.getAction());
		}
	};

	@Before
	public void setUp() throws Exception {
		for (String name : new String[] {"audio_cache.dat", LEFTOVER, "other_cache.dat"}) {
			AudioCacheService.registerCache(name, null);
		}
		for (int i = 0; i < BODY.length; i++) {
			BODY[i] = (byte) i;
		}
		// song.mp3 answers at once, slow.mp3 in small pieces, page.mp3 as HTML
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Each exchange runs on a pool thread, so a slow download doesn't block other requests.
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			boolean slow = path.endsWith("slow.mp3");
			accept = exchange.getRequestHeaders().getFirst("Accept");
			exchange.getResponseHeaders().set("Content-Type",
					path.endsWith("page.mp3") ? "text/html; charset=utf-8" : "audio/mpeg");
			// The declared length matches what is written: 200 x 4096 = 819200 bytes for slow.mp3,
			// otherwise the 50000-byte BODY.
			exchange.sendResponseHeaders(200, slow ? 200 * 4096 : BODY.length);
			try (OutputStream out = exchange.getResponseBody()) {
				// slow.mp3 sends 200 pieces 50 ms apart, about 10 s in all, so a test can act
				// while it is still downloading.
				for (int i = 0; i < (slow ? 200 : 1); i++) {
					out.write(BODY, 0, slow ? 4096 : BODY.length);
					out.flush();
					Thread.sleep(slow ? 50 : 0);
				}
			} catch (IOException | InterruptedException e) {
				// the client hung up
			}
		});
		server.start();
		// Port 0 at create lets the system choose a free port, read back here to build base.
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		host = new ScreenHost();
		cacheController = host.cacheController;
		cache = host.cache;
		IntentFilter filter = new IntentFilter(UPDATER_SAVED);
		for (String name : new String[] {"DOWNLOADED", "SAVED", "LOADED", "ERROR", "DELETED", "ALREADY_IN_CACHE"}) {
			filter.addAction(CACHE + "broadcast." + name);
		}
		// An IntentFilter matches only if each of the intent's categories is in the filter, so
		// this lets broadcasts that carry the default category through.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(listener, filter);
	}

	/** LocalBroadcastManager outlives a test, so everything registered with it is let go. */
	@After
	public void tearDown() {
		// Only set once a test calls screen().
		if (screenController != null) {
			screenController.pause().stop().destroy();
		}
		cacheController.destroy();
		LocalBroadcastManager.getInstance(app).unregisterReceiver(listener);
		for (ServiceController<?> worker : workers.values()) {
			worker.destroy();
		}
		// A delay of 0 stops the server without waiting for exchanges still running.
		server.stop(0);
	}

	/** Runs the services started meanwhile and the main looper until done, for at most 15 s. */
	private void pump(Callable<Boolean> done) throws Exception {
		// The check runs before each round, so a condition that never holds fails with "timed out"
		// after 15000 ms instead of hanging.
		long end = System.currentTimeMillis() + 15000;
		while (!done.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			// Each started intent is taken off the shadow's queue, so each one is run once.
			for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
				run(intent);
			}
			// Runs posted main-thread work such as AsyncTask results and broadcasts; the short
			// sleep gives the server and worker threads time.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
	}

	@SuppressWarnings("unchecked")
	private void run(Intent intent) throws ClassNotFoundException {
		started.add(intent);
		String name = intent.getComponent().getClassName();
		// Cache service intents go to the test's own controller, so assertions see the same
		// instance the intents changed.
		ServiceController<?> worker = name.equals(AudioCacheService.class.getName()) ? cacheController : workers.get(name);
		if (worker != null) {
			worker.withIntent(intent).startCommand(0, 0);
		} else if (name.matches(".*\\.(FileDownloader|AudioCache(Loader|Saver|Updater))")) {
			// Only FileDownloader and the AudioCache Loader, Saver and Updater are built, since
			// matches must cover the whole name; intents for other services, such as AudioService,
			// are just recorded.
			workers.put(name, Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent)
					.create().startCommand(0, 0));
		}
	}

	private int count(Class<?> service, String action) {
		int n = 0;
		for (Intent intent : started) {
			// String.valueOf turns a null action into "null" on both sides, so count(service,
			// null) counts that service's intents with no action.
			n += (intent.getComponent().getClassName().equals(service.getName())
					&& String.valueOf(action).equals(String.valueOf(intent.getAction()))) ? 1 : 0;
		}
		return n;
	}

	/** The screen, bound to a player and to the cache service built here. */
	private ActivityController<Audio550583> screen() {
		// Only builds the activity; callers run setup(), and keeping the controller lets tearDown
		// destroy it.
		return screenController = Robolectric.buildActivity(Audio550583.class);
	}

	private RecyclerView.Adapter<?> list(Audio550583 screen) {
		return ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
	}

	/** Makes the first track a remote one at url. */
	private void remoteTrack(Audio550583 screen, String url) {
		AudioItem item = ((PlaylistAdapter) list(screen)).playlist.getItem(0);
		item.uri = url;
		item.type = AudioItem.Type.REMOTE;
	}

	private void menu(Audio550583 screen, int group) {
		// Sends a menu item with the given group and item id 0; the tests pass groups 12, 13 and
		// 19 and then check a download, a cancel and a delete.
		screen.onContextItemSelected(new RoboMenu(app).add(group, 0, 0, ""));
	}

	@Test
	public void downloadStoresFileSavesMapAndSendsAutoplayIntent() throws Exception {
		cache.setCurrentFile("audio_cache.dat", false);
		String url = base + "song.mp3";
		Intent play = new Intent("test.PLAY", null, app, AudioService.class);
		Intent download = new Intent(CACHE + "action.DOWNLOAD", null, app, AudioCacheService.class)
				.putExtra(X + "FROM_URI", url).putExtra(X + "AUTOPLAY", true)
				.putExtra(X + "AUTOPLAY_INTENT", PendingIntent.getService(app, 0, play, PendingIntent.FLAG_IMMUTABLE));
		// The same download intent twice, with start ids 1 and 2, yet only one FileDownloader
		// start is counted below.
		cacheController.withIntent(download).startCommand(0, 1);
		cacheController.withIntent(download).startCommand(0, 2);
		pump(() -> heard.contains(CACHE + "broadcast.SAVED"));

		assertEquals(1, count(FileDownloader.class, null));
		assertEquals("audio/*", accept);
		assertArrayEquals(BODY, Files.readAllBytes(new File(cache.getFilePath(url)).toPath()));
		assertEquals(CacheItem.Status.DOWNLOADED, cache.getItem(url).status);
		// Reads the saved file back, so this proves the map was written to disk, not only held in
		// memory.
		assertTrue(AudioCacheLoader.load(app, "audio_cache.dat").isCached(url));
		// The autoplay PendingIntent starts AudioService; run only records it, so the count
		// reaches 1 without a player being built.
		pump(() -> count(AudioService.class, "test.PLAY") == 1);

		// A third request for a URL already stored broadcasts ALREADY_IN_CACHE and still starts no
		// second download.
		cacheController.withIntent(download).startCommand(0, 3);
		pump(() -> heard.contains(CACHE + "broadcast.ALREADY_IN_CACHE"));
		assertEquals(1, count(FileDownloader.class, null));
		// a cached file queues nothing, so the download notification stays gone
		assertTrue(shadowOf(cache).isForegroundStopped());
	}

	@Test
	public void htmlAnswerIsAnError() throws Exception {
		String url = base + "page.mp3";
		// page.mp3 is served as text/html, and the download ends in ERROR with no file left.
		assertTrue(cache.startDownload(url));
		pump(() -> cache.getItem(url).status == CacheItem.Status.ERROR);
		assertFalse(cache.isCached(url));
		assertFalse(new File(cache.getFilePath(url)).exists());
	}

	@Test
	public void cancelFromMenuStopsRunningDownload() throws Exception {
		Audio550583 screen = screen().setup().get();
		String url = base + "slow.mp3";
		remoteTrack(screen, url);
		menu(screen, 12);
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Waits until the download notification shows progress above 0, so the cancel lands on a
		// running download.
		pump(() -> {
			Notification shown = shadowOf(manager).getNotification(R.id.audio_download_notification);
			return shown != null && shown.extras.getInt(Notification.EXTRA_PROGRESS) > 0;
		});
		menu(screen, 13);
		pump(() -> cache.getItem(url).status == CacheItem.Status.CANCELLED);
		String path = cache.getFilePath(url);
		// Neither the finished file nor its ".part" file may be left.
		assertFalse(new File(path).exists());
		assertFalse(new File(path + ".part").exists());
	}

	@Test
	public void deleteFromMenuRemovesFile() throws Exception {
		Audio550583 screen = screen().setup().get();
		String url = base + "song.mp3";
		remoteTrack(screen, url);
		menu(screen, 12);
		pump(() -> cache.isCached(url));
		File file = new File(cache.getFilePath(url));
		assertTrue(file.exists());
		menu(screen, 19);
		pump(() -> heard.contains(CACHE + "broadcast.DELETED"));
		assertFalse(file.exists());
		assertFalse(cache.isCached(url));
	}

	@Test
	public void savedCacheLoadsBackWithSameItems() throws Exception {
		cache.setCurrentFile("audio_cache.dat", false);
		pump(() -> heard.contains(CACHE + "broadcast.ERROR")); // no file yet
		String url = base + "song.mp3";
		cache.cacheMap.setFileName(url, "a.mp3");
		cache.setItemFlag(url, true);
		cache.setItemStatus(url, CacheItem.Status.DOWNLOADED);
		cache.updateProgress(url, 40);
		cacheController.withIntent(new Intent(CACHE + "action.SAVE_CACHE", null, app, AudioCacheService.class))
				.startCommand(0, 1);
		pump(() -> heard.contains(CACHE + "broadcast.SAVED"));
		// The first service is destroyed before a second one opens the same file name.
		cacheController.destroy();
		AudioCacheService.registerCache("audio_cache.dat", null);

		// A second AudioCacheService; its "next" key is never a class name, so run never sends
		// intents to it.
		workers.put("next", Robolectric.buildService(AudioCacheService.class).create());
		AudioCacheService next = (AudioCacheService) workers.get("next").get();
		next.setCurrentFile("audio_cache.dat", false);
		pump(() -> heard.contains(CACHE + "broadcast.LOADED"));
		CacheItem item = next.getItem(url);
		assertEquals("a.mp3", item.fileName);
		assertTrue(item.present);
		assertEquals(CacheItem.Status.DOWNLOADED, item.status);
		assertEquals(40, item.progress);
	}

	@Test
	public void leftoverCacheIsMergedAndDeletedOnBind() throws Exception {
		String old = base + "old.mp3";
		AudioCacheMap leftover = new AudioCacheMap(null);
		leftover.setFileName(old, "old.mp3");
		leftover.setCached(old, true);
		AudioCacheSaver.save(app, LEFTOVER, leftover, new AtomicBoolean());
		File file = app.getFileStreamPath(LEFTOVER);
		screen().setup();
		// Passes only when the leftover file is gone and its item has reached the current cache.
		pump(() -> !file.exists() && cache.isCached(old));
		assertTrue(AudioCacheService.isNotFound(app, LEFTOVER));
	}

	@Test
	public void missingLeftoverIsMarkedNotFound() throws Exception {
		screen().setup();
		pump(() -> AudioCacheService.isNotFound(app, LEFTOVER));
	}

	@Test
	public void downloadForEarlierCacheFileGoesThroughUpdater() throws Exception {
		// The download starts while other_cache.dat is current and finishes after the switch, so
		// its result goes through the updater into other_cache.dat and not into the current map.
		cache.setCurrentFile("other_cache.dat", false);
		String url = base + "song.mp3";
		assertTrue(cache.startDownload(url));
		cache.setCurrentFile("audio_cache.dat", false);
		pump(() -> heard.contains(UPDATER_SAVED));
		AudioCacheMap saved = AudioCacheLoader.load(app, "other_cache.dat");
		assertTrue(saved.isCached(url));
		assertArrayEquals(BODY, Files.readAllBytes(new File(saved.getFilePath(url)).toPath()));
		assertFalse(cache.isCached(url));
	}

	@Test
	public void syncOnConnectClearsPresentFlagOfMissingFileAndRedraws() throws Exception {
		AudioCacheMap map = new AudioCacheMap(null);
		map.setFileName("track1.wav", "gone.mp3");
		map.setCached("track1.wav", true);
		// The registered map says track1.wav is cached under a file name that does not exist.
		AudioCacheService.registerCache("audio_cache.dat", map);
		List<Runnable> tasks = new ArrayList<>();
		// AsyncTasks are collected instead of run, so the test sees the cached flag both before
		// and after they run.
		ShadowPausedAsyncTask.overrideExecutor(tasks::add);
		Audio550583 screen = screen().setup().get();
		AtomicBoolean redrawn = new AtomicBoolean();
		list(screen).registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
			@Override
			public void onChanged() {
				redrawn.set(true);
			}
		});
		assertTrue(cache.isCached("track1.wav"));
		// Running the held tasks and then idling the main looper delivers their results, which
		// clear the flag and fire onChanged.
		for (Runnable task : tasks) {
			task.run();
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(cache.isCached("track1.wav"));
		assertTrue(redrawn.get());
	}
}
