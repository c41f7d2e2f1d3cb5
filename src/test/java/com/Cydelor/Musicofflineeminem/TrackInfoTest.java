/*
 * Drives the track info dialog from a row's long-press menu, covering tags read from a packaged
 * clip and a live stream's status fetched from a local HTTP server. The server's handler blocks on
 * the answer latch until a test releases it, so a test can recreate the screen while a lookup is
 * pending. The handler also counts each request in asked. infoDialog polls the main looper until
 * the finished dialog appears. JUnit makes a new instance per test, so each test gets its own
 * latch and counter.
 */
package com.Cydelor.Musicofflineeminem;

import static android.media.MediaMetadataRetriever.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

	private HttpServer server;
	/**
	 * With a count of one, a single countDown lets every waiting and later request answer at once.
	 */
	private final CountDownLatch answer = new CountDownLatch(1);
	private final AtomicInteger asked = new AtomicInteger();

	@After
	public void stopServer() {
		if (server != null) {
			server.stop(0);
		}
	}

	@Test
	public void assetTagsShowInDialogThatSurvivesRotation() throws Exception {
		// The host's retriever knows a clip, as a device reads it, by where it lies in the package.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		try (AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd("track2.wav")) {
			// Builds the same key the transform yields for track2.wav's start offset, so the tags
			// below match when the screen reads that clip.
			DataSource clip = DataSource.toDataSource("asset@" + afd.getStartOffset());
			ShadowMediaMetadataRetriever.addMetadata(clip, METADATA_KEY_TITLE, "Tag Title");
			ShadowMediaMetadataRetriever.addMetadata(clip, METADATA_KEY_ARTIST, "Tag Artist");
			ShadowMediaMetadataRetriever.addMetadata(clip, METADATA_KEY_ALBUM, "Tag Album");
		}
		ActivityController<Audio550583> screen = open();
		choose(screen.get(), 1, "Track info");
		assertEquals("Getting track info…", shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage());

		// Runs twice: turn 0 checks the dialog as first shown, and turn 1 checks it after
		// recreation and showDialog(2), then breaks.
		for (int turn = 0; ; turn++) {
			Dialog info = infoDialog();
			assertEquals("Tag Title", text(info, R.id.title_text));
			assertEquals("Tag Artist", text(info, R.id.artist_text));
			assertEquals("Tag Album", text(info, R.id.album_text));
			// No year tag is registered, so the year row and its heading stay hidden.
			assertNull(text(info, R.id.year_text));
			assertEquals(View.GONE, info.findViewById(R.id.year_heading).getVisibility());
			assertNull(text(info, R.id.shoutcast_text));
			assertEquals(info.getContext().getResources().getStringArray(R.array.Audio550583_track_descriptions)[1],
					text(info, R.id.description_text));
			if (turn == 1) {
				break;
			}
			screen.recreate();
			screen.get().showDialog(2);
		}
	}

	@Test
	public void streamStatusArrivesAfterRotationDuringLookup() throws Exception {
		// Traced against the expected text: 12 listeners, 40 peak, 100 maximum, 9 unique, 128
		// kbps, and a song title whose own comma must survive the split.
		String stream = serve(200, "<html><body>12,1,40,100,9,128,Song, with comma</body></html>");
		ActivityController<Audio550583> screen = open();
		loadStream(screen.get(), stream);
		choose(screen.get(), 0, "Track info");
		// The host's activity keeps no managed dialogs over a recreation; a device shows again, through
		// onCreateDialog and onPrepareDialog, the one that was up.
		screen.recreate();
		screen.get().showDialog(3);
		// Released only after recreation, so the answer must reach the dialog shown on the new
		// activity.
		answer.countDown();

		Dialog info = infoDialog();
		String br = System.lineSeparator();
		// The track title, a blank line, then the song title, joined by the platform line
		// separator.
		assertEquals("Radio" + br + br + "Song, with comma", text(info, R.id.title_text));
		assertEquals(String.join(br, "Stream is online", "Listeners: 12 (9 unique)", "Peak listeners: 40",
				"Maximum listeners: 100", "Bitrate: 128 kbps"), text(info, R.id.shoutcast_text));
	}

	@Test
	public void failedStatusPageIsNotAskedAgain() throws Exception {
		// Released before serving, so the 404 comes back at once.
		answer.countDown();
		String stream = serve(404, "");
		Audio550583 screen = open().get();
		loadStream(screen, stream);
		for (int i = 0; i < 2; i++) {
			choose(screen, 0, "Track info");
			Dialog info = infoDialog();
			assertEquals("Radio", text(info, R.id.title_text));
			assertNull(text(info, R.id.shoutcast_text));
			info.cancel();
		}
		// Two lookups but only one request, so a failed status page is not fetched a second time.
		assertEquals(1, asked.get());
	}

	/** Starts a stream server whose status page answers with the code and body once released. */
	private String serve(int code, String body) throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Each exchange gets its own pool thread, so a handler blocked on the latch does not hold
		// up the server.
		server.setExecutor(Executors.newCachedThreadPool());
		// The screen is handed the /stream URL, yet only /7.html on the same host and port is
		// served and counted.
		server.createContext("/7.html", x -> {
			asked.incrementAndGet();
			try {
				answer.await();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			byte[] bytes = body.getBytes("UTF-8");
			// -1 tells HttpServer there is no body, since 0 would mean a chunked one.
			x.sendResponseHeaders(code, bytes.length > 0 ? bytes.length : -1);
			x.getResponseBody().write(bytes);
			x.close();
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
	}

	/** The screen, bound to its player and cache services. */
	static ActivityController<Audio550583> open() {
		ScreenHost host = new ScreenHost();
		host.open(null);
		return host.controller;
	}

	/** Makes the track list one live stream, through the playlist manager loading a saved list. */
	static void loadStream(Audio550583 screen, String uri) throws Exception {
		try (FileOutputStream out = screen.openFileOutput("Audio550583_playlist.json", 0)) {
			// One STREAM item titled Radio, the title the dialog later shows, at sequence and
			// index 0.
			out.write(("{\"id\":\"radio\",\"shuffleMode\":\"SEQUENTIAL\",\"repeatMode\":\"OFF\",\"currentIndex\":0,"
					+ "\"timestamp\":0,\"sequence\":[0],\"items\":[{\"uri\":\"" + uri
					+ "\",\"title\":\"Radio\",\"type\":\"STREAM\"}]}").getBytes("UTF-8"));
		}
		Intent load = Audio550583_PlaylistManager.createLoadIntent(screen, "Audio550583_playlist.json");
		// onHandleIntent runs synchronously on the test thread; idle then delivers whatever it
		// posted to the main looper.
		Robolectric.buildService(Audio550583_PlaylistManager.class, load).create().get().onHandleIntent(load);
		idle();
	}

	/** Long-presses a track's row: the context menu that opens. */
	static AlertDialog menu(Audio550583 screen, int row) {
		RecyclerView list = screen.findViewById(R.id.recycler);
		list.getLayoutManager().findViewByPosition(row).performLongClick();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** Picks an entry of a track's context menu. */
	static void choose(Audio550583 screen, int row, String entry) {
		AlertDialog menu = menu(screen, row);
		ListView items = menu.getListView();
		for (int i = 0; i < items.getCount(); i++) {
			if (entry.equals(items.getItemAtPosition(i).toString())) {
				shadowOf(menu).clickOnItem(i);
				return;
			}
		}
		fail("no menu entry " + entry);
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits for the track info dialog, while lookups run on their own threads. */
	private static Dialog infoDialog() throws InterruptedException {
		// Up to 1000 passes with 10 ms sleeps, about ten seconds; each pass first idles the main
		// looper so results posted from lookup threads are delivered.
		for (int i = 0; i < 1000; i++) {
			idle();
			Dialog dialog = ShadowDialog.getLatestDialog();
			// Requiring the title row tells the info dialog apart from the menu and the progress
			// dialog.
			if (dialog.isShowing() && dialog.findViewById(R.id.title_text) != null) {
				return dialog;
			}
			Thread.sleep(10);
		}
		throw new AssertionError("no track info dialog");
	}

	/** A row's text, or null when the row is hidden. */
	private static String text(Dialog dialog, int id) {
		TextView view = dialog.findViewById(id);
		// Gone and invisible rows both count as hidden and give null.
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}
}
