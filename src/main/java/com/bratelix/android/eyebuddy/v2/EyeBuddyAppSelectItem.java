/*
 * Holds the fixed data of one picker row, plus a flag that starts true and can only be cleared,
 * never set again. AppItemComparator orders rows by label regardless of case, so the picker list
 * reads alphabetically.
 */
package com.bratelix.android.eyebuddy.v2;

import android.content.Intent;
import android.graphics.drawable.Drawable;

import java.util.Comparator;

/**
 * One row of the app picker: an installed app, or one of its launcher activities.
 */
public class EyeBuddyAppSelectItem {
	public final String packageName;
	public final String appLabel;
	public final Drawable appIcon;
	public final boolean isCameraApp;
	public final Intent launchIntent;
	private boolean newForAdapter = true;
	
	public EyeBuddyAppSelectItem(String packageName, String appLabel, Drawable appIcon, boolean isCameraApp, Intent launchIntent) {
		this.packageName = packageName;
		this.appLabel = appLabel;
		this.appIcon = appIcon;
		this.isCameraApp = isCameraApp;
		this.launchIntent = launchIntent;
	}
	
	public boolean isNewForAdapter() {
		return newForAdapter;
	}
	
	public void clearNewForAdapter() {
		newForAdapter = false;
	}
	
	public static class AppItemComparator implements Comparator<EyeBuddyAppSelectItem> {
		public int compare(EyeBuddyAppSelectItem lhs, EyeBuddyAppSelectItem rhs) {
			// Labels that differ only in case, such as "camera" and "Camera", compare as equal.
			return lhs.appLabel.compareToIgnoreCase(rhs.appLabel);
		}
	}
}
