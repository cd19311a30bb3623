/*
 * Builds a POST request to the endpoint plus Account that creates a VoIP account, with an empty
 * resource path. getHttpRequest serialises the stored fields as JSON. accountName and countryCode
 * sit at the top level, and voicemailPin and voicemailEmail are nested in a voicemailBox object.
 */
package com.fenvevan.client.http.packet.voip;

import com.fenvevan.client.json.JSONException;
import com.fenvevan.client.json.JSONObject;

/**
 *  This class represents a request to create a VoIP account.
 */
public class VoipCreateAccountRequest extends VoipRequest{
    private String accountName;
    private String voicemailPin;
    private String voicemailEmail;
    private String countryCode;

    public VoipCreateAccountRequest(String apiEndPoint, String userName, String voicemailPin, String voicemailEmail, String countryCode) {
        super(VoipPacketType.CREATE_ACCOUNT_REQUEST, apiEndPoint + "Account", "");
        setIsPostRequest();

        // The userName argument is sent as accountName.
        this.accountName = userName;
        this.voicemailPin = voicemailPin;
        this.voicemailEmail = voicemailEmail;
        this.countryCode = countryCode;
    }

    public String getHttpRequest() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("accountName", accountName);
            jsonObject.putOpt("countryCode", countryCode);

            JSONObject voicemailBox = new JSONObject();
            voicemailBox.putOpt("voicemailPin", voicemailPin);
            voicemailBox.putOpt("voicemailEmail", voicemailEmail);
            jsonObject.putOpt("voicemailBox", voicemailBox);

        } catch (JSONException e) {
            //unfortunately we can't do much if this occurs :(
        }
        // On a JSON failure the keys added before it are still returned.
        return jsonObject.toString();
    }
}
