/*
 * Click listener that builds a plain-text ACTION_SEND intent. Its message is the tell_friends_msg
 * string filled in with the stored Mxit ID from PreferencesFragment. It starts that intent from
 * the held activity and then records an analytics event.
 */
package com.fenvevan.ui.actions;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.fenvevan.R;
import com.fenvevan.analytics.AnalyticsUtils;
import com.fenvevan.datamodel.PreferencesFragment;

/**
 * A non-UI action to open the Android Share Intent to allow the user to invite
 * his/her friends.
 */
public class TellFriendAction implements View.OnClickListener {

    private FragmentActivity mActivity;

    public TellFriendAction(FragmentActivity activity) {
        mActivity = activity;
    }

    @Override
    public void onClick(View v) {

        // With a null activity there is no context for preferences, strings or startActivity, so
        // the click is ignored and no event is tracked.
        if (mActivity != null) {
            // share intent
            PreferencesFragment prefs = PreferencesFragment.getInstance(mActivity);
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, mActivity.getString(R.string.tell_friends_msg, prefs.getMxitId()));
            sendIntent.setType("text/plain");
            mActivity.startActivity(sendIntent);

            AnalyticsUtils.trackEvent(mActivity, "User", "user.shareintentinvite", "");
        }
    }
}
