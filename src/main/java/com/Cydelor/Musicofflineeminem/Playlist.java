package com.Cydelor.Musicofflineeminem;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with a current track, shuffle and repeat modes, and the order in
 * which shuffled tracks play (sequence: item indexes).
 */
public class Playlist {

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum UpdateMode { AUTOMATIC }

	/** MANUAL is a user's prev or next; AUTOMATIC is the player moving on at a track's end. */
	public enum AdvanceMode { MANUAL, AUTOMATIC }

	private static Random random;

	public String id;
	public String name;
	public Builder.Source source = Builder.Source.RESOURCES;
	public String folder = "";
	public String format = "";
	public String origin = "";
	public String ownerClassName;
	public List<AudioItem> items = new ArrayList<>();
	public List<Integer> sequence = new ArrayList<>();
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public int currentIndex = -1;
	/** Playback position in the current track, in milliseconds. */
	public int position;
	public AudioService.State playerState = AudioService.State.Stopped;

	Playlist() {
	}

	/** The playlist that a loader read from its file. */
	public Playlist(Loader loader, Context context) {
		Playlist p = loader.playlist;
		id = p.id;
		name = p.name;
		source = p.source;
		folder = p.folder;
		format = p.format;
		origin = p.origin;
		ownerClassName = p.ownerClassName;
		items = p.items;
		sequence = p.sequence;
		shuffleMode = p.shuffleMode;
		repeatMode = p.repeatMode;
		currentIndex = p.currentIndex;
		position = p.position;
	}

	public static void init() {
		if (random == null) {
			random = new Random();
		}
	}

