package com.Cydelor.Musicofflineeminem;

final class Audio550583$18 implements Runnable {

	Audio550583$18(final Audio550583 activity, final AudioItem audioItem) {
		this.activity = activity;
		this.item = audioItem;
	}

	final Audio550583 activity;
	final AudioItem item;

	@Override
	public void run() {
		activity.removeDialog(3);
		Audio550583.hideTrackInfoLoader(activity);
		// State is reset here before the fields are filled.
		Audio550583.resetTrackInfoState(activity);
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio550583.fillTrackInfoFields(activity);
		activity.showingTrackInfo =	true;
		activity.showDialog(2);
	}

}
