/*
 * Converts between Android surface rotation constants, angles in degrees, and positions 0 to 3 in
 * a rotation spinner. Position and angle map one to one, for example position 2 is 180 degrees.
 * Unknown inputs fall back to 0.
 */
package com.bratelix.android.eyebuddy.v2;

import android.content.Context;
import android.view.Surface;
import android.widget.ArrayAdapter;

public class EyeBuddyDisplayOrientation {
	/**
	 * The order must match getAngleByPosition and getPositionByAngle: index i stands for i times
	 * 90 degrees.
	 */
	private static final String[] rotationAnglesStrings = { "0\u00B0", "90\u00B0", "180\u00B0", "270\u00B0"};

	public static float getSurfaceRotationAngle(int rotation) {
		float retValue;
		switch (rotation) {
			case Surface.ROTATION_270:
				retValue = 270;
				break;
			case Surface.ROTATION_180:
				retValue = 180;
				break;
			case Surface.ROTATION_90:
				retValue = 90;
				break;
			default:
			case Surface.ROTATION_0:
				retValue = 0;
				break;
		}
		return retValue;		
	}	
	
	public static int getPositionByAngle(float angle) {
		int retValue;
		// Uses exact float comparison, so an angle such as 89.9 or 360 maps to position 0.
		if (angle == 0) {
			retValue = 0;
		}
		else if (angle == 90) {
			retValue = 1;
		}
		else if (angle == 180) {
			retValue = 2;
		}
		else if (angle == 270) {
			retValue = 3;
		}
		else {
			retValue = 0;			
		}
		return retValue;
	}

	public static float getAngleByPosition(int position) {
		float retValue;
		switch (position) {
			case 3:
				retValue = 270;
				break;

			case 2:
				retValue = 180;
				break;

			case 1:
				retValue = 90;
				break;

			default:
			case 0:
				retValue = 0;
				break;			
		}
		return retValue;		
	}

	/**
	 * The spinner items are the four degree labels, so a selected position can go straight into
	 * getAngleByPosition.
	 */
	public static ArrayAdapter<String> createRotationsSpinnerAdapter(Context context) {
		ArrayAdapter<String> displayRotations;
		displayRotations = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, rotationAnglesStrings);
		displayRotations.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		return displayRotations;
	}

}
