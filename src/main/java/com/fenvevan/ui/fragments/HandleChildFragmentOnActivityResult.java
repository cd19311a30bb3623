package com.fenvevan.ui.fragments;

import android.content.Intent;

/**
 * Lets an activity pass results on to child fragments registered by request code. In
 * checkChildFragmentsForResult, resultCode comes before requestCode.
 */
public interface HandleChildFragmentOnActivityResult
{
    /**
     * Handle the result
     * @param resultCode result code
     * @param requestCode request code
     * @param data intent data
     */
    public boolean checkChildFragmentsForResult(int resultCode, int requestCode, Intent data);

    /**
     * Add a requestCode to register for
     * @param activityrequestCode
     * @param childRequestCode
     */
    public void registerChildFragmentRequestCode(int activityrequestCode, int childRequestCode);
}
