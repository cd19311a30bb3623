/*
 * Builds the register packet, command 11, that is sent over a socket. A ladder of constructors,
 * each calling the next shorter one, fills the ms fields, so a caller on an older protocol can
 * stop early; any field left unset keeps its Java default. getMs writes the fields in a fixed
 * order and adds further blocks once the version reaches 50 and 59. getSocketPacket puts the id,
 * an optional sequence and the command in front of them and an optional rt record after them, then
 * hands the text to getSocketBody.
 */
package com.fenvevan.client.protocol.packet;

import com.fenvevan.client.protocol.MXitProtocolConstants;
import com.fenvevan.client.protocol.nio.IoSession;
import com.fenvevan.client.protocol.util.MXitCharSet;

import java.nio.ByteBuffer;

/**
 * Register Request
 * <p>Headers</p>
 * <ul>
 * <li>Command = 11</li>
 * </ul>
 * ms fields: password, version, max reply length, name, date of birth, gender (1 = male),
 * location, capabilities; from version 50 distribution code, features, dial code, locale; from
 * version 59 protocol version, last roster modified and generate credentials (1/0).
 */
public class MXitRegisterRequest extends MXitRequest {

	private String msPassword;
	private String msVersion;
	private int msMaxReplyLen;
	private String msName;
	private String msDateOfBirth;
	private boolean msMale;
	private String msLocation;
	private String msCapabilities;
	private String msDistributionCode;
	private long msFeatures;
	private String msDialCode;
	private String msLocale;
	private int msProtocolVer;
	private long msLastRosterModified;
	private boolean msGenerateCredentials;
	/**
	 * Already joined with FIELD_SEP by setRouterValues; while it is null, no rt record is sent.
	 */
	private String msRouterValues;

	/**
	 * Base constructor: command 11 is fixed here, and every other constructor ends up calling this
	 * one.
	 */
	public MXitRegisterRequest(int version, String msisdn, String msPassword, String msVersion, int msMaxReplyLen, String msName) {
		super(version, 11, msisdn);
		this.msPassword = msPassword;
		this.msVersion = msVersion;
		this.msMaxReplyLen = msMaxReplyLen;
		this.msName = msName;
	}

	public MXitRegisterRequest(int version, String msisdn, String msPassword, String msVersion, int msMaxReplyLen, String msName,
			String msDateOfBirth, boolean msMale, String msLocation, String msCapabilities) {
		this(version, msisdn, msPassword, msVersion, msMaxReplyLen, msName);
		this.msDateOfBirth = msDateOfBirth;
		this.msMale = msMale;
		this.msLocation = msLocation;
		this.msCapabilities = msCapabilities;
	}

	public MXitRegisterRequest(int version, String msisdn, String msPassword, String msVersion, int msMaxReplyLen, String msName,
			String msDateOfBirth, boolean msMale, String msLocation, String msCapabilities, String msDistributionCode, long msFeatures,
			String msDialCode, String msLocale) {
		this(version, msisdn, msPassword, msVersion, msMaxReplyLen, msName, msDateOfBirth, msMale, msLocation, msCapabilities);
		this.msDistributionCode = msDistributionCode;
		this.msFeatures = msFeatures;
		this.msDialCode = msDialCode;
		this.msLocale = msLocale;
	}

	public MXitRegisterRequest(int version, String msisdn, String msPassword, String msVersion, int msMaxReplyLen, String msName,
			String msDateOfBirth, boolean msMale, String msLocation, String msCapabilities, String msDistributionCode, long msFeatures,
			String msDialCode, String msLocale, int msProtocolVer) {
		this(version, msisdn, msPassword, msVersion, msMaxReplyLen, msName, msDateOfBirth, msMale, msLocation, msCapabilities,
				msDistributionCode, msFeatures, msDialCode, msLocale);
		this.msProtocolVer = msProtocolVer;
	}

	public MXitRegisterRequest(int version, String msisdn, String msPassword, String msVersion, int msMaxReplyLen, String msName,
			String msDateOfBirth, boolean msMale, String msLocation, String msCapabilities, String msDistributionCode, long msFeatures,
			String msDialCode, String msLocale, int msProtocolVer, long msLastRosterModified) {
		this(version, msisdn, msPassword, msVersion, msMaxReplyLen, msName, msDateOfBirth, msMale, msLocation, msCapabilities,
				msDistributionCode, msFeatures, msDialCode, msLocale, msProtocolVer);
		this.msLastRosterModified = msLastRosterModified;
	}

	public MXitRegisterRequest(int version, String msisdn, String msPassword, String msVersion, int msMaxReplyLen, String msName,
			String msDateOfBirth, boolean msMale, String msLocation, String msCapabilities, String msDistributionCode, long msFeatures,
			String msDialCode, String msLocale, int msProtocolVer, long msLastRosterModified, boolean msGenerateCredentials) {
		this(version, msisdn, msPassword, msVersion, msMaxReplyLen, msName, msDateOfBirth, msMale, msLocation, msCapabilities,
				msDistributionCode, msFeatures, msDialCode, msLocale, msProtocolVer, msLastRosterModified);
		this.msGenerateCredentials = msGenerateCredentials;
	}

