/*
 * Lets the user edit an invitation text and send it by SMS to one or more phone contacts. The
 * contacts arrive as a serializable list in the arguments and are listed by name in bold. Pressing
 * invite shows a toast and sends the SMS batch. Each number whose SMS succeeded is reported to the
 * server through the transport. Each server reply marks the contact's phone book row, and once
 * every reply has been counted a summary toast is shown on the main thread.
 */
package com.fenvevan.ui.fragments.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.fenvevan.R;
import com.fenvevan.client.protocol.common.ClientFuture;
import com.fenvevan.client.protocol.common.ClientFutureListener;
import com.fenvevan.comms.Transport;
import com.fenvevan.comms.future.GenericFuture;
import com.fenvevan.datamodel.UserContract;
import com.fenvevan.ui.fragments.TransportFragment;
import com.fenvevan.ui.views.TextView;
import com.fenvevan.util.InputMethodUtils;
import com.fenvevan.util.LogUtils;
import com.fenvevan.util.SmsUtils;
import com.fenvevan.util.StringUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class InviteViaSmsDialog extends DialogFragment implements DialogInterface.OnClickListener {

	private static final String EXTRA_PHONE_CONTACTS = "phoneContacts";
	/**
	 * Number of recipient names spelled out before the list ends with an "and N more" phrase.
	 */
	private static final int MAX_FRIENDS = 3;

	private DialogInterface.OnClickListener positiveListener;
	private DialogInterface.OnClickListener negativeListener;

	private View mContent;
	private EditText mInviteMsg;
	private ArrayList<PhoneContact> mPhoneContacts = new ArrayList<PhoneContact>();

	public static InviteViaSmsDialog newInstance(long rowId, String displayName, String mobileNumber) {
		ArrayList<PhoneContact> phoneContacts = new ArrayList<PhoneContact>();
		phoneContacts.add(new PhoneContact(displayName, mobileNumber, rowId));
		return newInstance(phoneContacts);
	}

	/**
	 * Contacts are stored as a Serializable list so the dialog can be rebuilt from its arguments.
	 */
	public static InviteViaSmsDialog newInstance(ArrayList<PhoneContact> phoneContacts) {
		InviteViaSmsDialog fragment = new InviteViaSmsDialog();
		Bundle args = new Bundle();
		args.putSerializable(EXTRA_PHONE_CONTACTS, phoneContacts);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = getArguments();
		if (args != null) {
			mPhoneContacts = (ArrayList<PhoneContact>) args.getSerializable(EXTRA_PHONE_CONTACTS);
		}

		Activity activity = getActivity();

		View view = activity.getLayoutInflater().inflate(R.layout.invite_via_sms, null);
		mContent = view.findViewById(R.id.content);
		mInviteMsg = (EditText) view.findViewById(R.id.invite_msg_text);
		mInviteMsg.setText(R.string.invite_via_sms_msg);
		mInviteMsg.requestFocus();

		TextView recipients = (TextView) view.findViewById(R.id.invite_via_sms_recipients);
		// Runs before the positive button is chosen. If building the text throws, it empties
		// mPhoneContacts, and the size check below then leaves the dialog without an invite
		// button.
		setRecipientsText(recipients);

		String s;
		// Title uses the contact's name for one recipient and the count otherwise, including zero.
		if (mPhoneContacts.size() == 1) {
			s = getString(R.string.invite_via_sms_title, mPhoneContacts.get(0).displayName);
		} else {
			s = getString(R.string.invite_via_sms_title_number, mPhoneContacts.size());
		}

		AlertDialog.Builder builder = new DialogBuilderLight(getActivity()).setTitle(s).setNegativeButton(
				R.string.cancel_button, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						InputMethodUtils.hideKeyboard(mInviteMsg);
						if (negativeListener != null) {
							try {
								negativeListener.onClick(dialog, which);
							} catch (Exception e) {
								LogUtils.e(e);
							}
						}
					}
				}).setView(view);

		if (mPhoneContacts.size() > 0) {
			builder.setPositiveButton(R.string.invite_button, this);
		}

		return builder.create();
	}

	public InviteViaSmsDialog setNegativeListener(DialogInterface.OnClickListener listener) {
		negativeListener = listener;
		return this;
	}

	public InviteViaSmsDialog setPositiveListener(DialogInterface.OnClickListener listener) {
		positiveListener = listener;
		return this;
	}

	private void setRecipientsText(TextView tv) {
		try {
			Context context = tv.getContext();
			// With no recipients the editor area is hidden and only the explanatory text remains.
			if (mPhoneContacts.size() == 0) {
				tv.setText(R.string.invite_via_sms_no_recipients);
				mContent.setVisibility(View.GONE);
				return;
			}
			SpannableStringBuilder ssb = new SpannableStringBuilder();
			// Separators depend on position. For A, B, C the result is "A, B and C". For A to E
			// the loop writes "A, B, C", then at i = 3 it appends the "and n more" text with 5 - 3
			// = 2 and stops.
			for (int i = 0; i < mPhoneContacts.size(); i++) {
				if (ssb.length() > 0) {
					if (i >= MAX_FRIENDS) {
						ssb.append(" ");
						ssb.append(context.getString(R.string.invite_via_sms_and_n_more, mPhoneContacts.size() - MAX_FRIENDS));
						ssb.append(" ");
						break;
					} else if (i == mPhoneContacts.size() - 1) {
						ssb.append(" " + context.getString(R.string.and) + " ");
					} else {
						ssb.append(", ");
					}
				}
				addBold(ssb, mPhoneContacts.get(i).displayName.trim());
			}
			// The assembled names replace the "$s" placeholder so their bold spans are kept, which
			// plain string formatting would drop.
			tv.setText(StringUtils.replace(tv.getContext().getText(R.string.invite_via_sms_recipients), "$s", ssb));
		} catch (Exception e) {
			mPhoneContacts.clear();
			LogUtils.e(e);
		}
	}

	private void addBold(SpannableStringBuilder ssb, String name) {
		ssb.append(name);
		StyleSpan bold = new StyleSpan(Typeface.BOLD);
		// The span covers exactly the name just appended, the last name.length() characters.
		ssb.setSpan(bold, ssb.length() - name.length(), ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	}

	@Override
	public void onClick(final DialogInterface dialog, final int which) {
		try {
			Activity activity = getActivity();
			if (activity != null) {
				InputMethodUtils.hideKeyboard(mInviteMsg);

				CharSequence text;
				if (mPhoneContacts.size() == 1) {
					text = activity.getString(R.string.inviting_friend_via_sms, mPhoneContacts.get(0).displayName);
				} else {
					text = activity.getString(R.string.inviting_friends_via_sms, mPhoneContacts.size());
				}

				Toast.makeText(activity, text, Toast.LENGTH_LONG).show();

				sendTextMessages(activity);
			}
		} catch (Exception e) {
			LogUtils.e(e);
		} finally {
			// The listener is called in finally, so the host is notified even when building the
			// toast or starting the send throws.
			if (positiveListener != null) {
				try {
					positiveListener.onClick(dialog, which);
				} catch (Exception e) {
					LogUtils.e(e);
				}
			}
		}
	}

	private void sendTextMessages(final Activity activity) {
		final Transport mTransport = TransportFragment.getInstance(getActivity()).getTransport();

		// Destinations keep the same order as mPhoneContacts, and results are later looked up by
		// mobile number.
		final String[] destinations = new String[mPhoneContacts.size()];
		for (int i = 0; i < mPhoneContacts.size(); i++) {
			destinations[i] = mPhoneContacts.get(i).mobileNumber;
		}

		// sentSmsSuccessCount first counts delivered SMS and then counts down as server replies
		// arrive. sendInviteSuccessCount counts confirmed invites for the final toast.
		// AtomicInteger lets the future callbacks update both from whichever thread completes
		// them.
		final AtomicInteger sentSmsSuccessCount = new AtomicInteger(0);
		final AtomicInteger sendInviteSuccessCount = new AtomicInteger(0);

		final SmsUtils.SendTextFuture future = SmsUtils.sendTextMessages(activity, destinations, mInviteMsg.getText().toString());
		future.addListener(new ClientFutureListener() {

			@Override
			public void operationComplete(ClientFuture f) {
				// If the whole batch failed, no invites are reported and the feedback shows the
				// failure text, because the invite count is still zero.
				if (future.isFailed()) {
					giveFeedback();
				} else {
					for (PhoneContact contact : mPhoneContacts) {
						if (future.isSucceeded(contact.mobileNumber)) {
							sentSmsSuccessCount.incrementAndGet();
						}
					}

					// Counting is finished before any report is sent, so an early reply cannot
					// bring the counter to zero while other reports are still pending.
					for (PhoneContact contact : mPhoneContacts) {
						if (future.isSucceeded(contact.mobileNumber)) {
							notifySmsInviteSent(contact);
						}
					}
				}
			}

			private GenericFuture notifySmsInviteSent(final PhoneContact contact) {
				GenericFuture future = mTransport.smsInviteSent(contact.displayName, "", contact.mobileNumber);
				future.addListener(new ClientFutureListener() {

					@Override
					public void operationComplete(ClientFuture f) {
						// This future is the GenericFuture from smsInviteSent, which hides the
						// outer SMS future within this method.
						if (future.isSucceeded()) {
							sendInviteSuccessCount.incrementAndGet();
							contact.success = true;
							// Phone book state 1 marks an invite confirmed by the server, and
							// state 2, written by fail(), marks one that was not.
							updateDb(contact, 1);
						} else {
							fail();
						}
						// The summary is shown when the last counted reply arrives. For example,
						// with 3 delivered SMS the third completed reply takes the counter from 1
						// to 0.
						if (sentSmsSuccessCount.decrementAndGet() == 0) {
							giveFeedback();
						}
					}

					@Override
					public void exceptionCaught(ClientFuture f, Throwable error) {
						LogUtils.e(error);
						fail();
					}

					private void fail() {
						updateDb(contact, 2);
					}

				});
				return future;
			}

			@Override
			public void exceptionCaught(ClientFuture f, Throwable error) {
				LogUtils.e(error);
			}

			private void giveFeedback() {
				// Posted to the main looper because the toast is shown from future callbacks.
				new Handler(Looper.getMainLooper()).post(new Runnable() {

					@Override
					public void run() {
						CharSequence text = null;
						// Zero successes gives the failure text, one names the first contact
						// flagged as successful, and more gives the count.
						if (sendInviteSuccessCount.get() == 0) {
							text = activity.getString(R.string.invite_via_sms_failed);
						} else if (sendInviteSuccessCount.get() == 1) {
							for (PhoneContact contact : mPhoneContacts) {
								if (contact.success) {
									text = activity.getString(R.string.invite_sent_via_sms, contact.displayName);
									break;
								}
							}
						} else {
							text = activity.getString(R.string.invites_sent_via_sms, sendInviteSuccessCount.get());
						}

						// Covers the case where the count is one but no contact carries the
						// success flag.
						if (text == null) {
							text = activity.getString(R.string.invite_via_sms_success);
						}

						Toast.makeText(mInviteMsg.getContext(), text, Toast.LENGTH_LONG).show();
					}
				});
			}

			private void updateDb(final PhoneContact contact, int state) {
				try {
					ContentValues values = new ContentValues();
					values.put("state", state);
					// Writes the state into the "state" column of the phone book row for this
					// contact. Errors are logged so that one failed update does not stop the other
					// callbacks.
					activity.getContentResolver().update(UserContract.PhoneBook.uriById(contact.rowId), values, null, null);
				} catch (Exception e) {
					LogUtils.e(e);
				}
			}
		});
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// Hides the keyboard however the dialog closes, including outside taps and the back key.
		InputMethodUtils.hideKeyboard(mInviteMsg);
		super.onDismiss(dialog);
	}

	public static class PhoneContact implements Serializable {

		public String displayName;
		public String mobileNumber;
		public long rowId;
		/**
		 * Set only when the server confirms the invite, and read by the feedback toast to find the
		 * contact's name.
		 */
		public boolean success;

		public PhoneContact(String displayName, String mobileNumber, long rowId) {
			this.displayName = displayName;
			// A null name becomes empty so that trim() in setRecipientsText and the name
			// formatting do not fail.
			if (this.displayName == null) {
				this.displayName = "";
			}
			this.mobileNumber = mobileNumber;
			this.rowId = rowId;
		}
	}
}
