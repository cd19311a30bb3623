/*
 * Base class for VoIP responses and factory for them. create maps a response packet code to its
 * subclass. parseResponse reads the status and message fields of a VoIP reply, and the subclasses
 * call it before their own parsing. getEtag exposes the ETag header so that later requests can
 * send it as If-Match or If-None-Match.
 */
package com.fenvevan.client.http.packet.voip;

import com.fenvevan.client.http.packet.GenericResponse;
import com.fenvevan.client.json.JSONObject;

/**
 * This class represents a base VoIP Response packet
 */
public class VoipResponse extends GenericResponse {

    private int status;
    private String message;

    public VoipResponse(int packetType) {
        super(packetType);
    }

    public static VoipResponse create(int packetType) {
        VoipResponse response;
        // Request codes and unknown codes both fall to null, so callers must check the result.
        switch (packetType) {
            case VoipPacketType.CREATE_ACCOUNT_RESPONSE:
                response = new VoipCreateAccountResponse();
                break;
            case VoipPacketType.GET_ACCOUNT_RESPONSE:
                response = new VoipGetAccountResponse();
                break;
            case VoipPacketType.ALLOCATE_DID_RESPONSE:
                response = new VoipAllocateDIDResponse();
                break;
            case VoipPacketType.REGISTER_ENDPOINT_RESPONSE:
                response = new VoipRegisterEndpointResponse();
                break;
            case VoipPacketType.SEARCH_ACCOUNT_RESPONSE:
                response = new VoipSearchAccountResponse();
                break;
            case VoipPacketType.CREATE_ACCOUNT_REQUEST:
            case VoipPacketType.GET_ACCOUNT_REQUEST:
            case VoipPacketType.ALLOCATE_DID_REQUEST:
            case VoipPacketType.REGISTER_ENDPOINT_REQUEST:
            case VoipPacketType.SEARCH_ACCOUNT_REQUEST:
            default: {
                response = null;
                break;
            }
        }
        return response;
    }

    public String getEtag() {
        // Returns null when the reply carried no ETag header.
        return (getHeader("ETag") != null ? getHeader("ETag").getValue() : null);
    }

    public String getMessage() {
        return message;
    }

    public int getStatus() {
        return status;
    }

    public int getSubSystem() {
        return 410003;
    }

    public void parseResponse(String responseMessage) {

        // Any exception, including a malformed body, is swallowed, leaving status 0 and message
        // null.
        try {
            JSONObject jsonObject = new JSONObject(responseMessage);

            //check for status and message
            status = jsonObject.optInt("status");
            message = jsonObject.optString("message");


        } catch (Exception ex) {
            // unfortunately we can't do anything if we catch this.
        }
    }

}
