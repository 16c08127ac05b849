// Host stand-in (not part of the app): the system's part of Up navigation, which Robolectric does
// not play: the parent activity is brought back with the ones above it finished.
package com.bratelix.android.eyebuddy.host;

import android.app.Activity;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

@Implements(Activity.class)
public class ShadowUpActivity extends ShadowActivity {
	@RealObject private Activity activity;

	@Implementation
	protected boolean navigateUpTo(Intent upIntent) {
		activity.startActivity(new Intent(upIntent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
		activity.finish();
		// Always true, while the real method can return false.
		return true;
	}
}
