/*
 * Drives the in-call screen for a voice call: it takes the call id, number and flags from saved
 * state or the launching intent, looks up the caller in the contacts provider, and wires the end,
 * mute, speaker and hold buttons to the SipManager held by the application object. As a registered
 * UI listener it receives call events that update the views, start a half-second duration timer
 * and post an ongoing-call notification. On hangup or error, cleanup stops sensors, timer, sounds
 * and the notification, then a status code picks between logging an info message, showing an alert
 * or finishing. Subclasses supply avatar setup.
 */
package com.fenvevan.ui.activities.voip;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenvevan.R;
import com.fenvevan.api.MxitNotificationManager;
import com.fenvevan.api.SoundPoolManager;
import com.fenvevan.client.utils.StringUtil;
import com.fenvevan.datamodel.PreferencesFragment;
import com.fenvevan.datamodel.Query;
import com.fenvevan.datamodel.UserContract;
import com.fenvevan.ui.views.WaveDrawable;
import com.fenvevan.util.LogUtils;
import com.fenvevan.util.VoipUtils;
import com.fenvevan.voip.SipManager;
import com.fenvevan.voip.VoipAccountManager;
import com.fenvevan.voip.VoipUiListener;
import com.fenvevan.voip.model.UserDetails;

import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.util.InCallSensorsListener;

public abstract class VoipCallActivity extends FragmentActivity implements VoipUiListener
{
	/**
	 * Bundle keys used in matching pairs by onSaveInstanceState and onCreate; renaming one side
	 * alone would make the restored value fall back to its default.
	 */
	public static final String		SAVED_CALL_ID					= "saved_call_id";
	public static final String		SAVED_NUMBER					= "saved_number";
	public static final String		SAVED_NOTIFICATION_ID			= "saved_notification_id";
	public static final String		SAVED_CALL_CONNECTED_FLAG		= "saved_call_connected_flag";
	public static final String		SAVED_OUTGOING_CALL_FLAG		= "saved_outgoing_call_flag";
	public static final String		SAVED_NETWORK_QUALITY_STRING	= "saved_network_quality_string";
	public static final String		SAVED_REMOVE_FROM_RECENTS_FLAG	= "saved_remove_from_recents_flag";

	/**
	 * Animated halo backgrounds, created in initView and started in onCreate; they pulse only
	 * while the call is not yet connected.
	 */
	protected WaveDrawable			waveDrawableInner;
	protected WaveDrawable			waveDrawableOuter;

	protected TextView				callTime;
	protected ImageView				haloCircleInner;
	protected ImageView				haloCircleOuter;

	protected ImageView				contactAvatar, contactAvatarCentered;
	protected TextView				contactName, networkQuality;

	protected Button				endCall;
	protected View					answerDeclineLayout;

	protected ImageButton			muteButton, speakerButton, holdButton;
	protected TextView				muteText, speakerText, holdText;

	protected ImageView				onHoldOverlay;

	/**
	 * The application object cast to SipManager; every call action and status query goes through
	 * it, so the application class must be a SipManager or onCreate throws ClassCastException.
	 */
	protected SipManager			mSipManager;
	/**
	 * Holds the text of a layout_indicator view from the inflated layout, read once in initView.
	 */
	protected String				layoutIndicator;
	protected String				currentCallId;
	protected boolean				isOutgoingCall;
	protected boolean				isCallConnected;
	/**
	 * Read only when hangup status 487 arrives, to choose between a "cancelled by me" message and
	 * a missed-call entry.
	 */
	protected boolean				callLocallyCancelled;
	/**
	 * When true, onDestroy calls VoipExitActivity.exitApplication after the activity is torn down.
	 */
	protected boolean				removeFromRecents;

	protected String				callerName			= null;

	private String					callQualityString;
	protected String				callerAvatarId		= null;
	protected String				number;
	/**
	 * Set true only when the contact lookup finds a row; setCallerName checks it before writing
	 * the name.
	 */
	protected Boolean				callerDetailsRetrieved	= false;
	/**
	 * Holds the id returned when the ongoing-call notification is posted, so cleanup can cancel
	 * it; hangup codes 408 and 487 overwrite it with the id returned by the missed-call insert.
	 */
	private int						voipCallNotificationId;
	/**
	 * Last formatted timer text such as "1:05"; hangup handling uses it to decide whether to
	 * mention a duration.
	 */
	private String					callDuration;
	private AlertDialog				errorDialog;
	/**
	 * Created in onCreate and set to null by cleanup, so onStart and onStop skip it once the call
	 * has ended.
	 */
	private InCallSensorsListener	mInCallSensorsListener;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		mInCallSensorsListener = new InCallSensorsListener(this);

