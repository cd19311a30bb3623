/*
 * Reply to the logout command 2, which writes no records; the error constructors hand the error
 * code and sub-error text to MXitResponse, and the three-argument one uses protocol version 0.
 */
package com.fenvevan.client.protocol.packet;

/**
 * Logout Response
 * <p>Headers</p>
 * <ul>
 * <li>Command = 2</li>
 * </ul>
 *
 */
public class MXitLogoutResponse extends MXitResponse {

	public MXitLogoutResponse(int protocolVer, int seqNo) {
		super(protocolVer, seqNo, 2);
	}

	public MXitLogoutResponse(int seqNo, int error, String subError) {
		super(0, seqNo, 2, error, subError);
	}

	public MXitLogoutResponse(int protocolVer, int seqNo, int error, String subError) {
		super(protocolVer, seqNo, 2, error, subError);
	}

	@Override
	protected void getRecords(StringBuilder rec) {
	}

	@Override
	public String toString() {
		return "MXitLogoutResponse {" + super.toString() + "}";
	}
	
}
