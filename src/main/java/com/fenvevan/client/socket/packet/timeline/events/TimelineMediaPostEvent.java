/*
 * A status post with an attached file (event type 4, DisplayType 3 in GetTimelineResponse). Its
 * payload uses the same six keys that PostTimelineMediaEventRequest sends, with Creator stored as
 * creatorUserId.
 */
package com.fenvevan.client.socket.packet.timeline.events;

import com.fenvevan.client.json.JSONException;
import com.fenvevan.client.json.JSONObject;

public class TimelineMediaPostEvent extends TimelineEvent {
    private String statusMessage;

    private String fileId;

    private String fileName;

    /**
     * An int read with getInt, while the request sends the size as a long.
     */
    private int fileSize;

    private String mimeType;

    private String creatorUserId;

    public TimelineMediaPostEvent() {
        super(4);
    }

    public String getCreatorUserId() {
        return creatorUserId;
    }

    public String getFileId() {
        return fileId;
    }

    public String getFileName() {
        return fileName;
    }

    public int getFileSize() {
        return fileSize;
    }

    public String getMimeType() {
        return mimeType;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    @Override
    protected void onEncodePayload(JSONObject jsonObect) throws JSONException {
        super.onEncodePayload(jsonObect);

        jsonObect.put("StatusMessage", statusMessage);
        jsonObect.put("FileId", fileId);
        jsonObect.put("FileName", fileName);
        jsonObect.put("FileSize", fileSize);
        jsonObect.put("MimeType", mimeType);
        jsonObect.put("Creator", creatorUserId);
    }

    @Override
    public void parsePayload(JSONObject payload) {
        try {
            // StatusMessage is optional and defaults to "".
            statusMessage = payload.optString("StatusMessage", "");

            // The remaining keys are required and read in order. The first missing key ends the
            // parse silently, leaving that field and all later ones at their prior values. For
            // example, without FileName, the size stays 0 and the mime type and creator stay null
            // on a fresh event.
            fileId = payload.getString("FileId");
            fileName = payload.getString("FileName");
            fileSize = payload.getInt("FileSize");
            mimeType = payload.getString("MimeType");
            creatorUserId = payload.getString("Creator");
        } catch (JSONException exp) {
        }
    }
}
