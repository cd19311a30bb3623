/*
 * Shows one conversation's message list on top of MessageFragment, and adds multi-select actions,
 * hold-to-record voice notes, invite accept and decline buttons, and an outgoing VoIP call flow.
 * Row selection from long presses, taps or the adapter's select listener goes through
 * onListItemCheck. That method starts or ends a support ActionMode whose callback deletes, copies
 * or shares the selected messages; copy and share build their result on a background AsyncTask in
 * handleContent. mSubType is read from the arguments or the saved state and controls the invite
 * bar, the onboarding dialog and the call menu item. Scroll position and selection are saved in
 * onSaveInstanceState, restored in onViewCreated, and applied in restoreScrollState once loader 1
 * delivers its cursor. Calls go through makeACall, which either dials at once or waits for
 * onSipConnectionOpened.
 */
package com.fenvevan.ui.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.Loader;
import android.support.v7.view.ActionMode;
import android.text.ClipboardManager;
import android.text.SpannableString;
import android.text.format.DateFormat;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.fenvevan.R;
import com.fenvevan.client.utils.StringUtil;
import com.fenvevan.comms.payload.ChatCardPayload;
import com.fenvevan.comms.payload.FilePayload;
import com.fenvevan.datamodel.PreferencesFragment;
import com.fenvevan.datamodel.Query;
import com.fenvevan.datamodel.UserContract;
import com.fenvevan.preferences.Preferences;
import com.fenvevan.ui.activities.MainActivity;
import com.fenvevan.ui.activities.voip.VoipCallOutActivity;
import com.fenvevan.ui.adapters.ChatCursorAdapter;
import com.fenvevan.ui.adapters.SelectableCursorAdapter;
import com.fenvevan.ui.datatypes.SparseBooleanArrayParcelable;
import com.fenvevan.ui.fragments.dialog.RejectInviteDialog;
import com.fenvevan.util.ContactUtils;
import com.fenvevan.util.ContentResolverUtil;
import com.fenvevan.util.FileUtils;
import com.fenvevan.util.IntentUtils;
import com.fenvevan.util.LogUtils;
import com.fenvevan.util.PhoneUtils;
import com.fenvevan.util.VoipUtils;
import com.fenvevan.util.cache.ActionBarAvatarLoader;
import com.fenvevan.util.cache.AsyncTask;
import com.fenvevan.voip.SipConnectionListener;
import com.fenvevan.voip.SipManager;
import com.fenvevan.voip.VoipAccountManager;
import com.fenvevan.voip.model.UserDetails;

import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.RegistrationState;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Date;

public class ChatFragment extends MessageFragment implements SipConnectionListener
{
	/**
	 * Shared-preference key that reads true until the onboarding dialog's thanks button has been
	 * used and its delayed step has run; the onboarding check in onViewCreated shows the dialog
	 * only while it is true.
	 */
	private static final String FIRST_CHAT_PREFERENCE = "firstChatPreference";
	/**
	 * Keys inside the nested bundle built by saveChatListScrollState and read back in
	 * restoreScrollState for TO_POSITION scrolling.
	 */
	private static final String LIST_POSITION_KEY = "listPosition";
	private static final String ITEM_OFFSET_KEY = "itemPosition";
	/**
	 * SCROLL_STATE_KEY holds that nested bundle in the saved state; ACTION_MODE_KEY records
	 * whether a selection mode was open, so restoreInstanceState knows to reopen it.
	 */
	private static final String SCROLL_STATE_KEY = "scrollState";
	private static final String ACTION_MODE_KEY = "inActionMode";
	/**
	 * Evaluated once, when the class loads; it decides which touch listener the record button gets
	 * and is not checked again afterwards.
	 */
	private static final boolean CAN_RECORD = FileUtils.hasExternalStorage(true);

	/**
	 * Recorder for the current hold-to-record gesture, or null when none is active; every path
	 * that releases it also sets it to null, so later null checks stay accurate.
	 */
	private MediaRecorder mRecorder;
	private View chatTextInput, chatRecordView;
	/**
	 * Set by the call menu item and cleared once a dial has been started, either directly in
	 * makeACall or from onSipConnectionOpened.
	 */
	private boolean userMadeAVoipCall;
	/**
	 * Kept so that onPause can dismiss the onboarding dialog if it is still showing.
	 */
	private AlertDialog onboardDialog;
	private Button actionLeft, actionRight;
	private LinearLayout chatActions, chatBar;

