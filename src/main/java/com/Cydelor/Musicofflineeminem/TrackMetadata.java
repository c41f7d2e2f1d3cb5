package com.Cydelor.Musicofflineeminem;

/** A track's artist, album and year tags; a missing tag is an empty string. */
final class TrackMetadata {
	String artist = "";
	String album = "";
	String year = "";
}
