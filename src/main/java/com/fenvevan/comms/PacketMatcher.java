/*
 * Tracks the in-flight requests of one ClientConnection by sequence number and disconnects that
 * connection when any of them outlives its timeout. start sets the timeout, starts the future and
 * adds it. The first add after a stop creates a daemon Timer that checks the table once a second.
 * remove takes a future out of the table, failing it if the result is FAILED. When a check finds a
 * timeout, the timer is cancelled and the connection is disconnected with PACKET_TIMEOUT; the next
 * add starts a new timer. takeFutures stops the timer, empties the table and returns what was
 * pending.
 */
package com.fenvevan.comms;

import com.fenvevan.R;
import com.fenvevan.client.protocol.common.DefaultClientFuture;
import com.fenvevan.comms.future.RequestFuture;
import com.fenvevan.comms.type.SessionState;
import com.fenvevan.util.LogUtils;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Records packets that were sent and watches timeouts thereof.
 */
public class PacketMatcher {

    /**
     * 5 * 60 * 1000 = 300000 ms, which is five minutes, applied by start to every request.
     */
    public static final long TIMEOUT = 5 * 60 * 1000L;

    private static final int TIMER_INTERVAL = 1000;

    private static final boolean DEBUG = false;

    /**
     * Keyed by request sequence; a second future with the same sequence replaces the first.
     */
    private Hashtable<Integer, RequestFuture> futures = new Hashtable<Integer, RequestFuture>();

    private Timer timer;

    private ClientConnection connection;

    public PacketMatcher(ClientConnection connection) {
        if (connection == null) {
            throw new IllegalArgumentException("connection may not be null");
        }
        this.connection = connection;
    }

    public void start(RequestFuture requestFuture) {
        requestFuture.setTimeout(TIMEOUT);
        requestFuture.start();
        add(requestFuture);
    }

    public RequestFuture add(RequestFuture future) {
        synchronized (this) {
            futures.put(future.getRequest().getSequence(), future);
            if (timer == null) {
                // A null timer means the previous one was stopped or there never was one, so any
                // add re-arms the checks.
                startTimer();
            }
            return future;
        }
    }

    public RequestFuture remove(int sequence, DefaultClientFuture.CoreFutureResult result) {
        RequestFuture future;
        synchronized (this) {
            future = futures.remove(Integer.valueOf(sequence));
        }

        // Only a FAILED result fails the future. A null or any other result just removes it and
        // leaves completion to the caller.
        if (future != null && result != null && result == DefaultClientFuture.CoreFutureResult.FAILED) {
            future.fail();
        }
        return future;
    }

    public RequestFuture remove(int sequence) {
        return remove(sequence, null);
    }

    public ArrayList<RequestFuture> getFutures() {
        ArrayList<RequestFuture> list = new ArrayList<RequestFuture>();
        synchronized (this) {
            // The copy is taken under the lock, so callers can iterate it without holding the
            // lock.
            list.addAll(futures.values());
        }
        return list;
    }

    public ArrayList<RequestFuture> takeFutures() {
        stop();

        synchronized (this) {
            // getFutures locks the same monitor again, which is allowed because Java monitors are
            // reentrant.
            ArrayList<RequestFuture> list = getFutures();
            futures.clear();
            return list;
        }
    }

    private void startTimer() {
        // The daemon flag keeps the timer thread from keeping the process alive.
        timer = new Timer("FutureTimeout", true);
        timer.schedule(new FutureTimerTask(), TIMER_INTERVAL, TIMER_INTERVAL);
    }

    void stop() {
        try {
            synchronized (this) {
                if (timer != null) {
                    timer.cancel();
                    timer = null;
                }
            }
        }
        catch (Throwable e) {
            LogUtils.e("", e);
        }
    }

    protected ArrayList<RequestFuture> checkTimeoutOut() {
        ArrayList<RequestFuture> timedOutFutures = new ArrayList<RequestFuture>();

        long current = System.currentTimeMillis();

        Iterator<RequestFuture> i = getFutures().iterator();
        while (i.hasNext()) {
            RequestFuture future = i.next();
            // Timed-out futures stay in the table. For example, a request sent at 1000 ms with a
            // 300000 ms timeout counts as timed out from 301000 ms on, since 300000 >= 300000.
            if (current - future.getSendTime() >= future.getTimeout()) {
                timedOutFutures.add(future);
            }
        }

        return timedOutFutures;
    }

    class FutureTimerTask extends TimerTask {

        /** whether or not we are currently running */
        private AtomicBoolean running = new AtomicBoolean(false);

        @Override
        public void run() {
            // compareAndSet lets only one run proceed at a time; an overlapping run logs and does
            // nothing.
            if (running.compareAndSet(false, true)) {
                try {
                    // check for time out
                    ArrayList<RequestFuture> timeoutList = checkTimeoutOut();

                    if (DEBUG) {
                        if (getFutures().size() + timeoutList.size() > 0) {
                            // we are actually doing something ...
                            LogUtils.d("MxitId=" + connection.getAccount().getMxitId()
                                + " pending=" + getFutures().size() + " timed out="
                                + timeoutList.size());
                        }
                    }

                    if (timeoutList.size() > 0) {
                        // we timed out
                        stop();

                        StringBuilder sb = new StringBuilder();
                        sb.append("The following requests timed out:\n");

                        int index = 0;
                        Iterator<RequestFuture> i = timeoutList.iterator();
                        while (i.hasNext()) {
                            RequestFuture f = i.next();
                            sb.append(" ").append(index++).append(": ").append(f.getRequest())
                                .append("\n");
                        }

                        LogUtils.w(sb.toString());

                        connection.disconnect(SessionState.ConnectionOfflineState.PACKET_TIMEOUT,
                            connection.getContext().getResources().getString(R.string.packet_timeout));
                    }
                }
                finally {
                    // The flag is cleared in finally, so an exception cannot leave later runs
                    // skipped for good.
                    running.set(false);
                }
            }
            else {
                LogUtils.w("FutureTimeout skipped still busy with previous session");
            }
        }
    }
}
