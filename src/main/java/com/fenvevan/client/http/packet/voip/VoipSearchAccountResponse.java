/*
 * Runs the parent class's parsing, then reads the reply as JSON and keeps only the accountId of
 * the first entry in its accounts array.
 */
package com.fenvevan.client.http.packet.voip;

import com.fenvevan.client.json.JSONArray;
import com.fenvevan.client.json.JSONObject;

public class VoipSearchAccountResponse extends VoipResponse {
	private String accountId;
	
	public VoipSearchAccountResponse() {
		super(9);
	}
	
	public String getAccountId() {
		return accountId;
	}
	
	@Override
    public void parseResponse(String response) {
        super.parseResponse(response);
        
        try {
	        JSONObject jsonObject = new JSONObject(response);
	        JSONArray accounts = jsonObject.getJSONArray("accounts");
	        
	        int length = accounts.length();
	        
	        // With an empty accounts array nothing is set, so getAccountId stays null on a new
	        // object, or keeps a value from an earlier parse.
	        if (length > 0) {
	        	JSONObject jsonAccount = (JSONObject) accounts.get(0);
	        	this.accountId = (String)jsonAccount.get("accountId");
	        }
        } catch (Exception e) {
        	// malformed response: leave accountId unchanged
        }
    }
}
