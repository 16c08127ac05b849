/*
 * Robolectric tests that drive the app's settings screen with the host's typed commands and then
 * check the values the app reports. Each test calls openSettings first, because that creates the
 * host that tearDown shuts down.
 */
package com.bratelix.android.eyebuddy.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bratelix.android.eyebuddy.host.EyeBuddyHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	private EyeBuddyHost host;

	@After
	public void tearDown() {
		host.shutdown();
	}

	/**
	 * Starts a host with a front camera, opens the launcher activity and picks the
	 * primary_settings options item, so the settings list is on top.
	 */
	private EyeBuddyApp openSettings() throws Exception {
		host = new EyeBuddyHost(true);
		host.launch();
		host.command("menu primary_settings");
		return host.app;
	}

	@Test
	public void histogramDialogSavesThroughOk() throws Exception {
		EyeBuddyApp app = openSettings();
		host.command("item list 7");
		host.command("tap hist_normalize_radio_on");
		// As this test expects, progress 29 shows and saves 30 lux, one above the bar's progress.
		host.command("set hist_normalize_seek 29");
		assertTrue(host.command("screen").contains("hist_normalize_threshold_value: 30 lux"));
		host.command("tap button1");
		assertEquals(EyeBuddyApp.HIST_NORMALIZE_ON, app.getHistNormalizeMode());
		assertEquals(30f, app.getHistNormalizeLowThreshold(), 0f);

		host.command("item list 7");
		host.command("tap hist_normalize_radio_off");
		// button1 and button2 resolve to the platform's positive and negative dialog buttons, so
		// here the off choice is dropped and the mode stays on.
		host.command("tap button2");
		assertEquals(EyeBuddyApp.HIST_NORMALIZE_ON, app.getHistNormalizeMode());
	}

	@Test
	public void longBackShowsAndHidesTheDebugCategory() throws Exception {
		EyeBuddyApp app = openSettings();
		host.command("longback");
		assertTrue(app.isDebugOptionsVisible());
		// The debug category adds three rows: 16 with it, 13 without.
		assertEquals(16, ((android.app.ListActivity) host.top()).getListView().getCount());
		host.command("longback");
		assertFalse(app.isDebugOptionsVisible());
		assertEquals(13, ((android.app.ListActivity) host.top()).getListView().getCount());
	}

	@Test
	public void detectionSettingsKeepOneDetectorAndSaveTheFaceSize() throws Exception {
		EyeBuddyApp app = openSettings();
		host.command("item list 8");
		host.command("item list 3");
		host.command("set face_matrix_numpicker 30");
		assertTrue(host.command("screen").contains("face_matrix_default_check: [ ] Default"));
		host.command("tap button1");
		assertEquals(0.30f, app.getFaceDetectSize(), 0.001f);
		assertTrue(host.command("screen").contains("30 % of the picture (default 25 %)"));

		host.command("item list 2");
		host.command("item list 5");
		assertFalse(app.isFaceDetectEnabled());
		assertFalse(app.isEyesDetectEnabled());
		// With face and eye detection off, tapping native detection must leave it on and show the
		// no-method toast, so one detector stays on.
		host.command("item list 1");
		assertTrue(app.isNativeFaceDetectEnabled());
		assertEquals(app.getString(R.string.toast_error_no_method), ShadowToast.getTextOfLatestToast());
	}
}
