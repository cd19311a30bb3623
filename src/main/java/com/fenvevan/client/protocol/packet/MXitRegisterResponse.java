/*
 * Holds the fields of a register response and writes them in getRecords as three records: the
 * session id, the login fields joined by FIELD_SEP, and the hidden flag. The constructors chain
 * from short to long, each adding fields of a later protocol version. getRecords adds blocks at
 * versions 52, 59 and 63, so any field a constructor did not set goes out with its default.
 */
package com.fenvevan.client.protocol.packet;

/**
 * Register Response
 * <p>Headers</p>
 * <ul>
 * <li>Command = 11</li>
 * </ul>
 * Records as for login (session id, then the login fields), followed by a third record with the
 * hidden flag (1/0).
 */
public class MXitRegisterResponse extends MXitResponse {

	private int rSessionId;
	/**
	 * The string fields start empty rather than null, so an unset one is written as nothing;
	 * rMXitId has no such default.
	 */
	private String rMissedCallFrom = "";
	private String rMsisdn = "";
	private long rTimeStamp;
	private String rServerIP = "";
	private int rMaxSupportedVer;
	/**
	 * The price plan stays 1 for a response built by the error constructor.
	 */
	private int rPricePlan = 1;
	private long rFlags;
	private long rLastProfileModified;
	private String rMXitId;
	private long rLastRosterModified;
	private String rVoipAddress = "";
	private boolean rHidden;

	/**
	 * Error-only response: protocol version 0 and the error fields go to MXitResponse, and no
	 * record field is set.
	 */
	public MXitRegisterResponse(int seqNo, int error, String errorMsg) {
		super(0, seqNo, 11, error, errorMsg);
	}

	public MXitRegisterResponse(int protocolVer, int seqNo, int sessionId, String missedCallFrom, String msisdn, long timeStamp,
			String serverIP, int maxSupportedVer, int pricePlan, boolean hidden) {
		super(protocolVer, seqNo, 11);
		this.rSessionId = sessionId;
		this.rMissedCallFrom = missedCallFrom;
		this.rMsisdn = msisdn;
		this.rTimeStamp = timeStamp;
		this.rServerIP = serverIP;
		this.rMaxSupportedVer = maxSupportedVer;
		this.rPricePlan = pricePlan;
		this.rHidden = hidden;
	}

	public MXitRegisterResponse(int protocolVer, int seqNo, int sessionId, String missedCallFrom, String msisdn, long timeStamp,
			String serverIP, int maxSupportedVer, int pricePlan, long flags, boolean hidden) {
		this(protocolVer, seqNo, sessionId, missedCallFrom, msisdn, timeStamp, serverIP, maxSupportedVer, pricePlan, hidden);
		this.rFlags = flags;
	}

	public MXitRegisterResponse(int protocolVer, int seqNo, int sessionId, String msisdn, long timeStamp, String serverIP,
			int maxSupportedVer, int pricePlan, long flags, long lastProfileModified, String mxitId, boolean hidden,
			long lastRosterModified) {
		// This constructor and the longer one take no missed-call argument, so that field is sent
		// empty.
		this(protocolVer, seqNo, sessionId, "", msisdn, timeStamp, serverIP, maxSupportedVer, pricePlan, flags, hidden);
		this.rLastProfileModified = lastProfileModified;
		this.rMXitId = mxitId;
		this.rLastRosterModified = lastRosterModified;
	}

	public MXitRegisterResponse(int protocolVer, int seqNo, int sessionId, String msisdn, long timeStamp, String serverIP,
			int maxSupportedVer, int pricePlan, long flags, long lastProfileModified, String mxitId, boolean hidden,
			long lastRosterModified, String voipAddress) {
		this(protocolVer, seqNo, sessionId, msisdn, timeStamp, serverIP, maxSupportedVer, pricePlan, flags, lastProfileModified,
				mxitId, hidden, lastRosterModified);
		this.rVoipAddress = voipAddress;
	}

	@Override
	protected void getRecords(StringBuilder rec) {
		// The NUL ends the session-id record; the missed-call field opens the second record.
		rec.append(rSessionId).append('\0').append(rMissedCallFrom);
		rec.append(FIELD_SEP).append(rMsisdn).append(FIELD_SEP).append(rTimeStamp).append(FIELD_SEP).append(rServerIP);
		rec.append(FIELD_SEP).append(rMaxSupportedVer).append(FIELD_SEP).append(rPricePlan);
		// Example: at version 59 the second record holds the six base fields, the flags, then last
		// profile modified, MXit id and last roster modified, ten in all; version 63 adds the voip
		// address as the eleventh.
		if (version >= 52)
			rec.append(FIELD_SEP).append(rFlags);
		if (version >= 59) {
			rec.append(FIELD_SEP).append(rLastProfileModified);
			rec.append(FIELD_SEP).append(rMXitId);
			rec.append(FIELD_SEP).append(rLastRosterModified);
		}
		if (version >= 63)
			rec.append(FIELD_SEP).append(rVoipAddress);
		// The hidden flag is the last record at every version.
		rec.append('\0').append(rHidden ? 1 : 0);
	}

	public String getRMsisdn() {
		return rMsisdn;
	}

	public long getRLastProfileModified() {
		return rLastProfileModified;
	}

	public String getRMXitId() {
		return rMXitId;
	}

	public long getRLastRosterModified() {
		return rLastRosterModified;
	}

	@Override
	public String toString() {
		return "MXitRegisterResponse {" + super.toString() + "} rSessionId=[" + rSessionId + "] rMissedCallFrom=[" + rMissedCallFrom
				+ "] rMsisdn=[" + rMsisdn + "] rTimeStamp=[" + rTimeStamp + "] rServerIP=[" + rServerIP + "] rMaxSupportedVer=["
				+ rMaxSupportedVer + "] rPricePlan=[" + rPricePlan + "] rFlags=[" + rFlags + "] rLastProfileModified=["
				+ rLastProfileModified + "] rMXitId=[" + rMXitId + "] rLastRosterModified=[" + rLastRosterModified
				+ "] rVoipAddress=[" + rVoipAddress + "] rHidden=[" + rHidden + "]";
	}
}
