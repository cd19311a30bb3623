/*
 * Runs an app-style conversation on top of MessageFragment by swapping the text input for a
 * navigation bar (back, home, refresh, menu, keyboard) and acting as the AppControl the message
 * adapter uses. All app state lives in an AppState that getAppState fetches from the transport on
 * every call, keyed by the contact address and type. When loader 1 delivers messages,
 * onLoadFinished picks a scroll mode, swaps the cursor, scrolls, refreshes the navigation buttons
 * and may send one refresh message. That message goes out when the chat is empty or fully viewed
 * and the app has not yet been marked loaded. Refresh, back, home and table submits start the
 * spinner in the refresh slot; it stops when rows arrive or the fragment detaches.
 */
package com.fenvevan.ui.fragments;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.ViewAnimator;

import com.fenvevan.R;
import com.fenvevan.datamodel.Query;
import com.fenvevan.markup.items.CommandItem;
import com.fenvevan.markup.utility.AppControl;
import com.fenvevan.markup.utility.AppState;
import com.fenvevan.markup.utility.CellIdentity;
import com.fenvevan.markup.utility.ColorStack;
import com.fenvevan.markup.utility.CustomMenuItem;
import com.fenvevan.markup.utility.TableCache;
import com.fenvevan.markup.utility.TableState;
import com.fenvevan.ui.views.ChatEditText;
import com.fenvevan.util.InputMethodUtils;
import com.fenvevan.util.cache.ActionBarAvatarLoader;

import java.util.ArrayList;

import org.mariotaku.popupmenu.PopupMenu;

/**
 * App chat display fragment
 */
public class AppChatFragment extends MessageFragment implements LoaderManager.LoaderCallbacks<Cursor>, AppControl {

    /**
     * Child indices inside the refresh ViewAnimator: 0 shows the refresh image and 1 the progress
     * view, so they must match the child order in the layout.
     */
    private static final int REFRESH_CHILD_IMAGE = 0;
    private static final int REFRESH_CHILD_PROGRESS = 1;

    private ImageButton mBack;
    private ImageButton mHome;
    private ImageButton mMenu;
    private View mNavigationBar;
    private View mChatBar;
    private ViewAnimator mRefresh;
    /**
     * Snapshot of the custom menu taken when the popup opens; popup item ids are indices into this
     * list, so it must not change while the popup is open.
     */
    private ArrayList<CustomMenuItem> menuItems;
    /**
     * Set through AppControl.setIsNewItems and read in onLoadFinished to decide whether to jump to
     * the top or bottom.
     */
    private boolean isNewItems = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Inflated with a null parent; the views are looked up in onViewCreated.
        View view = inflater.inflate(R.layout.app_chat_fragment, null);
        return view;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mNavigationBar = view.findViewById(R.id.navigation_bar);
        mNavigationBar.setVisibility(View.VISIBLE);

        mChatBar = view.findViewById(R.id.chat_bar);
        // The two bars take turns: the keyboard button shows the chat bar and hides the navigation
        // bar, and the back key swaps them back.
        mChatBar.setVisibility(View.GONE); //hide the chat text bar by default

