/*
 * Keeps the service's detection settings and runtime state, decides on each tick whether the
 * background work should run, and owns the ongoing notification and the EyeBuddyThread7 worker.
 * Every setting has a field backed by one key in a single SharedPreferences file. loadOptions
 * reads all of them in onCreate. Each setter writes back only a changed value and, where the
 * worker exists, pushes it to the worker. Per-package overrides come from a text file in a private
 * directory and are merged with five built-in records into appBindRecords. tickCheck combines
 * battery and dock state, the foreground task, those records and the camera-permission cache into
 * a TICK_CHECK code.
 */
package com.bratelix.android.eyebuddy.v2;

import android.Manifest;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.view.View;

import com.bratelix.android.eyebuddy.support.EyeBuddyAppBase;
import com.bratelix.android.eyebuddy.support.EyeBuddyAppCache;
import com.bratelix.android.eyebuddy.support.EyeBuddyLogger;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/**
 * Uses debugLogger and LogIt from EyeBuddyAppBase. The getters return the in-memory fields, not a
 * fresh read of the preferences, so values written to the preferences elsewhere are seen only
 * after loadOptions runs again.
 */
public class EyeBuddyApp extends EyeBuddyAppBase {
	
	/**
	 * Built once in the static block and reused by every registerBuddyReceiver call.
	 * Battery-changed and dock events are sticky broadcasts on Android, so registering for them
	 * also delivers the latest state right away.
	 */
	private static final IntentFilter batteryFilter;
	private static final IntentFilter dockFilter;
	/**
	 * Name of the bind file inside optionsDir. loadAppBindRecords and saveAppBindRecords must
	 * agree on this name and on its line format: one mode digit, then the package name.
	 */
	private static final String appBindFilename = "appbind.txt";
	
	static {
		batteryFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		dockFilter = new IntentFilter(Intent.ACTION_DOCK_EVENT);
	}
	
	private NotificationManager notificationManager;
	private Notification notification;
	/**
	 * Built-in rows created by createDefaultBindRecords. loadOptions sets their modes from the
	 * lock-screen, charging and docked flags.
	 */
	public  EyeBuddyAppBindRecord recordLockScreen;
	public  EyeBuddyAppBindRecord recordCharging;
	public  EyeBuddyAppBindRecord recordDocked;
	/**
	 * Holds the five built-in records followed by any per-package records from the bind file. It
	 * is created in onCreate before loadOptions fills it.
	 */
	private ArrayList<EyeBuddyAppBindRecord> appBindRecords;
	private File optionsDir;

	/**
	 * Category last passed to showNotify. It starts as sleeping before any notification is shown.
	 */
	private int currentNotifyCat = NOTIFY_CAT_SLEEPING;
	private boolean buddyServiceEnabled = false;
	/**
	 * 5 * 1000 gives 5000, the same default loadOptions uses when the key is absent.
	 */
	private int faceScanInterval = 5 * 1000;
	private int faceScanFrameCount = 3;
	private boolean faceDetectEnabled = true;
	private boolean eyesDetectEnabled = true;
	private float detectionSizeFace = 0.25f;
	private float detectionSizeEyes = 0.10f;
	private boolean serviceLockScreenEnabled = false;
	private boolean serviceChargingEnabled = true;
	private boolean serviceDockedEnabled = false;
	/**
	 * Defaults for the four rotation angles. loadOptions falls back to the same 90, 0, 270 and 180
	 * when the keys are missing.
	 */
	private float rotateWhen0 = 90;
	private float rotateWhen90 = 0;
	private float rotateWhen180 = 270;
	private float rotateWhen270 = 180;
	private Bitmap notifyLargeIcon;
	/**
	 * While true, createNotificationText appends " (R)" to every notification text.
	 */
	private boolean serviceRestarted = false;
	private EyeBuddyThread7 buddyThread;
	private EyeBuddyBroadcastReceiver broadcastReceiver;
	private EyeBuddyBatteryReceiver batteryReceiver;
	private EyeBuddyDockReceiver dockReceiver;
	private IntentFilter broadcastFilter;
	private boolean debugOptionsVisible = false;
	private boolean nullSurfacePreview = false;
	/**
	 * Keeps the three receivers from being registered twice. It also keeps unregisterBuddyReceiver
	 * from unregistering receivers that were never registered, which the platform rejects with an
	 * exception.
	 */
	private boolean receiverRegistered = false;
	private boolean previewIsRunning = false;
	private boolean awareCameraApps = true;
	private boolean runOnOtherApps = true;
	private int desiredPreviewCx = 320;
	public  EyeBuddyAppBindRecord recordCameraApps;
	public  EyeBuddyAppBindRecord recordOtherApps;
	private int histNormalizeMode = HIST_NORMALIZE_OFF;
	private boolean nativeFaceDetectEnabled = true;
	/**
	 * Set by showNotify and cleared by cancelNotify.
	 */
	public  boolean notifyVisible = false;
	private String notifyContentText;
	private boolean softPowerLock = false;
	private float histNormalizeLowThreshold = 10;
	private int sensorProxMode = PROX_MODE_CLOSE_NONE;
	private float sensorProxThreshold  = 1.0f;
	private boolean touchDetectorEnabled = false;

	public final static int TICK_CHECK_SLEEP = 0;
	public final static int TICK_CHECK_OK = 1;
	public final static int TICK_CHECK_ON = 2;
	public final static int TICK_CHECK_TOUCH = 3;
	public final static int TICK_CHECK_DEMO_END = 4;
	public final static int TICK_CHECK_RUN_BY_USER = 5;
	
	public  final static int NOTIFICATION_ID = 1;
	public  final static int NOTIFY_CAT_NOT_DETECTED = 0;
	public  final static int NOTIFY_CAT_DETECTED = 1;
	public  final static int NOTIFY_CAT_SLEEPING = 2;
	public  final static int NOTIFY_CAT_ERROR = 3;
	public  final static int NOTIFY_CAT_SUN = 4;
	public  final static int NOTIFY_CAT_TOUCH_DETECTED = 5;
	public  final static int NOTIFY_CAT_USER_DETECTED = 6;
	public  final static int PROX_MODE_CLOSE_NONE = 0;
	public  final static int PROX_MODE_CLOSE_SKIP = 1;
	

