/*
 * Builds the logout request, command 2, whose only payload is the offline-notify flag in the ms
 * part; MXitRequest adds the id, sequence and command framing around it.
 */
package com.fenvevan.client.protocol.packet;

/**
 * Logout Request
 * <p>Headers</p>
 * <ul>
 * <li>Command = 2</li>
 * </ul>
 *
 */
public class MXitLogoutRequest extends MXitRequest {

	private boolean msOfflineNotify = false;

	public MXitLogoutRequest(int protocolVer, String msisdn, int sequenceNumber, int sessionId, boolean offlineNotify) {
		super(protocolVer, sessionId, sequenceNumber, 2, msisdn);
		this.msOfflineNotify = offlineNotify;
	}

	/**
	 * Leaves the sequence at 0 and the session id at -1, the MXitRequest defaults.
	 */
	public MXitLogoutRequest(int protocolVer, String msisdn, boolean offlineNotify) {
		super(protocolVer, 2, msisdn);
		this.msOfflineNotify = offlineNotify;
	}

	@Override
	protected void getCr(StringBuilder cr) {
		// MXitLogoutRequest has no cr
	}

	@Override
	protected void getMs(StringBuilder ms) {
		// The flag goes out as a digit, so the socket body ends in ms=1 when notifying and ms=0
		// otherwise.
		ms.append(MSG_TOKEN);
		if (msOfflineNotify)
			ms.append((int)(1));
		else
			ms.append((int)(0));
	}

	@Override
	public String toString() {
		return "MXitLogoutRequest {" + super.toString()
		+ " msOfflineNotify=[" + msOfflineNotify + "]}";
	}

	public boolean isMsOfflineNotify() {
		return msOfflineNotify;
	}
	
}
