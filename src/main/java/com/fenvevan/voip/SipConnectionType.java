package com.fenvevan.voip;

/**
 * The transport type used to connect to the SIP server
 */
public interface SipConnectionType {
    /**
     * Transport names kept as plain String constants, not an enum.
     */
    String TCP = "TCP";
    String UDP = "UDP";
}
