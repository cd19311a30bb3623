package com.fenvevan.ui.activities.callbacks;

/**
 * Count of unread newsfeed (timeline) events of the current account.
 */
public interface NewsfeedCountControl {

	void addOnNewsfeedCountListener(OnNewsfeedCountChangedListener listener);

	void removeOnNewsfeedCountListener(OnNewsfeedCountChangedListener listener);

	int getNewsfeedCount();
}
