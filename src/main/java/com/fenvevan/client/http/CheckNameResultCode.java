package com.fenvevan.client.http;

/**
 * Zero means the name is free. Every failure listed is negative, so any value below zero means the
 * name cannot be used.
 */
public interface CheckNameResultCode {
	
	/**
	 * The display name supplied is available (it is not currently in use)
	 */
	public static final int Available = 0;
	
	/**
	 * The display name format supplied is invalid
	 */
	public static final int InvalidFormat = -1;
	
	/**
	 * The display name supplied has been reserved by another account
	 */
	public static final int Reserved = -2;
	
	/**
	 * The display name supplied is already in use by another account
	 */
	public static final int InUse = -3;
	
	/**
	 * A internal server error occurred when looking up the display name with master
	 */
	public static final int MasterLookupError = -5;
	
}
