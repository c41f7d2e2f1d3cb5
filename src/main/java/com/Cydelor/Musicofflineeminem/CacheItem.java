package com.Cydelor.Musicofflineeminem;

/** One entry of the download cache: the file a track is saved to and where its download stands. */
public class CacheItem {

	public enum Status { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

	private static final CacheItem EMPTY = new CacheItem();

	public String fileName = "";
	/** True while the downloaded file is on storage. */
	public boolean present;
	public Status status = Status.NONE;
	/** How far the track has been listened to, in percent. */
	public int progress;

	public static CacheItem empty() {
		return EMPTY;
	}
}
