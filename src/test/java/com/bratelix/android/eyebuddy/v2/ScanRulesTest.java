/*
 * Checks the rules behind each scan tick by calling tickCheck directly while broadcasts, the app
 * on top and the app rows change. It then runs the scan thread to watch screen-off, proximity and
 * touch handling through the notification.
 */
package com.bratelix.android.eyebuddy.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Context;

import com.bratelix.android.eyebuddy.host.EyeBuddyHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScanRulesTest {
	private EyeBuddyHost host;

	@After
	public void tearDown() {
		host.shutdown();
	}

	private EyeBuddyApp launchWithFace(int scanInterval) throws Exception {
		host = new EyeBuddyHost(true);
		host.setPicture("src/test/resources/face.png");
		host.launch();
		host.app.setFaceScanInterval(scanInterval);
		return host.app;
	}

	@Test
	public void tickCheckFollowsChargingDockCameraAppsAndAppRows() throws Exception {
		host = new EyeBuddyHost(true);
		EyeBuddyApp app = host.app;
		host.launch();
		// Registering the receivers lets the host's broadcasts reach the app.
		app.registerBuddyReceiver();
		assertEquals(EyeBuddyApp.TICK_CHECK_OK, app.tickCheck());

		app.setServiceActiveWhenCharging(false);
		// Status 2 is BatteryManager's charging and 3 its discharging; with scanning while
		// charging turned off, charging means sleep.
		host.command("broadcast BATTERY_CHANGED status=2");
		assertEquals(EyeBuddyApp.TICK_CHECK_SLEEP, app.tickCheck());
		host.command("broadcast BATTERY_CHANGED status=3");
		assertEquals(EyeBuddyApp.TICK_CHECK_OK, app.tickCheck());

		// Dock state 1 is the desk dock and 0 is undocked; the dock receiver passes the value to
		// setDockState.
		host.command("broadcast DOCK_EVENT android.intent.extra.DOCK_STATE=1");
		assertEquals(EyeBuddyApp.TICK_CHECK_SLEEP, app.tickCheck());
		host.command("broadcast DOCK_EVENT android.intent.extra.DOCK_STATE=0");

		host.command("app com.example.camera Camera camera");
		host.command("top com.example.camera");
		// A camera app on top puts the scan to sleep.
		assertEquals(EyeBuddyApp.TICK_CHECK_SLEEP, app.tickCheck());

		host.command("app com.example.reader Reader");
		host.command("top com.example.reader");
		assertEquals(EyeBuddyApp.TICK_CHECK_OK, app.tickCheck());
		EyeBuddyAppBindRecord row = EyeBuddyAppBindRecord.createNewRecord(app.getPackageManager(), "com.example.reader", 0);
		app.getAppBindRecords().add(row);
		// A row for the top app in mode 0 sleeps the scan, and the always-on mode turns the result
		// to ON.
		assertEquals(EyeBuddyApp.TICK_CHECK_SLEEP, app.tickCheck());
		row.setRecordMode(EyeBuddyAppBindRecord.RECORD_MODE_ALWAYS_ON);
		assertEquals(EyeBuddyApp.TICK_CHECK_ON, app.tickCheck());

		// Other apps off: only the lock screen row lets a scan run, and only behind the keyguard.
		host.command("top com.example.other");
		app.setRunOnOtherApps(false);
		assertEquals(EyeBuddyApp.TICK_CHECK_SLEEP, app.tickCheck());
		app.setServiceActiveOnLockScreen(true);
		// The shadow keyguard reports restricted input, as it does on the lock screen.
		shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(true);
		assertEquals(EyeBuddyApp.TICK_CHECK_OK, app.tickCheck());
	}

	@Test
	public void screenOffSleepsUntilTheUserIsBack() throws Exception {
		final EyeBuddyApp app = launchWithFace(5000);
		host.command("tap frag_service_switch");
		assertTrue(host.runUntil(3000, app::isBuddyThreadRunning));

		host.command("broadcast SCREEN_OFF");
		assertFalse(app.isBuddyThreadRunning());
		assertEquals("EyeBuddy is sleeping (screen off).", app.getNotifyContentText());
		host.command("broadcast SCREEN_ON");
		// SCREEN_ON alone leaves the thread stopped here; only USER_PRESENT starts it again.
		assertFalse(app.isBuddyThreadRunning());
		host.command("broadcast USER_PRESENT");
		assertTrue(app.isBuddyThreadRunning());
	}

	@Test
	public void coveredProximitySensorSkipsTheScan() throws Exception {
		final EyeBuddyApp app = launchWithFace(1000);
		// The readings of 1 and 5 below fall on either side of the 3 passed here: 1 counts as
		// covered and 5 as clear.
		app.setSensorProxMode(EyeBuddyApp.PROX_MODE_CLOSE_SKIP, 3f);
		host.command("tap frag_service_switch");
		assertTrue(host.runUntil(3000, () -> app.getCurrentNotifyCat() == EyeBuddyApp.NOTIFY_CAT_USER_DETECTED));
		host.command("sensor proximity 1");
		assertEquals("EyeBuddy is sleeping (proximity sensor).", app.getNotifyContentText());
		// Running 2500, past two scan intervals of 1000, still leaves the sleeping text while the
		// sensor is covered.
		host.run(2500);
		assertEquals("EyeBuddy is sleeping (proximity sensor).", app.getNotifyContentText());
		host.command("sensor proximity 5");
		assertTrue(host.runUntil(5000, () -> app.getCurrentNotifyCat() == EyeBuddyApp.NOTIFY_CAT_DETECTED));
	}

	@Test
	public void aTouchEndsTheWaitAndSkipsTheNextScan() throws Exception {
		final EyeBuddyApp app = launchWithFace(2000);
		host.command("tap frag_service_switch");
		assertTrue(host.runUntil(3000, () -> app.getBuddyThreadRunStage() == EyeBuddyThread7.RUN_STAGE_MAIN_WAIT));
		// The touch command returns an empty reply; the touch ends the wait and sets the touch
		// category.
		assertEquals("", host.command("touch"));
		assertEquals(EyeBuddyApp.NOTIFY_CAT_TOUCH_DETECTED, app.getCurrentNotifyCat());
		assertTrue(host.runUntil(1000, () -> app.getBuddyThreadRunStage() == EyeBuddyThread7.RUN_STAGE_MAIN_WAIT));
		host.run(1500);
		// 1500 after the wait restarted, less than one interval of 2000, the category is still the
		// touch one.
		assertEquals(EyeBuddyApp.NOTIFY_CAT_TOUCH_DETECTED, app.getCurrentNotifyCat());
	}
}
