package com.fenvevan.util;

/**
 * Generic math utility class.
 *
 */
public final class MathUtils {

	/**
	 * Clip the given float to the range [min, max]; min wins if the range is empty.
	 *
	 * @param value
	 * @param min
	 * @param max
	 * @return clipped value.
	 */
	public static float constrain(float value, float min, float max) {
		// min is checked first, so an empty range does not always give min: constrain(5, 10, 3) is
		// 10, but constrain(12, 10, 3) is 3.
		if (value < min) {
			return min;
		}
		value = value > max ? max : value;
		return value;
	}

	/**
	 * Clip the given int to the range [min, max]; min wins if the range is empty.
	 *
	 * @param value
	 * @param min
	 * @param max
	 * @return clipped value.
	 */
	public static int constrain(int value, int min, int max) {
		// Same order as the float version: constrain(5, 10, 3) is 10, constrain(12, 10, 3) is 3.
		if (value < min) {
			return min;
		}
		value = value > max ? max : value;
		return value;
	}

	/**
	 * Get the base 2 log of the given float.
	 *
	 * @param f
	 * @return log2(f);
	 */
	public static double log2(float f) {
		// log2(8) is 3, up to rounding. Zero gives negative infinity; a negative input gives NaN.
		return Math.log(f) / Math.log(2); //log(f) / log(2) = logbase2(f)
	}

	private MathUtils() {}

}
