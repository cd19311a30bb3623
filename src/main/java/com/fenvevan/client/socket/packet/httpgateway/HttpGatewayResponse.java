/*
 * Turns the gateway's reply into the GenericResponse subclass that the originating
 * HttpGatewayRequest expects. onDecode reads messageId, fetches the request packet and picks a
 * response class from the request's subsystem and command type. It then copies the headers,
 * Base64-decodes the body and passes body and status to that response. getResultCode defers to
 * that response, or returns -1 when none was chosen.
 */
package com.fenvevan.client.socket.packet.httpgateway;

import com.fenvevan.client.http.HttpHeader;
import com.fenvevan.client.http.packet.GenericResponse;
import com.fenvevan.client.http.packet.chatcards.ChatCardResponse;
import com.fenvevan.client.http.packet.file.GetRemoteFileResponse;
import com.fenvevan.client.http.packet.reportabuse.ReportAbuseGetOffendingObjectsResponse;
import com.fenvevan.client.http.packet.reportabuse.ReportAbuseGetTypesResponse;
import com.fenvevan.client.http.packet.reportabuse.ReportAbuseIncidentResponse;
import com.fenvevan.client.http.packet.reportabuse.ReportAbuseQueryIncidentResponse;
import com.fenvevan.client.http.packet.voip.VoipAllocateDIDResponse;
import com.fenvevan.client.http.packet.voip.VoipCreateAccountResponse;
import com.fenvevan.client.http.packet.voip.VoipGetAccountResponse;
import com.fenvevan.client.http.packet.voip.VoipRegisterEndpointResponse;
import com.fenvevan.client.http.packet.voip.VoipSearchAccountResponse;
import com.fenvevan.client.json.JSONArray;
import com.fenvevan.client.json.JSONException;
import com.fenvevan.client.json.JSONObject;
import com.fenvevan.client.socket.packet.GenericPacket;
import com.fenvevan.client.utils.Base64;
import com.fenvevan.client.utils.FileUtils;
import com.fenvevan.client.utils.StringUtil;

import java.io.IOException;
import java.util.Enumeration;

public class HttpGatewayResponse extends GenericPacket {
	
	public HttpGatewayResponse() {
		super(HttpGatewayPacketType.HTTP_GATEWAY_RESPONSE);		
	}
	
	@Override
	public long getMatchId() {
		return Long.parseLong(this.messageId);
	}
	
	/**
	 * Returns a fresh, empty response for the request's subsystem and command type. It returns
	 * null when nothing matches, for example an unlisted subsystem, or subsystem 410003 with
	 * command 1. Subsystem 410002 with command 9 also returns null: it falls through to the VoIP
	 * table and matches nothing there.
	 */
	private static final GenericResponse createResponsePacket(HttpGatewayRequest httpRequest) {
		GenericResponse response = null;
		
		switch (httpRequest.genericRequest.getSubsystem()) {
			// chat cards; any other command is handled as a remote file
			case 410000: {
				switch (httpRequest.genericRequest.getCommandType()) {
					case 1 : response = new ChatCardResponse(); break;
				}
				// Stops on a matched chat card; without this check the next case would overwrite
				// it with GetRemoteFileResponse.
				if (response != null) {
					break;
				}
			}
			// remote files
			case 410001: {
				response = new GetRemoteFileResponse();
			}
			break;
			
			// report abuse; any other command is matched against the VoIP commands
			case 410002: {
				switch (httpRequest.genericRequest.getCommandType()) {
					case 1 : response = new ReportAbuseIncidentResponse(); break;
					case 3 : response = new ReportAbuseGetTypesResponse(); break;
					case 5 : response = new ReportAbuseQueryIncidentResponse(); break;
					case 7 : response = new ReportAbuseGetOffendingObjectsResponse(); break;
				}
				// Stops on a report-abuse match. Otherwise the command is retried in the VoIP
				// table, so command 4 under 410002 gives VoipAllocateDIDResponse.
				if (response != null) {
					break;
				}
			}
			// VoIP
			case 410003: {
				switch (httpRequest.genericRequest.getCommandType()) {
					case 0 : response = new VoipCreateAccountResponse(); break;
					case 2 : response = new VoipGetAccountResponse(); break;
					case 4 : response = new VoipAllocateDIDResponse(); break;
					case 6 : response = new VoipRegisterEndpointResponse(); break;
					case 8 : response = new VoipSearchAccountResponse(); break;
				}
			}
			// Ends the VoIP case whether or not a command matched, leaving response null when none
			// did.
			break;
		}
		
		return response;
	}
	
	/**
	 * Set by onDecode: the request this reply answers, and the response object built for it.
	 */
	public HttpGatewayRequest httpRequest;
	public GenericResponse genericResponse;

	@Override
	public int getResultCode() {
		if (genericResponse != null) {
			return genericResponse.getResultCode();
		}
		else {
			// -1 marks a reply whose request mapped to no response class, or one not yet decoded.
			return -1;
		}
	}
	
	@Override
	public void onDecode(JSONObject json) throws JSONException {
		super.onDecode(json);
		
		// messageId is required, and getString throws when it is absent.
		this.messageId = json.getString("messageId");		
		// The cast requires the matched request to be an HttpGatewayRequest; any other type throws
		// ClassCastException.
		this.httpRequest = (HttpGatewayRequest)getRequestPacket();
		this.genericResponse = createResponsePacket(httpRequest);
		// For an unmapped request, the body, headers and status are never read, and getResultCode
		// reports -1.
		if (this.genericResponse == null) {
			return;
		}
		
		String response = json.getString("body");

        // determine the type of file that we have
		JSONObject headers = json.getJSONObject("headers"); 
		
		// Each header arrives as an array, and only its first element is kept, so extra values are
		// dropped.
		for(Enumeration e = headers.keys();e.hasMoreElements();) {
			String key = (String)e.nextElement();
			
			JSONArray value = headers.getJSONArray(key);
			
			genericResponse.addHeader(new HttpHeader(key, value.getString(0)));
		}
		
		HttpHeader contentType = genericResponse.getHeader("Content-Type");
		// Parameters after ';' are cut off, so "text/html; charset=utf-8" gives mime "text/html".
		// Without a Content-Type header the mime is empty.
		String mime = contentType != null ?  StringUtil.split(contentType.getValue(), ';')[0] : "";
        int mimeClass = FileUtils.getMimeClass(mime);

        // choose the charset for the decoded body
        boolean isBinary = true;

        // Classes 1-5 and 8-10 decode as ISO-8859-1, which maps each byte to one char so binary
        // data passes through unchanged. Class 11 and any other value decode as UTF-8.
        switch (mimeClass) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 8:
            case 9:
            case 10:
                isBinary = true;
                break;
            case 11:
                isBinary = false;
                break;
            default:
            	isBinary = false;
        }
        
        Base64.base64_initialise();
        // If decoding throws IOException, the still-encoded Base64 text is passed on as the body.
        try {
        	response = new String(Base64.base64_decode(response), isBinary ? "ISO-8859-1" : "UTF-8");
		} catch (IOException e) {
		}
		
		// status is required, and getInt throws when the reply lacks it.
		genericResponse.setResponse(response, json.getInt("status"));
	}
}
