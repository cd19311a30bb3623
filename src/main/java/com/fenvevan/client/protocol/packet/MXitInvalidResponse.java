/*
 * Response with code 999 and error code 99 that carries the given message and writes no record
 * fields.
 */
package com.fenvevan.client.protocol.packet;

public class MXitInvalidResponse extends MXitResponse {
	public MXitInvalidResponse(int seqNo, String errMsg) {
		super(0, seqNo, 999);
		setErrorCode(99);
		setErrorMsg(errMsg);
	}
	
	@Override
	protected void getRecords(StringBuilder ms) {
	}
}
