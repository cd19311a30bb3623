/*
 * Runs the login screen, where the user enters an id and a password, picks an activation endpoint
 * from a spinner and, when the id is all digits, a country. Pressing login sends a
 * RegisterClientRequest through HttpConnection. httpCallback then saves the returned login through
 * the registration fragment and has the transport fragment switch to that account. The outcome
 * comes back as bus events, which onEvent turns into either an error on the id field or a finished
 * activity whose result lists the account ids that never logged in. Event subscriptions exist only
 * between onResume and onPause, and the failed-id list survives recreation through the saved
 * instance state.
 */
package com.fenvevan.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.fenvevan.R;
import com.fenvevan.analytics.AnalyticsUtils;
import com.fenvevan.client.http.Country;
import com.fenvevan.client.http.packet.GenericResponse;
import com.fenvevan.client.http.packet.activation.RegisterClientRequest;
import com.fenvevan.client.http.packet.activation.RegisterClientResponse;
import com.fenvevan.comms.Config;
import com.fenvevan.comms.Transport;
import com.fenvevan.comms.event.BroadcastEventListener;
import com.fenvevan.comms.event.Event;
import com.fenvevan.comms.event.EventHandler;
import com.fenvevan.comms.http.HttpCallback;
import com.fenvevan.comms.http.HttpConnection;
import com.fenvevan.datamodel.RegistrationFragment;
import com.fenvevan.datamodel.types.MobileNumberVerification;
import com.fenvevan.ui.SimpleGestureFilter;
import com.fenvevan.ui.activities.callbacks.CoreControl;
import com.fenvevan.ui.activities.callbacks.WizardNavigationControl;
import com.fenvevan.ui.adapters.CountryAdapter;
import com.fenvevan.ui.fragments.TransportFragment;
import com.fenvevan.ui.fragments.dialog.EasterEggPasswordDialog;
import com.fenvevan.util.InflaterUtils;
import com.fenvevan.util.InputMethodUtils;
import com.fenvevan.util.LogUtils;
import com.fenvevan.util.PhoneUtils;

import java.util.ArrayList;

/**
 * Activity that shows the login screen.
 */
