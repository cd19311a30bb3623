/*
 * Lets the user change the password of the current account. onCreate builds the form with the set
 * button disabled and starts a cursor loader over the accounts table. onLoadFinished picks the row
 * flagged as current, keeps its id, client key and stored encrypted password in fields, and either
 * enables the button or closes the screen. onPasswordSetClick checks the old password against the
 * stored one unless the password was generated, encrypts the new one with the client key and sends
 * a profile update through the transport. On success the response listener writes the new password
 * back to the account row; every failure path reports through setError.
 */
package com.fenvevan.ui.activities;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.fenvevan.R;
import com.fenvevan.analytics.AnalyticsUtils;
import com.fenvevan.client.protocol.common.ClientFuture;
import com.fenvevan.client.protocol.common.ClientFutureListener;
import com.fenvevan.client.protocol.packet.MXitSetExtProfileRequest;
import com.fenvevan.client.protocol.util.Encryption;
import com.fenvevan.comms.Transport;
import com.fenvevan.comms.builder.UpdateProfileBuilder;
import com.fenvevan.comms.future.RequestFuture;
import com.fenvevan.datamodel.Query;
import com.fenvevan.datamodel.UserContract;
import com.fenvevan.ui.activities.callbacks.CoreControl;
import com.fenvevan.ui.activities.callbacks.WizardNavigationControl;
import com.fenvevan.ui.fragments.TransportFragment;
import com.fenvevan.ui.views.TextView;
import com.fenvevan.util.InflaterUtils;
import com.fenvevan.util.LogUtils;

public class PasswordActivity extends ActionBarActivity implements LoaderManager.LoaderCallbacks<Cursor>, CoreControl, WizardNavigationControl {
    private EditText oldPassword;
    private EditText newPassword;
    private EditText rePassword;
    private Button btnSet;
    private String mMxitId;
    private String mClientKey;
    /**
     * Stored encrypted password of the current account; it is decrypted with mClientKey to check
     * the old password the user types.
     */
    private String mPassCheck;
    /**
     * True when the account row's is_password_generated column is 1; the old-password field is
     * then hidden and not checked.
     */
    private boolean mIsPasswordGenerated;
    private boolean mIsGenerated;
    private TextView errorText;
    private ProgressBar progress;
    TransportFragment mTransportFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //Forcing TextViews to be created from a custom factory
        LayoutInflater.from(this).setFactory(InflaterUtils.getTextViewFactory());
        super.onCreate(savedInstanceState);

        // Obtained before the layout is set, so getTransport and switchAccountTo can delegate to
        // it.
        mTransportFragment = TransportFragment.getInstance(this);

        setContentView(R.layout.password_fragment);
        errorText = (TextView) findViewById(R.id.errorPassword);
        oldPassword = (EditText) findViewById(R.id.old_password);
        newPassword = (EditText) findViewById(R.id.new_password);
        rePassword = (EditText) findViewById(R.id.new_password_reenter);
        btnSet = (Button) findViewById(R.id.btn_set);
        // Stays disabled until onLoadFinished has read the current account, so a click cannot run
        // before the id and key are loaded.
        btnSet.setEnabled(false);
        progress = (ProgressBar) findViewById(R.id.progress_new_profile);

