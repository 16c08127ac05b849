/*
 * Holds one binding entry, together with a service mode from 0 to 2. The entry is either a
 * specific installed package (type 1) or a special condition such as lock screen, camera apps,
 * other apps, charging or docked. createNewRecord fills the name and icon from the package
 * manager. BindRecordComparator orders special entries before package entries, and packages by app
 * name.
 */
package com.bratelix.android.eyebuddy.v2;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import java.util.Comparator;

public class EyeBuddyAppBindRecord {
	/**
	 * Service modes. The list adapter picks its mode icon, and the edit dialog its checked button,
	 * by these exact values.
	 */
	public static final int RECORD_MODE_SERVICE_SLEEPING = 0;
	public static final int RECORD_MODE_SERVICE_ENABLED = 1;
	public static final int RECORD_MODE_ALWAYS_ON = 2;


	/**
	 * Record types. Only RECORD_TYPE_PACKAGE entries are treated as installed packages by the
	 * adapter's duplicate check, its icon display and the edit dialog.
	 */
	public static final int RECORD_TYPE_PACKAGE = 1;
	public static final int RECORD_TYPE_LOCK_SCREEN = 2;
	public static final int RECORD_TYPE_ALL_CAMERA_APPS = 3;
	public static final int RECORD_TYPE_ALL_OTHER_APPS = 4;
	public static final int RECORD_TYPE_CHARGING = 5;
	public static final int RECORD_TYPE_DOCKED = 6;
	
	public final String packageName;
	public final int recordType;
	private String appName;
	private int recordMode;
	public Drawable appIcon;
	
	public final String getAppName() {
		return appName;
	}
	public void setAppName(String name) {
		appName = name;
	}
	public final int getRecordMode() {
		return recordMode;
	}
	public void setRecordMode(int whichRecordMode) {
		recordMode = whichRecordMode;
		return;
	}
	
	/**
	 * Creates a package-type record with no name or icon, so getAppName returns null until
	 * setAppName is called.
	 */
	public EyeBuddyAppBindRecord(String whichPackage, int whichRecordMode) {
		packageName = whichPackage;
		recordType = RECORD_TYPE_PACKAGE;
		recordMode = whichRecordMode;
	}

	public EyeBuddyAppBindRecord(int whichRecordType, String whichPackage, int whichRecordMode) {
		packageName = whichPackage;
		recordType = whichRecordType;
		recordMode = whichRecordMode;
	}

	public EyeBuddyAppBindRecord(int whichRecordType, String whichPackage, String appLabel, int whichRecordMode) {
		packageName = whichPackage;
		recordType = whichRecordType;
		appName = appLabel;
		recordMode = whichRecordMode;
	}

	/**
	 * Returns null when either argument is null, or when getPackageInfo throws
	 * NameNotFoundException because the package is not installed.
	 */
	public static EyeBuddyAppBindRecord createNewRecord(PackageManager packageManager, String packageName, int whichRecordMode) {
		EyeBuddyAppBindRecord result = null;
		if (packageManager != null && packageName != null) {
			try {
				PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
				result = new EyeBuddyAppBindRecord(RECORD_TYPE_PACKAGE, packageName, whichRecordMode);
				result.appName = (String) packageInfo.applicationInfo.loadLabel(packageManager);
				result.appIcon = packageInfo.applicationInfo.loadIcon(packageManager);
				return result;
			}
			catch (PackageManager.NameNotFoundException exception) {
				return null;
			}
		}
		else {
			return null;
		}		
	}

	public static class BindRecordComparator implements Comparator<EyeBuddyAppBindRecord> {
		public int compare(EyeBuddyAppBindRecord lhs, EyeBuddyAppBindRecord rhs) {
			int result;
			// Special types sort first. For example, comparing a lock-screen record (type 2) with
			// any package record gives -1.
			if (lhs.recordType != EyeBuddyAppBindRecord.RECORD_TYPE_PACKAGE && rhs.recordType == EyeBuddyAppBindRecord.RECORD_TYPE_PACKAGE) {
				result = -1;
			}
			else if (lhs.recordType == EyeBuddyAppBindRecord.RECORD_TYPE_PACKAGE && rhs.recordType != EyeBuddyAppBindRecord.RECORD_TYPE_PACKAGE) {
				result = 1;
			}
			else if (lhs.recordType == EyeBuddyAppBindRecord.RECORD_TYPE_PACKAGE && rhs.recordType == EyeBuddyAppBindRecord.RECORD_TYPE_PACKAGE) {
				// Two packages compare by app name using String.compareTo, which is
				// case-sensitive.
				result = lhs.appName.compareTo(rhs.appName);
			}
			else {
				// Two special records compare equal, so a stable sort such as Collections.sort
				// keeps their existing relative order.
				result = 0;
			}	
			return result;
		}
	}	
}
