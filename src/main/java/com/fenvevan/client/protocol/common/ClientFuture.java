package com.fenvevan.client.protocol.common;

/**
 * The result of an asynchronous I/O operation. You may also register to
 * receive event notification after a specified I/O operation completes;
 * use {@link #addListener(ClientFutureListener)}.
 *
 */
public interface ClientFuture {
  
    /**
     * Returns <tt>true</tt> if and only if this future is ready.
     * This method never block.
     * <p>
     * Being ready does not mean that the I/O operation succeeded.
     */
    boolean isReady();

    /**
     * Waits until this future is ready.
     */
    void join();

    /**
     * Waits for this future to be ready for the specified period of time.
     *
     * @param timeoutInMillis The timeout amount in milliseconds
     *               
     * @return <tt>true</tt> if the operation is finished before the timeout
     */
    boolean join(long timeoutInMillis);

    /**
     * Add an I/O future listener to be notified when an I/O operation
     * completes.  If the operation completes already, the specified listener is
     * immediately notified.
     *
     * @param listener The listener being added
     */
    void addListener(ClientFutureListener listener);

    /**
     * Remove the specified listener from this future. The specified listener is
     * no longer notified when this future is ready.
     *
     * @param listener The listener being removed
     */
    void removeListener(ClientFutureListener listener);
}
