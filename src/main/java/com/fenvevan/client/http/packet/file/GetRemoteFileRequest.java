/*
 * Fetches a remote resource, as packet type 12, addressed by the URL alone.
 */
package com.fenvevan.client.http.packet.file;

import com.fenvevan.client.http.packet.GenericRequest;

/**
 * 
 * Request to retrieve a remote resource.
 * 
 */
public class GetRemoteFileRequest extends GenericRequest {

	public GetRemoteFileRequest(String url) {
		super(12, url);
	}

	public String getHttpRequest() {
		// The URL carries everything, so no query or body is added.
		return "";
	}

	public int getSubsystem() {
		return 410001;
	}

}
