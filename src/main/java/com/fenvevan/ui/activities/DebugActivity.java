/*
 * Debug screen showing the active account's address and Mxit ID, the push registration id stored
 * for that address, and a build-info line. updateFields reads every value fresh from
 * PreferencesFragment and Preferences. It runs once in onCreate and again from an account-change
 * listener registered with the preferences, so the labels follow account switches.
 */
package com.fenvevan.ui.activities;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.widget.TextView;

import com.fenvevan.R;
import com.fenvevan.comms.notifications.GCMUtils;
import com.fenvevan.datamodel.PreferencesFragment;
import com.fenvevan.datamodel.types.OnAccountChangeListener;
import com.fenvevan.preferences.Preferences;

public class DebugActivity extends ActionBarActivity {

    private TextView addressView;
    private TextView mxitidView;
    private TextView pushToken;
    private TextView versionBuildView;

    private OnAccountChangeListener mAccountChangeListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_debug);

        // The listener is created and registered only while the field is still null, so this
        // instance adds at most one listener.
        if (mAccountChangeListener == null) {
            PreferencesFragment prefs = PreferencesFragment.getInstance(this);
            mAccountChangeListener = new OnAccountChangeListener() {

                @Override
                public void accountChanged(String addr) {
                    // The address argument is ignored; updateFields re-reads whichever account is
                    // now current.
                    updateFields();
                }
            };
            prefs.addOnAccountChangeListener(mAccountChangeListener);
        }
        addressView = (TextView) findViewById(R.id.address_label);
        mxitidView = (TextView) findViewById(R.id.mxitid_label);
        pushToken = (TextView) findViewById(R.id.push_dsn_key_value);
        versionBuildView = (TextView) findViewById(R.id.version_build_info);
        updateFields();

    }

    public void updateFields() {

        PreferencesFragment prefs = PreferencesFragment.getInstance(this);

        addressView.setText(prefs.getAddress());
        mxitidView.setText(prefs.getMxitId());
        // The push id is looked up by the account address, so it changes when the account changes.
        pushToken.setText(GCMUtils.getRegistrationId(this, prefs.getAddress()));
        String embedid = Preferences.getEmbedid(this);

        String buildReleaseFlavour = "release";

        // Build type is fixed to release and the APK embed id to 0 in this text; only the stored
        // embed id comes from Preferences.
        versionBuildView.setText("BuildType=" + " " + buildReleaseFlavour + " " +
                "APKEmbedId=" + "0" + " " + "StoredEmbedId=" + embedid);

    }
}
