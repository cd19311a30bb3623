/*
 * Keep-alive request with code 1000 that writes empty ms and cr fields. One constructor sets
 * sequence and session id explicitly, and the other leaves them to MXitRequest.
 */
package com.fenvevan.client.protocol.packet;

public class MXitKeepAliveRequest extends MXitRequest {
	public MXitKeepAliveRequest(int version, String msisdn, int sequence, int sessionId) {
		super(version, sessionId, sequence, 1000, msisdn);
	}

	public MXitKeepAliveRequest(int version, String msisdn) {
		super(version, 1000, msisdn);
	}

	@Override
	protected void getCr(StringBuilder ms) {
		// This field is empty
	}

	@Override
	protected void getMs(StringBuilder ms) {
		// This field is empty
	}
	
	@Override
	public String toString() {
		return "MXitKeepAliveRequest {" + super.toString() + "}";
	}
}
