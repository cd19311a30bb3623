/*
 * Builds a POST request to register a device endpoint under an account. The URL is the endpoint
 * plus Account/{accountId}/Endpoint, and an If-Match header is added when an etag is given.
 * getHttpRequest serialises name, imsi, imei, device, os, zone and countryCode as a JSON object.
 */
package com.fenvevan.client.http.packet.voip;

import com.fenvevan.client.http.HttpHeader;
import com.fenvevan.client.json.JSONException;
import com.fenvevan.client.json.JSONObject;
import com.fenvevan.client.utils.StringUtil;

/**
 * This class represents a request to register an endpoint
 */
public class VoipRegisterEndpointRequest extends VoipRequest {
    private String name;
    private String imsi;
    private String imei;
    private String device;
    private String os;
    private String zone;
    private String countryCode;

    /**
     * accountId is used only to build the URL and is not stored.
     */
    public VoipRegisterEndpointRequest(String apiEndPoint, String accountId, String name, String imsi, String imei, String device, String os, String countryCode, String etag) {
        super(VoipPacketType.REGISTER_ENDPOINT_REQUEST, apiEndPoint + StringUtil.format("Account/{0}/Endpoint", accountId), "");
        setIsPostRequest();

        if (etag != null) {
            addHeader(new HttpHeader("If-Match", etag));
        }
        this.name = name;
        this.imsi = imsi;
        this.imei = imei;
        this.device = device;
        this.os = os;
        this.countryCode = countryCode;
    }

    public String getHttpRequest() {
        JSONObject jsonObject = new JSONObject();
        try {
           jsonObject.put("name", name);
           jsonObject.put("imsi", imsi);
           jsonObject.put("imei", imei);
           jsonObject.put("device", device);
           jsonObject.put("os", os);
           jsonObject.put("zone", zone);
           jsonObject.put("countryCode", countryCode);
        } catch (JSONException e) {
            //unfortunately we can't do much if this occurs :(
        }
        // If a put fails, the keys added before it are still returned in the body.
        return jsonObject.toString();
    }
}
