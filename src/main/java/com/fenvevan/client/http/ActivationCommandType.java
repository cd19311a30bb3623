package com.fenvevan.client.http;

/**
 * Command type numbers given to GenericRequest and GenericResponse. Zero is kept for Unknown, and
 * each value must stay unique so responses can be told apart.
 */
public interface ActivationCommandType {

	public static final int Unknown = 0;

	public static final int RegisterClient = 1;

	public static final int CheckName = 2;

	public static final int GetLocation = 3;

	public static final int GetLanguages = 4;

	public static final int GetCountries = 5;

	/**
	 * A call to get the configuration
	 */
	public static final int GetConfig = 6;

	/**
	 * A device embedding call
	 */
	public static final int DeviceEmbedding = 7;

	/**
	 * An Analytics page view hit
	 * 
	 */
	public static final int AnalyticsTrackPage = 8;

	/**
	 * An Analytics exception hit
	 * 
	 */
	public static final int AnalyticsTrackException = 9;

	/**
	 * An Analytics event hit
	 */
	public static final int AnalyticsTrackEvent = 10;

	/**
	 * A call to get the custom emoticons of a user.
	 */
	public static final int CustomEmoticon = 11;

	/**
	 * A call to get a file from the file service
	 */
	public static final int GetFile = 12;
}
