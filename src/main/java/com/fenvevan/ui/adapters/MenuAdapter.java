package com.fenvevan.ui.adapters;

import android.database.ContentObserver;
import android.database.Cursor;
import android.os.AsyncTask;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.fenvevan.R;
import com.fenvevan.datamodel.Query;
import com.fenvevan.datamodel.UserContract;
import com.fenvevan.markup.builder.MarkupBuilder;
import com.fenvevan.ui.activities.MainActivity;
import com.fenvevan.ui.activities.callbacks.CoreControl;
import com.fenvevan.ui.activities.callbacks.InviteCountControl;
import com.fenvevan.ui.activities.callbacks.NewsfeedCountControl;
import com.fenvevan.ui.activities.callbacks.UnreadConversationsCountControl;
import com.fenvevan.ui.fragments.ConversationsFragment;
import com.fenvevan.ui.fragments.ProfileFragment;
import com.fenvevan.ui.views.TextView;
import com.fenvevan.util.HapticUtils;
import com.fenvevan.util.LogUtils;
import com.fenvevan.util.cache.ContactAvatarLoader;
import com.fenvevan.util.cache.CoverImageLoader;
import com.fenvevan.util.cache.FileImageLoader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Drawer menu adapter. Position 0 is the current-account header and later positions are menu
 * entries from mMenu. While the account list is open, only the header row is counted.
 */
public class MenuAdapter extends BaseAdapter {

    protected LayoutInflater mLayoutInflater;
    private ArrayList<String> mMenu;
    private InviteCountControl mInviteCountControl;
    private UnreadConversationsCountControl mUnreadConversationsCountControl;
    private NewsfeedCountControl mNewsfeedCountControl;
    private CoreControl mCore;
    private ActionBarActivity mActivity;
    /**
     * Empty defaults let the header bind before the first current-account query returns.
     */
    private String mMxitId = "";
    private boolean mIsGenerated = false;
    private String mDisplayName = "";
    private String mAvatarId = "";
    /**
     * Stays -1 until a current-account row is read, so before then every tapped account counts as
     * different from the current one.
     */
    private long currentAccountId = -1;
    private String mCoverImageId = "";
    private LinearLayout mAccounts;
    private boolean mAccountsOpen = false;
    private AccountChangeObserver mObserver;
    private List<LocalAccount> mListAccounts;
    private String mAddress = "";
    private boolean mAppsVisible;

    private static final int NUM_VIEW_TYPES_BEFORE_RECENT_ROW = 3;

    public enum MenuAction {
        PROFILE, NEWSFEED, CONVERSATIONS, FRIENDS,
        GROUPS, APPS, SETTINGS, NOTHING
    }

    public MenuAdapter(ActionBarActivity activity, CoreControl core, InviteCountControl inviteCountControl, NewsfeedCountControl newsfeedCountControl, UnreadConversationsCountControl unreadConversationsCountControl) {
        mCore = core;
        mNewsfeedCountControl = newsfeedCountControl;
        mInviteCountControl = inviteCountControl;
        mUnreadConversationsCountControl = unreadConversationsCountControl;
        mLayoutInflater = activity.getLayoutInflater();

        // The order of this list must match the fixed index mapping in getMenuAction.
        if (mMenu == null) {
            mMenu = new ArrayList<>();
            mMenu.addAll(Arrays.asList(
                    activity.getString(R.string.menu_profile),
                    activity.getString(R.string.menu_conversations),
                    activity.getString(R.string.menu_newsfeed),
                    activity.getString(R.string.menu_friends),
                    activity.getString(R.string.menu_groups),
                    activity.getString(R.string.menu_apps),
                    activity.getString(R.string.menu_settings)));
        }

        mActivity = activity;
        mObserver = new AccountChangeObserver();
    }

    private LayoutInflater getLayoutInflater() {
        return mLayoutInflater;
    }

    /**
     * Pair with unregisterAccountObserver. Descendant URIs are included, so any change under the
     * current-account URI reloads the header.
     */
    public void registerAccountObserver() {
        mActivity.getContentResolver().registerContentObserver(UserContract.CurrentAccount.CONTENT_USER_URI, true,
                mObserver);
    }

    public void unregisterAccountObserver() {
        mActivity.getContentResolver().unregisterContentObserver(mObserver);
    }

    /**
     * The flag also changes the meaning of position 5 in getMenuAction, so it and the list must
     * change together.
     */
    public void setAppItemVisible(boolean visible) {
        mAppsVisible = visible;

        String apps = mActivity.getString(R.string.menu_apps);
        if (visible) {
            if (!mMenu.contains(apps)) {
                mMenu.add(5, apps);
            }
        } else {
            mMenu.remove(apps);
        }
    }

