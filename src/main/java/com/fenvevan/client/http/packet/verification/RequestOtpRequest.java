/*
 * Builds a POST request asking for a one-time PIN to be sent to a phone number. The constructor
 * appends "msisdn" to the endpoint, rejects a null or empty number or country code, sets the JSON
 * headers and stores the values. getHttpRequest later serialises the four stored values into a
 * JSON body under CountryCode, Msisdn, EncodePayload and MustSendToPort.
 */
package com.fenvevan.client.http.packet.verification;

import com.fenvevan.client.http.HttpHeader;
import com.fenvevan.client.http.packet.GenericRequest;
import com.fenvevan.client.json.JSONException;
import com.fenvevan.client.json.JSONObject;
import com.fenvevan.client.utils.StringUtil;

/**
 * This class represents a request to send a one-time-pin OTP
 */
public class RequestOtpRequest extends GenericRequest {
	private String msisdn;
	private String countryCode;
    private boolean encodePayload;
    private boolean mustSendToPort;

	public RequestOtpRequest(String apiEndPoint, String msisdn, 
                String countryCode, boolean encodePayload, boolean 
                mustSendToPort) 
            throws NullPointerException
        {
            super(1, apiEndPoint + "msisdn");

            // The checks come after the super call because Java requires that call first. A
            // NullPointerException is thrown for empty strings as well as null ones.
            if (StringUtil.isNullOrEmpty(msisdn))
                    throw new NullPointerException("MSISDN cannot be NULL or empty");

            if (StringUtil.isNullOrEmpty(countryCode))
                    throw new NullPointerException("Country Code cannot be NULL or empty");

            addHeader(new HttpHeader("Accept", "application/json"));
            addHeader(new HttpHeader("Content-type", "application/json"));
            setIsPostRequest();

            this.msisdn = msisdn;
            this.countryCode = countryCode;
            this.encodePayload = encodePayload;
            this.mustSendToPort = mustSendToPort;
    }

	public int getSubsystem() {
		return 0;
	}

	public String getHttpRequest() {
		JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("CountryCode", countryCode);
                    jsonObject.put("Msisdn", msisdn);
                    jsonObject.put("EncodePayload", encodePayload);
                    jsonObject.put("MustSendToPort", mustSendToPort);
                } catch (JSONException jsonException) {
                   
                }
                // If a put fails, the partly filled object is still returned, so the body may lack
                // the keys after the failing one.
                return jsonObject.toString();		
	}
}
