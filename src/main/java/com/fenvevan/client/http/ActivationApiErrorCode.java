package com.fenvevan.client.http;

/**
 * Error codes a failed activation API response carries in error_code. InternalClientError is the
 * only negative value. GenericRestResponse uses InternalServerError when an error body cannot be
 * read.
 */
public interface ActivationApiErrorCode {

	/**
	 * an error occurred inside the client
	 */
	public static final int InternalClientError = -1;

	/**
	 * an error occurred on the server
	 */
	public static final int InternalServerError = 99;

	/**
	 * the manufacturer of the device is invalid or unknown
	 */
	public static final int InvalidDeviceManufacturer = 1;

	/**
	 * the model of the device is invalid or unknown
	 */
	public static final int InvalidDeviceModel = 2;

	/**
	 * the client type used to send the request is invalid
	 */
	public static final int InvalidClientType = 3;

	/**
	 * the version of the client is not supported
	 */
	public static final int InvalidClientVersion = 4;

	/**
	 * the country code supplied is invalid or unknown
	 */
	public static final int InvalidCountryCode = 5;

	/**
	 * the language code supplied is invalid or unknown
	 */
	public static final int InvalidLanguageCode = 6;

	/**
	 * the supplied configuration key is unknown
	 */
	public static final int InvalidConfigurationKey = 7;

	/**
	 * the device id string is invalid
	 */
	public static final int InvalidDeviceId = 8;

	/**
	 * the IMEI number is invalid
	 */
	public static final int InvalidImei = 9;
}
