/*
 * Base of all timeline replies; it decodes the error code that getResultCode reports and the
 * echoed client event id used for matching.
 */
package com.fenvevan.client.socket.packet.timeline;

import com.fenvevan.client.json.JSONException;
import com.fenvevan.client.json.JSONObject;

public class TimelineResponsePacket extends TimelinePacket {
    private int errorCode;

    public TimelineResponsePacket(int packetType) {
	super(packetType);
    }

    public int getErrorCode() {
	return errorCode;
    }

    @Override
    public int getResultCode() {
	return errorCode;
    }

    @Override
    public void onDecode(JSONObject jsonObject) throws JSONException {
	super.onDecode(jsonObject);

	// Both keys are required. A missing one throws from getInt, and if ErrorCode is missing,
	// clientEventId is not updated either.
	errorCode = jsonObject.getInt("ErrorCode");
	// Overwrites the id parsed from messageId at construction, so getMatchId reports the id the
	// server echoed.
	clientEventId = jsonObject.getInt("ClientEventId");
    }
}
