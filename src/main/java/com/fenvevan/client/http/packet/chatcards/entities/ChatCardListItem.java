/*
 * Holds one chat card entry, either filled from a JSON object or left blank by the no-argument
 * constructor.
 */
package com.fenvevan.client.http.packet.chatcards.entities;

import com.fenvevan.client.json.JSONObject;

public class ChatCardListItem {

	public String url;
	public String thumbnail;
	public String command;
	public String name;
	public String description;
	public String hint;
	public boolean expectParams;
	public boolean search;

	public ChatCardListItem() {
	}

	public ChatCardListItem(JSONObject json) {

		url = json.optString("url");
		thumbnail = json.optString("thumbnail");
		// The JSON keys differ from the field names here ("cmd", "expectparams").
		command = json.optString("cmd");
		name = json.optString("name");
		hint = json.optString("hint");
		expectParams = json.optBoolean("expectparams");
		search = json.optBoolean("search");
		description = json.optString("description");
	}

	/**
	 * Two items count as equal when any one of name, command or url matches, and only non-null
	 * values on this side are compared. A non-item argument makes the cast throw, which is caught
	 * and gives false.
	 */
	public boolean equals(Object obj) {
		try {
			ChatCardListItem item = (ChatCardListItem) obj;

			if ((this.name != null && this.name.equals(item.name))
					|| (this.command != null && this.command.equals(item.command))
					|| (this.url != null && this.url.equals(item.url)))
				return true;

		} catch (Throwable t) {
		}

		return false;
	}
}
