package com.Cydelor.Musicofflineeminem;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * A background lookup for the track info dialog, run on one source of type P. The activity keeps
 * the running task so that it can cancel it; a cancelled task reports nothing.
 */
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {

	/** Receives a track's tags on the UI thread; a missing tag is an empty string. */
	public interface Listener {
		void onTrackInfo(String title, String album, String artist, String year);
	}

	/**
	 * Reads the title, album, artist and year tags with a MediaMetadataRetriever. A source the
	 * retriever can't read reports every tag as missing.
	 */
	abstract static class TagTask<P> extends TrackInfoTask<P, String[]> {

		private static final int[] KEYS = { MediaMetadataRetriever.METADATA_KEY_TITLE,
				MediaMetadataRetriever.METADATA_KEY_ALBUM, MediaMetadataRetriever.METADATA_KEY_ARTIST,
				MediaMetadataRetriever.METADATA_KEY_YEAR };

		private final Listener listener;

		TagTask(Listener listener) {
			this.listener = listener;
		}

		abstract void setDataSource(MediaMetadataRetriever retriever, P source);

		@SafeVarargs
		@Override
		protected final String[] doInBackground(P... sources) {
			String[] tags = { "", "", "", "" };
			MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			try {
				setDataSource(retriever, sources[0]);
				for (int i = 0; i < KEYS.length; i++) {
					String tag = retriever.extractMetadata(KEYS[i]);
					if (tag != null) {
						tags[i] = tag;
					}
				}
			} catch (RuntimeException e) {
				// setDataSource throws for a source it can't open or read
			} finally {
				try {
					retriever.release();
				} catch (IOException e) {
					// nothing is left to free
				}
			}
			return tags;
		}

		@Override
		protected void onPostExecute(String[] tags) {
			listener.onTrackInfo(tags[0], tags[1], tags[2], tags[3]);
		}
	}
}
