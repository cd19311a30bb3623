/*
 * InviteCountControl notifies it when the invite or suggestion count changes.
 */
package com.fenvevan.ui.activities.callbacks;

public interface OnInviteChangedListener {

	void onInviteCountChanged(int inviteCount);

	void onSuggestionCountChanged(int suggestionCount);
}
