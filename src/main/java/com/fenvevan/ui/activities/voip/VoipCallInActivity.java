/*
 * Incoming-call screen built on VoipCallActivity. initView replaces the answer/decline area with
 * two evenly split buttons. onCreate shows these buttons and starts ringing only while neither the
 * activity nor mSipManager reports a connected call. Answer hides the buttons and answers
 * currentCallId; Decline declines it. A connected-call callback hides the buttons on the UI
 * thread, and the avatars come from VoipCallOutActivity's static helpers.
 */
package com.fenvevan.ui.activities.voip;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.fenvevan.R;

/**
 * The screen of an incoming call, started by SipManager with the extras "call_id", "number" and
 * "remove_from_recents". It rings until the call is answered or declined.
 */
public class VoipCallInActivity extends VoipCallActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		isOutgoingCall = false;
		// When currentCallId is still empty, the call id tracked by mSipManager is used instead.
		if (TextUtils.isEmpty(currentCallId)) {
			currentCallId = mSipManager.getCallId();
		}
		showAnswerButtons(!isCallConnected && !mSipManager.isCallConnected());
		// Does not ring when there is no call id to answer.
		if (!isCallConnected && !mSipManager.isCallConnected() && !TextUtils.isEmpty(currentCallId)) {
			mSipManager.startRinging();
		}
	}

	@Override
	protected void initView() {
		super.initView();
		// The buttons are rebuilt only when the layout is a ViewGroup; otherwise its contents are
		// left as they are.
		if (answerDeclineLayout instanceof ViewGroup) {
			ViewGroup buttons = (ViewGroup) answerDeclineLayout;
			buttons.removeAllViews();
			buttons.addView(createButton(getString(R.string.voip_call_answer), Color.rgb(0x2e, 0x7d, 0x32), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showAnswerButtons(false);
					mSipManager.answerCall(currentCallId);
				}
			}));
			buttons.addView(createButton(getString(R.string.action_decline), Color.rgb(0xc6, 0x28, 0x28), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mSipManager.declineCall(currentCallId);
				}
			}));
		}
	}

	private Button createButton(String text, int color, View.OnClickListener listener) {
		Button button = new Button(this);
		button.setText(text);
		button.setTextColor(Color.WHITE);
		button.setBackgroundColor(color);
		button.setOnClickListener(listener);
		// A width of 0 with weight 1 splits a horizontal LinearLayout row evenly between the two
		// buttons.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
		int margin = (int) (8 * getResources().getDisplayMetrics().density);
		params.setMargins(margin, margin, margin, margin);
		button.setLayoutParams(params);
		return button;
	}

	@Override
	public void onCallConnected(String callIdParam) {
		super.onCallConnected(callIdParam);
		// The callback may arrive off the UI thread, so the view change is posted to it.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showAnswerButtons(false);
			}
		});
	}

	/**
	 * Shows either the answer/decline area or the end button, never both; hiding the answer
	 * buttons also enables endCall so the connected call can be hung up.
	 */
	private void showAnswerButtons(boolean show) {
		answerDeclineLayout.setVisibility(show ? View.VISIBLE : View.GONE);
		endCall.setVisibility(show ? View.GONE : View.VISIBLE);
		if (!show) {
			endCall.setEnabled(true);
		}
	}

	@Override
	protected void initAvatar() {
		VoipCallOutActivity.showDefaultAvatar(this);
	}

	@Override
	protected void setAvatar() {
		VoipCallOutActivity.loadAvatar(this);
	}
}
