package com.fenvevan.client.http;

/**
 * This object is used as a parameter to HTTP request operation. It contains contextual for use in the protocol for
 * Google Analytics.
 * <p>
 * Google Analytics requires a specific set of information about your application in every request.
 * 
 */
public class AnalyticsContext {

	/**
	 * The fields never change after construction, and the constructor ensures each one is non-null
	 * and non-empty.
	 */
	private String baseUrl;
	private String trackId;
	private String applicationVersion;
	private String clientId;
	private String applicationName;

	/**
	 * Creates a new instance of the analytics context
	 * @param baseUrl base address of google analytics service
	 * @param trackId the track id used for Google Analytics. Used to identify the property you are recording data for.
	 * @param clientId an anonymous identifier used to identify the client device. Used to distinguish between
	 *                 individual clients of your application
	 * @param applicationName the human readable application name
	 * @param applicationVersion the human readable version no. of your application
	 */
	public AnalyticsContext(String baseUrl, String trackId, String clientId, String applicationName, String applicationVersion) {
		// All five values are required. A null or empty value throws IllegalArgumentException. The
		// checks run in this order, so the first missing value is the one reported.
		if (baseUrl == null || baseUrl.length() == 0) {
			throw new IllegalArgumentException("No base URL specified");
		}
		if (trackId == null || trackId.length() == 0) {
			throw new IllegalArgumentException("No track ID specified");
		}
		if (clientId == null || clientId.length() == 0) {
			throw new IllegalArgumentException("No client ID specified");
		}
		if (applicationName == null || applicationName.length() == 0) {
			throw new IllegalArgumentException("No application name specified");
		}
		if (applicationVersion == null || applicationVersion.length() == 0) {
			throw new IllegalArgumentException("No application version specified");
		}

		// The parameter order is trackId, clientId, applicationName, applicationVersion, which
		// differs from the field order above. Callers passing arguments by position must follow
		// the signature.
		this.baseUrl = baseUrl;
		this.trackId = trackId;
		this.clientId = clientId;
		this.applicationName = applicationName;
		this.applicationVersion = applicationVersion;
	}

	/**
	 * Returns the application name of the current running client. Used to identify your application to Google
	 * Analytics.
	 * 
	 * @return Returns the application name of the current running client.
	 */
	public String getApplicationName() {
		return applicationName;
	}

	/**
	 * Returns the application version of the current running client. Used to identify your application version to
	 * Google Analytics.
	 * 
	 * @return Returns the application version of the current running client.
	 */
	public String getApplicationVersion() {
		return applicationVersion;
	}

	/**
	 * Returns the base URL used for accessing the Analytics HTTP API.
	 * 
	 * @return Returns the baseUrl used for accessing the Analytics HTTP API.
	 */
	public String getBaseUrl() {
		return baseUrl;
	}

	/**
	 * Returns an anonymous identifier used to identify the client device.
	 *
	 * @return Returns the client ID identifier.
	 */
	public String getClientId() {
		return clientId;
	}

	/**
	 * Returns the track id used for Google Analytics. Used to identify the property you are recording data for.
	 *
	 * @return Returns the track id.
	 */
	public String getTrackId() {
		return trackId;
	}
}
