// Stand-in for android.util.FloatMath, which the SDK that Robolectric runs no longer has: only sqrt, which EyeBuddyKnob calls.
package android.util;

public class FloatMath {
	public static float sqrt(float value) {
		return (float)Math.sqrt(value);
	}
}
