/*
 * Floats a tabbed attachment picker at the bottom of the screen, built on ChatPickerDialog.
 * newInstance lets the base class store the top offset, then adds the contact address and type to
 * the same arguments. onCreateView calls the base class for window sizing and focus flags, reads
 * the arguments, and pairs a TabHost with a ViewPager through AttachTabsAdapter. Each tab receives
 * a creator that builds its fragment from the address and contact type when the adapter asks for
 * it.
 */
package com.fenvevan.ui.fragments.dialog;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;

import com.fenvevan.R;
import com.fenvevan.ui.adapters.AttachTabsAdapter;
import com.fenvevan.ui.fragments.AttachMediaFragment;
import com.fenvevan.ui.fragments.ChatCardFragment;

/**
 *
 * AttachPickerDialog implements a tab layout that facilitates
 * the inclusion of different fragments
 *
 */
public class AttachPickerDialog extends ChatPickerDialog {

    private TabHost mTabHost;
    private ViewPager mViewPager;
    private String mAddress;
    private int mContactType;

    public AttachPickerDialog() {
        super();
    }

    /**
     * The cast is valid because initialise returns the instance it was given, and getArguments is
     * non-null because initialise just set it.
     */
    public static AttachPickerDialog newInstance(int top, String address, int contactType) {

        // Create new dialog fragment instance
        AttachPickerDialog dialog = (AttachPickerDialog) initialise(new AttachPickerDialog(), top);

        // Add contact Type bundle
        Bundle args = dialog.getArguments();
        // These literal keys must match the ones read in onCreateView.
        args.putString("address", address);
        args.putInt("contact_type", contactType);

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base call only sizes and flags the window and returns null, so its result is
        // discarded and this class inflates its own layout.
        super.onCreateView(inflater, container, savedInstanceState);

        final View rootView = inflater.inflate(R.layout.attach_picker, null);

        // Extract parameters
        Bundle arguments = getArguments();
        if (arguments != null) {
            mAddress = arguments.getString("address");
            // getInt yields 0 when the key is missing.
            mContactType = arguments.getInt("contact_type");
        }

        mTabHost = (TabHost) rootView.findViewById(android.R.id.tabhost);
        mTabHost.setup();

        // The divider colour is only applied on Honeycomb and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mTabHost.getTabWidget().setDividerDrawable(
                    new ColorDrawable(getResources().getColor(R.color.mxitEmoPickerContentBackground)));
        }

        mViewPager = (ViewPager) rootView.findViewById(R.id.viewpager);

        AttachTabsAdapter mAdapter = new AttachTabsAdapter(
                mTabHost, mViewPager, getChildFragmentManager());

        final Activity context = getActivity();
        // The creators read mAddress and mContactType when invoked, so those fields must already
        // be set, as they are above.
        mAdapter.addTab(
                context.getString(R.string.attach_chat_cards_label),
                new TabInfo.TabFragmentCreator() {
                    @Override
                    public Fragment create() {
                        return ((ChatCardFragment.Builder) ((ChatCardFragment.Builder) ChatCardFragment.builder()
                                .setAddress(mAddress))
                                .setContactType(mContactType))
                                .build();
                    }
                });
        mAdapter.addTab(
                context.getString(R.string.attach_media_label),
                new TabInfo.TabFragmentCreator() {
                    @Override
                    public Fragment create() {
                        return ((AttachMediaFragment.Builder) ((AttachMediaFragment.Builder) AttachMediaFragment.builder()
                                .setAddress(mAddress))
                                .setContactType(mContactType))
                                .build();
                    }
                });
        // Set after both tabs are added so the pager sees the full tab list.
        mViewPager.setAdapter(mAdapter);

        // Ensure default tab is shown first
        mTabHost.setCurrentTab(0);

        return rootView;
    }
}
