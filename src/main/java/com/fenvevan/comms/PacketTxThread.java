/*
 * Sends the queued requests of one ClientConnection. In each round it takes up to ten requests,
 * writes each one, then sleeps 250 ms, so it sends at most about forty packets a second. The loop
 * ends when exit is called, right after a logout command is written, on an interrupt, or on any
 * other error, which also disconnects the connection.
 */
package com.fenvevan.comms;

import android.annotation.SuppressLint;

import com.fenvevan.comms.future.RequestFuture;
import com.fenvevan.util.LogUtils;

import java.util.concurrent.atomic.AtomicInteger;

/** Thread that transmits packets at regular timed intervals */
public class PacketTxThread extends Thread {

    /**
     * Numbers the default thread names, starting at 1.
     */
    private static final AtomicInteger counter = new AtomicInteger(1);

    private boolean shouldRun = true;

    private static final int TX_THROTTLE_INTERVAL = 250;

    private static final int BURST_SIZE = 10;

    private ClientConnection connection;

    public PacketTxThread(String name, ClientConnection connection) {
        super(name);

        if (connection == null) {
            throw new IllegalArgumentException("connection may not be null");
        }
        this.connection = connection;
    }

    public PacketTxThread(ClientConnection connection) {
        this("PacketTxThread-" + counter.getAndIncrement(), connection);
    }

    public void exit() {
        // Clearing the flag stops further rounds; the interrupt wakes a thread that is sleeping,
        // which then leaves through InterruptedException.
        shouldRun = false;
        LogUtils.i("Exiting tx thread: " + getName());
        interrupt();
    }

    @SuppressLint("NewApi")
    @Override
    public void run() {
        LogUtils.i("Starting tx thread: " + getName());

        while (shouldRun) {
            try {
                // send up to BURST_SIZE packets at once
                for (int i = 0; i < BURST_SIZE && shouldRun; ++i) {
                    // A null request is skipped, and the burst goes on to the next slot.
                    RequestFuture requestFuture = connection.takeRequest();

                    if (requestFuture != null) {
                        connection.write(requestFuture);
                        if (connection.isLogoutCmd(requestFuture.getRequest())) {
                            // Returns right after writing the logout command, so nothing is sent
                            // after it and the terminating log line is not written.
                            return;
                        }
                    }
                }

                // don't burn the CPU and throttle TX
                Thread.sleep(TX_THROTTLE_INTERVAL);

            }
            catch (InterruptedException e) {
                LogUtils.d(getName() + " interrupted, probably due to a disconnect ");
                break;
            }
            catch (Throwable t) {
                LogUtils.e(getName(), t);
                // Any failure other than an interrupt disconnects the connection before the thread
                // ends.
                connection.disconnect();
                break;
            }
        }

        LogUtils.i("Terminating " + getName());
    }
}
