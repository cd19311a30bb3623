/*
 * Builds a POST request to allocate a DID to an account. The URL is the endpoint plus
 * Account/{accountId}/DID. An If-Match header carries the etag when one is given. The body is a
 * JSON object holding the endpoint name under the endpoint key.
 */
package com.fenvevan.client.http.packet.voip;

import com.fenvevan.client.http.HttpHeader;
import com.fenvevan.client.json.JSONException;
import com.fenvevan.client.json.JSONObject;
import com.fenvevan.client.utils.StringUtil;

/**
 * This class represents a request to allocate a Direct Inward Dial (DID) number
 */
public class VoipAllocateDIDRequest extends VoipRequest {
    private String accountId;
    private String endpointName;

    public VoipAllocateDIDRequest(String apiEndPoint, String accountId, String etag, String endpointName) {
        super(VoipPacketType.ALLOCATE_DID_REQUEST, apiEndPoint + StringUtil.format("Account/{0}/DID", accountId), "");

        // A null etag sends no If-Match header, so the request is not made conditional.
        if (etag != null) {
            addHeader(new HttpHeader("If-Match", etag));
        }

        this.accountId = accountId;
        this.endpointName = endpointName;
        setIsPostRequest();
    }

    public String getHttpRequest() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.putOpt("endpoint", endpointName);
        } catch (JSONException e) {
           //unfortunately we can't do much if this occurs :(
        }
        return jsonObject.toString();
    }
}
