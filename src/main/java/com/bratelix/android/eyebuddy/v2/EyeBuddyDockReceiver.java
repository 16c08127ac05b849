package com.bratelix.android.eyebuddy.v2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Sends the dock state from each dock event to the app. A missing state is read as undocked.
 */
public class EyeBuddyDockReceiver extends BroadcastReceiver {
	private final EyeBuddyApp mainApp;
	
	public EyeBuddyDockReceiver(EyeBuddyApp app) {
		mainApp = app;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// Every action is logged; only dock events go further.
		mainApp.LogIt("EyeBuddyDockReceiver.onReceive action = " + action);
		if (action.equals(Intent.ACTION_DOCK_EVENT)) {
			// The state is passed on unchanged; what each state means for scanning is left to the
			// app.
			mainApp.setDockState(intent.getIntExtra(Intent.EXTRA_DOCK_STATE, Intent.EXTRA_DOCK_STATE_UNDOCKED));
		}
	}
}
