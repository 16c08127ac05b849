/*
 * Builds the primary activity directly with Robolectric and checks its two pager titles. It then
 * calls onOptionsItemSelected with constructed menu items to see which activity each one starts.
 */
package com.bratelix.android.eyebuddy.v2;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;

import com.actionbarsherlock.internal.view.menu.ActionMenuItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PrimaryScreenTest {
	@Test
	public void showsBothTabsAndOpensSettingsAndAbout() {
		EyeBuddyPrimaryV3 activity = Robolectric.buildActivity(EyeBuddyPrimaryV3.class).setup().get();
		ViewPager pager = (ViewPager) activity.findViewById(R.id.primary_pager);
		assertEquals(2, pager.getAdapter().getCount());
		assertEquals("SERVICE", pager.getAdapter().getPageTitle(0));
		assertEquals("PREVIEW", pager.getAdapter().getPageTitle(1));

		activity.onOptionsItemSelected(new ActionMenuItem(activity, 0, R.id.primary_settings, 0, 0, "Settings"));
		// getNextStartedActivity takes the intent off the shadow's queue, so the next call sees
		// only the About start.
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(EyeBuddyPreferenceActivity.class.getName(), next.getComponent().getClassName());
		activity.onOptionsItemSelected(new ActionMenuItem(activity, 0, R.id.primary_about, 0, 0, "About"));
		assertEquals(EyeBuddyAbout.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
}