public class LoginActivity extends ActionBarActivity implements View.OnTouchListener, BroadcastEventListener,
    HttpCallback, SimpleGestureFilter.EasterEggListener, CoreControl, WizardNavigationControl
{

  public final static String EXTRA_ACCOUNT_ID = "account_id";
  public final static String EXTRA_ADDRESS = "address";
  /**
   * Intent extras read in onCreate to prefill the id and target account when this screen is opened
   * again for a retry.
   */
  public final static String KEY_LOGIN_RETRY = "loginRetry";
  public final static String KEY_MXIT_ID = "mxitId";
  public final static String KEY_ACCOUNT_ID = "accountId";
  /**
   * This key is used both for the saved instance state and for the result Intent extra that
   * carries mFailedAccountIds.
   */
  public final static String KEY_FAILED_ACCOUNT_IDS = "failedAccountIds";

  /**
   * Set once the login-ok event has been handled. After that, onEvent ignores every further event,
   * so setResult and finish run only once.
   */
  boolean loggedInSuccessfully;
  private SimpleGestureFilter eggDetector;
  private EventHandler mEventHandlerOk;
  private EventHandler mEventHandlerFail;
  private EventHandler mEventHandlerError;
  private boolean mRetry = false;
  private EditText mMxitId;
  private EditText mPassword;
  private Spinner mCountries;
  private Spinner mActivation;
  private Button btnLogin;

  /**
   * Country code sent in the request when the country spinner has no selected item. It keeps the
   * last code chosen in an earlier attempt.
   */
  private String mCountryCode = "ZA";
  /**
   * Passed to saveLoginToDB. It is read from the intent only on a retry and otherwise stays 0.
   */
  private long mRetryAccountId;
  /**
   * Ids of accounts saved by httpCallback. An id is removed when its login-ok event arrives, so
   * whatever remains is returned to the caller as failed.
   */
  private ArrayList<Long> mFailedAccountIds = new ArrayList<Long>();
  private EventHandler mEventHandlerCountries;

  TransportFragment mTransportFragment;
  MobileNumberVerification mRegistrationFragment;
  private ProgressBar progress;

  final View.OnFocusChangeListener etNameFocusChangeListner = new View.OnFocusChangeListener()
  {
    @Override
    public void onFocusChange(View v, boolean hasFocus)
    {
      // Acts only when the id field loses focus, so the country list is requested once per edit.
      if (!hasFocus)
      {
        String mxitId = getEnteredMxitId();
        // An all-digit id is treated as a phone number, which needs a country. The list is
        // fetched from the selected activation entry, or the first one if none is selected.
        if (!TextUtils.isEmpty(mxitId) && TextUtils.isDigitsOnly(mxitId))
        {
          mCountries.setVisibility(View.VISIBLE);
          requestCountries(Math.max(0, mActivation.getSelectedItemPosition()));
        } else
        {
          mCountries.setVisibility(View.GONE);
        }
      }
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {

    // The factory is installed before super.onCreate and setContentView. A LayoutInflater accepts
    // a factory only once, and views inflated without it would not get the custom TextViews.
    LayoutInflater.from(this).setFactory(InflaterUtils.getTextViewFactory());
    loggedInSuccessfully = false;
    super.onCreate(savedInstanceState);

    // The transport fragment handles account switching and connection state. The registration
    // fragment fetches countries and stores logins. The callbacks below use both.
    mTransportFragment = TransportFragment.getInstance(this);
    mRegistrationFragment = RegistrationFragment.getInstance(this, false);
    setContentView(R.layout.login_fragment);

    mMxitId = (EditText) findViewById(R.id.login_username);
    mPassword = (EditText) findViewById(R.id.login_password);
    mCountries = (Spinner) findViewById(R.id.county_code);
    mActivation = (Spinner) findViewById(R.id.activation_api);
    mMxitId.setOnFocusChangeListener(etNameFocusChangeListner);

    btnLogin = (Button) findViewById(R.id.btn_login);
    // Login starts disabled. updateLoginButton, the countries-received event or displayError
    // enable it later.
    btnLogin.setEnabled(false);
    progress = (ProgressBar) findViewById(R.id.progress_new_profile);

    // On a retry, updateLoginButton is called directly. setText runs before the text watchers are
    // attached, so it would not otherwise update the button.
    mRetry = getIntent().getBooleanExtra(KEY_LOGIN_RETRY, false);
    if (mRetry)
    {
      mMxitId.setText(getIntent().getStringExtra(KEY_MXIT_ID));
      mRetryAccountId = getIntent().getLongExtra(KEY_ACCOUNT_ID, 0l);
      btnLogin.setText(R.string.try_again);
      updateLoginButton();
    }

    if (savedInstanceState != null)
    {
      // Replaces the empty list from the field initialiser with the list saved before recreation.
      mFailedAccountIds = (ArrayList<Long>) savedInstanceState.getSerializable(KEY_FAILED_ACCOUNT_IDS);
    }

    TextView forgotPin = (TextView) findViewById(R.id.forgotpin);
    // LinkMovementMethod makes the links in the HTML string clickable.
    forgotPin.setMovementMethod(LinkMovementMethod.getInstance());
    forgotPin.setText(Html.fromHtml(getResources().getString(R.string.forgotPin)));

    // Each activation choice fetches countries from that endpoint. requestCountries disables login
    // until the countries-received event re-enables it.
    mActivation.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
    {
      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
      {
        requestCountries(position);
      }

      @Override
      public void onNothingSelected(AdapterView<?> adapterView)
      {
        //do nothing
      }
    });

    // Touches on this image go to the gesture filter, which has this activity as its
    // EasterEggListener.
    View login = findViewById(R.id.imageView1);
    login.setOnTouchListener(this);

    eggDetector = new SimpleGestureFilter(this, this);

    // Both watchers recompute the button state on every change, so the button tracks whether both
    // fields hold text.
    mMxitId.addTextChangedListener(new TextWatcher()
    {
      @Override
      public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3)
      {

      }

      @Override
      public void onTextChanged(CharSequence charSequence, int i, int i2, int i3)
      {
        updateLoginButton();
      }

      @Override
      public void afterTextChanged(Editable editable)
      {

      }
    });

    mPassword.addTextChangedListener(new TextWatcher()
    {
      @Override
      public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3)
      {

      }

      @Override
      public void onTextChanged(CharSequence charSequence, int i, int i2, int i3)
      {
        updateLoginButton();
      }

      @Override
      public void afterTextChanged(Editable editable)
      {

      }
    });
  }

  private void updateLoginButton()
  {
    // Raw lengths are checked, so text made only of spaces counts as entered.
    btnLogin.setEnabled(mMxitId.length() > 0 && mPassword.length() > 0);
  }

  private void requestCountries(int activation)
  {
    // The spinner position indexes the activation_values array, so the spinner entries must stay
    // in the same order as that array.
    String activationUrl = getResources().getStringArray(R.array.activation_values)[activation];
    mRegistrationFragment.getLocationCountries(activationUrl);
    btnLogin.setEnabled(false);
  }

  /**
   * Method that gets executed when the login button is pressed. An {@link
   * com.fenvevan.client.http.packet.activation.RegisterClientRequest} is sent to the selected activation API.
   *
   * @param view The login button
   */
  public void onLoginClick(View view)
  {
    // verifyInputs selects the first activation entry when none is selected, so the position read
    // below is a valid index.
    if (verifyInputs())
    {
      clearError();

      // This busy state is undone by displayError or by the catch below. On success the activity
      // finishes instead.
      btnLogin.setEnabled(false);
      progress.setVisibility(View.VISIBLE);

      InputMethodUtils.hideKeyboard(this);
      try
      {
        String activationApiUrl = getResources().getStringArray(R.array.activation_values)[mActivation.getSelectedItemPosition()];
        // Without a loaded country list, for example when the id is not all digits, mCountryCode
        // keeps its previous or default value.
        if (mCountries.getSelectedItem() != null)
        {
          mCountryCode = ((Country) mCountries.getSelectedItem()).getCountryCode();
        }
        RegisterClientRequest registerClientRequest = new RegisterClientRequest(activationApiUrl, PhoneUtils.getDeviceBrand(), PhoneUtils
            .getDeviceModel(), true, mCountryCode, Config.getClientVersionNumber(this), "en", getString(R.string.clienttype),
                                                                                PhoneUtils.getUniqueDeviceId(this));

        // The response object is filled in and handed back to httpCallback on this activity.
        HttpConnection.getInstance().addRequest(registerClientRequest, new RegisterClientResponse(), this, true);
      } catch (IllegalArgumentException e)
      {

        LogUtils.e("registerClientRequest IllegalArgumentException", e);
        btnLogin.setEnabled(true);
        progress.setVisibility(View.GONE);
      }
    }
  }

  private String getEnteredMxitId()
  {
    // Trimmed and lower-cased only for the digit check in the focus listener. httpCallback stores
    // the raw field text.
    return mMxitId.getText().toString().trim().toLowerCase(); // Sanitise user input
  }

  /**
   * Shows the id format rules as the id field's error popup.
   */
  private void mxitIdError()
  {
    StringBuilder sb = new StringBuilder();
    sb.append("-must be between 3 and 64 characters\n");
    sb.append("-cannot begin or end with '_' or '.'\n");
    sb.append("-may not contain consecutive '_' or '.'\n");
    sb.append("-cannot consist of just numbers\n");
    sb.append("-valid characters:\n");
    sb.append("  -\"a-z\"\n");
    sb.append("  -\"0-9\"\n");
    sb.append("  -\".\"\n");
    sb.append("  -\"_\"");

    mMxitId.setError(sb.toString());
  }

  private boolean verifyInputs()
  {
    // A position of -1 means no selection. Forcing index 0 keeps the array lookup in onLoginClick
    // in range.
    if (mActivation.getSelectedItemPosition() < 0)
    {
      mActivation.setSelection(0, true);
    }

    return true;
  }

  @Override
  protected void onPause()
  {
    super.onPause();
    // Unsubscribing here, and subscribing again in onResume, keeps exactly one set of handlers
    // registered while the screen is visible.
    unsubscribe();
  }

  @Override
  protected void onResume()
  {
    super.onResume();
    subscribe();
  }

  /**
   * Method that gets called when a network call completes.
   *
   * @param response Http response
   */
  @Override
  public void httpCallback(GenericResponse response)
  {
    // A transport-level error shows the HTTP status and error code on the id field and re-enables
    // login.
    if (response.hasError())
    {
      displayError(getString(R.string.network_error) + " Status: " + response.getHttpStatusCode() + " Code: " + response.getErrorCode());
    } else
    {// handle response
      // Only command type 1 is handled, and it is cast to RegisterClientResponse. Other types are
      // ignored.
      switch (response.getCommandType())
      {
        case 1:
        {
          // The saved account counts as failed until its login-ok event arrives, and then the
          // transport connects to it. Example: saveLoginToDB returns 7, so the list becomes [7]. A
          // login-ok event with account_id 7 removes it, and the result carries an empty list.
          long accountId = mRegistrationFragment.saveLoginToDB(((RegisterClientResponse) response), mMxitId.getText().toString(),
                                                               mPassword.getText().toString(), mRetry, mRetryAccountId);
          mFailedAccountIds.add(accountId);
          switchAccountTo(accountId);
          break;
        }
      }
    }
  }

  @Override
  public void onEasterEgg()
  {
    EasterEggPasswordDialog eed = EasterEggPasswordDialog.builder().setInvisibleView(mActivation).build();
    eed.show(getSupportFragmentManager(), "EasterEggDialog");
  }

  @Override
  public boolean onTouch(View v, MotionEvent event)
  {
    // Returns true, so every touch on the image is consumed.
    eggDetector.onTouchEvent(event);
    return true;
  }

  @Override
  public Transport getTransport()
  {
    return mTransportFragment.getTransport();
  }

  @Override
  public void switchAccountTo(long accountId)
  {
    // Connection state is reset before the transport fragment switches to the new account.
    mTransportFragment.resetConnectionState();
    mTransportFragment.switchAccountTo(accountId);
  }

  /**
   * Builds the result for both exits, login-ok and back navigation, with the ids still marked as
   * failed.
   */
  private void setResultWithFailedAccounts(int result)
  {
    Intent data = new Intent();
    data.putExtra(KEY_FAILED_ACCOUNT_IDS, mFailedAccountIds);
    setResult(result, data);
  }

  /**
   * This method is called by the event bus when it receives an event that this object has subscribed to
   *
   * @param eventName Event name or type
   * @param bundle    {@link android.os.Bundle} containing additional data about the event
   */
  @Override
  public void onEvent(String eventName, Bundle bundle)
  {
    if (!loggedInSuccessfully)
    {
      LogUtils.d("EVENT_RECEIVED - event: " + eventName);
      if ("com.fenvevan.login_ok".equalsIgnoreCase(eventName))
      {
        loggedInSuccessfully = true;
        // Long.valueOf makes this call remove(Object), which removes the matching id rather than
        // treating the value as a list index.
        mFailedAccountIds.remove(Long.valueOf(bundle.getLong(EXTRA_ACCOUNT_ID)));
        setResultWithFailedAccounts(RESULT_OK);
        finish();
      } else if ("com.fenvevan.login.failed".equalsIgnoreCase(eventName))
      {
        String errorMsg = bundle.getString("error_msg");
        displayError(errorMsg);
      } else if ("com.fenvevan.countries_received".equalsIgnoreCase(eventName))
      {
        // The arrival of countries ends the wait started by requestCountries, so login is
        // re-enabled and any old error is cleared.
        populateCountrySpinner();
        btnLogin.setEnabled(true);
        clearError();
      } else if ("com.fenvevan.error_verification".equalsIgnoreCase(eventName))
      {
        String errorMsg = bundle.getString("error_msg");
        displayError(errorMsg);
      }
    } else
    {
      LogUtils.d("LOGIN_EVENT already handled!");
    }
  }

  private void clearError()
  {
    mMxitId.setError(null);
  }

  private void populateCountrySpinner()
  {
    // Does nothing when the registration fragment has no country list.
    if (mRegistrationFragment.getCountries() != null)
    {
      CountryAdapter spinnerArrayAdapter =
          new CountryAdapter(this, com.fenvevan.android.R.layout.country_dropdown_item, mRegistrationFragment.getCountries());
      spinnerArrayAdapter.setDropDownViewResource(com.fenvevan.android.R.layout.country_dropdown_item);
      mCountries.setAdapter(spinnerArrayAdapter);
      // Preselects the entry whose code matches the registration fragment's current country.
      mCountries.setSelection(spinnerArrayAdapter.getCountryId(mRegistrationFragment.getCountry().getCountryCode()));
    }
  }

  /**
   * Shared by network, login and verification failures. It undoes the busy state set in
   * onLoginClick and focuses the id field so its error shows.
   */
  private void displayError(String message)
  {
    btnLogin.setEnabled(true);
    progress.setVisibility(View.GONE);
    mMxitId.setError(message);
    mMxitId.requestFocus();
  }

  public void subscribe()
  {
    // The returned handlers are kept so unsubscribe can remove these four subscriptions.
    mEventHandlerCountries = Event.subscribe(this, "com.fenvevan.countries_received", this);
    mEventHandlerOk = Event.subscribe(this, "com.fenvevan.login_ok", this);
    mEventHandlerFail = Event.subscribe(this, "com.fenvevan.login.failed", this);
    mEventHandlerError = Event.subscribe(this, "com.fenvevan.error_verification", this);
  }

  public void unsubscribe()
  {
    Event.unsubscribe(this, mEventHandlerCountries);
    Event.unsubscribe(this, mEventHandlerOk);
    Event.unsubscribe(this, mEventHandlerFail);
    Event.unsubscribe(this, mEventHandlerError);
  }

  @Override
  protected void onStart()
  {
    super.onStart();
    AnalyticsUtils.activityStart(this);
  }

  @Override
  protected void onStop()
  {
    super.onStop();
    AnalyticsUtils.activityStop(this);
  }

  @Override
  public void showWizardNavigation()
  {

  }

  @Override
  public void hideWizardNavigation()
  {

  }

  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    // Keeps the failed ids across recreation. onCreate reads them back.
    outState.putSerializable(KEY_FAILED_ACCOUNT_IDS, mFailedAccountIds);
  }

  @Override
  public void onBackPressed()
  {
    // The result is set before super.onBackPressed finishes the activity.
    setResultWithFailedAccounts(RESULT_CANCELED);
    super.onBackPressed();
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
    // The menu key is reported as handled, so it does nothing on this screen.
    return (keyCode == KeyEvent.KEYCODE_MENU || super.onKeyDown(keyCode, event));

  }
}
