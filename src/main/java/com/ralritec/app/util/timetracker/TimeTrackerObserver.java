/*
 * Measures time spent in one named section while a lifecycle owner is resumed, reporting elapsed
 * seconds to the app's time tracker every ten seconds and once more on pause.
 */
package com.ralritec.app.util.timetracker;

import android.os.Handler;
import android.os.SystemClock;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.ralritec.app.App;

public class TimeTrackerObserver implements LifecycleObserver {

	private Handler handler;
	private boolean isTracking;
	private String sectionName;
	private long sessionStartMillis;

	public TimeTrackerObserver(String sectionName) {
		this.sectionName = sectionName;
		handler = new Handler();
	}

	@OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
	private void onPause() {
		// Stop messages
		handler.removeCallbacksAndMessages(null);

		// Save final seconds
		reportElapsed();
		// reportElapsed posts the next tick, so callbacks are removed again afterwards to end the
		// loop.
		handler.removeCallbacksAndMessages(null);

		isTracking = false;
	}

	@OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
	private void onResume() {
		isTracking = true;
		sessionStartMillis = SystemClock.elapsedRealtime();
		handler.postDelayed(() -> reportElapsed(), 10000);
	}

	private void reportElapsed() {
		if (!isTracking) {
			return;
		}

		// Integer division drops the fraction and the start is then reset, so partial seconds are
		// lost; 10.9 s reports 10.
		int elapsedSeconds = (int) ((SystemClock.elapsedRealtime() - sessionStartMillis) / 1000);
		App.getInstance().getTimeTracker().trackSeconds(sectionName, elapsedSeconds);
		sessionStartMillis = SystemClock.elapsedRealtime();
		handler.postDelayed(() -> reportElapsed(), 10000);
	}
}
