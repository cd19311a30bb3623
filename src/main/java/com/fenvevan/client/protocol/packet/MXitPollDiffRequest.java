package com.fenvevan.client.protocol.packet;

/**
 * Poll Differential Request
 * <p>Headers</p>
 * <ul>
 * <li>Command = 17</li>
 * </ul>
 *
 */
public class MXitPollDiffRequest extends MXitRequest {

	/**
	 * A poll carries only the id, sequence and command headers; getCr and getMs add nothing.
	 */
	public MXitPollDiffRequest(int protocolVer, String msisdn, int sequenceNumber, int sessionId) {
		super(protocolVer, sessionId, sequenceNumber, 17, msisdn);
	}

	/**
	 * Leaves the session id at -1 and the sequence number at 0.
	 */
	public MXitPollDiffRequest(int protocolVer, String msisdn) {
		super(protocolVer, 17, msisdn);
	}

	@Override
	protected void getCr(StringBuilder cr) {
		// MXitPollDiffRequest has no cr
	}

	@Override
	protected void getMs(StringBuilder ms) {
		// MXitPollDiffRequest has no ms
	}

	@Override
	public String toString() {
		return "MXitPollDiffRequest {" + super.toString()
				+ "}";
	}
	
}
