/*
 * Holds one process-wide wake lock that turns the screen on bright and keeps it lit briefly after
 * release. acquire does nothing while a lock is held, and release clears the reference so the next
 * acquire creates a new one.
 */
package com.apps.mizpick;

import android.content.Context;
import android.os.PowerManager;
import android.util.Log;

class PushWakeLock {

	private static PowerManager.WakeLock wakeLock;
	// Releasing the wake lock
	static void release() {
		if (wakeLock != null){
			wakeLock.release();
			wakeLock = null;
		}
	}

	// Acquiring the wake lock
	static void acquire(Context context) {
		Log.e("PushWakeLock", "Acquiring cpu wake lock_white");
		if (wakeLock == null) {
			PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			wakeLock = pm.newWakeLock(
						PowerManager.SCREEN_BRIGHT_WAKE_LOCK | 
						PowerManager.ACQUIRE_CAUSES_WAKEUP |
						PowerManager.ON_AFTER_RELEASE, "I'm your father");
			wakeLock.acquire();
		}
	}
}
