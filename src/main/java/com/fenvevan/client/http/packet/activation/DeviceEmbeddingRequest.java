package com.fenvevan.client.http.packet.activation;

import com.fenvevan.client.http.HttpHeader;
import com.fenvevan.client.http.packet.GenericRequest;
import com.fenvevan.client.json.JSONException;
import com.fenvevan.client.json.JSONObject;

/**
 * The DeviceEmbeddingRequest contains information about the embedding to use within this client, and some
 * other device specific info.
 */
public class DeviceEmbeddingRequest extends GenericRequest {

    private String imei;
    private int embeddingId;
    
    /**
     * Constructs a new DeviceEmbeddingRequest.
     *
     * @param baseUrl              The base url address.
     * @param imei                 The device's IMEI.
     * @param embeddingId          The embedding id.
     * @throws IllegalArgumentException if the mandatory params are not specified.
     */
     public DeviceEmbeddingRequest(final String baseUrl, final String imei, final int embeddingId) throws IllegalArgumentException {
        // Uses 7, the same value DeviceEmbeddingResponse passes.
        super(7, baseUrl + "deviceembedding");

        // Only the IMEI is checked. Any embeddingId is accepted, including zero or a negative
        // value.
        if (imei == null || imei.length() == 0) {
            throw new IllegalArgumentException("IMEI cannot be empty");
        }
        addHeader(new HttpHeader("Accept", "application/json"));
        addHeader(new HttpHeader("Content-type", "application/json"));

        this.imei = imei;
        this.embeddingId = embeddingId;
        
        // Sent as a POST carrying the JSON body built in getHttpRequest.
        setIsPostRequest();
    }

    /**
     * GenericRequest methods
     */

    @Override
    public String getHttpRequest() {
        // Builds a body such as {"DeviceId":"<imei>","EmbeddingId":3}, with EmbeddingId written as
        // a JSON number.
        JSONObject json = new JSONObject();

        try {
        	json.put("DeviceId", imei);
        	json.put("EmbeddingId", embeddingId);
        } catch (JSONException e) {
        	//do nothing
        }

        return json.toString();
    }

    @Override
    public int getSubsystem() {
        return 0;
    }

}
