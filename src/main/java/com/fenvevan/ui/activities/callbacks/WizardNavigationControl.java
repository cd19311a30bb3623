package com.fenvevan.ui.activities.callbacks;

/**
 * Shows or hides the host's wizard buttons; BaseFragment hides them on every view creation.
 */
public interface WizardNavigationControl {

	void showWizardNavigation();

	void hideWizardNavigation();
}
