/*
 * Drives the app through host commands. It opens About from the primary menu, checks the version
 * text, taps through to what's new, then presses home twice to climb back to About and then to the
 * primary screen.
 */
package com.bratelix.android.eyebuddy.v2;

import static org.junit.Assert.assertTrue;

import com.bratelix.android.eyebuddy.host.EyeBuddyHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutTest {
	private EyeBuddyHost host;

	@After
	public void tearDown() {
		host.shutdown();
	}

	@Test
	public void aboutShowsTheVersionAndLeadsToWhatsNew() throws Exception {
		host = new EyeBuddyHost(true);
		host.launch();
		host.command("menu primary_about");
		String about = host.command("screen");
		// The message argument prints the whole screen dump when the check fails.
		assertTrue(about, about.contains("screen: EyeBuddyAbout") && about.contains("about_version: Version 1.0"));
		host.command("tap about_whatsnew");
		String whatsNew = host.command("screen");
		assertTrue(whatsNew, whatsNew.contains("screen: EyeBuddyWhatsNewActivity") && whatsNew.contains("App bindings: sleep"));
		host.command("menu home");
		assertTrue(host.command("screen").contains("screen: EyeBuddyAbout"));
		host.command("menu home");
		assertTrue(host.command("screen").contains("screen: EyeBuddyPrimaryV3"));
	}
}
