package com.bratelix.android.eyebuddy.v2;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Stops the buddy thread when the screen goes off or a daydream starts, and starts it again when
 * the user is back.
 */
public class EyeBuddyBroadcastReceiver extends BroadcastReceiver {
	private final EyeBuddyApp mainApp;
	
	public EyeBuddyBroadcastReceiver(EyeBuddyApp app) {
		mainApp = app;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		mainApp.LogIt("EyeBuddyBroadcastReceiver.onReceive action = " + action);
		// A daydream starting is handled like the screen going off, and its end like the user
		// coming back.
		if (action.equals(Intent.ACTION_SCREEN_OFF) || action.equals("android.intent.action.DREAMING_STARTED")) {
			mainApp.onScreenOff(R.string.due_to_screen_off);
		} else if (action.equals(Intent.ACTION_USER_PRESENT) || action.equals("android.intent.action.DREAMING_STOPPED")) {
			mainApp.onUserPresent();
		} else if (action.equals(Intent.ACTION_SCREEN_ON)) {
			// Behind the keyguard the thread waits for USER_PRESENT, unless the lock-screen row
			// allows scanning there.
			KeyguardManager kgm = (KeyguardManager)context.getSystemService(Context.KEYGUARD_SERVICE);
			// A missing KeyguardManager counts as no keyguard, so the thread starts again.
			if (kgm == null || !kgm.inKeyguardRestrictedInputMode() || mainApp.isServiceActiveOnLockScreen()) {
				mainApp.onUserPresent();
			}
		}
	}
}
