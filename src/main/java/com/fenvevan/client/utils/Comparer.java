/*
 * Declares a callback that orders two arbitrary objects against each other.
 */
package com.fenvevan.client.utils;

public interface Comparer {
	public int compare(Object c1, Object c2);
}
