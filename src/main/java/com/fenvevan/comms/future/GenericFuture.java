package com.fenvevan.comms.future;

import com.fenvevan.client.protocol.common.DefaultClientFuture;
import com.fenvevan.client.socket.packet.GenericPacket;
import com.fenvevan.client.socket.packet.timeline.GetUnreadTimelinePostsRequest;

/**
 * Future for a GenericPacket request whose outcome also depends on the response result code.
 * Failures carry an int reason from FailureReason.
 */
public class GenericFuture<TRequest extends GenericPacket, TResponse extends GenericPacket, TMatch>
        extends TimedFuture<TRequest, TResponse, TMatch> {

    public interface FailureReason {
        /**
         * The request timed out
         */
        public static final int TIMEOUT = 1000;

        /**
         * The request failed with an error code
         */
        public static final int REQUEST_FAILED = 1001;

        /**
         * The request has failed.
         */
        public static final int FAILED = 1002;

        /**
         * An exception occured that has caused the request to fail.
         */
        public static final int EXCEPTION = 1003;

        /**
         * An error occurred while trying to upload the file/media
         */
        public static final int FILE_UPLOAD_FAILED = 1004;

        /**
         * The request is not ready yet and thus the reason could not be obtained.
         */
        public static final int NOT_READY = 1005;
    }

    public GenericFuture(GenericPacket tRequest) {
        super(tRequest);
    }

    /**
     * Result code of a successful response.
     */
    public static final int SUCCESS = 0;

    /**
     * Defaults to FAILED. Every fail variant overwrites it, so the last fail call decides the
     * reported reason.
     */
    private int failureReason = FailureReason.FAILED;

    public int getFailureReason() {
        return failureReason;
    }

    public synchronized DefaultClientFuture fail(int reason) {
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
    public synchronized boolean isSucceeded() {
        // A completed future counts as succeeded only if the response result code is SUCCESS (0).
        // A nonzero code makes isFailed true even after success().
        return super.isSucceeded() && ((GenericPacket) response).getResultCode() == SUCCESS;
    }

    @Override
    public synchronized boolean isFailed() {
        return super.isFailed() || ((GenericPacket) response).getResultCode() != SUCCESS;
    }

    public static GenericFuture createInvalid() {
        // Any concrete request satisfies the constructor; the NOT_READY reason is what marks this
        // future as invalid.
        GenericFuture future = new GenericFuture(new GetUnreadTimelinePostsRequest());
        future.fail(FailureReason.NOT_READY);
        return future;
    }

}
