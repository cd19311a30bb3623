/*
 * Feeds a drawer list made of an account header, menu entries, a separator and then conversation
 * rows from a recents cursor. Position 0 is the header, positions below the menu size are menu
 * items, the position equal to the menu size is the separator, and later positions map to cursor
 * rows by subtracting menu size plus one. updateCurrentAccount loads the current-account fields
 * off the main thread; it runs at construction and on each change seen by the registered observer.
 * The header shows those fields and can expand into a list of every account. Picking a different
 * account there switches to it and rebuilds the contacts screen.
 */
package com.fenvevan.ui.adapters;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.fenvevan.R;
import com.fenvevan.api.MxitFragmentTransaction;
import com.fenvevan.comms.payload.ChatCardPayload;
import com.fenvevan.comms.payload.FilePayload;
import com.fenvevan.datamodel.Query;
import com.fenvevan.datamodel.UserContract;
import com.fenvevan.markup.builder.MarkupBuilder;
import com.fenvevan.ui.activities.MainActivity;
import com.fenvevan.ui.activities.callbacks.CoreControl;
import com.fenvevan.ui.fragments.ContactsFragment;
import com.fenvevan.ui.fragments.ProfileFragment;
import com.fenvevan.ui.views.TextView;
import com.fenvevan.util.HapticUtils;
import com.fenvevan.util.LogUtils;
import com.fenvevan.util.MessageUtils;
import com.fenvevan.util.cache.ContactAvatarLoader;
import com.fenvevan.util.cache.CoverImageLoader;
import com.fenvevan.util.cache.FileImageLoader;
import com.fenvevan.util.cache.UriImageLoader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RecentsCursorAdapter extends BaseContactsCursorAdapter
{
	/**
	 * Menu labels in display order; an index equals the list position of that menu row, and
	 * position 0 is drawn as the account header instead of its label.
	 */
	private ArrayList<String> mMenu;
	/**
	 * Created lazily in getView, refilled when the account list is expanded, and read by
	 * updateAccounts.
	 */
	private List<LocalAccount> mListAccounts;

	/**
	 * Account list container of the header most recently inflated; it is reassigned each time
	 * position 0 is built.
	 */
	private LinearLayout mAccounts;
	private boolean mAppsVisible;
	/**
	 * RECENTS covers every position after the separator; NOTHING marks the separator and a hidden
	 * apps slot.
	 */
	public enum MenuAction { PROFILE, NEWSFEED, FRIENDS, GROUPS, APPS, INVITES, NOTHING, RECENTS }
	
	/**
	 * The fields down to mAddress hold a snapshot of the current account that updateCurrentAccount
	 * replaces; until the first load finishes they stay as empty strings and -1.
	 */
	private String mMxitId = "";
	private boolean mIsGenerated = false;
	private String mDisplayName = "";
	private String mAvatarId = "";
	/**
	 * Compared with a chosen account's id, so that picking the account already in use does not
	 * start a switch.
	 */
	private long currentAccountId = -1;
	private String mCoverImageId = "";
	private ActionBarActivity mActivity;
	/**
	 * While true, getCount returns 1, so only the header row is shown.
	 */
	private boolean mAccountsOpen = false;
	private AccountChangeObserver mObserver;
	private String mAddress = "";
	
	
	/**
	 * Raw types for recent rows; getItemViewType(int) adds NUM_VIEW_TYPES_BEFORE_RECENT_ROW,
	 * giving 3 and 4 after header 0, menu 1 and separator 2.
	 */
	private static final int RECENT_ROW_NORMAL = 0;
	private static final int RECENT_ROW_MEDIA_IMAGE = 1;
	private static final int RECENT_ROW_RECENT_COUNT = 2;
	private static final int NUM_VIEW_TYPES_BEFORE_RECENT_ROW = RECENT_ROW_RECENT_COUNT + 1;

	public RecentsCursorAdapter(ActionBarActivity activity, CoreControl core)
	{
		super(activity, core);
		
		if (mMenu == null)
		{
			mMenu = new ArrayList<String>();
			// Starts with all five labels, apps included; setAppItemVisible removes or reinserts
			// the apps entry.
			mMenu.addAll(Arrays.asList(new String[] { activity.getString(R.string.menu_profile),
					activity.getString(R.string.menu_newsfeed), activity.getString(R.string.menu_friends),
					activity.getString(R.string.menu_groups), activity.getString(R.string.menu_apps) }));
		}
		mActivity = activity;
		// Kept in a field so register and unregister work on the same instance.
		mObserver = new AccountChangeObserver();
		
		// Starts the first asynchronous load; the header shows default values until it completes.
		updateCurrentAccount();		
	}	
	
	public void registerAccountObserver()
	{
		// Because notifyForDescendants is true, changes under child URIs also trigger a reload;
		// pair this call with unregisterAccountObserver.
		mActivity.getContentResolver().registerContentObserver(UserContract.CurrentAccount.CONTENT_USER_URI, true, mObserver);
	}
	
	public void unregisterAccountObserver()
	{
		mActivity.getContentResolver().unregisterContentObserver(mObserver);
	}
	
	public void setAppItemVisible(boolean show)
	{
		mAppsVisible = show;
		String appsString = mActivity.getString(R.string.menu_apps);
		if (show)
		{
			if (!mMenu.contains(appsString))
			{
				// Reinserting at index 4 puts apps right after groups, matching getMenuAction; the
				// other four labels are never removed, so index 4 is always in range.
				mMenu.add(4, appsString);
			}
		}
		else
		{
			// Removing apps shrinks the menu by one, which moves the separator and every recent
			// row up one position.
			mMenu.remove(appsString);
		}
	}

	/**
	 * With apps visible the size is 5: positions 0-4 are menu items, 5 is NOTHING and 6 onward is
	 * RECENTS. With apps hidden, position 4 is the separator. Position 4 also gives NOTHING until
	 * setAppItemVisible(true) has been called, because mAppsVisible starts false.
	 */
	public MenuAction getMenuAction(int position)
	{
		int menuSize = mMenu.size();
		
		if ( position < menuSize )
		{
			// menu section - [profile, newsfeed, friends, groups, apps]
			switch ( position )
			{
			case 0: return MenuAction.PROFILE;
			case 1: return MenuAction.NEWSFEED;
			case 2: return MenuAction.FRIENDS;
			case 3: return MenuAction.GROUPS;
			case 4: return mAppsVisible	? MenuAction.APPS : MenuAction.NOTHING;	
			}
		} 
		else if ( position == menuSize )
		{
			return MenuAction.NOTHING;						// seperator
		}
		return MenuAction.RECENTS;
	}
	
	public int getPositionOfMenuAction( MenuAction action )
	{
		// RECENTS and NOTHING keep the menu size, which is the separator position. A label absent
		// from mMenu yields -1 from indexOf; this is so for INVITES, which this class never adds,
		// and for APPS while it is hidden.
		int pos = mMenu.size();
		
		switch ( action )
		{
		case PROFILE: pos = mMenu.indexOf(mActivity.getString(R.string.menu_profile)); break;
		case INVITES: pos = mMenu.indexOf(mActivity.getString(R.string.menu_invites)); break;
		case NEWSFEED: pos = mMenu.indexOf(mActivity.getString(R.string.menu_newsfeed)); break;
		case FRIENDS: pos = mMenu.indexOf(mActivity.getString(R.string.menu_friends)); break;
		case GROUPS: pos = mMenu.indexOf(mActivity.getString(R.string.menu_groups)); break;
		case APPS: pos = mMenu.indexOf(mActivity.getString(R.string.menu_apps)); break;
		default: break;
		}
		return pos;
	}
	
	/**
	 * For example, five labels give 6, and two labels give 3.
	 */
	public int getRecentsStartPosition()
	{
		//recents start position is at: menu count + 1 (seperator)
		return mMenu.size() + 1;
	}
	
	public void updateCurrentAccount()
	{
		// The query runs in the background; onPostExecute runs on the main thread, so fields and
		// list refreshes happen there.
		new AsyncTask<ActionBarActivity, Void, Cursor>() {

			@Override
			protected Cursor doInBackground(ActionBarActivity... params)
			{
				ContentResolver resolver = params[0].getContentResolver();
				Cursor c = resolver.query(UserContract.CurrentAccount.CONTENT_USER_URI, Query.CurrentAccount.getProjection(), null, null, null);
				
				return c;
			}	
			
			@Override
			protected void onPostExecute(Cursor curAcc)
			{
				try
				{
			        // When no current-account row comes back, the fields keep their previous
			        // values but the list is still refreshed.
			        if (curAcc != null && curAcc.moveToFirst())
			        {
			        	mMxitId = Query.CurrentAccount.MXIT_ID.getString(curAcc);
			        	mIsGenerated = Query.CurrentAccount.IS_GENERATED.getInt(curAcc) == 1;
			        	mDisplayName = Query.CurrentAccount.DISPLAY_NAME.getString(curAcc);
			        	mAvatarId = Query.CurrentAccount.AVATAR_ID.getString(curAcc);
			        	mCoverImageId = Query.CurrentAccount.COVER_IMAGE_ID.getString(curAcc);	
			        	mAddress = Query.CurrentAccount.ADDRESS.getString(curAcc);
			        	// The account id is taken from column 0 of the projection.
			        	currentAccountId = curAcc.getLong(0);	       	
			        }
					notifyDataSetInvalidated();
					notifyDataSetChanged();
				}
				finally
				{
				    // The finally block closes the cursor even when a notify call throws.
				    if (curAcc != null)
				    {
				    	curAcc.close();
				    }
				}
			}
	    }.execute(mActivity);
	}
	
	
	/**
	 * Categories 2 and 3 are the ones getItemViewType routes to the media layout. The preview is
	 * hidden first so a reused row drops any old image, and it is shown only when the payload has
	 * a URI. A null payload leaves the view as it is.
	 */
	private void bindMediaImageStatus(View view, Context context, FilePayload filePayload)
	{
		if (filePayload != null)
		{
			final int category = filePayload.getCategory();
			// file categories that show a media preview
			if (category == 2 ||
				category == 3)
			{
				ImageView mediaImageView = (ImageView)view.findViewById(R.id.contact_status_media_image);
				mediaImageView.setVisibility(View.GONE);
				
				if (filePayload.getUri() != null)
				{
					UriImageLoader loader = new UriImageLoader(context, mediaImageView);
					final int previewSize = context.getResources().getDimensionPixelSize(R.dimen.bubble_image_preview_size);
					loader.load(filePayload.getUri(), previewSize, previewSize);
					
					mediaImageView.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	@Override
	protected void onBindStatus(View view, TextView tvStatus, Cursor cursor)
	{
		final Context context = tvStatus.getContext();
		
		String payload = Query.Recents.PAYLOAD.getString(cursor);
		// The raw payload is shown unless a branch below replaces it.
		CharSequence text = payload;
		FilePayload filePayload = null;
		
		final int subSystem = Query.Recents.SUBSYSTEM.getInt(cursor);
		final int packetType = Query.Recents.PACKET_TYPE.getInt(cursor);
		
		// messages that carry a file payload
		if ((subSystem == 10001) ||
			((subSystem == 300022) && (packetType == 24)))
		{
			// This is the same subsystem and packet test as getItemViewType(Cursor), so the rows
			// that get a media layout are the ones that get a preview here. If parsing fails, the
			// raw payload stays as the text and no preview is bound.
			filePayload = FilePayload.create(payload); 
			if (filePayload != null)
			{
				text = filePayload.getMessage(context);
			}
			else
			{
				LogUtils.e("Could not create payload for packetType=" + packetType + " subSystem=" + subSystem);
			}
		}
		else if ( subSystem == 410000 )
		{
			ChatCardPayload chatCardPayload = ChatCardPayload.create(payload);
			text = chatCardPayload.getText();
		}
		else if ( subSystem == 300022 )
		{
			// group chat admin events
			switch ( packetType )
			{
				case 7:
				case 16:
				case 25:
					
					// Only packet types 7, 16 and 25 get text built from sender and receiver
					// addresses and names; other packet types of this subsystem show the raw
					// payload.
					text = MessageUtils.buildGroupChatAdmin(context, mCore, packetType, payload, 
							Query.Recents.TX_ADDRESS.getString(cursor),
							Query.Recents.RX_ADDRESS.getString(cursor),
							Query.Recents.TX_NAME.getString(cursor),
							Query.Recents.RX_NAME.getString(cursor));
					
					break;							
			}
		}
		
		// The key is the message id, so each message gets its own markup key.
		String key = String.valueOf(Query.Recents.MESSAGE_ID.getLong(cursor));
		MarkupBuilder markupBuilder = new MarkupBuilder(tvStatus.getContext());
		CharSequence resultText = markupBuilder.setKey(key).build(text);
		tvStatus.setText(resultText);
		
		// This runs for every row and does nothing when filePayload is null.
		bindMediaImageStatus(view, context, filePayload);
	}

	@Override
	public void bindView(View view, Context context, final Cursor cursor)
	{
		final String address = Query.Recents.ADDRESS.getString(cursor);
		final String avatarId = Query.Recents.AVATAR_ID.getString(cursor);
		final int contactType = Query.Recents.TYPE.getInt(cursor);
		int presence = Query.Recents.PRESENCE.getInt(cursor);
		// The account type comes from the row's sub type, and the unread count below is taken from
		// the cursor as well.
		int accountType = Query.Recents.SUB_TYPE.getInt(cursor);

		boolean isReachable = Query.Recents.IS_REACHABLE.getInt(cursor) == 1 ? true : false;

		Drawable presenceDrawable = getPresenceOrBadgeDrawable(presence, isReachable, accountType, contactType, false);

		String name = Query.Recents.NAME.getString(cursor);

		bindNickAndStatus(view, context, cursor, name, presenceDrawable, contactType);
		bindAvatarAndPresence(view, address, avatarId, contactType, accountType, presence, isReachable, Query.Recents.UNREAD_MESSAGES_COUNT.getInt(cursor), cursor);
		
		// Don't allow showing profile from avatar click in Recents.
		final ImageView imageViewAvatar = (ImageView) view.findViewById(R.id.contact_avatar);
		imageViewAvatar.setClickable(false);
	}	
	
	/**
	 * Copies one accounts cursor row at construction, so the values stay usable after the cursor
	 * is closed. Column 0 is the id compared with currentAccountId.
	 */
	private class LocalAccount
	{
		String mDisplayName;
		String mMxitId;
		boolean mIsCurrent;
		boolean mIsGenerated;
		String mAddress;
		String mAvatarId;
		long mSelectedAccountId;
		
		public LocalAccount(Cursor cursor)
		{
			mDisplayName = Query.Accounts.DISPLAY_NAME.getString(cursor);
			mMxitId = Query.Accounts.MXIT_ID.getString(cursor);
			mIsCurrent = Query.Accounts.IS_CURRENT.getInt(cursor) == 1 ? true : false;
			mIsGenerated = Query.Accounts.IS_GENERATED.getInt(cursor) == 1 ? true : false;
			mAddress = Query.Accounts.ADDRESS.getString(cursor);
			mAvatarId = Query.Accounts.AVATAR_ID.getString(cursor);
			mSelectedAccountId = cursor.getLong(0);
		}

		public String getDisplayName()
		{
			return mDisplayName;
		}

		public String getMxitId()
		{
			return mMxitId;
		}

		public String getAddress()
		{
			return mAddress;
		}
		
		public String getAvatarId()
		{
			return mAvatarId;
		}

		public boolean isCurrent()
		{
			return mIsCurrent;
		}
		
		public boolean isGenerated()
		{
			return mIsGenerated;
		}
		
		public long getSelectedAccountId()
		{
			return mSelectedAccountId;
		}
	}
	
	/**
	 * Reloads the current account on every change notification, whatever selfChange is.
	 */
	class AccountChangeObserver extends ContentObserver
	{
	    public AccountChangeObserver()
	    {
	        super(null);
	    }

	    @Override
	    public void onChange(boolean selfChange)
	    {
	    	updateCurrentAccount();
	    }
	}
	
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent)
	{
		// The cursor overload gives the raw type 0 or 1, without the offset that
		// getItemViewType(int) adds.
		final int viewType = getItemViewType(cursor);
		
		View newView = null;
		switch (viewType)
		{
		case RECENT_ROW_NORMAL:
			newView = getLayoutInflater().inflate(R.layout.conversations_row, parent, false);
			break;
		case RECENT_ROW_MEDIA_IMAGE:
			newView = getLayoutInflater().inflate(R.layout.conversations_row_media_image, parent, false);
			break;
		// Any other value leaves newView null.
		default:
			LogUtils.e("newView: invalid view type: " + viewType);
			break;
		}
		
		return newView;
	}

	@Override
	public int getCount()
	{
		// With 10 recents and 5 labels this returns 16: menu slots 0-4 (0 being the header),
		// separator 5 and recents 6-15.
		return mAccountsOpen ? 1 : super.getCount() + mMenu.size() + 1;
	}

	@Override
	public int getViewTypeCount()
	{
		// 3 + 2 = 5 types: header, menu, separator, normal recent and media recent.
		return NUM_VIEW_TYPES_BEFORE_RECENT_ROW + RECENT_ROW_RECENT_COUNT;
	}

	@Override
	public int getItemViewType(int position)
	{
		// Position 0 counts as the header even though it also lies in the menu range.
		int itemViewType = 0;
		if (position == 0)
		{
			// account
			itemViewType = 0;
		}
		else if (position < mMenu.size())
		{
			// menu
			itemViewType = 1;
		}
		else if (position == mMenu.size())
		{
			// separator
			itemViewType = 2;
		}
		else
		{
			// get offset
			position = getRecentRowPosition(position);
	
			Cursor cursor = (Cursor)getItem(position);
			itemViewType = NUM_VIEW_TYPES_BEFORE_RECENT_ROW + getItemViewType(cursor);
		}
		
		return itemViewType;
	}
	
	/**
	 * The file test must stay in step with onBindStatus, which decides whether a preview is
	 * loaded.
	 */
	private int getItemViewType(final Cursor cursor)
	{
		int subSystem = Query.Recents.SUBSYSTEM.getInt(cursor);
		int packetType = Query.Recents.PACKET_TYPE.getInt(cursor);

		if ((subSystem == 10001) ||
			((subSystem == 300022) && (packetType == 24)))
		{
			final int category = Query.Recents.FILE_CATEGORY.getInt(cursor);
			if (category == 2 ||
				category == 3)
			{
				return RECENT_ROW_MEDIA_IMAGE;
			}	
		}

		return RECENT_ROW_NORMAL;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View v;
		// Header, menu and separator rows are inflated fresh on every call; convertView is passed
		// on only for recent rows.
		if(position == 0)
		{
			if (mListAccounts == null)
			{
				// Created here so the accounts load and updateAccounts always have a list to use.
				mListAccounts = new ArrayList<LocalAccount>();
			}
			
			v = getLayoutInflater().inflate(R.layout.account_item, parent, false);
		
			final ImageView avatar = (ImageView) v.findViewById(R.id.avatar);
			final ImageView cover = (ImageView) v.findViewById(R.id.cover_image);
			final TextView displayname = (TextView) v.findViewById(com.fenvevan.android.R.id.name);
			final TextView mxitid = (TextView) v.findViewById(R.id.mxit_id);	
			final ImageView showaccounts = (ImageView) v.findViewById(R.id.show_accounts);	
			
			cover.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					HapticUtils.performHapticFeedback(view);
					// The whole back stack is cleared before the current account's profile is
					// shown.
					mActivity.getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
					ProfileFragment.with(mActivity).setAddresss(mAddress).show();
					
					// The cast requires the hosting activity to be a MainActivity.
					DrawerLayout drawer = ((MainActivity)mActivity).getDrawerLayout();
					if (drawer != null)
					{
						drawer.closeDrawers();
					}
				}
			});
			
			// The icon shows the state at inflation time; a click flips the flag and refreshes the
			// list, which rebuilds the header with the other icon.
			showaccounts.setImageResource(mAccountsOpen ? R.drawable.navigation_collapse : R.drawable.ic_navigation_expand);
			mAccounts = (LinearLayout)v.findViewById(R.id.account_list);					
			// The account list is filled from mListAccounts as it stood after the last load.
			updateAccounts();

			showaccounts.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(final View view)
				{
					// The flag flips first so the background query and the immediate refresh below
					// see the new state. On closing, doInBackground returns null and nothing more
					// happens.
					mAccountsOpen = !mAccountsOpen;
					HapticUtils.performHapticFeedback(view);
					
					new AsyncTask<Void, Void, Cursor>() {			
						@Override
						protected Cursor doInBackground(Void... params)
						{
							Cursor c = null;
							
							if (mAccountsOpen)
							{
								c = mActivity.getContentResolver().query(UserContract.Accounts.CONTENT_URI, Query.Accounts.getProjection(), null, null, null);
							}
							
							return c;
						}	
						
						@Override
						protected void onPostExecute(Cursor curAcc)
						{
							if (curAcc != null)
							{
								try
								{
								    if (mAccountsOpen && curAcc.moveToFirst())
								    {
								    	// The list is cleared before refilling so accounts are not
								    	// duplicated; the notify that follows rebuilds the header
								    	// with them.
								    	mListAccounts.clear();
								    	
								    	do
								    	{
									    	LocalAccount localAccount = new LocalAccount(curAcc);
									    	mListAccounts.add(localAccount);
								    	} while(curAcc.moveToNext());
								    	
								    	notifyDataSetChanged();
								    }
								}
								finally
								{
								    if (curAcc != null)
								    {
								    	curAcc.close();
								    }
								}
							}
					    }
				    }.execute();
					// This refresh happens right away: opening shows only the header until the
					// load completes, and closing brings the menu and recents back.
					notifyDataSetChanged();
				}
			});

			// Avatar and cover are loaded only once an address is known.
			if (!TextUtils.isEmpty(mAddress))
			{
				ContactAvatarLoader avatarLoader = new ContactAvatarLoader(mActivity, mCore.getTransport(), avatar);
				avatarLoader.load(mAddress, mAvatarId, 0);
				
				FileImageLoader<ImageView> coverLoader = new CoverImageLoader(mActivity, mCore.getTransport(), cover);
				coverLoader.load(mCoverImageId);
			}
			
			MarkupBuilder markupBuilder = new MarkupBuilder(mContext);
			// When the display name is empty, the id is shown instead.
			displayname.setText(markupBuilder.build(TextUtils.isEmpty(mDisplayName) ? mMxitId : mDisplayName));

			// Generated accounts show a fixed label in place of the id.
			if (mIsGenerated && mActivity != null)
			{
				mxitid.setText(mActivity.getString(R.string.generated));
			}
			else
			{
				mxitid.setText(mMxitId);
			}
		} 
		else if (position < mMenu.size()) 
		{
			v = getLayoutInflater().inflate(R.layout.menu_item, parent, false);
			TextView txtname = (TextView) v.findViewById(android.R.id.text1);
			txtname.setText(mMenu.get(position));
			ImageView menu_image = (ImageView) v.findViewById(R.id.menu_image);
			
			// Icons are keyed by position, so they follow mMenu order: 1 newsfeed, 2 friends, 3
			// groups and 4 apps.
			switch(position)
			{			
			case 1: menu_image.setImageResource(R.drawable.ic_action_newsfeed); break;
			case 2: menu_image.setImageResource(R.drawable.social_persons); break;
			case 3: menu_image.setImageResource(R.drawable.social_group); break;
			case 4: menu_image.setImageResource(R.drawable.apps_games); break;
			case 5: menu_image.setImageResource(R.drawable.social_add_person); break;
			}
			
		} 
		else if(position == mMenu.size()) 
		{
			v = getLayoutInflater().inflate(R.layout.recents_separator, parent, false);
		} 
		else 
		{
			// The list position is turned into a cursor position before the base adapter builds
			// and binds the row.
			position = getRecentRowPosition(position);
			
			v = super.getView(position, convertView, parent);
		}
		
		return v;
	}
	
	private int getRecentRowPosition(int position)
	{
		// With 5 labels, position 6 gives 0 and position 9 gives 3.
		return position - (mMenu.size() + 1); 
	}
	
	private void updateAccounts()
	{
		if (mAccountsOpen)
		{
			// Old children are removed so repeated calls do not append duplicate rows.
			mAccounts.removeAllViews();
		    
			LogUtils.i("Number of Accounts: " + mListAccounts.size());
			
			for(final LocalAccount account : mListAccounts)
			{
				LogUtils.i("Account: " + account.getMxitId());
				
				View v = getLayoutInflater().inflate(R.layout.account_list_item, null);
				
				TextView displayName = (TextView)v.findViewById(com.fenvevan.android.R.id.name);
				TextView mxitId = (TextView)v.findViewById(R.id.mxit_id);
				ImageView avatarImage = (ImageView)v.findViewById(R.id.avatar);
				CheckBox isCurrent = (CheckBox)v.findViewById(R.id.current_account);
					
				// When the display name is null or empty, the id is shown instead.
				displayName.setText((account.getDisplayName() != null && !TextUtils.isEmpty(account.getDisplayName())) ? account.getDisplayName() : account.getMxitId());
					
				if (!account.isGenerated())
				{
					mxitId.setText(account.getMxitId());
				}
				else
				{
					mxitId.setText(mActivity.getString(R.string.generated));
				}
				
				isCurrent.setChecked(account.isCurrent());
				
				ContactAvatarLoader avatarLoader = new ContactAvatarLoader(mActivity, mCore.getTransport(), avatarImage);
				avatarLoader.load(account.getAddress(), account.getAvatarId(), 0);
				
				v.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View clickedView)
					{
						// The list collapses to its normal rows at once, before any switch is
						// made.
						mAccountsOpen = false;
						notifyDataSetChanged();

						new AsyncTask<Void, Void, Void>() {			
							@Override
							protected Void doInBackground(Void... params)
							{
								// Choosing the account already in use only collapses the list. Any
								// other choice switches accounts, clears the back stack and shows
								// the contacts screen.
								if (currentAccountId != account.getSelectedAccountId())
								{
									mCore.switchAccountTo(account.getSelectedAccountId());
									
									FragmentManager fragmentManager = mActivity.getSupportFragmentManager();
									fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
									new MxitFragmentTransaction(fragmentManager.beginTransaction(), mActivity)
											.replace(R.id.content_frame, ContactsFragment.with(mActivity).build())
											.commit();
								}
								return null;
							}
						}.execute();
					}
				});
				
				mAccounts.addView(v);
			}
			
			// mAccountsOpen is true in this branch, so the container is made visible.
			mAccounts.setVisibility(mAccountsOpen ? View.VISIBLE : View.GONE);
			    
		}
	}
}
