/*
 * Builds the screen's test host. It clears the shared broadcast manager, creates the player and
 * cache services, and registers their binders with the shadow application, so the screen's bind
 * requests reach these very instances. The constructor must run before open, because the screen
 * binds while it is being set up. open then builds the activity and drains the main looper.
 */
package com.Cydelor.Musicofflineeminem;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.lang.reflect.Field;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * The host's part in tests: the player and cache services that the screen binds, and the screen.
 * LocalBroadcastManager outlives a test, so each host starts with a fresh one.
 */
final class ScreenHost {

	final ServiceController<AudioService> playerController;
	final ServiceController<AudioCacheService> cacheController;
	final AudioService player;
	final AudioCacheService cache;
	/**
	 * Null until open runs; tests read it to recreate or reach the activity.
	 */
	ActivityController<Audio550583> controller;

	ScreenHost() {
		freshBroadcasts();
		Application app = RuntimeEnvironment.getApplication();
		playerController = Robolectric.buildService(AudioService.class).create();
		cacheController = Robolectric.buildService(AudioCacheService.class).create();
		player = playerController.get();
		cache = cacheController.get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
				player.onBind(null));
		// Unlike the player, which is matched by component, the cache binder is registered for
		// this exact intent, with action and class together.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.Cydelor.Musicofflineeminem.AudioCache.action.START", null, app, AudioCacheService.class),
				new ComponentName(app, AudioCacheService.class), cache.onBind(null));
	}

	/** Drops the receivers that earlier tests left registered. */
	static void freshBroadcasts() {
		try {
			Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
			instance.setAccessible(true);
			// Nulling the static singleton makes the next getInstance build a new manager with no
			// receivers.
			instance.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	Audio550583 open(Intent intent) {
		controller = Robolectric.buildActivity(Audio550583.class, intent).setup();
		shadowOf(Looper.getMainLooper()).idle();
		return controller.get();
	}
}
