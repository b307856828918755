/*
 * Each run of the tick re-posts the loop on the main looper, so ticks repeat every 500 ms until
 * stop() removes the pending post.
 */
package com.Selsalio.lagubersinarmahesalenar;

import android.os.Handler;
import android.os.Looper;

/** Runs a tick on the main thread every half second from start() until stop(). */
public class BlinkTimer {

	private static final long INTERVAL_MILLIS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable loop;

	public BlinkTimer(final Runnable tick) {
		loop = new Runnable() {
			@Override
			public void run() {
				tick.run();
				handler.postDelayed(this, INTERVAL_MILLIS);
			}
		};
	}

	public void start() {
		// Clearing first keeps a single loop, so a second start() does not double the rate.
		handler.removeCallbacks(loop);
		handler.postDelayed(loop, INTERVAL_MILLIS);
	}

	public void stop() {
		handler.removeCallbacks(loop);
	}
}
