/*
 * Holds the main app and logs every broadcast's action it receives. For battery-changed broadcasts
 * it passes the status extra to the app, using BATTERY_STATUS_UNKNOWN when the extra is absent.
 */
package com.bratelix.android.eyebuddy.v2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

public class EyeBuddyBatteryReceiver extends BroadcastReceiver  {
	private final EyeBuddyApp mainApp;
	
	public EyeBuddyBatteryReceiver(EyeBuddyApp app) {
		mainApp = app;

	}

	
	@Override
	 public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		mainApp.LogIt("EyeBuddyBatteryReceiver.onReceive action = " + action);
		if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
				mainApp.setBatteryStatus(intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN));	
		} 
	 }	
}
