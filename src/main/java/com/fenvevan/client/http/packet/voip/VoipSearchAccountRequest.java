package com.fenvevan.client.http.packet.voip;

import com.fenvevan.client.utils.StringUtil;

/**
 * This class represents a request to search for an account
 */
public class VoipSearchAccountRequest extends VoipRequest {

    /**
     * The query is built into apiEndPoint, and resourcePath is empty, so getHttpRequest returns
     * "".
     */
    public VoipSearchAccountRequest(String apiEndPoint, String accountName) {
        super(VoipPacketType.SEARCH_ACCOUNT_REQUEST, apiEndPoint + StringUtil.format("Account?accountName={0}", accountName), "");
    }

    public String getHttpRequest() {
        return resourcePath; // return the path for the resource
    }
}
