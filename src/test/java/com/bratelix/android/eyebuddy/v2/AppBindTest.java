/*
 * Tests the app-binding list, where the first five rows are built-in settings and app rows follow
 * from index 5. Each app row is saved as one line of the bind file: a mode digit followed by the
 * package name. The tests add apps through the picker, tap rows to cycle the mode, delete with the
 * contextual menu, and read a seeded file back on restart.
 */
package com.bratelix.android.eyebuddy.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.Intent;

import com.bratelix.android.eyebuddy.host.EyeBuddyHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppBindTest {
	private EyeBuddyHost host;

	@After
	public void tearDown() {
		host.shutdown();
	}

	private File bindFile() {
		return new File(host.app.getDir("optoins", Context.MODE_PRIVATE), "appbind.txt");
	}

	private List<String> savedLines() throws Exception {
		List<String> lines = new ArrayList<String>(Files.readAllLines(bindFile().toPath()));
		// Sorted so the checks do not depend on the order the rows are written in.
		java.util.Collections.sort(lines);
		return lines;
	}

	@Test
	public void pickerAddsAppsAndTapsCycleTheirMode() throws Exception {
		host = new EyeBuddyHost(true);
		host.installApp("com.example.reader", "Reader", false);
		host.installApp("com.example.camera", "Camera", true);
		host.launch();
		host.command("menu primary_settings");
		host.command("item list 3");
		host.command("menu appbind_add_app");
		String picker = host.command("screen");
		assertTrue(picker, picker.contains("screen: EyeBuddyAppSelectActivity"));
		// Sorted by label: Camera, EyeBuddy, Reader.
		host.command("item list 0");
		host.command("item list 2");
		host.command("menu appselect_done");
		// Five built-in rows plus the two picked apps give seven.
		assertTrue(host.command("screen").contains("appbind_list: ListView 7 rows"));
		assertEquals("Camera", host.app.getAppBindRecords().get(5).getAppName());
		assertEquals("Reader", host.app.getAppBindRecords().get(6).getAppName());
		assertEquals(Arrays.asList("0com.example.camera", "0com.example.reader"), savedLines());

		// Row 6 is Reader; each tap moves its mode from 0 to 1 to 2 and back to 0, and each step
		// is saved to the file at once.
		host.command("item appbind_list 6");
		assertEquals(Arrays.asList("0com.example.camera", "1com.example.reader"), savedLines());
		host.command("item appbind_list 6");
		assertEquals(Arrays.asList("0com.example.camera", "2com.example.reader"), savedLines());
		host.command("item appbind_list 6");
		assertEquals(Arrays.asList("0com.example.camera", "0com.example.reader"), savedLines());
		// A default row toggles its setting instead.
		host.command("item appbind_list 1");
		assertEquals(false, host.app.isRunWhenCharging());
	}

	@Test
	public void aCancelledPickerLoadShowsNoHalfList() throws Exception {
		host = new EyeBuddyHost(true);
		EyeBuddyAppSelectAdapter adapter = new EyeBuddyAppSelectAdapter(host.app);
		adapter.prepareDataLoad();
		adapter.addSelectItem(new EyeBuddyAppSelectItem("com.example.reader", "Reader", null, false, new Intent()));
		// The picker's onDestroy cancels its load; the list was told of no rows and must see none.
		adapter.endDataLoad(true);
		assertEquals(0, adapter.getCount());
	}

	@Test
	public void deleteRemovesOnlyAppRows() throws Exception {
		host = new EyeBuddyHost(true);
		host.installApp("com.example.reader", "Reader", false);
		host.installApp("com.example.camera", "Camera", true);
		Files.write(bindFile().toPath(), Arrays.asList("1com.example.reader", "2com.example.camera"), StandardCharsets.UTF_8);
		// Running onCreate again makes the app read the file just written.
		host.app.onCreate();
		host.launch();
		host.command("menu primary_settings");
		host.command("item list 3");
		// The long press starts the selection at row 0 and the tap adds row 6, so a built-in row
		// is in the selection.
		host.command("longitem appbind_list 0");
		host.command("item appbind_list 6");
		try {
			host.command("menu appbind_context_delete");
			fail("delete is offered with a default row selected");
		} catch (IllegalStateException expected) {
		}
		// Tapping row 0 again takes it out, leaving only Reader at row 6 selected; button1 then
		// confirms the deletion.
		host.command("item appbind_list 0");
		host.command("menu appbind_context_delete");
		host.command("tap button1");
		assertEquals(6, host.app.getAppBindRecords().size());
		assertEquals(Arrays.asList("2com.example.camera"), savedLines());
	}

	@Test
	public void bindFileIsReadBackAfterARestart() throws Exception {
		host = new EyeBuddyHost(true);
		host.installApp("com.example.zeta", "Zeta", false);
		host.installApp("com.example.alpha", "Alpha", false);
		// The malformed line and the unknown package give no row, and the repeated package gives
		// one. App rows come out in label order, Alpha before Zeta, whatever the file order.
		Files.write(bindFile().toPath(), Arrays.asList("2com.example.zeta", "x", "1com.example.missing", "0com.example.alpha", "2com.example.zeta"), StandardCharsets.UTF_8);
		host.app.onCreate();
		List<EyeBuddyAppBindRecord> rows = host.app.getAppBindRecords();
		assertEquals(7, rows.size());
		for (int i = 0; i < 5; i++) assertTrue(rows.get(i).recordType != EyeBuddyAppBindRecord.RECORD_TYPE_PACKAGE);
		assertEquals("Alpha", rows.get(5).getAppName());
		assertEquals(0, rows.get(5).getRecordMode());
		assertEquals("Zeta", rows.get(6).getAppName());
		assertEquals(2, rows.get(6).getRecordMode());
	}
}