	/**
	 * Drives the multi-select mode: it inflates the share_out menu, dispatches the delete,
	 * select-all, copy and share items, and on teardown clears the selection and puts the list
	 * back into its normal state.
	 */
	private ActionMode.Callback mActionModeCallback = new ActionMode.Callback()
	{

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu)
		{
			MenuInflater inflater = mode.getMenuInflater();
			inflater.inflate(R.menu.share_out, menu);
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu)
		{
			// The menu never changes between invalidations, so returning false tells the framework
			// that nothing was updated.
			return false; // Return false if nothing is done
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item)
		{
			boolean consumed = false;
			// The list's adapter is expected to be a ChatCursorAdapter, because getMessageIds and
			// selectView come from that type.
			final ChatCursorAdapter adapter = (ChatCursorAdapter) mChatList.getAdapter();

			switch (item.getItemId())
			{
				case R.id.action_delete:
					try
					{

						// The deletes are collected into one batch so that a single applyBatch
						// call sends them all to the provider; if it throws, the mode stays open
						// and the item is reported as not consumed.
						ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

						for (long id : adapter.getMessageIds())
						{
							// Builds one delete per selected id; for example, ids 7 and 9 become
							// two operations, each matching "_id = ?" with its own id.
							ContentProviderOperation.Builder builder = ContentProviderOperation.newDelete(UserContract.Messages.CONTENT_URI)
							.withSelection("_id = ?", new String[] { String.valueOf(id) });
							operations.add(builder.build());
						}

						// This authority string has to name the provider that owns
						// Messages.CONTENT_URI, or the batch is rejected.
						mActivity.getContentResolver().applyBatch("com.fenvevan.android.user", operations);

						mode.finish();

						consumed = true;
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
					break;
				case R.id.action_select_all:
					// Marks every row as selected by position; consumed stays false for this item.
					for (int i = 0; i < mChatList.getCount(); i++)
					{
						adapter.selectView(i, true);
					}
					break;
				case R.id.action_copy:
					// Passing String.class and false makes handleContent produce the joined
					// message text for the clipboard; the share item passes Intent.class and true
					// to get a send intent instead.
					handleContent(mode, String.class, false);
					consumed = true;
					break;
				case R.id.action_share:
					handleContent(mode, Intent.class, true);
					consumed = true;
					break;
			}
			return consumed;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode)
		{
			// Clears the adapter's selection so no row stays highlighted after the mode ends.
			SelectableCursorAdapter adapter = (SelectableCursorAdapter) mChatList.getAdapter();
			adapter.removeSelection();

			mChatList.setItemChecked(-1, true);
			// Going back to CHOICE_MODE_NONE makes an ordinary tap reach onItemClick's
			// non-selection branch again.
			mChatList.setChoiceMode(ListView.CHOICE_MODE_NONE);
			((SelectableCursorAdapter) mChatList.getAdapter()).notifyDataSetChanged();
			// Nulling the reference tells onListItemCheck and the long-press listener that no mode
			// is open, so the next selection starts a fresh one.
			mActionMode = null;
			
		}
	};
	/**
	 * -1 means not yet resolved. onViewCreated fills it from the arguments and then from the saved
	 * state. The value 66 enables onboarding and calling, 65 shows the invite buttons, and
	 * doAccept sets it to 66.
	 */
	private int mSubType = -1;

	/**
	 * Returns the payload unchanged except for subsystem 410000, whose payload is parsed as a
	 * ChatCardPayload and replaced by the card's text; if parsing gives null, the raw payload is
	 * kept.
	 */
	private String getTextContent(String payload, int subSystem, int packetType)
	{
		// Chat card messages carry their text inside the card payload
		if (subSystem == 410000)
		{
			ChatCardPayload chatCard = ChatCardPayload.create(payload);
			if (chatCard != null)
			{
				payload = chatCard.getText();
			}
		}

		return payload;
	}

	/**
	 * True for subsystem 10000, for subsystem 300022 with packet type 19, and for any 410000
	 * message; for example, (300022, 24) is false here and handleContent treats it as a file
	 * instead.
	 */
	private boolean isTextContent(int subSystem, int packetType)
	{

		return subSystem == 10000

		|| (subSystem == 300022 && packetType == 19)

				// a message from the chat card system
				|| (subSystem == 410000);

	}

