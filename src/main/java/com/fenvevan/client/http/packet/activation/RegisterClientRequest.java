package com.fenvevan.client.http.packet.activation;

import com.fenvevan.client.http.HttpHeader;
import com.fenvevan.client.http.packet.GenericRequest;
import com.fenvevan.client.json.JSONException;
import com.fenvevan.client.json.JSONObject;

/**
 * The RegisterClientRequest object is used to register information about your client application
 * and the device that uses it.
 */
public class RegisterClientRequest extends GenericRequest {

	private String deviceManufacturer;
	private String deviceModel;
	private boolean isDigitallySigned;
	private String countrycode;
	private String clientVersion;
	private String languageCode;
	private String clientType;
	private String deviceId;

	/**
	 * Constructs a new RegisterClientRequest.
	 *
	 * @param baseUrl					The base url.
	 * @param deviceManufacturer		The manufacturer of the device.
	 * @param deviceModel				The model the manufacturer gave to the device.
	 * @param isDigitallySigned			Indicates whether the package is digitally signed.
	 * @param countrycode				The country code of the country which the user resides in.
	 * @param clientVersion             The version of the mobile app
	 * @param languageCode              The code of the language which will be used by the app.
	 * @param clientType                The client type.
	 * @param deviceId                  The device id.
	 * @throws IllegalArgumentException Thrown when the supplied parameters are not specified.
	 */
	public RegisterClientRequest(
			final String baseUrl, 
			final String deviceManufacturer, 
			final String deviceModel, 
			final boolean isDigitallySigned, 
			final String countrycode, 
			final String clientVersion, 
			final String languageCode, 
			final String clientType, 
			final String deviceId) throws IllegalArgumentException {
		// Uses 1, the same value RegisterClientResponse passes.
		super(1, baseUrl + "registerclient");

		// Six fields are mandatory and checked in this order, so the first empty one decides the
		// message. isDigitallySigned and deviceId are never checked, and deviceId may be null.
		if (deviceManufacturer == null || deviceManufacturer.length() == 0) {
			throw new IllegalArgumentException("No device manufacturer specified");
		}

		if (deviceModel == null || deviceModel.length() == 0) {
			throw new IllegalArgumentException("No device model specified");
		}

		if (countrycode == null || countrycode.length() == 0) {
			throw new IllegalArgumentException("No country code specified");
		}

		if (clientVersion == null || clientVersion.length() == 0) {
			throw new IllegalArgumentException("No client version specified");
		}

		if (clientType == null || clientType.length() == 0) {
			throw new IllegalArgumentException("No client type specified");
		}

		if (languageCode == null || languageCode.length() == 0) {
			throw new IllegalArgumentException("No language code specified");
		}

		this.deviceManufacturer = deviceManufacturer;
		this.deviceModel = deviceModel;
		this.isDigitallySigned = isDigitallySigned;
		this.countrycode = countrycode;
		this.clientVersion = clientVersion;
		this.languageCode = languageCode;
		this.clientType = clientType;
		this.deviceId = deviceId;

		addHeader(new HttpHeader("Accept", "application/json"));
		addHeader(new HttpHeader("Content-type", "application/json"));

		// Sent as a POST carrying the JSON body built in getHttpRequest.
		setIsPostRequest();
	}

	/**
	 * GenericRequest methods
	 */
	@Override
	public String getHttpRequest() {
		// Builds a body such as
		// {"ClientType":"...","ClientVersion":"...","IsDigitallySigned":true,...}, with
		// IsDigitallySigned written as a JSON boolean. deviceId is the only value here that may be
		// null.
		JSONObject json = new JSONObject();

		try {
			json.put("ClientType", clientType);
			json.put("ClientVersion", clientVersion);
			json.put("CountryCode", countrycode);
			json.put("DeviceManufacturer", deviceManufacturer);
			json.put("DeviceModel", deviceModel);
			json.put("IsDigitallySigned", isDigitallySigned);
			json.put("LanguageCode", languageCode);
			json.put("DeviceId", deviceId);
		} catch (JSONException e) {
			//do nothing
		}

		return json.toString();
	}

	@Override
	public int getSubsystem() {
		return 0;
	}

}
