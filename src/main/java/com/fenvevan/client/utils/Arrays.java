/*
 * Compares two byte arrays, true only when lengths match and every element at the same index is
 * equal.
 */
package com.fenvevan.client.utils;

/**
 * 
 * A utility class for Arrays.
 *
 */
public class Arrays {

	public static boolean compare(byte[] array1, byte[] array2) {
		boolean equal = false;

		if (array1.length == array2.length) {
			for (int i = 0; i < array1.length; i++) {
				if (array1[i] != array2[i]) {
					return false;
				}
			}
			equal = true;
		}

		return equal;
	}

}
