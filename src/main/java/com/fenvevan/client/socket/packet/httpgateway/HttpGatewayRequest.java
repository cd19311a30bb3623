/*
 * Wraps a GenericRequest as a socket packet, so an HTTP call travels as JSON. The constructor
 * builds requestUrl and calls addRequestPacket. HttpGatewayResponse.onDecode later casts
 * getRequestPacket() back to this type. onEncode writes the method, URL, an optional body, the
 * headers and messageId. Each header value is sent as a one-element string array, and a
 * Content-Length header is always added.
 */
package com.fenvevan.client.socket.packet.httpgateway;

import com.fenvevan.client.http.HttpHeader;
import com.fenvevan.client.http.packet.GenericRequest;
import com.fenvevan.client.json.JSONArray;
import com.fenvevan.client.json.JSONException;
import com.fenvevan.client.json.JSONObject;
import com.fenvevan.client.socket.packet.GenericPacket;
import com.fenvevan.client.utils.Base64;
import com.fenvevan.client.utils.FileUtils;

import java.io.IOException;
import java.util.Vector;

public class HttpGatewayRequest extends GenericPacket {
	
	public GenericRequest genericRequest;
	public String requestUrl;
	
	public HttpGatewayRequest(GenericRequest request) {
		super(HttpGatewayPacketType.HTTP_GATEWAY_REQUEST);

		this.genericRequest = request;
		
		// For GET, the request string is appended to the base URL; for POST the URL is the base
		// alone and the string becomes the body in onEncode.
		StringBuffer url = new StringBuffer();
		url.append(genericRequest.getBaseUrl());
		
		if (!genericRequest.getIsPostRequest()) {
			url.append(genericRequest.getHttpRequest());
		}
		
		this.requestUrl = url.toString();
		addRequestPacket();
	}

	/**
	 * Maps each header name to a one-element array holding its value, and a later header with the
	 * same name replaces an earlier one. Any exception ends the loop and returns the headers
	 * gathered so far.
	 */
	private final JSONObject encodeHeaders() {
        JSONObject headers = new JSONObject();

        try {
            Vector httpHeaders = this.genericRequest.getHeaders();
            for (int i = 0; i < httpHeaders.size(); i++) {
                HttpHeader header = (HttpHeader) httpHeaders.elementAt(i);

                JSONArray value = new JSONArray();
                value.put(header.value);

                headers.put(header.name, value);
            }
        }
        catch (Exception e) {
        }

        return headers;
    }
	
	@Override
	public long getMatchId() {
		// The id must be numeric, because Long.parseLong throws NumberFormatException for any
		// other text.
		return Long.parseLong(this.messageId);
	}

	@Override
	public void onEncode(JSONObject json) throws JSONException {
		super.onEncode(json);

		json.putOpt("method",  genericRequest.getIsPostRequest() ? "POST" : "GET");
		json.putOpt("url", requestUrl);
		
		String body = "";
		
		if (genericRequest.getIsPostRequest()) {
			String httpPostData = genericRequest.getHttpRequest();
			
			// Binary bodies are Base64-encoded so raw bytes fit in a JSON string; text bodies go
			// in unchanged.
			boolean isBinary = FileUtils.isBinary(genericRequest.getHeader("Content-type").getValue());
			
			if (isBinary) {
				Base64.base64_initialise();
				try {
					body = Base64.base64_encode(httpPostData.getBytes());
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			else {
				body = httpPostData;
			}
			
			json.put("body", body);
		}
		
		// Content-Length counts UTF-8 bytes, not characters: a body "é" has length 1 but 2 bytes,
		// so the header says 2. For GET the body stays empty and the header is 0.
		int contentLength = body.length();
		try {
			contentLength = body.getBytes("UTF-8").length;
		} catch (IOException e) {
			e.printStackTrace();
		}
		JSONObject headers = encodeHeaders();
		JSONArray contentLengthValue = new JSONArray();
		contentLengthValue.put(String.valueOf(contentLength));
		// This is put after the request's own headers, so it replaces any Content-Length the
		// request already carried.
		headers.put("Content-Length", contentLengthValue);
		json.put("headers",  headers);
		
		// HttpGatewayResponse.onDecode reads a messageId field back from the reply JSON.
		json.put("messageId", this.messageId);
	}
}
