package com.fenvevan.ui.activities.voip;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.fenvevan.R;
import com.fenvevan.ui.fragments.TransportFragment;
import com.fenvevan.util.ContactUtils;
import com.fenvevan.util.cache.VoipAvatarLoader;

/**
 * The screen of an outgoing call: started with the String extra "number" (the callee's address),
 * it dials once and shows the call until it ends.
 */
public class VoipCallOutActivity extends VoipCallActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		isOutgoingCall = true;
		answerDeclineLayout.setVisibility(View.GONE);
		endCall.setVisibility(View.VISIBLE);

		// A call that the engine already tracks (a relaunch from the ongoing-call notification)
		// is shown, not dialled again.
		String ongoingCallId = mSipManager.getCallId();
		if (TextUtils.isEmpty(ongoingCallId)) {
			if (savedInstanceState == null && !TextUtils.isEmpty(number)) {
				// Enabled again by onCalling or onRinging, once there is a call to hang up.
				endCall.setEnabled(false);
				mSipManager.dialNumber(number);
			}
		} else if (TextUtils.isEmpty(currentCallId)) {
			currentCallId = ongoingCallId;
		}
	}

	@Override
	protected void initActions() {
		super.initActions();
		endCall.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Ending before the other side answered is a cancel by this side (reason 487).
				if (!isCallConnected) {
					callLocallyCancelled = true;
				}
				mSipManager.hangupCall(currentCallId);
			}
		});
	}

	@Override
	protected void initAvatar() {
		showDefaultAvatar(this);
	}

	@Override
	protected void setAvatar() {
		loadAvatar(this);
	}

	static void showDefaultAvatar(VoipCallActivity activity) {
		activity.contactAvatar.setImageDrawable(ContactUtils.getDefaultAvatar(activity, 0));
		activity.contactAvatarCentered.setImageDrawable(ContactUtils.getDefaultAvatar(activity, 0));
	}

	/**
	 * Loads the avatar that getCallerDetails found for the caller, if any, into both avatar views.
	 */
	static void loadAvatar(final VoipCallActivity activity) {
		if (TextUtils.isEmpty(activity.callerAvatarId)) {
			return;
		}
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				int size = activity.getResources().getDimensionPixelSize(com.fenvevan.android.R.dimen.big_avatar_size);
				TransportFragment transport = TransportFragment.getInstance(activity);
				new VoipAvatarLoader(activity, transport.getTransport(), activity.contactAvatar, Color.WHITE)
						.load(activity.number, activity.callerAvatarId, 0, size);
				new VoipAvatarLoader(activity, transport.getTransport(), activity.contactAvatarCentered, Color.WHITE)
						.load(activity.number, activity.callerAvatarId, 0, size);
			}
		});
	}

	public static void showGSMCallInProgressDialog(Activity activity) {
		showDialog(activity, activity.getString(R.string.voip_call_not_possible_title),
				"You can't make a call while a phone call is in progress.");
	}

	public static void showContactUnreachableDialog(Activity activity) {
		showDialog(activity, activity.getString(R.string.voip_unreachable_title),
				activity.getString(R.string.voip_unreachable_msg));
	}

	public static void showCanNotCallDialog(Activity activity) {
		showDialog(activity, activity.getString(R.string.voip_call_not_possible_title),
				activity.getString(R.string.voip_call_not_possible_description));
	}

	private static void showDialog(Activity activity, String title, String message) {
		new AlertDialog.Builder(activity).setTitle(title).setMessage(message).setCancelable(true)
				.setPositiveButton(R.string.ok_button, null).show();
	}
}
