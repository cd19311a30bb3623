/*
 * Runs a phone-number registration flow inside a retained fragment that has no UI. It fetches the
 * server configuration, then the location, then the country list, requests an SMS one-time
 * password (OTP) and verifies it, and finally stores a new profile and account through the content
 * resolver. Every server reply arrives in httpCallback, which dispatches by subsystem and command
 * type to handlers that update the fragment's fields and send the next request in the chain. An
 * SMS receiver extracts a code and rebroadcasts it as an app event, and onEvent passes it to
 * setOtp, which starts verification. Failures reach the UI only as broadcast error events, and the
 * event and SMS subscriptions follow the create, resume, pause and destroy callbacks.
 */
package com.fenvevan.datamodel;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.telephony.SmsMessage;
import android.text.TextUtils;
import android.widget.Toast;

import com.fenvevan.R;
import com.fenvevan.client.http.ConfigurationKey;
import com.fenvevan.client.http.Country;
import com.fenvevan.client.http.packet.GenericResponse;
import com.fenvevan.client.http.packet.activation.GetConfigRequest;
import com.fenvevan.client.http.packet.activation.GetConfigResponse;
import com.fenvevan.client.http.packet.activation.GetCountriesRequest;
import com.fenvevan.client.http.packet.activation.GetCountriesResponse;
import com.fenvevan.client.http.packet.activation.GetLocationRequest;
import com.fenvevan.client.http.packet.activation.GetLocationResponse;
import com.fenvevan.client.http.packet.activation.RegisterClientRequest;
import com.fenvevan.client.http.packet.activation.RegisterClientResponse;
import com.fenvevan.client.http.packet.verification.RequestOtpRequest;
import com.fenvevan.client.http.packet.verification.RequestOtpResponse;
import com.fenvevan.client.http.packet.verification.VerifyOtpRequest;
import com.fenvevan.client.http.packet.verification.VerifyOtpResponse;
import com.fenvevan.client.protocol.util.Encryption;
import com.fenvevan.client.utils.AuthenticationUtil;
import com.fenvevan.comms.Config;
import com.fenvevan.comms.builder.UpdateProfileBuilder;
import com.fenvevan.comms.event.BroadcastEventListener;
import com.fenvevan.comms.event.Event;
import com.fenvevan.comms.event.EventHandler;
import com.fenvevan.comms.http.HttpCallback;
import com.fenvevan.comms.http.HttpConnection;
import com.fenvevan.datamodel.types.RegistrationControl;
import com.fenvevan.preferences.Preferences;
import com.fenvevan.ui.fragments.BaseFragment;
import com.fenvevan.ui.fragments.NewProfileFragment;
import com.fenvevan.ui.fragments.OTPFragment;
import com.fenvevan.ui.fragments.PhoneNumberFragment;
import com.fenvevan.util.LogUtils;
import com.fenvevan.util.PhoneUtils;

import java.util.ArrayList;
import java.util.Vector;

/**
 * Acts as the RegistrationControl that the registration screens query and drive, as the
 * HttpCallback that receives every server reply, and as the BroadcastEventListener for the OTP
 * event.
 */
