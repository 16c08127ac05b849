/*
 * Upper-cases text, given either a CharSequence or a TextView whose own text is replaced; null
 * stays null.
 */
package com.bratelix.android.eyebuddy.support;

import android.widget.TextView;

import java.util.Locale;

public class EyeBuddyStringUtils {
	public static String capitalize(CharSequence str) {
		String result;
		if (str == null) {
			result = null;
		} else {
			String s = str.toString();
			try {
				result = s.toUpperCase(Locale.ROOT);
			} catch (NoSuchFieldError e) {
				result = s.toUpperCase(); 
			}
		}
		return result;
	}
	
	public static void capitalize(TextView view) {
		if (view != null) {
			view.setText(capitalize(view.getText()));
		}
	}
}
