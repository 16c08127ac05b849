/*
 * Exposes one native frame-processing call backed by the eyebuddy_support library, which the
 * static block loads when the class is first initialised.
 */
package com.bratelix.android.eyebuddy.support;

import android.content.Context;
import android.graphics.Bitmap;

public class EyeBuddyFrameProcessor {
	static {
		System.loadLibrary("eyebuddy_support");
	}
	
	/**
	 * Takes a raw frame with its width and height, an enable flag and a size for each detector,
	 * and the face and eye int arrays with their lengths; the int result comes from native code.
	 */
	public static native 
	int processFrameLowLevel(byte[] data, int width, int height,
           float rotationAngle, 
           boolean faceDetectEnabled, 
           float faceDetectSize, 
           boolean eyesDetectEnabled, 
           float eyesDetectSize, 
           Bitmap outputBitmap, 
           boolean normalizeHist, 
           int[] faces,
           int facesLength,
           int[] eyes,
           int eyesLength,
           boolean preview,
           Context context);
}
