/*
 * Tracks outstanding requests by key so that an incoming response can be paired with the future
 * that sent it. watch starts the future's clock and stores it. matchResponse asks the Matcher for
 * the response's key and lets the Matcher confirm the pair. On a match it removes the entry and
 * has the Matcher complete the future. A daemon timer, created with the first entry and cancelled
 * when the table empties, checks every second for entries older than the timeout. Timed-out
 * entries are logged and the timer is stopped, but the entries stay in the table.
 */
package com.fenvevan.comms.future;

import com.fenvevan.util.LogUtils;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * This class provides a mechanism to monitor requests and response messages.
 */
public class FutureMatcher<Request, Response, Key> {
    /**
     * While false, the pending and timed-out counts are not logged on each tick.
     */
    private static final boolean DEBUG = false;
    /**
     * Two minutes in milliseconds, which is 120000.
     */
    public static final long TIMEOUT = 2 * 60 * 1000;

    private static final int TIMER_INTERVAL = 1000;

    /**
     * Hashtable locks each single call, but adding or removing together with starting or stopping
     * the timer is done under this object's lock.
     */
    private Hashtable<Key, TimedFuture<Request, Response, Key>> futures = new Hashtable<Key, TimedFuture<Request, Response, Key>>();
    private Matcher matcher;
    private Timer timer;


    public FutureMatcher(Matcher matcher) {
        if (matcher == null)
            throw new RuntimeException("matcher may not be null");
        this.matcher = matcher;
    }

    public void watch(Key key, TimedFuture<Request, Response, Key> future) {
        if (matcher == null)
            throw new RuntimeException("Response matcher may not be null");
        // Every watched future gets the same two-minute timeout, replacing any value it was built
        // with, and start throws if the future has already completed.
        future.setTimeout(TIMEOUT);
        future.start();
        // Watching a second future under the same key replaces the first, which can then no longer
        // be matched.
        add(key, future);
    }

    private void add(Key key, TimedFuture<Request, Response, Key> future) {
        synchronized (this) {
            futures.put(key, future);
            // The timer is started only when none is running, and stopTimer sets it back to null
            // so the next add starts a new one.
            if (timer == null) startTimer();
        }
    }

    /**
     * Supplies the key a response is filed under, confirms that a request and response belong
     * together, and completes the future with the response.
     */
    public interface Matcher<Request, Response, Key> {
        boolean match(Request request, Response response);

        Key getKey(Response response);

        void setResponse(TimedFuture<Request, Response, Key> future, Response response);
    }

    /**
     * An exception from the matcher is logged and becomes a null key, so matchResponse and
     * getRequest ignore that response.
     */
    private Object getKey(Object response) {
        Object key = null;
        try {
            key = matcher.getKey(response);
        } catch (Exception e) {
            LogUtils.e("Could not get response key", e);
        }
        return key;
    }

    /**
     * An exception from the matcher is logged and treated as no match.
     */
    private boolean isMatch(Object request, Object response) {
        boolean match = false;
        try {
            match = matcher.match(request, response);
        } catch (Exception e) {
            LogUtils.e("Could not match response", e);
        }
        return match;
    }

    public void matchResponse(Object response) {
        Key key = (Key) getKey(response);
        if (key != null) {
            TimedFuture<Request, Response, Key> future = futures.get(key);
            // Finding an entry by key is not enough on its own; the matcher must also confirm the
            // pair before the future is completed.
            if (future != null && isMatch(future.getRequest(), response)) {
                // The entry is removed before the future is completed, so a second response with
                // the same key finds nothing.
                remove(key);
                matcher.setResponse(future, response);
            }
        }
    }

    /**
     * Looks up the paired request the same way matchResponse does, but leaves the entry in the
     * table.
     */
    public Object getRequest(Object response) {
        Object request = null;
        Key key = (Key) getKey(response);
        if (key != null) {
            TimedFuture<Request, Response, Key> future = futures.get(key);
            if (future != null && isMatch(future.getRequest(), response)) {
                request = future.getRequest();
            }
        }
        return request;
    }

    public TimedFuture<Request, Response, Key> remove(Key key) {
        synchronized (this) {
            TimedFuture<Request, Response, Key> future = futures.remove(key);
            // Removing the last entry cancels the timer.
            if (futures.size() == 0) stopTimer();
            return future;
        }
    }

    /**
     * Monitored responses.
     *
     * @return
     */
    public synchronized ArrayList<TimedFuture<Request, Response, Key>> getFutures() {
        // Returns a copy, so callers can iterate without holding the lock while entries are added
        // or removed.
        ArrayList<TimedFuture<Request, Response, Key>> futureList = new ArrayList<TimedFuture<Request, Response, Key>>();
        futureList.addAll(futures.values());
        return futureList;
    }

    /**
     * Take all monitored responses and clear the list.
     *
     * @return
     */
    public ArrayList<TimedFuture<Request, Response, Key>> takeFutures() {
        // Stops the timer and clears every entry, returning the futures that were removed.
        this.stopTimer();
        synchronized (this) {
            ArrayList<TimedFuture<Request, Response, Key>> futureList = getFutures();
            futures.clear();
            stopTimer();
            return futureList;
        }
    }

    private void startTimer() {
        // A daemon thread does not keep the process alive, and the first check runs one second
        // after the timer starts.
        timer = new Timer("FutureMatcherTimeout", true);
        timer.schedule(new FutureTimerTask(), TIMER_INTERVAL, TIMER_INTERVAL);
    }

    protected void stopTimer() {
        try {
            synchronized (this) {
                if (timer != null) {
                    timer.cancel();
                    timer = null;
                }
            }
        } catch (Throwable e) {
            LogUtils.e("", e);
        }
    }

    /**
     * An entry started at time t is reported once the current time reaches t + 120000, because the
     * test is greater than or equal.
     */
    protected ArrayList<TimedFuture<Request, Response, Key>> checkTimeoutOut() {
        ArrayList<TimedFuture<Request, Response, Key>> timedOut = new ArrayList<TimedFuture<Request, Response, Key>>();

        long currentTime = System.currentTimeMillis();

        ArrayList<TimedFuture<Request, Response, Key>> futureList = getFutures();
        for (TimedFuture<Request, Response, Key> future : futureList) {
            if ((currentTime - future.getStartTime()) >= TIMEOUT) timedOut.add(future);
        }

        return timedOut;
    }

    class FutureTimerTask extends TimerTask {
        private AtomicBoolean running = new AtomicBoolean(false);

        @Override
        public void run() {
            // A tick that finds the previous run still busy is skipped and logged instead of
            // running the check again.
            if (running.compareAndSet(false, true)) {
                try {
                    ArrayList<TimedFuture<Request, Response, Key>> timedOut = checkTimeoutOut();
                    if (DEBUG && (getFutures().size() + timedOut.size()) > 0) {
                        LogUtils.d("Pending=" + getFutures().size() + " timed out=" + timedOut.size());
                    }

                    if (timedOut.size() > 0) {
                        // The first timeout stops the timer, so no more checks run until the table
                        // empties and a new add starts a fresh timer.
                        stopTimer();
                        StringBuilder sb = new StringBuilder("The following requests timed out:\n");
                        int idx = 0;
                        for (TimedFuture<Request, Response, Key> future : timedOut) {
                            sb.append("  " + idx++ + ": " + future.getRequest() + "\n");
                        }
                        LogUtils.w(sb.toString());
                    }
                } finally {
                    // The flag is reset in finally, so an exception during a check does not block
                    // later ticks.
                    running.set(false);
                }
            } else {
                LogUtils.w("FutureTimeout skipped still busy with previous session");
            }
        }
    }


}
