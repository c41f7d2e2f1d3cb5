package com.Cydelor.Musicofflineeminem;

/** The download cache, as AudioCacheService serves it. */
public interface AudioCacheController {

	interface StatusListener {
		void onStatusChanged(String fileName, CacheItem.Status status);
	}
}
