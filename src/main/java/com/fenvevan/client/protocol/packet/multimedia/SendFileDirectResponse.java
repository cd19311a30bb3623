/*
 * Encodes and decodes the type 10 response, which holds a list of contact items (user id, int
 * status, status message) and a long store id. What getChunkBytes writes depends on version: the
 * contacts from version 62 and the store id from version 66. setChunkBytes reads the contacts and
 * then the store id whenever the size is positive. It treats a missing count or a missing store id
 * as a complete chunk.
 */
package com.fenvevan.client.protocol.packet.multimedia;

import com.fenvevan.client.protocol.util.UTF8;

import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.List;

/**
 * SendFileDirect chunk response.
 */
public class SendFileDirectResponse extends Chunk {
	// Additional data
	private final List<ContactItem> contacts = new LinkedList<ContactItem>();
	private long storeId = 0;
	
	/**
	 * Constructor
	 */
	public SendFileDirectResponse() {

	}

	@Override
	public byte getChunkType() {
		return 10;
	}

	@Override
	public ByteBuffer getChunkBytes (ByteBuffer buffer, boolean isUtf8Expected, int version) {
		int sizePos = putHeader(buffer);
		// For version 64 the body is a short count and each contact's three fields, with no store
		// id. Below 62 only the header is written.
		if (version >= 62) {
			buffer.putShort((short) contacts.size());

			for (ContactItem contactItem : contacts) {
				buffer.put(UTF8.getBytes(contactItem.userId))
					.putInt(contactItem.status)
					.put(UTF8.getBytes(contactItem.statusMessage));
			}
		}
		if (version >= 66) {
			buffer.putLong(this.storeId);
		}
		
		patchSize(buffer, sizePos);
		return buffer;
	}

	/** Set the chunk byte array.
   * 
   * @param buf ByteBuffer
   * @param version int
   * @return <code>true</code> if successful
   */
	@Override
  protected boolean setChunkBytes(ByteBuffer buf, int version) {
		final byte bType = buf.get();
		if( bType != 10 ) {
			throw new RuntimeException("Not a CHUNK_TYPE_SENDFILEDIRECT: ("+bType+")");
		}

		int sz = 0;
		try {
			sz = buf.getInt();
		} catch (Exception e) {
			log.error(e, e);
			return false;
		}

		// A size of zero or less means an empty body, so the contact list and storeId stay as they
		// were.
		if( sz > 0 ) {
			int numContacts;
			try {
				numContacts = buf.getShort();
			} catch (Exception e) {
				// A body too short to hold the count is accepted as success, with no contacts
				// read.
				return true;
			}

			// Each decoded contact is appended to the existing list, which is not cleared first. A
			// failure partway through returns false and keeps the contacts read so far.
			for (int j = 0; j < numContacts; j++) {
				try {
					final String userId = UTF8.getString(buf);
					final int status = buf.getInt();
					final String StatusMessage = UTF8.getString(buf);
					final ContactItem contactItem = new ContactItem(userId, status, StatusMessage);
					contacts.add(contactItem);
				} catch (Exception e) {
					log.error(e, e);
					return false;
				}
			}
			try {
				storeId = buf.getLong();
			} catch (Exception e) {
				// A body that ends right after the contacts still counts as success, and storeId
				// keeps its previous value.
				return true;
			}
		}

		return true;
	}

	public final void addContact(String userId, int status, String statusMessage) {
		contacts.add(new ContactItem(userId, status, statusMessage));
	}

	public final List<ContactItem> getContacts( ) {
		return contacts;
	}

	public long getStoreId() {
		return storeId;
	}

	public void setStoreId(long storeId) {
		this.storeId = storeId;
	}
	
	/**
	 * Formatted dump of SendFileDirectResponse
	 */
	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder("SendFileDirectResponse {" + super.toString() + "] storeId=[" + this.storeId + "] ");
		
		for (ContactItem contactItem : contacts) {
			sb.append(contactItem.toString() + " ");
		}
		
		sb.append("}");
		
		return sb.toString();
	}
	
	/**
	 * Non-static inner class, so each instance belongs to a response object; the outer class reads
	 * its private fields directly when encoding.
	 */
	public class ContactItem {
		private String userId;
		private int status;
		private String statusMessage;
		
		public ContactItem(String userId, int status, String statusMessage) {
			this.userId = userId;
			this.status = status;
			this.statusMessage = statusMessage;
		}
		
		@Override
    public String toString() {
	    return "userId=[" + userId + "] status=[" + status + "] statusMessage=[" + statusMessage + "]";
    }

		public String getUserId() {
			return userId;
		}
		public void setUserId(String userId) {
			this.userId = userId;
		}
		public final int getStatus() {
			return status;
		}
		public final void setStatus(int status) {
			this.status = status;
		}
		public String getStatusMessage() {
			return statusMessage;
		}
		public void setStatusMessage(String statusMessage) {
			this.statusMessage = statusMessage;
		}
	}
}
