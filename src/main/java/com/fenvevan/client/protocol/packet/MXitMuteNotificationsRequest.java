package com.fenvevan.client.protocol.packet;

import java.util.ArrayList;
import java.util.List;

/**
 * Mute Notifications Request
 * <p>Headers</p>
 * <ul>
 * <li>Command = 65</li>
 * </ul>
 *
 */
public class MXitMuteNotificationsRequest extends MXitRequest {

	/** Mute lifetime, sent as 0 when not positive. */
	private int lifetime = 0;

	/**
	 * getUserIds hands out this list itself, so changes made through it are sent by the next
	 * getMs.
	 */
	private final List<String> mUserIds = new ArrayList<String>();

	/** Whether the listed user ids are muted; sent as 1 or 0. */
	private boolean mute = false;
	
	/** 
	 * Creates a mute or unmute notifications request for a single user id or msisdn.
	 * @param protocolVer
	 * @param msisdn
	 * @param mute Whether to mute the specified user id or msisdn
	 * @param lifetime The mute lifetime
	 * @param userIdToMute The user id or msisdn to mute or unmute (single user)
	 */
	public MXitMuteNotificationsRequest(int protocolVer, String msisdn, boolean mute, int lifetime, String userIdToMute) {
		// The target constructor takes the session id before the sequence number, so this gives
		// session -1 and sequence 0.
		this(protocolVer, -1, 0, msisdn, mute, lifetime, new ArrayList<String>(1));
		addMsJid(userIdToMute);
	}
	
	/** 
	 * Creates a mute or unmute notifications request for a single user id or msisdn, with a lifetime of 0.
	 * @param protocolVer
	 * @param msisdn
	 * @param mute Whether to mute the specified user id or msisdn
	 * @param userIdToMute The user id or msisdn to mute or unmute (single user)
	 */
	public MXitMuteNotificationsRequest(int protocolVer, String msisdn, boolean mute, String userIdToMute) {
		this(protocolVer, msisdn, mute, 0, userIdToMute);
	}
	
	/** 
	 * Creates a mute or unmute notifications request for the specified user id's or msisdn's
	 * @param protocolVer
	 * @param msisdn
	 * @param mute Whether to mute the specified user id or msisdn
	 * @param lifetime The mute lifetime
	 * @param userIdsToMute The user id or msisdn to mute or unmute (multiple user's)
	 */
	public MXitMuteNotificationsRequest(int protocolVer, String msisdn, boolean mute, int lifetime, List<String> userIdsToMute) {
		this(protocolVer, -1, 0, msisdn, mute, lifetime, userIdsToMute);
	}
	
	/** 
	 * Creates a mute or unmute notifications request for no user ids or msisdns, with a lifetime of 0.
	 * @param protocolVer
	 * @param msisdn
	 * @param mute Whether to mute
	 */
	public MXitMuteNotificationsRequest(int protocolVer, String msisdn, boolean mute) {
		this(protocolVer, -1, 0, msisdn, mute, 0, new ArrayList<String>());
	}
	
	/** 
	 * Creates a mute or unmute notifications request for no user ids or msisdns
	 * @param protocolVer
	 * @param msisdn
	 * @param mute Whether to mute
	 * @param lifetime The mute lifetime
	 */
	public MXitMuteNotificationsRequest(int protocolVer, String msisdn, boolean mute, int lifetime) {
		this(protocolVer, -1, 0, msisdn, mute, lifetime, new ArrayList<String>());	
	}
	
	/** 
	 * Creates a mute or unmute notifications request for no user ids or msisdns
	 * @param protocolVer
	 * @param sequenceNumber
	 * @param sessionId
	 * @param msisdn
	 * @param mute Whether to mute
	 * @param lifetime The mute lifetime
	 */
	public MXitMuteNotificationsRequest(int protocolVer, int sequenceNumber, int sessionId, String msisdn, boolean mute, int lifetime) {
		// Arguments are swapped here because the target takes the session id before the sequence
		// number.
		this(protocolVer, sessionId, sequenceNumber, msisdn, mute, lifetime, new ArrayList<String>());
	}
	
	/** 
	 * Creates a mute or unmute notifications request for the specified user id's or msisdn's
	 * @param protocolVer
	 * @param sessionId
	 * @param sequenceNumber
	 * @param msisdn
	 * @param mute Whether to mute the specified user id or msisdn
	 * @param lifetime The mute lifetime
	 * @param userIdsToMute The user id or msisdn to mute or unmute (multiple user's)
	 */
	public MXitMuteNotificationsRequest(int protocolVer, int sessionId, int sequenceNumber, String msisdn, boolean mute, int lifetime, List<String> userIdsToMute) {
		super(protocolVer, sessionId, sequenceNumber, 65, msisdn);
		this.mute = mute;
		this.lifetime = lifetime;
		// Entries are copied in, so later changes to userIdsToMute are not seen; the list itself
		// must not be null.
		setMsJids(userIdsToMute);
	}
	
	/**
	 * Null is accepted here, but getMs leaves null entries out of the body.
	 */
	public boolean addMsJid(String mUsedId) {
		return mUserIds.add(mUsedId);
	}
	
	public int getLifetime() {
		return lifetime;
	}
	
	public List<String> getUserIds() {
		return mUserIds;
	}
	
	public boolean isMute() {
		return mute;
	}

	public void removeMsJid(String mUsedId) {
		this.mUserIds.remove(mUsedId);
	}

	public void setLifetime(int lifetime) {
		this.lifetime = lifetime;
	}

	/**
	 * Replaces every current id with this single one.
	 */
	public void setmUserIds(final String msJid) {
		setMsJids(new ArrayList<String>() {{add(msJid);}});
	}
	
	public void setMsJids(List<String> userIds) {
		// Cleared first so the call replaces the ids rather than appending to them.
		this.mUserIds.clear();
		for (String jid : userIds) {
			addMsJid(jid);
		}
	}

	public void setMute(boolean mute) {
		this.mute = mute;
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("MXitMuteNotificationsRequest {").append(super.toString());
		sb.append(" mute=[").append(mute).append("] ");
		// Lifetime is shown only when positive, since getMs sends 0 otherwise.
		if (lifetime > 0) {
			sb.append("lifetime=[").append(lifetime).append("] ");
		}
		
		sb.append("msNumJids=[").append(mUserIds.size()).append("] Jids=[");
		for (String jid : mUserIds){
	      sb.append(" ").append(jid);
		}
		sb.append("]}");
		return sb.toString();
		
	}

	@Override
	protected void getCr(StringBuilder cr) { 	}

	@Override
	protected void getMs(StringBuilder ms) {
		// The body is mute flag, lifetime, id count, then each id, all separated by FIELD_SEP. For
		// example, mute true, lifetime -5 and ids a and b give "ms=1", "0", "2", "a", "b".
		ms.append(MSG_TOKEN).append(mute?"1":"0").append(FIELD_SEP);
		// A zero or negative lifetime is sent as 0.
		if (lifetime > 0) {
			ms.append(lifetime);
		} else {
			ms.append("0");
		}
		ms.append(FIELD_SEP);
		ms.append(mUserIds.size());
		
		for (String jid : mUserIds){
			if (jid != null) {
			    ms.append(FIELD_SEP).append(jid);
			}
		}	
	}	
}
