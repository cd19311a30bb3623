/*
 * Holds the reply to a one-time-PIN check. After the base class parses the message and reports no
 * error, the IsVerified flag is read from the JSON body. A JSON failure sets error code -1.
 * isVerified stays false whenever parsing is skipped or fails.
 */
package com.fenvevan.client.http.packet.verification;

import com.fenvevan.client.http.packet.GenericRestResponse;
import com.fenvevan.client.json.JSONException;
import com.fenvevan.client.json.JSONObject;

/**
 * This class represents a response to a one-time-pin OTP verification.
 */
public class VerifyOtpResponse extends GenericRestResponse {
    private boolean isVerified;

    public VerifyOtpResponse() {
        super(2);
    }

    public int getSubSystem() {
        return 4;
    }


    public boolean isVerified() {
        return isVerified;
    }

    public void parseResponse(String responseMessage) {
        super.parseResponse(responseMessage);

        if (!hasError()) {
            try {
                JSONObject jsonObject = new JSONObject(responseMessage);
                isVerified = jsonObject.getBoolean("IsVerified");

            } catch (JSONException e) {
                setErrorCode(-1);
            }

        }
    }
}
