/*
 * Generic future used by FutureMatcher. It holds the request, records the send time in start, and
 * stores the response in success. Request and response are stored as Object, so getResponse casts
 * to the type parameter without a check.
 */
package com.fenvevan.comms.future;

import com.fenvevan.client.protocol.common.DefaultClientFuture;
import com.fenvevan.util.LogUtils;

public class TimedFuture<Request, Response, Key> extends DefaultClientFuture {

    /**
     * Protected, so subclasses can read the stored response directly.
     */
    protected Object request;
    protected Object response;

    private long timeOut;
    private long sendTime;

    public TimedFuture(Object request) {
        // A null request is only logged, and the future is still built.
        if (request == null) {
            LogUtils.e("request may not be null");
        }
        this.request = request;
    }

    public TimedFuture(Object request, long timeOut) {
        this(request);
        this.timeOut = timeOut;
    }

    public Object getRequest() {
        return request;
    }

    @SuppressWarnings("unchecked")
    public Response getResponse() {
        if (!isReady())
            throw new IllegalStateException("Response is not ready yet.");
        return (Response) response;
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

    public synchronized TimedFuture success(Response response) {
        if (response == null)
            throw new NullPointerException("response cannot be null!");

        this.response = response;
        super.success();
        return this;
    }

    public synchronized void start() {
        // Calling start after the future has completed throws, which is what FutureMatcher.watch
        // relies on.
        if (this.isReady()) {
            throw new IllegalStateException("Future already started.");
        }
        this.sendTime = System.currentTimeMillis();
    }


    /**
     * Builds a future that has already failed and has no response, so getResponse returns null
     * instead of throwing.
     */
    public static <Request, Response> TimedFuture createFailed(Request request) {
        TimedFuture future = new TimedFuture(request);
        future.fail();
        return future;
    }

}
