/*
 * Tracks one MXitRequest: the time it was sent and the response that completed it. start records
 * the send time and must be called before the future completes. Both success and fail require a
 * non-null response and store it. The outcome also depends on the response's error code:
 * isSucceeded needs code 0, and isFailed is true for any nonzero code even after success.
 */
package com.fenvevan.comms.future;

import com.fenvevan.client.protocol.common.DefaultClientFuture;
import com.fenvevan.client.protocol.packet.MXitInvalidRequest;
import com.fenvevan.client.protocol.packet.MXitInvalidResponse;
import com.fenvevan.client.protocol.packet.MXitRequest;
import com.fenvevan.client.protocol.packet.MXitResponse;
import com.fenvevan.util.LogUtils;

public class RequestFuture extends DefaultClientFuture {

    private MXitRequest request;
    private MXitResponse response;

    private long timeOut;
    private long sendTime;

    public RequestFuture(MXitRequest request) {
        // A null request is only logged, and the future is still built.
        if (request == null) {
            LogUtils.e("request may not be null");
        }
        this.request = request;
    }

    public RequestFuture(MXitRequest request, long timeOut) {
        this(request);
        this.timeOut = timeOut;
    }

    public MXitRequest getRequest() {
        return request;
    }

    public MXitResponse getResponse() {
        // Throws until the future has completed.
        if (!isReady())
            throw new IllegalStateException("Response is not ready yet.");
        return response;
    }

    public synchronized long getSendTime() {
        return this.sendTime;
    }

    public synchronized long getTimeout() {
        return timeOut;
    }

    public synchronized void setTimeout(long timeOut) {
        this.timeOut = timeOut;
    }

    public synchronized long getExecutionTime() {
        // Before start the send time is 0, so this returns the whole current time in milliseconds.
        return System.currentTimeMillis() - sendTime;
    }

    public synchronized RequestFuture success(MXitResponse response) {
        if (response == null)
            throw new NullPointerException("response cannot be null!");

        this.response = response;
        super.success();
        return this;
    }

    public synchronized RequestFuture fail(MXitResponse response) {
        if (response == null)
            throw new NullPointerException("response cannot be null!");

        this.response = response;
        super.fail();
        return this;
    }

    public synchronized void start() {
        // Calling start after the future has completed throws.
        if (this.isReady()) {
            throw new IllegalStateException("Future already started.");
        }
        this.sendTime = System.currentTimeMillis();
    }


    @Override
    public synchronized boolean isSucceeded() {
        // For example, success with a response whose error code is 5 makes isSucceeded false and
        // isFailed true.
        return super.isSucceeded() && response.getErrorCode() == 0;
    }

    @Override
    public synchronized boolean isFailed() {
        return super.isFailed() || response.getErrorCode() != 0;
    }

    public static RequestFuture createInvalid(MXitRequest request) {
        RequestFuture future = new RequestFuture(request);
        // The response field is set before setValue, so isSucceeded and isFailed can read its
        // error code.
        future.response = new MXitInvalidResponse(0, "");
        future.setValue(future.response);
        return future;
    }

    /**
     * Used while future has a place holder value.
     *
     * @return
     */
    public boolean isPlaceHolder() {
        // Compares the response's command code with 999, and throws if the future has not
        // completed.
        return getResponse().getCmd() == 999;
    }

    public static RequestFuture createPlaceHolder() {
        RequestFuture future = new RequestFuture(new MXitInvalidRequest(null, "Invalid Request"));
        // Fails with a real response object, so isPlaceHolder can read its command code without
        // throwing.
        future.fail(new MXitInvalidResponse(0, ""));
        return future;
    }
}
