/*
 * Feeds pictures, converted to NV21 frames of 320 by 240, through
 * EyeBuddyFrameProcessor.processFrameLowLevel. It checks the returned count, the face and eye
 * rectangles the processor writes and the grey bitmap it draws.
 */
package com.bratelix.android.eyebuddy.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.bratelix.android.eyebuddy.host.EyeBuddyHost;
import com.bratelix.android.eyebuddy.support.EyeBuddyCascadesHolder;
import com.bratelix.android.eyebuddy.support.EyeBuddyFrameProcessor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class FrameProcessorTest {
	private BufferedImage face;
	/**
	 * Room for two rectangles of four ints each; slots with nothing found read -1.
	 */
	private final int[] faces = new int[8];
	private final int[] eyes = new int[8];
	/**
	 * Receives the frame turned by 90 degrees, so the 320 by 240 frame becomes 240 wide and 320
	 * tall; the same bitmap is reused across calls.
	 */
	private final Bitmap bitmap = Bitmap.createBitmap(240, 320, Bitmap.Config.RGB_565);

	@Before
	public void loadCascades() throws Exception {
		new EyeBuddyCascadesHolder((EyeBuddyApp) RuntimeEnvironment.getApplication()).loadCascades();
		face = ImageIO.read(new File("src/test/resources/face.png"));
	}

	/** A frame as the front camera sends it, processed at the app's default rotation of 90. */
	private int process(BufferedImage picture, boolean faceDetect, boolean eyesDetect, boolean normalizeHist) {
		return EyeBuddyFrameProcessor.processFrameLowLevel(EyeBuddyHost.toNv21(picture, 320, 240), 320, 240, 90f,
				faceDetect, 0.25f, eyesDetect, 0.10f, bitmap, normalizeHist, faces, faces.length, eyes, eyes.length, true,
				RuntimeEnvironment.getApplication());
	}

	@Test
	public void findsTheFaceInTheUprightPicture() {
		assertTrue(process(face, true, true, false) >= 1);
		assertTrue(faces[0] >= 0 && faces[1] >= 0 && faces[0] + faces[2] <= 240 && faces[1] + faces[3] <= 320);
		// The face is in the upper half of the portrait, centred.
		assertTrue(faces[1] < 160 && faces[0] < 120 && faces[0] + faces[2] > 120);
		for (int i = 4; i < 8; i++) assertTrue(faces[i] == -1 || faces[4] >= 0);
		// The bitmap holds the turned frame as grey pixels.
		for (int[] p : new int[][] { { 10, 10 }, { 120, 100 }, { 200, 300 } }) {
			int rgb = face.getRGB(p[0], p[1]);
			// Integer luma with the weights 0.299, 0.587 and 0.114; the tolerance of 8 covers the
			// precision RGB_565 loses.
			int luma = (299 * ((rgb >> 16) & 0xff) + 587 * ((rgb >> 8) & 0xff) + 114 * (rgb & 0xff)) / 1000;
			int pixel = bitmap.getPixel(p[0], p[1]);
			assertEquals(luma, Color.green(pixel), 8);
			assertEquals(Color.red(pixel), Color.blue(pixel), 8);
		}
	}

	@Test
	public void findsNothingInAnEmptyPicture() {
		// An all-black picture finds nothing, and every slot of both arrays must read -1.
		assertEquals(0, process(new BufferedImage(240, 320, BufferedImage.TYPE_INT_RGB), true, true, false));
		for (int slot : faces) assertEquals(-1, slot);
		for (int slot : eyes) assertEquals(-1, slot);
	}

	@Test
	public void countsEyesWhenFaceDetectionIsOff() {
		int found = process(face, false, true, false);
		int filled = 0;
		for (int i = 0; i < eyes.length; i += 4) if (eyes[i] >= 0) filled++;
		assertTrue(found >= 1);
		// Only two rectangles fit in eyes, so with three eyes found, two are filled.
		assertEquals(Math.min(found, 2), filled);
		assertEquals(-1, faces[0]);
	}

	@Test
	public void normalisationBrightensADimFrame() {
		BufferedImage dim = new BufferedImage(240, 320, BufferedImage.TYPE_INT_RGB);
		// Shifting right by 2 quarters each channel, and the mask drops the bits carried in from
		// the next channel: 0xC08040 becomes 0x302010.
		for (int y = 0; y < 320; y++) for (int x = 0; x < 240; x++) dim.setRGB(x, y, (face.getRGB(x, y) >> 2) & 0x3f3f3f);
		process(dim, true, false, false);
		int plain = Color.green(bitmap.getPixel(120, 100));
		process(dim, true, false, true);
		assertNotEquals(plain, Color.green(bitmap.getPixel(120, 100)));
		// With histogram normalisation on, the same pixel comes out brighter than without it.
		assertTrue(Color.green(bitmap.getPixel(120, 100)) > plain);
	}
}