		// Saved state is applied first, and the intent extras below then override call id, number
		// and the recents flag whenever the intent carries them.
		if (savedInstanceState != null)
		{
			// restore state after activity has been destroyed due to e.g. configuration change
			currentCallId = savedInstanceState.getString(SAVED_CALL_ID, "");
			number = savedInstanceState.getString(SAVED_NUMBER);
			isOutgoingCall = savedInstanceState.getBoolean(SAVED_OUTGOING_CALL_FLAG);
			isCallConnected = savedInstanceState.getBoolean(SAVED_CALL_CONNECTED_FLAG);
			callQualityString = savedInstanceState.getString(SAVED_NETWORK_QUALITY_STRING);
			voipCallNotificationId = savedInstanceState.getInt(SAVED_NOTIFICATION_ID);
			removeFromRecents = savedInstanceState.getBoolean(SAVED_REMOVE_FROM_RECENTS_FLAG);

		}

		mSipManager = ((SipManager) getApplication());
		mSipManager.addUiListener(this);

		if (getIntent().hasExtra("call_id"))
			currentCallId = getIntent().getStringExtra("call_id");

		if (getIntent().hasExtra("number"))
			number = getIntent().getStringExtra("number");

		if (getIntent().hasExtra("remove_from_recents"))
			removeFromRecents = getIntent().getBooleanExtra("remove_from_recents", false);

		// Must come before setContentView, because Android rejects window feature requests once
		// content has been set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.voip_call_fragment);
		// initView has to run before the interpolator lines because it creates both wave
		// drawables; initActions needs the buttons it looks up.
		initView();
		initAvatar();
		initActions();

		LinearInterpolator interpolatorInner = new LinearInterpolator();
		waveDrawableInner.setWaveInterpolator(interpolatorInner);

