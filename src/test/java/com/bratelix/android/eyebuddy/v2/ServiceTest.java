package com.bratelix.android.eyebuddy.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.CompoundButton;

import com.bratelix.android.eyebuddy.host.EyeBuddyHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
	private EyeBuddyHost host;

	@After
	public void tearDown() {
		host.shutdown();
	}

	@Test
	public void switchOnScansTheFaceAndHoldsTheScreen() throws Exception {
		host = new EyeBuddyHost(true);
		host.setPicture("src/test/resources/face.png");
		host.launch();
		host.run(300);
		((CompoundButton) host.top().findViewById(R.id.frag_service_switch)).performClick();
		assertTrue(host.runUntil(15000, () -> host.app.getCurrentNotifyCat() == EyeBuddyApp.NOTIFY_CAT_DETECTED));
		assertTrue(host.app.isBuddyServiceRunning(false));
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		System.out.println(host.app.getNotifyContentText());
	}
}
