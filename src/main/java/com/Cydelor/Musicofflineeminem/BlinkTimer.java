package com.Cydelor.Musicofflineeminem;

import android.os.Handler;
import android.os.Looper;

/** Runs a task every interval while running is set; the owner posts runnable to start it. */
final class BlinkTimer {

	final Handler handler = new Handler(Looper.getMainLooper());
	final Runnable runnable;
	long interval = 500;
	boolean running;

	BlinkTimer(final Runnable task) {
		runnable = new Runnable() {
			@Override
			public void run() {
				if (running) {
					task.run();
					handler.postDelayed(this, interval);
				}
			}
		};
	}
}
