package com.fenvevan.client.utils;

/**
 * This interface allows an object to be ordered amongst a set of like objects.
 */
public interface Comparable {
	public int compareTo(Object o);
}
