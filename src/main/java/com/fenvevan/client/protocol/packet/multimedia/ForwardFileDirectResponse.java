/*
 * Encodes and decodes chunk type 11, a list of contacts that each carry a user id, an int status
 * and a status message. getChunkBytes writes the header through putHeader, then the contact list
 * only when mxitId is at least 62, then calls patchSize with the position putHeader returned.
 * setChunkBytes reads a type byte, an int size, a short count and that many entries. It adds them
 * to the same list that addContact fills and getContacts exposes, so decoding appends to any
 * contacts already present.
 */
package com.fenvevan.client.protocol.packet.multimedia;

import com.fenvevan.client.protocol.util.UTF8;

import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.List;

public class ForwardFileDirectResponse extends Chunk
{

    /**
     * Live list returned by getContacts, so changes made by callers through it are what the next
     * encode writes.
     */
    private final List<ContactItem> contacts;

    public ForwardFileDirectResponse()
    {
        this.contacts = new LinkedList();
    }

    public byte getChunkType()
    {
        return 11;
    }

    public ByteBuffer getChunkBytes(ByteBuffer buffer, boolean responseUtf8, int mxitId)
    {
        int position = putHeader(buffer);
        // For mxitId below 62 only the header is written. The count is sent as a short, so more
        // than 32767 contacts wrap when cast.
        if (mxitId >= 62) {
            buffer.putShort((short) this.contacts.size());
            for (ContactItem contact : contacts) {
                buffer.put(UTF8.getBytes(contact.userId));
                buffer.putInt(contact.status);
                buffer.put(UTF8.getBytes(contact.statusMessage));
            }
        }

        patchSize(buffer, position);

        return buffer;
    }

    protected boolean setChunkBytes(ByteBuffer buf, int mxitId)
    {
        byte type = buf.get();
        if (type != 11) {
            throw new RuntimeException("Not a CHUNK_TYPE_FORWARDFILEDIRECT: (" + type + ")");
        }
        try {
            int size = buf.getInt();
            // A zero or negative size means no body follows, and it is reported as success with
            // the list unchanged.
            if (size <= 0) {
                return true;
            }
        } catch (Exception e) {
            this.log.error(e, e);
            return false;
        }
        int contacts;
        try {
            // getShort is signed, so a count above 32767 arrives negative and the loop below adds
            // nothing.
            contacts = buf.getShort();
        } catch (Exception e) {
            // A missing contact count is not treated as a parse failure
            return true;
        }
        // A failure partway through leaves the entries read so far in the list and returns false
        // rather than throwing.
        try {
            for (int i = 0; i < contacts; i++) {
                String userId = UTF8.getString(buf);
                int status = buf.getInt();
                String statusMessage = UTF8.getString(buf);
                ContactItem contact = new ContactItem(userId, status, statusMessage);
                this.contacts.add(contact);
            }
        } catch (Exception e) {
            this.log.error(e, e);
            return false;
        }

        return true;
    }

    public final void addContact(String userId, int status, String statusMessage)
    {
        this.contacts.add(new ContactItem(userId, status, statusMessage));
    }

    public final List<ContactItem> getContacts()
    {
        return this.contacts;
    }

    public String toString()
    {
        StringBuilder sb = new StringBuilder("ForwardFileDirectResponse {" + super.toString() + " ");

        for (ContactItem contact : this.contacts) {
            sb.append(contact.toString() + " ");
        }
        sb.append("}");

        return sb.toString();
    }

    /**
     * Mutable holder for one added or decoded entry. It is a non-static inner class, so each
     * instance keeps a reference to its enclosing response.
     */
    public class ContactItem
    {
        private String userId;
        private int status;
        private String statusMessage;

        public ContactItem(String userId, int status, String statusMessage)
        {
            this.userId = userId;
            this.status = status;
            this.statusMessage = statusMessage;
        }

        public String toString()
        {
            return "userId=[" + this.userId + "] status=[" + this.status + "] statusMessage=[" + this.statusMessage + "]";
        }

        public String getUserId()
        {
            return this.userId;
        }

        public void setUserId(String userId)
        {
            this.userId = userId;
        }

        public final int getStatus()
        {
            return this.status;
        }

        public final void setStatus(int status)
        {
            this.status = status;
        }

        public String getStatusMessage()
        {
            return this.statusMessage;
        }

        public void setStatusMessage(String statusMessage)
        {
            this.statusMessage = statusMessage;
        }
    }
}
