package com.fenvevan.markup.utility;

import android.content.Context;

/**
 * The interface to the client application MUST be factored through this class.
 */
public interface AppControl {
    /**
     * Get the context for the current client
     *
     * @return The {@link AppControl}'s Context
     */
    Context getContext();

    /**
     * Get the application state for the current client
     *
     * @return The {@link AppControl}'s application state
     */
    AppState getAppState();

    /**
     * Get the colour depth stack for the current client
     *
     * @return The {@link AppControl}'s {@link ColorStack}
     */
    ColorStack getColorStack();

    /**
     * Shows or hides the progress indicator.
     *
     * @param show Whether the indicator should be shown.
     */
    void showProgress(boolean show);

    /**
     * Flag for when new items are received.
     */
    void setIsNewItems(boolean isNewItems);

    /**
     * Neither method declares checked exceptions, so implementations must handle their own send
     * failures.
     */
    void performSubmit(String selectedLink);

    void sendMessage(String selectedOpenUrl, String address, int contactType, long threadId);
}