    /**
     * Actions come from the row index, not from the row text. With apps hidden, position 5 is
     * settings.
     */
    public MenuAction getMenuAction(int position) {
        MenuAction action;
        switch (position) {
            case 0:
                action = MenuAction.PROFILE;
                break;
            case 1:
                action = MenuAction.CONVERSATIONS;
                break;
            case 2:
                action = MenuAction.NEWSFEED;
                break;
            case 3:
                action = MenuAction.FRIENDS;
                break;
            case 4:
                action = MenuAction.GROUPS;
                break;
            case 5:
                action = mAppsVisible ? MenuAction.APPS : MenuAction.SETTINGS;
                break;
            case 6:
                action = MenuAction.SETTINGS;
                break;
            default:
                action = MenuAction.NOTHING;
                break;
        }
        return action;
    }

    /**
     * Queries the current account off the main thread and copies it into fields on the main
     * thread. A failed query is only logged and the previous values stay.
     */
    public void updateCurrentAccount() {
        AsyncTask<ActionBarActivity, Void, Cursor> task = new AsyncTask<ActionBarActivity, Void, Cursor>() {
            @Override
            protected Cursor doInBackground(ActionBarActivity... params) {
                Cursor cursor = null;
                try {
                    cursor = params[0].getContentResolver().query(UserContract.CurrentAccount.CONTENT_USER_URI,
                            Query.CurrentAccount.getProjection(),
                            null,
                            null,
                            null);
                } catch (Throwable throwable) {
                    LogUtils.e("Failed to update current account", throwable);
                }
                return cursor;
            }

            @Override
            protected void onPostExecute(Cursor cursor) {
                if (cursor != null) {
                    try {
                        // An empty result keeps the old values but still refreshes the list below.
                        if (cursor.moveToFirst()) {
                            mMxitId = Query.CurrentAccount.MXIT_ID.getString(cursor);
                            mIsGenerated = Query.CurrentAccount.IS_GENERATED.getInt(cursor) == 1;
                            mDisplayName = Query.CurrentAccount.DISPLAY_NAME.getString(cursor);
                            mAvatarId = Query.CurrentAccount.AVATAR_ID.getString(cursor);
                            mCoverImageId = Query.CurrentAccount.COVER_IMAGE_ID.getString(cursor);
                            mAddress = Query.CurrentAccount.ADDRESS.getString(cursor);
                            // Column 0 of the current-account projection is read as the account
                            // id.
                            currentAccountId = cursor.getLong(0);
                        }
                        // Invalidating before the change notification makes the list rebuild every
                        // row, including the header.
                        notifyDataSetInvalidated();
                        notifyDataSetChanged();
                    } finally {
                        cursor.close();
                    }
                }
            }
        };
        task.execute(mActivity);
    }

    @Override
    public int getCount() {
        // An open account list collapses the menu to the single header row.
        return mAccountsOpen ? 1 : mMenu.size();
    }

