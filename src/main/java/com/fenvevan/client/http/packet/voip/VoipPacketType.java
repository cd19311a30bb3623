/*
 * Integer codes for VoIP packets, with each request code followed by its response code.
 * VoipResponse.create maps the response codes to response classes and returns null for request
 * codes.
 */
package com.fenvevan.client.http.packet.voip;

/**
 * This interface represents the list of all packets sent via VoIP API
 */
public interface VoipPacketType {
    public static final int CREATE_ACCOUNT_REQUEST = 0;
    public static final int CREATE_ACCOUNT_RESPONSE = 1;
    public static final int GET_ACCOUNT_REQUEST = 2;
    public static final int GET_ACCOUNT_RESPONSE = 3;
    public static final int ALLOCATE_DID_REQUEST = 4;
    public static final int ALLOCATE_DID_RESPONSE = 5;
    public static final int REGISTER_ENDPOINT_REQUEST = 6;
    public static final int REGISTER_ENDPOINT_RESPONSE = 7;
    public static final int SEARCH_ACCOUNT_REQUEST = 8;
    public static final int SEARCH_ACCOUNT_RESPONSE = 9;
}
