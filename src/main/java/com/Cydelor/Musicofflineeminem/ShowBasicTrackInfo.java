/*
 * Closes the getting-track-info dialog and asks the activity to clear its track info task and
 * pending item. It then fills the track info fields from the item alone, with empty artist, album,
 * year and shoutcast, and opens the track info dialog.
 */
package com.Cydelor.Musicofflineeminem;

final class ShowBasicTrackInfo implements Runnable {

	ShowBasicTrackInfo(final Audio550583 activity, final AudioItem audioItem) {
		this.activity = activity;
		this.item = audioItem;
	}

	final Audio550583 activity;
	final AudioItem item;

	@Override
	public void run() {
		activity.removeDialog(Audio550583.DIALOG_GETTING_TRACK_INFO);
		Audio550583.clearTrackInfoTask(activity);
		// State is reset here before the fields are filled.
		Audio550583.clearPendingTrackInfoItem(activity);
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio550583.resetTrackInfoScroll(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(Audio550583.DIALOG_TRACK_INFO);
	}

}
