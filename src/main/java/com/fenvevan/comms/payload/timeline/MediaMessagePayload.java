/*
 * Read-only holder for a media message: status text, creator, file id, file name, MIME type and an
 * int file size, each returned by its own getter, with no setters.
 */
package com.fenvevan.comms.payload.timeline;

public class MediaMessagePayload {

    private String StatusMessage;
    private String Creator;
    private String FileId;
    private String FileName;
    private String MimeType;
    private int FileSize;

    public String getStatusMessage() {
        return StatusMessage;
    }

    public String getFileId() {
        return FileId;
    }

    public String getFileName() {
        return FileName;
    }

    public String getMimeType() {
        return MimeType;
    }

    public String getCreator() {
        return Creator;
    }

    public int getFileSize() {
        return FileSize;
    }

}