        mHome = (ImageButton) view.findViewById(R.id.app_home);
        mHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendHomeMessage();
            }
        });

        mBack = (ImageButton) view.findViewById(R.id.app_back);
        mBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendBackMessage();
            }
        });

        mRefresh = (ViewAnimator) view.findViewById(R.id.app_refresh);
        mRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendRefreshMessage();
            }
        });

        mMenu = (ImageButton) view.findViewById(R.id.app_menu);
        mMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openCustomMenu(view);
            }
        });

        ImageButton ibKeyboard = (ImageButton) view.findViewById(R.id.app_keyboard);
        ibKeyboard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // show chat text bar, hide navigation bar
                mChatBar.setVisibility(View.VISIBLE);
                mNavigationBar.setVisibility(View.GONE);

                // The input takes focus before the keyboard is requested, so the keyboard opens
                // for it.
                mChatInput.requestFocus();
                InputMethodUtils.showKeyboard(mChatInput);

                // listen for back button to toggle tool bars
                mChatInput.setOnKeyPreImeListener(new ChatEditText.OnKeyPreImeListener() {
                    @Override
                    public boolean onKeyPreIme(ChatEditText view, int keyCode, KeyEvent event) {
                        // Only the back key's release swaps the bars back; both branches return
                        // false, so the key still reaches normal handling and the keyboard closes
                        // as usual.
                        if(event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_BACK)
                        {
                            mChatBar.setVisibility(View.GONE);
                            mNavigationBar.setVisibility(View.VISIBLE);
                            return false;
                        }
                        return false;
                    }
                });
            }
        });


        // Registers this fragment as the adapter's AppControl, which gives it the submit, send,
        // progress and state methods.
        mAdapter.setAppControl(this);
    }

    private void openCustomMenu(View view) {
        // The menu is read fresh from the app config on every open, so config changes show up the
        // next time.
        menuItems = getAppState().getConfig().getCustomMenu();
        PopupMenu popup = new PopupMenu(mActivity, view);
        Menu menu = popup.getMenu();
        for (int i = 0; i < menuItems.size(); i++) {
            // Each entry gets its list index as item id, in group 0 with order 0, so entries keep
            // list order and a click maps back through menuItems.get(id).
            menu.add(0, i, 0, menuItems.get(i).getText());
        }

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // A click whose id equals action_dummy is ignored and reported as unhandled; every
                // other id is taken as an index into menuItems.
                if (item.getItemId() == R.id.action_dummy) {
                    // do nothing for a dummy item
                    return false;
                } else {
                    CustomMenuItem selectedMenuItem = menuItems.get(item.getItemId());
                    selectedMenuItem.onItemSelected(AppChatFragment.this);
                }
                return true;
            }
        });
        popup.show(true);
    }

    protected void sendRefreshMessage() {
        // Marks the app as loaded before sending, so a load result that arrives next does not send
        // a second refresh through shouldLoadApp.
        showProgress(true);
        getAppState().setHasLoaded(true);
        // The refresh is a plain message whose body is a single space, sent to the contact's
        // address.
        mCore.getTransport().sendMessage(mAddress, " ");
    }

    protected void sendBackMessage() {
        // Runs the state's back command when it has one; otherwise it falls back to a refresh,
        // which starts the spinner on its own.
        CommandItem backItem = getAppState().getBackItem();
        if(backItem!=null) {
            showProgress(true);
            backItem.execute(getContext(),getAppState());
        }else {
            sendRefreshMessage();
        }
    }

    protected void sendHomeMessage() {
        // Same rule as back: run the home command if present, else send a refresh.
        CommandItem homeItem = getAppState().getHomeItem();
        if(homeItem!=null) {
            showProgress(true);
            homeItem.execute(getContext(),getAppState());
        }else {
            sendRefreshMessage();
        }
    }

    /**
     * Returns true only when no message is still unviewed and the app state is not yet marked
     * loaded. For example, three rows all viewed with hasLoaded false gives true, while any row
     * with IS_VIEWED 0 gives false; an empty cursor counts as nothing unread.
     */
    protected boolean shouldLoadApp(Cursor cursor) {

        boolean hasUnRead = false;

        // Walks the cursor and leaves it moved, which is why this runs before the cursor is handed
        // to the adapter.
        if (cursor.moveToFirst()) {

            do {
                int isViewed = Query.Messages.IS_VIEWED.getInt(cursor);

                if (isViewed == 0) {
                    hasUnRead = true;
                    break;
                }

            } while (cursor.moveToNext());
        }

        return (cursor.getCount() == 0 || !hasUnRead) && !getAppState().hasLoaded();

    }

    @Override
    public void setIsNewItems(boolean flag){
        isNewItems = flag;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // The profile item is shown with an empty title and the avatar loader puts the contact's
        // avatar on it at the menu_image size.
        MenuItem showProfile = menu.findItem(R.id.action_edit_profile_group);
        showProfile.setVisible(true);
        showProfile.setTitle("");

        ActionBarAvatarLoader aLoader = new ActionBarAvatarLoader(mActivity, mCore.getTransport(), showProfile);
        aLoader.load(mAddress, mAvatarId, mActivity.getResources().getDimensionPixelSize(R.dimen.menu_image), mContactType);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        super.onLoadFinished(loader, cursor);

        if (mActivity != null && cursor != null) {
            int id = loader.getId();
            switch (id) {
                // Only loader 1, the message list, is handled here; other ids fall through
                // untouched.
                case 1: {
                    ScrollRequest toScroll = getScrollRequest();
                    // Contact type 9 sets the isChatRoom flag, which changes both the transcript
                    // mode after a send and when the list jumps.
                    boolean isChatRoom = (mContactType == 9) ? true : false;

                    // mChatList.getCount() below still reflects the old cursor, because
                    // changeCursor comes later. On a first load of 5 rows the list count is 0, so
                    // ALWAYS_SCROLL is chosen; a single row gives DISABLED and the list starts at
                    // the top.
                    int count = cursor.getCount();

                    // determine whether to scroll chat to most recent item...
                    if (count == 1) {
                        // scroll stack from the top
                        mChatList.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_DISABLED);
                    } else if (mChatList.getCount() != 0
                            && !(isChatRoom && toScroll == ScrollRequest.SEND_MESSAGE)) {
                        // stick to bottom of the stack (i.e. newest message)
                        mChatList.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_NORMAL);
                    } else {
                        // always scroll to the newest message
                        mChatList.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
                    }

                    // Evaluated before hasLoaded is set true at the end of this block; doing it
                    // afterwards would always give false.
                    boolean shouldLoadApp = shouldLoadApp(cursor);


                    mAdapter.changeCursor(cursor);

                    // The spinner stops only when rows exist; an empty result leaves a running
                    // spinner as it is.
                    if (count > 0) {
                        stopRefreshAnimation();
                    }

                    // if a new item has been added (or chat room), then scroll to relevant item
                    if (isNewItems || isChatRoom) {
                        // With DISABLED the list jumps to the first row, with ALWAYS_SCROLL to the
                        // last; NORMAL leaves the position alone.
                        if (mChatList.getTranscriptMode() == AbsListView.TRANSCRIPT_MODE_DISABLED) {
                            mChatList.setSelection(0);
                        } else if (mChatList.getTranscriptMode() == AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL) {
                            mChatList.setSelection(mChatList.getCount() - 1);
                        }
                    }

                    // After a send the input and the pending scroll request are cleared once the
                    // new rows arrive, so the next load does not treat it as a send again.
                    if (toScroll == ScrollRequest.SEND_MESSAGE) {
                        clearChatInput();
                        clearScrollRequest();
                    }

                    // Button states follow the AppState as it stands after this load.
                    updateNavigationBar();

                    if (shouldLoadApp) {
                        sendRefreshMessage();
                    }

                    // Set on every load, so at most the first load of an unloaded app can trigger
                    // the automatic refresh.
                    getAppState().setHasLoaded(true);
                }
                break;
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
        if (mAdapter != null) {
            // Drops the old cursor so the adapter stops reading it after the loader resets.
            mAdapter.changeCursor(null);
        }
    }

    @Override
    public AppState getAppState() {
        // Fetched from the transport on each call by address and contact type; the fragment keeps
        // no copy of its own.
        return mCore.getTransport().getAppState(mAddress, mContactType);
    }

    @Override
    public void showProgress(boolean start) {
        if (start) {
            startRefreshAnimation();
        } else {
            stopRefreshAnimation();
        }
    }

    @Override
    public void performSubmit(String windowId) {
        AppState appState = getAppState();

        // Returns without sending when the state, its table cache or this window's table state is
        // missing.
        if (appState == null || appState.getTableCache() == null || appState.getTableCache().getTableState(windowId) == null) {
            return;
        }

        TableState tableState = appState.getTableCache().getTableState(windowId);

        ArrayList<CellIdentity> selections = tableState.getSelections();
        ArrayList<CellIdentity> placements = tableState.getPlacements();

        if (selections == null || placements == null) {
            return;
        }

        // response
        String response = "type=tbl|nm=" + windowId + "|res=";


        if (selections.size() == 0)
            response += "sel,";
        else {
            response += "sel";
            for (CellIdentity selection : selections) {
                response += "," + selection.getColumn() + "." + selection.getRow();
            }

        }
        response += ";";
        if (placements.size() == 0)
            response += "place,";
        else {
            response += "place";
            for (CellIdentity placement : placements) {
                response += "," + placement.getColumn() + "." + placement.getRow();
            }
        }
        response += "|err=0";

        // encrypt packet?
        long flags = 0;
        // When the state asks for encrypted replies, bit 0x20 is added to the flags; sendMessage
        // does the same.
        if (appState.useTransportEncryptReply()) {
            flags |= 0x20L;
        }

        showProgress(true);
        appState.setKeepInRecents();
        // The table reply goes to the state's own address as message type 7, and the spinner is
        // started before it is sent.
        mCore.getTransport().sendMessage(appState.getAddress(), response, 7, flags, null);

        TableCache tableCache = appState.getTableCache();
        // Selections and placements are cleared only after the reply has been handed to the
        // transport, so their values are already in the string.
        tableCache.clearAllSelections();
        tableCache.clearAllPlacements();
    }

    @Override
    protected void onSendMessage(String address, int contactType, String messageBody) {
        // Typed chat text is sent as message type 1 with flags 512, and sendMessage may add the
        // encryption bit.
        sendMessage(address, messageBody, 1, 512L);
    }

    @Override
    public void sendMessage(String address, String body, int messageType, long messageFlags) {
        long flags = messageFlags;
        if (getAppState().useTransportEncryptReply()) {
            flags |= 0x20L;
        }
        mCore.getTransport().sendMessage(address, body, messageType, flags, null);
    }

    @Override
    public Context getContext() {
        // Returns the held activity, which is null when the fragment is not attached.
        return mActivity;
    }

    @Override
    public ColorStack getColorStack() {
        return getAppState().getColorStack();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Resets the refresh slot to the image so the spinner does not carry over.
        stopRefreshAnimation();
    }

    private void startRefreshAnimation() {
        mRefresh.setDisplayedChild(REFRESH_CHILD_PROGRESS);
    }

    private void stopRefreshAnimation() {
        mRefresh.setDisplayedChild(REFRESH_CHILD_IMAGE);
    }

    private void updateNavigationBar() {
        // Back and home are enabled only when the state has those commands; the menu button is
        // shown only when the custom menu has at least one entry.
        setImageButtonEnabled(mBack, getAppState().getBackItem() != null);
        setImageButtonEnabled(mHome, getAppState().getHomeItem() != null);
        setImageButtonVisible(mMenu, getAppState().getConfig().getCustomMenu().size() > 0);
    }

    /**
     * Disabling also makes the button unclickable and tints it with the disabled colour; with no
     * activity the button is left as it is.
     */
    private void setImageButtonEnabled(ImageButton ib, boolean isEnabled) {
        FragmentActivity activity = mActivity;
        if (activity != null) {
            Resources res = activity.getResources();
            if (isEnabled) {
                ib.setEnabled(true);
                ib.setClickable(true);
                ib.setColorFilter(res.getColor(R.color.actionIconColor));
            } else {
                ib.setEnabled(false);
                ib.setClickable(false);
                ib.setColorFilter(res.getColor(R.color.actionIconColorDisabled));
            }
        }
    }

    /**
     * A hidden button is set to GONE, so it takes no space in the bar; with no activity nothing
     * changes.
     */
    private void setImageButtonVisible(ImageButton ib, boolean isVisible) {
        FragmentActivity activity = mActivity;
        if (activity != null) {
            Resources res = activity.getResources();
            if (isVisible) {
                ib.setVisibility(View.VISIBLE);
            } else {
                ib.setVisibility(View.GONE);
            }
        }
    }
}
