/*
 * Shows fetched track metadata in the activity's track info dialog. It removes the progress
 * dialog, fills the activity's track info fields from the item and the metadata, and clears the
 * Shoutcast field, since this path has no stream info.
 */
package com.Cydelor.Musicofflineeminem;

final class TrackMetadataCallback implements TrackMetadataListener {

	TrackMetadataCallback(final Audio550583 activity, final AudioItem audioItem) {
		this.activity = activity;
		this.item = audioItem;
	}

	final Audio550583 activity;
	final AudioItem item;

	@Override
	public void onMetadata(TrackMetadata info) {
		activity.removeDialog(Audio550583.DIALOG_GETTING_TRACK_INFO);
		Audio550583.clearTrackInfoTask(activity);
		activity.trackInfoTitle = item.title;
		// With null metadata, artist, album and year are set to empty strings, so no values remain
		// from an earlier track.
		if (info != null) {
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoYear = info.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		// Fields are filled before showDialog(DIALOG_TRACK_INFO) so the dialog opens with them.
		Audio550583.resetTrackInfoScroll(activity);
		activity.showingTrackInfo = true;
		Audio550583.clearPendingTrackInfoItem(activity);
		activity.showDialog(Audio550583.DIALOG_TRACK_INFO);
	}

}
