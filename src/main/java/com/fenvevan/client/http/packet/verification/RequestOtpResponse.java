/*
 * Holds the reply to a one-time-PIN request. Once the base class parses the message without error,
 * the Msisdn string is read from the JSON body. A JSON failure sets error code -1 instead and
 * leaves getMsisdn returning null.
 */
package com.fenvevan.client.http.packet.verification;

import com.fenvevan.client.http.packet.GenericRestResponse;
import com.fenvevan.client.json.JSONException;
import com.fenvevan.client.json.JSONObject;

/**
 * This class represents a response to a send one-time-pin OTP request.
 */
public class RequestOtpResponse extends GenericRestResponse {
	private String msisdn;

	public RequestOtpResponse() {
            super(1);
	}

    public int getSubSystem() {
        return 4;
    }

    public String getMsisdn() {
            return msisdn;
    }
    
    public void parseResponse(String responseMessage) {
        super.parseResponse(responseMessage);
        if (!hasError()) {
            try {
                JSONObject jsonObject = new JSONObject(responseMessage);
                msisdn = jsonObject.getString("Msisdn");
             } catch (JSONException e) {
                setErrorCode(-1);
            }
        }
    }
}
