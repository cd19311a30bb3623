package com.fenvevan.client.http;

/**
 * Interfaces for http sub-systems. Sub-systems must have a unique value.
 *
 */
public interface HttpSubsystem {

	/**
	 * getSubsystem on requests and responses returns one of these. The values must stay distinct.
	 */
	public static final int ACTIVATION = 0;
	public static final int ANALYTICS = 1;
	public static final int EMOTICON = 2;
	public static final int FILE = 3;
	public static final int VERIFICATION = 4;
	public static final int CARLOUSEL = 5;
}
