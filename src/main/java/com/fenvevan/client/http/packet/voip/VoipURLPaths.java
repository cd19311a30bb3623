/*
 * Relative path templates where {0} sits in the query string for a search and in a path segment
 * everywhere else.
 */
package com.fenvevan.client.http.packet.voip;

public interface VoipURLPaths {

	String SEARCH_ACCOUNT = "Account?accountName={0}";
	String GET_ACCOUNT = "Account/{0}";
	String CREATE_ACCOUNT = "Account";
	String ALLOCATE_DID = "Account/{0}/DID";
	String REGISTER_ENDPOINT = "Account/{0}/Endpoint";
	
}
