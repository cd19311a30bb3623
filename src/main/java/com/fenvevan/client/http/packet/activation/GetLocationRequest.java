/*
 * Builds a POST request to "location/detect" whose JSON body holds the cell id, mnc, mcc and lac
 * strings given to it. The one-argument constructor passes null for all four, which yields an
 * empty JSON object.
 */
package com.fenvevan.client.http.packet.activation;

import com.fenvevan.client.http.HttpHeader;
import com.fenvevan.client.http.packet.GenericRequest;
import com.fenvevan.client.json.JSONException;
import com.fenvevan.client.json.JSONObject;

public class GetLocationRequest extends GenericRequest {

	private String cellId;
	private String mnc;
	private String mcc;
	private String lac;

	public GetLocationRequest(final String baseUrl) {
		this(baseUrl, null, null, null, null);
	}

	public GetLocationRequest(final String baseUrl, final String cellId, final String mnc, final String mcc, final String lac) {
		super(3, baseUrl + "location/detect");

		addHeader(new HttpHeader("Accept", "application/json"));
		addHeader(new HttpHeader("Content-type", "application/json"));

		this.cellId = cellId;
		this.mnc = mnc;
		this.mcc = mcc;
		this.lac = lac;

		setIsPostRequest();
	}

	@Override
	public String getHttpRequest() {
		JSONObject json = new JSONObject();

		try {
			// A null field is left out of the body rather than sent as null. Example: if only mnc
			// and mcc are given, the object carries just "Mnc" and "Mcc".
			if (cellId != null) {
				json.put("CellId", cellId);
			}

			if (mnc != null) {
				json.put("Mnc", mnc);
			}

			if (mcc != null) {
				json.put("Mcc", mcc);
			}

			if (lac != null) {
				json.put("Lac", lac);
			}

		}
		catch (JSONException e) {
			//do nothing
		}

		return json.toString();
	}

	@Override
	public int getSubsystem() {
		return 0;
	}

}
