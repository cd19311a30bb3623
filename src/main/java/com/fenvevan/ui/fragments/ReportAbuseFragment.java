/*
 * Builds a small form in code: a prompt naming the reported user, a reason field and a send
 * button. apply packs the address, display name and report type into the arguments, together with
 * a title and subtitle for the base fragment. Sending builds a ReportAbuseIncidentRequest from
 * those arguments, the device id, the OS release and the user's own address, and hands it to the
 * transport's HTTP gateway. The outcome shows as a toast, and a success closes the fragment by
 * popping the back stack.
 */
package com.fenvevan.ui.fragments;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvevan.R;
import com.fenvevan.client.http.packet.reportabuse.ReportAbuseIncidentRequest;
import com.fenvevan.client.json.JSONException;
import com.fenvevan.client.json.JSONObject;
import com.fenvevan.client.protocol.common.ClientFuture;
import com.fenvevan.client.protocol.common.ClientFutureListener;
import com.fenvevan.client.socket.packet.httpgateway.HttpGatewayResponse;
import com.fenvevan.comms.future.GenericFuture;
import com.fenvevan.datamodel.PreferencesFragment;
import com.fenvevan.preferences.Preferences;
import com.fenvevan.util.InputMethodUtils;
import com.fenvevan.util.LogUtils;
import com.fenvevan.util.PhoneUtils;

/**
 * Lets the user report another user's abuse: a reason is typed and sent as an incident to the
 * report-abuse service (its address from the activation configuration) through the
 * server's HTTP gateway.
 */
public class ReportAbuseFragment extends BaseFragment {

	private static final String ARG_ADDRESS = "report_address";
	private static final String ARG_DISPLAY_NAME = "report_display_name";
	private static final String ARG_TYPE = "report_type";

	private EditText mReason;
	private Button mSend;

	public static String REPORT_ABUSE_TYPE_PROFILE() {
		return "profile";
	}

	/**
	 * @return a fragment reporting the user with this address; show it with show(activity)
	 */
	public static ReportAbuseFragment apply(String address, String displayName, String type, FragmentActivity activity) {
		ReportAbuseFragment fragment = new ReportAbuseFragment();
		Bundle args = new Bundle();
		args.putString(ARG_ADDRESS, address);
		args.putString(ARG_DISPLAY_NAME, displayName);
		args.putString(ARG_TYPE, type);
		args.putString(EXTRA_FRAGMENT_TITLE, activity.getString(R.string.report_abuse));
		// The subtitle shows the display name, or the address when the name is null or empty.
		args.putString(EXTRA_FRAGMENT_SUBTITLE, TextUtils.isEmpty(displayName) ? address : displayName);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// 16 dp converted to pixels; for example, 32 px at density 2.
		int padding = (int) (16 * getResources().getDisplayMetrics().density);
		LinearLayout layout = new LinearLayout(mActivity);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(padding, padding, padding, padding);

		TextView label = new TextView(mActivity);
		// The prompt uses the display name argument as given; it does not fall back to the address
		// here.
		label.setText(getString(R.string.report_abuse_why, getArguments().getString(ARG_DISPLAY_NAME)));
		layout.addView(label);

		mReason = new EditText(mActivity);
		mReason.setHint(R.string.report_abuse_reason);
		mReason.setMinLines(3);
		layout.addView(mReason);

		mSend = new Button(mActivity);
		mSend.setText(R.string.report_abuse_send);
		mSend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendReport();
			}
		});
		layout.addView(mSend);
		return layout;
	}

	private void sendReport() {
		String reason = mReason.getText().toString().trim();
		// A blank or whitespace-only reason stops here, shows an error on the field and sends
		// nothing.
		if (reason.length() == 0) {
			mReason.setError(getString(R.string.report_abuse_no_reason));
			return;
		}
		InputMethodUtils.hideKeyboard(mReason);
		Bundle args = getArguments();
		String address = args.getString(ARG_ADDRESS);
		JSONObject incident = new JSONObject();
		// A JSON error is only logged; the request still goes out with whatever fields were added.
		try {
			incident.put("reason", reason);
			incident.put("displayName", args.getString(ARG_DISPLAY_NAME));
		} catch (JSONException e) {
			LogUtils.e(e);
		}
		// Copied to a final local so that the anonymous callbacks below can reach the activity
		// that was current when the report was sent.
		final FragmentActivity activity = mActivity;
		try {
			ReportAbuseIncidentRequest request = new ReportAbuseIncidentRequest(Preferences.getReportAbuseUrl(activity),
					args.getString(ARG_TYPE), address, PhoneUtils.getUniqueDeviceId(activity), Build.VERSION.RELEASE,
					PreferencesFragment.getInstance(activity).getAddress(), address, incident);
			final GenericFuture future = getTransport().sendHttpGatewayRequest(request);
			// Disabled only after the request has been handed over, so a second tap cannot send a
			// duplicate; report enables it again on failure.
			mSend.setEnabled(false);
			future.addListener(new ClientFutureListener() {
				@Override
				public void operationComplete(ClientFuture clientFuture) {
					// The service's reply tells: an error status or no incident id is a failure.
					report(activity, future.isSucceeded()
							&& !((HttpGatewayResponse) future.getResponse()).genericResponse.hasError());
				}

				@Override
				public void exceptionCaught(ClientFuture clientFuture, Throwable cause) {
					// Any exception that the future delivers counts as a failed report.
					report(activity, false);
				}
			});
		} catch (IllegalArgumentException e) {
			// An IllegalArgumentException from building or sending the request is treated as a
			// failure, so the button stays usable.
			LogUtils.e(e);
			report(activity, false);
		}
	}

	private void report(final FragmentActivity activity, final boolean sent) {
		// Posted to the UI thread because it shows a toast and touches the button, whatever thread
		// report is called from.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(activity, sent ? R.string.report_abuse_sent : R.string.report_abuse_failed, Toast.LENGTH_LONG).show();
				if (sent) {
					// Pops only while the fragment is still attached, so a reply that arrives
					// after it has gone does not pop some other entry.
					if (isAdded()) {
						activity.getSupportFragmentManager().popBackStack();
					}
				} else if (mSend != null) {
					mSend.setEnabled(true);
				}
			}
		});
	}
}
