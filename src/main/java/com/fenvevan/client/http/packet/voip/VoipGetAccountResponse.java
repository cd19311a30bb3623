/*
 * Extends the account parse with the account's endpoints. parseResponse first runs the
 * superclass's full account parse, then parses the same message again. Each entry of the required
 * endpoints array becomes a VoipEndpoint with its location and its SIP and TURN server details.
 * VoipRegisterEndpointResponse builds on this by taking the first endpoint. On a JSON error the
 * stack trace is printed and parsing stops, so endpoints may be null, or may hold null slots from
 * the failed entry onward.
 */
package com.fenvevan.client.http.packet.voip;

import com.fenvevan.client.http.packet.voip.entities.VoipEndpoint;
import com.fenvevan.client.http.packet.voip.entities.VoipEndpointLocation;
import com.fenvevan.client.json.JSONArray;
import com.fenvevan.client.json.JSONException;
import com.fenvevan.client.json.JSONObject;
import com.fenvevan.client.utils.StringUtil;

/**
 * This class represents a response to a request for retrieving a VoIP account
 */
public class VoipGetAccountResponse extends VoipCreateAccountResponse {
    private VoipEndpoint[] endpoints;

    public VoipGetAccountResponse() {
        this(VoipPacketType.GET_ACCOUNT_RESPONSE);
    }

    public VoipGetAccountResponse(int packetType) {
        super(packetType);
    }

    public VoipEndpoint[] getEndpoints() {
        return endpoints;
    }

    public void parseResponse(String responseMessage) {
        super.parseResponse(responseMessage);
        // now parse the rest of the information
        try {
            JSONObject jsonObject = new JSONObject(responseMessage);

            // A missing endpoints key throws here, leaving endpoints null.
            JSONArray jsonEndpoints = jsonObject.getJSONArray("endpoints");
            int endpoints = jsonEndpoints.length();
            this.endpoints = new VoipEndpoint[endpoints];

            for (int j = 0; j < endpoints; j++) {
                JSONObject jsonEndpoint = jsonEndpoints.getJSONObject(j);
                JSONObject jsonEndpointLocation = jsonEndpoint.getJSONObject("location");

                // need to parse the sipServer and turnServer
                String sipserver = jsonEndpoint.getString("sipServer");
                String turnserver = jsonEndpoint.optString("turnServer");

                // sipServer has the form "host:port", so "host:5060" gives host "host" and port
                // "5060". Without a colon, the port is passed as an empty string, as for the turn
                // server.
                String[] serverPort = StringUtil.split(sipserver, ':');
                // Stays null when turnServer is absent or empty, which the arguments below turn
                // into an empty TURN host and port.
                String[] turnServerInfo = null;

                if (!StringUtil.isNullOrEmpty(turnserver)) {
                    turnServerInfo = StringUtil.split(turnserver, ':');
                }

                // A turnServer of t:3478 gives host t and port 3478, and one without a colon gives
                // only a host. A missing ttl becomes 0, while expiryTimestamp and the other
                // getString fields are required.
                this.endpoints[j] = new VoipEndpoint(
                        jsonEndpoint.getString("device"),
                        jsonEndpoint.getString("imei"),
                        jsonEndpoint.getString("imsi"),
                        new VoipEndpointLocation(jsonEndpointLocation.getString("clientIp"), jsonEndpointLocation.getString("countryCode")),
                        jsonEndpoint.getString("name"), jsonEndpoint.getString("os"),
                        jsonEndpoint.getString("sipPassword"),
                        serverPort[0],
                        (serverPort.length < 2 ? "" : serverPort[1]),
                        jsonEndpoint.optInt("ttl"),
                        jsonEndpoint.getLong("expiryTimestamp"),
                        jsonEndpoint.optString("turnPassword"),
                        (turnServerInfo == null ? "" : turnServerInfo[0]),
                        (turnServerInfo == null || turnServerInfo.length < 2 ? "" : turnServerInfo[1]));
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }
}
