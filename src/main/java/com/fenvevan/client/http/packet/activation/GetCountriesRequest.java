package com.fenvevan.client.http.packet.activation;

import com.fenvevan.client.http.HttpHeader;
import com.fenvevan.client.http.packet.GenericRequest;

/**
 * The GetCountriesRequest requests the list of countries.
 */
public class GetCountriesRequest extends GenericRequest {

	/**
	 * Constructs a new GetCountriesRequest object.
	 *
	 * @param baseUrl The base url address.
	 */
	public GetCountriesRequest(final String baseUrl) {
		// Uses 5, the same value GetCountriesResponse passes.
		super(5, baseUrl + "location/countries");
		addHeader(new HttpHeader("Accept", "application/json"));
		addHeader(new HttpHeader("Content-type", "application/json"));
	}

	/**
	 * GenericRequest methods.
	 */
	@Override
	public String getHttpRequest() {
		// No body is sent; the url path alone selects the country list.
		return "";
	}

	@Override
	public int getSubsystem() {
		return 0;
	}
}
