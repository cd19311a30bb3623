package com.fenvevan.client.protocol.packet;

/**
 * Login Response
 * <p>Headers</p>
 * <ul>
 * <li>Command = 1</li>
 * </ul>
 *
 */
public class MXitLoginResponse extends MXitResponse {

	/** Session ID of this logged in client. */
	private int rSessionId = 0;
	/** MSISDN of user for which missed call occurred. */
	private String rMissedCallFrom = "";
	/** MSISDN of client. */
	private String rMsisdn = "";
	/** Server IP address / name. */
	private String rServerIP = "";
	/** Maximum protocol version number supported by client and server. */
	private int rMaxSupportedVer = 53;
	/** Price plan used by server. */
	private int rPricePlan = 1;
	/** Server timestamp. */
	private long rTimeStamp = 0L;
	/** Flags */
	private long rFlags = 0L;
	/** MXit Profile last modified timestamp (sent from protocol version 59). */
	private long rLastProfileModified;
	/** MXit ID of client (sent from protocol version 59). */
	private String rMXitId;
	/** Last modified time of the buddy list stored on the server. */
	private long rLastRosterModified;
	/** VOIP address */
	private String rVoipAddress = "";
	
	public MXitLoginResponse(int protocolVer, int seqNo, int sessionId, String msisdn, long timeStamp, String serverIP, int maxSupportedVer, int pricePlan) {
		super(protocolVer, seqNo, 1);
		this.rSessionId = sessionId;
		this.rMsisdn = msisdn;
		this.rTimeStamp = timeStamp;
		this.rServerIP = serverIP;
		this.rMaxSupportedVer = maxSupportedVer;
		this.rPricePlan = pricePlan;
	}
	
	public MXitLoginResponse(int protocolVer, int seqNo, int sessionId, String msisdn, long timeStamp, String serverIP, int maxSupportedVer, int pricePlan, long flags) {
		super(protocolVer, seqNo, 1);
		this.rSessionId = sessionId;
		this.rMsisdn = msisdn;
		this.rTimeStamp = timeStamp;
		this.rServerIP = serverIP;
		this.rMaxSupportedVer = maxSupportedVer;
		this.rPricePlan = pricePlan;
		this.rFlags = flags;
	}
	
	public MXitLoginResponse(int protocolVer, int seqNo, int sessionId, String msisdn, long timeStamp, String serverIP, int maxSupportedVer, int pricePlan, long flags, long lastProfileModified, String mxitID, long lastRosterModified) {
		super(protocolVer, seqNo, 1);
		this.rSessionId = sessionId;
		this.rMsisdn = msisdn;
		this.rTimeStamp = timeStamp;
		this.rServerIP = serverIP;
		this.rMaxSupportedVer = maxSupportedVer;
		this.rPricePlan = pricePlan;
		this.rFlags = flags;
		this.rLastProfileModified = lastProfileModified;
		this.rMXitId = mxitID;
		this.rLastRosterModified = lastRosterModified;
	}
	
	public MXitLoginResponse(int protocolVer, int seqNo, int sessionId, String msisdn, long timeStamp, String serverIP, int maxSupportedVer, int pricePlan, long flags, long lastProfileModified, String mxitID, long lastRosterModified, String voipAddress) {
		super(protocolVer, seqNo, 1);
		this.rSessionId = sessionId;
		this.rMsisdn = msisdn;
		this.rTimeStamp = timeStamp;
		this.rServerIP = serverIP;
		this.rMaxSupportedVer = maxSupportedVer;
		this.rPricePlan = pricePlan;
		this.rFlags = flags;
		this.rLastProfileModified = lastProfileModified;
		this.rMXitId = mxitID;
		this.rLastRosterModified = lastRosterModified;
		this.rVoipAddress = voipAddress;
	}

	public MXitLoginResponse(int protocolVer, int seqNo, int sessionId, String msisdn, int maxSupportedVer) {
		super(protocolVer, seqNo, 1);
		this.rSessionId = sessionId;
		this.rMsisdn = msisdn;
		this.rMaxSupportedVer = maxSupportedVer;
	}

	public MXitLoginResponse(int sequenceNumber, int sessionId, String rmissedCallFrom, String msisdn, String serverIP, int maxSupportedVer) {
		super(50, sequenceNumber, 1);
		this.rSessionId = sessionId;
		this.rMissedCallFrom = rmissedCallFrom;
		this.rMsisdn = msisdn;
		this.rServerIP = serverIP;
		this.rMaxSupportedVer = maxSupportedVer;
	}

	public MXitLoginResponse(int seqNo, int error, String subError) {
		super(0, seqNo, 1, error, subError);
	}

	public MXitLoginResponse(int protocolVer, int seqNo, int error, String subError) {
		super(protocolVer, seqNo, 1, error, subError);
	}

	@Override
	protected void getRecords(StringBuilder rec) {
		rec.append(rSessionId).append('\0').append(rMissedCallFrom);
		rec.append('\u0001').append(rMsisdn).append('\u0001');
		rec.append(rTimeStamp).append('\u0001').append(rServerIP).append('\u0001').append(rMaxSupportedVer).append('\u0001').append(rPricePlan);
		if (version >= 52)
			rec.append('\u0001').append(rFlags);
		if (version >= 59) {
			rec.append('\u0001').append(rLastProfileModified);
			rec.append('\u0001').append(rMXitId);
			rec.append('\u0001').append(rLastRosterModified);
		}
		if (version >= 63)
			rec.append('\u0001').append(rVoipAddress);
	}
	
	public int getRSessionId() {
		return rSessionId;
	}

	public String getRMissedCallFrom() {
		return rMissedCallFrom;
	}

	public String getRMsisdn() {
		return rMsisdn;
	}

	public long getRTimeStamp() {
		return rTimeStamp;
	}

	public String getRServerIP() {
		return rServerIP;
	}

	public int getRMaxSupportedVer() {
		return rMaxSupportedVer;
	}

	public int getRPricePlan() {
		return rPricePlan;
	}

	public long getRFlags() {
		return rFlags;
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

	public String getrVoipAddress() {
		return rVoipAddress;
	}

	@Override
	public String toString() {
		return "MXitLoginResponse {" + super.toString()
		+ "} rMissedCallFrom=[" + rMissedCallFrom + "]"
		+ " rMsisdn=[" + rMsisdn + "]"
		+ " rTimeStamp=[" + rTimeStamp + "]"
		+ " rServerIP=[" + rServerIP + "]"
		+ " rMaxSupportedVer=[" + rMaxSupportedVer + "]"
		+ " rPricePlan=[" + rPricePlan + "]"
		+ " rFlags=[" + rFlags + "]"
		+ " rLastProfileModified=[" + rLastProfileModified + "]"
		+ " rMXitId=[" + rMXitId + "]"
		+ " rLastRosterModified=[" + rLastRosterModified + "]"
		+ " rVoipAddress=[" + rVoipAddress + "]";
	}
	
}
