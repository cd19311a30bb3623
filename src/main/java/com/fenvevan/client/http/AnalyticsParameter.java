/*
 * Short query parameter names for analytics hits. GenericAnalyticsRequest writes v, tid, cid and t
 * as literal strings with these same values instead of using the constants.
 */
package com.fenvevan.client.http;

/**
 * Interface class for Analytics Request parameters
 * 
 */
public interface AnalyticsParameter {

	/**
	 * GenericAnalyticsRequest always sends this parameter with the value 1.
	 */
	public final static String ProtocolVersion = "v";
	public final static String TrackingId = "tid";
	public final static String ClientId = "cid";
	public final static String SessionControl = "sc";
	public final static String HitType = "t";
	public final static String DocumentPath = "dp";
	public final static String DocumentReferrer = "dr";
	public final static String EventCategory = "ec";
	public final static String EventAction = "ea";
	public final static String EventLabel = "el";
	public final static String EventValue = "ev";
	public final static String ContentDescription = "cd";
	public final static String ExceptionDescription = "exd";

}
