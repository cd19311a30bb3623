/*
 * Holds the reply to a missed-call request. The base class parses the message first. Only when it
 * reports no error are the NumberToDial and Uid strings read from the JSON body. A JSON failure
 * sets error code -1 instead.
 */
package com.fenvevan.client.http.packet.verification;

import com.fenvevan.client.http.packet.GenericRestResponse;
import com.fenvevan.client.json.JSONException;
import com.fenvevan.client.json.JSONObject;

/**
 * This class represents a response to a "Request Missed Call" request.
 */
public class RequestMcResponse extends GenericRestResponse {
    private String numberToDial;
    private String uid;

    public RequestMcResponse() {
        super(4);
    }

    public int getSubSystem() {
        return 4;
    }

    public String getNumberToDial() {
        return numberToDial;
    }

    public String getUid() {
        return uid;
    }
    
    public void parseResponse(String responseMessage) {
        super.parseResponse(responseMessage);
        // When the base parse reports an error, the body is skipped and both fields stay null.
        if (!hasError()) {
			try {
				JSONObject jsonObject = new JSONObject(responseMessage);
				numberToDial = jsonObject.getString("NumberToDial");
				uid = jsonObject.getString("Uid");

			} catch (JSONException e) {
				setErrorCode(-1);
			}
        }
    }
}
