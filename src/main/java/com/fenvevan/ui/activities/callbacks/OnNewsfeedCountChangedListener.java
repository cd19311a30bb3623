/*
 * NewsfeedCountControl notifies it when the unread newsfeed count changes.
 */
package com.fenvevan.ui.activities.callbacks;

public interface OnNewsfeedCountChangedListener {

	void onNewsfeedCountChanged(int newsfeedCount);
}
