/*
 * Passes fetched stream track info to the activity for display; on error code -1 or -3 it stores
 * the failing URL in the activity's lastBadHtml field, and it ignores other codes.
 */
package com.Cydelor.Musicofflineeminem;

final class ShoutcastInfoCallback implements TrackInfoFetcher.Listener {

	ShoutcastInfoCallback(final Audio550583 activity, final AudioItem audioItem) {
		this.activity = activity;
		this.item = audioItem;
	}

	final Audio550583 activity;
	final AudioItem item;

	@Override
	public void onTrackInfo(ShoutcastInfo info) {
		Audio550583.showTrackInfo(activity, item, info);
	}

	@Override
	public void onError(String url, int errorCode) {
		switch (errorCode) {
		case -1:
		case -3:
			activity.lastBadHtml = url;
			break;
		}
	}

}
