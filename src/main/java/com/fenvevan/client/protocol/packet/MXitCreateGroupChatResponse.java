package com.fenvevan.client.protocol.packet;

/**
 * The Class MXitCreateGroupChatResponse.
 */
public class MXitCreateGroupChatResponse extends MXitResponse {

    private String rRoomId = null;

    /**
     * Instantiates a new mxit create group chat response.
     * 
     * @param version
     *            the version (not used, the response is built with version 0)
     * @param seqNumber
     *            the seq number
     * @param error
     *            the error code
     */
    public MXitCreateGroupChatResponse(int version, int seqNumber, int error) {
        // The version argument is ignored. Error responses are always built with version 0,
        // command 44 and no error description.
        super(0, seqNumber, 44, error, null);
    }

    /**
     * Instantiates a new mxit creat group chat response.
     * 
     * @param interVersion
     *            the inter version
     * @param seqNumber
     *            the seq number
     * @param roomId
     *            the room id
     */
    public MXitCreateGroupChatResponse(int interVersion, int seqNumber, String roomId) {
        super(interVersion, seqNumber, 44);
        // Only this success constructor rejects versions below 53. The error constructors pass
        // version 0 and so skip the check.
        if (interVersion < 53) {
            throw new IllegalArgumentException("Version not support for this packet");
        }
        this.rRoomId = roomId;
    }

    /**
     * Instantiates a new mxit create group chat response.
     * 
     * @param seqNumber
     *            the seq number
     * @param error
     *            the error
     */
    public MXitCreateGroupChatResponse(int seqNumber, int error) {
        // Delegates to the three-argument constructor, so this error response also gets version 0.
        this(0, seqNumber, error);
    }

    /* (non-Javadoc)
     * @see com.fenvevan.client.protocol.packet.MXitResponse#getRecords(java.lang.StringBuilder)
     */
    @Override
    protected void getRecords(StringBuilder builder) {
        // The room id is the only record, written with no separator before or after it.
        builder.append(this.rRoomId);
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return "MXitCreateGroupChatResponse {" + super.toString() + " rRoomId=[" + this.rRoomId + "]}";
    }

    /**
     * Gets the room id.
     * 
     * @return the room id
     */
    public String getRRoomId() {
        return this.rRoomId;
    }

    /**
     * Sets the room id.
     * 
     * @param roomId
     *            the new room id
     */
    public void setRRoomId(String roomId) {
        this.rRoomId = roomId;
    }
}
