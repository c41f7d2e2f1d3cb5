package com.Cydelor.Musicofflineeminem;

/** Callbacks of a stream's status lookup for the track info dialog. */
final class TrackInfoFetcher {

	interface Listener {
		void onTrackInfo(ShoutcastInfo info);

		/** The lookup of url failed; errorCode tells how. */
		void onError(String url, int errorCode);
	}
}
