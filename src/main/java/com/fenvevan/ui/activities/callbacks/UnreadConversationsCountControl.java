package com.fenvevan.ui.activities.callbacks;

/**
 * Count of conversations of the current account that hold unread messages.
 */
public interface UnreadConversationsCountControl {

	void addOnUnreadConversationsCountListener(OnUnreadConversationsCountChangedListener listener);

	void removeOnUnreadConversationsCountListener(OnUnreadConversationsCountChangedListener listener);

	int getUnreadConversationsCount();
}
