/*
 * Checks the preview page: the processed bitmap, the legend with the camera frame size, and the
 * rotate buttons, which change the stored rotation in steps of 90. Without a front camera, it
 * checks the message and the disabled switch.
 */
package com.bratelix.android.eyebuddy.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.bratelix.android.eyebuddy.host.EyeBuddyHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PreviewTest {
	private EyeBuddyHost host;

	@After
	public void tearDown() {
		host.shutdown();
	}

	@Test
	public void showsTheProcessedPictureAndSavesTheRotation() throws Exception {
		host = new EyeBuddyHost(true);
		host.setPicture("src/test/resources/face.png");
		host.launch();
		host.command("page primary_pager 1");
		final ImageView image = (ImageView) host.top().findViewById(R.id.preview_image_holder);
		assertTrue(host.runUntil(5000, () -> image.getDrawable() != null));
		Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
		assertEquals(240, bitmap.getWidth());
		// The 320 by 240 frame is shown turned at the default 90, so the bitmap is 240 wide and
		// 320 tall.
		assertEquals(320, bitmap.getHeight());
		host.command("tap preview_show_legend");
		assertTrue(host.command("screen").contains("preview_legend_top_right: 320 x 240"));

		host.command("tap preview_rotate_right");
		assertEquals(0f, host.app.getRotateWhen0(), 0f);
		// The -1 default tells a missing key apart from a saved 0.
		assertEquals(0f, host.app.getSharedPreferences(EyeBuddyApp.COMMON_PREFS_NAME, Context.MODE_MULTI_PROCESS)
				.getFloat(EyeBuddyApp.COMMON_PREFS_ROTATE_WHEN_0, -1f), 0f);
		host.command("tap preview_rotate_left");
		host.command("tap preview_rotate_left");
		// From 90, right gave 0, and two lefts add 90 each: 0 + 90 + 90 = 180.
		assertEquals(180f, host.app.getRotateWhen0(), 0f);
	}

	@Test
	public void saysSoWithoutAFrontCamera() throws Exception {
		host = new EyeBuddyHost(false);
		host.launch();
		host.command("page primary_pager 1");
		String screen = host.command("screen");
		assertTrue(screen, screen.contains("preview_message: This device has no front camera."));
		assertTrue(screen, screen.contains("frag_service_switch: [ ] (disabled)"));
	}
}
