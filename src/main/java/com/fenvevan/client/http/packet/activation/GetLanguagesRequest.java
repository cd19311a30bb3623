package com.fenvevan.client.http.packet.activation;

import com.fenvevan.client.http.HttpHeader;
import com.fenvevan.client.http.packet.GenericRequest;

/**
 * The GetLanguagesRequest requests the list of languages.
 */
public class GetLanguagesRequest extends GenericRequest {

	/**
	 * Constructs a new GetLanguagesRequest.
	 *
	 * @param baseUrl The base url address.
	 */
	public GetLanguagesRequest(final String baseUrl) {
		// Uses 4, the same value GetLanguagesResponse passes.
		super(4, baseUrl + "languages");

		addHeader(new HttpHeader("Accept", "application/json"));
		addHeader(new HttpHeader("Content-type", "application/json"));
	}

	@Override
	public String getHttpRequest() {
		// No body is sent; the url path alone selects the language list.
		return "";
	}

	@Override
	public int getSubsystem() {
		return 0;
	}

}
