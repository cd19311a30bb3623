/*
 * Shows one contact's profile, or the user's own, for the address passed in the arguments. Two
 * cursor loaders run: one reads the profile row and one reads the contact row. Each copies its
 * columns into fields and calls updateProfile to fill the views, and setActionButtons picks the
 * two buttons only once both loaders have delivered. Each button keeps its action as a Runnable in
 * its view tag, which the click listener runs. Calling checks softphone registration first; if it
 * is not registered, this fragment becomes the SIP listener so onSipConnectionOpened can dial, and
 * onDestroy removes that listener.
 */
package com.fenvevan.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenvevan.R;
import com.fenvevan.api.MxitFragmentTransaction;
import com.fenvevan.client.utils.StringUtil;
import com.fenvevan.datamodel.PreferencesFragment;
import com.fenvevan.datamodel.Query;
import com.fenvevan.datamodel.UserContract;
import com.fenvevan.ui.activities.voip.VoipCallOutActivity;
import com.fenvevan.ui.fragments.dialog.AddContactDialog;
import com.fenvevan.ui.fragments.dialog.AvatarDialog;
import com.fenvevan.ui.fragments.dialog.RejectInviteDialog;
import com.fenvevan.util.ContactUtils;
import com.fenvevan.util.LogUtils;
import com.fenvevan.util.VoipUtils;
import com.fenvevan.util.cache.CacheableImage;
import com.fenvevan.util.cache.ContactAvatarLoader;
import com.fenvevan.util.cache.CoverImageLoader;
import com.fenvevan.util.cache.FileImageLoader;
import com.fenvevan.util.cache.ImageLoader;
import com.fenvevan.voip.SipConnectionListener;
import com.fenvevan.voip.SipManager;
import com.fenvevan.voip.VoipAccountManager;
import com.fenvevan.voip.model.UserDetails;

import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.RegistrationState;

public class ProfileFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor>, SipConnectionListener
{

	/**
	 * Argument key read in onCreateView and passed to showAvatarFragment, which only opens the
	 * dialog when an avatar id is already known.
	 */
	public static final String EXTRA_LOAD_BIG_AVATAR = "loadBigAvatar";
	/**
	 * Argument key for the contact address; onCreateView reads it and both loaders query by it, so
	 * it must be set before the view is created.
	 */
	public static final String EXTRA_ADDRESS = "address";
	public static final String EXTRA_SUB_TYPE = "subType";
	public static final String EXTRA_INVITE_MESSAGE = "inviteMessage";

	/**
	 * Loader ids; onCreateLoader and onLoadFinished switch on them to tell the profile query from
	 * the contact query.
	 */
	private static final int LOADER_PROFILE = 0;
	private static final int LOADER_CONTACT = 1;

	TextView name;
	TextView miniInfo;
	TextView status;
	TextView presence;
	TextView mood;
	ImageView avatar;
	ImageView cover;
	ProgressBar progressBar;
	TextView whereAmI;
	TextView aboutLabel;
	TextView dateOfBirth;
	TextView relationship;
	TextView gender;
	TextView displayName;
	Button actionLeft;
	Button actionRight;
	View actionSeperator;

	/**
	 * Supplies the account id used when deleting the local contact row; doRemove does nothing
	 * while this is null.
	 */
	private PreferencesFragment prefsFragment;

	public ProfileFragment()
	{

	}

	/**
	 * Set from the profile's VOIP_ENABLED column and true only when that value is exactly 1;
	 * decides whether an approved contact gets a call button.
	 */
	protected boolean canReceiveVoipCall;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Needed so onPrepareOptionsMenu runs and can show or hide the report item.
		setHasOptionsMenu(true);

		// After recreation the title saved in onSaveInstanceState is restored at once, before the
		// profile loader delivers the name again.
		if (savedInstanceState != null && savedInstanceState.containsKey(EXTRA_FRAGMENT_TITLE))
		{
			mName = savedInstanceState.getString(EXTRA_FRAGMENT_TITLE);
			getActionBarActivity().getSupportActionBar().setTitle(mName);
		}

		final View view = inflater.inflate(R.layout.profile_fragment, null);

