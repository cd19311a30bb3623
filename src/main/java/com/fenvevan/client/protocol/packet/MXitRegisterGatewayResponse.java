/*
 * Reply to the gateway registration command 54, carrying no records; toString wraps the
 * MXitResponse text in braces, and error replies go to MXitResponse with protocol version 0.
 */
package com.fenvevan.client.protocol.packet;

/**
 * Register Gateway Response
 * <p>Headers</p>
 * <ul>
 * <li>Command = 54</li>
 * </ul>
 *
 */
public class MXitRegisterGatewayResponse extends MXitResponse {

	public MXitRegisterGatewayResponse(int seqNo, int error, String subError) {
		super(0, seqNo, 54, error, subError);
	}

	public MXitRegisterGatewayResponse(int protocolVer, int seqNo) {
		super(protocolVer, seqNo, 54);
	}

	@Override
	protected void getRecords(StringBuilder rec) {
	}
	
	@Override
	public String toString() {
		return "MXitRegisterGatewayResponse {" + super.toString()
		+ "}";
	}
	
}