	/**
	 * Builds the content to share or copy from the selected messages on a background thread. T is
	 * only produced by an unchecked cast at the return: an Intent when isIntent is true, otherwise
	 * a String. classType just fixes T for the caller.
	 */
	private <T> void handleContent(final ActionMode actionMode, Class<T> classType, final boolean isIntent)
	{

		final ChatCursorAdapter adapter = (ChatCursorAdapter) mChatList.getAdapter();
		// Captured before the task starts and used for time formatting inside doInBackground.
		final FragmentActivity activity = mActivity;

		new AsyncTask<Void, Void, T>()
		{

			@Override
			protected T doInBackground(Void... args)
			{
				try
				{
					// The other party's name is looked up once from the contact row for mAddress
					// under the current account id; it labels received lines, and txName, the
					// account's display name, labels sent ones.
					PreferencesFragment pf = PreferencesFragment.getInstance(mActivity);
					String rxName = ContentResolverUtil.simpleQueryForString(
							mActivity.getContentResolver(),
							UserContract.Contacts.uriByAddress(mAddress, pf.getAccountId()),
							"name");

					final String txName = pf.getDisplayName();

					StringBuilder shareText = new StringBuilder();

					Intent intent = new Intent();

					intent.setAction(Intent.ACTION_SEND);

					// With exactly one selected message a single ACTION_SEND is built. For text,
					// EXTRA_TEXT is "[time] name: text", while shareText keeps only the bare text
					// for the copy path.
					if (adapter.getSelectedCount() == 1)
					{

						Cursor cursor = mActivity.getContentResolver().query(UserContract.Messages
								.buildIdUri(adapter.getMessageIds().get(0)), new String[] { "packet_type",
								"subsystem", "payload", "is_sent", "timestamp", "tx_profile_id" }, null, null, null);

						try
						{
						if (cursor.moveToFirst())
						{

							int packetType = cursor.getInt(0);
							final int subSystem = cursor.getInt(1);
							String payload = cursor.getString(2);

							if (subSystem == 10001
									|| (subSystem == 300022 && packetType == 24))
							{
								FilePayload filePayload = FilePayload.create(payload);
								String mimetype = filePayload.getMimeType();

								if (mimetype.startsWith("audio/"))
								{
									intent.setType("audio/*");
								}
								else if (mimetype.startsWith("image/"))
								{
									intent.setType("image/*");
								}
								else if (mimetype.startsWith("video/"))
								{
									intent.setType("video/*");
								}
								else
								{
									intent.setType("*/*");
								}

								// For a single file only EXTRA_STREAM is set and shareText stays
								// empty, so the copy path returns an empty string for one file
								// message.
								intent.putExtra(Intent.EXTRA_STREAM, filePayload.getUri());

							}
							else if (isTextContent(subSystem, packetType))
							{
								long timestamp = cursor.getLong(4);
								String timeStamp = DateFormat.getTimeFormat(activity).format(new Date(timestamp));

								payload = getTextContent(payload, subSystem, packetType);

								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, "[" + timeStamp + "] " + rxName + ": " + payload);

								shareText.append(payload);
							}
						}
						}
						finally
						{
							// The cursor is closed in finally, so it is released even when reading
							// the row throws.
							cursor.close();
						}
					}
					else if (adapter.getSelectedCount() > 1)
					{

						// With several messages selected, each id is queried on its own; file URIs
						// and formatted text lines are collected in separate lists and combined
						// after the loop.
						ArrayList<Uri> uris = new ArrayList<Uri>();
						ArrayList<String> texts = new ArrayList<String>();
						boolean allImages = true;

						for (long id : adapter.getMessageIds())
						{
							Cursor cursor = mActivity.getContentResolver().query(UserContract.Messages
									.buildIdUri(id), new String[] { "packet_type",
									"subsystem", "payload", "is_sent", "timestamp", "tx_profile_id" }, null, null, null);

							if (cursor.moveToFirst())
							{
								final int packetType = cursor.getInt(0);
								final int subSystem = cursor.getInt(1);
								String payload = cursor.getString(2);
								// The is_sent value 1 marks a message sent by this account, which
								// is then labelled with txName instead of rxName.
								boolean isSent = cursor.getInt(3) == 1 ? true : false;

								if (subSystem == 10001
										|| (subSystem == 300022 && packetType == 24))
								{

									FilePayload filePayload = FilePayload.create(payload);
									allImages &= filePayload.getCategory() == 2;
									uris.add(filePayload.getUri());
								}
								else if (isTextContent(subSystem, packetType))
								{

									long timestamp = cursor.getLong(4);
									String timeStamp = DateFormat.getTimeFormat(activity).format(new Date(timestamp));

									String txDispName = isSent ? txName : rxName;

									// Received messages of this subsystem are labelled with the sender's profile name
									if (subSystem == 300022
											&& isSent == false)
									{

										// Queries Profiles for the display_name whose _id equals
										// this row's tx_profile_id, which is column 5 of the
										// projection.
										txDispName = ContentResolverUtil.simpleQueryForString(mActivity.getContentResolver(),
												UserContract.Profiles.CONTENT_URI,
												"display_name",
												UserContract.Profiles.qualify("_id") + "=?",
												new String[] { String.valueOf(cursor.getInt(5)) },
												null,
												txDispName);

									}

									payload = getTextContent(payload, subSystem, packetType);

									// Each text line has the form "[10:15] Sender: hi", with the
									// time formatted in the device's time format.
									texts.add("[" + timeStamp + "] " + txDispName + ": " + payload);
								}

							}
							cursor.close();
						}

						// Any file switches the intent to ACTION_SEND_MULTIPLE carrying the whole
						// URI list.
						if (uris.size() > 0)
						{
							intent.setAction(Intent.ACTION_SEND_MULTIPLE);
							intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
							LogUtils.i("allImages: " + allImages);
							intent.setType(allImages ? "image/*" : "*/*");
						}

						if (texts.size() > 0)
						{

							for (String text : texts)
							{
								// Every line gets a trailing newline; the joined result is both
								// EXTRA_TEXT and the string returned for the copy path.
								shareText.append(text + "\n");
							}

							intent.putExtra(Intent.EXTRA_TEXT, shareText.toString());

							// if not files then intent must be changed to text
							intent.setType(uris.size() > 0 ? intent.getType() : "text/plain");
						}
					}

					// The same builder serves both actions; only this final choice between the
					// intent and the text differs.
					return (T) (isIntent ? intent : shareText.toString());

				}
				catch (Exception e)
				{
					// Any exception makes the task return null, which onPostExecute ignores, so
					// the action mode stays open.
					LogUtils.e("Unable to mark messages", e);
				}

				return null;
			}

			@Override
			protected void onPostExecute(final Object tobeShared)
			{
				FragmentActivity activity = mActivity;

				// Does nothing when the fragment has lost its activity or when no content was
				// built.
				if (activity != null && tobeShared != null)
				{

					// open up the intent to share this to other apps
					if (isIntent)
					{
						Intent sendMessageIntent = Intent.createChooser((Intent) tobeShared, "Share content to..");

						activity.startActivity(sendMessageIntent);
					}
					else
					{
						// copy the content to the clipboard and tell the user
						if (Build.VERSION.SDK_INT < 11)
						{
							// Before API 11 only the text ClipboardManager exists; later releases
							// use the content ClipboardManager with a plain-text ClipData.
							ClipboardManager clipboard = (ClipboardManager) activity
									.getSystemService(Context.CLIPBOARD_SERVICE);

							clipboard.setText((String) tobeShared);
						}
						else
						{
							android.content.ClipboardManager clipboard = (android.content.ClipboardManager) activity
									.getSystemService(Context.CLIPBOARD_SERVICE);
							ClipData clip = ClipData.newPlainText("Mxit Chat", (String) tobeShared);
							clipboard.setPrimaryClip(clip);

						}
						Toast.makeText(activity, activity.getString(R.string.copied_to_clipboard),
								Toast.LENGTH_SHORT).show();

					}

					// Ending the mode here runs onDestroyActionMode, which clears the selection
					// once the content has been handed off.
					actionMode.finish();
				}

			}

		}.execute();

	}

	/**
	 * Toggles one row. The mode is started when the first row becomes selected and finished when
	 * the last one is cleared, and the title is then refreshed with the new count.
	 */
	private void onListItemCheck(int position)
	{
		SelectableCursorAdapter adapter = (SelectableCursorAdapter) mChatList.getAdapter();
		adapter.toggleSelection(position);

		boolean hasCheckedItems = adapter.getSelectedCount() > 0;

		if (hasCheckedItems && mActionMode == null)
		{
			// there are some selected items, start the actionMode
			mActionMode = getActionBarActivity().startSupportActionMode(mActionModeCallback);
		}
		else if (!hasCheckedItems && mActionMode != null)
		{
			// there no selected items, finish the actionMode
			mActionMode.finish();
			// onDestroyActionMode also nulls this, but clearing it here makes sure
			// setActionModeTitle below skips the finished mode.
			mActionMode = null;
		}

		setActionModeTitle(adapter);
	}

	/**
	 * Sets the mode title to the selected count, for example "3", coloured opaque white over its
	 * full length; it does nothing when no mode is open.
	 */
	private void setActionModeTitle(ListAdapter adapter)
	{
		if (mActionMode != null)
		{
			String val = String.valueOf(((SelectableCursorAdapter) adapter).getSelectedCount());
			
			SpannableString ss = new SpannableString(val);
			ss.setSpan(new ForegroundColorSpan(0xFFFFFFFF), 0, val.length(), 0);
			
			mActionMode.setTitle(ss);
		}
	}

	private void setChatInputFocus()
	{
		// Below Ice Cream Sandwich the list takes focus first, and the input's focus request is
		// posted so that it runs on a later pass of the UI thread.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		{
			mChatList.requestFocus();
			mChatInput.post(new Runnable()
			{
				@Override
				public void run()
				{
					mChatInput.requestFocus();

				}
			});
		}
		else
		{
			mChatInput.requestFocus();
		}
	}

	@Override
	protected void onSendMessage(String address, int contactType, String message)
	{
		// Whitespace-only text such as "   " is never handed to the base class; the input is just
		// cleared.
		if (message.trim().length() > 0)
		{
			super.onSendMessage(address, contactType, message);
		}
		else
		{
			clearChatInput();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{

		// The base class's view is not used as the result; this fragment returns its own
		// chat_fragment layout.
		super.onCreateView(inflater, container, savedInstanceState);

		Bundle args = getArguments();

		if (args != null)
		{
			// A true "jump_to_first_unread" argument makes restoreScrollState select the first
			// unread row once data has loaded.
			boolean jump = args.getBoolean("jump_to_first_unread");

			if (jump)
			{
				setScrollRequest(ScrollRequest.TO_FIRST_UNREAD);
			}
		}

		View root = inflater.inflate(R.layout.chat_fragment, null);

		return root;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onViewCreated(final View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		// Selection triggered from inside row views goes through the same toggle path as list
		// taps.
		mAdapter.setMultiChatSelectListener(new ChatCursorAdapter.MultiChatSelectListener()
		{

			@Override
			public void handleSelect(int position)
			{
				onListItemCheck(position);
			}

		});

		// A long press starts selection only when no mode is open: it switches the list to
		// multiple choice, toggles the row and marks it checked. With a mode already open it
		// returns false.
		mChatList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
		{
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
			{

				boolean consumed = false;

				if (mActionMode == null)
				{
					mChatList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

					onListItemCheck(position);
					mChatList.setItemChecked(position, true);
					consumed = true;

				}
				return consumed;
			}
		});

		// While a mode is open a tap toggles the row's selection; otherwise, if the backdrop
		// payload has a URI, the tap opens it as image/jpeg in another app.
		mChatList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> listView, View view, int position, long id)
			{
				final FragmentActivity activity = mActivity;

				if (activity != null)
				{
					if (mActionMode != null)
					{
						onListItemCheck(position);
					}
					else if (mBackdropPayload != null && mBackdropPayload.getUri() != null)
					{
						IntentUtils.viewUri(activity, mBackdropPayload.getUri(), "image/jpeg");
					}
				}
			}
		});

		setChatInputFocus();

		// Runs after super.onViewCreated so that mChatList exists when the selection is restored;
		// the scroll bundle it stores is only applied later, in restoreScrollState.
		restoreInstanceState(savedInstanceState);

		// Read once here and captured by the onboarding runnable posted further down.
		final boolean firstChat = PreferencesFragment.getSharedGeneralPrefs(mActivity).getBoolean(FIRST_CHAT_PREFERENCE, true);

		ImageButton recordButton = (ImageButton) view.findViewById(R.id.chat_record);

		chatTextInput = view.findViewById(R.id.chat_text_input);
		chatRecordView = view.findViewById(R.id.chat_record_view);

		if (CAN_RECORD)
		{
			// Hold-to-record: ACTION_DOWN swaps the text input for the record view and starts
			// recording to a new AMR file. ACTION_UP or ACTION_CANCEL swaps the views back and
			// keeps or discards the recording depending on how long the press lasted.
			recordButton.setOnTouchListener(new View.OnTouchListener()
			{

				// Per-gesture state that is shared between the down and up handling of this single
				// listener instance.
				private String fileName;
				private File file;

				@Override
				public boolean onTouch(View v, MotionEvent event)
				{
					switch (event.getAction())
					{

						case MotionEvent.ACTION_DOWN:

							Animation outUp = AnimationUtils.loadAnimation(mActivity, R.anim.slide_out_up);
							Animation inUp = AnimationUtils.loadAnimation(mActivity, R.anim.slide_in_up);

							outUp.setAnimationListener(new Animation.AnimationListener()
							{
								@Override
								public void onAnimationStart(Animation animation)
								{}

								@Override
								public void onAnimationEnd(Animation animation)
								{
									// Hide text input after animation has ended
									chatTextInput.setVisibility(View.GONE);
								}

								@Override
								public void onAnimationRepeat(Animation animation)
								{}
							});

							inUp.setAnimationListener(new Animation.AnimationListener()
							{
								@Override
								public void onAnimationStart(Animation animation)
								{
									// Show record view before animation starts
									chatRecordView.setVisibility(View.VISIBLE);
								}

								@Override
								public void onAnimationEnd(Animation animation)
								{}

								@Override
								public void onAnimationRepeat(Animation animation)
								{}
							});

							// The two views animate at the same time; visibility changes only at
							// the start or end of the animations, so both are visible during the
							// slide.
							chatRecordView.startAnimation(inUp);
							chatTextInput.startAnimation(outUp);

							fileName = generateRecordFileName();

							file = FileUtils.createMediaFile(null, fileName, "audio/amr");

							// A null file means no media file could be created, so no recorder is
							// built for this press.
							if (file == null)
							{

								Toast.makeText(mActivity, R.string.audio_recording_unsupported, Toast.LENGTH_SHORT)
								.show();

							}
							else
							{
								mRecorder = new MediaRecorder();

								mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
								// MediaRecorder needs the source, then the output format, then the
								// output file and the encoder, all before prepare; this order
								// keeps to that.
								mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
								mRecorder.setOutputFile(file.getAbsolutePath());
								mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

								try
								{
									mRecorder.prepare();
									mRecorder.start();
								}
								catch (Throwable t)
								{
									LogUtils.e("Recording failed, cleaning up recorder", t);

									// A FileNotFoundException shows the unsupported-recording
									// message; any other failure shows the generic error.
									int errorMessage = t instanceof FileNotFoundException ? R.string.audio_recording_unsupported
											: R.string.error;

									Toast.makeText(mActivity, errorMessage, Toast.LENGTH_SHORT).show();

									// The recorder is released and dropped after a failed
									// start.
									mRecorder.release();
									mRecorder = null;
								}
							}
							break;

						case MotionEvent.ACTION_CANCEL:
						case MotionEvent.ACTION_UP:

							Animation inDown = AnimationUtils.loadAnimation(mActivity, R.anim.slide_in_down);
							Animation outDown = AnimationUtils.loadAnimation(mActivity, R.anim.slide_out_down);

							inDown.setAnimationListener(new Animation.AnimationListener()
							{
								@Override
								public void onAnimationStart(Animation animation)
								{
									// Show text input before animation starts
									chatTextInput.setVisibility(View.VISIBLE);
								}

								@Override
								public void onAnimationEnd(Animation animation)
								{}

								@Override
								public void onAnimationRepeat(Animation animation)
								{}
							});

							outDown.setAnimationListener(new Animation.AnimationListener()
							{
								@Override
								public void onAnimationStart(Animation animation)
								{}

								@Override
								public void onAnimationEnd(Animation animation)
								{
									// Hide record view after animation has ended
									chatRecordView.setVisibility(View.GONE);
								}

								@Override
								public void onAnimationRepeat(Animation animation)
								{}
							});

							chatRecordView.startAnimation(outDown);
							chatTextInput.startAnimation(inDown);

							// Press length in milliseconds from down to up: a 1500 ms press is
							// kept and sent, while an 800 ms press is discarded.
							long duration = event.getEventTime() - event.getDownTime();

							if (duration > 1000) // If record time > 1 second
							{
								// Stop the recorder and send the file after a short delay
								Handler h = new Handler();
								h.postDelayed(new Runnable()
								{
									@Override
									public void run()
									{
										try
										{
											// The recorder can be null here if it failed to start
											// or if onPause released it during the 500 ms delay;
											// then nothing is sent.
											if (mRecorder != null)
											{
												mRecorder.stop();
												mRecorder.release();

												mRecorder = null;

												// The file is sent only after stop and release, so
												// the recording is complete before it goes out.
												getTransport().sendFileMessage(mAddress, mContactType, FileUtils.toUri(file));
											}
										}
										catch (Throwable t)
										{
											// On failure the partial file is deleted only if the
											// recorder was still held.
											if (mRecorder != null)
											{
												mRecorder.release();
												file.delete();
											}
											mRecorder = null;
											Toast.makeText(mActivity, R.string.error, Toast.LENGTH_SHORT).show();
										}
									}
								}, 500); // 500ms delay
							}
							else if (mRecorder != null)
							{
								// A press shorter than one second with a live recorder releases it
								// without stopping, asks the user to hold longer and deletes the
								// file.
								Toast.makeText(mActivity, R.string.hold_down_to_record, Toast.LENGTH_SHORT).show();

								mRecorder.release();
								mRecorder = null;

								// delete useless recording file
								try
								{
									File recording = file;
									recording.delete();

								}
								catch (Throwable e)
								{
									Toast.makeText(mActivity, R.string.error, Toast.LENGTH_SHORT).show();
								}
							}

							break;
					}

					// Returning false leaves the event unconsumed for other handlers.
					return false;
				}

				private String generateRecordFileName()
				{
					// Uses the current time in milliseconds, giving names such as
					// "rec-<millis>.amr".
					String fileName = "rec-" + System.currentTimeMillis() + ".amr";

					return fileName;
				}
			});
		}
		else
		{
			// Without external storage, each press only shows the unsupported toast; returning
			// true consumes the event.
			recordButton.setOnTouchListener(new View.OnTouchListener()
			{
				@Override
				public boolean onTouch(View view, MotionEvent motionEvent)
				{
					if (motionEvent.getAction() == MotionEvent.ACTION_DOWN)
					{
						Toast.makeText(mActivity, R.string.audio_recording_unsupported, Toast.LENGTH_SHORT).show();
					}

					return true;
				}
			});
		}

		// Resolved once per fragment instance; the saved state is read after the arguments, so its
		// value wins when both contain "sub_type".
		if (mSubType == -1)
		{

			Bundle bundle = getArguments();
			if (bundle != null && bundle.containsKey("sub_type"))
			{
				mSubType = bundle.getInt("sub_type", 0);
			}

			if (savedInstanceState != null && savedInstanceState.containsKey("sub_type"))
			{
				mSubType = savedInstanceState.getInt("sub_type", 0);
			}

		}

		chatBar = (LinearLayout) view.findViewById(R.id.chat_bar);
		chatActions = (LinearLayout) view.findViewById(R.id.chat_action_buttons);

		// Posted to the view's queue so it runs after onViewCreated has returned. Onboarding shows
		// only when VoIP is enabled, this is the first chat, the sub type is 66, the contact type
		// is 0 and the account can make calls.
		view.post(new Runnable()
		{
			@Override
			public void run()
			{

				if (Preferences.isVoipEnabled(mActivity) && firstChat
						&& mSubType == 66
						&& mContactType == 0
						&& VoipAccountManager.getInstance().canMakeCall())
				{
					showVoipOnboardingScreen(view);
				}
			}
		});

		// Pending invite: show accept / decline buttons instead of the chat bar
		if (mSubType == 65)
		{

			chatBar.setVisibility(View.GONE);
			chatActions.setVisibility(View.VISIBLE);

			actionLeft = (Button) view.findViewById(com.fenvevan.android.R.id.action_btn_left);
			actionRight = (Button) view.findViewById(com.fenvevan.android.R.id.action_btn_right);

			// Both buttons share one listener, which runs the Runnable stored in the clicked
			// view's tag; a view without a tag does nothing.
			View.OnClickListener runnableClick = new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					if (v.getTag() != null)
					{

						Runnable r = (Runnable) v.getTag();
						r.run();
					}
				}
			};

			actionLeft.setOnClickListener(runnableClick);
			actionRight.setOnClickListener(runnableClick);

			actionLeft.setText(R.string.action_accept);
			actionLeft.setTag(new Runnable()
			{
				@Override
				public void run()
				{
					doAccept();
				}
			});

			actionRight.setText(R.string.action_decline);
			actionRight.setTag(new Runnable()
			{
				@Override
				public void run()
				{
					doDecline();
				}
			});
		}

		SipManager app = (SipManager) mActivity.getApplication();
		// Registers this fragment for outgoing-call connection events; onDestroy removes the
		// registration.
		app.setSipConnectionListenerForOutgoingCall(this);

	}

	/**
	 * Shows the VoIP onboarding dialog; once it is dismissed the attachment
	 * popup is opened.
	 * 
	 * @param view
	 *            fragment view
	 */
	private void showVoipOnboardingScreen(final View view)
	{
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View content;

		// Picks the tablet layout first, then the landscape phone layout, then the default; the
		// dialog cannot be cancelled, so only the thanks button closes it.
		int currentOrientation = mActivity.getResources().getConfiguration().orientation;

		if (MainActivity.getIsTablet())
		{
			content = inflater.inflate(R.layout.voip_splash_screen_tab, null);
		}
		else if (!MainActivity.getIsTablet() && currentOrientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			content = inflater.inflate(R.layout.voip_splash_screen_land, null);
		}
		else
		{

			content = inflater.inflate(R.layout.voip_splash_screen, null);
		}
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mActivity);
		dialogBuilder.setCancelable(false);
		dialogBuilder.setView(content);
		onboardDialog = dialogBuilder.create();
		Button btnThanks = (Button) content.findViewById(R.id.thanks);
		btnThanks.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// After the dismiss, a step 250 ms later stores the first-chat flag as false and
				// opens the attach popup anchored to the chat bar; if the activity is gone by
				// then, the flag stays true and onboarding can appear again.
				onboardDialog.dismiss();

				// Show media popup after a short delay
				mChatList.postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						final FragmentActivity activity = mActivity;

						if (activity != null)
						{
							PreferencesFragment.getSharedGeneralPrefs(mActivity)
							.edit()
							.putBoolean(FIRST_CHAT_PREFERENCE, false)
							.commit();

							ImageButton ibSend = (ImageButton) view.findViewById(R.id.chat_send);

							mChatInput.showAttachPopup(activity, view.findViewById(R.id.chat_bar), ibSend, mAddress, mContactType);
						}
					}

				}, 250); // 250ms delay
			}
		});
		onboardDialog.show();
	}

	private void doDecline()
	{

		// Opens the reject dialog with this chat's address and the transport.
		RejectInviteDialog.builder()
				.setAddress(mAddress)
				.setTransport(getTransport())
				.setPopbackstack()
				.build()
				.show(getFragmentManager(), "ReasonDialog");
	}

	private void doAccept()
	{

		// Accepting allows the subscription, and the sub type becomes 66 locally so the chat bar
		// returns; onSaveInstanceState then saves the new value.
		getTransport().allowSubscription(mAddress, mName);

		// enable chat
		
		mSubType = 66;
		
		chatBar.setVisibility(View.VISIBLE);
		chatActions.setVisibility(View.GONE);

	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Releasing on pause stops any recording still running; a pending delayed stop then finds
		// null and sends nothing.
		if (mRecorder != null)
		{
			mRecorder.release();
			mRecorder = null;
		}

		if (onboardDialog != null)
		{
			// The dialog is dismissed without storing the first-chat flag, so it can appear again
			// on a later visit.
			onboardDialog.dismiss();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Defaults to consumed; only the call item with VoIP disabled, or the base class in the
		// default branch, changes it.
		boolean consumed = true;

		switch (item.getItemId())
		{
			case R.id.action_edit_profile_group:
				EditGroupFragment.with(mActivity)
				.setGroupAddress(getAddress())
				.show();
				break;
			case R.id.make_a_call:
				if (Preferences.isVoipEnabled(mActivity))
				{
					// A GSM call in progress blocks the call. Otherwise, a contact that can
					// receive calls is dialled when the sub type is 66 and reported unreachable
					// for other sub types, and a contact that cannot receive calls gets the
					// can't-call dialog.
					if (PhoneUtils.isGSMCallInProgress(mActivity))
					{
						LogUtils.d("Contact cannot receive voip call.");
						VoipCallOutActivity.showGSMCallInProgressDialog(mActivity);
					}
					else if (contactCanReceiveVoipCall)
					{
						if (mSubType == 66)
						{
							// onSipConnectionOpened dials only while this flag is true.
							userMadeAVoipCall = true;
							makeACall(mActivity, mAddress);

						}
						else
						{
							VoipCallOutActivity.showContactUnreachableDialog(mActivity);
						}
					}
					else
					{
						LogUtils.d("Contact cannot receive voip call.");
						VoipCallOutActivity.showCanNotCallDialog(mActivity);
					}
				}
				else
				{
					consumed = false;
				}
				break;
			default:
				consumed = super.onOptionsItemSelected(item);
				break;
		}
		return consumed;
	}

	/**
	 * Does nothing when the SipManager already reports a call id. If the account is not
	 * registered, it sets up the listener and creates the SIP channel, leaving the dial to
	 * onSipConnectionOpened; if it is registered, it dials immediately and clears the flag.
	 */
	public void makeACall(Activity activity, String address)
	{
		SipManager app = (SipManager) activity.getApplication();
		String id = app.getCallId();
		if (StringUtil.isNullOrEmpty(id))
		{
			if (!Instance.Registration.getRegistrationState(null).equals(RegistrationState.Registered))
			{
				if (contactCanReceiveVoipCall)
				{

					app.setSipConnectionListenerForOutgoingCall(this);
				}
				VoipAccountManager.getInstance().createSipChannel(activity);
			}
			else
			{
				dialNumber(activity, address);
				userMadeAVoipCall = false;
			}
		}
	}

	@Override
	public void onSipConnectionOpened()
	{
		// Dials only for a call the user started, and only if the account details report the user
		// as online; otherwise the listener stays registered and the flag stays set for a later
		// connection.
		if (userMadeAVoipCall)
		{
			UserDetails details = VoipUtils.getCurrentAccountUserDetails(mActivity);
			if (details.currentlyOnline)
			{
				dialNumber(mActivity, mAddress);
				SipManager app = (SipManager) mActivity.getApplication();
				app.removeSipConnectionListenerForOutgoingCall();
				userMadeAVoipCall = false;
			}
		}
	}

	/**
	 * Starts VoipCallOutActivity, passing the chat address as the "number" extra.
	 */
	private static void dialNumber(Context context, String address)
	{
		Intent call = new Intent(context, VoipCallOutActivity.class);
		call.putExtra("number", address);
		context.startActivity(call);
	}

	private boolean hasScrollState()
	{
		return mScrollState != null;
	}

	/**
	 * Saves the messages list state, for the current element position and
	 * offset.
	 * 
	 * @return the view state for the messages list
	 */
	private Bundle saveChatListScrollState()
	{
		Bundle extras = new Bundle();
		// Stores the first visible position and the pixel top of its row; for example, position 12
		// with top -40 is later restored by setSelectionFromTop(12, -40). An empty list gives an
		// offset of 0.
		extras.putInt(LIST_POSITION_KEY, mChatList.getFirstVisiblePosition());
		// Also, save the scroll position offset relative to top of the listview
		View firstChild = mChatList.getChildAt(0);
		extras.putInt(ITEM_OFFSET_KEY, (firstChild != null) ? firstChild.getTop() : 0);

		extras.putSerializable("scrollBehaviour", ScrollRequest.TO_POSITION);
		return extras;
	}

	/**
	 * Gets the first unread position.
	 * 
	 * @return the first unread position
	 */
	private int getFirstUnreadPosition()
	{
		// Scans down from the top for the first row that is neither sent nor viewed; it returns -1
		// when there is no list, no such row, or no cursor items.
		if (mChatList == null)
			return -1;

		int count = mChatList.getAdapter().getCount();
		for (int i = 0; i < count; i++)
		{
			Object o = mChatList.getAdapter().getItem(i);
			if (o instanceof Cursor)
			{
				Cursor cursor = (Cursor) o;
				if ((Query.Messages.IS_SENT.getInt(cursor) == 0) && (Query.Messages.IS_VIEWED.getInt(cursor) == 0))
				{
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * Restore the scroll behaviour
	 */
	protected void restoreScrollState()
	{
		// Called after each delivery of loader 1. Without saved state, or with an empty adapter,
		// it returns early and keeps mScrollState for the next load. SEND_MESSAGE scrolls to the
		// last row at once; other requests are posted so they run after the list has taken the new
		// cursor. Each applied path clears mScrollState so it takes effect only once.
		if (mScrollState != null && mChatList != null)
		{
			if (mChatList.getAdapter().getCount() == 0)
				return;
			final ScrollRequest behaviour = getScrollRequest();
			if (behaviour != null)
			{
				if (behaviour == ScrollRequest.SEND_MESSAGE)
				{
					clearChatInput();
					mChatList.smoothScrollToPosition(mAdapter.getCount() - 1);
					// Transcript mode is set back to normal after onLoadFinished disabled it, so
					// new messages can scroll the list again.
					mChatList.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
					mScrollState = null;
				}
				else
				{
					mChatList.post(new Runnable()
					{
						@Override
						public void run()
						{
							// Checked again because the list or the saved state can be cleared
							// before the posted runnable runs.
							if (mChatList != null && mScrollState != null)
							{
								switch (behaviour)
								{
									case TO_FIRST_UNREAD:
										final int firstUnreadPosition = getFirstUnreadPosition();
										if (firstUnreadPosition != -1)
										{
											mChatList.setSelection(firstUnreadPosition);
										}
										break;
									case TO_POSITION:
										// scroll to saved position
										mChatList.setSelectionFromTop(mScrollState.getInt(LIST_POSITION_KEY),
												mScrollState.getInt(ITEM_OFFSET_KEY));
										break;
									default:
										LogUtils.w("Unknown scroll behaviour: " + behaviour);
										break;
								}
								mChatList.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
								mScrollState = null;
							}
						}
					});
				}
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.fenvevan.ui.fragments.MessageFragment#onDestroy()
	 */
	@Override
	public void onDestroy()
	{
		((SipManager) mActivity.getApplication()).removeSipConnectionListenerForOutgoingCall();
		super.onDestroy();

		if (mAdapter != null)
		{
			// Runs after the call listener is removed and the base class has been torn down;
			// skipped when no adapter was created.
			mAdapter.releaseYoutubeThumbnails();
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.support.v4.app.Fragment#onSaveInstanceState(android.os.Bundle)
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		
		// The sub type is saved even when there is no list, so a pending-invite state survives
		// recreation.
		outState.putInt("sub_type", mSubType);
		
		if (mChatList != null)
		{

			// The scroll position, the open-mode flag and the selected ids are written only when
			// the list exists to read them from.
			outState.putParcelable(SCROLL_STATE_KEY, saveChatListScrollState());
			outState.putBoolean(ACTION_MODE_KEY, mActionMode != null);
			outState.putParcelable(SelectableCursorAdapter.SELECTED_IDS_KEY,
					((SelectableCursorAdapter) mChatList.getAdapter()).getSelectedIds());
		}
		LogUtils.d("position onSaveInstanceState");
	}

	/**
	 * Restore the chat list view state before rotation
	 * 
	 * @param savedBundle
	 */
	protected void restoreInstanceState(Bundle savedBundle)
	{
		// The scroll bundle is kept for restoreScrollState. The selection is restored and the mode
		// reopened only when saved ids exist and a mode was open at save time.
		if (savedBundle == null)
			return;

		Bundle scrollState = savedBundle.getParcelable(SCROLL_STATE_KEY);
		if (scrollState != null)
		{
			mScrollState = scrollState;
		}

		if (mChatList != null)
		{
			SparseBooleanArrayParcelable selectedIds = savedBundle
					.getParcelable(SelectableCursorAdapter.SELECTED_IDS_KEY);
			if (selectedIds != null && savedBundle.getBoolean(ACTION_MODE_KEY, false))
			{
				((SelectableCursorAdapter) mChatList.getAdapter()).setSelectedItemsIds(selectedIds);
				((SelectableCursorAdapter) mChatList.getAdapter()).notifyDataSetChanged();
				// The mode is started before the title is set, so setActionModeTitle sees a
				// non-null mActionMode and shows the restored count.
				mActionMode = getActionBarActivity().startSupportActionMode(mActionModeCallback);
				mChatList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

				setActionModeTitle(mChatList.getAdapter());

			}
		}

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onPrepareOptionsMenu(Menu menu)
	{
		super.onPrepareOptionsMenu(menu);
		// Group chats show the edit item with the group avatar loaded at menu_image size.
		// Otherwise the call item appears only when VoIP is enabled, the contact type check
		// passes, the sub type is 66 and the account can call, and its icon reflects
		// contactCanReceiveVoipCall.
		if (ContactUtils.isGroupChat(mContactType))
		{
			menu.findItem(R.id.action_edit_profile_group).setVisible(true);
			ActionBarAvatarLoader avataLoader = new ActionBarAvatarLoader(mActivity, mCore.getTransport(),
					menu.findItem(R.id.action_edit_profile_group));
			avataLoader.load(mAddress, mAvatarId, mActivity.getResources().getDimensionPixelSize(R.dimen.menu_image));
		}
		else if (Preferences.isVoipEnabled(mActivity) && ContactUtils.isMxit(mContactType) && 
				mSubType == 66 && 
				VoipAccountManager.getInstance().canMakeCall())
		{
			menu.findItem(R.id.make_a_call).setVisible(true);
			menu.findItem(R.id.make_a_call).setIcon(
					contactCanReceiveVoipCall ? R.drawable.actionbar_phone : R.drawable.actionbar_phone_disabled);
		}
	}

	@Override
	public void onLoadFinished(final Loader<Cursor> loader, final Cursor cursor)
	{
		super.onLoadFinished(loader, cursor);
		if (mActivity != null && cursor != null)
		{
			int token = loader.getId();
			// Only loader id 1 is handled here. When saved scroll state is pending, transcript
			// mode is disabled before the cursor swap, so the list does not jump to the bottom
			// before restoreScrollState applies the saved position.
			switch (token)
			{
				case 1:
					if (this.hasScrollState())
					{
						mChatList.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
					}
					mAdapter.changeCursor(cursor);
					restoreScrollState();
					break;
			}
		}
	}
}
