/*
 * Runs as a sticky foreground service that sets up and tears down the app's background helper
 * through the application object. onCreate passes the current time to setNofifyWhen, builds a
 * sleeping-state notification, and registers the buddy receiver unless preview is running. It
 * starts the buddy thread only when the screen is also on. onStartCommand promotes the service to
 * foreground with that notification, and onDestroy undoes the thread, receiver and foreground
 * state.
 */
package com.bratelix.android.eyebuddy.v2;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;

import java.util.Calendar;

public class EyeBuddyService extends Service {
	
	private final EyeBuddyServiceBinder binder = new EyeBuddyServiceBinder();
	
	private Notification notification = null;
	
	private final EyeBuddyApp getMainApp() {
		return ((EyeBuddyApp)getApplication());
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
	
	@Override
	public void onCreate() {
		EyeBuddyApp mainApp = getMainApp();
		// Stays false when PowerManager is unavailable, so no thread is started here in that case.
		boolean startThreadNow = false;
		
		PowerManager powerManager = (PowerManager)mainApp.getSystemService(Context.POWER_SERVICE);
		
		// Start the thread now only when the screen is on and Preview isn't running
		if((powerManager != null) && powerManager.isScreenOn() && !mainApp.isPreviewIsRunning())
			startThreadNow = true;
		
		mainApp.LogIt("EyeBuddyService.onCreate: previewIsRunning = " + mainApp.isPreviewIsRunning() + 
				", startThreadNow = " + startThreadNow);
		
		mainApp.setNofifyWhen(Calendar.getInstance().getTimeInMillis());
		
		// Create the notification
		notification = mainApp.createNotification(EyeBuddyApp.NOTIFY_CAT_SLEEPING, null);
		
		if(!mainApp.isPreviewIsRunning())
			mainApp.registerBuddyReceiver();
		
		// Start the buddy thread
		if(startThreadNow)
			mainApp.startBuddyThread(false);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		EyeBuddyApp mainApp = getMainApp();
		mainApp.LogIt("EyeBuddyService.onStartCommand");
		
		// With START_STICKY the system restarts a killed service with a null intent, so a null
		// intent marks a restart.
		mainApp.setServiceRestarted(intent == null);
		
		if(notification != null) {
			// Skipped when createNotification returned null; notifyVisible is then left unchanged.
			startForeground(EyeBuddyApp.NOTIFICATION_ID, notification);
			mainApp.notifyVisible = true;
		}
		
		// Asks the system to recreate the service after it is killed.
		return START_STICKY;
	}
	
	@Override
	public void onDestroy() {
		EyeBuddyApp mainApp = getMainApp();
		mainApp.LogIt("EyeBuddyService.onDestroy");
		
		// Thread first, then receiver, then notification: the reverse of the setup order in
		// onCreate.
		mainApp.stopBuddyThread(false, null);
		mainApp.unregisterBuddyReceiver();
		stopForeground(true);
		mainApp.notifyVisible = false;
	}
	
	/**
	 * Local binder that hands bound clients in the same process this service instance.
	 */
	public class EyeBuddyServiceBinder extends Binder {
		
		public EyeBuddyService getService() {
			return EyeBuddyService.this;
		}
		
	}
}
