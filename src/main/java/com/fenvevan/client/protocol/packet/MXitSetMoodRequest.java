package com.fenvevan.client.protocol.packet;

/**
 *         <p>
 *         This class defines the packet for setting a contact's mood.
 *         <p>
 *         The mood parameter represents the icon that is displayed under the user nickname
 *         in the client.
 *         <p>
 *         For {@link MXitSetMoodRequest} PDU
 */
public class MXitSetMoodRequest
        extends MXitRequest {

    /**
     * Defaults to 0, but both constructors overwrite it with the caller's value.
     */
    private int mood = 0;

    /**
     * Construct a request to set the mood of the contact. The client will
     * generate the transaction id for the packet creation.
     *
     * @param packetVersion must be 51 or higher
     * @param phoneName
     * @param msMood
     */
    public MXitSetMoodRequest(int packetVersion,
                              String phoneName, int msMood) {
        super(packetVersion, 41, phoneName);
        // Versions below 51 are rejected. The check runs after the superclass constructor, so the
        // base request is built first and then discarded when the exception is thrown.
        if (packetVersion < 51) throw new IllegalArgumentException("Version not support for this packet");
        this.mood = msMood;

    }

    /**
     * Construct a request to set the mood of the contact.
     *
     * @param packetVersion must be 51 or higher
     * @param phoneName
     * @param transId
     * @param sessionId
     * @param msMood
     */
    public MXitSetMoodRequest(int packetVersion,
                              String phoneName, int transId, int sessionId, int msMood) {

        // The caller supplies the transaction and session ids here. The other constructor leaves
        // them to the client.
        super(packetVersion, sessionId, transId, 41, phoneName);
        if (packetVersion < 51) throw new IllegalArgumentException("Version not support for this packet");
        this.mood = msMood;
    }

    /**
     * This method does not append anything to the PDU. The content should be placed in
     * the ms parameter.
     * @param cr
     */
    @Override
    protected void getCr(StringBuilder cr) {
    }

    /**
     * This method appends the byte content used for building the packet.
     * 
     * @param ms The stringbuilder used to append the content to the packet
     */
    @Override
    protected void getMs(StringBuilder ms) {
        // The mood is written as a decimal number with no trailing separator, so a mood of 3 gives
        // "ms=3".
        ms.append("ms=").append(mood);
    }


    @Override
    public String toString() {
        return "MXitSetMoodRequest {" + super.toString() + "}";
    }


    /**
     * A constant representing the current mood.
     *
     * @return An integer representation of the current mood.
     */
    public int getMood() {
        return mood;
    }


    /**
     * A constant representing the mood to be set e.g. sleepy.
     *
     * @param aMood An integer representation of the mood.
     */
    public void setMood(int aMood) {
        mood = aMood;
    }
}
