package com.fenvevan.ui.activities.callbacks;

/**
 * Hands the host activity's onPause and onResume to the registered listeners.
 */
public interface LifeCycleControl {

	interface OnLifeCycleListener {
		void onPause();

		void onResume();
	}

	void addOnLifeCycleListener(OnLifeCycleListener listener);

	void removeOnLifeCycleListener(OnLifeCycleListener listener);
}
