package com.fenvevan.client.http.packet.activation;

import com.fenvevan.client.http.packet.GenericRestResponse;
import com.fenvevan.client.json.JSONArray;
import com.fenvevan.client.json.JSONException;
import com.fenvevan.client.json.JSONObject;

import java.util.Vector;

/**
 * The RegisterClientResponse object contains the client key, the distribution code and the
 * socket and HTTP connection bindings.
 */
public class RegisterClientResponse extends GenericRestResponse {

	private String clientKey;
	private String distributionCode;
	private Vector socketConnections;
	private Vector httpConnections;

	/**
	 * Both lists start empty, so their getters never return null, even after a failed parse.
	 */
	public RegisterClientResponse() {
		super(1);
		socketConnections = new Vector();
		httpConnections = new Vector();
	}

	/**
	 * Returns the unique key assigned to this client and therefore the phone.
	 *
	 * @return The client key.
	 */
	public String getClientKey() {
		return clientKey;
	}

	/**
	 * Returns the distribution code.
	 *
	 * @return The distribution code.
	 */
	public String getDistributionCode() {
		return distributionCode;
	}

	/**
	 * Returns a list of HTTP connection bindings.
	 *
	 * @return A list of HTTP connection bindings.
	 */
	public Vector getHttpConnections() {
		return httpConnections;
	}

	/**
	 * Returns a list of socket binding ids.
	 *
	 * @return A list of socket binding ids.
	 */
	public Vector getSocketConnections() {
		return socketConnections;
	}

	@Override
	public int getSubSystem() {
		return 0;
	}

	/**
	 * ClientKey, DistributionCode, SocketConnections and HttpConnections must all be present, or
	 * error code -1 is set. Socket entries are added before HttpConnections is read, so a failure
	 * there leaves the socket list filled and the HTTP list empty.
	 */
	@Override
	public void parseResponse(String jsonString) {
		super.parseResponse(jsonString);

		if (!hasError()) {
			try {
				JSONObject json = new JSONObject(jsonString);
				clientKey = json.getString("ClientKey");
				distributionCode = json.getString("DistributionCode");

				// Entries are kept as strings in the order the server sent them; an empty array
				// leaves the list empty.
				JSONArray socketArr = json.getJSONArray("SocketConnections");
				for (int i = 0; i < socketArr.length(); i++) {
					socketConnections.addElement(socketArr.getString(i));
				}

				JSONArray httpArr = json.getJSONArray("HttpConnections");
				for (int i = 0; i < httpArr.length(); i++) {
					httpConnections.addElement(httpArr.getString(i));
				}
			} catch (JSONException e) {
				setErrorCode(-1);
			}
		}
	}

}
