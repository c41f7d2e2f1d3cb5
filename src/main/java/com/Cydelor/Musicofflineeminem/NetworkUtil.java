package com.Cydelor.Musicofflineeminem;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** The device's connectivity, as the ConnectivityManager of the running application tells it. */
final class NetworkUtil {

	private NetworkUtil() {
	}

	private static NetworkInfo activeNetwork() {
		try {
			Context app = (Context) Class.forName("android.app.ActivityThread")
					.getMethod("currentApplication").invoke(null);
			ConnectivityManager cm = (app == null) ? null
					: (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
			return (cm == null) ? null : cm.getActiveNetworkInfo();
		} catch (ReflectiveOperationException e) {
			return null;
		}
	}

	static boolean isAvailable() {
		NetworkInfo info = activeNetwork();
		return info != null && info.isAvailable();
	}

	static boolean isConnected() {
		NetworkInfo info = activeNetwork();
		return info != null && info.isConnected();
	}
}