		cover = (ImageView) view.findViewById(R.id.cover_image);
		progressBar = (ProgressBar) view.findViewById(R.id.cover_progress);
		// The spinner starts visible; updateProfile hides it when no cover is expected, otherwise
		// the cover loader's callback hides it.
		progressBar.setVisibility(View.VISIBLE);
		avatar = (ImageView) view.findViewById(com.fenvevan.android.R.id.small_avatar);
		avatar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showAvatarFragment();
			}
		});
		name = (TextView) view.findViewById(com.fenvevan.android.R.id.name);

		miniInfo = (TextView) view.findViewById(R.id.status_message_qp);
		//Hide the quick info view.
		view.findViewById(R.id.presence_qp).setVisibility(View.GONE);
		view.findViewById(R.id.mood_qp).setVisibility(View.GONE);

		aboutLabel = (TextView) view.findViewById(R.id.moreabout);
		status = (TextView) view.findViewById(R.id.status_incard);
		presence = (TextView) view.findViewById(R.id.presence_incard);
		mood = (TextView) view.findViewById(R.id.mood_incard);
		dateOfBirth = (TextView) view.findViewById(R.id.dateOfBirth);
		whereAmI = (TextView) view.findViewById(R.id.where);
		gender = (TextView) view.findViewById(R.id.gender);
		relationship = (TextView) view.findViewById(R.id.relationship_status);
		displayName = (TextView) view.findViewById(R.id.primary_text);
		// getArguments must be non-null here, and mAddress must be set before initLoader below
		// because onCreateLoader builds both queries from it.
		mAddress = getArguments().getString(EXTRA_ADDRESS);

		loadBigAvatar = getArguments().getBoolean(EXTRA_LOAD_BIG_AVATAR, false);
		if(loadBigAvatar) showAvatarFragment();


		actionLeft = (Button) view.findViewById(com.fenvevan.android.R.id.action_btn_left);
		actionRight = (Button) view.findViewById(com.fenvevan.android.R.id.action_btn_right);
		// Both buttons start hidden until setActionButtons runs after both loaders have delivered.
		actionLeft.setVisibility(View.GONE);
		actionLeft.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The tag holds the Runnable set by setActionButtons; a null tag makes the click
				// do nothing.
				if (v.getTag() != null) {
					final Runnable r = (Runnable) v.getTag();
					r.run();
				}
			}
		});

		actionSeperator = view.findViewById( com.fenvevan.android.R.id.btn_seperator );
		actionRight.setVisibility(View.GONE);
		actionRight.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (v.getTag() != null) {
					final Runnable r = (Runnable) v.getTag();
					r.run();
				}
			}
		});

		// Prepare the loaders, or reconnect to existing ones
		getLoaderManager().initLoader(LOADER_PROFILE, null, this);
		// initLoader reconnects to an existing loader with the same id, so after a configuration
		// change the cached cursor is delivered again rather than re-queried.
		getLoaderManager().initLoader(LOADER_CONTACT, null, this);

		// Reset on each view creation so buttons are chosen only after both loaders have delivered
		// for this view.
		profileLoaded = false;
		contactLoaded = false;

		prefsFragment = PreferencesFragment.getInstance(mActivity);

		return view;
	}

	/**
	 * If the contact query finds no row these defaults stay, so another person's profile falls
	 * into sub type 'N' and gets the single invite button.
	 */
	private int mContactType = 0;
	private long mContactFlags = 0L;
	private char mSubType = 'N';
	private int mRelationShip;
	private int mMood;
	private int mPresence;
	private long mLastOnline;
	private String mName;
	private String mAddress;
	private String mInviteMessage;
	private String mWhereAmI;
	private String mAboutMe;
	private String mStatus;
	private String mBirthDate;
	private String mGender;
	private String mDisplayName;
	private String mCoverImageId;
	private String mAvatarId;
	private boolean loadBigAvatar = false;


	/**
	 * Enable and label the appropriate action buttons
     * @param isMe
     * @param contactType
     * @param subType
     */
	private void setActionButtons(boolean isMe, int contactType, char subType) {

		// The separator shows by default and is hidden in each branch that leaves the right button
		// hidden, so a lone left button has no divider.
		actionSeperator.setVisibility(View.VISIBLE);

		if (isMe)
		{
			// Edit profile
			actionLeft.setVisibility(View.VISIBLE);
			actionLeft.setText(R.string.action_edit);
			actionLeft.setTag(new Runnable() {
				@Override
				public void run() {
					doEditProfile();
				}
			});
			actionSeperator.setVisibility(View.GONE);
			actionRight.setVisibility(View.GONE);
			actionRight.setTag(null);

		} else
		{
			// Only contact types 27 and 0 set any button; any other type leaves both buttons as
			// they were, hidden on first display.
			switch (contactType)
			{
				case 27:
					actionLeft.setVisibility(View.VISIBLE);
					actionLeft.setText(R.string.action_edit);
					actionLeft.setTag(new Runnable() {
										  @Override public void run() {
											  doEditGroup();
										  }
									  }
					);
					actionRight.setVisibility(View.VISIBLE);
					actionRight.setText(R.string.action_leave);
					actionRight.setTag(new Runnable() {
										   @Override public void run() {
											   doLeaveGroup();
										   }
									   }
					);
					break;

				case 0:
					// The sub type picks the pair: for example 'A' gives accept and decline, and
					// 'B' gives chat plus a call button only when canReceiveVoipCall is true. An
					// unlisted sub type changes nothing.
					switch (subType)
					{
						case 'P':
							// Resend , remove
							actionLeft.setVisibility(View.VISIBLE);
							actionLeft.setText(R.string.action_resend);
							actionLeft.setTag(new Runnable() {
								@Override
								public void run() {
									doInvite();
								}
							});
							actionRight.setVisibility(View.VISIBLE);
							actionRight.setText(R.string.action_remove);
							actionRight.setTag(new Runnable() {
								@Override
								public void run() {
									doRemove();
								}
							});
							break;

						case 'B':
							// Chat
							actionLeft.setVisibility(View.VISIBLE);
							actionLeft.setText(R.string.action_chat);
							actionLeft.setTag(new Runnable() {
								@Override
								public void run() {
									doChat();
								}
							});

							//for voip call
							if ( canReceiveVoipCall ) {
								actionRight.setVisibility(View.VISIBLE);
								actionRight.setText(R.string.call);

								actionRight.setTag(new Runnable() {
									@Override
									public void run() {
										// Reads mAddress at click time, not when the button was
										// set up.
										makeACall(mActivity, mAddress);
									}
								});
							} else {
								actionSeperator.setVisibility(View.GONE);
								actionRight.setVisibility(View.GONE);
								actionRight.setTag(null);
							}
							break;

						case 'A':
							// Accept , decline
							actionLeft.setVisibility(View.VISIBLE);
							actionLeft.setText(R.string.action_accept);
							actionLeft.setTag(new Runnable() {
								@Override
								public void run() {
									doAccept();
								}
							});
							actionRight.setVisibility(View.VISIBLE);
							actionRight.setText(R.string.action_decline);
							actionRight.setTag(new Runnable() {
								@Override
								public void run() {
									doDecline();
								}
							});
							break;

						case 'R':
						case 'D':
							// Invite back, remove
							actionLeft.setVisibility(View.VISIBLE);
							actionLeft.setText(R.string.action_invite_again);
							actionLeft.setTag(new Runnable() {
								@Override
								public void run() {
									doInvite();
								}
							});
							actionRight.setVisibility(View.VISIBLE);
							actionRight.setText(R.string.action_remove);

							actionRight.setTag(new Runnable() {
								@Override
								public void run() {
									doRemove();
								}
							});
							break;

						case 'N':
						case 'S':
							// Invite
							actionLeft.setVisibility(View.VISIBLE);
							actionLeft.setText(R.string.action_invite);
							actionLeft.setTag(new Runnable() {
								@Override
								public void run() {
									doInvite();
								}
							});
							actionSeperator.setVisibility(View.GONE);
							actionRight.setVisibility(View.GONE);
							actionRight.setTag(null);
							break;
					}
					break;
			}
		}
		//TODO: Potentially handle action buttons for other contact types


	}

	/**
	 * Sends the leave request, then reuses doRemove to delete the local row, ask the server to
	 * remove the contact and pop back; that second part is skipped while prefsFragment is null.
	 */
	private void doLeaveGroup() {
		getTransport().leaveGroup(mAddress);
		doRemove();
	}

	private void doEditGroup() {
		EditGroupFragment.with(mActivity)
				.setGroupAddress(mAddress)
				.show();
	}

	/**
	 * Decline subscription request from contact
	 */
	private void doDecline() {
		// Decline goes through a dialog built with the address and the transport rather than a
		// direct transport call.
		RejectInviteDialog.builder()
				.setAddress( mAddress )
				.setTransport( getTransport() )
				.build()
				.show( getFragmentManager() , "ReasonDialog");
	}

	/**
	 * Accept subscription request from contact
	 */
	private void doAccept()
	{
		// Unlike decline, accept is sent straight away with no dialog, passing the loaded name.
		getTransport().allowSubscription( mAddress , mName );
	}

	private void doInvite() {
		// The dialog transaction is added to the back stack, and the dialog is prefilled with the
		// current address and name.
		final FragmentTransaction ft = getFragmentManager().beginTransaction();
		AddContactDialog acd = AddContactDialog.newInstance( mAddress , mName );
		ft.addToBackStack(null);
		acd.setShowsDialog(true);
		acd.show(ft, "addContact");
	}

	/**
	 * Remove a contact from your list
	 */
	private void doRemove()
	{
		// Order: local row first, then the server request, then leave this screen through
		// popBackStack.
		if (prefsFragment != null)
		{
			//Delete from local contacts list
			mActivity.getContentResolver().delete(UserContract.Contacts.uriByAddress(mAddress, prefsFragment.getAccountId()), null, null);
			//Request server to delete from our list
			getTransport().removeContact(mAddress);
			getFragmentManager().popBackStack();
		}
	}

	private void doEditProfile() {
		 ProfileEditFragment.with( mActivity )
				 .setTag( "Profile Edit" )
				 .show();
	}

	private void doChat()
	{
		// Type, flags and sub type are already loaded here, since the chat button only exists
		// after both loaders have delivered.
		MessageFragment messageFragment = MessageFragment.with(mActivity)
				.setAddress(mAddress)
				.setContactType(mContactType)
				.setContactFlags(mContactFlags)
				.setSubType(mSubType)
				.build();

		//Open message window
		new MxitFragmentTransaction(getFragmentManager().beginTransaction(), mActivity).
				replace(R.id.content_frame, messageFragment, "messageFragment").addToBackStack("messageFragment").commit();
	}

	public void makeACall( Activity activity , String address ) {
		// The cast requires the Application object to be a SipManager.
		SipManager sipManager = ( SipManager ) activity.getApplication() ;
    /*
     * If not registered yet, open the SIP channel first; the callback onSipConnectionOpened then initiates the call.
     */
		if ( StringUtil.isNullOrEmpty(sipManager.getCallId()) )
		{
			// getRegistrationState is given null; any state other than Registered starts channel
			// creation instead of dialing.
			if ( ! Instance.Registration.getRegistrationState(null).equals(RegistrationState.Registered) )
			{
				// Set before createSipChannel so the listener is already in place when the channel
				// opens.
				sipManager.setSipConnectionListenerForOutgoingCall( this ) ;
				VoipAccountManager.getInstance().createSipChannel(activity);

			} else
			{
				dialNumber( activity , address ) ;
			}
		}
	}

	@Override
	public void onSipConnectionOpened()
	{
		// Dials only when the account details report currently online; otherwise the listener
		// stays registered until onDestroy.
		UserDetails userDetails = VoipUtils.getCurrentAccountUserDetails(mActivity);
		if ( userDetails.currentlyOnline ) {
			dialNumber( mActivity , mAddress ) ;
			SipManager sipManager = ( SipManager ) mActivity.getApplication() ;
			// Removed after dialing so a later channel open does not place a second call.
			sipManager.removeSipConnectionListenerForOutgoingCall();
		}
	}

	@Override
	public void onDestroy()
	{
		// getActivity can be null once detached, and then the listener is left registered.
		if ( getActivity() != null )
		{
			SipManager sipManager = ( SipManager ) getActivity().getApplication() ;
			sipManager.removeSipConnectionListenerForOutgoingCall();
		}
		super.onDestroy();
	}

	/**
	 * Starts the call screen with the given address in its number extra.
	 */
	private static void dialNumber( Context context , String number ) {
		Intent makeACall = new Intent(context , VoipCallOutActivity.class);
		makeACall.putExtra("number", number);
		context.startActivity(makeACall);
	}

	private void showAvatarFragment() {

		// No dialog while the avatar id is empty, which is the case before the profile loader has
		// delivered.
		if (!TextUtils.isEmpty(mAvatarId))
		{
			AvatarDialog df = AvatarDialog.newInstance(mAddress, mAvatarId);
			df.show(getFragmentManager(), "avatardialog");
		}
	}
	/**
	 * Self-typed generics let subclass builders return their own type from chained setters.
	 */
	public static class Builder<T extends ProfileFragment, E extends ProfileFragment.Builder<T,E>> extends BaseFragment.Builder<T, E>
	{

		public Builder(Context context)
		{
			super(context);
		}

		public ProfileFragment getFragment()
		{
			return new ProfileFragment();
		}

		/**
		 * Stores the address that onCreateView reads into mAddress.
		 */
		public E setAddresss(String address)
		{
			args.putString(EXTRA_ADDRESS, address);
			return (E) self();
		}

		@Override
		public String getSubTitle()
		{
			return "";
		}

		/**
		 * Returns the raw Builder type, so calls chained after this one no longer carry the E
		 * type.
		 */
		public ProfileFragment.Builder setLoadBigAvatar(boolean loadBigAvatar) {
			args.putBoolean(EXTRA_LOAD_BIG_AVATAR, loadBigAvatar);
			return (ProfileFragment.Builder) self();
		}
	}

	public static Builder<?, ?> with(Context context)
	{
		return new Builder<>(context);
	}

	/**
	 * Each flag is set once its loader delivers, even if the cursor had no row; both must be true
	 * before buttons are chosen.
	 */
	private boolean profileLoaded;
	private boolean contactLoaded;

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle data) {
		Loader<Cursor> cursor = null;
		switch (id) {
			case LOADER_PROFILE:
				// The profile query uses a URI built from the address, while the contact query
				// filters the contacts table with the address as a bound argument.
				Uri uri = UserContract.Profiles.buildProfileUri(mAddress);
				LogUtils.d(uri.toString());

				cursor = new CursorLoader( mActivity , uri, Query.Profiles.getProjection(), null, null, null);
				break;

			case LOADER_CONTACT:
				cursor = new CursorLoader( mActivity , UserContract.Contacts.CONTENT_URI,
						Query.Contacts.getProjection(), Query.Contacts.ADDRESS + "=?",
						new String[] { mAddress }, null );
				break;
		}
		// An unknown id gives a null loader.
		return cursor;
	}

	private boolean isApproved()
	{
		return mSubType == 'B';
	}

	private void updateProfile(Activity activity)
	{
		try
		{
			//Cover image is only loaded for regular contacts that have one
			if (mContactType != 0 || TextUtils.isEmpty(mCoverImageId))
				progressBar.setVisibility(View.GONE);
			getActionBarActivity().getSupportActionBar().setTitle(mName);
			name.setText(mName);

			// Runs on each loader delivery, so new avatar and cover loaders are created each time.
			ContactAvatarLoader avatarLoader = new ContactAvatarLoader(activity,  mCore.getTransport(), avatar);
			avatarLoader.load(mAddress, mAvatarId, mContactType);

			FileImageLoader<ImageView> coverLoader = new CoverImageLoader(activity, mCore.getTransport(), cover);
			coverLoader.setLoadedListener(new ImageLoader.OnLoadedListener()
			{
				@Override public void onLoaded( ImageLoader loader , CacheableImage image )
				{
					progressBar.setVisibility(View.GONE);
				}
			});

			coverLoader.load(mCoverImageId);

			setText(miniInfo, mAboutMe);
			setText(status, mStatus);

			// The presence text is built from both the presence value and the last-online time.
			CharSequence presenceText = ContactUtils.getPresenceLastSeenString(activity, mPresence, mLastOnline);
			presence.setText(presenceText);

			setText(mood, ContactUtils.getMoodString(activity, mMood));
			aboutLabel.setText(activity.getString(R.string.more_about_label, mName));

			//Display actual name if nickname is set
			if(mDisplayName != null && !mDisplayName.equalsIgnoreCase(mName)) {
				setText(displayName, activity.getString(R.string.known_as, mDisplayName));
			} else {
				displayName.setVisibility(View.GONE);
			}

			if (mBirthDate != null)
			{
				setText(dateOfBirth, activity.getResources().getString(R.string.born_on, ContactUtils.getDateOfBirthString(activity, mBirthDate)));
			} else
			{
				dateOfBirth.setVisibility(View.GONE);
			}

			setText(whereAmI, mWhereAmI);

			// A relationship value of 0 hides the row.
			if(mRelationShip != 0) {
				setText(relationship, ContactUtils.getRelationshipString(activity, mRelationShip));
			} else {
				relationship.setVisibility(View.GONE);
			}

			// Gender is stored as text; a null or non-numeric value makes Integer.valueOf throw,
			// which hides the row instead.
			try
			{
				setText(gender, ContactUtils.getGenderString(activity, (int) Integer.valueOf(mGender)));
			} catch (Exception e)
			{
				gender.setVisibility(View.GONE);
			}

		} catch (Exception e)
		{
			// Any other failure is logged, and views not reached keep their earlier state.
			LogUtils.e(e);
		}
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor)
	{
		final Activity activity = (FragmentActivity) mActivity;

		if (activity != null)
		{
			if (cursor != null)
			{
				int id = loader.getId();

				switch (id)
				{
					case LOADER_PROFILE:
						// An empty profile cursor leaves the fields as they were but still marks
						// the profile as loaded.
						if (cursor.moveToFirst())
						{

							mName = Query.Profiles.NAME.getString(cursor);
							mDisplayName = Query.Profiles.DISPLAY_NAME.getString(cursor);
							mAvatarId = Query.Profiles.AVATAR_ID.getString(cursor);
							mCoverImageId = Query.Profiles.COVER_IMAGE_ID.getString(cursor);
							mAboutMe = Query.Profiles.ABOUT_ME.getString(cursor);
							mStatus = Query.Profiles.STATUS.getString(cursor);
							mPresence = Query.Profiles.PRESENCE.getInt(cursor);
							mMood = Query.Profiles.MOOD.getInt(cursor);
							mLastOnline = Query.Profiles.LAST_ONLINE.getLong(cursor);
							mBirthDate = Query.Profiles.BIRTHDATE.getString(cursor);
							mWhereAmI = Query.Profiles.WHERE_AM_I.getString(cursor);
							mRelationShip = Query.Profiles.RELATIONSHIP.getInt(cursor);
							mGender = Query.Profiles.GENDER.getString(cursor);
							canReceiveVoipCall = ( Query.Profiles.VOIP_ENABLED.getInt(cursor) == 1 ) ;
							updateProfile(activity);
							invalidateOptionsMenu();
						}
						profileLoaded = true;
						break;
					case LOADER_CONTACT:
						if (cursor.moveToFirst())
						{
							mSubType = Query.Contacts.SUB_TYPE.getSubType(cursor);
							mInviteMessage = Query.Contacts.INVITE_STATUS.getString(cursor);
							mContactType = Query.Contacts.TYPE.getInt(cursor);
							mContactFlags = Query.Contacts.CONTACT_FLAGS.getLong(cursor);
							updateProfile(activity);
							// Rebuilds the options menu so the report item sees the real contact type.
							invalidateOptionsMenu();
						}
						contactLoaded = true;
						break;
				}

				// Once both flags are set, every later delivery from either loader picks the
				// buttons again from the current fields.
				if (profileLoaded && contactLoaded)
					setActionButtons(mCore.getTransport().isMe(mAddress), mContactType, mSubType);
			}
		}
	}

	/**
	 * Null or empty text hides the view and other text shows it, so data arriving later can make a
	 * hidden row visible again.
	 */
	protected void setText(TextView view, CharSequence text)
	{
		if (TextUtils.isEmpty(text))
		{
			view.setVisibility(View.GONE);
		} else
		{
			view.setVisibility(View.VISIBLE);
			view.setText(text);
		}
	}

	/**
	 * Fields hold copied values and no cursor is kept, so there is nothing to release.
	 */
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Save the fragment title
		outState.putString(EXTRA_FRAGMENT_TITLE, mName);
	}

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        MenuItem report = menu.findItem(com.fenvevan.android.R.id.action_report);
        if(report != null) {
            // Before the contact loader delivers, this check sees the default contact type 0.
            boolean isNotMyProfile = !getTransport().isMe(mAddress);
            boolean isMxitContact = ContactUtils.isMxit(mContactType);

            report.setVisible(isNotMyProfile && isMxitContact);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case com.fenvevan.android.R.id.action_report:
                // Opens the report screen with the address and display name, using the profile
                // report type.
                ReportAbuseFragment.apply(mAddress, mDisplayName, ReportAbuseFragment.REPORT_ABUSE_TYPE_PROFILE(), mActivity).show(mActivity);
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }
}
