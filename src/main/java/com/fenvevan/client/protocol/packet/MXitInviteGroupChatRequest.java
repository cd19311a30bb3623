package com.fenvevan.client.protocol.packet;

import java.util.HashSet;
import java.util.Set;

public class MXitInviteGroupChatRequest extends MXitRequest {
	// *********************************************************************************************
	// members
	// *********************************************************************************************
	// Request
	private String msRoomId = null;
	private Set<String> msJids = new HashSet<String>();


	public MXitInviteGroupChatRequest(int version, String msisdn, int sequence, int sessionId, String msRoomId) {
		super(version, sessionId, sequence, 45, msisdn);
		this.msRoomId = msRoomId;
	}

	public MXitInviteGroupChatRequest(int version, String msisdn, int sequence, int sessionId, String msRoomId, Set<String> msJids) {
		super(version, sessionId, sequence, 45, msisdn);
		this.msRoomId = msRoomId;
		setMsJids(msJids);
	}

	public MXitInviteGroupChatRequest(int version, String msisdn, String msRoomId) {
		super(version, 45, msisdn);
		this.msRoomId = msRoomId;
	}

	public MXitInviteGroupChatRequest(int version, String msisdn, String msRoomId, Set<String> msJids) {
		super(version, 45, msisdn);
		this.msRoomId = msRoomId;
		setMsJids(msJids);
	}

	@Override
	protected void getCr(StringBuilder ms) {
		// This field is empty
	}

	@Override
	protected void getMs(StringBuilder ms) {
		ms.append("ms=").append(msRoomId)
				.append('\u0001').append(msJids.size());

		for (String jid : msJids) {
			if (jid != null) {
				ms.append('\u0001').append(jid);
			}
		}
	}
	
	public String getMsRoomId() {
		return msRoomId;
	}

	public void setMsRoomId(String msRoomId) {
		this.msRoomId = msRoomId;
	}

	public Set<String> getMsJids() {
		return msJids;
	}

	public void setMsJids(Set<String> msJids) {
		this.msJids.clear();
		this.msJids.addAll(msJids);
	}

	public boolean addMsJid(String jid) {
		return msJids.add(jid);
	}
	
	public void removeMsJid(String jid) {
		msJids.remove(jid);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder().append("MXitInviteGroupChatRequest {").append(super.toString()).append(" msRoomId=[").append(msRoomId).append("] msNumJids=[")
				.append(msJids.size()).append("] Jids=[");

		for (String jid : msJids) {
			sb.append(" ").append(jid);
		}

		return sb.append("]}").toString();
	}

}
