package com.fenvevan.client.http.packet.voip;

import com.fenvevan.client.http.packet.voip.entities.DidHolder;
import com.fenvevan.client.json.JSONArray;
import com.fenvevan.client.json.JSONException;
import com.fenvevan.client.json.JSONObject;

/**
 * This class represents a response to a request for an allocated Direct Inward Dial (DID) number
 */
public class VoipAllocateDIDResponse extends VoipResponse {
    private DidHolder didHolder;

    public VoipAllocateDIDResponse() {
        super(VoipPacketType.ALLOCATE_DID_RESPONSE);
    }

    public DidHolder getDidHolder() {
        return didHolder;
    }

    /**
     * The DID list is parsed even when the status reports an error. Only the first entry is kept,
     * and a missing key or empty array leaves didHolder null.
     */
    public void parseResponse(String responseMessage) {
        super.parseResponse(responseMessage);

        try {
           JSONObject jsonObject = new JSONObject(responseMessage);

           // check for DID holder
           if (jsonObject.has("dids")) {
               JSONArray jsonArray = jsonObject.getJSONArray("dids");

               if (jsonArray.length() > 0) {
                   JSONObject jsonDidHolder = jsonArray.getJSONObject(0);
                   didHolder = new DidHolder(jsonDidHolder.optString("did"), jsonDidHolder.optString("endpoint"));
               }
           }
        } catch (JSONException e) {
            // unfortunately we can't do much if this occurs :(
        }
    }
}