		LinearInterpolator interpolatorOuter = new LinearInterpolator();
		waveDrawableOuter.setWaveInterpolator(interpolatorOuter);

		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				waveDrawableInner.startAnimation();
				waveDrawableOuter.startAnimation();
			}
		});

		// Runs the contact lookup with the number resolved above; if neither state nor intent
		// supplied a number, the query matches nothing and the name view is left as laid out.
		onSipManagerConnected();
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		if (mInCallSensorsListener != null)
			mInCallSensorsListener.enable();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// A connected call has its halo hidden, so the animation restarts only while the call is
		// still ringing or dialling.
		if (!isCallConnected)
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					if (waveDrawableInner != null)
						waveDrawableInner.startAnimation();
					if (waveDrawableOuter != null)
						waveDrawableOuter.startAnimation();
				}
			});
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				waveDrawableInner.stopAnimation();
				waveDrawableOuter.stopAnimation();
			}
		});

	}

	@Override
	protected void onStop()
	{
		super.onStop();
		if (mInCallSensorsListener != null)
			mInCallSensorsListener.disable();
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState)
	{
		// The super call must come first so the framework's view state is stored alongside these
		// call fields.
		super.onSaveInstanceState(savedInstanceState);

		// Save UI state changes to the savedInstanceState.
		savedInstanceState.putString(SAVED_CALL_ID, currentCallId);
		savedInstanceState.putString(SAVED_NUMBER, number);
		savedInstanceState.putInt(SAVED_NOTIFICATION_ID, voipCallNotificationId);
		savedInstanceState.putBoolean(SAVED_CALL_CONNECTED_FLAG, isCallConnected);
		savedInstanceState.putBoolean(SAVED_OUTGOING_CALL_FLAG, isOutgoingCall);
		savedInstanceState.putString(SAVED_NETWORK_QUALITY_STRING, callQualityString);
		savedInstanceState.putBoolean(SAVED_REMOVE_FROM_RECENTS_FLAG, removeFromRecents);
	}

	/**
	 * Subclass hook called in onCreate right after the views are found.
	 */
	protected abstract void initAvatar();

	protected void initView()
	{
		callTime = (TextView) findViewById(R.id.call_time);
		haloCircleInner = (ImageView) findViewById(R.id.halo_circle_inner);
		haloCircleOuter = (ImageView) findViewById(R.id.halo_circle_outer);
		contactAvatar = (ImageView) findViewById(R.id.contact_avatar);
		contactAvatarCentered = (ImageView) findViewById(R.id.contact_avatar_centered);
		contactName = (TextView) findViewById(com.fenvevan.android.R.id.contact_name);
		networkQuality = (TextView) findViewById(R.id.network_quality);
		endCall = (Button) findViewById(R.id.end_call_button);
		answerDeclineLayout = findViewById(R.id.answer_decline_buttons);
		muteButton = (ImageButton) findViewById(R.id.voip_mute);
		muteText = (TextView) findViewById(R.id.voip_mute_text);
		speakerButton = (ImageButton) findViewById(R.id.voip_speaker);
		speakerText = (TextView) findViewById(R.id.voip_speaker_text);
		holdButton = (ImageButton) findViewById(R.id.voip_hold);
		holdText = (TextView) findViewById(R.id.voip_hold_text);
		onHoldOverlay = (ImageView) findViewById(R.id.on_hold_overlay);

		// Reads the text of a layout_indicator view rather than a resource, so each layout variant
		// can carry its own marker.
		layoutIndicator = ((TextView) findViewById(R.id.layout_indicator)).getText().toString();

		// Halo sizes come from integer resources, so different layouts can give the inner and
		// outer rings different sizes.
		waveDrawableInner = new WaveDrawable(Color.GRAY, (getResources().getInteger(R.integer.voip_halo_size_inner)));
		waveDrawableOuter = new WaveDrawable(Color.LTGRAY, (getResources().getInteger(R.integer.voip_halo_size_outer)));

		haloCircleInner.setBackgroundDrawable(waveDrawableInner);
		haloCircleOuter.setBackgroundDrawable(waveDrawableOuter);
	}

	protected void initActions()
	{
		endCall.setOnClickListener(new OnClickListener()
		{
			// Waits half a second before asking the SipManager to hang up the current call id; the
			// resulting hangup event then drives cleanup and finish.
			public void onClick(View v)
			{
				// short pause before hanging up
				try
				{
					Thread.sleep(500);
				}
				catch (InterruptedException e)
				{
				}
				mSipManager.hangupCall(currentCallId);
			}
		});

		muteButton.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				// The action is chosen from the SipManager's own mute state rather than a local
				// flag, and the icon is switched to show the new state.
				if (mSipManager.isMuted())
				{
					mSipManager.unmute(currentCallId);
					muteButton.setImageDrawable(getResources().getDrawable(R.drawable.mute));
				}
				else
				{
					mSipManager.mute(currentCallId);
					muteButton.setImageDrawable(getResources().getDrawable(R.drawable.mute_selected));
				}
			}
		});

		speakerButton.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				if (mSipManager.isSpeakerEnabled())
				{
					mSipManager.disableSpeaker();
					speakerButton.setImageDrawable(getResources().getDrawable(R.drawable.loud_speaker));
				}
				else
				{
					mSipManager.enableSpeaker();
					speakerButton.setImageDrawable(getResources().getDrawable(R.drawable.loud_speaker_selected));
				}
			}
		});

		// Unlike mute and speaker, the icon is not changed here; onLocalHold and onLocalUnhold
		// update it when the SipManager reports the hold change.
		holdButton.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				if (mSipManager.isCurrentCallOnHold())
					mSipManager.unholdCall(currentCallId);
				else
					mSipManager.holdCall(currentCallId);
			}
		});
	}

	/**
	 * Safe to call from any thread because the visibility change is posted to the UI thread.
	 */
	protected void showOnHold()
	{
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				onHoldOverlay.setVisibility(View.VISIBLE);
			}
		});
	}

	protected void hideOnHold()
	{
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				onHoldOverlay.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * Looks up the caller's contact details and populates the views with them.
	 */
	protected void onSipManagerConnected()
	{
		getCallerDetails();
		populateViews();
	}

	/**
	 * Removing the listener first stops further call events from reaching a dying activity.
	 */
	@Override
	public void onDestroy()
	{
		mSipManager.removeUiListener(this);
		// Only a call still in progress is hung up; cleanup clears currentCallId, so calls that
		// already ended or failed are skipped here.
		if (!StringUtil.isNullOrEmpty(currentCallId))
			mSipManager.hangupCall(currentCallId);

		if (errorDialog != null)
			errorDialog.dismiss();

		cleanup();

		// The returned instance is not used; the channel is closed through the static method on
		// the next line.
		VoipAccountManager.getInstance();
		VoipAccountManager.closeSipChannel();

		super.onDestroy();

		// Runs after super.onDestroy so this activity is fully destroyed before the exit activity
		// is launched.
		if (removeFromRecents == true)
		{
			VoipExitActivity.exitApplication(this);
		}

	}

	/**
	 * Plays the hold sound, shows the hold overlay and switches the hold icon to its selected
	 * form.
	 */
	public void onLocalHold(String callIdParam)
	{
		SoundPoolManager.getInstance().playSound(getApplicationContext(), R.raw.hold, true);

		runOnUiThread(new Runnable()
		{
			public void run()
			{
				showOnHold();
				holdButton.setImageDrawable(getResources().getDrawable(R.drawable.hold_selected));
			}
		});
	}

	public void onLocalUnhold(String callIdParam)
	{
		SoundPoolManager.getInstance().stopSound();
		runOnUiThread(new Runnable()
		{

			@Override
			public void run()
			{
				hideOnHold();
				holdButton.setImageDrawable(getResources().getDrawable(R.drawable.hold));

			}
		});
	}

	/**
	 * A remote hold also grays out and disables the hold button, so the local user cannot toggle
	 * hold until onRemoteUnhold restores it.
	 */
	public void onRemoteHold(String callIdParam)
	{
		SoundPoolManager.getInstance().playSound(getApplicationContext(), R.raw.hold, true);

		runOnUiThread(new Runnable()
		{

			@Override
			public void run()
			{
				showOnHold();
				grayOutButton(holdButton, holdText);
			}
		});
	}

	public void onRemoteUnhold(String callIdParam)
	{
		SoundPoolManager.getInstance().stopSound();
		runOnUiThread(new Runnable()
		{

			@Override
			public void run()
			{
				hideOnHold();
				restoreGrayedOutButton(holdButton, holdText);
			}
		});
	}

	/**
	 * Logs the failure, then treats it like a normal end with status 200, which may add an
	 * ended-call message and finishes the screen; if that throws, the activity simply finishes.
	 */
	public void onError(String callIdParam)
	{
		LogUtils.e("VOIP: Error for call with id " + callIdParam);

		try
		{
			cleanup();
			handleHangupReason(200); // No error or cancellation. Just showing the call ended screen
		}
		catch (Exception e)
		{
			LogUtils.e("Error in faking hangup with status code OK upon error", e);
			finish();
		}

	}

	/**
	 * Closes the call in the softphone library when an id is given, runs cleanup, then maps the
	 * status: 1 just finishes, 0 and 2 to 6 show an alert whose dismissal finishes, 7 shows an
	 * alert and then runs status-200 hangup handling, and other values do nothing more.
	 */
	public void onCallError(String callIdParam, int errorStatus)
	{
		LogUtils.e("VOIP: VoipCallErrorStatus: " + errorStatus);
		try
		{
			if (!StringUtil.isNullOrEmpty(callIdParam))
				Instance.Calls.close(callIdParam);

			cleanup();
			switch (errorStatus)
			{
				case 1:
					finish();
					break;

				case 0:
					showErrorAlert(getString(R.string.voip_call_not_possible_title),
							getString(R.string.voip_call_not_possible_description));
					break;

				case 2:
					showErrorAlert(getString(R.string.voip_general_error_title),
							getString(R.string.voip_call_failed_to_connect));
					break;

				case 3:
					showErrorAlert(getString(R.string.voip_general_error_title),
							getString(R.string.voip_call_cannot_mute));
					break;

				case 4:
					showErrorAlert(getString(R.string.voip_general_error_title),
							getString(R.string.voip_call_cannot_unmute));
					break;

				case 5:
					showErrorAlert(getString(R.string.voip_general_error_title),
							getString(R.string.voip_call_cannot_hold));
					break;

				case 6:
					showErrorAlert(getString(R.string.voip_general_error_title),
							getString(R.string.voip_call_cannot_unhold));
					break;

				case 7:
					showErrorAlert(getString(R.string.voip_general_error_title),
							getString(R.string.voip_call_failed_to_connect));
					handleHangupReason(200); // No error or cancellation. Just showing the call ended screen
					break;

				default:
					// nothing
			}
		}
		catch (Exception e)
		{
			LogUtils.e("Error in handling onCallError", e);
		}
	}

	/**
	 * Keeps the id reported by the ringing event and enables the end button, so the user can
	 * cancel before the call connects.
	 */
	@Override
	public void onRinging(String callIdParam)
	{
		currentCallId = callIdParam;
		endCall.setEnabled(true);
	}

	/**
	 * Marks the call as incoming; hangup handling reads isOutgoingCall to choose between declined,
	 * missed and duration messages.
	 */
	@Override
	public void onIncomingCall(String callIdParam, String number)
	{
		currentCallId = callIdParam;
		this.number = number;
		isOutgoingCall = false;
	}

	@Override
	public void onEarlyMedia(String callIdParam)
	{
	}

	/**
	 * Posts timerRunnable; cleanup sets it to null, which makes the runnable stop rescheduling
	 * itself, and onCallConnected creates a new one if needed.
	 */
	Handler						timerHandler	= new Handler();
	/**
	 * Connection time in milliseconds, set in onCallConnected; timerRunnable measures elapsed time
	 * from it.
	 */
	long						startTime		= 0;

	@Override
	public void onCallConnected(String callIdParam)
	{
		// Stops any ringing or hold sound before the active-call UI takes over.
		SoundPoolManager.getInstance().stopSound();

		currentCallId = callIdParam;
		isCallConnected = true;

		startTime = System.currentTimeMillis();

		if (timerHandler == null)
			timerHandler = new Handler();

		// Zero delay makes the first tick run at once, so the duration shows "0:00" without
		// waiting half a second.
		timerHandler.postDelayed(timerRunnable, 0);

		runOnUiThread(new Runnable()
		{

			@Override
			public void run()
			{
				((TextView) findViewById(R.id.voip_call_status)).setText(getResources().getString(
						R.string.voip_call_status_active));
				callTime.setVisibility(View.VISIBLE);

				waveDrawableInner.stopAnimation();
				waveDrawableOuter.stopAnimation();

				haloCircleInner.setVisibility(View.GONE);
				haloCircleOuter.setVisibility(View.GONE);
			}
		});

		PreferencesFragment prefs = PreferencesFragment.getInstance(this);
		// Notification type 3 is used for outgoing and 4 for incoming calls; the returned id is
		// kept so cleanup can cancel it.
		voipCallNotificationId = VoipUtils.sendVoipNotification(
				this,
				prefs.getAddress(),
				number,
				isOutgoingCall ? 3 : 4,
				true, getResources().getString(R.string.voip_call_status_ongoing_call_notification));
	}

	@Override
	public void onCalling(String callIdParam)
	{
		endCall.setEnabled(true);

		currentCallId = callIdParam;
	}

	/**
	 * Cleanup runs before the reason is handled so the timer, sounds and notification are stopped
	 * even when handling shows an alert or finishes.
	 */
	@Override
	public void onHangup(String callIdParam, int reason)
	{
		try
		{
			cleanup();
			handleHangupReason(reason);
			VoipAccountManager.closeSipChannel();
		}
		catch (Exception e)
		{
			LogUtils.e("Error in onHangup for call id " + callIdParam + " with reason " + reason, e);
		}
	}

	/**
	 * Shared by hangup, error and destroy paths. It clears currentCallId so onDestroy will not
	 * hang up again, and stops the timer by removing pending callbacks and dropping the handler.
	 */
	private void cleanup()
	{
		if (mInCallSensorsListener != null)
			mInCallSensorsListener.disable();
		mInCallSensorsListener = null;
		currentCallId = "";

		if (timerHandler != null)
		{
			timerHandler.removeCallbacks(timerRunnable);
			timerHandler = null;
		}

		// Stop the animation if it was still running
		runOnUiThread(new Runnable()
		{

			@Override
			public void run()
			{ // Stop the animation
				waveDrawableInner.stopAnimation();
				waveDrawableOuter.stopAnimation();
			}
		});

		SoundPoolManager.getInstance().stopSound();
		SoundPoolManager.getInstance().destroy();

		// Checked before the flag is reset below, so the ongoing-call notification is cancelled
		// only if onCallConnected posted one.
		if (isCallConnected)
			MxitNotificationManager.cancelNotification(this, voipCallNotificationId);

		isCallConnected = false;
	}

	@Override
	public void onBackPressed()
	{
		// While connected, back sends the task to the background and leaves the call running;
		// otherwise back is consumed and nothing happens, since super is never called.
		if (isCallConnected)
		{
			moveTaskToBack(true);
			runOnUiThread(new Runnable()
			{

				@Override
				public void run()
				{
					waveDrawableInner.stopAnimation();
					waveDrawableOuter.stopAnimation();
				}
			});
		}
	}

	Runnable	timerRunnable	= new Runnable()
								{

									@Override
									public void run()
									{
										// Example: 65,400 ms after connecting gives seconds = 65,
										// which is a multiple of 5, so quality is checked; minutes
										// = 1, seconds = 5, and the text becomes "1:05". With
										// ticks every 500 ms, the same whole second can occur on
										// two ticks, so a check may run twice.
										int seconds = (int) ((System.currentTimeMillis() - startTime) / 1000);
										boolean checkNetworkQuality = false;
										if (seconds % 5 == 0 && !mSipManager.isCurrentCallOnHold()) // every 5 seconds get call quality (network strength)
											checkNetworkQuality = true;

										int minutes = seconds / 60;
										seconds = seconds % 60;

										callDuration = String.format("%d:%02d", minutes, seconds);

										// Appends the localized on-hold label after the duration
										// while the call is on hold; network quality is not
										// checked during hold.
										callTime.setText(callDuration + (mSipManager.isCurrentCallOnHold() ? " "+getString(R.string.voip_call_on_hold) : ""));
										if (checkNetworkQuality)
										{
											mSipManager.determineCallQuality(currentCallId);
											callQualityString = mSipManager.getCallQualityString();
											networkQuality.setText(callQualityString);
										}

										// Reschedules itself every 500 ms until cleanup sets
										// timerHandler to null.
										if (timerHandler != null)
											timerHandler.postDelayed(this, 500);
									}
								};

	/**
	 * Queries the contacts provider for rows whose address equals number and takes the first
	 * match's name and avatar id; the cursor is closed in finally even if reading a column throws.
	 */
	protected void getCallerDetails()
	{
		Cursor cursor = getApplicationContext().getContentResolver().query(UserContract.Contacts.CONTENT_URI,
				Query.Contacts.getProjection(), Query.Contacts.ADDRESS + "=?", new String[] { number }, null);
		if (cursor != null)
		{
			try
			{
				if (cursor.moveToFirst())
				{
					callerName = Query.Contacts.NAME.getString(cursor);
					callerAvatarId = Query.Contacts.AVATAR_ID.getString(cursor);

					LogUtils.d("Call incoming. name=[" + callerName + "] avatarId=[" + callerAvatarId + "]");
					callerDetailsRetrieved = true;
				}
				else
				{
					LogUtils.d("Could not find contact with userId=[" + number + "]");
				}
			}
			finally
			{
				cursor.close();
			}
		}
	}

	/**
	 * Called from onSipManagerConnected after getCallerDetails, so the name and avatar fields are
	 * already filled when subclasses set the avatar.
	 */
	protected void populateViews()
	{
		setCallerName();
		setAvatar();
	}

	protected abstract void setAvatar();

	/**
	 * Without a found contact or with an empty name, the contact name view keeps the text it was
	 * given in the layout.
	 */
	protected void setCallerName()
	{
		if (callerDetailsRetrieved && !TextUtils.isEmpty(callerName))
		{
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					contactName.setText(callerName);
				}
			});
		}
	}

	/**
	 * Example: an outgoing call ended with 200 and callDuration "2:13" logs the duration message;
	 * with "0:00" it logs the plain outgoing message. For an incoming call, any non-empty
	 * duration, "0:00" included, is logged, and a call that never connected logs nothing.
	 */
	protected void handleHangupReason(int reason) throws RemoteException, OperationApplicationException
	{
		boolean showDuration = false;
		if (!StringUtil.isNullOrEmpty(callDuration) && !callDuration.equals("0:00"))
			showDuration = true;

		switch (reason)
		{
			// Treated as a decline by this party: a declined message is stored and the screen
			// closes.
			case 180:
				VoipUtils.insertVoipInfoMsgIntoDb(this, number, true, getString(R.string.voip_declined_call)); // declined by this party
				finish();
				break;

			case 603:
				String callEndedMsg = null;
				if (isOutgoingCall)
					callEndedMsg = getString(R.string.voip_outgoing_call_declined_msg); // Other party declined
				else
					callEndedMsg = getString(R.string.voip_declined_call); // declined by this party
				VoipUtils.insertVoipInfoMsgIntoDb(this, number, true, callEndedMsg);
				finish();
				break;

			// Busy and unreachable codes show an alert instead of finishing; the activity closes
			// when the alert is cancelled or OK is pressed.
			case 486:
				showErrorAlert(getResources().getString(R.string.voip_call_busy_heading),
						getResources().getString(R.string.voip_call_busy_msg));
				break;

			case 200:
			case 0: // same handling as success - no error or cancellation. Just showing the call
					// ended screen
				callEndedMsg = null;
				if (isOutgoingCall)
				{
					if (showDuration)
						callEndedMsg = getString(R.string.voip_outgoing_call_duration_msg, callDuration);
					else
						callEndedMsg = getString(R.string.voip_outgoing_call_msg); // cancelled by me
				}
				else
				{
					if (!StringUtil.isNullOrEmpty(callDuration))
							callEndedMsg = getString(R.string.voip_incoming_call_duration_msg, callDuration);

				}
				if (!StringUtil.isNullOrEmpty(callEndedMsg))
					VoipUtils.insertVoipInfoMsgIntoDb(this, number, true, callEndedMsg);

				finish();
				break;

			case 480:
			case 404:
				showErrorAlert(getResources().getString(R.string.voip_unreachable_title), getResources().getString(
						R.string.voip_unreachable_msg));
				break;

			case 408:
				// No answer: the caller side logs a no-answer message, while the receiving side
				// stores a missed-call entry with the flag set to false and keeps the id that call
				// returns.
				if (isOutgoingCall)
					VoipUtils.insertVoipInfoMsgIntoDb(this, number, true, getString(R.string.voip_outgoing_call_no_answer_msg)); // no
																																// response
				else
					voipCallNotificationId = VoipUtils.insertVoipInfoMsgIntoDb(this, number, false,
							getString(R.string.voip_missed_call));
				finish();
				break;

			case 487:
				if (callLocallyCancelled == true)
					VoipUtils.insertVoipInfoMsgIntoDb(this, number, true, getString(R.string.voip_outgoing_call_msg)); // cancelled by me
				else
					voipCallNotificationId = VoipUtils.insertVoipInfoMsgIntoDb(this, number, false,
							getString(R.string.voip_missed_call));
				finish();
				break;

			// If the current account is online, the SIP channel is closed and the endpoint
			// registered again; the screen stays open and no message is stored.
			case 407:
				UserDetails userDetails = VoipUtils.getCurrentAccountUserDetails(this);
				if (userDetails != null && userDetails.currentlyOnline)
				{
					VoipAccountManager.closeSipChannel();

					VoipAccountManager.getInstance().registerEndPoint();
				}
				break;

			default:
				showErrorAlert(getResources().getString(R.string.voip_general_error_title), getResources().getString(
						R.string.voip_general_error_msg));
				break;
		}
	}

	/**
	 * The builder runs on the UI thread so error paths can call it from any thread; the dialog is
	 * kept in errorDialog so onDestroy can dismiss it.
	 */
	private void showErrorAlert(final String title, final String msg)
	{
		runOnUiThread(new Runnable()
		{

			@Override
			public void run()
			{
				AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(VoipCallActivity.this);
				dialogBuilder.setTitle(title);

				dialogBuilder.setMessage(msg);
				dialogBuilder.setCancelable(true);

				// OK calls cancel, so both OK and the back key reach this listener and close the
				// call screen along with the dialog.
				dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					public void onCancel(DialogInterface dialogInterface)
					{
						finish();
						dialogInterface.dismiss();
					}
				});

				dialogBuilder.setPositiveButton(getResources().getString(R.string.ok_button),
						new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int id)
							{
								dialog.cancel();
							}
						});
				errorDialog = dialogBuilder.create();

				errorDialog.show();
			}
		});
	}

	/**
	 * Disables the button and sets both button and label to half opacity; restoreGrayedOutButton
	 * undoes exactly these three changes.
	 */
	protected void grayOutButton(ImageButton button, TextView text)
	{
		button.setEnabled(false);

		button.setAlpha(0.5f);
		text.setAlpha(0.5f);
	}

	protected void restoreGrayedOutButton(ImageButton button, TextView text)
	{
		button.setEnabled(true);

		button.setAlpha(1f);
		text.setAlpha(1f);
	}
}
