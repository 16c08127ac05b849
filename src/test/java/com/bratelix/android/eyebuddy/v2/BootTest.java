/*
 * Checks that a BOOT_COMPLETED broadcast starts the service only when the saved enabled flag is 1
 * and the host reports a front camera.
 */
package com.bratelix.android.eyebuddy.v2;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.bratelix.android.eyebuddy.host.EyeBuddyHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BootTest {
	private EyeBuddyHost host;

	@After
	public void tearDown() {
		host.shutdown();
	}

	private void setEnabled(boolean enabled) {
		// commit writes the preference before the next line runs, so the broadcast sees the new
		// flag; 1 means enabled and 0 disabled.
		host.app.getSharedPreferences("EyeBuddyPreferences", Context.MODE_MULTI_PROCESS).edit()
				.putInt("EyeBuddyServiceEnabled", enabled ? 1 : 0).commit();
	}

	@Test
	public void bootStartsTheServiceOnlyWhenItWasEnabled() throws Exception {
		host = new EyeBuddyHost(true);
		setEnabled(false);
		host.command("broadcast BOOT_COMPLETED");
		assertNull(host.service());
		setEnabled(true);
		host.command("broadcast BOOT_COMPLETED");
		assertNotNull(host.service());
	}

	@Test
	public void bootStartsNothingWithoutAFrontCamera() throws Exception {
		host = new EyeBuddyHost(false);
		setEnabled(true);
		host.command("broadcast BOOT_COMPLETED");
		assertNull(host.service());
	}
}
