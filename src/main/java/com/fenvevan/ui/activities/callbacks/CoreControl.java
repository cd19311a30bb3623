package com.fenvevan.ui.activities.callbacks;

import com.fenvevan.comms.Transport;

/**
 * Implemented by the activities that host fragments and dialogs which talk to the server.
 */
public interface CoreControl {

	Transport getTransport();

	void switchAccountTo(long accountId);
}
