package com.Cydelor.Musicofflineeminem;

import android.widget.Toast;

final class Audio550583$19 implements Runnable {

	Audio550583$19(final Audio550583 activity) {
		this.activity = activity;
	}

	final Audio550583 activity;

	@Override
	public void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
