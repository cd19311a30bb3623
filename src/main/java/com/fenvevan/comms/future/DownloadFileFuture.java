/*
 * Writes a downloaded file chunk by chunk into a media file on the device. The future completes
 * once the byte count equals the size in the server's start response. setResponse must come before
 * the first store, because the file name, mime type and expected size all come from that response.
 * The first store creates the file and its stream, and later chunks reuse them. Chunks must arrive
 * strictly in order, and a gap, an overrun or a write error closes the stream and fails the
 * future.
 */
package com.fenvevan.comms.future;

import android.net.Uri;

import com.fenvevan.client.protocol.packet.multimedia.StartDownloadFileResponse;
import com.fenvevan.util.FileUtils;
import com.fenvevan.util.LogUtils;

import java.io.File;
import java.io.FileOutputStream;

public class DownloadFileFuture extends TransferFileFuture {
    private FileOutputStream fos;
    private StartDownloadFileResponse response;
    private File file;

    /**
     * @return the files Uri
     */
    public Uri getFileUri() {
        // Throws until the future has completed, whether it succeeded or failed.
        ensureReady();
        return Uri.fromFile(file);
    }

    /**
     * @return the files size
     */
    public int getFileSize() {
        // Returns -1 until setResponse has been called.
        return response == null ? -1 : response.getSize();
    }

    /**
     * @return the Id for this file
     */
    public int getRequestId() {
        return response == null ? -1 : response.getRequestId();
    }

    /**
     * @return the filename
     */
    public String getFilename() {
        // Requires setResponse to have been called first, because it reads the response directly.
        return response.getName();
    }

    /**
     * @return the mime type
     */
    public String getMimeType() {
        return response.getMimeType();
    }

    /**
     * Sets the Server response for this request.
     *
     * @param response
     */
    public void setResponse(StartDownloadFileResponse response) {
        this.response = response;
    }

    /**
     * Save the file data to a temp location on the device.
     *
     * @param offset
     * @param chunklen
     * @param bytes
     */
    public synchronized void store(int offset, int chunklen, byte[] bytes) {
        // For example, after two 1000-byte chunks transferred is 2000, so the next chunk must have
        // offset 2000, and a repeated chunk at offset 1000 fails the whole download.
        if (offset != transferred) {
            closeStream();
            fail(new IllegalStateException("Was expecting an offset of: " + transferred + " but got: " + offset + " instead. Out of order packets?"));
            return;
        }

        try {
            FileOutputStream fos = getFileStream();
            fos.write(bytes, 0, chunklen);
            transferred(chunklen);
            // An exact match completes the download: with a size of 5000 and chunks of 2000, 2000
            // and 1000, the third chunk brings the count to 5000.
            if (transferred == getFileSize()) {
                fos.close();
                success();
            } else if(transferred >= getFileSize()) {
                closeStream();
                fail(new IllegalStateException("Buffer overflow: transferred " + transferred + " bytes, but only expecting: " + getFileSize() + " bytes"));
            }

        } catch (Exception e) {
            LogUtils.e("Store file failed", e);
            closeStream();
            fail(e);
        }
    }

    /**
     * Close errors are ignored because this runs only on paths that are already failing the
     * future.
     */
    private void closeStream() {
        if (fos != null) {
            try {
                fos.close();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Creates the file only on the first call; later calls return the stream already opened.
     */
    private FileOutputStream getFileStream() {
        if (file == null) {
            try {
                file = FileUtils.createMediaFile(null, getFilename(), getMimeType());

                fos = new FileOutputStream(file);
            } catch (Exception e) {
                fail(e);
            }
        }
        return fos;
    }

    /**
     * Used while future has a place holder value.
     *
     * @return
     */
    public boolean isPlaceHolder() {
        // A placeholder is recognised only by its NOT_READY failure reason.
        return getFailureReason() == FailureReason.NOT_READY;
    }

    /**
     * Returns a future that has already failed with NOT_READY, so isPlaceHolder returns true for
     * it.
     */
    public static DownloadFileFuture createPlaceHolder() {
        DownloadFileFuture future = new DownloadFileFuture();
        future.fail(FailureReason.NOT_READY);
        return future;
    }
}
