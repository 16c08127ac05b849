/*
 * Computed once at class load: true when the device runs API level 14 or higher.
 */
package com.bratelix.android.eyebuddy.support;

import android.os.Build;

public class EyeBuddyPlatformUtils {
	public static final boolean isApi14plus = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
}
