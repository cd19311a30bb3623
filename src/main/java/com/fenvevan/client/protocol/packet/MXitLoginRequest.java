package com.fenvevan.client.protocol.packet;

import com.fenvevan.client.protocol.MXitProtocolConstants;
import com.fenvevan.client.protocol.nio.IoSession;
import com.fenvevan.client.protocol.util.MXitCharSet;

import java.nio.ByteBuffer;

public class MXitLoginRequest extends MXitRequest {

	// *********************************************************************************************
	// members
	// *********************************************************************************************
	private String msPassword = null;
	private String msVersion = null;
	private boolean msGetContacts = true;
	private String msCapabilities = null;
	private String msDistributionCode = null;
	private long msFeatures = 0;
	private String msDialCode = null;
	private String msLocale = null;
	private int msMaxReplyLen = 0;
	private int msProtocolVer = 0;
	private String crSplashes = null;
	private String msRouterValues = null;
	private long msLastRosterModified;

	public static final char SPLASH_SEPERATOR = ';';

	// *********************************************************************************************
	// constructor
	// *********************************************************************************************
	public MXitLoginRequest(int version, String msisdn, String msPassword, String msVersion, boolean msGetContacts, String msCapabilities, String msDistributionCode,
			long msFeatures, String msDialCode, String msLocale, int msMaxReplyLen, int msProtocolVer, long msLastRosterModified, String[] crSplashes) {
		super(version, 1, msisdn);
		this.msPassword = msPassword;
		this.msVersion = msVersion;
		this.msGetContacts = msGetContacts;
		this.msCapabilities = msCapabilities;
		this.msDistributionCode = msDistributionCode;
		this.msFeatures = msFeatures;
		this.msDialCode = msDialCode;
		this.msLocale = msLocale;
		this.msMaxReplyLen = msMaxReplyLen;
		this.msProtocolVer = msProtocolVer;
		this.msLastRosterModified = msLastRosterModified;
		setSplashes(crSplashes);
	}

	public MXitLoginRequest(int version, String msisdn, String msPassword, String msVersion, boolean msGetContacts, String msCapabilities, String msDistributionCode,
			long msFeatures, String msDialCode, String msLocale, int msMaxReplyLen, int msProtocolVer, String[] crSplashes) {
		super(version, 1, msisdn);
		this.msPassword = msPassword;
		this.msVersion = msVersion;
		this.msGetContacts = msGetContacts;
		this.msCapabilities = msCapabilities;
		this.msDistributionCode = msDistributionCode;
		this.msFeatures = msFeatures;
		this.msDialCode = msDialCode;
		this.msLocale = msLocale;
		this.msMaxReplyLen = msMaxReplyLen;
		this.msProtocolVer = msProtocolVer;
		setSplashes(crSplashes);
	}

	public MXitLoginRequest(int version, String msisdn, String msPassword, String msVersion, boolean msGetContacts, String msCapabilities, String msDistributionCode,
			long msFeatures, String msDialCode, String msLocale, String[] crSplashes) {
		super(version, 1, msisdn);
		this.msPassword = msPassword;
		this.msVersion = msVersion;
		this.msGetContacts = msGetContacts;
		this.msCapabilities = msCapabilities;
		this.msDistributionCode = msDistributionCode;
		this.msFeatures = msFeatures;
		this.msDialCode = msDialCode;
		this.msLocale = msLocale;
		setSplashes(crSplashes);
	}

	public MXitLoginRequest(int version, String msisdn, String msPassword, String msVersion, boolean msGetContacts, String msCapabilities, String msDistributionCode,
			long msFeatures, String msDialCode, String msLocale, String[] crSplashes, int seq, int sess) {
		super(version, sess, seq, 1, msisdn);
		this.msPassword = msPassword;
		this.msVersion = msVersion;
		this.msGetContacts = msGetContacts;
		this.msCapabilities = msCapabilities;
		this.msDistributionCode = msDistributionCode;
		this.msFeatures = msFeatures;
		this.msDialCode = msDialCode;
		this.msLocale = msLocale;
		setSplashes(crSplashes);
	}

	public MXitLoginRequest(int version, String msisdn, String msPassword, String msVersion, boolean msGetContacts, String msCapabilities, String[] crSplashes) {
		super(version, 1, msisdn);
		this.msPassword = msPassword;
		this.msVersion = msVersion;
		this.msGetContacts = msGetContacts;
		this.msCapabilities = msCapabilities;
		setSplashes(crSplashes);
	}

	/**
	 * Creates a request that only carries the given splashes.
	 */
	public MXitLoginRequest(String msisdn, String[] crSplashes) {
		super(50, 1, msisdn);
		setSplashes(crSplashes);
	}

