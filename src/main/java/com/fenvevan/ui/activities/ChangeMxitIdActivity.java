/*
 * Lets the current account change its Mxit ID and, when its password was generated, set a password
 * first. A cursor loader over the accounts table finds the row with is_current = 1, fills in the
 * client key, the generated flag and the form, and enables the change button. For a generated
 * account, onChangeClick encrypts the new password with the client key and sends a profile update.
 * On success it stores the password locally and only then requests the ID change. Otherwise the ID
 * change is sent directly. Request callbacks post to runOnUiThread before touching any views.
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
import com.fenvevan.util.PhoneUtils;

public class ChangeMxitIdActivity extends ActionBarActivity implements LoaderManager.LoaderCallbacks<Cursor>,
        CoreControl, WizardNavigationControl {

    /**
     * Supplies the Transport for both requests; it is set in onCreate, so getTransport must not
     * run before that.
     */
    private TransportFragment mTransportFragment;

    private EditText newMxitId;
    private EditText newPassword;
    private EditText rePassword;
    private ProgressBar progress;
    private Button btnChange;

    /**
     * Set from the current account row; it decides whether the password fields show and which path
     * onChangeClick takes. It stays false until the loader delivers.
     */
    private boolean mIsGenerated;

    private TextView errorText;

    /**
     * The current account's ID, client key (the encryption key for a new password) and display
     * name, all filled in onLoadFinished.
     */
    private String mMxitId;
    private String displayName;
    private String mClientKey;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LayoutInflater.from(this).setFactory(InflaterUtils.getTextViewFactory());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mxitid_fragment);
        errorText = (TextView) findViewById(R.id.mxitid_error_message);
        newMxitId = (EditText) findViewById(R.id.login_username);
        newPassword = (EditText) findViewById(R.id.new_password);
        rePassword = (EditText) findViewById(R.id.new_password_reenter);
        btnChange = (Button) findViewById(R.id.btn_changeMxitId);
        // Stays disabled until onLoadFinished finds the current account, so clicks through it wait
        // for mMxitId and mClientKey to be loaded.
        btnChange.setEnabled(false);
        progress = (ProgressBar) findViewById(R.id.progress_new_profile);

        mTransportFragment = TransportFragment.getInstance(this);
        // Loader id 0 queries the accounts; results arrive in onLoadFinished.
        getSupportLoaderManager().initLoader(0, null, this);
    }

    public void onChangeClick(View view) {
        // Checks run in order: empty ID, then, for generated accounts, empty password, then a
        // mismatched re-entry. Each failure shows a toast and a field error and sends nothing.
        if (TextUtils.isEmpty(newMxitId.getText().toString())) {
            Toast.makeText(ChangeMxitIdActivity.this, "Your Mxit ID can not be empty.", Toast.LENGTH_SHORT).show();
            newMxitId.setError("Your Mxit ID can not be empty.");
        } else if (mIsGenerated) {

            String rePass = String.valueOf(rePassword.getText());
            String newPass = String.valueOf(newPassword.getText());
            if (TextUtils.isEmpty(newPass)) {
                Toast.makeText(ChangeMxitIdActivity.this, "Your password can not be empty.", Toast.LENGTH_SHORT).show();
                newPassword.setError("Your password can not be empty.");
            } else if (!newPass.equals(rePass)) {
                Toast.makeText(ChangeMxitIdActivity.this, "New passwords do not match.", Toast.LENGTH_SHORT).show();
                rePassword.setError("New passwords do not match.");
            } else {
                try {
                    // The current account's client key is the encryption key; if encrypt throws,
                    // setPassword is skipped and no request is sent.
                    String newEncPass = Encryption.encrypt(mClientKey, String.valueOf(newPassword.getText()));
                    setPassword(newEncPass);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                progress.setVisibility(View.VISIBLE);
            }

        } else {
            setMxitId(newMxitId.getText().toString());
            progress.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sends the ID change. On success the activity closes; on failure a message goes into
     * errorText and the form stays open for another try.
     */
    private void setMxitId(String newMxitId) {
        // Clears any earlier message before the new request.
        setError("");
        final RequestFuture fId = getTransport().updateMxitId(newMxitId);
        fId.addListener(new ClientFutureListener() {
            @Override
            public void operationComplete(ClientFuture clientFuture) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progress.setVisibility(View.GONE);
                        if (fId.isSucceeded()) {
                            LogUtils.d("Mxit ID updated.");
                            Toast.makeText(ChangeMxitIdActivity.this, "Mxit ID updated.", Toast.LENGTH_SHORT).show();
                            finish();
                        } else {
                            String errMsg;
                            // Listed response error codes map to dedicated string resources; any
                            // other code uses the server's message. An empty message falls back to
                            // error_mxitid_general.
                            switch (fId.getResponse().getErrorCode()) {
                            case -1:
                                errMsg = getString(R.string.error_mxitid_format);
                                break;
                            case -2:
                                errMsg = getString(R.string.error_mxitid_reserved);
                                break;
                            case -3:
                                errMsg = getString(R.string.error_mxitid_inuse);
                                break;
                            case -5:
                                errMsg = getString(R.string.error_mxitid_change);
                                break;
                            default:
                                errMsg = fId.getResponse().getErrorMsg();
                            }
                            setError(TextUtils.isEmpty(errMsg) ? getString(R.string.error_mxitid_general) : errMsg);
                        }
                    }
                });
            }

            @Override
            public void exceptionCaught(ClientFuture clientFuture, Throwable throwable) {
                LogUtils.e("Mxit id - Exception caught.", throwable);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progress.setVisibility(View.GONE);
                        setError(getString(R.string.error_mxitid_general));
                    }
                });
            }
        });

    }

    /**
     * Sends a profile update with the current Mxit ID and the encrypted password. setMxitId is
     * called only from its success branch, so the two requests run one after the other and no ID
     * change is sent when the password update fails.
     */
    private void setPassword(String newEncPass) {
        setError("");
        rePassword.setError(null);
        newPassword.setError(null);
        final RequestFuture f = new UpdateProfileBuilder().setMxitId(mMxitId).setPassword(newEncPass)
                .sendRequest(getTransport());
        f.addListener(new ClientFutureListener() {
            @Override
            public void operationComplete(ClientFuture clientFuture) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (f.isSucceeded()) {
                            LogUtils.d("Password set success.");
                            ContentValues values = new ContentValues();
                            MXitSetExtProfileRequest request = (MXitSetExtProfileRequest) f.getRequest();
                            // Values are read back from the sent request, not from the form. Its
                            // pin is stored as the account password and the generated flag is
                            // cleared on the row whose mxit_id equals the request's msisdn.
                            values.put("password", request.getMsPin());
                            values.put("is_password_generated", 0);
                            LogUtils.d("Change the password for " + request.getMsisdn());

                            getContentResolver().update(UserContract.Accounts.CONTENT_URI, values,
                                    "mxit_id = ?", new String[] {
                                        request.getMsisdn()
                                    });

                            Toast.makeText(ChangeMxitIdActivity.this, "Password changed.", Toast.LENGTH_SHORT).show();

                            // Progress is left visible here because setMxitId's callbacks hide it
                            // when the ID request ends; the ID used is whatever is in the field at
                            // this moment.
                            setMxitId(newMxitId.getText().toString());
                        } else {
                            progress.setVisibility(View.GONE);
                            String errMsg = f.getResponse().getErrorMsg();
                            setError(TextUtils.isEmpty(errMsg) ? "The password could not be set." : errMsg);
                        }
                    }
                });
            }

            @Override
            public void exceptionCaught(ClientFuture clientFuture, Throwable throwable) {
                LogUtils.e("Password -  Exception caught.", throwable);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progress.setVisibility(View.GONE);
                        setError("The password could not be set.");
                    }
                });
            }
        });
    }

    private void setError(String s) {
        errorText.setText(s);
    }

    @Override
    public Transport getTransport() {
        return mTransportFragment.getTransport();
    }

    @Override
    public void switchAccountTo(long accountId) {
        mTransportFragment.switchAccountTo(accountId);
    }

    /**
     * This activity has no wizard navigation, so both callbacks do nothing.
     */
    @Override
    public void showWizardNavigation() {
    }

    @Override
    public void hideWizardNavigation() {
    }

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        // With no selection every account row is returned, and the current one is picked out in
        // onLoadFinished.
        return new CursorLoader(this, UserContract.Accounts.CONTENT_URI, Query.Accounts.getProjection(), null, null,
                null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        if (cursor != null && cursor.moveToFirst()) {
            do {
                // Reads is_current by column name, so the projection must include it. The first
                // row with value 1 is used and the loop returns; if no row has it, the button
                // stays disabled.
                int isCurrent = cursor.getInt(cursor.getColumnIndex("is_current"));
                if (isCurrent == 1) {
                    mMxitId = Query.Accounts.MXIT_ID.getString(cursor);
                    mIsGenerated = Query.Accounts.IS_GENERATED.getInt(cursor) == 1;
                    mClientKey = Query.Accounts.CLIENT_KEY.getString(cursor);
                    displayName = Query.Accounts.DISPLAY_NAME.getString(cursor);
                    newPassword.setVisibility(mIsGenerated ? View.VISIBLE : View.GONE);
                    rePassword.setVisibility(mIsGenerated ? View.VISIBLE : View.GONE);
                    btnChange.setText(mIsGenerated ? R.string.change_mxit_id : R.string.update);
                    btnChange.setEnabled(true);

                    // For a generated account, an ID the user already typed is kept when the
                    // loader redelivers; an empty field is prefilled from
                    // PhoneUtils.getEmailStartString. A non-generated account always shows its
                    // stored ID.
                    String currentMxitId = newMxitId.getText().toString();

                    newMxitId.setText(mIsGenerated ? (TextUtils.isEmpty(currentMxitId) ? PhoneUtils
                            .getEmailStartString(this) : currentMxitId) : mMxitId);
                    return;
                }
            } while (cursor.moveToNext());
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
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
}
