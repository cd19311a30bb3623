/*
 * Turns a cursor of contact-list rows into four row kinds: contacts, phone-book entries, section
 * headings and "show section" headings. The layout comes from each row's VIEW_TYPE column and, for
 * contacts, from the current contacts mode. The base adapter binds the shared parts such as name,
 * status and avatar, and bindView then adds the details for each kind. In mode 4, contact rows get
 * a popup menu whose actions go to the content resolver, the core transport or dialogs.
 * prefsFragment supplies the account id for content URIs, and mContentUri, set from outside, is
 * notified when the address-book preference changes.
 */
package com.fenvevan.ui.adapters;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.fenvevan.R;
import com.fenvevan.datamodel.PreferencesFragment;
import com.fenvevan.datamodel.Query;
import com.fenvevan.datamodel.UserContract;
import com.fenvevan.markup.builder.MarkupBuilder;
import com.fenvevan.ui.activities.callbacks.CoreControl;
import com.fenvevan.ui.fragments.EditGroupFragment;
import com.fenvevan.ui.fragments.ProfileFragment;
import com.fenvevan.ui.fragments.dialog.AddContactDialog;
import com.fenvevan.ui.fragments.dialog.DialogBuilderLight;
import com.fenvevan.ui.fragments.dialog.EditContactDialog;
import com.fenvevan.ui.fragments.dialog.RejectInviteDialog;
import com.fenvevan.ui.views.TextView;
import com.fenvevan.util.ContactUtils;
import com.fenvevan.util.DialogUtils;

import java.util.ArrayList;

import org.mariotaku.popupmenu.PopupMenu;

public class ContactsCursorAdapter extends BaseContactsCursorAdapter {

	/**
	 * Fetched once in the constructor; when null, clearing messages, removing contacts and saving
	 * the mute flag are all skipped.
	 */
	private PreferencesFragment prefsFragment;
	/**
	 * Read at bind and inflate time: modes 1, 2, 3 and 5 use recent_row for contacts, and only
	 * mode 4 shows the per-row context menu button.
	 */
	private int mContactsMode;
	/**
	 * Null until setContentUri is called; showPhoneAddressBook sends its change notification only
	 * when this is set.
	 */
	private Uri mContentUri;

	public ContactsCursorAdapter(Activity context, CoreControl core, int contactsMode) {
		super(context, core);
		mContactsMode = contactsMode;
		prefsFragment = PreferencesFragment.getInstance(mActivity);
	}

	/**
	 * getItem moves the cursor to the position, and the type is then read from its VIEW_TYPE
	 * column, which must hold 0 to 3 to agree with getViewTypeCount.
	 */
	@Override
	public int getItemViewType(int position) {
		Cursor cursor = (Cursor) this.getItem(position);
		return getItemViewType(cursor);
	}

	private int getItemViewType(Cursor cursor) {
		return Query.Contacts.VIEW_TYPE.getInt(cursor);
	}

	@Override
	public int getViewTypeCount() {
		// Matches cases 0 to 3 in newView and bindView; any other VIEW_TYPE leaves newView
		// returning null.
		return 4;
	}

	/**
	 * Takes effect only for rows inflated or bound after the call, because newView and bindView
	 * read the field each time.
	 */
	public void setContactsMode(int contactsMode) {
		mContactsMode = contactsMode;
	}

	@Override
	public View newView(Context context, final Cursor cursor, ViewGroup parent) {
		View view = null;
		int viewType = getItemViewType(cursor);
		// For example, VIEW_TYPE 0 in mode 2 inflates recent_row, while VIEW_TYPE 0 in mode 4
		// falls to the default and inflates contact_row.
		switch (viewType) {
			case 0: // contact
				switch (mContactsMode) {
					case 1:
					case 2:
					case 3:
					case 5:
						view = getLayoutInflater().inflate(R.layout.recent_row, parent, false);
						break;
					default:
						view = getLayoutInflater().inflate(R.layout.contact_row, parent, false);
						break;
				}
				break;
			case 1: // phone book contact
				view = getLayoutInflater().inflate(R.layout.phone_contact_row, parent, false);
				break;
			case 2: // section heading
				view = getLayoutInflater().inflate(R.layout.list_section_heading, parent, false);
				break;
			case 3: // "show section" heading
				view = getLayoutInflater().inflate(R.layout.show_list_section_heading, parent, false);
				break;
		}

		// Still null if the row's type matched none of the cases.
		return view;
	}

