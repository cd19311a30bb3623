package com.fenvevan.client.protocol.packet;

import java.util.LinkedList;
import java.util.List;

public class MxitSendMsgGroupResponse extends MXitResponse
{
	public static final int ATTR_START_IDX = 1;

	/**
	 * Container for details of a contact item: user id, status and status
	 * message.
	 */
	public class ContactItem
	{
		/** Number of fields required in the Record */
		public static final int NUM_FIELDS = 3;

		/** Username/contact address */
		private String userId;
		/** Status of contact item */
		private int status;
		/** Status message for contact item */
		private String statusMessage;
		

		/**
		 * ContactItem is an inner class, so each instance is bound to an enclosing
		 * MxitSendMsgGroupResponse.
		 */
		public ContactItem(String aUserId, int aStatus, String aStatusMessage)
		{
			userId = aUserId;
			status = aStatus;
			statusMessage = aStatusMessage;
		}

		/**
		 * Appends the record of this contact item, each field preceded by
		 * the separator: |user_name(String)|status(int)|status_message(String)
		 * 
		 * @param rec
		 *            the record string to append to
		 */
		public void getRecord(StringBuilder rec)
		{
			// Every field, including the first, is preceded by the \1 separator, so the records
			// can follow the count with nothing between them.
			rec.append((char) 1).append(userId);
			rec.append((char) 1).append(status);
			rec.append((char) 1).append(statusMessage);		
		}

		
		@Override
		public String toString()
		{
			return "userId=[" + userId + "] status=[" + status
					+ "] statusMessage=[" + statusMessage + "]";
		}

		public String getUserId()
		{
			return userId;
		}

		public void setUserId(String aUserId)
		{
			userId = aUserId;
		}

		public final int getStatus()
		{
			return status;
		}

		public final void setStatus(int aStatus)
		{
			status = aStatus;
		}

		public String getStatusMessage()
		{
			return statusMessage;
		}

		public void setStatusMessage(String aStatusMessage)
		{
			statusMessage = aStatusMessage;
		}
	}

	/** Contact items in response */
	private List<ContactItem> contactItems = new LinkedList<ContactItem>();

	/**
	 * <p>
	 * Create a MxitSendMsgGroupResponse using the version and sequence
	 * </p>
	 * 
	 * @param aVersion
	 *            int version of packet
	 * @param aSeqNo
	 *            int sequence number of packet
	 */
	public MxitSendMsgGroupResponse(int aVersion, int aSeqNo)
	{
		// Call Parent Constructor (packet command 34)
		super(aVersion, aSeqNo, 34);
	}

	/**
	 * <p>
	 * Create a MxitSendMsgGroupResponse using a sequence number, error code and
	 * description
	 * </p>
	 * 
	 * @param aSeqNo
	 *            int sequence number of packet
	 * @param aResultCode
	 *            int error code of packet
	 * @param aDesc
	 *            string description of packet
	 */
	public MxitSendMsgGroupResponse(int aSeqNo, int aResultCode, String aDesc)
	{
		// Call Parent Constructor (packet command 34)
		super(0, aSeqNo, 34, aResultCode, aDesc);
	}
	

	/**
	 * Gets the records - populates the MS field of the record <br>
	 * The format of the packet that is sent <br>
	 * numContacts(int)|user_name(String)|status(int)|status_message(String)|user_name2(String)|
	 * status2(int)|status_message2(String) ... etc.
	 * 
	 * @see MXitResponse#getRecords()
	 */
	@Override
	protected void getRecords(StringBuilder rec)
	{
		// Contacts are written only from version 62. Below that the MS stays empty even when
		// contacts were added.
		if(version >= 62)
		{

			// MS is composed of the list of ContactItem records
			rec.append(contactItems.size());
			// The count is written first with no separator, then each contact's records in list
			// order. For example, ("bob", 1, "hi") and ("amy", 0, "") give
			// "2\1bob\11\1hi\1amy\10\1".
			for (ContactItem ci : contactItems)
			{
				// Get the ContactItem record itself
				ci.getRecord(rec);
			}

		}
		
	}

	/**
	 * Gets number of contacts in the packet.
	 * 
	 * @return Returns the number of contacts.
	 */
	public int getNumContacts()
	{
		return contactItems.size();
	}

	/**
	 * Adds a ContactItem to the packet.
	 * 
	 * @param aUserId
	 *            Contact address to add
	 * @param aStatus
	 *            Status of contact
	 * @param aStatusMessage
	 *            Status message of contact
	 */
	public final void addContact(String aUserId, int aStatus, String aStatusMessage)
	{
		// Duplicates are not checked. Each call adds one more item to the count and the records.
		contactItems.add(new ContactItem(aUserId, aStatus, aStatusMessage));
	}

	/**
	 * Gets the whole list of contacts from the packet.
	 * 
	 * @return Returns the list of ContactItem objects
	 */
	public final List<ContactItem> getContacts()
	{
		// This is the field itself, so changes the caller makes to it alter what getRecords
		// writes.
		return contactItems;
	}

	@Override
    public String toString() {
        StringBuilder contactInfo = new StringBuilder();
        // The super text and the count are concatenated before appending; each contact follows
        // with a trailing space.
        contactInfo.append("MxitSendMsgGroupResponse {").append(super.toString()
                + " numContacts=[" + contactItems.size() + "] ");
        for (ContactItem contact : contactItems) {
            contactInfo.append(contact).append(" ");
        }
        contactInfo.append("}");
        return contactInfo.toString();
	}

}
