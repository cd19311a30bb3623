/*
 * Builds a request that searches accounts by name. The name is URL-encoded into the accountName
 * query parameter of the endpoint plus Account. The resource path that getHttpRequest returns is
 * empty.
 */
package com.fenvevan.client.http.packet.voip;

import com.fenvevan.client.http.HttpRequestBuilder;
import com.fenvevan.client.utils.StringUtil;

import java.io.UnsupportedEncodingException;

/**
 * This class represents a request to search for an account
 */
public class VoipSearchAccountRequest extends VoipRequest {

    public VoipSearchAccountRequest(String apiEndPoint, String accountName) {
        super(VoipPacketType.SEARCH_ACCOUNT_REQUEST, apiEndPoint + StringUtil.format("Account?accountName={0}", encodeQueryValue(accountName)), "");
    }

    /**
     * Static so it can be called inside the super argument list. An encoding failure becomes an
     * IllegalStateException.
     */
    private static String encodeQueryValue(String value) {
        try {
            return HttpRequestBuilder.encodeUri(value);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getHttpRequest() {
        return resourcePath; // return the path for the resource
    }
}
