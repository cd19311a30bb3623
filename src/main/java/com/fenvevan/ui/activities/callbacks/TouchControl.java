package com.fenvevan.ui.activities.callbacks;

import android.view.MotionEvent;

/**
 * Hands every touch the host activity dispatches to the registered listeners.
 */
public interface TouchControl {

	interface OnTouchEventListener {
		void onDispatchTouchEvent(MotionEvent event);
	}

	void addOnTouchEventListener(OnTouchEventListener listener);

	void removeOnTouchEventListener(OnTouchEventListener listener);
}
