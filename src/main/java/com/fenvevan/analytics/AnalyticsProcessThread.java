/*
 * Loops without end as the consumer of the AnalyticsUtils queue, waiting for each event and
 * handing it on to be sent.
 */
package com.fenvevan.analytics;

public class AnalyticsProcessThread extends Thread {

    @Override
    public void run() {
        while (true) {
            try {
                AnalyticsTrackEvent getEvent;
                getEvent = AnalyticsUtils.popEventQueue();
                AnalyticsUtils.processTrackEvent(getEvent);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}
