/*
 * Starts the service with the preview switch and checks the notification text, the wake lock and
 * the saved enabled flag. It does so for a face picture, a black picture and the soft power lock.
 */
package com.bratelix.android.eyebuddy.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.PowerManager;

import com.bratelix.android.eyebuddy.host.EyeBuddyHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;

import java.awt.image.BufferedImage;

@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
	private EyeBuddyHost host;

	@After
	public void tearDown() {
		host.shutdown();
	}

	private EyeBuddyApp switchOn() throws Exception {
		host.launch();
		// Set before the tap, so the scan that the switch starts runs every 1000.
		host.app.setFaceScanInterval(1000);
		host.command("tap frag_service_switch");
		return host.app;
	}

	private int savedEnabledFlag() {
		// Reads -1 if the flag was never saved; the switch writes 1 for on and 0 for off.
		return host.app.getSharedPreferences(EyeBuddyApp.COMMON_PREFS_NAME, Context.MODE_MULTI_PROCESS).getInt(EyeBuddyApp.COMMON_PREFS_SERVICE_ENABLED, -1);
	}

	/** Runs until the notification reads text; the scan thread writes it after the category. */
	private void awaitNotification(final String text) {
		final EyeBuddyApp app = host.app;
		// Waits up to 20000 for the text; the failure message shows the last text and the run
		// stage.
		boolean shown = host.runUntil(20000, () -> text.equals(app.getNotifyContentText()));
		assertTrue("notification: " + app.getNotifyContentText() + ", run stage " + app.getBuddyThreadRunStage(), shown);
	}

	@Test
	public void faceHoldsTheScreenAndSwitchingOffStops() throws Exception {
		host = new EyeBuddyHost(true);
		host.setPicture("src/test/resources/face.png");
		final EyeBuddyApp app = switchOn();
		assertNotNull(host.service());
		assertEquals(1, savedEnabledFlag());
		awaitNotification("EyeBuddy is active, a face is seen (screen held on)");
		assertEquals(EyeBuddyApp.NOTIFY_CAT_DETECTED, app.getCurrentNotifyCat());
		assertTrue(app.isBuddyThreadRunning());
		// The newest wake lock stays held while the face is seen.
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

		host.command("tap frag_service_switch");
		// The second tap stops the service and saves 0 as the enabled flag.
		assertNull(host.service());
		assertFalse(app.isBuddyThreadRunning());
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertEquals(0, savedEnabledFlag());
		assertTrue(host.command("screen").contains("The service is stopped."));
	}

	@Test
	public void noFaceReleasesTheScreen() throws Exception {
		host = new EyeBuddyHost(true);
		host.setPicture(new BufferedImage(240, 320, BufferedImage.TYPE_INT_RGB));
		final EyeBuddyApp app = switchOn();
		awaitNotification("EyeBuddy is active, no face seen");
		assertEquals(EyeBuddyApp.NOTIFY_CAT_NOT_DETECTED, app.getCurrentNotifyCat());
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		// Null also passes, for a run that never made a wake lock.
		assertTrue(lock == null || !lock.isHeld());
	}

	@Test
	public void softPowerLockOnlyDelaysTheTimeout() throws Exception {
		host = new EyeBuddyHost(true);
		host.setPicture("src/test/resources/face.png");
		host.app.setSoftPowerLock(true);
		switchOn();
		awaitNotification("EyeBuddy is active, a face is seen (screen held on)");
		// With the soft power lock on, a seen face does not leave the newest wake lock held.
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}
}
