/*
 * Response with code 43 and no record fields. It is built either with an explicit error or with a
 * fixed error code of 42 and no message.
 */
package com.fenvevan.client.protocol.packet;

public class MXitLoginKickResponse extends MXitResponse {
	public MXitLoginKickResponse(int seqNo, int errorCode, String errorMsg) {
		super(0, seqNo, 43, errorCode, errorMsg);
	}
	public MXitLoginKickResponse(int seqNo) {
		super(0, seqNo, 43, 42, null);
	}
	@Override
	protected void getRecords(StringBuilder cr) {
		// This field is empty
	}
	@Override
	public String toString() {
		return "MXitLoginKickResponse {" + super.toString() + "}";
	}
}
