/*
 * Builds a request to check a one-time PIN for a phone number. The constructor appends "msisdn/"
 * to the endpoint, rejects a null or empty number or PIN, and sets the JSON headers without
 * marking the request as POST. getHttpRequest then produces the path-and-query suffix from the
 * stored values.
 */
package com.fenvevan.client.http.packet.verification;

import com.fenvevan.client.http.HttpHeader;
import com.fenvevan.client.http.HttpRequestBuilder;
import com.fenvevan.client.http.packet.GenericRequest;
import com.fenvevan.client.utils.StringUtil;

import java.io.UnsupportedEncodingException;

/**
 * This class represents a request to send a one-time-pin OTP verification
 */
public class VerifyOtpRequest extends GenericRequest {
	private String msisdn;
	private String otp;

	public VerifyOtpRequest(String apiEndPoint, String msisdn, String otp) {
            super(2, apiEndPoint + "msisdn/");

            if (StringUtil.isNullOrEmpty(msisdn))
                    throw new NullPointerException("MSISDN cannot be NULL or empty");

            if (StringUtil.isNullOrEmpty(otp))
                    throw new NullPointerException("OTP cannot be NULL or empty");

            addHeader(new HttpHeader("Accept", "application/json"));
            addHeader(new HttpHeader("Content-type", "application/json"));

            this.msisdn = msisdn;
            this.otp = otp;
	}

	public int getSubsystem() {
            return 0;
	}

	public String getHttpRequest() {
            String msisdn = this.msisdn;
            String otp = this.otp;
            // Both values are URL-encoded. If the second encoding throws, msisdn stays encoded
            // while otp keeps its plain value.
            try {
                msisdn = HttpRequestBuilder.encodeUri(msisdn);
                otp = HttpRequestBuilder.encodeUri(otp);
            }catch(UnsupportedEncodingException e) {

            }
            // For msisdn 123 and otp 4567 the result is 123?otp=4567.
            StringBuffer sb = new StringBuffer();
            sb.append(msisdn).append("?");
            sb.append("otp=");
            sb.append(otp);
            return sb.toString();		
	}
}
