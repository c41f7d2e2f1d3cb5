package com.Cydelor.Musicofflineeminem;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Reads a Shoutcast stream's status page, 7.html at the root of the stream's server. Its text is one
 * line: current listeners, stream status, peak listeners, max listeners, unique listeners, bitrate
 * and song title (which may itself hold commas).
 */
public class ShoutcastInfoTask extends TrackInfoTask<String, ShoutcastInfo> {

	/** Receives the status on the UI thread: ShoutcastInfo.empty() when it can't be had or read. */
	public interface Listener {
		void onShoutcastInfo(ShoutcastInfo info);
	}

	private static final int TIMEOUT_MILLISECS = 15000;

	private final Listener listener;

	public ShoutcastInfoTask(Listener listener) {
		this.listener = listener;
	}

	@Override
	protected ShoutcastInfo doInBackground(String... urls) {
		try {
			URL stream = new URL(urls[0]);
			URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
			HttpURLConnection connection = (HttpURLConnection) page.openConnection();
			try {
				// Shoutcast servers give the status page only to browsers, and the stream to others.
				connection.setRequestProperty("User-Agent", "Mozilla/5.0");
				connection.setConnectTimeout(TIMEOUT_MILLISECS);
				connection.setReadTimeout(TIMEOUT_MILLISECS);
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					return ShoutcastInfo.empty();
				}
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				try (InputStream in = connection.getInputStream()) {
					byte[] buffer = new byte[4096];
					for (int n; (n = in.read(buffer)) > 0 && !isCancelled(); ) {
						bytes.write(buffer, 0, n);
					}
				}
				return parse(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			return ShoutcastInfo.empty();
		}
	}

	private static ShoutcastInfo parse(String html) {
		String[] fields = Html.fromHtml(html).toString().trim().split(",", 7);
		if (fields.length < 7) {
			return ShoutcastInfo.empty();
		}
		try {
			ShoutcastInfo info = new ShoutcastInfo(fields[6].trim());
			info.currentListeners = Integer.parseInt(fields[0].trim());
			info.status = Integer.parseInt(fields[1].trim());
			info.peakListeners = Integer.parseInt(fields[2].trim());
			info.maxListeners = Integer.parseInt(fields[3].trim());
			info.uniqueListeners = Integer.parseInt(fields[4].trim());
			info.bitrate = Integer.parseInt(fields[5].trim());
			return info;
		} catch (NumberFormatException e) {
			return ShoutcastInfo.empty();
		}
	}

	@Override
	protected void onPostExecute(ShoutcastInfo info) {
		listener.onShoutcastInfo(info);
	}
}
