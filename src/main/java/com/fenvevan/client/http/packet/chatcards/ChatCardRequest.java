/*
 * Builds a chat card command request. The command and an optional parameter are joined by one
 * space and sent URL-encoded in a single cmd field. JSON Accept and Content-type headers are added
 * once, at construction.
 */
package com.fenvevan.client.http.packet.chatcards;

import com.fenvevan.client.http.HttpHeader;
import com.fenvevan.client.http.HttpRequestBuilder;
import com.fenvevan.client.http.packet.GenericRequest;
import com.fenvevan.client.utils.StringUtil;

import java.io.UnsupportedEncodingException;

public class ChatCardRequest extends GenericRequest {

	private String command;
	private String parameter;

	public ChatCardRequest(String url, String command, String parameter) {
		super(1, url);

		this.command = command;
		this.parameter = parameter;

		addHeader(new HttpHeader("Accept", "application/json"));
		addHeader(new HttpHeader("Content-type", "application/json"));
	}

	@Override
	public String getHttpRequest() {
		String request = "";

		try {
			StringBuffer cmd = new StringBuffer(command);

			// The parameter is appended only when StringUtil.isNullOrEmpty rejects it, so command
			// "help" with parameter "me" becomes "help me", while a missing parameter leaves just
			// "help".
			if (!StringUtil.isNullOrEmpty(parameter)) {
				cmd.append(" ");
				cmd.append(parameter);
			}

			// The result always begins with "&cmd=". If encoding throws, request keeps its
			// empty-string start value.
			request = new StringBuffer().append("&cmd=").append(HttpRequestBuilder.encodeUri(cmd.toString()))
					.toString();

		} catch (UnsupportedEncodingException e) {
			// Will not happen
		}

		return request;
	}

	public int getSubsystem() {
		return 410000;
	}

}
