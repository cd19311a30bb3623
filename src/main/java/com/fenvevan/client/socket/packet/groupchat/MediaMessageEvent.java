/*
 * Group chat event of packet type 24 describing a shared file: its id, name, size, a flags word
 * and its MIME type. onDecode reads these from the JSON keys, and onEncode writes all five back.
 * The setters let a caller fill an instance before encoding.
 */
package com.fenvevan.client.socket.packet.groupchat;

import com.fenvevan.client.json.JSONException;
import com.fenvevan.client.json.JSONObject;

public class MediaMessageEvent extends GroupChatEvent {

    public static final int PACKET_TYPE = 24;
    /**
     * Fallback MIME type applied when the MimeType key is missing.
     */
    public static final String MIME_APPLICATION_OCTETSTREAM = "application/octet-stream";

    private String fileId;
    private String fileName;
    private int fileSize;
    private long mediaFlags;
    private String mimeType;

    public MediaMessageEvent() {
        super(PACKET_TYPE);
    }

    /**
     * Lets a caller choose a different packet type while keeping the same media fields and their
     * decoding.
     */
    public MediaMessageEvent(int packetType) {
        super(packetType);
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

    public long getMediaFlags() {
        return mediaFlags;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void onDecode(JSONObject json) throws JSONException {
        super.onDecode(json);
        fileId = json.getString("FileId");
        // FileId, FileSize and MediaFlags are required. A missing FileName becomes "", and a
        // missing MimeType falls back to application/octet-stream.
        fileName = json.optString("FileName", "");
        fileSize = json.getInt("FileSize");
        mediaFlags = json.getLong("MediaFlags");
        mimeType = json.optString("MimeType", MIME_APPLICATION_OCTETSTREAM);
    }

    public void onEncode(JSONObject json) throws JSONException {
        super.onEncode(json);
        json.put("FileId", fileId);
        json.put("FileName", fileName);
        json.put("FileSize", fileSize);
        json.put("MediaFlags", mediaFlags);
        json.put("MimeType", mimeType);
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public void setFileName(String name) {
        this.fileName = name;
    }

    public void setFileSize(int fileSize) {
        this.fileSize = fileSize;
    }

    public void setMediaFlags(long mediaFlags) {
        this.mediaFlags = mediaFlags;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }
}
