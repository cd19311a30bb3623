/*
 * Request of packet type 22 that sends a file message to a group by file id, size, flags, MIME
 * type and name. It only encodes. The two constructors differ in whether the file fields are given
 * at construction or later through the setters.
 */
package com.fenvevan.client.socket.packet.groupchat;

import com.fenvevan.client.json.JSONException;
import com.fenvevan.client.json.JSONObject;

public class SendMediaMessage extends GroupChat {

    public static final int PACKET_TYPE = 22;

    private String fileId;
    private int fileSize;
    /**
     * Neither constructor sets this, so FileName is written as an empty string unless setFileName
     * is called.
     */
    private String fileName = "";
    private long mediaFlags;
    private String mimeType;

    public SendMediaMessage(String from, String groupId) {

        super(PACKET_TYPE, from, groupId);
    }

    public SendMediaMessage(String from, String groupId, String fileId, int fileSize, long mediaFlags, String mimeType) {
        super(PACKET_TYPE, from, groupId);
        this.fileId = fileId;
        this.fileSize = fileSize;
        this.mediaFlags = mediaFlags;
        this.mimeType = mimeType;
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

    public void onEncode(JSONObject json) throws JSONException {
        // The keys are written after the superclass's encoding and use the same names that
        // MediaMessageEvent reads.
        super.onEncode(json);
        json.put("FileId", fileId);
        json.put("FileSize", fileSize);
        json.put("MediaFlags", mediaFlags);
        json.put("MimeType", mimeType);
        json.put("FileName", fileName);
    }


    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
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
