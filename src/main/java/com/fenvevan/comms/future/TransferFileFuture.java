package com.fenvevan.comms.future;

import com.fenvevan.client.protocol.common.ClientFuture;
import com.fenvevan.client.protocol.common.ClientFutureListener;
import com.fenvevan.client.protocol.common.DefaultClientFuture;
import com.fenvevan.client.utils.StringUtil;

/**
 * Tracks a chunked file transfer. Completion is judged by the byte count against the file size,
 * not only by the base future state.
 */
public abstract class TransferFileFuture extends DefaultClientFuture {

    /**
     * Bytes transferred so far; it grows through transferred(int).
     */
    protected int transferred;
    private FailureReason failureReason = FailureReason.FAILED;

    public enum FailureReason {
        /**
         * The request has failed.
         */
        FAILED,

        /**
         * An exception occured that has caused the request to fail.
         */
        EXCEPTION,

        /**
         * Only one transfer can take place at a time.
         */
        ALREADY_IN_PROGRESS,

        /**
         * The request is not ready yet and thus the reason could not be obtained.
         */
        NOT_READY,
    }

    public interface Listener extends ClientFutureListener {
        /**
         * Called while the file is being transferred if used as a callback.
         *
         * @param future
         * @param max
         * @param progress
         */
        public void onProgress(ClientFuture future, int max, int progress);
    }


    public FailureReason getFailureReason() {
        return failureReason;
    }

    /**
     * @return the max file size
     */
    abstract public int getFileSize();

    /**
     * @return the requestId associated with this file.
     */
    abstract public int getRequestId();

    /**
     * @return the number of bytes left to transfer
     */
    public int bytesToTransfer() {
        // For example, size 1000 with 600 transferred gives 400. The result goes negative if the
        // count exceeds the size.
        return getFileSize() - getTransferred();
    }

    /**
     * @return the amount of bytes already received
     */
    public int getTransferred() {
        return transferred;
    }


    /**
     * Adds to the amount of transferred bytes
     */
    public void transferred(int chunklen) {
        // Listeners are notified on the calling thread with the new running total.
        transferred += chunklen;
        onProgress();
    }

    @Override
    public synchronized boolean isSucceeded() {
        // Success needs an exact byte count, e.g. 1000 of 1000; a short or over-long transfer
        // never counts as succeeded.
        return super.isSucceeded() && getTransferred() == getFileSize();
    }

    /**
     * Each fail variant records its reason, so the last call wins.
     */
    public synchronized DefaultClientFuture fail(FailureReason reason) {
        this.failureReason = reason;
        return super.fail();
    }

    @Override
    public synchronized DefaultClientFuture fail() {
        this.failureReason = FailureReason.FAILED;
        return super.fail();
    }

    @Override
    public synchronized DefaultClientFuture fail(Throwable reason) {
        this.failureReason = FailureReason.EXCEPTION;
        return super.fail(reason);
    }

    @Override
    public synchronized boolean isFailed() {
        // Any count that differs from the size reports failed, even mid-transfer before the base
        // future is done.
        return super.isFailed() || getTransferred() != getFileSize();
    }

    protected void ensureReady() {
        if (!isReady())
            throw new IllegalStateException("Transfer has not completed yet");
    }


    /**
     * Invoke listener if specified.
     */
    protected void onProgress() {
        for (ClientFutureListener _listener : getListeners()) {
            // Only listeners implementing Listener receive progress; plain ClientFutureListeners
            // are skipped.
            if (_listener instanceof Listener) {
                Listener listener = (Listener) _listener;
                listener.onProgress(this, getFileSize(), transferred);
            }
        }
    }

    @Override
    public String toString() {
        return StringUtil.getClassName(this) + "{ transferred=[" + transferred + "]" +
                "  size=[" + getFileSize() + "]" +
                "  requestId=[" + getRequestId() + "]" +
                "}";
    }
}
