package com.Cydelor.Musicofflineeminem;

import android.app.Activity;

/**
 * Stand-in for the ad settings: ad services are not rebuilt here, and the app's ad provider is
 * "none", so there is no provider.
 */
final class AdSettings {

	private AdSettings() {
	}

	static Object getProvider(Activity activity) {
		return null;
	}
}
