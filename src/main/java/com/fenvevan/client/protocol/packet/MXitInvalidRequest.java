/*
 * Request built with code 999 and version 0 that writes no ms or cr fields and only keeps an error
 * message for getErrMsg.
 */
package com.fenvevan.client.protocol.packet;

public class MXitInvalidRequest extends MXitRequest {
	private String errmsg;

	public MXitInvalidRequest(String msisdn, String errmsg) {
		super(0, 999, msisdn);
		this.errmsg = errmsg;
	}
	
	public String getErrMsg() {
		return errmsg;
	}

	@Override
	protected void getCr(StringBuilder ms) {
	}

	@Override
	protected void getMs(StringBuilder ms) {
	}

}
