/*
 * Reply to the message event command 35 with no records; the three-argument constructor passes the
 * error and sub-error to MXitResponse with protocol version 0.
 */
package com.fenvevan.client.protocol.packet;

/**
 * Message Event Response
 * <p>Headers</p>
 * <ul>
 * <li>Command = 35</li>
 * </ul>
 *
 */
public class MXitMsgEventResponse extends MXitResponse {

	public MXitMsgEventResponse(int seqNo, int error, String subError) {
		super(0, seqNo, 35, error, subError);
	}

	public MXitMsgEventResponse(int protocolVer, int seqNo) {
		super(protocolVer, seqNo, 35);
	}

	@Override
	protected void getRecords(StringBuilder rec) {
	}

	@Override
	public String toString() {
		return "MXitMsgEventResponse {" + super.toString() + "]}";
	}

}
