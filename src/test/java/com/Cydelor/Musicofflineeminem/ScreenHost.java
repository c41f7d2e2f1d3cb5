package com.Cydelor.Musicofflineeminem;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The host's part in tests: the player and cache services that the screen binds, and the screen. */
final class ScreenHost {

	final AudioService player = Robolectric.buildService(AudioService.class).create().get();
	final AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
	ActivityController<Audio550583> controller;

	ScreenHost() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.Cydelor.Musicofflineeminem.audio.action.START", null, app, AudioService.class),
				new ComponentName(app, AudioService.class), player.onBind(null));
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.Cydelor.Musicofflineeminem.AudioCache.action.START", null, app, AudioCacheService.class),
				new ComponentName(app, AudioCacheService.class), cache.onBind(null));
	}

	Audio550583 open(Intent intent) {
		controller = Robolectric.buildActivity(Audio550583.class, intent).setup();
		shadowOf(Looper.getMainLooper()).idle();
		return controller.get();
	}
}
