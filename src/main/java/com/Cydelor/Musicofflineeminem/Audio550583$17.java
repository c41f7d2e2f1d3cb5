package com.Cydelor.Musicofflineeminem;

final class Audio550583$17 implements TrackMetadataListener {

	Audio550583$17(final Audio550583 activity, final AudioItem audioItem) {
		this.activity = activity;
		this.item = audioItem;
	}

	final Audio550583 activity;
	final AudioItem item;

	@Override
	public void onMetadata(TrackMetadata info) {
		activity.removeDialog(3);
		Audio550583.hideTrackInfoLoader(activity);
		activity.trackInfoTitle = item.title;
		// Null metadata leaves artist, album and year as empty strings, not null.
		if (info != null) {
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoYear = info.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// The shoutcast field is always cleared for this kind of item.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		// Fields are filled before showDialog(2) so the dialog opens with them.
		Audio550583.fillTrackInfoFields(activity);
		activity.showingTrackInfo =	true;
		Audio550583.resetTrackInfoState(activity);
		activity.showDialog(2);
	}

}
