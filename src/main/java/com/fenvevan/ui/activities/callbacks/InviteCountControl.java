package com.fenvevan.ui.activities.callbacks;

/**
 * Counts of incoming invites and contact suggestions of the current account.
 */
public interface InviteCountControl {

	void addOnInviteCountListener(OnInviteChangedListener listener);

	void removeOnInviteCountListener(OnInviteChangedListener listener);

	int getInviteCount();

	int getSuggestionCount();
}
