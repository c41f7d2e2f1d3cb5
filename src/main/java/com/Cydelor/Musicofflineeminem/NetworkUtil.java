/*
 * Finds the running application by reflection on the framework's ActivityThread, takes its
 * ConnectivityManager and asks the active network whether it is available or connected; if any
 * step yields null, both answers are false.
 */
package com.Cydelor.Musicofflineeminem;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** The device's connectivity, as the ConnectivityManager of the running application tells it. */
final class NetworkUtil {

	private NetworkUtil() {
	}

	/** The running application, or null outside one. */
	static Context application() {
		try {
			// currentApplication is static, so invoke gets null as its receiver; a reflection
			// failure returns null rather than throwing.
			return (Context) Class.forName("android.app.ActivityThread")
					.getMethod("currentApplication").invoke(null);
		} catch (ReflectiveOperationException e) {
			return null;
		}
	}

	private static NetworkInfo activeNetwork() {
		Context app = application();
		ConnectivityManager cm = (app == null) ? null
				: (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		return (cm == null) ? null : cm.getActiveNetworkInfo();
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
