package com.Cydelor.Musicofflineeminem;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad manager: ad services are not rebuilt here. With no ad provider the
 * content-ad area stays empty.
 */
final class AdManager {

	private AdManager() {
	}

	static void loadContentAd(Activity activity, LinearLayout layout) {
		if (layout != null && AdSettings.getProvider(activity) == null) {
			layout.removeAllViews();
		}
	}

	static void refresh() {
	}
}
