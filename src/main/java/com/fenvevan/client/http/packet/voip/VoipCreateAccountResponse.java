/*
 * Parses a VoIP account description. The base VoipResponse first reads status and message.
 * parseResponse then reads accountId and accountName as required strings, countryCode as optional,
 * the voicemail settings from an optional voicemailBox object, and each entry of an optional dids
 * array as a DidHolder. The constructor that takes a type lets subclasses such as
 * VoipGetAccountResponse reuse this parsing under their own packet type. A JSON failure is
 * swallowed, and fields set before it keep their values.
 */
package com.fenvevan.client.http.packet.voip;

import com.fenvevan.client.http.packet.voip.entities.DidHolder;
import com.fenvevan.client.json.JSONArray;
import com.fenvevan.client.json.JSONException;
import com.fenvevan.client.json.JSONObject;

import java.util.Vector;

/**
 * This class represents a response to a request for creating a VoIP account.
 */
public class VoipCreateAccountResponse extends VoipResponse {
    private String accountId;
    private String accountName;
    private String countryCode;
    private String voicemailPin;
    private String voicemailEmail;
    /**
     * Vector of DidHolder, or null when the reply had no dids key.
     */
    private Vector dids;

    public VoipCreateAccountResponse() {
        this(VoipPacketType.CREATE_ACCOUNT_RESPONSE);
    }

    public VoipCreateAccountResponse(int type) {
        super(type);
    }

    public String getAccountId() {
        return accountId;
    }

    public String getAccountName() {
        return accountName;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public Vector getDids() {
        return dids;
    }

    public String getVoicemailEmail() {
        return voicemailEmail;
    }

    public String getVoicemailPin() {
        return voicemailPin;
    }

    public void parseResponse(String responseMessage) {
        super.parseResponse(responseMessage);
        try {
            JSONObject jsonObject = new JSONObject(responseMessage);
            accountId = jsonObject.getString("accountId");
            accountName = jsonObject.getString("accountName");
            countryCode = jsonObject.optString("countryCode");

            // check for voicemail box
            JSONObject jsonVoicemailBox = jsonObject.optJSONObject("voicemailBox");
            // Without a voicemailBox, both voicemail fields stay null.
            if (jsonVoicemailBox != null) {
                voicemailPin = jsonVoicemailBox.optString("voicemailPin");
                voicemailEmail = jsonVoicemailBox.optString("voicemailEmail");
            }
            // check for DIDs
            if (jsonObject.has("dids")) {
                JSONArray jsonArray = jsonObject.getJSONArray("dids");
                int count = jsonArray.length();

                // Sized to the array length, so an empty dids array yields an empty Vector rather
                // than null.
                dids = new Vector(count);

                for (int i = 0; i < count; i++) {
                    JSONObject holder = jsonArray.getJSONObject(i);
                    DidHolder didHolder = new DidHolder(holder.optString("did"), holder.optString("endpoint"));
                    dids.addElement(didHolder);
                }
            }
        } catch (JSONException ex) {
            // unfortunately we can't do anything if we catch this.
        }
    }
}
