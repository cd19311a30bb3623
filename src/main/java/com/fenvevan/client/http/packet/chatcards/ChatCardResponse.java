/*
 * Parses a chat card JSON reply into public fields: six text fields and an optional list of
 * ChatCardListItem entries built from the "list" array.
 */
package com.fenvevan.client.http.packet.chatcards;

import com.fenvevan.client.http.packet.GenericResponse;
import com.fenvevan.client.http.packet.chatcards.entities.ChatCardListItem;
import com.fenvevan.client.json.JSONArray;
import com.fenvevan.client.json.JSONObject;

import java.util.Vector;

public class ChatCardResponse extends GenericResponse {
	public String type;
	public String text;
	public String caption;
	public String url;
	public Vector list;
	public String displayTo;
	public String description;

	public ChatCardResponse() {
		super(1);
	}

	public int getSubSystem() {
		return 410000;
	}

	public void parseResponse(String responseBody) {

		// Any exception, including malformed JSON, is swallowed without setting an error code.
		// Fields assigned before the failure keep their values.
		try {
			JSONObject response = new JSONObject(responseBody);

			type = response.optString("type");
			text = response.optString("text");
			caption = response.optString("caption");
			url = response.optString("url");
			description = response.optString("description");
			displayTo = response.optString("displayTo");

			// Without a "list" key, list stays null rather than empty.
			if (response.has("list")) {

				// The array is read as a string and then parsed a second time into a JSONArray.
				JSONArray jlist = new JSONArray(response.getString("list"));
				int size = jlist.length();

				list = new Vector(size);

				for (int i = 0; i < size; i++) {
					ChatCardListItem item = new ChatCardListItem(jlist.getJSONObject(i));
					list.addElement(item);
				}
			}

		} catch (Exception e) {
		}
	}

}