	@Override
	protected void onBindStatus(View view, TextView tvStatus, Cursor cursor) {
		String address = Query.Contacts.ADDRESS.getString(cursor);
		// getSubType from the base turns the SUB_TYPE text into one character, and rows with sub
		// type A, P or R show INVITE_STATUS while all others show STATUS.
		char subType = getSubType(Query.Contacts.SUB_TYPE.getString(cursor));
		String status;

		switch (subType) {
			case 'A':
			case 'P':
			case 'R':
				status = Query.Contacts.INVITE_STATUS.getString(cursor);
				break;
			default:
				status = Query.Contacts.STATUS.getString(cursor);
				break;
		}

		// The markup key joins address and status text, so the same contact gets a different key
		// whenever its status text changes.
		String statusKey = address + status;
		tvStatus.setText(new MarkupBuilder(tvStatus.getContext()).setKey(statusKey).build(status));
	}

	/**
	 * Every column is copied into locals before the listeners are made, because the listeners run
	 * later, after the shared cursor has moved to other rows.
	 */
	private void bindContact(View view, final Context context, final Cursor cursor) {
		final String name = Query.Contacts.NAME.getString(cursor);
		final long id = Query.Contacts.ID.getLong(cursor);
		final String address = Query.Contacts.ADDRESS.getString(cursor);
		String avatarId = Query.Contacts.AVATAR_ID.getString(cursor);
		final int contactType = Query.Contacts.TYPE.getInt(cursor);
		int presence = Query.Contacts.PRESENCE.getInt(cursor);
		final int subType = Query.Contacts.SUB_TYPE.getInt(cursor);
		boolean isReachable = (Query.Contacts.IS_REACHABLE.getInt(cursor) == 1);
		final String group = Query.Contacts.GROUP.getString(cursor);
		final boolean muted = Query.Contacts.MUTED.getInt(cursor) == 1;

		// Get the appropriate presence icon
		Drawable presenceDrawable = getPresenceOrBadgeDrawable(presence, isReachable, subType, contactType, false);

		bindNickAndStatus(view, context, cursor, name, presenceDrawable, contactType);

		int unreadMsgCount = Query.Contacts.UNREAD_MESSAGES_COUNT.getInt(cursor);

		// The profile click listener below is attached only when this returns a view.
		ImageView ivAvatar = bindAvatarAndPresence(view, address, avatarId, contactType, subType, presence, isReachable, unreadMsgCount, cursor);

		// Make the avatar view clickable - clicking the avatar spawns the user profile dialog
		if (ivAvatar != null) {
			ivAvatar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					DialogUtils.showDialogProfile(address, contactType, mActivity);
				}
			});
		}

		// Clicking the context menu button spawns the context menu
		if (mContactsMode == 4) {
			// The button is made visible only here, in mode 4. Other modes hide it.
			ImageView ib = (ImageView) view.findViewById(R.id.contact_menu);
			if (ib != null) {
				ib.setVisibility(View.VISIBLE);
				final boolean isMuted = muted;
				ib.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {

						// A new popup is built on every tap, anchored to the tapped button, so the
						// menu always reflects the values captured at bind time.
						final PopupMenu popup = new PopupMenu(mActivity, view);
						MenuInflater inflater = popup.getMenuInflater();
						// Group chats always get the group menu; for others, S picks suggested, P
						// outvite_and_blocked, A invite, D or R rejected, and any other sub type
						// keeps the plain contact menu.
						int menuRes = R.menu.contact;

						if (ContactUtils.isGroupChat(contactType)) {
							menuRes = R.menu.group;
						} else {
							switch (subType) {
								case 'S':
									menuRes = R.menu.suggested;
									break;
								case 'P':
									menuRes = R.menu.outvite_and_blocked;
									break;
								case 'A':
									menuRes = R.menu.invite;
									break;
								case 'D':
								case 'R':
									menuRes = R.menu.rejected;
									break;
							}
						}

						inflater.inflate(menuRes, popup.getMenu());

						// remove contact menu = "Remove app" if its an app
						if (ContactUtils.isApp(contactType)) {
							// Apps swap "remove contact" for "remove app" and hide renaming and
							// profile viewing; these ids are looked up in whichever menu was just
							// inflated.
							popup.getMenu().findItem(R.id.action_remove_contact).setVisible(false);
							popup.getMenu().findItem(R.id.action_remove_app).setVisible(true);
							popup.getMenu().findItem(R.id.action_change_name).setVisible(false);
							popup.getMenu().findItem(R.id.action_view_profile).setVisible(false);
						} else if (ContactUtils.isGroupChat(contactType)) {
							// Exactly one of mute and unmute is shown, chosen from the muted flag
							// read when the row was bound.
							popup.getMenu().findItem(R.id.action_mute).setVisible(!isMuted);
							popup.getMenu().findItem(R.id.action_unmute).setVisible(isMuted);
						}

						popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

							@Override
							public boolean onMenuItemClick(MenuItem item) {
								switch (item.getItemId()) {
									case R.id.action_clear_messages:
										// Deletes every message for this address under the current
										// account; nothing happens when prefsFragment is null.
										if (prefsFragment != null) {
											mActivity
													.getContentResolver()
													.delete(UserContract.Messages.buildMessagesForContactUri(address, prefsFragment.getAccountId().longValue()),
															null, null);
										}

										return true;
									case R.id.action_change_name:
										EditContactDialog.builder().setAddress(address).setContactId(id).setGroup(group).setName(name).build().show(mActivity.getSupportFragmentManager(), "editContact");
										return true;
									case R.id.action_remove_contact:
									case R.id.action_remove_app:
										// Both remove actions share removeContact, which deletes
										// the local row and then asks the transport to remove the
										// contact on the server.
										removeContact(address);
										return true;
									case R.id.action_block_contact:
										// Blocking only builds a confirmation dialog here;
										// blockSubscription is sent only if the user picks yes.
										String blockMsg = name + " " + mActivity.getString(R.string.block_contact_confirmation);

										new DialogBuilderLight(mContext)
												.setTitle(R.string.block_contact)
												.setMessage(blockMsg)
												.setCancelable(true)
												.setNegativeButton(com.fenvevan.android.R.string.no, null)
												.setPositiveButton(com.fenvevan.android.R.string.yes, new DialogInterface.OnClickListener() {
													@Override
													public void onClick(DialogInterface dialogInterface, int i) {
														mCore.getTransport().blockSubscription(address);
													}
												}).show();
										return true;
									case R.id.action_view_profile:
										ProfileFragment.with(mActivity).setAddresss(address).show();
										return true;
									// After the transport leaves the group, removeContact deletes
									// the local row and also sends a removeContact request through
									// the transport.
									case R.id.action_leave_group:
										// Leave group
										mCore.getTransport().leaveGroup(address);

										// Remove group chat locally
										removeContact(address);

										return true;
									case R.id.action_edit_group:
										// show edit group chat
										EditGroupFragment.with(mActivity).setGroupAddress(address).show();

										return true;
									case R.id.action_mute:
										// The transport call and the database update are separate
										// steps, so the local muted column changes even though
										// nothing here waits for the server.
										mCore.getTransport().toggleMuteContactPush(address, true);

										// Update database
										persistToggleMuteContact(address, true);

										return true;
									case R.id.action_unmute:
										mCore.getTransport().toggleMuteContactPush(address, false);

										// Update database
										persistToggleMuteContact(address, false);
										return true;
									case R.id.action_accept_invite:
										// Accept contact invite to follow the user
										mCore.getTransport().allowSubscription(address, name);
										return true;
									case R.id.action_decline_invite:
										// Decline contact invite to follow the user
										RejectInviteDialog.builder().setAddress(address).setTransport(mCore.getTransport()).build().show(mActivity.getSupportFragmentManager(), "ReasonDialog");
										return true;
									case R.id.action_invite:
									case R.id.action_invite_again:
										// Both invite actions open the same dialog, pre-filled
										// with this row's address and name.
										AddContactDialog acd = AddContactDialog.newInstance(address, name);
										acd.show(mActivity.getSupportFragmentManager(), "addContact");

										return true;
									case R.id.action_remove_suggestion:
										new DialogBuilderLight(mActivity).setMessage(mActivity.getString(R.string.remove_suggestion_msg))
												.setPositiveButton(R.string.yes_button, new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												// After confirmation the single address is wrapped
												// in a one-item list, because hideContacts takes a
												// list.
												ArrayList<String> addresses = new ArrayList<String>();
												addresses.add(address);
												mCore.getTransport().hideContacts(addresses);
											}
										}).setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
											}
										}).create().show();
										return true;
									default:
										// Ids not handled here return false, so the click is not
										// consumed.
										return false;
								}
							}
						});

						popup.show();
					}
				});
			}
		} else {
			// Hidden in every other mode because rows are reused, and a view bound earlier in mode
			// 4 would otherwise keep a visible button.
			View ib = view.findViewById(R.id.contact_menu);
			if (ib != null) {
				ib.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		// Nothing is bound while the adapter is empty; otherwise the base binds the shared parts
		// for every row kind before the kind-specific steps below.
		if (!this.isEmpty()) {
			super.bindView(view, context, cursor);

			int type = getItemViewType(cursor);
			switch (type) {
				case 0:
					bindContact(view, context, cursor);
					break;
				case 1:
					TextView primaryText = (TextView) view.findViewById(R.id.primary_text);
					primaryText.setText(Query.PhoneBook.NAME.getString(cursor));
					highlightText(getSearchTerm(), primaryText);
					TextView secondaryText = (TextView) view.findViewById(R.id.secondary_text);
					secondaryText.setText(Query.PhoneBook.VALUE.getString(cursor));
					TextView inviteState = (TextView) view.findViewById(R.id.invite_state);
					// A STATE of 1 shows the invite_state label, and any other value hides it.
					int state = Query.PhoneBook.STATE.getInt(cursor);
					switch (state) {
						case 1:
							inviteState.setVisibility(View.VISIBLE);
							break;
						default:
							inviteState.setVisibility(View.GONE);
							break;
					}
					break;
				case 2:
					primaryText = (TextView) view.findViewById(R.id.section_heading_text);
					primaryText.setText(Query.SectionHeading.NAME.getString(cursor));
					view.setClickable(false);

					final View hideButton = view.findViewById(R.id.hide_section_heading);
					// A DISPLAY_MODE of 1 shows a hide button that calls
					// showPhoneAddressBook(false); any other value hides the button.
					int displayMode = Query.SectionHeading.DISPLAY_MODE.getInt(cursor);
					if (displayMode == 1) {
						hideButton.setVisibility(View.VISIBLE);

						hideButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								showPhoneAddressBook(false);
							}
						});
					} else {
						hideButton.setVisibility(View.GONE);
					}
					break;
				case 3:
					primaryText = (TextView) view.findViewById(R.id.primary_text);
					primaryText.setText(Query.SectionHeading.NAME.getString(cursor));
					final View content = view.findViewById(R.id.show_list_section_content);

					// Tapping this heading's content calls showPhoneAddressBook(true).
					content.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							showPhoneAddressBook(true);
						}
					});
					break;
			}

		}
	}

	@Override
	public void changeCursor(Cursor cursor) {
		// Cursor swaps made through this method run one at a time, because safeChangeCursor is
		// synchronized on the adapter.
		safeChangeCursor(cursor);
	}

	protected synchronized void safeChangeCursor(Cursor cursor) {
		super.changeCursor(cursor);
	}

	private void showPhoneAddressBook(boolean show) {
		// Stores the passed value as given under this key, then notifies observers of mContentUri
		// without a sync to the network.
		PreferencesFragment.Account.put(mActivity, "pref_hide_address_book", show);
		ContentResolver resolver = mActivity.getContentResolver();
		if (mContentUri != null) {
			resolver.notifyChange(mContentUri, null, false);
		}
	}

	private void removeContact(String address) {
		// Does nothing unless both prefsFragment and mActivity exist; otherwise it deletes the
		// account's contact row for the address, then tells the transport.
		if (prefsFragment != null && mActivity != null) {

			mActivity.getContentResolver().delete(UserContract.Contacts.uriByAddress(address, prefsFragment.getAccountId().longValue()), null, null);

			// Instruct core to update server
			mCore.getTransport().removeContact(address);
		}
	}

	/**
	 * Only writes the muted column of the contact row for this account; the matching transport
	 * call is made by the menu handler.
	 */
	private void persistToggleMuteContact(String address, boolean mute) {
		if (prefsFragment != null) {
			ContentValues values = new ContentValues();
			values.put("muted", mute);

			// DB - Update contacts table
			Uri uri = UserContract.Contacts.uriByAddress(address, prefsFragment.getAccountId());
			mActivity.getContentResolver().update(uri, values, null, null);
		}
	}

	public Uri getContentUri() {
		return mContentUri;
	}

	/**
	 * Must be set before showPhoneAddressBook runs, or its change notification is skipped.
	 */
	public void setContentUri(Uri contentUri) {
		mContentUri = contentUri;
	}
}