	public  final static int HIST_NORMALIZE_OFF = 0;
	public  final static int HIST_NORMALIZE_ON = 1;
	public  final static int HIST_NORMALIZE_AUTO = 2;
	public  final static String COMMON_PREFS_NAME = "EyeBuddyPreferences";
	public  final static String COMMON_PREFS_SERVICE_ENABLED = "EyeBuddyServiceEnabled";
	public  final static String COMMON_PREFS_SCAN_INTERVAL = "EyeBuddyScanInterval";
	public  final static String COMMON_PREFS_SCAN_FRAME_COUNT = "EyeBuddyScanFrameCount";
	public  final static String COMMON_PREFS_FACE_DETECT_ENABLED = "EyeBuddyFaceDetectEnabled";
	public  final static String COMMON_PREFS_EYES_DETECT_ENABLED = "EyeBuddyEyesDetectEnabled";
	public  final static String COMMON_PREFS_SERVICE_ACTIVE_ON_LOCKSCREEN = "EyeBuddyServiceActiveOnLockScreen";
	public  final static String COMMON_PREFS_SERVICE_ACTIVE_WHEN_CHARGING = "EyeBuddyServiceActiveWhenCharging";
	public  final static String COMMON_PREFS_SERVICE_ACTIVE_WHEN_DOCKED = "EyeBuddyServiceActiveWhenDocked";
	public  final static String COMMON_PREFS_FACE_DETECT_SIZE = "EyeBuddyFaceDetectSize";
	public  final static String COMMON_PREFS_EYES_DETECT_SIZE = "EyeBuddyEyesDetectSize";
	public  final static String COMMON_PREFS_ROTATE_WHEN_0 = "EyeBuddyRotateWhen0";
	public  final static String COMMON_PREFS_ROTATE_WHEN_90 = "EyeBuddyRotateWhen90";
	public  final static String COMMON_PREFS_ROTATE_WHEN_180 = "EyeBuddyRotateWhen180";
	public  final static String COMMON_PREFS_ROTATE_WHEN_270 = "EyeBuddyRotateWhen270";
	public  final static String COMMON_PREFS_DEBUG_OPTIONS  = "EyeBuddyServiceDebugOptions";
	public  final static String COMMON_PREFS_DEBUG_ENABLED  = "EyeBuddyServiceDebugEnabled";
	public  final static String COMMON_PREFS_NULL_SURFACE_PREVIEW  = "EyeBuddyServiceNullSurfacePreview";
	public  final static String COMMON_PREFS_AWARE_CAMERA_APPS  = "EyeBuddyAwareCameraApps";
	public  final static String COMMON_PREFS_APP_BIND_RECORDS  = "EyeBuddyAppBindRecords";
	public  final static String COMMON_PREFS_RUN_ON_OTHER_APPS  = "EyeBuddyRunOnOtherApps";
	public  final static String COMMON_PREFS_DESIRED_PREVIEW_CX  = "EyeBuddyDesiredPreviewCx";
	public  final static String COMMON_PREFS_HIST_NORMALIZE  = "EyeBuddyHistNormalize";
	public  final static String COMMON_PREFS_HIST_NORMALIZE_MODE  = "EyeBuddyHistNormalizeMode";
	public  final static String COMMON_PREFS_NATIVE_FACE_DETECT_ENABLED  = "EyeBuddyAltFaceDetectEnabled";
	public  final static String COMMON_PREFS_NOTIFY_WHEN  = "EyeBuddyNotifyWhen";
	public  final static String COMMON_PREFS_SOFT_POWER_LOCK  = "EyeBuddySoftPowerLock";
	public  final static String COMMON_PREFS_HIST_NORMALIZE_LOW_THRESHOLD  = "EyeBuddyHistNormalizeLowThreshold";
	public  final static String COMMON_PREFS_SENSOR_PROX_MODE  = "EyeBuddySensorProxMode";
	public  final static String COMMON_PREFS_SENSOR_PROX_THRESHOLD  = "EyeBuddySensorProxThreshold";
	public  final static String COMMON_PREFS_TOUCH_DETECTOR_ENABLED  = "EyeBuddyTouchDetectorEnabled";
	
	public  ArrayList<EyeBuddyAppBindRecord> getAppBindRecords() {
		return appBindRecords;
	}
	
	public  boolean isRunOnOtherApps() {
		return runOnOtherApps;
	}

	public  boolean isAwareCameraApps() {
		return awareCameraApps;
	}
	
	public  boolean isRunWhenCharging() {
		return serviceChargingEnabled;
	}

	public  boolean isRunWhenDocked() {
		return serviceDockedEnabled;
	}

	protected boolean isDemoEnded() {
		return false;
	}
	
	/**
	 * One-shot flag set by startBuddyService. The first tickCheck that passes the charging and
	 * dock checks returns TICK_CHECK_RUN_BY_USER and clears the flag.
	 */
	private boolean firstRunByUser = false;
	/**
	 * Both values are reset to unknown and undocked whenever the receivers are registered or
	 * unregistered. Later values arrive through setBatteryStatus and setDockState.
	 */
	private int batteryStatus = BatteryManager.BATTERY_STATUS_UNKNOWN;
	private int dockState = Intent.EXTRA_DOCK_STATE_UNDOCKED;
	
	/**
	 * Rules are tried in a fixed order, and the first match wins: demo end, then charging, docked,
	 * the one-shot user start, and finally the foreground task. For the foreground task, a
	 * per-package record is checked first, then the camera-app rule, then the run-on-other-apps
	 * and lock-screen flags. Only the foreground-task branch calls into the system, so ticks that
	 * end earlier cost no system query.
	 */
	public int tickCheck() {
		int result;
		if (isDemoEnded()) {
			result = TICK_CHECK_DEMO_END;
		} else {
			// Charging and full both count as on power. Example: with running-when-charging off
			// and batteryStatus FULL, the result is SLEEP. firstRunByUser then stays set until a
			// tick gets past this check.
			if ((!isRunWhenCharging()) && (batteryStatus == BatteryManager.BATTERY_STATUS_CHARGING || batteryStatus == BatteryManager.BATTERY_STATUS_FULL)) {
				result = TICK_CHECK_SLEEP;
			} else if ((!isRunWhenDocked()) && (dockState != Intent.EXTRA_DOCK_STATE_UNDOCKED)) {
				result = TICK_CHECK_SLEEP;
			} else {
				// Consumed here, after the power and dock checks, so a user start while charging
				// with charging disabled is not reported until power is removed.
				if (firstRunByUser) {
					firstRunByUser = false;
					result = TICK_CHECK_RUN_BY_USER;
				} else {
					// Asks for only the single top task, and reads the package of its top
					// activity.
					ActivityManager activityManager = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
					boolean weAreOnTop = false;
					List<ActivityManager.RunningTaskInfo> appProcesses = null;
					try {
						// Any RuntimeException leaves appProcesses null, which leads to the error
						// branch below and a result of TICK_CHECK_OK.
						appProcesses = activityManager.getRunningTasks(1);
					} catch (RuntimeException ex) {}
					if (appProcesses != null && appProcesses.size() == 1) {
						ActivityManager.RunningTaskInfo task = appProcesses.get(0);
						String topPackage = task.topActivity.getPackageName();
						weAreOnTop = topPackage.equals(getPackageName());
						if (weAreOnTop) {
							LogIt("EyeBuddyApp.isOkToTickNow: we are on top");
						}
						
						// an explicit per-package record decides first
						if (!weAreOnTop) {
							for (EyeBuddyAppBindRecord record : appBindRecords) {
								// Only package records carry a package name from the bind file.
								// The built-in default records are skipped here; their settings
								// are applied through the flags checked further down.
								if (record.recordType != EyeBuddyAppBindRecord.RECORD_TYPE_PACKAGE) { 
									continue;
								}
								if (record.packageName == null) {
									continue;
								}
								if (topPackage.equals(record.packageName)) {
									int recordMode = record.getRecordMode();
									LogIt("EyeBuddyApp.isOkToTickNow: found this package on top: " + topPackage + ", recordMode = " + recordMode);
									// Returns the record's mode unchanged as the result. For a
									// bound package, the camera rule and the run-on-other-apps
									// flag below are never consulted.
									return recordMode;
								}
							}
						}
						// Skipped when this app itself is on top. In that case only the
						// run-on-other-apps and lock-screen flags below decide.
						if (!weAreOnTop && isAwareCameraApps()) {
							EyeBuddyAppCache.AppCacheItem cacheItem = appCache.findAppCacheItem(topPackage);
							boolean isPhotoApp = false;
							// On a cache miss, the package's requested permissions are read once
							// and the answer is cached. Later ticks for the same package skip the
							// PackageManager query.
							if (cacheItem == null) {
								LogIt("EyeBuddyApp.isOkToTickNow: package " + topPackage + " was not found in appCache");
								// not cached yet: check whether the package requests the camera permission
								PackageManager packageManager = getPackageManager();
								PackageInfo packageInfo = null;
								try{
								    packageInfo = packageManager.getPackageInfo(topPackage, PackageManager.GET_PERMISSIONS);
								} catch (PackageManager.NameNotFoundException e) {}
								// A package that cannot be found is not cached and counts as not a
								// camera app. It is queried again on the next tick where it is on
								// top.
								if(packageInfo == null){
									LogIt(EyeBuddyLogger.LOG_CAT_ERROR, "EyeBuddyApp.isOkToTickNow: getPackageInfo failed");
								} else {
									isPhotoApp = isCameraApp(packageInfo);
									appCache.addAppCacheItem(topPackage, isPhotoApp);
								}
							} else {
								isPhotoApp = cacheItem.isPhotoApp;
								LogIt("EyeBuddyApp.isOkToTickNow: package " + topPackage + " was found in appCache");
							}
							if (isPhotoApp) {
								LogIt(EyeBuddyLogger.LOG_CAT_WARN, "EyeBuddyApp.isOkToTickNow: top running package: " + topPackage + " request permission " +Manifest.permission.CAMERA);
								return TICK_CHECK_SLEEP;
							}
						}
						LogIt("EyeBuddyApp.isOkToTickNow: no more rules, isRunOnOtherApps() = " + isRunOnOtherApps());
						// With run-on-other-apps off, work is allowed only while the keyguard
						// restricts input and the lock-screen flag is on. Otherwise the result is
						// SLEEP.
						if (isRunOnOtherApps()) {
							result = TICK_CHECK_OK;
						} else if (isServiceActiveOnLockScreen()) {
							KeyguardManager kgm = (KeyguardManager)getSystemService(Context.KEYGUARD_SERVICE);
							if (kgm != null && kgm.inKeyguardRestrictedInputMode()) {
								result = TICK_CHECK_OK;
							} else {
								result = TICK_CHECK_SLEEP;
							}
						} else {
							result = TICK_CHECK_SLEEP;
						}
					} else {
						// If the top task cannot be read, the result errs toward running and
						// returns TICK_CHECK_OK.
						LogIt(EyeBuddyLogger.LOG_CAT_ERROR, "EyeBuddyApp.isOkToTickNow: getRunningTasks failed");
						result = TICK_CHECK_OK;
					}
				}
			}
		}
		return result;
	}
	