	/**
	 * Carries the sequence and session id of an open session. It chains past the protocol-version
	 * constructors, so msProtocolVer, msLastRosterModified and msGenerateCredentials keep 0, 0 and
	 * false.
	 */
	public MXitRegisterRequest(int version, String msisdn, int sequence, int sessionId, String msPassword, String msVersion,
			int msMaxReplyLen, String msName, String msDateOfBirth, boolean msMale, String msLocation, String msCapabilities,
			String msDistributionCode, long msFeatures, String msDialCode, String msLocale) {
		this(version, msisdn, msPassword, msVersion, msMaxReplyLen, msName, msDateOfBirth, msMale, msLocation, msCapabilities,
				msDistributionCode, msFeatures, msDialCode, msLocale);
		this.sequence = sequence;
		this.sessionId = sessionId;
	}

	/**
	 * A null array leaves any earlier value in place. An empty array gives an empty string, which
	 * still sends an empty rt record. For example, {"a","b"} becomes a, SOH, b.
	 */
	public void setRouterValues(String[] msRouterValues) {
		if (msRouterValues != null) {
			StringBuilder sb = new StringBuilder();
			for (String routerValue : msRouterValues) {
				if (sb.length() > 0) {
					sb.append(MXitProtocolConstants.FIELD_SEP);
				}
				sb.append(routerValue);
			}
			this.msRouterValues = sb.toString();
		}
	}

	/**
	 * A register request has no cr record, so nothing is added.
	 */
	@Override
	protected void getCr(StringBuilder cr) {
	}

	@Override
	protected void getMs(StringBuilder ms) {
		// Only the date of birth, location and capabilities turn from null into empty. The
		// password, version and name must be non-null, since StringBuilder writes a null as the
		// text null.
		ms.append("ms=").append(msPassword).append(FIELD_SEP).append(msVersion).append(FIELD_SEP).append(msMaxReplyLen)
				.append(FIELD_SEP).append(msName).append(FIELD_SEP).append(msDateOfBirth == null ? "" : msDateOfBirth)
				.append(FIELD_SEP).append(msMale ? 1 : 0).append(FIELD_SEP).append(msLocation == null ? "" : msLocation)
				.append(FIELD_SEP).append(msCapabilities == null ? "" : msCapabilities);
		// The blocks add up by version: eight fields always, four more at 50 and three more at 59,
		// so a version 59 packet carries fifteen ms fields.
		if (version >= 50) {
			ms.append(FIELD_SEP).append(msDistributionCode).append(FIELD_SEP).append(msFeatures).append(FIELD_SEP)
					.append(msDialCode).append(FIELD_SEP).append(msLocale);
		}
		if (version >= 59) {
			// Generate credentials goes out as 1 or 0, like the gender flag.
			ms.append(FIELD_SEP).append(msProtocolVer).append(FIELD_SEP).append(msLastRosterModified).append(FIELD_SEP)
					.append(msGenerateCredentials ? 1 : 0);
		}
	}

	@Override
	public ByteBuffer getSocketPacket(ByteBuffer buffer, boolean isUtf8Expected) {
		StringBuilder req = new StringBuilder();
		// The header records are ended with NUL, the same character as RECORD_SEP.
		req.append("id=").append(msisdn).append('\0');
		// The sequence record is written only from version 67 on and only for a positive sequence,
		// so at version 66, or with sequence 0, it is left out.
		if (version >= 67 && sequence > 0) {
			req.append("s=").append(sequence).append('\0');
		}
		req.append("cm=").append(cmd).append('\0');
		getMs(req);
		if (msRouterValues != null) {
			// The rt record follows ms as the last record of the packet.
			req.append('\0').append("rt=").append(msRouterValues);
		}
		getSocketBody(buffer, req, isUtf8Expected);
		return buffer;
	}

	@Override
	public void setSessionCharSet(IoSession session) {
		// Decides from the capabilities sent in this request whether the session treats its data
		// as UTF-8.
		MXitCharSet.setUtf8Expected(session, ClientCapability.getBool(msCapabilities, "utf8"));
	}

	@Override
	public String toString() {
		// The password is left out of this text.
		return "MXitRegisterRequest { " + super.toString() + " msVersion=[" + msVersion + "] msMaxReplyLen=[" + msMaxReplyLen
				+ "] msName=[" + msName + "] msDateOfBirth=[" + msDateOfBirth + "] msMale=[" + msMale + "] msLocation=[" + msLocation
				+ "] msCap=[" + msCapabilities + "] msDC=[" + msDistributionCode + "] msFeatures=[" + msFeatures + "] msDialCode=["
				+ msDialCode + "] msLocale=[" + msLocale + "] msProtocolVer=[" + msProtocolVer + "] msLastRosterModified=["
				+ msLastRosterModified + "] msGenerateCredentials=[" + msGenerateCredentials + "] msRouterValues=[" + msRouterValues
				+ "] }";
	}

	public String getMsPassword() {
		return msPassword;
	}

	public String getMsDistributionCode() {
		return msDistributionCode;
	}

	public String getMsName() {
		return msName;
	}

	public String getMsDateOfBirth() {
		return msDateOfBirth;
	}

	public boolean isMsMale() {
		return msMale;
	}

	public boolean isMsGenerateCredentials() {
		return msGenerateCredentials;
	}
}
