/*
 * Reply to poll command 17 that writes no records; error replies pass protocol version 0 with the
 * error and sub-error.
 */
package com.fenvevan.client.protocol.packet;

/**
 * Poll Differential Response
 * <p>Headers</p>
 * <ul>
 * <li>Command = 17</li>
 * </ul>
 *
 */
public class MXitPollDiffResponse extends MXitResponse {

	public MXitPollDiffResponse(int seqNo, int error, String subError) {
		super(0, seqNo, 17, error, subError);
	}

	public MXitPollDiffResponse(int protocolVer, int seqNo) {
		super(protocolVer, seqNo, 17);
	}

	@Override
	protected void getRecords(StringBuilder rec) {
	}
	
}
