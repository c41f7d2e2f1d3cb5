/*
 * Closes the getting-track-info dialog and shows the unable_to_get_track_info string as a long
 * toast.
 */
package com.Cydelor.Musicofflineeminem;

import android.widget.Toast;

final class ShowTrackInfoError implements Runnable {

	ShowTrackInfoError(final Audio550583 activity) {
		this.activity = activity;
	}

	final Audio550583 activity;

	@Override
	public void run() {
		activity.removeDialog(Audio550583.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
