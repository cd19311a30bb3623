package com.fenvevan.ui.activities.callbacks;

public interface NotificationControl {

	/**
	 * Clears the message notification shown for the chat with this address.
	 */
	void cancelNotifications(String address);
}
