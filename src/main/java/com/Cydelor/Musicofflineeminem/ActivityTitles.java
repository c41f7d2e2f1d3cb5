package com.Cydelor.Musicofflineeminem;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/** The titles of the app's screens, by their index in R.array.activity_000_classes. */
final class ActivityTitles {

	private ActivityTitles() {
	}

	/** The screen's label from the manifest; the app's name for an index that names no screen. */
	static String get(Context context, int index) {
		String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
		PackageManager pm = context.getPackageManager();
		if (index < 0 || index >= classes.length) {
			return context.getApplicationInfo().loadLabel(pm).toString();
		}
		String packageName = context.getPackageName();
		try {
			return pm.getActivityInfo(new ComponentName(packageName, packageName + "." + classes[index]), 0)
					.loadLabel(pm).toString();
		} catch (PackageManager.NameNotFoundException e) {
			return classes[index];
		}
	}
}
