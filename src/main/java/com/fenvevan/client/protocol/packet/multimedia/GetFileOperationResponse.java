/*
 * Encodes and decodes a response chunk that lists contacts, each with an address, an integer
 * status and a status message, followed by a maximum file size, a cost and a balance.
 * getChunkBytes writes the contact count, the entries and then the three numbers between putHeader
 * and patchSize. setChunkBytes checks the type byte and reads the same fields back in the same
 * order. Decoded contacts go through addContactItem into the shared contactItems list, so the two
 * methods must keep their field order in step.
 */
package com.fenvevan.client.protocol.packet.multimedia;

import com.fenvevan.client.protocol.nio.exception.ProtocolDecoderException;
import com.fenvevan.client.protocol.util.UTF8;

import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.List;

/**
 * <p>
 * The <code>GetFileOperationResponse</code> chunk carries a list of contact items together with the maximum file
 * size, the cost and the moola balance.
 * </p>
 * 
 */
public class GetFileOperationResponse extends Chunk
{
    /**
     * getContactItems hands out this list itself, so contacts a caller adds or removes there are
     * what the next getChunkBytes writes.
     */
    private final List<ContactItem> contactItems;

    private int maxFileSize = 0;
    private int cost = 0;
    private long moolaBalance = 0;

    public GetFileOperationResponse()
    {
        contactItems = new LinkedList<ContactItem>();
    }

    public GetFileOperationResponse(int maxFileSize, int cost, long moolaBalance)
    {
        this();
        this.maxFileSize = maxFileSize;
        this.cost = cost;
        this.moolaBalance = moolaBalance;
    }

    public byte getChunkType()
    {
        return 4;
    }

    /**
     * {@inheritDoc}
     */
    public ByteBuffer getChunkBytes(ByteBuffer buffer, boolean isUtf8Expected, int version)
    {
        // The position returned here goes to patchSize only after every body field is written, so
        // patchSize has to stay the last write.
        int sizePos = putHeader(buffer);
        // The count is narrowed to a 16-bit signed value and read back with getShort, so up to
        // 32767 contacts round-trip; 40000 would be written as -25536, and the decoding loop would
        // then run zero times.
        buffer.putShort((short) contactItems.size());

        for (ContactItem item : contactItems)
        {
            buffer.put(UTF8.getBytes(item.getContactAddress()));
            buffer.putInt(item.getStatus());
            buffer.put(UTF8.getBytes(item.getStatusMsg()));
        }

        // The three numbers follow the contacts in the order setChunkBytes reads them: 4 bytes, 4
        // bytes, then 8 bytes.
        buffer.putInt(maxFileSize);
        buffer.putInt(cost);
        buffer.putLong(moolaBalance);
        patchSize(buffer, sizePos);

        return buffer;
    }

    protected boolean setChunkBytes(ByteBuffer buf, int version) throws ProtocolDecoderException
    {
        // A wrong type byte raises a plain RuntimeException outside the try block, so it is not
        // wrapped like the body errors below.
        byte chunkType = buf.get();
        if (chunkType != getChunkType())
        {
            throw new RuntimeException("Not a GetFileOperationResponse: (" + chunkType + ")");
        }

        int size;

        try
        {
            size = buf.getInt();

            // A non-positive size skips the body, leaving the list and the three numbers as they
            // were before the call.
            if (size > 0)
            {
                int numContactAddresses = buf.getShort();

                for (int j = 0; j < numContactAddresses; j++)
                {
                    String contactAddress = UTF8.getString(buf);
                    int status = buf.getInt();
                    String statusMsg = UTF8.getString(buf);

                    // Contacts are appended to whatever the list already holds, since it is not
                    // cleared first, and entries decoded before a failure stay in it.
                    addContactItem(contactAddress, status, statusMsg);
                }

                maxFileSize = buf.getInt();
                cost = buf.getInt();
                moolaBalance = buf.getLong();
            }
        }
        catch (Exception e)
        {
            // Any error while reading the body, such as running out of bytes, is reported as a
            // ProtocolDecoderException without the original cause.
            throw new ProtocolDecoderException("GetFileOperationResponse.setChunkBytes: cannot parse request");
        }

        if (log.isDebugEnabled())
        {
            log.debug("GetFileOperationResponse: size=" + size + ", remaining=" + buf.remaining());
        }

        return true;
    }

    public void addContactItem(String contactAddress, int status, String statusMsg)
    {
        contactItems.add(new ContactItem(contactAddress, status, statusMsg));
    }

    public List<ContactItem> getContactItems()
    {
        return contactItems;
    }

    public int getMaxFileSize()
    {
        return maxFileSize;
    }

    public int getCost()
    {
        return cost;
    }

    public long getMoolaBalance()
    {
        return moolaBalance;
    }

    public void setMoolaBalance(long moolaBalance)
    {
        this.moolaBalance = moolaBalance;
    }

    public String toString()
    {
        StringBuilder sb = new StringBuilder("GetFileOperationResponse {");
        sb.append(super.toString());
        sb.append("maxFileSize=[" + maxFileSize + "] ");
        sb.append("cost=[" + cost + "] ");
        sb.append("moolaBalance=[" + moolaBalance + "] ");
        for (ContactItem item : contactItems)
        {
            sb.append(item.toString());
            sb.append(" ");
        }
        sb.append("}");
        return sb.toString();
    }

    /**
     * Inner, non-static class, so each item belongs to an enclosing response, and addContactItem
     * is how the decoder creates one.
     */
    public class ContactItem
    {
        private int status = 0;
        private String statusMsg = "";

        private String contactAddress;

        public ContactItem(String contactAddress, int status, String statusMsg)
        {
            this.contactAddress = contactAddress;
            this.status = status;
            this.statusMsg = statusMsg;
        }

        public String getContactAddress()
        {
            return contactAddress;
        }

        public int getStatus()
        {
            return status;
        }

        public void setStatus(int status)
        {
            this.status = status;
        }

        public void setStatusMsg(String statusMsg)
        {
            this.statusMsg = statusMsg;
        }

        public String getStatusMsg()
        {
            return statusMsg;
        }

        public String toString()
        {
            StringBuilder sb = new StringBuilder("ContactItem {");
            sb.append("contactAddress=[" + contactAddress + "] ");
            sb.append("status=[" + status + "] ");
            sb.append("statusMsg=[" + statusMsg + "]");
            sb.append("}");
            return sb.toString();
        }
    }
}
