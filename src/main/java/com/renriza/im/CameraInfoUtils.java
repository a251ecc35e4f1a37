/*
 * Tests whether a double has no fractional part: 3.0 gives true, 3.5 false.
 */
package com.renriza.im;

public class CameraInfoUtils
{

	public static boolean isZeroAfterDecimal(double aDoubleValue) {
		int anIntValue = (int) aDoubleValue; // truncates toward zero
		double afterDecimalValue = aDoubleValue - anIntValue;
		return afterDecimalValue == 0;
	}
}
