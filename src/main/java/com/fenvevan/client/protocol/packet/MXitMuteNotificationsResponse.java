package com.fenvevan.client.protocol.packet;

import java.util.LinkedList;
import java.util.List;

/**
 * Mute Notifications Response
 * <p>Headers</p>
 * <ul>
 * <li>Command = 65</li>
 * </ul>
 * 
 * 
 */
public class MXitMuteNotificationsResponse extends MXitResponse {

	public static final int ATTR_START_IDX = 1;

	/** A representation for a single client in a multiple client notification status response */
	public class ContactItem {
		/** The number of fields in a contact record */
		public static final int NUM_FIELDS = 3;
		/** The user id or msisdn of the muted client */
		private String userId;
		/** Status of the contact */
		private int status;
		/** Status message of the contact */
		private String statusMessage;

		public ContactItem(String userId, int status, String statusMessage) {
			this.userId = userId;
			this.status = status;
			this.statusMessage = statusMessage;
		}

		public void getRecord(StringBuilder rec) {
			rec.append('\u0001').append(userId);
			rec.append('\u0001').append(status);
			rec.append('\u0001').append(statusMessage);
		}

		public final int getStatus() {
			return status;
		}

		public String getStatusMessage() {
			return statusMessage;
		}

		public String getUserId() {
			return userId;
		}

		@Override
		public String toString() {
			return "userId=[" + userId + "] " + "status=[" + status + "] " + "statusMessage=[" + statusMessage + "]";
		}
	}
	
	private final List<ContactItem> contactItems = new LinkedList<ContactItem>();

	public MXitMuteNotificationsResponse(int protocolVer, int seqNo) {
		super(protocolVer, seqNo, 65);
	}

	public MXitMuteNotificationsResponse(int seqNo, int error, String subError) {
		this(0, seqNo, error, subError);
	}
	
	public MXitMuteNotificationsResponse(int protocolVer, int seqNo, int error, String subError) {
		super(protocolVer, seqNo, 65, error, subError);
	}
	
	public final void addContact(String userId, int status, String statusMessage) {
		contactItems.add(new ContactItem(userId, status, statusMessage));
	}
	
	public final List<ContactItem> getContacts() {
		return contactItems;
	}
	
	public int getNumContacts() {
		return contactItems.size();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("MXitMuteNotificationsResponse {")
		.append(super.toString()
				        + " numContacts=[" + contactItems.size() + "] ");
		for (ContactItem item : contactItems) {
			sb.append(item).append(" ");
		}
		sb.append("}");
		return sb.toString();
	}

	@Override
	protected void getRecords(StringBuilder rec) {
		if (version >= 62) {
			rec.append(contactItems.size());
			for (ContactItem item : contactItems) {
				item.getRecord(rec);
			}
		}	
	}
}
