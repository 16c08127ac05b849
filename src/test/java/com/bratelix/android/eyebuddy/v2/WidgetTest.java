/*
 * Robolectric test of a launch widget from adding it to deleting it. The host opens the configure
 * list and row 1 is chosen. The test then checks the configure result, the stored launch intent,
 * the icon the provider's update shows, the app a tap launches, and that deletion clears the
 * stored intent.
 */
package com.bratelix.android.eyebuddy.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.view.View;

import com.bratelix.android.eyebuddy.host.EyeBuddyHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
	private EyeBuddyHost host;

	@After
	public void tearDown() {
		host.shutdown();
	}

	@Test
	public void configuredWidgetLaunchesTheStoredApp() throws Exception {
		host = new EyeBuddyHost(true);
		// The camera flag is false, so the installed app requests no CAMERA permission.
		host.installApp("com.example.reader", "Reader", false);
		// An icon that is no BitmapDrawable, as adaptive and vector icons are.
		GradientDrawable shapeIcon = new GradientDrawable();
		shapeIcon.setSize(48, 48);
		// This replaces the bitmap activity icon that installApp set, so the visibility check
		// after the update covers an icon that is not a bitmap.
		shadowOf(host.app.getPackageManager()).addActivityIcon(new ComponentName("com.example.reader", "com.example.reader.Main"), shapeIcon);
		int widgetId = host.addWidget();
		Activity configure = host.top();
		assertTrue(host.command("screen").contains("screen: EyeBuddyWidgetAppSelectActivity"));
		// One row per launcher activity, by label: EyeBuddy, Reader.
		host.command("item list 1");
		// The configure activity must return RESULT_OK with the same widget id, since a launcher
		// keeps the widget only then.
		assertEquals(Activity.RESULT_OK, shadowOf(configure).getResultCode());
		assertEquals(widgetId, shadowOf(configure).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
		assertEquals("com.example.reader.Main", EyeBuddyWidgetStorage.getLaunchIntent(host.app, widgetId).getComponent().getClassName());

		// The provider's update shows the stored app's icon.
		host.app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(host.app, EyeBuddyLaunchAppWidgetProvider.class)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { widgetId }));
		// The broadcast reaches the provider on the main looper, which run turns.
		host.run(50);
		View widget = shadowOf(AppWidgetManager.getInstance(host.app)).getViewFor(widgetId);
		assertEquals(View.VISIBLE, widget.findViewById(R.id.launchapp_widget_app_icon).getVisibility());

		host.tapWidget(widgetId);
		host.run(300);
		// The host never opens other apps' activities, only records them, so the last recorded
		// intent is the widget's launch.
		Intent launched = host.otherAppIntents.get(host.otherAppIntents.size() - 1);
		assertEquals("com.example.reader", launched.getComponent().getPackageName());

		host.app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).setClass(host.app, EyeBuddyLaunchAppWidgetProvider.class)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
		host.run(50);
		assertNull(EyeBuddyWidgetStorage.getLaunchIntent(host.app, widgetId));
	}
}
