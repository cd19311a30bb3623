package com.fenvevan.client.protocol.common;

/**
 * An {@link ClientFuture} listener that is notified when an I/O operation has been
 * completed. The user can "attach" a listener to retrieve the operation
 * status.
 *
 */

public interface ClientFutureListener {
	/**
	 * This method is called when the requested I/O operation completes.
	 *
	 * @param future The object the caused this event. This will be hold the
	 * result of the I/O operation
	 */
	void operationComplete(ClientFuture future);

	/**
	 * This method is called after an Exception is thrown from the
	 * {@link #operationComplete(ClientFuture)} call.
	 *
	 * @param future The object the caused this event. This will be hold the
	 * result of the I/O operation
	 * @param cause The exception that was thrown from the
	 * {@link #operationComplete(ClientFuture)} call
	 */
	void exceptionCaught(ClientFuture future, Throwable cause);
}
