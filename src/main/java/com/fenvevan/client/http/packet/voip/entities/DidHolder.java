/*
 * Pairs a DID with a user id, and either value can be replaced after construction through its
 * setter.
 */
package com.fenvevan.client.http.packet.voip.entities;

public class DidHolder {
	private String did;
	private String userId;
	
	public DidHolder(String did, String userId) {
		this.did = did;
		this.userId = userId;
	}
	
	public String getDid() {
		return did;
	}
	
	public String getUserId() {
		return userId;
	}
	
	public void setDid(String did) {
		this.did = did;
	}
	
	public void setUserId(String userId) {
		this.userId = userId;
	}
}
