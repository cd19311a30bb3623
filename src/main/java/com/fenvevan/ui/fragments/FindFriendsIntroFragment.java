/*
 * Intro screen for finding friends that shows a localized message with the user's display name put
 * in place of "$s". When the fragment's arguments carry the on-attach flag, the hosting activity
 * is told on resume through its OnAttachListener.
 */
package com.fenvevan.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fenvevan.R;
import com.fenvevan.datamodel.PreferencesFragment;
import com.fenvevan.ui.views.TextView;
import com.fenvevan.util.StringUtils;

public class FindFriendsIntroFragment extends BaseFragment {


    public static Builder<?, ?> with(Context context) {
        return new Builder<>(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.find_friends_intro_fragment, container, false);

        com.fenvevan.ui.views.TextView introText = (TextView) view.findViewById(R.id.intro_text);

        String displayName = PreferencesFragment.getInstance(mActivity).getDisplayName();
        // Every "$s" in the string resource is replaced with the stored display name.
        introText.setText(StringUtils.replace(getText(R.string.find_friends_intro), "$s", displayName));
        return view;
    }

    public static FindFriendsIntroFragment newInstance(FragmentActivity activity) {

        FindFriendsIntroFragment f = new FindFriendsIntroFragment();
        // An empty bundle is set so that onResume can read the flag without a null check; the flag
        // then reads false.
        f.setArguments(new Bundle());
        return f;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Requires the arguments to be set, as newInstance does.
        if(getArguments().getBoolean(EXTRA_FRAGMENT_HAS_ONATTACH_LISTENER)) {
            try {
                // If the activity does not implement OnAttachListener, the cast fails and the
                // exception is only printed, so resuming still completes.
                OnAttachListener attachListener = (OnAttachListener) mActivity;
                attachListener.onAttachEvent();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static class Builder<T extends FindFriendsIntroFragment, E extends FindFriendsIntroFragment.Builder<T,E>> extends BaseFragment.Builder<T, E> {

        public Builder(Context context) {
            super(context);
        }

        @Override
        public FindFriendsIntroFragment getFragment() {
            return new FindFriendsIntroFragment();
        }

        @Override
        public String getTitle() {
            // No title is given for this screen.
            return null;
        }
    }
}