	private void setSplashes(String[] crSplashes) {
		if (crSplashes != null) {
			this.crSplashes = "";
			for (String splashid : crSplashes) {
				if (this.crSplashes.length() > 0) {
					this.crSplashes = this.crSplashes + Character.toString(SPLASH_SEPERATOR);
				}

				this.crSplashes = this.crSplashes + splashid;
			}
		}
	}

	public void setRouterValues(String[] msRouterValues) {
		if (msRouterValues != null) {
			this.msRouterValues = "";
			for (String routerValue : msRouterValues) {
				if (this.msRouterValues.length() > 0) {
					this.msRouterValues = this.msRouterValues + Character.toString(SPLASH_SEPERATOR);
				}

				this.msRouterValues = this.msRouterValues + routerValue;
			}
		}
	}

	@Override
	protected void getCr(StringBuilder ms) {
		if (crSplashes != null) {
			ms.append('\0');
			ms.append("cr=");
			ms.append(crSplashes.replace(SPLASH_SEPERATOR, '\u0001'));
		}
	}
	
	protected void getRt(StringBuilder ms) {
		if (msRouterValues != null) {
			ms.append('\0');
			ms.append("rt=");
			ms.append(msRouterValues.replace(SPLASH_SEPERATOR, '\u0001'));
		}
	}

	@Override
	protected void getMs(StringBuilder ms) {
		ms.append("ms=").append(msPassword).append(MXitProtocolConstants.FIELD_SEP).append(msVersion).append('\u0001');
		if (msGetContacts) {
			ms.append(1);
		} else {
			ms.append(0);
		}
		ms.append('\u0001').append(msCapabilities);

		/* if we are sending version 5.0 or later */
		if (version >= 50) {
			ms.append('\u0001').append(msDistributionCode).append('\u0001').append(msFeatures).append('\u0001')
					.append(msDialCode).append('\u0001').append(msLocale);
		}

		/* If we are sending version 5.9 or later */
		if (version >= 59) {
			ms.append('\u0001').append(msMaxReplyLen);
			ms.append('\u0001').append(msProtocolVer);
			ms.append('\u0001').append(msLastRosterModified);
		}

	}
	  
	@Override
	public ByteBuffer getSocketPacket(ByteBuffer buffer, boolean isUtf8Expected) {
		StringBuilder req = new StringBuilder();

		// Add mandatory fields
		req.append("id=").append(msisdn).append('\0');
		if (version >= 67 && sequence > 0) { //send sequence for 6.7 onwards (while logging in)
			req.append("s=").append(sequence).append('\0');
		}
		req.append("cm=").append(cmd).append('\0');

		// Get the request specific fields
		getMs(req);
		getCr(req);
		getRt(req);
		
		getSocketBody(buffer, req, isUtf8Expected);
		
		return buffer;
	}
	

	@Override
	public void setSessionCharSet(IoSession session) {
		boolean utf8Expected = ClientCapability.getBool(msCapabilities, "utf8");
		MXitCharSet.setUtf8Expected(session, utf8Expected);
	}
	
	@Override
	public String toString() {
		String s = super.toString();
		String s1 = " msPassword=[" + (msPassword != null ? "***" : null) + "] msCap=[";
		return "MXitLoginRequest { " + s + s1 + msCapabilities + "] msDialCode=[" + msDialCode + "] msDC=[" + msDistributionCode + "] msFeatures=[" + msFeatures
				+ "] msGetContacts=[" + msGetContacts + "] msLocale=[" + msLocale + "] msMaxReplyLen=[" + msMaxReplyLen + "] msProtocolVer=[" + msProtocolVer
				+ "] msLastRosterModified=[" + msLastRosterModified + "] msVersion=[" + msVersion + "] cr=[" + crSplashes + "] msRouterValues=[" + msRouterValues + "] }";
	}

	// *********************************************************************************************
	// Getters and Setters
	// *********************************************************************************************
	public String getMsPassword() {
		return msPassword;
	}

	public String getMsVersion() {
		return msVersion;
	}

	public boolean isMsGetContacts() {
		return msGetContacts;
	}

	public String getMsCapabilities() {
		return msCapabilities;
	}

	public String getMsDistributionCode() {
		return msDistributionCode;
	}

	public long getMsFeatures() {
		return msFeatures;
	}

	public String getMsDialCode() {
		return msDialCode;
	}

	public String getMsLocale() {
		return msLocale;
	}

	public int getMsMaxReplyLen() {
		return msMaxReplyLen;
	}

	public int getMsProtocolVer() {
		return msProtocolVer;
	}

	public String getSplashes() {
		return crSplashes;
	}

	public String getMsRouterValues() {
		return msRouterValues;
	}

	public long getMsLastRosterModified() {
		return msLastRosterModified;
	}


}
