package com.fenvevan.comms;

import android.net.Uri;

import com.fenvevan.comms.future.TransferFileFuture;

import java.io.IOException;
import java.io.InputStream;

/**
 * Tracks one file upload: the stream it reads its chunks from, the server's request id while it
 * runs, and the file id the server gives the finished file.
 */
public class UploadFileFuture extends TransferFileFuture {

    private InputStream input;
    private int size;
    private int requestId;
    private String fileId;
    private Uri insertedMessageUri;
    private String description;
    private String mimeType;
    private String fileName;
    private long mediaFlags;

    /** A future that has already failed, for when no transport can upload. */
    public static UploadFileFuture createInvalid() {
        UploadFileFuture future = new UploadFileFuture();
        future.fail(FailureReason.NOT_READY);
        return future;
    }

    public void setInput(InputStream input) {
        this.input = input;
    }

    public void setSize(int size) {
        this.size = size;
    }

    /** The file's size; 0 when it was sent whole, without chunks. */
    @Override
    public int getFileSize() {
        return size;
    }

    public void setRequestId(int requestId) {
        this.requestId = requestId;
    }

    @Override
    public int getRequestId() {
        return requestId;
    }

    /** The next chunk: up to len bytes from the input, fewer at its end; the input closes there, and an
     * input that ends before the file size throws. */
    public byte[] load(int len) throws IOException {
        byte[] buf = new byte[Math.max(0, len)];
        int read = 0;
        while (read < buf.length) {
            int n = input.read(buf, read, buf.length - read);
            if (n < 0) {
                break;
            }
            read += n;
        }
        if (read < buf.length || getTransferred() + read >= size) {
            input.close();
        }
        if (read < buf.length && (read == 0 || getTransferred() + read < size)) {
            throw new IOException("Upload input ended early");
        }
        if (read < buf.length) {
            byte[] shorter = new byte[read];
            System.arraycopy(buf, 0, shorter, 0, read);
            return shorter;
        }
        return buf;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public String getFileId() {
        return fileId;
    }

    public void setInsertedMessageUri(Uri insertedMessageUri) {
        this.insertedMessageUri = insertedMessageUri;
    }

    public Uri getInsertedMessageUri() {
        return insertedMessageUri;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setMediaFlags(long mediaFlags) {
        this.mediaFlags = mediaFlags;
    }
}
