/*
 * On boot completion, starts the service only if shared preferences mark it enabled and a front
 * camera is found.
 */
package com.bratelix.android.eyebuddy.v2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.bratelix.android.eyebuddy.support.EyeBuddyCameraUtils;

public class EyeBuddyBootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
			// Check current unregistered service state
			boolean enableService;
			// MODE_MULTI_PROCESS makes this read reload preferences that another process of the
			// app may have written.
			SharedPreferences serviceState = context.getSharedPreferences(EyeBuddyApp.COMMON_PREFS_NAME,Context.MODE_MULTI_PROCESS);
			// Only a stored 1 counts as enabled; a missing key reads as 0.
			enableService = serviceState.getInt(EyeBuddyApp.COMMON_PREFS_SERVICE_ENABLED,0) == 1;
			// If service should be running, kick it
			if (enableService) {
				// Check if we can activate camera
				int cameraId =  EyeBuddyCameraUtils.getFrontCameraId(null); 
				// -1 means no front camera was found, so the service is not started.
				if (cameraId != -1) {
					context.startService(new Intent(context, getServiceClass()) );
				}
			}
		}
		return;
	}

	/**
	 * Subclasses can override this to start a different service class.
	 */
	protected Class<?> getServiceClass() {
		return EyeBuddyService.class;
	}
}
