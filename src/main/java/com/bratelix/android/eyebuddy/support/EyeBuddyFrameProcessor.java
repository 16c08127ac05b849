package com.bratelix.android.eyebuddy.support;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Frame processing happens in native code; the library must be loaded before processFrameLowLevel
 * is called.
 */
public class EyeBuddyFrameProcessor {
	static {
		System.loadLibrary("eyebuddy_support");
	}
	
	public static native 
	int processFrameLowLevel(byte[] fdata, int width, int height,
           float eye_percent, 
           boolean bEye_cut_top, 
           float eye_error, 
           boolean bCrop_side, 
           float crop_side_percent, 
           Bitmap temple_bitmap, 
           boolean bFlip_horisontal, 
           int[] offscreenBuffer,
           int eye_distance,
           int[] face_rect,
           int face_rect_width,
           boolean bShow_cascades,
           Context context);
}
