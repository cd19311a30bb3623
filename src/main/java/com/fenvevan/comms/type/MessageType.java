/*
 * Adds an unstructured-command value, 1000, to the protocol's message types.
 */
package com.fenvevan.comms.type;

public interface MessageType extends com.fenvevan.client.protocol.types.MessageType
{

    /** Unstructured command */
    public static final int UNSTRUCTURED_COMMAND = 1000;


}
