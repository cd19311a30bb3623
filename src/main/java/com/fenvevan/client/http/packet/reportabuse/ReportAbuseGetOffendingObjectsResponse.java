/*
 * Parses the offending-object list reply, packet type 8, into OffendingObject entries and sorts
 * them with OffendingObjectComparer.
 */
package com.fenvevan.client.http.packet.reportabuse;

import com.fenvevan.client.http.packet.reportabuse.entities.OffendingObject;
import com.fenvevan.client.http.packet.reportabuse.entities.OffendingObjectComparer;
import com.fenvevan.client.json.JSONArray;
import com.fenvevan.client.json.JSONObject;
import com.fenvevan.client.utils.SortingUtils;

import java.util.Vector;

public class ReportAbuseGetOffendingObjectsResponse extends ReportAbuseResponse {

	private Vector offendingObjects;
	
	public ReportAbuseGetOffendingObjectsResponse() {
		super(8);
	}

	public Vector getOffendingObjects() {
		return offendingObjects;
	}

	public void parseResponse(String responseBody) {
		// The base parse reads nothing, so all work happens below.
		super.parseResponse(responseBody);

		try {
			JSONObject response = new JSONObject(responseBody);
			// "count" only sizes the Vector. The number of entries comes from the length of
			// "results".
			int count = response.getInt("count");
			offendingObjects = new Vector(count);

			JSONArray results = response.getJSONArray("results");

			// A null results array leaves the Vector empty, which is then still sorted.
			if (results != null) {
				for (int i = 0; i < results.length(); i++) {
					JSONObject object = results.getJSONObject(i);
					offendingObjects.addElement(new OffendingObject(object.getInt("id"), object.getString("display_name")));
				}
			}
			// sort offending objects
			SortingUtils.sort(new OffendingObjectComparer(), offendingObjects);
		} catch (Exception e) {
			// Any failure, such as a missing key or bad JSON, sets error code -1. offendingObjects
			// may then be null or partly filled.
			setErrorCode(-1);
		}
	}

}
