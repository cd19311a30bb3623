/*
 * Holds the reply to a missed-call status request. The base class parses the message first. Only
 * when it reports no error are the Msisdn string and the integer Status read from the JSON body. A
 * JSON failure sets error code -1. Status stays 0 whenever nothing is parsed.
 */
package com.fenvevan.client.http.packet.verification;

import com.fenvevan.client.http.packet.GenericRestResponse;
import com.fenvevan.client.json.JSONException;
import com.fenvevan.client.json.JSONObject;

/**
 * This class represents a response to a "Request Missed Call Status" request.
 */
public class RequestMcStatusResponse extends GenericRestResponse {
    private String msisdn;
    private int status;

    public RequestMcStatusResponse() {
        super(5);
    }

    public int getSubSystem() {
        return 4;
    }

    public String getMsisdn() {
        return msisdn;
    }
    
    public int getStatus() {
        return status;
    }
    
    public void parseResponse(String responseMessage) {
        super.parseResponse(responseMessage);
        if (!hasError()) {

            try {
                JSONObject jsonObject = new JSONObject(responseMessage);
                msisdn = jsonObject.getString("Msisdn");
                status = jsonObject.getInt("Status");
             } catch (JSONException e) {
                setErrorCode(-1);
            }
         }
    }
}
