// Host stand-in (not part of the app): the device's camera. Robolectric's camera shadow, told to
// the host while it previews, with the callback buffers the app hands back kept for the next frame.
package com.bratelix.android.eyebuddy.host;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import java.util.ArrayDeque;

@Implements(Camera.class)
public class ShadowFrontCamera extends ShadowCamera {
	@RealObject private Camera camera;
	private final ArrayDeque<byte[]> freeBuffers = new ArrayDeque<byte[]>();

	@Override
	@Implementation
	protected void startPreview() {
		super.startPreview();
		EyeBuddyHost.previewing = this;
	}

	@Override
	@Implementation
	protected void stopPreview() {
		if (EyeBuddyHost.previewing == this) EyeBuddyHost.previewing = null;
		super.stopPreview();
	}

	@Override
	@Implementation
	protected void release() {
		stopPreview();
		super.release();
	}

	@Override
	@Implementation
	protected void addCallbackBuffer(byte[] buffer) {
		super.addCallbackBuffer(buffer);
		synchronized (freeBuffers) {
			freeBuffers.add(buffer);
		}
	}

	/** The preview size the app chose. */
	Camera.Size previewSize() {
		return camera.getParameters().getPreviewSize();
	}

	/** Fills the next buffer the app handed back with a frame and delivers it; false without one. */
	boolean deliver(byte[] frame) {
		byte[] buffer;
		synchronized (freeBuffers) {
			buffer = freeBuffers.poll();
		}
		// Frames come only through deliver, one per buffer handed back; a real camera sends
		// preview frames by itself.
		if (buffer == null || !isPreviewing()) return false;
		System.arraycopy(frame, 0, buffer, 0, Math.min(frame.length, buffer.length));
		invokePreviewCallback(buffer);
		return true;
	}
}