        // Loader id 1 is the only loader here; onCreateLoader ignores both id and args.
        getSupportLoaderManager().initLoader(1, null, this);
    }

    /**
     * Click handler for the set button. Each rejection calls setError, which re-enables the button
     * and hides the progress bar. The surrounding try sends any exception, for example from
     * decrypt or encrypt, to one generic message.
     */
    public void onPasswordSetClick(View v) {

        try {

            //the old password is only asked for when the current one was not generated
            if (!mIsPasswordGenerated) {
                // check if old password matches.
                if ( TextUtils.isEmpty( oldPassword.getText().toString()) ) {
                    Toast.makeText(this, "Old password cannot be empty.", Toast.LENGTH_SHORT).show();
                    setError("Old password cannot be empty.");
                    return;
                }

                // The stored password is decrypted with the client key and compared as plain text
                // with what was typed.
                String checkPass = Encryption.decrypt(mClientKey, String.valueOf(mPassCheck));

                if ( !checkPass.equals( oldPassword.getText().toString() ) ) {
                    Toast.makeText(this, "Old password is incorrect.", Toast.LENGTH_SHORT).show();
                    setError("Old password is incorrect.");
                    return;
                }
            }

            String rePass = String.valueOf(rePassword.getText());
            String newPass = String.valueOf(newPassword.getText());
            // A mismatch stops here and leaves the button enabled, so the user can correct the
            // fields and retry.
            if (!newPass.equals(rePass)) {
                Toast.makeText(this, "New passwords do not match.", Toast.LENGTH_SHORT).show();
                setError("New passwords do not match.");
            } else {
                // Reads newPassword again rather than using newPass; both hold the same text at
                // this point.
                final String newEncPass = Encryption.encrypt(mClientKey, String.valueOf(newPassword.getText()));

                // The button stays disabled and progress stays visible until a listener callback
                // reports back, so repeated clicks cannot send the request twice.
                btnSet.setEnabled(false);
                progress.setVisibility(View.VISIBLE);
                errorText.setText("");
                final RequestFuture requestFuture = new UpdateProfileBuilder()
                        .setMxitId(mMxitId)
                        .setPassword(newEncPass).sendRequest(getTransport());

                // Both callbacks hand their work to runOnUiThread before touching views or showing
                // toasts.
                requestFuture.addListener(new ClientFutureListener() {
                    @Override
                    public void operationComplete(ClientFuture future) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (requestFuture.isSucceeded()) {


                                    LogUtils.d("Password set success.");
                                    ContentValues values = new ContentValues();
                                    // The values come from the request that was sent. Its pin
                                    // becomes the stored password, and its msisdn selects the
                                    // account row by mxit_id. is_password_generated is cleared, so
                                    // the next visit asks for the old password.
                                    MXitSetExtProfileRequest req = (MXitSetExtProfileRequest)requestFuture.getRequest();
                                    values.put("password", req.getMsPin());
                                    values.put("is_password_generated", 0);
                                    getContentResolver().update(UserContract.Accounts.CONTENT_URI, values, "mxit_id = ?", new String[]{req.getMsisdn()});

                                    //Setting password success
                                    Toast.makeText(PasswordActivity.this, "Password changed.", Toast.LENGTH_SHORT).show();
                                    finish();
                                } else {

                                    // The server's error text is shown when present; otherwise a
                                    // generic message is shown.
                                    String errMsg = requestFuture.getResponse().getErrorMsg();
                                    setError((TextUtils.isEmpty(errMsg)) ? "The password could not be set." : errMsg);
                                }
                            }
                        });
                    }

                    @Override
                    public void exceptionCaught(ClientFuture future, Throwable throwable) {
                        LogUtils.e("Got Exception caught.", throwable);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setError("The password could not be set.");
                                Toast.makeText(PasswordActivity.this, "The password could not be set.", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                });
            }
        } catch (Exception ex) {
            setError("Could not change password for some reason.");
            Toast.makeText(this, "Could not change password for some reason.", Toast.LENGTH_SHORT).show();
            ex.printStackTrace();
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
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Loads every account row with no selection clause; the current account is chosen in
        // onLoadFinished.
        return new CursorLoader(this, UserContract.Accounts.CONTENT_URI, Query.Accounts.getProjection(), null, null, null);

    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Walks the rows until one has is_current equal to 1, then stops. If no row matches, the
        // fields stay unset and the button stays disabled.
        if (cursor != null && cursor.moveToFirst()) {
            //used to get the current account
            int currId;
            do {
                currId = cursor.getInt(cursor.getColumnIndex("is_current"));
                if (currId == 1) {
                    // read the current account
                    mMxitId = Query.Accounts.MXIT_ID.getString(cursor);
                    mIsPasswordGenerated = (Query.Accounts.IS_PASSWORD_GENERATED.getInt(cursor) == 1);
                    mIsGenerated = (Query.Accounts.IS_GENERATED.getInt(cursor) == 1);
                    mClientKey = Query.Accounts.CLIENT_KEY.getString(cursor);
                    mPassCheck = Query.Accounts.PASSWORD.getString(cursor);

                    // An account flagged is_generated gets a toast and the screen closes; any
                    // other account gets the button enabled.
                    if (mIsGenerated) {
                        Toast.makeText(this, "You need to set a Mxit ID before changing your password.", Toast.LENGTH_SHORT).show();
                        finish();
                    } else {
                        btnSet.setEnabled(true);
                    }

                    if ( mIsPasswordGenerated ) {
                        oldPassword.setVisibility(View.GONE);
                    }
                    break;
                }
            } while (cursor.moveToNext());
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    /**
     * Returns the form to an editable state: the button is re-enabled, progress is hidden and the
     * message is shown.
     */
    private void setError(String message) {
        btnSet.setEnabled(true);
        progress.setVisibility(View.GONE);
        errorText.setText(message);
    }

    /**
     * Analytics start and stop are paired with the activity's visible lifetime.
     */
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

    /**
     * Wizard navigation requests are accepted but have no effect on this screen.
     */
    @Override
    public void showWizardNavigation() {
    }

    @Override
    public void hideWizardNavigation() {
    }
}
