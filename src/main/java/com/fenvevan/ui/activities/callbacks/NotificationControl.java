package com.fenvevan.ui.activities.callbacks;

public interface NotificationControl {

	/**
	 * Clears the message notifications shown for the account with this address.
	 */
	void cancelNotifications(String address);
}