public class RegistrationFragment extends BaseFragment implements BroadcastEventListener,
		HttpCallback, RegistrationControl {
	/**
	 * Back-stack name that getBackFragment pops, including the entry itself, before it returns to
	 * number entry.
	 */
	public static final String FRAGMENT_ID_VERIFY = "verify";
	/**
	 * Saved-state key for mAccountIds, which onSaveInstanceState writes and onCreate reads back.
	 */
	public static final String KEY_FAILED_ACCOUNT_IDS = "failedAccountIds";
	/**
	 * Saved-state key for the mobile number, restored in onCreate only when it is present.
	 */
	public static final String KEY_MSISDN = "mobileNumberForValidation";
	/**
	 * Argument key for the numberCheck flag; getInstance sets it once and the three
	 * fragment-choosing methods read it.
	 */
	public static final String KEY_NUMBER_CHECK = "numberCheck";
	public static final String KEY_OTP = "otp";
	/**
	 * Fragment-manager tag, so that getInstance finds the existing instance instead of adding a
	 * second one.
	 */
	private static final String TAG = "RegistrationDataFragmentTAG";
	// Set by Config
   private static final int DEFAULT_OTP_TIMEOUT_SEC = 300;  // 5 mins
	
	/**
	 * This and the next two defaults are replaced only when the config reply carries the keys
	 * dotbotUrl, voipUrl and resurl.
	 */
	private String mDotBotUrl = "http://dotbot.example";
	private String mVoipUrl = "http://voice.example/account-manager-mongo/";
	/**
	 * Timeout in seconds; a config value of verifytimeout also recomputes timerStart from it.
	 */
	private int mVerifyTimeout = DEFAULT_OTP_TIMEOUT_SEC;
	private boolean mVerifyStrict = false;
	/**
	 * Static, so every instance shares it; onCreate overwrites it with the first configured
	 * activation value, and getLocationCountries overwrites it again.
	 */
	private static String activationApiUrl = "http://203.0.113.10/clientactivation";
	/**
	 * Replaced by the verifyurl config value; both OTP requests are sent here.
	 */
	private static String verificationApiUrl = "http://203.0.113.10/verification/address/";
	private static String mResUrl = "http://res.example/res";

	// Country info
	private Country mCountry;
	/**
	 * Stays null until the location reply, which puts a single detected country in it; the
	 * countries reply then replaces that with the full list.
	 */
	private ArrayList<Country> countries;

	private String mMobileNumber;
	/**
	 * Cleared to empty whenever the number changes or the server rejects the code.
	 */
	private String mOTP = "";
	/**
	 * Keeps subscribe and unsubscribe from running twice for the same lifecycle state.
	 */
	private boolean mSubscribed;
   private EventHandler mEventHandler;
	/**
	 * Read only through isOtpVerified, which also treats verification as passed when it is
	 * disabled.
	 */
	private boolean otpVerified;
	/**
	 * True from sending a verify request until its reply, so a timeout that fires in between shows
	 * no error.
	 */
	private boolean otpWaitForVerify;
	private boolean mFemale = true; // Default to female 
	private String mName = "";
	private String mFirstName;
	private String mLastName;
	private String mBirthday = "";
	
	/**
	 * Application context set by getInstance; used for the location lookup, the toast text and the
	 * preference write.
	 */
	private Context context;

	private CountDownTimer countDownOTPTimer;
	/**
	 * Countdown length in milliseconds: the default 300 seconds gives 300000, and a config
	 * verifytimeout of 120 gives 120000.
	 */
	private int timerStart = DEFAULT_OTP_TIMEOUT_SEC * 1000;
	/**
	 * Tick interval in milliseconds; the ticks themselves are ignored.
	 */
	private int timerInterval = 500;
	private static final int DEFAULT_MINREG_AGE_YEARS = 13;
	/**
	 * Replaced by the minage config value and exposed through getMinRegAgeYears.
	 */
	private int mMinRegAge = DEFAULT_MINREG_AGE_YEARS;
	private static final int GENERATED_PASSWORD_LENGTH = 15;
	/**
	 * When false, requestOtp and verifyOtpOK send nothing and isOtpVerified returns true.
	 */
	private boolean mVerifyEnabled = true;
	/**
	 * Ids of accounts created during this flow; the register handler adds to it and saved state
	 * keeps it.
	 */
	private ArrayList<Long> mAccountIds = new ArrayList<Long>();

	/**
	 * Broadcast receiver for the incoming sms
	 */
	private BroadcastReceiver smsreceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A null extras bundle means the broadcast carries no message parts, so nothing is
			// done.
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				String info = "Text SMS from ";
				// The "pdus" extra holds one raw byte array per message part, and each part is
				// decoded and checked separately.
				Object[] pdus = (Object[]) bundle.get("pdus");
				SmsMessage[] msgs = new SmsMessage[pdus.length];
				for (int i = 0; i < msgs.length; i++) {
					msgs[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
					info += msgs[i].getOriginatingAddress();

					info += "\n*****TEXT MESSAGE*****\n";
					String otpMsg = msgs[i].getMessageBody().toString();
					// Only bodies containing the marker phrase count, and the code is the text
					// after the last space: a body ending "... OTP 4821" gives "4821".
					if (otpMsg.contains("Your Mxit OTP")) {
						int index = otpMsg.lastIndexOf(" ");
						String otp = otpMsg.substring(index + 1, otpMsg.length());
						info += "extracted otp: " + otp;

						Bundle b = new Bundle();
						b.putString("otp", otp);
						// Rebroadcast as an app event so that onEvent handles it like a code from
						// any other source.
						Event.send(context, "com.fenvevan.otp_received", b);

					}
				}
			}
		}
	};
	
	 /**
	  * Registers both the app event and the system SMS broadcast against mActivity, so mActivity
	  * must already be set; unsubscribe undoes both.
	  */
	 public void subscribe() {
		  mEventHandler = Event.subscribe(mActivity, "com.fenvevan.otp_received", this);
		  mActivity.registerReceiver(smsreceiver, new IntentFilter("android.provider.Telephony.SMS_RECEIVED"));
		  mSubscribed = true;
	  }

	  public void unsubscribe() {
		  try {// unregistering fails with "Receiver not registered" when the receiver is already gone
		    Event.unsubscribe(mActivity, mEventHandler);
			 mActivity.unregisterReceiver(smsreceiver);
		    // If either unregister call throws, the exception is swallowed and mSubscribed stays
		    // true.
		    mSubscribed = false;
		  } catch (Exception e) {
		  }
	  }

	/**
	 * Returns the tagged instance if one exists, otherwise creates it with the numberCheck
	 * argument; on later calls the numberCheck value passed in is ignored.
	 */
	public static RegistrationFragment getInstance(FragmentActivity activity, boolean numberCheck) {
		FragmentManager fm = activity.getSupportFragmentManager();
		RegistrationFragment fragment = (RegistrationFragment) fm.findFragmentByTag(TAG);

		if (fragment == null) {
			fragment = new RegistrationFragment();
			Bundle args = new Bundle();
			args.putBoolean(KEY_NUMBER_CHECK, numberCheck);
			fragment.setArguments(args);
			fm.beginTransaction().add(fragment, TAG).commit();
		}

		// Runs on every call, so the stored context follows the latest caller's application
		// context.
		fragment.setContext(activity.getApplicationContext());
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A retained instance keeps its fields, including the country list and verification state,
		// across configuration changes.
		setRetainInstance(true);
		if (savedInstanceState != null) {
			// Restores the state written by onSaveInstanceState when the fragment is rebuilt from
			// a bundle.
			mAccountIds = (ArrayList<Long>) savedInstanceState.getSerializable(KEY_FAILED_ACCOUNT_IDS);
			if (savedInstanceState.containsKey(KEY_MSISDN)) {
				mMobileNumber = savedInstanceState.getString(KEY_MSISDN);
			}
		}

		// use the first configured activation url
		activationApiUrl = this.mActivity.getResources().getStringArray(R.array.activation_values)[0];

		// Placeholder country built from resources, which stays in use until the location reply
		// replaces it.
		mCountry = new Country(getString(R.string.default_countrycode), "",
		                       "", getString(R.string.default_countryname), "");

		// Subscribes here as well as in onResume, guarded by the flag so that the receiver is not
		// registered twice.
		if (!mSubscribed) {
			subscribe();
		}
	}
	
	@Override
	public void onPause() {
		// Unsubscribing while paused means an SMS arriving in that window is not seen by this
		// receiver; onResume registers it again.
		super.onPause();
		
	    if (mSubscribed) {
	      unsubscribe();
	    }
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if (!mSubscribed) {
			subscribe();
		}
	}
	
	@Override
	public void onDestroy() {
        super.onDestroy();
        if (mSubscribed) {
          unsubscribe();
        }
	}

	
	/**
	 * Handles the event that an OTP was received.
	 * 
	 * @param action
	 *            The type of Event received
	 * @param bundle
	 *            The data sent with the event
	 */
	@Override
	public void onEvent(String action, Bundle bundle) {

		// OTP
	    if ("com.fenvevan.otp_received".equalsIgnoreCase(action)) {
			// setOtp immediately sends the code for verification, whether it was typed in or taken
			// from an SMS.
			String otp = bundle.getString("otp"); 
			setOtp(otp);
			LogUtils.d("Got otp from port or sms");
			
			// Cancelling the timer stops its timeout message once a code has arrived.
			if (countDownOTPTimer != null) {
                LogUtils.d("Cancel Countdown Timer");
				countDownOTPTimer.cancel();
			}
	   }
	}

	@Override
	/**
	 * @param apiUrl the activation url
	 */
	public void getLocationCountries(String apiUrl) {
		// Sets the static URL that every later activation request uses; this must happen before
		// the config request below.
		activationApiUrl = apiUrl;
		getConfigFromVerificationApi(); // <- This calls requestLocation(),
										// which then calls requestCountries()
		LogUtils.d("Start verification URL: " + activationApiUrl);
	}

	/** Request the configuration from the server */
	public void getConfigFromVerificationApi() {

		// Despite the method name, the request goes to the activation URL; its reply is command 6,
		// which starts the location request.
		LogUtils.d("Request Config: " + activationApiUrl);
		try {
			GetConfigRequest getConfigRequest = new GetConfigRequest(activationApiUrl, null);

			HttpConnection.getInstance().addRequest(getConfigRequest, new GetConfigResponse(), this, false);
			LogUtils.d("HTTP request to url " + getConfigRequest.getBaseUrl());
		} catch (Exception e) {
            LogUtils.e("getConfigRequest Exception", e);
		}
	}

	/** Request the location from the server */
	private void requestLocation(final Context context) {
		// Sends the cell id, MNC, MCC and LAC read through PhoneUtils; the reply is command 3.
		LogUtils.d("Request Location: " + activationApiUrl);
		try {
			GetLocationRequest getLocationRequest = new GetLocationRequest(activationApiUrl,
			                                                               PhoneUtils.getCellId(context),
			                                                               PhoneUtils.getMNC(context),
			                                                               PhoneUtils.getMCC(context),
			                                                               PhoneUtils.getLAC(context));
			HttpConnection.getInstance().addRequest(getLocationRequest, new GetLocationResponse(), this, false);
		} catch (IllegalArgumentException e) {
            LogUtils.e("requestLocation IllegalArgumentException", e);
		}
	}

	/** Request the countries from the server */
	private void requestCountries() {
		// Its reply is command 5, which stores the full list and announces it.
		LogUtils.d("Request Countries: " + activationApiUrl);
		try {
			GetCountriesRequest getCountriesRequest = new GetCountriesRequest(activationApiUrl);
			HttpConnection.getInstance().addRequest(getCountriesRequest, new GetCountriesResponse(), this, true);
		} catch (IllegalArgumentException e) {
            LogUtils.e("requestCountries IllegalArgumentException", e);
		}
	}

	@Override
	/** Requests an OTP from the server */
	public void requestOtp() {
		if (mVerifyEnabled) {
			// Does nothing when verification is disabled by config.
			LogUtils.d("Requesting an OTP from URL: " + verificationApiUrl);
			// Clearing the verified flag first means that isOtpVerified stays false until a verify
			// reply succeeds.
			otpVerified = false;
			try {
				String countryCode = mCountry.getCountryCode();
				RequestOtpRequest requestOtpRequest = new RequestOtpRequest(verificationApiUrl,
						mMobileNumber, countryCode, false, false);
				HttpConnection.getInstance().addRequest(requestOtpRequest, new RequestOtpResponse(), this, true);
				// start counting to timeout here
				LogUtils.d("Start countdown timer");
				// The timer is created once, from the timerStart value at that moment, so a later
				// timeout change does not affect a timer that already exists.
				if (countDownOTPTimer == null) {
					setupCountdownTimer();
				}
				// A second null check, because setupCountdownTimer creates no timer when
				// timerStart is not positive and may still have the creation queued on the UI
				// thread.
				if (countDownOTPTimer != null) {
					countDownOTPTimer.start();
				}
			} catch (IllegalArgumentException e) {
                LogUtils.e("requestOTP IllegalArgumentException", e);
			}
		}
	}

	@Override
	/** Register a new profile with the server */
	public void registerNewUser() {
		LogUtils.d("Register new user");
		try {
			// The reply is activation command 1, which stores the new profile and account through
			// saveRegisterToDB.
			RegisterClientRequest registerClientRequest = new RegisterClientRequest(activationApiUrl,
			                                                                        PhoneUtils.getDeviceBrand(),
			                                                                        PhoneUtils.getDeviceModel(),
			                                                                        true,
			                                                                        mCountry.getCountryCode(),
			                                                                        Config.getClientVersionNumber(mActivity),
			                                                                        "en",
			                                                                        getString(R.string.clienttype),
			                                                                        PhoneUtils.getUniqueDeviceId(mActivity));

			HttpConnection.getInstance().addRequest(registerClientRequest, new RegisterClientResponse(), this, true);
		} catch (IllegalArgumentException e) {
            LogUtils.e("registerClientRequest IllegalArgumentException", e);
		}
	}

	/** Verify if the OTP is ok with the server */
	void verifyOtpOK() {
		// Sends the stored number and mOTP; the reply is verification command 2.
		if (mVerifyEnabled) {
			LogUtils.d("Verify if OTP ok");
			// Set before sending, so the timeout's onFinish stays quiet while the reply is
			// pending.
			otpWaitForVerify = true;
			try {
				VerifyOtpRequest verifyOtpRequest = new VerifyOtpRequest(verificationApiUrl, mMobileNumber, mOTP);
				HttpConnection.getInstance().addRequest(verifyOtpRequest, new VerifyOtpResponse(), this, true);
			} catch (IllegalArgumentException e) {
                LogUtils.e("registerClientRequest IllegalArgumentException", e);
			} catch (NullPointerException e) {
                LogUtils.e("registerClientRequest IllegalArgumentException", e);
			}
		}
	}

	@Override
	/**
	 * HTTP response callback
	 * 
	 * @see com.fenvevan.comms.http.HttpCallback#httpCallback(com.fenvevan.client.http.packet.GenericResponse)
	 */
	public void httpCallback(GenericResponse response) {
		//check if there is an error first
		if (response.hasError()) {
			// Status 400 maps codes 1, 2 and 3 to specific messages, and any other 400 code sends
			// no event. For example, status 400 with code 3 sends the OTP error message.
			LogUtils.e("HTTP request had an http error " + response.getHttpStatusCode() + " and error code "+ response.getErrorCode());
			if (response.getHttpStatusCode() == 400) {
				int errorCode = response.getErrorCode();
				switch (errorCode) {
				case 1: // invalid mobile number
					sendErrorEvent(mActivity.getString(R.string.verify_error_number));
					break;
				case 2: // invalid country code
					sendErrorEvent(mActivity.getString(R.string.verify_error_country));
					break;
				case 3: // invalid OTP
					sendErrorEvent(mActivity.getString(R.string.verify_error_otp));
					break;
				default:
					break;
				}
			} else  {
				// Any non-400 error sends the generic network message with the numbers appended,
				// for example "... Status: 500 Code: 0".
				sendErrorEvent(mActivity.getString(R.string.network_error) + " Status: "
				               + response.getHttpStatusCode()
				               + " Code: " + response.getErrorCode());
			} 
		}
		else {
			// Subsystem 0 is activation and 4 is verification; anything else is only logged.
			switch (response.getSubSystem()) {
				case 0: // activation
					handleActivationResponse(response);
					break;
				case 4: // verification
					handleVerificationResponse(response);
					break;
				default:
		            LogUtils.e("httpCallback: from unhandled subsystem: " + response.getSubSystem());
					break;
			}
		}
	}

	/**
	 * Send error event
	 * 
	 * @param msg
	 *            Error message description
	 */
	private void sendErrorEvent(String msg) {
		// The UI side reads the message from the "error_msg" key of the error-verification event.
		Bundle bundle = new Bundle();
		bundle.putString("error_msg", msg);
		Event.send(mActivity, "com.fenvevan.error_verification", bundle);
	}

	/**
	 * Process the activation response
	 * 
	 * @param response
	 *            The response delivered
	 */
	private void handleActivationResponse(GenericResponse response) {
		// The activation replies form a chain: config (6) requests the location, location (3)
		// requests the countries, and countries (5) announces the list.
		switch (response.getCommandType()) {
			case 1: // register
                LogUtils.d("Got Activation for Registration");
				// saveRegisterToDB returns -1 when encryption fails, so the switch and the id
				// record are skipped for that case.
				long accountId = saveRegisterToDB((RegisterClientResponse) response);
				if (accountId < 0) {
					sendErrorEvent("Registration failed. Please try again.");
					break;
				}
				mCore.switchAccountTo(accountId);
				mAccountIds.add(accountId);
				break;
        
            case 3: // location
                LogUtils.d("Got Location");
                GetLocationResponse getLocationResponse = (GetLocationResponse) response;
                String countryCode = getLocationResponse.getCountryCode();
                String countryName = getLocationResponse.getCountryName();
                String dialingCode = getLocationResponse.getDialingCode();
                String ipf = getLocationResponse.getInternationalPrefix();
                String npf = getLocationResponse.getNationalPrefix();

                // Country fallback order: the server's code, then PhoneUtils, then the resource
                // defaults. Only the last fallback also replaces the name; the dialing code and
                // both prefixes always come from the server.
                if (TextUtils.isEmpty(countryCode)) {
                    countryCode = PhoneUtils.getCountryCode();
                }

                if (TextUtils.isEmpty(countryCode)) {
                    countryCode = mActivity.getString(R.string.default_countrycode);
                    countryName = mActivity.getString(R.string.default_countryname);
                }

                Country detectedCountry = new Country(countryCode, dialingCode, ipf, countryName, npf);
                // A one-entry list is stored here so that getCountries has the detected country
                // before the full list arrives.
                countries = new ArrayList<Country>();
                countries.add(detectedCountry);

                setCountry(detectedCountry);

                requestCountries();
                break;

			case 5: // countries
	            LogUtils.d("Got Countries");
				GetCountriesResponse getCountriesResponse = (GetCountriesResponse) response;
				// Copies the server list into a new ArrayList, which replaces the single detected
				// entry.
				countries = new ArrayList<Country>(getCountriesResponse.getCountries());
				Event.send(mActivity, "com.fenvevan.countries_received");
				break;
			case 6: // config
			    LogUtils.d("Got Config");
				// The location request is sent before the config values below are parsed.
				requestLocation(context);
				
				// now parse configuration response which contains the parameters required for API 
			    GetConfigResponse getConfigResponse = (GetConfigResponse) response; 
			    String value; 
			    
			    if (getConfigResponse.containsKey("resurl")) { 
			    	mResUrl = getConfigResponse.getConfigurationValue("resurl"); 
			    	LogUtils.d("Config: res url " + mResUrl);
                }

			    // Set the default verification state
			    if (getConfigResponse.containsKey("verifystrict")) { 
			        value = getConfigResponse.getConfigurationValue("verifystrict");
			        // Boolean.valueOf gives true only for "true" in any letter case; any other
			        // value, including "1", gives false.
			        mVerifyStrict = Boolean.valueOf(value); 
				}
			    
			    if (getConfigResponse.containsKey("verifyurl")) { 
                    verificationApiUrl = getConfigResponse.getConfigurationValue("verifyurl");
			    }

			    if (getConfigResponse.containsKey("minage")) { 
			    	value = getConfigResponse.getConfigurationValue("minage");
			    	 mMinRegAge = Integer.valueOf(value);
		            LogUtils.d("Config: min Age " + mMinRegAge);
                }
			    
			    if (getConfigResponse.containsKey("verifyenabled")) {
			    	value = getConfigResponse.getConfigurationValue("verifyenabled");
			    	mVerifyEnabled = Boolean.valueOf(value);
                    LogUtils.d("Config: verifyEnabled " + mVerifyEnabled);
                }
			    
			    if (getConfigResponse.containsKey("verifytimeout")) {
                    value = getConfigResponse.getConfigurationValue("verifytimeout");
                    mVerifyTimeout = Integer.valueOf(value);
                    // Only a timer created after this point uses the new length, for example 90
                    // seconds gives 90000 ms.
                    timerStart = mVerifyTimeout * 1000;
                    timerInterval = 500;
                }
            
			    if (getConfigResponse.containsKey("dotbotUrl")) {
			        mDotBotUrl = getConfigResponse.getConfigurationValue("dotbotUrl");
                    LogUtils.d("Config: dotbot url " + mDotBotUrl);
                }

                if (getConfigResponse.containsKey("voipUrl")) {
                    mVoipUrl = getConfigResponse.getConfigurationValue("voipUrl");
                    LogUtils.d("Config: voip url " + mVoipUrl);
                }

                if (getConfigResponse.containsKey(ConfigurationKey.ReportAbuseUrl)) {
                    // Stored in preferences through the context field rather than in a field of
                    // this fragment.
                    Preferences.setReportAbuseUrl(context, getConfigResponse.getConfigurationValue(ConfigurationKey.ReportAbuseUrl));
                }

				break;
			default:
                LogUtils.e("httpCallback: Activation - unknown command received: " + response.getCommandType());
				break;
		}
	}

	private void setupCountdownTimer() {
		// CountDownTimer needs a thread with a Looper, so it is built on the UI thread.
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				// A non-positive start, for example a verifytimeout of 0, leaves the timer null,
				// and requestOtp then starts nothing.
				if (timerStart > 0) {
					countDownOTPTimer = new CountDownTimer(timerStart, timerInterval) {
						public void onTick(long millisUntilFinished) {
							// dont use tick for anything
						}

						public void onFinish() {
							// The error appears only if the code is neither verified nor waiting
							// for a verify reply when time runs out.
							if (!isOtpVerified() && !otpWaitForVerify) {
								sendErrorEvent(
										"If you have not received an SMS, check the mobile number and try again."); 
							}
						}
					};
				}
			}
		});
	}

	private void handleVerificationResponse(GenericResponse response) {
		switch (response.getCommandType()) {
			case 1: // request OTP
                LogUtils.d("Got OTP request response");
				RequestOtpResponse r = (RequestOtpResponse) response;
				// The number stored from here on is the one the server returns, not the one that
				// was typed in.
				mMobileNumber = r.getMsisdn(); 	
				break;
			case 2: // verify OTP
				// Cleared first so that a later timeout can report again if this verification
				// failed.
				otpWaitForVerify = false;
				VerifyOtpResponse otpResponse = (VerifyOtpResponse) response;
				if (otpResponse.isVerified()) {
                    LogUtils.d("Got OTP Verified");
					otpVerified = true;
					Event.send(mActivity, "com.fenvevan.otp_verified");
					Toast.makeText(mActivity, context.getString(R.string.mobile_number_verified_msg),
								Toast.LENGTH_SHORT).show();
				} else {
					otpVerified = false;
					// Clearing the rejected code means storeVerifiedMobileNumber and
					// saveRegisterToDB never send or store it.
					mOTP = "";
					LogUtils.d("Got OTP NOT Verified");
					Toast.makeText(mActivity, "OTP not verified", Toast.LENGTH_SHORT).show();
					sendErrorEvent(
							"The OTP and mobile number did not match. Check the mobile number and try again.");
				}
				break;
			default:
                LogUtils.e("httpCallback: Verification - unknown command received: " + response.getCommandType());
				break;
		}
	}

	public Context getContext() {
		return context;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	@Override
	public Country getCountry() {
		return mCountry;
	}

	@Override
	public void setCountry(Country country) {
		mCountry = country;
	}

	@Override
	public ArrayList<Country> getCountries() {
		return countries;
	}

	@Override
	public void setMobileNumber(String mobileNumber) {
		mMobileNumber = mobileNumber;
		// Any change of number clears the verification and the code, so the next screen becomes
		// the OTP screen again.
		otpVerified = false;
		mOTP = "";
	}

	@Override
	public void setMobileNumberRequestOTP(String mobileNumber) {
		// Requests a new code unless the same number (compared ignoring case) is already verified.
		// For example, a verified "0821" submitted again does nothing, while "0822" resets the
		// state and requests. With verification disabled, a repeat of the same number also does
		// nothing.
		if (!mobileNumber.equalsIgnoreCase(mMobileNumber)
				|| !isOtpVerified()) {
			mMobileNumber = mobileNumber;
			otpVerified = false;
			mOTP = "";
			requestOtp();
		}
	}

	@Override
	public String getMobileNumber() {
		return mMobileNumber;
	}

	@Override
	public void setOtp(String otp) {
		// Resets verification, then verifies at once; the verify reply decides otpVerified.
		mOTP = otp;
		otpVerified = false;
		verifyOtpOK();
	}

	@Override
	public String getOtp() {
		// Otp should not be available by API;
		// it should only be set by the class that receives an OTP SMS
		// Therefore it is not implemented here.
		return null;
	}

	@Override
	public void setDisplayName(String name) {
		mName = name;
	}

	@Override
	public void setFemale(boolean female) {
		mFemale = female;
	}

	@Override
	public int getMinRegAgeYears() {
		return mMinRegAge;
	}

	@Override
	public void setBirthday(String birthday) {
		mBirthday = birthday;
	}

	@Override
	public boolean isOtpVerified() {
		// Verification counts as passed when it is disabled, which lets the flow skip the OTP
		// screen.
		return !mVerifyEnabled || otpVerified;
	}

	@Override
	public boolean isVerifyStrict() {
		return mVerifyStrict;
	}

	@Override
	public BaseFragment getFirstFragment(Context context) {
		// Prefills the number screen with the current or restored number.
		BaseFragment firstFragment = PhoneNumberFragment.with(context)
				.setKeyNumberCheck(getArguments().getBoolean(KEY_NUMBER_CHECK))
				.setMobileNumber(mMobileNumber)
				.build();
		return firstFragment;
	}

	@Override
	public BaseFragment getNextFragment(Context context) {
		// The profile screen is chosen only when the number is verified and this is not a
		// number-check-only run. Otherwise, including every number-check-only run, the OTP screen
		// is chosen.
		BaseFragment newFragment;
		Bundle args = new Bundle();
		boolean numbercheckOnly = getArguments().getBoolean(KEY_NUMBER_CHECK);
		
		if (isOtpVerified() && !numbercheckOnly) {
			newFragment = NewProfileFragment.with(mActivity)
		                                    .build();
		} 
		else {
			newFragment = OTPFragment.with(mActivity)
		                             .setNumberCheckOnly(numbercheckOnly)
		                             .build();
		}


		return newFragment;
	}

	@Override
	public BaseFragment getBackFragment(Context context) {
		// Drop the verify entries from the back stack before returning to the number input
		getFragmentManager().popBackStack(FRAGMENT_ID_VERIFY,
		                                  FragmentManager.POP_BACK_STACK_INCLUSIVE);
		// Rebuilt with the current number, so the user edits what they last entered.
		BaseFragment backFragment = PhoneNumberFragment.with(context)
		                                               .setKeyNumberCheck(getArguments().getBoolean(KEY_NUMBER_CHECK))
		                                               .setMobileNumber(mMobileNumber)
		                                               .build();
		return backFragment;
	}

  @Override
  public void storeVerifiedMobileNumber(FragmentActivity activity) {
    // The update is sent only when the stored id and password are both non-empty, and it carries
    // the current number and the last code.
    PreferencesFragment pf = PreferencesFragment.getInstance(activity);
		String mxitid  = pf.getMxitId();
		String password = pf.getPassword();
		if (!TextUtils.isEmpty(mxitid) && !TextUtils.isEmpty(password)) {
      new UpdateProfileBuilder()
          .setMxitId(mxitid)
          .setMobileNumber(mMobileNumber)
          .setOTP(mOTP)
          .setPassword(password)
          .sendRequest(getTransport());
		}
  }

  @Override
	public String getResUrl() {
		return mResUrl;
	}

	@Override
	public String getDotBotUrl() {
		return mDotBotUrl;
	}

	@Override
	public String getVoipUrl() {
		return mVoipUrl;
	}

	@Override
	/**
	 * Save the Login
	 * 
	 * @param response
	 *            response
	 * @param mxitId
	 *            mxit id
	 * @param password
	 *            password input by user, original un-encrypted version
	 * @param retry
	 *            if a retry is occurring
	 * @param accountId
	 *            account id if retrying
	 */
	public long saveLoginToDB(RegisterClientResponse response,
							  String mxitId,
							  String password,
							  boolean retry,
							  long accountId) {

		// Stays empty if encryption throws, and the empty value is then stored as the password.
		String encryptedPassword = "";
		ContentValues aValues, pValues;
		// First, insert base profile
		pValues = addCommonProfileValues();
		long profileId;
		Uri uri = mActivity.getContentResolver().insert(UserContract.Profiles.CONTENT_URI, pValues);
		// The new row id is the returned URI's second path segment: a path such as /profiles/42
		// gives 42.
		profileId = Long.parseLong(uri.getPathSegments().get(1));

		// Encrypt password
		try {
			encryptedPassword = Encryption.encrypt(response.getClientKey(), password);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		// Prepare account values - account row to be inserted
		aValues = addCommonAccountValues(mxitId, encryptedPassword,
										   response.getDistributionCode(),
		                                   response.getClientKey(),
		                                   response.getSocketConnections(),
	                                       profileId);

		// A retry updates the existing account row and returns the accountId passed in; otherwise
		// a new row is inserted and its id returned.
		if (retry) {
			// On retry, need to replace existing account
			mActivity.getContentResolver().update(UserContract.Accounts.buildAccountUri(accountId), aValues,
					null, null);
		} else {
			// First time attempt, insert new row for new account
			uri = mActivity.getContentResolver().insert(UserContract.Accounts.CONTENT_URI, aValues);
			accountId = Long.parseLong(uri.getPathSegments().get(1));
		}

		return accountId;
	}

	@Override
	/**
	 * Save the registered user data
	 * 
	 * @param response Detail from the registration server response
	 */
	public long saveRegisterToDB(RegisterClientResponse response) {
		ContentValues aValues, pValues;

		// First, insert base profile
		pValues = addCommonProfileValues();
		// Adds the collected profile fields to the shared presence and country values; a first or
		// last name that was never set is put as null.
		pValues.put("birthdate", mBirthday);
		pValues.put("display_name", mName);
		pValues.put("first_name", mFirstName);
		pValues.put("last_name", mLastName);
		pValues.put("mobile_number", mMobileNumber);

		// Set gender flag - either mFemale or Male - no other possibilities
		pValues.put("gender", mFemale ? 1 : 0);

		Uri uri = mActivity.getContentResolver().insert(UserContract.Profiles.CONTENT_URI, pValues);
		long profileId = Long.parseLong(uri.getPathSegments().get(1));

		// Generate a password for the new account
		String password = AuthenticationUtil.generateRandomPassword(GENERATED_PASSWORD_LENGTH);
		String encryptedPassword = "";

		// Encrypt password
		try {
			encryptedPassword = Encryption.encrypt(response.getClientKey(), password);
		} catch (Exception ex) {
			ex.printStackTrace();
			// The profile row is already inserted when this failure return happens, and the caller
			// treats -1 as a registration failure.
			return -1;
		}

		// Prepare account values - account row to be inserted
		aValues = addCommonAccountValues("", encryptedPassword,
										   response.getDistributionCode(),
		                                   response.getClientKey(),
		                                   response.getSocketConnections(), profileId);
		aValues.put("is_generated", 1);
		aValues.put("is_password_generated", 1);
		aValues.put("OTP", mOTP);

		// Insert new row for new account
		uri = mActivity.getContentResolver().insert(UserContract.Accounts.CONTENT_URI, aValues);
		return Long.parseLong(uri.getPathSegments().get(1));
	}

	ContentValues addCommonProfileValues() {
		ContentValues values = new ContentValues();
		values.put("presence", 0);
		// Uses whatever mCountry holds now: the detected, chosen or default country.
		values.put("country", mCountry.getCountryCode());
		return values;
	}

	ContentValues addCommonAccountValues(String mxitId, String password, String dc, String clientKey,
									  Vector allSocketConnections, long profileId) {
		StringBuilder socketConnections = new StringBuilder();
		// Each connection is followed by ";", so ["a", "b"] becomes "a;b;" and an empty vector
		// gives "".
		for (Object connection : allSocketConnections) {
			socketConnections.append(connection.toString());
			socketConnections.append(";");
		}
		ContentValues values = new ContentValues();
		// The URLs are copied at save time, so config values that arrive later do not change a
		// stored account.
		values.put("res_url", mResUrl);
		values.put("dotbot_url", mDotBotUrl);
		values.put("voip_url",  mVoipUrl);
		// String.valueOf turns a null argument into the text "null".
		values.put("mxit_id", String.valueOf(mxitId));
		values.put("password", String.valueOf(password));
		values.put("distribution_code", dc);
		values.put("client_key", clientKey);
		values.put("socket_connections", socketConnections.toString());
		values.put("profile_id", profileId);
		return values;
	}

	public void setFirstName(String firstName) {
		mFirstName = firstName;
	};

	public String getFirstName() {
		return mFirstName;
	}

	public void setLastName(String lastName) {
		mLastName = lastName;
	}

	public String getLastName() {
		return mLastName;
	}

	public ArrayList<Long> getAccountIds() {
		// Returns the live list, so changes made by a caller are also saved in instance state.
		return mAccountIds;
	}
  
  @Override
  public void onSaveInstanceState(Bundle state) {
    super.onSaveInstanceState(state);
    // With setRetainInstance, the fields usually survive; this bundle matters when the fragment is
    // rebuilt, and onCreate reads both keys back.
    state.putSerializable(KEY_FAILED_ACCOUNT_IDS, mAccountIds);
    String msisdn = mMobileNumber;
    state.putSerializable(KEY_MSISDN, msisdn);
  }
}
