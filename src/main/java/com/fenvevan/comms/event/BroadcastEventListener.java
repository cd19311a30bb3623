package com.fenvevan.comms.event;

import android.os.Bundle;

/**
 * Callback for Event.subscribe; msgId carries the broadcast intent action.
 */
public interface BroadcastEventListener {
    /**
     * Notifies a broadcast event has been received
     *
     * @param msgId the action of the received event.
     * @param data the bundle containing event details
     */
    void onEvent(final String msgId, Bundle data);
}
