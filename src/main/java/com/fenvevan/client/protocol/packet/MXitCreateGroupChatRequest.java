package com.fenvevan.client.protocol.packet;

import java.util.HashSet;
import java.util.Set;

/**
 * The Class MXitCreateGroupChatRequest.
 */
public class MXitCreateGroupChatRequest extends MXitRequest {

    private String msRoomName = null;
    private Set<String> msJids = new HashSet<String>();
    private String msGroupName = null;

    /**
     * Instantiates a new mxit create group chat request.
     *
     * @param interVersion
     *            the inter version
     * @param msisdn
     *            the msisdn
     * @param sequenceNum
     *            the sequence num
     * @param statusFlags
     *            the status flags
     * @param msRoomName
     *            the ms room name
     */
    public MXitCreateGroupChatRequest(int interVersion, String msisdn, int sequenceNum, int statusFlags,
            String msRoomName) {
        super(interVersion, statusFlags, sequenceNum, 44, msisdn);
        if (interVersion < 53) {
            throw new IllegalArgumentException("Version not support for this packet");
        }
        this.msRoomName = msRoomName;
    }

    /**
     * Instantiates a new mxit create group chat request.
     *
     * @param interVersion
     *            the inter version
     * @param msisdn
     *            the msisdn
     * @param sequenceNum
     *            the sequence num
     * @param statusFlags
     *            the status flags
     * @param msRoomName
     *            the ms room name
     * @param msJids
     *            the ms jids
     */
    public MXitCreateGroupChatRequest(int interVersion, String msisdn, int sequenceNum, int statusFlags,
            String msRoomName, Set<String> msJids) {
        super(interVersion, statusFlags, sequenceNum, 44, msisdn);
        if (interVersion < 53) {
            throw new IllegalArgumentException("Version not support for this packet");
        }
        this.msRoomName = msRoomName;
        setMsJids(msJids);
    }

    /**
     * Instantiates a new mxit create group chat request.
     *
     * @param interVersion
     *            the inter version
     * @param msisdn
     *            the msisdn
     * @param sequenceNum
     *            the sequence num
     * @param statusFlags
     *            the status flags
     * @param msRoomName
     *            the ms room name
     * @param msJids
     *            the ms jids
     * @param msGroupName
     *            the ms group name
     */
    public MXitCreateGroupChatRequest(int interVersion, String msisdn, int sequenceNum, int statusFlags,
            String msRoomName, Set<String> msJids, String msGroupName) {
        super(interVersion, statusFlags, sequenceNum, 44, msisdn);
        if (interVersion < 53) {
            throw new IllegalArgumentException("Version not support for this packet");
        }
        this.msRoomName = msRoomName;
        setMsJids(msJids);
        this.msGroupName = msGroupName;
    }

    /**
     * Instantiates a new mxit create group chat request.
     *
     * @param interVersion
     *            the inter version
     * @param msisdn
     *            the msisdn
     * @param msRoomName
     *            the ms room name
     */
    public MXitCreateGroupChatRequest(int interVersion, String msisdn, String msRoomName) {
        super(interVersion, 44, msisdn);
        if (interVersion < 53) {
            throw new IllegalArgumentException("Version not support for this packet");
        }
        this.msRoomName = msRoomName;
    }

    /**
     * Instantiates a new mxit create group chat request.
     *
     * @param interVersion
     *            the inter version
     * @param msisdn
     *            the msisdn
     * @param msRoomName
     *            the ms room name
     * @param msJids
     *            the ms jids
     */
    public MXitCreateGroupChatRequest(int interVersion, String msisdn, String msRoomName, Set<String> msJids) {
        super(interVersion, 44, msisdn);
        if (interVersion < 53) {
            throw new IllegalArgumentException("Version not support for this packet");
        }
        this.msRoomName = msRoomName;
        setMsJids(msJids);
    }

    /* (non-Javadoc)
     * @see com.fenvevan.client.protocol.packet.MXitRequest#getCr(java.lang.StringBuilder)
     */
    protected void getCr(StringBuilder builder) {

    }

    /* (non-Javadoc)
     * @see com.fenvevan.client.protocol.packet.MXitRequest#getMs(java.lang.StringBuilder)
     */
    protected void getMs(StringBuilder builder) {
        builder.append("ms=");
        builder.append(this.msRoomName);
        int numJids = 0;
        for (String jid : msJids) {
            if (jid != null) {
                numJids++;
            }
        }
        builder.append('\u0001').append(numJids);
        for (String jid : msJids) {
            if (jid != null) {
                builder.append('\u0001').append(jid);
            }
        }
        builder.append('\u0001').append(msGroupName == null ? "" : msGroupName);
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        StringBuilder buffer = new StringBuilder();
        buffer.append("MXitCreateGroupChatRequest {");
        buffer.append(super.toString());
        buffer.append(" msNumJids=[").append(this.msJids.size()).append("]");
        buffer.append(" Jids=[");
        for (String jid : msJids) {
            buffer.append(" ").append(jid);
        }
        buffer.append("]");
        buffer.append(" msGroupName=[").append(this.msGroupName).append("}");
        return buffer.toString();
    }

    /**
     * Gets the ms room name.
     * 
     * @return the ms room name
     */
    public String getMsRoomName() {
        return this.msRoomName;
    }

    /**
     * Sets the ms room name.
     * 
     * @param msRoomName
     *            the new ms room name
     */
    public void setMsRoomName(String msRoomName) {
        this.msRoomName = msRoomName;
    }

    /**
     * Adds the ms jid.
     *
     * @param jid
     *            the jid
     * @return true, if successful
     */
    public boolean addMsJid(String jid) {
        return this.msJids.add(jid);
    }

    /**
     * Removes the ms jid.
     * 
     * @param jid
     *            the jid
     */
    public void removeMsJid(String jid) {
        this.msJids.remove(jid);
    }

    /**
     * Gets the ms jids.
     * 
     * @return the ms jids
     */
    public Set<String> getMsJids() {
        return this.msJids;
    }

    /**
     * Sets the ms jids.
     * 
     * @param msJids
     *            the new ms jids
     */
    public void setMsJids(Set<String> msJids) {
        this.msJids.clear();
        this.msJids.addAll(msJids);
    }

    /**
     * Gets the ms group name.
     * 
     * @return the ms group name
     */
    public String getMsGroupName() {
        return msGroupName;
    }

    /**
     * Sets the ms group name.
     * 
     * @param msGroupName
     *            the new ms group name
     */
    public void setMsGroupName(String msGroupName) {
        this.msGroupName = msGroupName;
    }
}
