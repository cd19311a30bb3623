/*
 * Decodes the server's reply to a timeline request into an array of typed events. After the base
 * class reads ErrorCode and ClientEventId, each element of Events is dispatched on DisplayType to
 * an event subclass, which then parses itself.
 */
package com.fenvevan.client.socket.packet.timeline;

import com.fenvevan.client.json.JSONArray;
import com.fenvevan.client.json.JSONException;
import com.fenvevan.client.json.JSONObject;
import com.fenvevan.client.socket.packet.timeline.events.MessageEvent;
import com.fenvevan.client.socket.packet.timeline.events.ProfileAvatarUpdateEvent;
import com.fenvevan.client.socket.packet.timeline.events.TimelineEvent;
import com.fenvevan.client.socket.packet.timeline.events.TimelineMediaPostEvent;

public class GetTimelineResponse extends TimelineResponsePacket {
    private TimelineEvent[] events;

    public GetTimelineResponse() {
	super(2);
    }

    public TimelineEvent[] getEvents() {
	return events;
    }

    @Override
    public void onDecode(JSONObject jsonObject) throws JSONException {
	super.onDecode(jsonObject);

	// Events is required; if it is missing, getJSONArray throws JSONException out of onDecode.
	JSONArray array = jsonObject.getJSONArray("Events");

	int length = array.length();
	// Slots match the Events elements one to one, so [DisplayType 1, DisplayType 9] gives a
	// MessageEvent at index 0 and null at index 1.
	events = new TimelineEvent[length];

	for (int i = 0; i < length; i++) {
	    // Every element must be a JSON object, or this cast throws ClassCastException.
	    JSONObject eventObject = (JSONObject) array.get(i);

	    TimelineEvent event = null;
	    switch (eventObject.getInt("DisplayType")) {
	    case 1:
		event = new MessageEvent();
		break;
	    case 2:
		event = new ProfileAvatarUpdateEvent();
		break;
	    case 3:
		event = new TimelineMediaPostEvent();
		break;
	    default:
		// unknown display types leave their slot empty
		continue;
	    }

	    // parse swallows its own JSONExceptions, so a malformed event still fills its slot,
	    // holding only the fields read before the failure.
	    event.parse(eventObject);
	    events[i] = event;
	}
    }

    public void setEvents(TimelineEvent[] event) {
	this.events = event;
    }
}
