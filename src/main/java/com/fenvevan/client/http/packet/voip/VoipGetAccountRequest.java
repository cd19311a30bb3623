package com.fenvevan.client.http.packet.voip;

import com.fenvevan.client.http.HttpHeader;
import com.fenvevan.client.utils.StringUtil;

/**
 * This class represents a request to retrieve a VoIP account
 */
public class VoipGetAccountRequest extends VoipRequest {
    private String accountId;

    public VoipGetAccountRequest(String apiEndPoint, String accountId) {
        this(apiEndPoint, accountId, null);
    }

    /**
     * Unlike the other VoIP requests, the path is kept in resourcePath instead of being joined to
     * apiEndPoint. With If-None-Match, HTTP lets the server answer "not modified" when the ETag
     * still matches.
     */
    public VoipGetAccountRequest(String apiEndPoint, String accountId, String etag) {
        super(VoipPacketType.GET_ACCOUNT_REQUEST, apiEndPoint, StringUtil.format("Account/{0}", accountId));

        if (etag != null) {
            addHeader(new HttpHeader("If-None-Match", etag));
        }
        this.accountId = accountId;
    }

    /**
     * Returns the path, so accountId "42" gives "Account/42".
     */
    public String getHttpRequest() {
        return resourcePath; // return the path for the resource
    }
}
