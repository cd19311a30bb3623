/*
 * Hosts the registration flow. It places the first fragment supplied by a RegistrationFragment
 * into the content frame, and passes transport and account switching through to a
 * TransportFragment. On back it returns the registration's account ids to the caller with a
 * cancelled result.
 */
package com.fenvevan.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.view.View;

import com.fenvevan.R;
import com.fenvevan.analytics.AnalyticsUtils;
import com.fenvevan.comms.Transport;
import com.fenvevan.datamodel.RegistrationFragment;
import com.fenvevan.ui.activities.callbacks.CoreControl;
import com.fenvevan.ui.activities.callbacks.WizardNavigationControl;
import com.fenvevan.ui.fragments.TransportFragment;

import java.util.ArrayList;

public class RegisterActivity extends ActionBarActivity implements CoreControl, WizardNavigationControl {

    TransportFragment mTransportFragment;

    /**
     * Fetched through getInstance with isNewUser false on each call; onCreate and onBackPressed
     * both use it.
     */
    private RegistrationFragment getRegistrationFragment() {
        final boolean isNewUser = false;
        return RegistrationFragment.getInstance(this, isNewUser);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        mTransportFragment = TransportFragment.getInstance(this);

        final RegistrationFragment regData = getRegistrationFragment();
        final View contentFrame = findViewById(R.id.content_frame);
        // The first fragment is added only when the layout provides content_frame.
        if (contentFrame != null) {
            // only add the initial fragment on a freshly created activity
            if (savedInstanceState == null) {
                final Fragment firstFragment = regData.getFirstFragment(this);
                getSupportFragmentManager().beginTransaction().add(R.id.content_frame, firstFragment).commit();
            }
        }
    }

    @Override
    public Transport getTransport() {
        return mTransportFragment.getTransport();
    }


    @Override
    public void switchAccountTo(long accountId) {
        mTransportFragment.switchAccountTo(accountId);
    }


    @Override
    protected void onStart() {
        super.onStart();
        AnalyticsUtils.activityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        AnalyticsUtils.activityStop(this);
    }

    @Override
    public void showWizardNavigation() {
    }

    @Override
    public void hideWizardNavigation() {
    }

    @Override
    public void onBackPressed() {
        // hand back the account ids gathered by the registration
        final Intent result = new Intent();
        // The ids are put under "failedAccountIds" with RESULT_CANCELED. This happens before
        // super.onBackPressed, so the result is already set when the activity finishes.
        final ArrayList<Long> failedAccountIds = getRegistrationFragment().getAccountIds();
        result.putExtra("failedAccountIds", failedAccountIds);
        setResult(Activity.RESULT_CANCELED, result);

        super.onBackPressed();
    }
}
