/*
 * Parses the abuse type list, packet type 4, into id and display-name pairs.
 */
package com.fenvevan.client.http.packet.reportabuse;

import com.fenvevan.client.http.packet.reportabuse.entities.OffendingObject;
import com.fenvevan.client.json.JSONArray;
import com.fenvevan.client.json.JSONObject;

import java.util.Vector;

public class ReportAbuseGetTypesResponse extends ReportAbuseResponse {

	private Vector types;

	public ReportAbuseGetTypesResponse() {
		super(4);
	}

	public Vector getTypes() {
		return types;
	}

	public void parseResponse(String responseBody) {
		super.parseResponse(responseBody);

		try {
			JSONObject response = new JSONObject(responseBody);
			int count = response.getInt("count");
			types = new Vector(count);

			JSONArray results = response.getJSONArray("results");

			if (results != null) {
				for (int i = 0; i < results.length(); i++) {
					JSONObject type = results.getJSONObject(i);
					// Types reuse the OffendingObject holder. Unlike the offending-objects reply,
					// they are kept in server order, without sorting.
					types.addElement(new OffendingObject(type.getInt("id"), type.getString("display_name")));
				}
			}
		} catch (Exception e) {
			// Any parse failure sets error code -1. types may then be null or partly filled.
			setErrorCode(-1);
		}
	}

}