	/** True when the app's track data holds remote tracks, whose list is kept in a file and refreshed. */
	public static boolean isExpandable(Context context) {
		for (String type : context.getResources().getStringArray(R.array.Audio550583_track_types)) {
			if (AudioItem.Type.parse(type) != AudioItem.Type.ASSET) {
				return true;
			}
		}
		return false;
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getItemKey(int index) {
		AudioItem item = getItem(index);
		return (item == null) ? null : item.uri;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		if (isValidIndex(index)) {
			currentIndex = index;
		}
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public boolean isCurrent(int index) {
		return index >= 0 && index == currentIndex;
	}

	public boolean isSameAs(Playlist other) {
		return other != null && id != null && id.equals(other.id);
	}

	/** A new random play order of the item indexes. */
	public void reshuffle() {
		init();
		List<Integer> order = new ArrayList<>();
		for (int i = 0; i < items.size(); i++) {
			order.add(i);
		}
		Collections.shuffle(order, random);
		sequence = order;
	}

	/** True when the sequence, which covers every item, gives the play order. */
	private boolean isShuffled() {
		return shuffleMode == ShuffleMode.SHUFFLE && sequence != null && sequence.size() == items.size();
	}

	/** The item index that plays at place n of the play order. */
	private int itemAt(int n) {
		return isShuffled() ? sequence.get(n) : n;
	}

	private int placeOfCurrent() {
		return isShuffled() ? sequence.indexOf(currentIndex) : currentIndex;
	}

	/**
	 * Moves to the next track in play order. At a track's end (AUTOMATIC) repeat one stays on the
	 * track; past the last track repeat all wraps round. Returns false when there is no next track.
	 */
	public boolean next(AdvanceMode mode) {
		if (items.isEmpty()) {
			return false;
		}
		if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
			return true;
		}
		int place = placeOfCurrent() + 1;
		if (place >= items.size()) {
			if (repeatMode != RepeatMode.ALL_TRACKS) {
				return false;
			}
			place = 0;
		}
		currentIndex = itemAt(place);
		return true;
	}

	/** Moves to the previous track in play order; repeat all wraps round from the first. */
	public boolean previous() {
		if (items.isEmpty()) {
			return false;
		}
		int place = placeOfCurrent() - 1;
		if (place < 0) {
			if (repeatMode != RepeatMode.ALL_TRACKS) {
				return false;
			}
			place = items.size() - 1;
		}
		currentIndex = itemAt(place);
		return true;
	}

	/**
	 * Makes a playlist from resource arrays of track files, titles, descriptions and types.
	 * Builder(Context) serves the screen; Builder(id, name) serves the playlist manager, which can
	 * cancel a build that is running.
	 */
	public static class Builder {

		public enum Source { RESOURCES }

		public enum State { PENDING, RUNNING, DONE, CANCELLED }

		public String path;
		public Source source = Source.RESOURCES;
		public UpdateMode updateMode = UpdateMode.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String ownerClassName;
		public int currentIndex = -1;
		public int position;
		public volatile State state = State.PENDING;

		private String id;
		private String name;
		private final List<AudioItem> items = new ArrayList<>();

		public Builder(Context context) {
		}

		public Builder(String id, String name) {
			this.id = id;
			this.name = name;
		}

		public void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			items.clear();
			addTracks(files, titles, descriptions, types);
		}

		public Builder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			for (int i = 0; i < files.length && !isCancelled(); i++) {
				items.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i),
						AudioItem.Type.parse(entry(types, i))));
			}
			return this;
		}

		private static String entry(String[] values, int i) {
			return (values != null && i < values.length) ? values[i] : "";
		}

		/** The playlist, or null when the build was cancelled. */
		public Playlist build() {
			if (isCancelled()) {
				return null;
			}
			state = State.RUNNING;
			Playlist playlist = new Playlist();
			playlist.id = (id != null) ? id : path;
			playlist.name = (name != null) ? name : path;
			playlist.source = source;
			playlist.ownerClassName = ownerClassName;
			playlist.items = new ArrayList<>(items);
			playlist.repeatMode = repeatMode;
			playlist.shuffleMode = shuffleMode;
			playlist.position = position;
			playlist.currentIndex = playlist.isValidIndex(currentIndex) ? currentIndex : (items.isEmpty() ? -1 : 0);
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				playlist.reshuffle();
			}
			if (isCancelled()) {
				return null;
			}
			state = State.DONE;
			return playlist;
		}

		public void cancel() {
			state = State.CANCELLED;
		}

		public boolean isCancelled() {
			return state == State.CANCELLED;
		}
	}

	/** Reads a playlist from, and writes it to, a JSON file in the app's files. */
	public static class Loader {

		public enum State { LOADING, SAVING, DONE, FAILED, CANCELLED }

		public volatile State state = State.DONE;
		/** When the file was saved, in milliseconds since the epoch. */
		public long timestamp;
		private Playlist playlist;

		public Loader() {
		}

		public Loader(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isCancelled() {
			return state == State.CANCELLED;
		}

		public void load(Context context, String filename) throws IOException {
			state = State.LOADING;
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (InputStream in = context.openFileInput(filename)) {
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) > 0 && !isCancelled(); ) {
					bytes.write(buffer, 0, n);
				}
			}
			if (isCancelled()) {
				return;
			}
			try {
				JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
				Playlist p = new Playlist();
				p.id = json.getString("id");
				p.name = json.optString("name");
				p.folder = json.optString("folder");
				p.format = json.optString("format");
				p.origin = json.optString("origin");
				p.ownerClassName = json.optString("owner", null);
				p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
				p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
				p.position = json.optInt("position");
				JSONArray items = json.getJSONArray("items");
				for (int i = 0; i < items.length(); i++) {
					JSONObject o = items.getJSONObject(i);
					AudioItem item = new AudioItem(o.getString("uri"), o.optString("title"),
							o.optString("description"), AudioItem.Type.valueOf(o.getString("type")));
					item.album = o.optString("album");
					item.artist = o.optString("artist");
					item.year = o.optString("year");
					p.items.add(item);
				}
				JSONArray sequence = json.getJSONArray("sequence");
				for (int i = 0; i < sequence.length(); i++) {
					p.sequence.add(sequence.getInt(i));
				}
				p.currentIndex = json.getInt("currentIndex");
				timestamp = json.getLong("timestamp");
				playlist = p;
				state = State.DONE;
			} catch (JSONException | IllegalArgumentException e) {
				state = State.FAILED;
				throw new IOException("Malformed playlist file " + filename, e);
			}
		}

		public void write(DataOutputStream dos) throws IOException {
			try {
				JSONObject json = new JSONObject();
				json.put("id", playlist.id);
				json.put("name", playlist.name);
				json.put("folder", playlist.folder);
				json.put("format", playlist.format);
				json.put("origin", playlist.origin);
				json.put("owner", playlist.ownerClassName);
				json.put("shuffleMode", playlist.shuffleMode.name());
				json.put("repeatMode", playlist.repeatMode.name());
				json.put("currentIndex", playlist.currentIndex);
				json.put("position", playlist.position);
				JSONArray items = new JSONArray();
				for (AudioItem item : playlist.items) {
					items.put(new JSONObject().put("uri", item.uri).put("title", item.title)
							.put("description", item.description).put("type", item.type.name())
							.put("album", item.album).put("artist", item.artist).put("year", item.year));
				}
				json.put("items", items);
				json.put("sequence", new JSONArray(playlist.sequence));
				timestamp = System.currentTimeMillis();
				json.put("timestamp", timestamp);
				dos.write(json.toString().getBytes(StandardCharsets.UTF_8));
			} catch (JSONException e) {
				throw new IOException(e);
			}
		}
	}
}
