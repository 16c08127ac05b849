/*
 * Application base that creates an EyeBuddyLogger in onCreate and sends messages through LogIt.
 * Errors and warnings always reach the Android log under logTag. Info messages reach it only while
 * the logger is enabled, and entries are stored in the logger only while it is enabled.
 */
package com.bratelix.android.eyebuddy.support;

import android.app.Application;
import android.util.Log;

public class EyeBuddyAppBase extends Application {
	protected EyeBuddyLogger debugLogger;
	
	public static final String logTag = "HoldScreenON";
	
	@Override
	public void onCreate() {
		super.onCreate();
		debugLogger = new EyeBuddyLogger(this);
	}
	
	public EyeBuddyLogger getLogger() {
		return debugLogger;
	}
	
	public final boolean isDebugEnabled() {
		return debugLogger.isLogEnabled();
	}
	
	public void LogIt(int logCat, String logMsg) {
		boolean isLogEnabled = debugLogger.isLogEnabled();
		// With logging off, only errors and warnings get past this check; for example category 0
		// returns here before the thread-id prefix is built.
		if (!isLogEnabled && (logCat != EyeBuddyLogger.LOG_CAT_ERROR) && (logCat != EyeBuddyLogger.LOG_CAT_WARN)) {
			return;
		}
		logMsg =  "[" + Thread.currentThread().getId() + "] " + logMsg;
		if (isLogEnabled) {
			debugLogger.addEntry(new EyeBuddyLogger.LogEntry(logCat, logMsg));
		}
		switch(logCat) {
			case EyeBuddyLogger.LOG_CAT_ERROR: {
				Log.e(logTag, logMsg);
				break;
			}
			case EyeBuddyLogger.LOG_CAT_WARN: {
				Log.w(logTag, logMsg);
				break;
			}
			case EyeBuddyLogger.LOG_CAT_INFO: {
				if (isLogEnabled) {
					Log.i(logTag, logMsg);
				}
				break;
			}
			default: {
				break;
			}
		}
	}
	
	public void LogIt(String logMsg) {
		LogIt(EyeBuddyLogger.LOG_CAT_INFO, logMsg);
	}
}
