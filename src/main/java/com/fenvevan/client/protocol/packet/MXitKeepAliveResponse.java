/*
 * Keep-alive response with code 1000 and version 0 that writes no record fields, built either
 * plain or with an error code and message.
 */
package com.fenvevan.client.protocol.packet;

public class MXitKeepAliveResponse extends MXitResponse {
	public MXitKeepAliveResponse(int seqNo) {
		super(0, seqNo, 1000);
	}

	public MXitKeepAliveResponse(int seqNo, int errorCode, String errorMsg) {
		super(0, seqNo, 1000, errorCode, errorMsg);
	}

	@Override
	protected void getRecords(StringBuilder cr) {
		// This field is empty
	}
	
	@Override
	public String toString() {
		return "MXitKeepAliveResponse {" + super.toString() + "}";
	}
}
