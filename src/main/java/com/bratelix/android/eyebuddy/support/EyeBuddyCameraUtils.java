/*
 * Finds the first camera that faces front and keeps its index in a static field for later calls.
 */
package com.bratelix.android.eyebuddy.support;

import android.hardware.Camera;

public class EyeBuddyCameraUtils {
	private static int frontCameraId = -1;
	public static int getFrontCameraId(EyeBuddyAppBase debugLogger) {
		int result = -1;
		
		// -1 means both 'not searched yet' and 'none found', so with no front camera every call
		// scans again; a camera whose info query throws is logged and skipped.
		if (frontCameraId == -1 ) {
			Camera.CameraInfo cameraInfo = new Camera.CameraInfo();

			int numberOfCameras = Camera.getNumberOfCameras();
			for(int i = 0; i < numberOfCameras; i++ ){
				try {
					Camera.getCameraInfo(i, cameraInfo) ;
					    
				    if(cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT){
				    	result = i;
				        break;
				    }
				} catch (RuntimeException e) {
					if (debugLogger != null) {
						debugLogger.LogIt(EyeBuddyLogger.LOG_CAT_ERROR, "Runtime exception on Camera.getCameraInfo(): " + e.getMessage());
					}
				}
			}
			frontCameraId = result;
		} else {
			result = frontCameraId;
		}
		
		return result;
	}
}