    @Override
    public Object getItem(int i) {
        return mMenu.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public int getViewTypeCount() {
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        // The header uses view type 0 and every menu row uses type 1.
        return position == 0 ? 0 : 1;
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {
        View result;
        if (pos == 0) {
            // Created lazily so updateAccounts and the expand task always have a list to read and
            // fill.
            if (mListAccounts == null) {
                mListAccounts = new ArrayList<>();
            }
            result = getLayoutInflater().inflate(R.layout.account_item, parent, false);
            final ImageView avatar = (ImageView) result.findViewById(R.id.avatar);
            final ImageView cover = (ImageView) result.findViewById(R.id.cover_image);
            TextView displayname = (TextView) result.findViewById(com.fenvevan.android.R.id.name);
            TextView mxitid = (TextView) result.findViewById(R.id.mxit_id);
            ImageView showaccounts = (ImageView) result.findViewById(R.id.show_accounts);

            cover.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    HapticUtils.performHapticFeedback(v);
                    mActivity.getSupportFragmentManager().popBackStack(null,
                            FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    ProfileFragment.with(mActivity).setAddresss(mAddress).show();
                    DrawerLayout drawer = ((MainActivity) mActivity).getDrawerLayout();
                    if (drawer != null) {
                        drawer.closeDrawers();
                    }
                }
            });

            showaccounts.setImageResource(mAccountsOpen ? R.drawable.navigation_collapse
                    : R.drawable.ic_navigation_expand);
            mAccounts = (LinearLayout) result.findViewById(R.id.account_list);

            // Rebuilds the account rows from the last loaded list. Nothing is added while the list
            // is closed.
            updateAccounts();

            showaccounts.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The flag is flipped before the task starts because doInBackground reads it
                    // to decide whether to query. Closing returns no cursor.
                    mAccountsOpen = !mAccountsOpen;
                    HapticUtils.performHapticFeedback(v);
                    AsyncTask<Void, Void, Cursor> task = new AsyncTask<Void, Void, Cursor>() {
                        @Override
                        protected Cursor doInBackground(Void... voids) {
                            return mAccountsOpen ? mActivity.getContentResolver().query(
                                    UserContract.Accounts.CONTENT_URI,
                                    Query.Accounts.getProjection(),
                                    null,
                                    null,
                                    null)
                                    : null;
                        }

                        @Override
                        protected void onPostExecute(Cursor cursor) {
                            if (cursor != null) {
                                // The flag is checked again because the list may have been closed
                                // while the query ran.
                                if (mAccountsOpen) {
                                    try {
                                        // An empty result leaves the previously loaded accounts in
                                        // place.
                                        if (cursor.moveToFirst()) {
                                            mListAccounts.clear();
                                            do {
                                                mListAccounts.add(new LocalAccount(cursor));
                                            } while (cursor.moveToNext());
                                            notifyDataSetChanged();
                                        }
                                    } finally {
                                        if (cursor != null) {
                                            cursor.close();
                                        }
                                    }
                                }
                            }
                        }
                    };
                    task.execute();
                    // Redraws straight away so the arrow and row count change before the account
                    // query finishes.
                    notifyDataSetChanged();
                }
            });

            // Avatar and cover are loaded only once the account address is known.
            if (!TextUtils.isEmpty(mAddress)) {
                ContactAvatarLoader avatarLoader = new ContactAvatarLoader(mActivity, mCore.getTransport(), avatar);
                avatarLoader.load(mAddress, mAvatarId, 0);
                FileImageLoader<ImageView> coverLoader = new CoverImageLoader(mActivity, mCore.getTransport(), cover);
                coverLoader.load(mCoverImageId);
            }

            MarkupBuilder markupBuilder = new MarkupBuilder(mActivity);
            // Falls back to the Mxit id when no display name is set.
            displayname.setText(markupBuilder.build(TextUtils.isEmpty(mDisplayName) ? mMxitId : mDisplayName));
            // Generated accounts show a fixed label instead of their id.
            mxitid.setText(mIsGenerated && mActivity != null ? mActivity.getString(R.string.generated) : mMxitId);
        } else {
            result = getLayoutInflater().inflate(R.layout.menu_item, parent, false);

            TextView menuText = (TextView) result.findViewById(android.R.id.text1);
            menuText.setText(mMenu.get(pos));

            ImageView menuImg = (ImageView) result.findViewById(R.id.menu_image);
            ImageView menuBadge = (ImageView) result.findViewById(R.id.menu_badge);

            // hide the menu badge by default, this is only for conversations,
            // invite and newsfeed menu items
            menuBadge.setVisibility(View.GONE);

            // Badges follow the index mapping, so a badge appears on whichever row maps to that
            // action.
            MenuAction action = getMenuAction(pos);
            switch (action) {
                case NEWSFEED:
                    menuImg.setImageResource(R.drawable.ic_action_newsfeed);
                    int newsfeedCount = mNewsfeedCountControl.getNewsfeedCount();

                    // Zero or negative counts leave the badge hidden.
                    if (newsfeedCount > 0) {
                        menuBadge.setVisibility(View.VISIBLE);
                        menuBadge.setImageResource(R.drawable.newsfeed_count);

                        String countText = String.valueOf(mNewsfeedCountControl.getNewsfeedCount());

                        bindBadgeCount(result, countText);
                    }

                    break;
                case APPS:
                    menuImg.setImageResource(R.drawable.apps_games);
                    break;
                case CONVERSATIONS:
                    menuImg.setImageResource(R.drawable.social_chat);
                    int unreadCount = mUnreadConversationsCountControl.getUnreadConversationsCount();

                    if (unreadCount > 0) {
                        menuBadge.setVisibility(View.VISIBLE);
                        menuBadge.setImageResource(R.drawable.unreadconversations_count);

                        String countText = String.valueOf(unreadCount);

                        bindBadgeCount(result, countText);
                    }

                    break;
                case GROUPS:
                    menuImg.setImageResource(R.drawable.social_group);
                    break;
                case FRIENDS:
                    menuImg.setImageResource(R.drawable.social_persons);
                    int inviteCount = mInviteCountControl.getInviteCount();

                    if (inviteCount > 0) {
                        menuBadge.setVisibility(View.VISIBLE);
                        menuBadge.setImageResource(R.drawable.presence_invite);

                        String countText = String.valueOf(mInviteCountControl.getInviteCount());

                        bindBadgeCount(result, countText);
                    }

                    break;
                case SETTINGS:
                    menuImg.setImageResource(R.drawable.action_settings);
                    break;
                case NOTHING:
                default:
                    break;
            }
        }

        return result;
    }

    /**
     * Resets to the base size first so the 0.9 shrink is applied once. Three or more digits become
     * "99+", e.g. 100 shows "99+" and 99 shows "99".
     */
    private void bindBadgeCount(View convertView, String countText) {
        TextView countView = (TextView) convertView.findViewById(R.id.menu_invite_count);
        countView.setTextSize(TypedValue.COMPLEX_UNIT_PX, countView.getResources().getDimensionPixelSize(R.dimen.menu_item_badge_text_size));

        if (countText.length() >= 3) {
            countText = "99+";

            float currentSize = countView.getTextSize();
            countView.setTextSize(TypedValue.COMPLEX_UNIT_PX, currentSize * 0.9f);
        }

        countView.setText(countText);
    }

    /**
     * Fills the header's account container from mListAccounts. It does nothing while the list is
     * closed.
     */
    private void updateAccounts() {
        if (mAccountsOpen) {
            mAccounts.removeAllViews();
            LogUtils.i("Number of Accounts: " + mListAccounts.size());
            for (final LocalAccount account : mListAccounts) {
                LogUtils.i("Account: " + account.getMxitId());
                View view = getLayoutInflater().inflate(R.layout.account_list_item, null);
                TextView displayName = (TextView) view.findViewById(com.fenvevan.android.R.id.name);
                TextView mxitId = (TextView) view.findViewById(R.id.mxit_id);
                ImageView avatarImage = (ImageView) view.findViewById(R.id.avatar);
                CheckBox isCurrent = (CheckBox) view.findViewById(R.id.current_account);
                displayName.setText(account.getDisplayName() != null && !TextUtils.isEmpty(account.getDisplayName()) ? account
                        .getDisplayName() : account.getMxitId());
                if (!account.isGenerated()) {
                    mxitId.setText(account.getMxitId());
                } else {
                    mxitId.setText(mActivity.getString(R.string.generated));
                }
                isCurrent.setChecked(account.isCurrent());
                ContactAvatarLoader avatarLoader = new ContactAvatarLoader(mActivity, mCore.getTransport(), avatarImage);
                avatarLoader.load(account.getAddress(), account.getAvatarId(), 0);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The list closes and redraws before the switch runs.
                        mAccountsOpen = false;
                        notifyDataSetChanged();
                        AsyncTask<Void, Void, Void> switchAccountTask = new AsyncTask<Void, Void, Void>() {
                            @Override
                            protected Void doInBackground(Void... voids) {
                                // Tapping the account that is already current only closes the
                                // list.
                                if (currentAccountId != account.getSelectedAccountId()) {
                                    mCore.switchAccountTo(account.getSelectedAccountId());
                                    mActivity.getSupportFragmentManager().popBackStack(null,
                                            FragmentManager.POP_BACK_STACK_INCLUSIVE);
                                    ConversationsFragment.with(mActivity).show();
                                }
                                return null;
                            }
                        };
                        switchAccountTask.execute();
                    }
                });
                mAccounts.addView(view);
            }
            mAccounts.setVisibility(mAccountsOpen ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Built with no handler. Every change to the observed URI triggers a fresh current-account
     * load.
     */
    class AccountChangeObserver extends ContentObserver {
        public AccountChangeObserver() {
            super(null);
        }

        @Override
        public void onChange(boolean selfChange) {
            updateCurrentAccount();
        }
    }

    /**
     * Snapshot of one accounts row, taken so the cursor can be closed after loading.
     */
    private class LocalAccount {

        String mDisplayName;
        String mMxitId;
        boolean mIsCurrent;
        boolean mIsGenerated;
        String mAddress;
        String mAvatarId;
        long mSelectedAccountId;

        public LocalAccount(Cursor cursor) {
            mDisplayName = Query.Accounts.DISPLAY_NAME.getString(cursor);
            mMxitId = Query.Accounts.MXIT_ID.getString(cursor);
            mIsCurrent = Query.Accounts.IS_CURRENT.getInt(cursor) == 1;
            mIsGenerated = Query.Accounts.IS_GENERATED.getInt(cursor) == 1;
            mAddress = Query.Accounts.ADDRESS.getString(cursor);
            mAvatarId = Query.Accounts.AVATAR_ID.getString(cursor);
            // Column 0 of the accounts projection is read as the account id.
            mSelectedAccountId = cursor.getLong(0);
        }

        public String getDisplayName() {
            return mDisplayName;
        }

        public String getMxitId() {
            return mMxitId;
        }

        public String getAddress() {
            return mAddress;
        }

        public String getAvatarId() {
            return mAvatarId;
        }

        public boolean isCurrent() {
            return mIsCurrent;
        }

        public boolean isGenerated() {
            return mIsGenerated;
        }

        public long getSelectedAccountId() {
            return mSelectedAccountId;
        }
    }
}
