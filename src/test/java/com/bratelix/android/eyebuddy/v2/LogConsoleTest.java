/*
 * Turns debug on from the settings list, opens the log activity and checks that logged lines reach
 * its text view, which keeps only the newest 100 lines.
 */
package com.bratelix.android.eyebuddy.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.bratelix.android.eyebuddy.host.EyeBuddyHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LogConsoleTest {
	private EyeBuddyHost host;

	@After
	public void tearDown() {
		host.shutdown();
	}

	@Test
	public void newLinesReachTheOpenConsoleAndTheOldestGo() throws Exception {
		host = new EyeBuddyHost(true);
		host.launch();
		host.command("menu primary_settings");
		host.command("longback");
		host.command("item list 14");
		assertTrue(host.app.isDebugEnabled());
		host.command("item list 15");
		assertTrue(host.command("screen").contains("screen: EyeBuddyLogActivity"));
		TextView console = (TextView) host.top().findViewById(R.id.debug_text_view);

		host.app.LogIt("marker-first");
		// Lets the host run so the queued updates reach the view.
		host.run(50);
		assertTrue(console.getText().toString().contains("] marker-first\n"));
		// marker-first plus these 120 lines makes 121; dropping the oldest 21 leaves marker-020
		// through marker-119.
		for (int i = 0; i < 120; i++) host.app.LogIt(String.format("marker-%03d", i));
		host.run(50);
		String text = console.getText().toString();
		assertEquals(100, text.split("\n").length);
		assertFalse(text.contains("marker-first"));
		assertFalse(text.contains("marker-019\n"));
		assertTrue(text.contains("marker-020\n"));
		assertTrue(text.endsWith("marker-119\n"));
	}
}