	/** Whether the package requests the CAMERA permission. */
	public static boolean isCameraApp(PackageInfo packageInfo) {
		// A package that requests no permissions has a null array here, and it is reported as not
		// a camera app.
		if (packageInfo.requestedPermissions != null) {
			for(String permission: packageInfo.requestedPermissions){
				if (permission.equals(Manifest.permission.CAMERA)){
					return true;
				}
			}
		}
		return false;
	}
	
	public Class<?> getPrimaryActivityClass() {
		return EyeBuddyPrimaryV3.class;
	}
	
	public Class<?> getPreferenceActivityClass() {
		return EyeBuddyPreferenceActivity.class;
	}
	
	/**
	 * CLEAR_TOP with SINGLE_TOP reuses an existing instance of the primary activity at the top of
	 * its task instead of stacking a new one. The notification's tap action relies on this.
	 */
	public Intent createPrimaryActivityIntent() {
		Intent intent = new Intent(this, getPrimaryActivityClass());
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		return intent;
	}
	
	/**
	 * The modes passed here are only initial values. loadOptions overwrites the mode of all five
	 * records from the stored flags.
	 */
	private void createDefaultBindRecords() {
		recordLockScreen  = new EyeBuddyAppBindRecord(EyeBuddyAppBindRecord.RECORD_TYPE_LOCK_SCREEN, 
				getString(R.string.bind_default_lock_screen_summary), 
				getString(R.string.bind_default_lock_screen_title),
				EyeBuddyAppBindRecord.RECORD_MODE_SERVICE_SLEEPING);
		recordCameraApps  = new EyeBuddyAppBindRecord(EyeBuddyAppBindRecord.RECORD_TYPE_ALL_CAMERA_APPS, 
				getString(R.string.bind_default_photo_app_summary), 
				getString(R.string.bind_default_photo_app_title),
				EyeBuddyAppBindRecord.RECORD_MODE_SERVICE_SLEEPING);
		recordOtherApps = new EyeBuddyAppBindRecord(EyeBuddyAppBindRecord.RECORD_TYPE_ALL_OTHER_APPS, 
				getString(R.string.bind_default_all_other_summary), 
				getString(R.string.bind_default_all_other_title),
				EyeBuddyAppBindRecord.RECORD_MODE_SERVICE_ENABLED);
		recordCharging  = new EyeBuddyAppBindRecord(EyeBuddyAppBindRecord.RECORD_TYPE_CHARGING, 
				getString(R.string.bind_default_charging_summary), 
				getString(R.string.bind_default_charging_title),
				EyeBuddyAppBindRecord.RECORD_MODE_SERVICE_ENABLED);
		recordDocked  = new EyeBuddyAppBindRecord(EyeBuddyAppBindRecord.RECORD_TYPE_DOCKED, 
				getString(R.string.bind_default_docked_summary), 
				getString(R.string.bind_default_docked_title),
				EyeBuddyAppBindRecord.RECORD_MODE_SERVICE_SLEEPING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		notificationManager = (NotificationManager)getSystemService(Service.NOTIFICATION_SERVICE);
		Resources res = getResources();
		notifyLargeIcon = BitmapFactory.decodeResource(res, R.drawable.ic_launcher);
		// The order matters: loadOptions sets modes on the default records and loadAppBindRecords
		// fills appBindRecords and reads from optionsDir. All three must exist before loadOptions
		// is called.
		createDefaultBindRecords();
		appBindRecords = new ArrayList<EyeBuddyAppBindRecord>();
		// getDir creates the private directory if it is missing, so the bind file can later be
		// written there without a separate mkdir.
		optionsDir = getDir("optoins", MODE_PRIVATE); 
		loadOptions();
	}

	public void setPreviewIsRunning(boolean aPreviewIsRunning) {
		previewIsRunning = aPreviewIsRunning;
	}

	public boolean isPreviewIsRunning() {
		return previewIsRunning;
	}

	public  boolean isNullSurfacePreview() {
		return nullSurfacePreview;
	}

	public final boolean isDebugOptionsVisible() {
		return debugOptionsVisible;
	}
	
	public final boolean isServiceRestarted() {
		return serviceRestarted;
	}
	
	public  void setServiceRestarted(boolean restarted) {
		serviceRestarted = restarted;
	}
	
	public  boolean isBuddyServiceEnabled() {
		return buddyServiceEnabled;
	}
	
	public  boolean isFaceDetectEnabled() {
		return faceDetectEnabled;
	}
	
	public  boolean isNativeFaceDetectEnabled() {
		return nativeFaceDetectEnabled;
	}

	public  boolean isEyesDetectEnabled() {
		return eyesDetectEnabled;
	}
	
	public  boolean isServiceActiveOnLockScreen() {
		return serviceLockScreenEnabled;
	}

	public  int getFaceScanInterval() {
		return faceScanInterval;
	}
	
	public  int getFaceScanFrameCount() {
		return faceScanFrameCount;
	}

	public  float getFaceDetectSize() {
		return detectionSizeFace;
	}
	
	public  float getEyesDetectSize() {
		return detectionSizeEyes;
	}

	public  float getRotateWhen0() {
		return rotateWhen0;
	}
	
	public  float getRotateWhen90() {
		return rotateWhen90;
	}

	public  float getRotateWhen180() {
		return rotateWhen180;
	}

	public  float getRotateWhen270() {
		return rotateWhen270;
	}

	public  long getNotifyWhen() {
		return notifyWhen;
	}

	
    /**
     * The mode and threshold are stored as a pair: a change to either one rewrites both keys and
     * pushes both to the worker.
     */
    public  void setSensorProxMode(int aSensorProxMode, float aSensorProxThreshold) {
    	if ((aSensorProxMode != sensorProxMode) || 
        	(aSensorProxThreshold != sensorProxThreshold))
    	{
        	sensorProxMode = aSensorProxMode;
        	sensorProxThreshold = aSensorProxThreshold;
    		// commit writes synchronously. MODE_MULTI_PROCESS is used in the same way by every
    		// reader and writer of this file.
    		SharedPreferences prefs = getSharedPreferences(COMMON_PREFS_NAME, MODE_MULTI_PROCESS);
        	SharedPreferences.Editor editor = prefs.edit();
        	editor.putInt(COMMON_PREFS_SENSOR_PROX_MODE, sensorProxMode);
        	editor.putFloat(COMMON_PREFS_SENSOR_PROX_THRESHOLD, sensorProxThreshold);
    		editor.commit();
    		// The worker gets the new values at once when it exists. A worker created later is
    		// expected to read them through the getters.
    		if (buddyThread != null) { 
    			buddyThread.setSensorProxMode(sensorProxMode, sensorProxThreshold);
    		}
    	}
    }
	
    /**
     * Same pattern as setSensorProxMode: mode and low threshold are written and forwarded
     * together.
     */
    public  void setHistNormalizeMode(int aHistNormalizeMode, float aHistNormalizeLowThreshold) {
    	if ((aHistNormalizeMode != histNormalizeMode) || 
    		(aHistNormalizeLowThreshold != histNormalizeLowThreshold))
    	{
        	histNormalizeMode = aHistNormalizeMode;
        	histNormalizeLowThreshold = aHistNormalizeLowThreshold;
    		SharedPreferences prefs = getSharedPreferences(COMMON_PREFS_NAME, MODE_MULTI_PROCESS);
        	SharedPreferences.Editor editor = prefs.edit();
        	editor.putInt(COMMON_PREFS_HIST_NORMALIZE_MODE, histNormalizeMode);
        	editor.putFloat(COMMON_PREFS_HIST_NORMALIZE_LOW_THRESHOLD, histNormalizeLowThreshold);
    		editor.commit();
    		if (buddyThread != null) { 
    			buddyThread.setNormalizeHistMode(histNormalizeMode, histNormalizeLowThreshold);
    		}
    	}
    }
	
    /**
     * Only persisted. No worker call is made, so any running consumer sees the change through
     * isSoftPowerLock.
     */
    public  void setSoftPowerLock(boolean aSoftPowerLock) {
    	if (aSoftPowerLock != softPowerLock) {
    		softPowerLock = aSoftPowerLock;
    		SharedPreferences prefs = getSharedPreferences(COMMON_PREFS_NAME, MODE_MULTI_PROCESS);
        	SharedPreferences.Editor editor = prefs.edit();
        	editor.putBoolean(COMMON_PREFS_SOFT_POWER_LOCK, softPowerLock);
    		editor.commit();
    	}
    }
	
    public  void setTouchDetectorEnabled(boolean aTouchDetectorEnabled) {
    	if (aTouchDetectorEnabled != touchDetectorEnabled) {
    		touchDetectorEnabled = aTouchDetectorEnabled;
    		SharedPreferences prefs = getSharedPreferences(COMMON_PREFS_NAME, MODE_MULTI_PROCESS);
        	SharedPreferences.Editor editor = prefs.edit();
        	editor.putBoolean(COMMON_PREFS_TOUCH_DETECTOR_ENABLED, touchDetectorEnabled);
    		editor.commit();
    		if (buddyThread != null) { 
    			buddyThread.setTouchDetectorEnabled(touchDetectorEnabled);
    		}
    	}
    }
	
    /**
     * Persisted only and not forwarded to the worker.
     */
    public  void setDesiredPreviewCx(int aDesiredPreviewCx) {
    	if (aDesiredPreviewCx != desiredPreviewCx) {
    		desiredPreviewCx = aDesiredPreviewCx;
    		SharedPreferences prefs = getSharedPreferences(COMMON_PREFS_NAME, MODE_MULTI_PROCESS);
        	SharedPreferences.Editor editor = prefs.edit();
        	editor.putInt(COMMON_PREFS_DESIRED_PREVIEW_CX, desiredPreviewCx);
    		editor.commit();
    	}
    }
	
    /**
     * tickCheck reads this flag directly, so the change applies on the next tick. The mode of
     * recordOtherApps is derived from it in loadOptions.
     */
    public  void setRunOnOtherApps(boolean aRunOnOtherApps) {
    	if (aRunOnOtherApps != runOnOtherApps) {
    		runOnOtherApps = aRunOnOtherApps;
    		SharedPreferences prefs = getSharedPreferences(COMMON_PREFS_NAME, MODE_MULTI_PROCESS);
        	SharedPreferences.Editor editor = prefs.edit();
        	editor.putBoolean(COMMON_PREFS_RUN_ON_OTHER_APPS, runOnOtherApps);
    		editor.commit();
    	}
    }
	
    /**
     * Read by tickCheck on each tick. Turning it off skips both the permission lookup and the
     * appCache.
     */
    public  void setAwareCameraApps(boolean aAwareCameraApps) {
    	if (aAwareCameraApps != awareCameraApps) {
    		awareCameraApps = aAwareCameraApps;
    		SharedPreferences prefs = getSharedPreferences(COMMON_PREFS_NAME, MODE_MULTI_PROCESS);
        	SharedPreferences.Editor editor = prefs.edit();
        	editor.putBoolean(COMMON_PREFS_AWARE_CAMERA_APPS, awareCameraApps);
    		editor.commit();
    	}
    }
	
	public  void setNullSurfacePreview(boolean aNullSurfacePreview) {
    	if (aNullSurfacePreview != nullSurfacePreview) {
    		nullSurfacePreview = aNullSurfacePreview;
    		SharedPreferences prefs = getSharedPreferences(COMMON_PREFS_NAME, MODE_MULTI_PROCESS);
        	SharedPreferences.Editor editor = prefs.edit();
        	editor.putBoolean(COMMON_PREFS_NULL_SURFACE_PREVIEW, nullSurfacePreview);
    		editor.commit();
    	}
	}
	
	/**
	 * Consulted by tickCheck only when run-on-other-apps is off. In that case work is allowed only
	 * while the keyguard restricts input.
	 */
	public  void setServiceActiveOnLockScreen(boolean aServiceLockScreenEnabled) {
		if (aServiceLockScreenEnabled != serviceLockScreenEnabled) {
			serviceLockScreenEnabled = aServiceLockScreenEnabled;
			SharedPreferences prefs = getSharedPreferences(COMMON_PREFS_NAME, MODE_MULTI_PROCESS);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean(COMMON_PREFS_SERVICE_ACTIVE_ON_LOCKSCREEN, serviceLockScreenEnabled);
			editor.commit();
		}
	}

	/**
	 * When off, tickCheck returns SLEEP while batteryStatus is charging or full.
	 */
	public  void setServiceActiveWhenCharging(boolean aServiceChargingEnabled) {
		if (aServiceChargingEnabled != serviceChargingEnabled) {
			serviceChargingEnabled = aServiceChargingEnabled;
			SharedPreferences prefs = getSharedPreferences(COMMON_PREFS_NAME, MODE_MULTI_PROCESS);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean(COMMON_PREFS_SERVICE_ACTIVE_WHEN_CHARGING, serviceChargingEnabled);
			editor.commit();
		}
	}

	public  void setServiceActiveWhenDocked(boolean aServiceDockedEnabled) {
		if (aServiceDockedEnabled != serviceDockedEnabled) {
			serviceDockedEnabled = aServiceDockedEnabled;
			SharedPreferences prefs = getSharedPreferences(COMMON_PREFS_NAME, MODE_MULTI_PROCESS);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean(COMMON_PREFS_SERVICE_ACTIVE_WHEN_DOCKED, serviceDockedEnabled);
			editor.commit();
		}
	}

	/**
	 * All four angles are pushed together, so the worker always receives a complete set even
	 * though only one changed.
	 */
	public  void setRotateWhen0(float aRotateWhen0) {
		if (aRotateWhen0 != rotateWhen0) {
			rotateWhen0 = aRotateWhen0;
			SharedPreferences prefs = getSharedPreferences(COMMON_PREFS_NAME, MODE_MULTI_PROCESS);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putFloat(COMMON_PREFS_ROTATE_WHEN_0, rotateWhen0);
			editor.commit();
			if (buddyThread != null) buddyThread.setRotationAngles(rotateWhen0, rotateWhen90, rotateWhen180, rotateWhen270);
		}
	}
	
    public  void setRotateWhen90(float aRotateWhen90) {
    	if (aRotateWhen90 != rotateWhen90) {
    		rotateWhen90 = aRotateWhen90;
    		SharedPreferences prefs = getSharedPreferences(COMMON_PREFS_NAME, MODE_MULTI_PROCESS);
        	SharedPreferences.Editor editor = prefs.edit();
        	editor.putFloat(COMMON_PREFS_ROTATE_WHEN_90, rotateWhen90);
    		editor.commit();
    		if (buddyThread != null) buddyThread.setRotationAngles(rotateWhen0, rotateWhen90, rotateWhen180, rotateWhen270);
    	}
    }
	
    public  void setRotateWhen180(float aRotateWhen180) {
    	if (aRotateWhen180 != rotateWhen180) {
    		rotateWhen180 = aRotateWhen180;
    		SharedPreferences prefs = getSharedPreferences(COMMON_PREFS_NAME, MODE_MULTI_PROCESS);
        	SharedPreferences.Editor editor = prefs.edit();
        	editor.putFloat(COMMON_PREFS_ROTATE_WHEN_180, rotateWhen180);
    		editor.commit();
    		if (buddyThread != null) buddyThread.setRotationAngles(rotateWhen0, rotateWhen90, rotateWhen180, rotateWhen270);
    	}
    }
	
    public  void setRotateWhen270(float aRotateWhen270) {
    	if (aRotateWhen270 != rotateWhen270) {
    		rotateWhen270 = aRotateWhen270;
    		SharedPreferences prefs = getSharedPreferences(COMMON_PREFS_NAME, MODE_MULTI_PROCESS);
        	SharedPreferences.Editor editor = prefs.edit();
        	editor.putFloat(COMMON_PREFS_ROTATE_WHEN_270, rotateWhen270);
    		editor.commit();
    		if (buddyThread != null) buddyThread.setRotationAngles(rotateWhen0, rotateWhen90, rotateWhen180, rotateWhen270);
    	}
    }
	
    /**
     * Stored as an int 1 or 0 because loadOptions reads this key with getInt and compares the
     * value to 1. Changing it to putBoolean would require changing that read as well.
     */
    public  void setFaceDetectEnabled(boolean aFaceDetectEnabled) {
    	if (aFaceDetectEnabled != faceDetectEnabled) {
    		faceDetectEnabled = aFaceDetectEnabled;
    		SharedPreferences prefs = getSharedPreferences(COMMON_PREFS_NAME, MODE_MULTI_PROCESS);
        	SharedPreferences.Editor editor = prefs.edit();
        	editor.putInt(COMMON_PREFS_FACE_DETECT_ENABLED, faceDetectEnabled ? 1 : 0);
    		editor.commit();
    		if (buddyThread != null) buddyThread.setFaceDetectEnabled(faceDetectEnabled);
    	}
    }
	
    /**
     * Unlike the face and eye flags, this one is stored as a boolean, matching its getBoolean read
     * in loadOptions.
     */
    public  void setNativeFaceDetectEnabled(boolean aNativeFaceDetectEnabled) {
    	if (aNativeFaceDetectEnabled != nativeFaceDetectEnabled) {
    		nativeFaceDetectEnabled = aNativeFaceDetectEnabled;
    		SharedPreferences prefs = getSharedPreferences(COMMON_PREFS_NAME, MODE_MULTI_PROCESS);
        	SharedPreferences.Editor editor = prefs.edit();
        	editor.putBoolean(COMMON_PREFS_NATIVE_FACE_DETECT_ENABLED, nativeFaceDetectEnabled);
    		editor.commit();
    		if (buddyThread != null) buddyThread.setNativeFaceDetectEnabled(nativeFaceDetectEnabled);
    	}
    }
	
    public  void setEyesDetectEnabled(boolean aEyesDetectEnabled) {
    	if (aEyesDetectEnabled != eyesDetectEnabled) {
    		eyesDetectEnabled = aEyesDetectEnabled;
    		SharedPreferences prefs = getSharedPreferences(COMMON_PREFS_NAME, MODE_MULTI_PROCESS);
        	SharedPreferences.Editor editor = prefs.edit();
        	editor.putInt(COMMON_PREFS_EYES_DETECT_ENABLED, eyesDetectEnabled ? 1 : 0);
    		editor.commit();
    		if (buddyThread != null) buddyThread.setEyesDetectEnabled(eyesDetectEnabled);
    	}
    }
	
    public  void setEyesDetectSize(float aDetectionSizeEyes) {
    	if (aDetectionSizeEyes != detectionSizeEyes) {
    		detectionSizeEyes = aDetectionSizeEyes;
    		SharedPreferences prefs = getSharedPreferences(COMMON_PREFS_NAME, MODE_MULTI_PROCESS);
        	SharedPreferences.Editor editor = prefs.edit();
        	editor.putFloat(COMMON_PREFS_EYES_DETECT_SIZE, detectionSizeEyes);
    		editor.commit();
    		if (buddyThread != null) buddyThread.setEyesDetectSize(detectionSizeEyes);
    	}
    }
	
    public  void setFaceDetectSize(float aDetectionSizeFace) {
    	if (aDetectionSizeFace != detectionSizeFace) {
    		detectionSizeFace = aDetectionSizeFace;
    		SharedPreferences prefs = getSharedPreferences(COMMON_PREFS_NAME, MODE_MULTI_PROCESS);
        	SharedPreferences.Editor editor = prefs.edit();
        	editor.putFloat(COMMON_PREFS_FACE_DETECT_SIZE, detectionSizeFace);
    		editor.commit();
    		if (buddyThread != null) buddyThread.setFaceDetectSize(detectionSizeFace);
    	}
    }
	
    /**
     * Stored as an int 1 or 0, which loadOptions reads back with getInt and compares to 1.
     */
    public  void setBuddyServiceEnabled(boolean aBuddyEnabled) {
    	if (aBuddyEnabled != buddyServiceEnabled) {
    		buddyServiceEnabled = aBuddyEnabled;
    		SharedPreferences prefs = getSharedPreferences(COMMON_PREFS_NAME, MODE_MULTI_PROCESS);
        	SharedPreferences.Editor editor = prefs.edit();
        	editor.putInt(COMMON_PREFS_SERVICE_ENABLED, buddyServiceEnabled ? 1 : 0);
    		editor.commit();
    	}
    }
    
    /**
     * Persisted only; not forwarded to the worker here.
     */
    public  void setFaceScanInterval(int aScanInterval) {
    	if (aScanInterval != faceScanInterval) {
    		faceScanInterval = aScanInterval;
    		SharedPreferences prefs = getSharedPreferences(COMMON_PREFS_NAME, MODE_MULTI_PROCESS);
        	SharedPreferences.Editor editor = prefs.edit();
        	editor.putInt(COMMON_PREFS_SCAN_INTERVAL, faceScanInterval);
    		editor.commit();
    	}
    }
	 
    public  void setFaceScanFrameCount(int aFaceScanFrameCount) {
    	if (aFaceScanFrameCount != faceScanFrameCount) {
    		faceScanFrameCount = aFaceScanFrameCount;
    		SharedPreferences prefs = getSharedPreferences(COMMON_PREFS_NAME, MODE_MULTI_PROCESS);
        	SharedPreferences.Editor editor = prefs.edit();
        	editor.putInt(COMMON_PREFS_SCAN_FRAME_COUNT, faceScanFrameCount);
    		editor.commit();
    	}
    }

	public  void setDebugOptionsVisible(boolean aDebugOptionsVisible)  {
		if (aDebugOptionsVisible != debugOptionsVisible) {
			debugOptionsVisible = aDebugOptionsVisible;
			SharedPreferences prefs = getSharedPreferences(COMMON_PREFS_NAME, MODE_MULTI_PROCESS);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean(COMMON_PREFS_DEBUG_OPTIONS, debugOptionsVisible);
			editor.commit();
		}
	}
	
	/**
	 * Compares against the logger's current state instead of a field, so the logger is the single
	 * holder of this setting in memory.
	 */
	public  void setDebugEnabled(boolean aDebugEnabled)  {
		if (aDebugEnabled != debugLogger.isLogEnabled()) {
			debugLogger.setLogEnabled(aDebugEnabled);
			SharedPreferences prefs = getSharedPreferences(COMMON_PREFS_NAME, MODE_MULTI_PROCESS);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean(COMMON_PREFS_DEBUG_ENABLED, aDebugEnabled);
			editor.commit();
		}
	}
	
	private long notifyWhen = 0;
	
	/**
	 * A value of 0 means no fixed time. createNotification sets the notification's time only when
	 * this is greater than 0.
	 */
	public  void setNofifyWhen(long aNotifyWhen)  {
		if (aNotifyWhen != notifyWhen) {
			notifyWhen = aNotifyWhen;
			SharedPreferences prefs = getSharedPreferences(COMMON_PREFS_NAME, MODE_MULTI_PROCESS);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putLong(COMMON_PREFS_NOTIFY_WHEN, notifyWhen);
			editor.commit();
		}
	}
	
	public int  getSensorProxMode()  {
		return sensorProxMode;
	}

	public float  getSensorProxThreshold()  {
		return sensorProxThreshold;
	}
	
	public float  getHistNormalizeLowThreshold()  {
		return histNormalizeLowThreshold;
	}
	
	public  boolean isSoftPowerLock()  { 
		return softPowerLock;
	}
	
	public  boolean isTouchDetectorEnabled()  { 
		return touchDetectorEnabled;
	}
    
	public  int  getHistNormalizeMode()  {
		return histNormalizeMode;
	}

	public  int  getDesiredPreviewCx()  {
		return desiredPreviewCx;
	}

	/**
	 * Caches, per package, whether it requests the camera permission. tickCheck fills it lazily
	 * and it is never saved.
	 */
	private final EyeBuddyAppCache appCache = new EyeBuddyAppCache();
	
	/**
	 * Empty hook that subclasses can override.
	 */
	protected void onCreateFragmentService(View view) {
	}
	
	/**
	 * Each default here matches its field initializer. The one exception is the touch detector,
	 * which defaults to true when its key is missing.
	 */
	private void loadOptions() {
		SharedPreferences prefs = getSharedPreferences(COMMON_PREFS_NAME, MODE_MULTI_PROCESS);
		// Integer-stored flags count as true only when the stored value is exactly 1.
		buddyServiceEnabled = prefs.getInt(COMMON_PREFS_SERVICE_ENABLED, 0) == 1;
		faceScanInterval = prefs.getInt(COMMON_PREFS_SCAN_INTERVAL, 5000);
		faceScanFrameCount = prefs.getInt(COMMON_PREFS_SCAN_FRAME_COUNT, 3);
		faceDetectEnabled = prefs.getInt(COMMON_PREFS_FACE_DETECT_ENABLED, 1) == 1;
		eyesDetectEnabled = prefs.getInt(COMMON_PREFS_EYES_DETECT_ENABLED, 1) == 1;
		nativeFaceDetectEnabled = prefs.getBoolean(COMMON_PREFS_NATIVE_FACE_DETECT_ENABLED, true);

		serviceLockScreenEnabled = prefs.getBoolean(COMMON_PREFS_SERVICE_ACTIVE_ON_LOCKSCREEN, false);
		// Keeps the built-in lock-screen row in line with the flag it represents.
		recordLockScreen.setRecordMode(serviceLockScreenEnabled ? EyeBuddyAppBindRecord.RECORD_MODE_SERVICE_ENABLED : EyeBuddyAppBindRecord.RECORD_MODE_SERVICE_SLEEPING);
		serviceChargingEnabled = prefs.getBoolean(COMMON_PREFS_SERVICE_ACTIVE_WHEN_CHARGING, true);
		recordCharging.setRecordMode(serviceChargingEnabled ? EyeBuddyAppBindRecord.RECORD_MODE_SERVICE_ENABLED : EyeBuddyAppBindRecord.RECORD_MODE_SERVICE_SLEEPING);
		serviceDockedEnabled = prefs.getBoolean(COMMON_PREFS_SERVICE_ACTIVE_WHEN_DOCKED, false);
		recordDocked.setRecordMode(serviceDockedEnabled ? EyeBuddyAppBindRecord.RECORD_MODE_SERVICE_ENABLED : EyeBuddyAppBindRecord.RECORD_MODE_SERVICE_SLEEPING);
		detectionSizeFace = prefs.getFloat(COMMON_PREFS_FACE_DETECT_SIZE, 0.25f);
		detectionSizeEyes = prefs.getFloat(COMMON_PREFS_EYES_DETECT_SIZE, 0.1f);
		rotateWhen0 = prefs.getFloat(COMMON_PREFS_ROTATE_WHEN_0, 90.0f);
		rotateWhen90 = prefs.getFloat(COMMON_PREFS_ROTATE_WHEN_90, 0.0f);
		rotateWhen180 = prefs.getFloat(COMMON_PREFS_ROTATE_WHEN_180, 270.0f);
		rotateWhen270 = prefs.getFloat(COMMON_PREFS_ROTATE_WHEN_270, 180.0f);
		debugOptionsVisible = prefs.getBoolean(COMMON_PREFS_DEBUG_OPTIONS, false);
		debugLogger.setLogEnabled(prefs.getBoolean(COMMON_PREFS_DEBUG_ENABLED, false));
		nullSurfacePreview = prefs.getBoolean(COMMON_PREFS_NULL_SURFACE_PREVIEW, false);
		awareCameraApps = prefs.getBoolean(COMMON_PREFS_AWARE_CAMERA_APPS, true);
		// The camera-apps row is inverted against its flag: being aware of camera apps means the
		// sleeping mode, while ignoring them means the enabled mode.
		recordCameraApps.setRecordMode(awareCameraApps ? EyeBuddyAppBindRecord.RECORD_MODE_SERVICE_SLEEPING : EyeBuddyAppBindRecord.RECORD_MODE_SERVICE_ENABLED);
		runOnOtherApps = prefs.getBoolean(COMMON_PREFS_RUN_ON_OTHER_APPS, true);
		recordOtherApps.setRecordMode(runOnOtherApps ? EyeBuddyAppBindRecord.RECORD_MODE_SERVICE_ENABLED : EyeBuddyAppBindRecord.RECORD_MODE_SERVICE_SLEEPING);
		desiredPreviewCx = prefs.getInt(COMMON_PREFS_DESIRED_PREVIEW_CX, 320);
		// -1 marks a missing key. In that case the older boolean key decides: true gives
		// HIST_NORMALIZE_ON and false or absent gives HIST_NORMALIZE_OFF. The result is not
		// written back until setHistNormalizeMode runs.
		histNormalizeMode = prefs.getInt(COMMON_PREFS_HIST_NORMALIZE_MODE, -1);
		if (histNormalizeMode == -1) {
			boolean histNormalizeEnabledOld = prefs.getBoolean(COMMON_PREFS_HIST_NORMALIZE, false);
			histNormalizeMode = histNormalizeEnabledOld ? HIST_NORMALIZE_ON : HIST_NORMALIZE_OFF;
		}
		histNormalizeLowThreshold = prefs.getFloat(COMMON_PREFS_HIST_NORMALIZE_LOW_THRESHOLD, 10.0f);
		sensorProxMode = prefs.getInt(COMMON_PREFS_SENSOR_PROX_MODE, PROX_MODE_CLOSE_NONE);
		sensorProxThreshold = prefs.getFloat(COMMON_PREFS_SENSOR_PROX_THRESHOLD, 1.0f);
		touchDetectorEnabled = prefs.getBoolean(COMMON_PREFS_TOUCH_DETECTOR_ENABLED, true);
    	softPowerLock = prefs.getBoolean(COMMON_PREFS_SOFT_POWER_LOCK, false);
		notifyWhen = prefs.getLong(COMMON_PREFS_NOTIFY_WHEN, 0);
		// Runs last because it fills appBindRecords with the records whose modes were just set
		// above.
		loadAppBindRecords(prefs);
	}
	
	/**
	 * Rebuilds appBindRecords from scratch: the five built-in records first, then one record per
	 * usable line of the bind file.
	 */
	private void loadAppBindRecords(SharedPreferences prefs) {
		appBindRecords.clear();
    	appBindRecords.add(recordLockScreen);
    	appBindRecords.add(recordCharging);
    	appBindRecords.add(recordDocked);
		appBindRecords.add(recordCameraApps);
		appBindRecords.add(recordOtherApps);
		
		
		File appBindFile = new File(optionsDir, appBindFilename);
		if (appBindFile.exists()) {
			BufferedReader br = null;
			boolean opended = false;
			try {
				br = new BufferedReader(new FileReader(appBindFile));
				opended = true;
			} catch (FileNotFoundException e) {}
			
			// If the file cannot be opened, the method returns with only the five built-in
			// records, in insertion order and unsorted.
			if (!opended || br == null) { return; }
			// A HashSet drops exact duplicate lines but loses file order, which is why the list is
			// sorted at the end. Lines with the same package and different digits both stay.
			HashSet<String> strLines = new HashSet<String>();
			String line = null;
			while (true) {
				line = null;
				opended = false;
				try {
					line = br.readLine();
					opended = true;
				} catch (IOException e) {}
				// A read error ends reading, but the lines read so far are still used.
				if (!opended || line == null) { break; }
				if (!line.isEmpty()) {
					strLines.add(line);
				}
			}
			try {
				br.close();
			} catch (IOException e) {}
			PackageManager packageManager = getPackageManager();
			// each line: one mode digit followed by the package name
			for (String item : strLines) {
				// Example: "1com.example.app" gives mode ENABLED for package "com.example.app". A
				// line of one character has no package and is skipped.
				if (item.length() >= 2) {
					int recordMode = EyeBuddyAppBindRecord.RECORD_MODE_SERVICE_SLEEPING;
					// Any first character other than 0, 1 or 2 leaves the mode at SLEEPING.
					switch (item.charAt(0)) {
						case '0': recordMode = EyeBuddyAppBindRecord.RECORD_MODE_SERVICE_SLEEPING; break;
						case '1': recordMode = EyeBuddyAppBindRecord.RECORD_MODE_SERVICE_ENABLED; break;
						case '2': recordMode = EyeBuddyAppBindRecord.RECORD_MODE_ALWAYS_ON; break;
					}
					// A null result is dropped, so a line that yields no record is silently
					// ignored.
					EyeBuddyAppBindRecord record = EyeBuddyAppBindRecord.createNewRecord(packageManager, item.substring(1), recordMode);
					if (record != null) {
						appBindRecords.add(record);
					}
				}
			}
			// Sorting only happens when the bind file exists. Without it, the list keeps the five
			// built-in records in the order added above.
			Collections.sort(appBindRecords, new EyeBuddyAppBindRecord.BindRecordComparator());
		}
	}
	
	/**
	 * Writes only the per-package records, one per line, as the mode digit followed by the
	 * package name. This is the format loadAppBindRecords reads. The file is truncated when it is
	 * opened, so a write error part way through leaves a shortened file.
	 */
	public void saveAppBindRecords() {
		boolean opended = false;
		BufferedWriter bw = null;
		File appBindFile = new File(optionsDir, appBindFilename);
		try {
			// FileWriter truncates the existing bind file, so the file is rewritten from
			// appBindRecords in full.
			bw = new BufferedWriter(new FileWriter(appBindFile));
			opended = true;
		} catch (IOException e) {}
		if (!opended || bw == null) { return; }
		
		for (EyeBuddyAppBindRecord item : appBindRecords) {
			// The built-in records are skipped because their state lives in preferences, not in
			// the bind file.
			if (item.recordType != EyeBuddyAppBindRecord.RECORD_TYPE_PACKAGE) {
				continue;
			}
			String resultLine;
			// Mirrors the digits read by loadAppBindRecords. Example: ALWAYS_ON with package
			// "com.example.app" is written as "2com.example.app", and any unknown mode is written
			// as "0".
			switch (item.getRecordMode()) {
				case EyeBuddyAppBindRecord.RECORD_MODE_SERVICE_ENABLED: resultLine = "1"; break;
				case EyeBuddyAppBindRecord.RECORD_MODE_ALWAYS_ON: resultLine = "2"; break;
				default: resultLine = "0"; break;
			}
			resultLine = resultLine + item.packageName;
			boolean ioError = false;
			try {
				bw.write(resultLine);
				bw.newLine();
			} catch (IOException ex) { 
				ioError = true; 
			}
			// Stops at the first write error instead of trying the remaining records.
			if (ioError) { break; }
		}
		// Flush and close errors are ignored, so the caller gets no sign of a failed save.
		try {
			bw.flush();
		} catch (IOException e) {}
		try {
			bw.close();
		} catch (IOException e) {}
	}

	public void setBatteryStatus(int status) {
		batteryStatus = status;
	}
	
	public void setDockState(int state) {
		dockState = state;
	}
	
	protected Class<?> getServiceClass() {
		return EyeBuddyService.class;
	}
	
	/**
	 * The flag is set before the start request, so it is already in place for the next tickCheck.
	 */
	public void startBuddyService(boolean aFirstRunByUser) {
		firstRunByUser = aFirstRunByUser;
		Intent i = new Intent(this, getServiceClass());
		startService(i);
	}

	public void stopBuddyService() {
		Intent i = new Intent(this, getServiceClass());
		stopService( i);
	}
	
	/**
	 * Scans all running services for one whose class and package match this app's service. With
	 * aShouldNotRestarting, a match counts only when its restarting value is 0.
	 */
	public boolean isBuddyServiceRunning(boolean aShouldNotRestarting) {
		boolean result = false;
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		String serviceClassName = getServiceClass().getName();
		String myPackageName = getPackageName();
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClassName.equals(service.service.getClassName()) && myPackageName.equals(service.service.getPackageName())) {
            	if (aShouldNotRestarting) {
            		result = service.restarting == 0;
            	} else {
            		result = true;
            	}
                break;
            }
        }
        return result;
    }

	/**
	 * Receivers and the filter are created lazily on first call and reused afterward. Registration
	 * itself is guarded by receiverRegistered.
	 */
	public void registerBuddyReceiver() {
		LogIt("EyeBuddyApp.registerBuddyReceiver()");
		if (broadcastReceiver == null) broadcastReceiver = new EyeBuddyBroadcastReceiver(this);
		if (batteryReceiver == null) batteryReceiver = new EyeBuddyBatteryReceiver(this);
		if (dockReceiver == null) dockReceiver = new EyeBuddyDockReceiver(this);
		if (broadcastFilter == null) {
			broadcastFilter = new IntentFilter();
			broadcastFilter.addAction(Intent.ACTION_SCREEN_ON);
			broadcastFilter.addAction(Intent.ACTION_SCREEN_OFF);
			broadcastFilter.addAction(Intent.ACTION_USER_PRESENT);
			// The dreaming actions are added as literal strings and only from API 17, the release
			// that introduced them.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				broadcastFilter.addAction("android.intent.action.DREAMING_STARTED");
				broadcastFilter.addAction("android.intent.action.DREAMING_STOPPED");
			}
			
		}
		if (!receiverRegistered) {
			// The battery and dock state are reset before registering, so tickCheck does not act
			// on state from before the receivers were registered.
			batteryStatus = BatteryManager.BATTERY_STATUS_UNKNOWN;
			dockState = Intent.EXTRA_DOCK_STATE_UNDOCKED;
			registerReceiver(broadcastReceiver, broadcastFilter);
			registerReceiver(batteryReceiver, batteryFilter);
			registerReceiver(dockReceiver, dockFilter);
			receiverRegistered = true;
		}
	}
	
	/**
	 * Each receiver is unregistered only if it exists, and only while registered. The battery and
	 * dock state is reset either way.
	 */
	public void unregisterBuddyReceiver() {
		LogIt("EyeBuddyApp.unregisterBuddyReceiver()");
		if (receiverRegistered) {
			if (broadcastReceiver != null) {
				unregisterReceiver(broadcastReceiver);
			}
			if (batteryReceiver != null) {
				unregisterReceiver(batteryReceiver);
			}
			if (dockReceiver != null) {
				unregisterReceiver(dockReceiver);
			}
			receiverRegistered = false;
		}
		batteryStatus = BatteryManager.BATTERY_STATUS_UNKNOWN;
		dockState = Intent.EXTRA_DOCK_STATE_UNDOCKED; 
	}
	
	/**
	 * Starts the worker directly on the calling thread, without posting.
	 */
	public void onUserPresent() {
		startBuddyThread(false);
	}
	
	/**
	 * The sleeping notification shows the resource string as the reason.
	 */
	public void onScreenOff(int reasonStringId) {
		stopBuddyThread(true, getString(reasonStringId));
		
	}
	
	/**
	 * Creates the worker on first use. With viaPost, the start is queued on the main looper
	 * instead of running in the caller.
	 */
	public void startBuddyThread(boolean viaPost) {
		if (buddyThread == null) {
			buddyThread = new EyeBuddyThread7(this);
		}
		if (viaPost) {
			Looper looper = Looper.getMainLooper();
			if (looper != null) {
				Handler h = new Handler(looper);
				// The Runnable reads the buddyThread field when it runs, not when it is posted.
				h.post(new Runnable() {
					public void run() {
						buddyThread.startBuddyThread();
					}
				});
			}
		} else {
			buddyThread.startBuddyThread();
		}
	}
	
	public void onStartBuddyThread() {
		
	}
	
	public boolean isBuddyThreadRunning() {
		return buddyThread == null ? false : buddyThread.isBuddyThreadRunning();
	}
	
	/**
	 * The notification is shown even when no worker exists, so the sleeping state can be shown
	 * without a thread.
	 */
	public void stopBuddyThread(boolean showNotify, String errorInfo) {
		if (buddyThread != null) {
			buddyThread.stopBuddyThread();
		}
		if (showNotify) {
			showNotify(NOTIFY_CAT_SLEEPING, errorInfo);
		}
	}
	
	/**
	 * Example: category SLEEPING with reason R gives "<notify_service_is>
	 * <notify_service_sleeping> (R).". A restarted service then adds " (R)". An unknown category
	 * returns the bare prefix with no period.
	 */
	public String createNotificationText(int category, CharSequence errorInfo) {
		String result = getString(R.string.notify_service_is);
		boolean ok = true;
		switch (category) {
			case NOTIFY_CAT_NOT_DETECTED:
				//no face detected
				result = result + ' ' + getString(R.string.notify_service_active_no_face);
				break;
			case NOTIFY_CAT_DETECTED:
				//face detected
				result = result + ' ' + getString(R.string.notify_service_active_face);
				break;
			case NOTIFY_CAT_TOUCH_DETECTED:
				//touch detected
				result = result + ' ' + getString(R.string.notify_service_active_touch);
				break;
			case NOTIFY_CAT_USER_DETECTED:
				result = result + ' ' + getString(R.string.notify_service_active_user);
				break;
			case NOTIFY_CAT_SUN:
				result = result + ' ' + getString(R.string.notify_service_active_always_on);
				break;
			case NOTIFY_CAT_SLEEPING:
				result = result + ' ' + getString(R.string.notify_service_sleeping);
				// A null reason leaves out the parentheses, but the closing period is still added
				// below.
				if (errorInfo != null) //reason
					result = result + " (" + errorInfo + ")";
				ok = false;
				break;
			case NOTIFY_CAT_ERROR:
				result = getString(R.string.notify_service_error);
				if (errorInfo != null)
					result = result + ": " + errorInfo;
				ok = false;
				break;
		}
		// Only the sleeping and error texts end with a period.
		if (!ok) {
			result = result + ".";
		}
		if (serviceRestarted) 
			result = result + " (R)";
		return result;
	}
	
	/**
	 * Besides returning the notification, this also stores it and its text in fields that
	 * showNotify and getNotifyContentText read. An unknown category leaves the small icon id at 0.
	 */
	public Notification createNotification(int category, CharSequence errorInfo) {
		int notifyIcon = 0;
		notifyContentText = createNotificationText(category, errorInfo);
		switch (category) {
			case NOTIFY_CAT_NOT_DETECTED:
				notifyIcon = R.drawable.stat_sad;
				break;
			case NOTIFY_CAT_DETECTED:
			case NOTIFY_CAT_TOUCH_DETECTED:
			case NOTIFY_CAT_USER_DETECTED:
				notifyIcon = R.drawable.stat_smile;
				break;
			case NOTIFY_CAT_SUN:
				notifyIcon = R.drawable.stat_sun;
				break;
			case NOTIFY_CAT_SLEEPING:
				notifyIcon = R.drawable.stat_sleep;
				break;
			case NOTIFY_CAT_ERROR:
				notifyIcon = R.drawable.stat_bad;
				break;
		}
		// Request code 0 with no flags: every call asks for the same PendingIntent to the primary
		// activity.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
				createPrimaryActivityIntent(), 0);
		
	    NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
	            .setSmallIcon(notifyIcon)
	            .setContentIntent(pendingIntent)
	            .setContentTitle(getText(R.string.app_name))
	            .setContentText(notifyContentText)
	            .setOngoing(true)
	            .setOnlyAlertOnce(true)
	            .setLargeIcon(notifyLargeIcon);
	    // When notifyWhen is 0, the builder's own time is used.
	    if (notifyWhen > 0) 
	    	builder.setWhen(notifyWhen);
	    notification = builder.build();
		return notification;
	}

	/**
	 * Relies on createNotification having set the notification field before notify is called.
	 */
	public void showNotify(int category, CharSequence errorInfo) {
		currentNotifyCat = category;
		createNotification(category, errorInfo);
		notificationManager.notify(NOTIFICATION_ID, notification);
		notifyVisible = true;
	}

	public int getCurrentNotifyCat() {
		return currentNotifyCat;
	}

	/**
	 * Fetches the manager again instead of using the field, then cancels by the same fixed id that
	 * showNotify uses.
	 */
	public void cancelNotify() {
		NotificationManager notificationManager = (NotificationManager)getSystemService(Service.NOTIFICATION_SERVICE);
		notificationManager.cancel(NOTIFICATION_ID);
		notifyVisible = false;
	}
	
	/**
	 * Creates the worker even when the handler is null, unlike the two callback setters below.
	 */
	public void setThreadPreviewHandler(Handler aPreviewHandler) {
		if (buddyThread == null) {
			buddyThread = new EyeBuddyThread7(this);
		}
		buddyThread.setPreviewHandler(aPreviewHandler);
	} 
	
	public void setBuddyThreadStateCallback(Handler aStateCallbackHandler) {
		// A null handler never creates a worker; it is only passed on to a worker that already
		// exists.
		if (buddyThread == null && aStateCallbackHandler != null) {
			buddyThread = new EyeBuddyThread7(this);
		}
		if (buddyThread != null) {
			buddyThread.setStateCallback(aStateCallbackHandler);
		}
	}
	
	public void setBuddyThreadWidgetCallback(Handler aWidgetCallbackHandler) {
		if (buddyThread == null && aWidgetCallbackHandler != null) {
			buddyThread = new EyeBuddyThread7(this);
		}
		if (buddyThread != null) {
			buddyThread.setWidgetCallback(aWidgetCallbackHandler);
		}
	}
	
	/**
	 * Reports RUN_STAGE_STOPPED when no worker has been created yet.
	 */
	public int getBuddyThreadRunStage() {
		return buddyThread == null ? EyeBuddyThread7.RUN_STAGE_STOPPED : buddyThread.getRunStage();
	}
	
	public String getNotifyContentText() {
		return notifyContentText;
	}
	
	/**
	 * Both wait-time getters return 0 when no worker exists.
	 */
	public long getBuddyThreadMainWaitTime() {
		return buddyThread == null ? 0 : buddyThread.getMainWaitTime();
	}
	
	public long getBuddyThreadMainWaitStartTime() {
		return buddyThread == null ? 0 : buddyThread.getMainWaitStartTime();
	}
	
	public void onDemoEnded() {
	}
	
}
