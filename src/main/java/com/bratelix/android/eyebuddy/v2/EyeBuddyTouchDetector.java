/*
 * Watches for user touches through a tiny 10x10 system-alert overlay window and records when the
 * last one happened. Enabling the detector posts an add of the overlay to the main thread, and
 * disabling it posts the removal. Each touch seen while enabled sets a flag and an elapsedRealtime
 * timestamp, and may also show a touch notification and call a registered callback. Callers poll
 * checkTouch, which hands out each recorded touch once, and all state is guarded by the object's
 * monitor.
 */
package com.bratelix.android.eyebuddy.v2;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

public class EyeBuddyTouchDetector implements View.OnTouchListener {

	/**
	 * Called on every touch that is recorded while the detector is enabled.
	 */
	public interface DetectorTouchCallback {
		void onDetectorTouch();
	}
	
	private final EyeBuddyApp mainApp;
	private final View touchView;
	private final WindowManager windowManager;
	private final WindowManager.LayoutParams touchViewParams;
	
	/**
	 * Tracks whether an add has been posted, not whether the window manager has finished it.
	 */
	private boolean touchViewVisible = false;
	
	private boolean gotTouch = false;
	private long touchTime = 0;
	private boolean notifyEnabled = false;
	private boolean detectorEnabled = false;
	
	// Optional callback invoked on each detected touch
	private DetectorTouchCallback detectorTouchCallback = null;
		
	public EyeBuddyTouchDetector(EyeBuddyApp app) {
		mainApp = app;
		
		touchView = new View(mainApp);
		touchView.setOnTouchListener(this);
		
		windowManager = (WindowManager)mainApp.getSystemService(Context.WINDOW_SERVICE);
		
		// A 10 by 10 pixel window pinned to the top-left corner; FLAG_WATCH_OUTSIDE_TOUCH asks for
		// outside-touch events, and the remaining flags leave focus and ordinary touches with the
		// windows underneath.
		touchViewParams = new WindowManager.LayoutParams(10, 10, WindowManager.LayoutParams.TYPE_SYSTEM_ALERT, 
				WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | 
				WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, 
				PixelFormat.TRANSLUCENT);
		
		touchViewParams.gravity = Gravity.TOP|Gravity.LEFT;
	}
	
	public synchronized void setDetectorEnabled(boolean enabled) {
		if(enabled != detectorEnabled) {
			detectorEnabled = enabled;
			
			// Each change discards any pending touch, so a touch from an earlier enabled period is
			// never reported after re-enabling.
			clearTouch();
			
			if(enabled)
				showTouchView();
			else 
				hideTouchView();
		}
	}
	
	public synchronized void setNotifyEnabled(boolean enabled) {
		if(enabled != notifyEnabled) {
			notifyEnabled = enabled;
		}
	}
	
	public synchronized boolean isNotifyEnabled() {
		return notifyEnabled;
	}
	
	private synchronized void showTouchView() {
		
		if(!touchViewVisible && (windowManager != null)) {
			Looper looper = Looper.getMainLooper();
			if(looper == null)
				return;
			
			// Set before the post, so a second call made before the runnable runs does not add the
			// view twice.
			touchViewVisible = true;
			
			// The view has to be added on the main thread
			Handler handler = new Handler(looper);
			handler.post(new Runnable() {
				public void run() {
					// addView has to run on the UI thread, hence the post to the main looper.
					windowManager.addView(touchView, touchViewParams);
				}
			});
		}
		
	}
	
	private synchronized void hideTouchView() {
		
		if(touchViewVisible && (windowManager != null)) {
			Looper looper = Looper.getMainLooper();
			if(looper == null)
				return;
			
			touchViewVisible = false;
   		
   			Handler handler = new Handler(looper);
   			handler.post(new Runnable() {
   				public void run() {
   					windowManager.removeViewImmediate(touchView);
   				}
   			});
		}
		
	}
	
	private synchronized void onTouch() {
		mainApp.LogIt("EyeBuddyTouchDetector.onTouch(), detectorEnabled = " + detectorEnabled + 
					  ", notifyEnabled = " + notifyEnabled + ", detectorTouchCallback " + 
					  ((detectorTouchCallback == null) ? "null" : "not null"));
				
		// Touches that arrive while the detector is disabled are only logged.
		if(detectorEnabled) {
			gotTouch = true;
			touchTime = SystemClock.elapsedRealtime();
   		
			if(notifyEnabled)
			   mainApp.showNotify(EyeBuddyApp.NOTIFY_CAT_TOUCH_DETECTED, null);
		
			if(detectorTouchCallback != null)
				detectorTouchCallback.onDetectorTouch();
		}
	}
	
	/**
	 * Returns the elapsedRealtime of the latest unreported touch and clears the flag, or 0 when
	 * there is none. A touch at 5000 ms, for example, returns 5000 once and then 0 on the next
	 * call.
	 */
	public synchronized long checkTouch() {
		long timestamp = 0;
		
		if(detectorEnabled && gotTouch) {
			gotTouch = false;
			timestamp = touchTime;
		}
		
		return timestamp;
	}
	
	public synchronized void clearTouch() {
		gotTouch = false;
		// Resetting the time as well keeps a later checkTouch from seeing an old value.
		touchTime = 0;
	}
	
	public synchronized void setDetectorTouchCallback(DetectorTouchCallback detectorTouchCallback) {
		this.detectorTouchCallback = detectorTouchCallback;
	}

	// Implement View.OnTouchListener for the small overlay view used to detect user touches
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		onTouch();
		// Returning false leaves the event unconsumed.
		return false;
	}

}
