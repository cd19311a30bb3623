/*
 * Wizard entry screen that launches login or registration for a result and then finishes with a
 * result code for its own caller. After registration succeeds it chains into a find-friends
 * screen, and that screen's return always ends the wizard with RESULT_OK. A canceled login or
 * register binds the transport service to switch back to the account id passed in as
 * "alternateAccountId". Any "failedAccountIds" returned by either screen are deleted once the
 * service connects. makeView supplies the full-size, center-cropped ImageView children that an
 * ImageSwitcher requests from its ViewFactory.
 */
package com.fenvevan.ui.activities;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.fenvevan.R;
import com.fenvevan.analytics.AnalyticsUtils;
import com.fenvevan.comms.TransportConnection;
import com.fenvevan.datamodel.UserContract;
import com.fenvevan.ui.adapters.CarouselAdapter;
import com.fenvevan.util.InflaterUtils;
import com.fenvevan.util.LogUtils;

import java.util.ArrayList;

/**
 * Modal activity that either adds an existing or new account, presented in the
 * form of a standard wizard.
 */
public class AddAccountActivity extends FragmentActivity implements ViewSwitcher.ViewFactory {

    private String[] headers = new String[] {
            "Crisp new design", "Personalisation", "Backdrop", "Group Chat", "Multiple accounts"
    };

    private String[] footers = new String[] {
            "Slick look and feel", "New profile views", "Backdrop enhances Chat", "Share images",
            "Switch accounts easily"
    };

    private TextView header;

    /**
     * Request codes given to startActivityForResult; onActivityResult branches on them, so each
     * must stay distinct.
     */
    public static final int REQUEST_LOGIN = 0;
    public static final int REQUEST_REGISTER = 1;
    public static final int REQUEST_FIND_FRIENDS = 3;
    public CarouselAdapter myAdapter;
    public ViewPager pager;
    public ImageSwitcher background;

    /**
     * Called by the ImageSwitcher for each child it needs; the opaque black ARGB background shows
     * behind the image, and CENTER_CROP fills the frame without distortion by cropping the
     * overflow.
     */
    @Override
    public View makeView() {
        ImageView i = new ImageView(this);
        i.setBackgroundColor(0xFF000000);
        i.setScaleType(ImageView.ScaleType.CENTER_CROP);
        i.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,
                FrameLayout.LayoutParams.FILL_PARENT));
        return i;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The factory has to be set before setContentView so the layout's TextViews are inflated
        // through it; a LayoutInflater accepts a factory only once.
        LayoutInflater.from(this).setFactory(InflaterUtils.getTextViewFactory());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_account);

    }

    /**
     * Click handler taking the clicked View; the login result comes back to onActivityResult under
     * REQUEST_LOGIN.
     */
    public void onExistingClick(View v) {
        Intent i = new Intent(this, LoginActivity.class);
        startActivityForResult(i, REQUEST_LOGIN);
    }

    public void onNewClick(View v) {
        Intent i = new Intent(this, RegisterActivity.class);
        startActivityForResult(i, REQUEST_REGISTER);
    }

    /**
     * Cleanup the app account automatically created when logging in to new
     * account failed as it's no longer needed
     */
    private void cleanupFailedAccount(final ArrayList<Long> failedAccountIds) {
        // An empty list makes no binding at all. Deletions run only inside onServiceConnected,
        // after the transport service connects, and the connection is unbound before the loop
        // starts.
        if (failedAccountIds.size() > 0) {
            final AddAccountActivity activity = this; // returns ref to
                                                      // AddAccountActivity,
                                                      // while "this" inside
                                                      // anon class will refer
                                                      // to anon class
            TransportConnection connection = new TransportConnection() {

                @Override
                public void onServiceConnected(ComponentName name, IBinder binder) {
                    super.onServiceConnected(name, binder);

                    unbind(activity);

                    for (final long accountId : failedAccountIds) {
                        // Only a return of 1 is logged as success; any other value, such as 0 for
                        // an id with no row, is logged as failed.
                        int didSucceed = UserContract.Accounts.deleteAccount(activity, accountId);
                        LogUtils.i("deleting account with accountId = " + accountId
                                + (didSucceed == 1 ? " - succeeded" : " failed"));
                    }
                }
            };
            connection.bind(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // If an old account had been active before AddAccountActivity was
        // launched, grab its account id so we can revert back to it
        final long alternativeAccountId = getIntent().getLongExtra("alternateAccountId", 0);

        if (requestCode == REQUEST_REGISTER || requestCode == REQUEST_LOGIN) {

            // Cleanup the account that was automatically created to pass
            // detail to login/register screen
            if (data != null && data.hasExtra("failedAccountIds")) {
                ArrayList<Long> failedAccountIds = (ArrayList<Long>) data.getSerializableExtra("failedAccountIds");
                cleanupFailedAccount(failedAccountIds);
            }

            // Registration success does not finish yet: find-friends is launched, and this
            // activity finishes only when REQUEST_FIND_FRIENDS comes back.
            if (requestCode == REQUEST_REGISTER && resultCode == RESULT_OK) {
                Intent i = new Intent(this, FindFriendsActivity.class);
                startActivityForResult(i, REQUEST_FIND_FRIENDS);
                return;
            } else if (resultCode == RESULT_CANCELED) {
                // we need to re-instate the original account the user was on
                // only do this if a previously logged in account existed
                if (alternativeAccountId > 0) {
                    LogUtils.d("Signing back into previously logged in account: " + alternativeAccountId);

                    final AddAccountActivity activity = this; // returns ref to
                                                              // AddAccountActivity,
                                                              // while "this"
                                                              // inside anon
                                                              // class will
                                                              // refer to anon
                                                              // class
                    TransportConnection connection = new TransportConnection() {

                        // The switch runs only once the service is connected, and the connection
                        // is then unbound.
                        @Override
                        public void onServiceConnected(ComponentName name, IBinder binder) {
                            super.onServiceConnected(name, binder);
                            switchAccountTo(alternativeAccountId);
                            unbind(activity);
                        }
                    };
                    connection.bind(this);
                }
                return;
            }
        } else if (requestCode == REQUEST_FIND_FRIENDS) {
            // Whatever find-friends returns is overridden, because the account was already
            // registered to reach this point. For example, a back press giving RESULT_CANCELED
            // still reports RESULT_OK.
            resultCode = RESULT_OK;
        }

        LogUtils.d("AddAccount complete - result: " + resultCode);

        // Reached for login with any code except RESULT_CANCELED, and for find-friends; the caller
        // receives that code and the wizard closes.
        setResult(resultCode);
        finish();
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
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // disable the menu key.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

}
