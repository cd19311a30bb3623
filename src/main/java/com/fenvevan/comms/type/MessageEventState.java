package com.fenvevan.comms.type;

public enum MessageEventState
{

    /** unsent - message has not been acked nor read. */
    UNSENT,

    /** delivery sending. */
    DELIVERY_SENDING,

    /** delivery sent. */
    DELIVERY_SENT,

    /** read sending. */
    READ_SENDING,

    /** read sent. */
    READ_SENT;

    /**
     * Maps an ordinal value to its state.
     *
     * @param x the ordinal value
     * @return the message event state, or null if the value is out of range
     */
    public static MessageEventState fromInteger(int x)
    {
        MessageEventState state;
        // The cases follow declaration order because toString writes the ordinal and this reads it
        // back. For example, READ_SENDING becomes "3" and 3 maps back to READ_SENDING. Reordering
        // the constants changes both sides.
        switch (x)
        {
            case 0:
                state = UNSENT;
                break;
            case 1:
                state = DELIVERY_SENDING;
                break;
            case 2:
                state = DELIVERY_SENT;
                break;
            case 3:
                state = READ_SENDING;
                break;
            case 4:
                state = READ_SENT;
                break;
            default:
                state = null;
                break;
        }
        return state;
    }

    /**
     * Returns the ordinal rather than the name, so valueOf(toString()) throws
     * IllegalArgumentException.
     */
    @Override
    public String toString()
    {
        return String.valueOf(this.ordinal());
    }
}
