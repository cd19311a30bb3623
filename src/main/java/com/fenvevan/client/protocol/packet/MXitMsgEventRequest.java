/*
 * Builds command 35, which reports an event on one message to a recipient; getMs writes recipient,
 * message id and event number, split by FIELD_SEP, and MXitRequest places that text in the socket
 * or HTTP packet.
 */
package com.fenvevan.client.protocol.packet;

/**
 * Message Event Request
 * <p>Headers</p>
 * <ul>
 * <li>Command = 35</li>
 * </ul>
 *
 */
public class MXitMsgEventRequest extends MXitRequest {

	/** Recipient of the event. */
	private String msTo = null;
	/** ID of the message the event refers to. */
	private String msMsgId = null;
	/** Event type. */
	private long msEvent = 0;

	public MXitMsgEventRequest(int protocolVer, String msisdn, int sequenceNumber, int sessionId, String to, String msgId, long event) {
		super(protocolVer, sessionId, sequenceNumber, 35, msisdn);
		this.msTo = to;
		this.msMsgId = msgId;
		this.msEvent = event;
	}

	/**
	 * Leaves the sequence at 0 and the session id at -1, the MXitRequest defaults.
	 */
	public MXitMsgEventRequest(int protocolVer, String msisdn, String to, String msgId, long event) {
		super(protocolVer, 35, msisdn);
		this.msTo = to;
		this.msMsgId = msgId;
		this.msEvent = event;
	}

	@Override
	protected void getCr(StringBuilder cr) {
		// MXitMsgEventRequest has no cr
	}

	@Override
	protected void getMs(StringBuilder ms) {
		// A null recipient or message id becomes an empty field, so there are always three fields;
		// e.g. to null, id m1, event 2 gives ms= then an empty field, FIELD_SEP, m1, FIELD_SEP, 2,
		// and over HTTP GET each FIELD_SEP is URL-encoded.
		ms.append(MSG_TOKEN).append(msTo==null?"":msTo).append(FIELD_SEP).append(msMsgId==null?"":msMsgId).append(FIELD_SEP).append(msEvent);
	}

	public String getMsMsgId() {
		return msMsgId;
	}

	public long getMsEvent() {
		return msEvent;
	}

	public void setMsMsgId(String msMsgId) {
		this.msMsgId = msMsgId;
	}

	public void setMsEvent(int msEvent) {
		this.msEvent = msEvent;
	}

	@Override
	public String toString() {
		return "MXitMsgEventRequest {" + super.toString()
		+ " msTo=[" + msTo + "]"
		+ " msMsgId=[" + msMsgId + "]"
		+ " msEvent=[" + msEvent + "]}";
	}

	public String getMsTo() {
		return msTo;
	}

	public void setMsTo(String msTo) {
		this.msTo = msTo;
	}
	
}
