package com.Cydelor.Musicofflineeminem;

/** Receives a track's tags for the track info dialog. */
interface TrackMetadataListener {
	void onMetadata(TrackMetadata info);
}
