package com.Cydelor.Musicofflineeminem;

/** A Shoutcast stream's status, as its server's status page tells it. */
public class ShoutcastInfo {

	private static final ShoutcastInfo EMPTY = new ShoutcastInfo("");

	/** 0 when the stream is offline. */
	public int status;
	public int currentListeners;
	public int uniqueListeners;
	public int peakListeners;
	public int maxListeners;
	/** In kbps. */
	public int bitrate;

	private final String songTitle;

	ShoutcastInfo(String songTitle) {
		this.songTitle = songTitle;
	}

	public String getSongTitle() {
		return songTitle;
	}

	/** The one instance that stands for "no status to show". */
	public static ShoutcastInfo empty() {
		return EMPTY;
	}
}
