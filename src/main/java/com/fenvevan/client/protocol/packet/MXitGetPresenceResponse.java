package com.fenvevan.client.protocol.packet;

import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.List;

/**
 * Get Presence Response
 */
public class MXitGetPresenceResponse extends MXitResponse
{
    /**
     * Held in a plain LinkedList with no locking. getPresenceItems returns this same list.
     */
    private List<PresenceItem> presenceItems = new LinkedList<PresenceItem>();

    /**
     * Constructor
     *
     * @param packetVersion Packet version
     * @param sequence      Packet sequence number
     */
    public MXitGetPresenceResponse(int packetVersion, int sequence)
    {
        super(packetVersion, sequence, 7);
    }

    /**
     * Add a new presence item
     *
     * @param contactAddress
     * @param presence
     * @param mood
     * @param customMood
     * @param statusMsg
     * @param avatarId
     *
     * @return The new PresenceItem that was added
     */
    public PresenceItem addItem(String contactAddress,
                                int presence,
                                int mood,
                                String customMood,
                                String statusMsg,
                                String avatarId)
    {
        PresenceItem item = new PresenceItem(contactAddress,
                                             presence,
                                             mood,
                                             customMood,
                                             statusMsg,
                                             avatarId);
        presenceItems.add(item);
        return item;
    }

    /**
     * Add a new presence item
     *
     * @param contactAddress
     * @param presence
     * @param mood
     * @param customMood
     * @param statusMsg
     * @param avatarId
     * @param flags
     *
     * @return The new PresenceItem that was added
     */
    public PresenceItem addItem(String contactAddress,
                                int presence,
                                int mood,
                                String customMood,
                                String statusMsg,
                                String avatarId,
                                long flags)
    {
        PresenceItem item = new PresenceItem(contactAddress,
                                             presence,
                                             mood,
                                             customMood,
                                             statusMsg,
                                             avatarId,
                                             flags);
        presenceItems.add(item);
        return item;
    }

    /**
     * Add a presence item
     *
     * @param item
     */
    public void addItem(PresenceItem item)
    {
        presenceItems.add(item);
    }

    /**
     * Get the list of presence items added to this message
     *
     * @return List of PresenceItem
     */
    public List<PresenceItem> getPresenceItems()
    {
        return presenceItems;
    }

    /**
     * @see com.fenvevan.client.protocol.packet.MXitResponse#getSocketPacket(java.nio.ByteBuffer, boolean)
     * 
     *      Override to downgrade if necessary
     */
    @Override
    public ByteBuffer getSocketPacket(ByteBuffer msBuf, boolean isUtf8)
    {
        // Below version 59 the packet goes out under command 3. The change to cmd stays on this
        // object.
        if (version < 59)
        {
            // Client does not support cmd GetPresence, backwards compatibility will call GetRoster
            cmd = 3;
        }
        return super.getSocketPacket(msBuf, isUtf8);
    }

    /**
     * Get Records. Used for backwards compatibility.
     */
    @Override
    protected void getRecords(StringBuilder msBuf)
    {
        // Iterate the given list of records
        for (PresenceItem item : presenceItems)
        {
            // Null entries are skipped, whichever version is sent.
            if (item != null)
            {
                // do down backwards compatibility if needed
                if (version < 59)
                {
                    // Only group, address, nickname, presence, type and mood carry over. Custom
                    // mood, status message, avatar and flags are dropped.
                    new RosterItem(item.getRGroup(), item.getRContactAddress(), item.getRNickname(),
                            item.getRPresence(), item.getRType(), item.getRMood(), version)
                                    .getRecord(msBuf);
                }
                else
                {
                    // This loop writes no separator between items.
                    item.getRecord(msBuf);
                }
            }
        }
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("MXitGetPresenceResponse {" + super.toString() + " ");
        for (PresenceItem item : presenceItems)
        {
            sb.append(item).append(" ");
        }
        return sb.append("}").toString();
    }
}
