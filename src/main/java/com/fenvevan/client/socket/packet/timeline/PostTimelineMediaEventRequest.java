/*
 * Posts a status with an attached file to the timeline as packet type 7, answered by type 8. The
 * constructor takes every field, and the setters let a caller change them before onEncode adds six
 * keys to the base fields. The key names match those TimelineMediaPostEvent reads from an event
 * payload, with Creator carrying the creator's id.
 */
package com.fenvevan.client.socket.packet.timeline;

import com.fenvevan.client.json.JSONException;
import com.fenvevan.client.json.JSONObject;

public class PostTimelineMediaEventRequest extends TimelinePacket {
    private String statusMessage;
    private String fileId;
    private String fileName;
    /**
     * Sent as a long, while the matching field in TimelineMediaPostEvent is an int read with
     * getInt.
     */
    private long fileSize;
    private String mimeType;
    private String creator;

    /**
     * statusMessage comes first in the argument list but is assigned last; all six values are
     * stored without checks.
     */
    public PostTimelineMediaEventRequest(String statusMessage, String fileId,
            String fileName, long fileSize, String mimeType, String creator) {
        super(7);

        this.fileId = fileId;
        this.fileName = fileName;
        this.fileSize = fileSize;
        this.mimeType = mimeType;
        this.creator = creator;
        this.statusMessage = statusMessage;
    }

    public String getCreator() {
        return creator;
    }

    public String getFileId() {
        return fileId;
    }

    public String getFileName() {
        return fileName;
    }

    public long getFileSize() {
        return fileSize;
    }

    public String getMimeType() {
        return mimeType;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    @Override
    public void onEncode(JSONObject jsonObject) throws JSONException {
        super.onEncode(jsonObject);

        // Written in this order after the base keys; only FileSize is numeric.
        jsonObject.put("FileId", fileId);
        jsonObject.put("FileName", fileName);
        jsonObject.put("FileSize", fileSize);
        jsonObject.put("MimeType", mimeType);
        jsonObject.put("Creator", creator);
        jsonObject.put("StatusMessage", statusMessage);
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public void setStatusMessage(String statusMessage) {
        this.statusMessage = statusMessage;
    }
}
