/*
 * Holds a single compile-time constant boolean flag, set to true.
 */
package com.fenvevan.client.utils;

public class Debug {

	public static final boolean ENABLED = true;

}
