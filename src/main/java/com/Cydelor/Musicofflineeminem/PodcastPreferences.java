/*
 * Reads the chosen player type by name from the default preferences, using STREAM when nothing is
 * stored.
 */
package com.Cydelor.Musicofflineeminem;

import android.content.Context;
import android.preference.PreferenceManager;

/** The player settings kept in the app's default preferences. */
final class PodcastPreferences {

	static final String PREF_PLAYER_TYPE = "player_type";

	private PodcastPreferences() {
	}

	static PlayerType getPlayerType(Context context) {
		String name = PreferenceManager.getDefaultSharedPreferences(context)
				.getString(PREF_PLAYER_TYPE, PlayerType.STREAM.name());
		// A stored name that matches no PlayerType makes valueOf throw IllegalArgumentException.
		return PlayerType.valueOf(name);
	}
}
