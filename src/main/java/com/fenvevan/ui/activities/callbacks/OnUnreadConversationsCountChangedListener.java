/*
 * UnreadConversationsCountControl notifies it when the count of unread conversations changes.
 */
package com.fenvevan.ui.activities.callbacks;

public interface OnUnreadConversationsCountChangedListener {

	void onUnreadConversationsCountChanged(int unreadConversationsCount);
}
