/*
 * Builds command 54, which registers a gateway account from a username, password, alias and type;
 * getMs writes the four values as one FIELD_SEP-separated ms part, and MXitRequest adds the id,
 * sequence and command framing.
 */
package com.fenvevan.client.protocol.packet;

/**
 * Register Gateway Request
 * <p>Headers</p>
 * <ul>
 * <li>Command = 54</li>
 * </ul>
 *
 */
public class MXitRegisterGatewayRequest extends MXitRequest {

	/** Gateway username. */
	private String msUsername = null;
	/** Gateway password. */
	private String msPassword = null;
	/** Gateway alias. */
	private String msAlias = null;
	/** Gateway type. */
	private int msType = 2;
	
	public MXitRegisterGatewayRequest(int protocolVer, String msisdn, int sequenceNumber, int sessionId, String username, String password, String alias, int type) {
		super(protocolVer, sessionId, sequenceNumber, 54, msisdn);
		this.msUsername = username;
		this.msPassword = password;
		this.msAlias = alias;
		this.msType = type;
	}

	/**
	 * Leaves the sequence at 0 and the session id at -1, the MXitRequest defaults.
	 */
	public MXitRegisterGatewayRequest(int protocolVer, String msisdn, String username, String password, String alias, int type) {
		super(protocolVer, 54, msisdn);
		this.msUsername = username;
		this.msPassword = password;
		this.msAlias = alias;
		this.msType = type;
	}

	@Override
	protected void getCr(StringBuilder cr) {
		// MXitRegisterGatewayRequest has no cr
	}

	@Override
	protected void getMs(StringBuilder ms) {
		// Field order is username, password, alias, then type as a decimal number, each value
		// appended as given; e.g. user a, password b, alias c, type 2 gives ms=a, FIELD_SEP, b,
		// FIELD_SEP, c, FIELD_SEP, 2.
		ms.append(MSG_TOKEN).append(msUsername).append(FIELD_SEP).append(msPassword).append(FIELD_SEP).append(msAlias).append(FIELD_SEP).append(msType);
	}

	public final String getMsUsername() {
		return msUsername;
	}

	public final String getMsPassword() {
		return msPassword;
	}

	public final int getMsType() {
		return msType;
	}

	@Override
	public String toString() {
		return "MXitRegisterGatewayRequest {" + super.toString()
		+ " msUsername=[" + msUsername + "]"
		+ " msPassword=[" + msPassword + "]"
		+ " msAlias=[" + msAlias + "]"
		+ " msType=[" + msType + "]}";
	}
	
}
