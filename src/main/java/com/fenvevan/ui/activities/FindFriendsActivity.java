/*
 * Runs a friend-finding wizard whose steps are fragments in R.id.content_frame, each known by its
 * tag, and the current tag decides what the shared bottom buttons show and do. On a fresh launch
 * the intro step is shown, then a background task checks an account preference and counts
 * suggested contacts to pick the next step: suggestions when some exist, phone contacts when none,
 * or finishing early when no address book was uploaded or the device has no contacts. While
 * resumed, an address-book match broadcast reruns that choice if the wizard is still on the intro
 * or has no step. Step fragments call onAttachEvent so the buttons are rebuilt for them, and
 * Transport access goes through a TransportFragment.
 */
package com.fenvevan.ui.activities;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.fenvevan.R;
import com.fenvevan.client.socket.packet.addressbook.entities.AddressbookContact;
import com.fenvevan.comms.Transport;
import com.fenvevan.comms.event.BroadcastEventListener;
import com.fenvevan.comms.event.Event;
import com.fenvevan.comms.event.EventHandler;
import com.fenvevan.datamodel.PreferencesFragment;
import com.fenvevan.datamodel.UserContract;
import com.fenvevan.ui.activities.callbacks.CoreControl;
import com.fenvevan.ui.activities.callbacks.InviteCountControl;
import com.fenvevan.ui.activities.callbacks.OnInviteChangedListener;
import com.fenvevan.ui.activities.callbacks.WizardNavigationControl;
import com.fenvevan.ui.fragments.BaseFragment;
import com.fenvevan.ui.fragments.ConnectionsFragment;
import com.fenvevan.ui.fragments.FindFriendsIntroFragment;
import com.fenvevan.ui.fragments.TransportFragment;
import com.fenvevan.ui.fragments.dialog.DialogBuilderLight;
import com.fenvevan.util.ContentResolverUtil;
import com.fenvevan.util.InflaterUtils;
import com.fenvevan.util.PhoneUtils;

/**
 * FindFriendsWizard activity.
 *
 */
public class FindFriendsActivity extends ActionBarActivity implements BroadcastEventListener, CoreControl,
	InviteCountControl, WizardNavigationControl, BaseFragment.OnAttachListener
{
    /**
     * Step tags; getCurrentFragmentTag compares against these to choose button labels, visibility
     * and click actions.
     */
    private static final String TAG_INTRO = "intro";
    private static final String TAG_ADD_MXIT_FRIENDS = "add_mxit_friends";
    private static final String TAG_SMS_FRIENDS_TO_JOIN = "sms_friends_to_join";

    /**
     * Returned by getCurrentFragmentTag when the content frame is empty or its fragment has no
     * tag; onEvent treats it the same as the intro.
     */
    private static final String TAG_NONE = "none";

	/**
	 * Handle returned by Event.subscribe in onResume and handed back to Event.unsubscribe in
	 * onPause.
	 */
	private EventHandler mEventAddressMatchesResponse;

    /**
     * Backs the CoreControl methods getTransport and switchAccountTo, so it must be set before
     * they are called.
     */
    private TransportFragment mTransportFragment;

    @Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Set before super.onCreate because a LayoutInflater accepts only one factory and throws
		// if a second is set.
		LayoutInflater.from(this).setFactory(InflaterUtils.getTextViewFactory());
		super.onCreate(savedInstanceState);

        mTransportFragment = TransportFragment.getInstance(this);

		setContentView(R.layout.activity_find_friends);

        // Builds the buttons for whatever step is present now; each step attaching later triggers
        // a rebuild through onAttachEvent.
        initActions();

        // After recreation the fragment manager restores the current step, so the intro is shown
        // only on a fresh launch and the initial choice runs again only while the intro is shown.
        Fragment currentFragment = getCurrentFragment();

        if(currentFragment == null)
        {
            // Built with setOnAttachListener(true) so attaching it calls onAttachEvent and hides
            // the right button for the intro.
            FindFriendsIntroFragment introFragment = FindFriendsIntroFragment.with(this)
                    .setTitle(getString(R.string.add_friends))
                    .setOnAttachListener(true)
                    .showWizardNavigation()
                    .setTag(TAG_INTRO).build();
            introFragment.showNoBackStack(this);

            // Runs asynchronously, so the intro stays on screen until the task replaces it or
            // finishes the activity.
            chooseInitialFragment();
        }
        else if (TAG_INTRO.equals(currentFragment.getTag()))
        {
            chooseInitialFragment();
        }
	}

    private void initActions()
    {
        Button btnLeft = ((Button) findViewById(com.fenvevan.android.R.id.action_btn_left));
        Button btnRight = ((Button) findViewById(com.fenvevan.android.R.id.action_btn_right));
        View btnSeparator = findViewById(com.fenvevan.android.R.id.btn_seperator);

        // When the layout lacks any of these views the buttons are left untouched.
        if(btnLeft != null && btnRight != null && btnSeparator != null)
        {
            btnSeparator.setVisibility(View.VISIBLE);

            btnLeft.setVisibility(View.VISIBLE);
            // Skip is hidden on the final SMS step, where the right button already finishes the
            // wizard.
            if (TAG_SMS_FRIENDS_TO_JOIN.equals(getCurrentFragmentTag()))
            {
                btnLeft.setVisibility(View.GONE);
            }

            btnLeft.setText(R.string.skip);
            btnLeft.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Skipping asks for confirmation; only Yes ends the wizard, No just dismisses
                    // the dialog.
                    new DialogBuilderLight(FindFriendsActivity.this)
                            .setTitle(getString(R.string.skip_invites_heading))
                            .setMessage(getString(R.string.skip_invites_message))
                            .setCancelable(true)
                            .setNegativeButton(com.fenvevan.android.R.string.no, null)
                            .setPositiveButton(com.fenvevan.android.R.string.yes, new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i)
                                {
                                    doFinish();
                                }
                            }).show();
                }
            });

            btnRight.setVisibility(View.VISIBLE);
            CharSequence rightText = "";

            // Switching on a String throws on null, which is why getCurrentFragmentTag falls back
            // to TAG_NONE; TAG_NONE and unknown tags take the default branch and show Finish.
            switch (getCurrentFragmentTag())
            {
                case TAG_INTRO:
                    btnRight.setVisibility(View.GONE);
                    break;

                case TAG_ADD_MXIT_FRIENDS:
                    rightText = getText(R.string.next);
                    break;

                case TAG_SMS_FRIENDS_TO_JOIN:
                default:
                    rightText = getText(R.string.finish);
                    break;
            }

            btnRight.setText(rightText);
            btnRight.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The tag is read at click time rather than captured when the listener is
                    // built, so the action follows whichever step is showing then.
                    switch (getCurrentFragmentTag()) {
                        case TAG_ADD_MXIT_FRIENDS:
                            // Passes true so the SMS step is shown with show() rather than
                            // showNoBackStack().
                            showSmsFriendsToJoin(true);
                            break;

                        case TAG_SMS_FRIENDS_TO_JOIN:
                        default:
                            doFinish();
                            break;
                    }
                }
            });

            // The separator only makes sense between two visible buttons; for example on the intro
            // the right button is GONE, so it is hidden.
            if(btnLeft.getVisibility() == View.GONE || btnRight.getVisibility() == View.GONE)
            {
                btnSeparator.setVisibility(View.GONE);
            }
        }
    }

    private Fragment getCurrentFragment()
    {
        return getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private String getCurrentFragmentTag()
    {
        String result = TAG_NONE;

        Fragment currentFragment = getCurrentFragment();

        if (currentFragment != null)
        {
            String tag = currentFragment.getTag();
            if (tag != null)
                result = tag;
        }

        return result;
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		this.getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

    private void chooseInitialFragment()
    {
        final FindFriendsActivity activity = this;

        AsyncTask<Void, Void, Integer> task = new AsyncTask<Void, Void, Integer>()
        {
            @Override
            protected Integer doInBackground(Void... params)
            {
                // -1 means the match response has not been received yet; 0 or more is the
                // suggestion count.
                int result = -1;

                //If our preference for getting the address book is true, count the suggestions.
                if (activity != null && PreferencesFragment.Account.get(activity,
                        "pref_got_address_book_matches_response", Boolean.valueOf(false)).booleanValue())
                {
                    result = getNumSuggestions();
                }

                return result;
            }

            @Override
            protected void onPostExecute(Integer result)
            {
                if (activity != null)
                {
                    // No match response yet: finish when no address book was ever uploaded or the
                    // device has no contacts, otherwise leave the intro up and wait for the
                    // broadcast handled in onEvent.
                    if (result < 0)
                    {
                        String addressbookHash = PreferencesFragment.Account.get(activity,
                                "pref_uploaded_address_book", "");

                        if (TextUtils.isEmpty(addressbookHash))
                        {
                            doFinish(); // Skip find friends.
                            return;
                        }

                        // Do we have device contacts on this device.
                        AddressbookContact[] contacts = PhoneUtils.getContacts(activity.getContentResolver());
                        if (contacts == null || contacts.length == 0)
                        {
                            // We have no phone numbers to upload. We might as well not show find friends.
                            doFinish();
                        }
                    }
                    else
                    {
                        // A count of 0 skips straight to the phone-contacts step with no back
                        // entry, since there is no suggestions step to return to.
                        if (result > 0)
                        {
                            showAddMxitFriends();
                        }
                        else
                        {
                            showSmsFriendsToJoin(false);
                        }

                        Toast.makeText(activity,
                                getString(R.string.hint_select_multiple), Toast.LENGTH_LONG).show();
                    }
                }
            }
        };

        task.execute();
    }

	private int getNumSuggestions() {
		// Counts contacts rows matching sub_type=83; a positive count selects the suggestions
		// step.
		return ContentResolverUtil.simpleQueryForInt(getContentResolver(),
				UserContract.Contacts.CONTENT_URI, "COUNT (*)", "sub_type=83", null, 0);
	}

    @Override
    public Transport getTransport()
    {
        return mTransportFragment.getTransport();
    }

    @Override
    public void switchAccountTo(long accountId)
    {
        mTransportFragment.switchAccountTo(accountId);
    }

	@Override
	public void onPause() {
		super.onPause();

		// Paired with the subscription made in onResume, so this activity receives the match event
		// only between onResume and onPause.
		Event.unsubscribe(this, mEventAddressMatchesResponse);
	}

	@Override
	public void onResume()
    {
		super.onResume();
		mEventAddressMatchesResponse = Event.subscribe(this, "com.fenvevan.notify_addressbook_matches_response", this);
	}

    @Override
    public void onEvent(String eventAction, Bundle extras)
    {
        // Only reacts while on the intro or no step, so a later step the user has reached is never
        // replaced by the broadcast.
        if ("com.fenvevan.notify_addressbook_matches_response".equalsIgnoreCase(eventAction)
                && (TAG_INTRO.equals(getCurrentFragmentTag()) || TAG_NONE.equals(getCurrentFragmentTag())))
        {
            chooseInitialFragment();
        }
    }

    private void showAddMxitFriends()
    {
        ConnectionsFragment addMxitFriendsFragment = ConnectionsFragment.with(this)
            .setTitle(getString(R.string.add_friends))
            .setOnAttachListener(true)
            .showSuggestions(2, getString(R.string.add_mxit_friends_heading))
            .showWizardNavigation()
            .setTag(TAG_ADD_MXIT_FRIENDS).build();

        // Shown without a back entry, so it takes the intro's place in the frame.
        addMxitFriendsFragment.showNoBackStack(this);
    }

    private void showSmsFriendsToJoin(boolean showBack)
    {
        ConnectionsFragment smsFriendsToJoinFragment = ConnectionsFragment.with(this)
            .setTitle(getString(R.string.add_friends))
            .setOnAttachListener(true)
            .showPhoneContacts(2, getString(R.string.sms_friends_to_join_heading))
            .showWizardNavigation()
            .setTag(TAG_SMS_FRIENDS_TO_JOIN).build();

        // true when reached by Next from the suggestions step, false when chosen directly from the
        // intro.
        if (showBack)
        {
            smsFriendsToJoinFragment.show(this);
        }
        else
        {
            smsFriendsToJoinFragment.showNoBackStack(this);
        }
    }

    //region InviteCountControl
    @Override
    public void addOnInviteCountListener(OnInviteChangedListener onInviteChangedListener)
    {
        // Not supported;
    }

    @Override
    public void removeOnInviteCountListener(OnInviteChangedListener onInviteChangedListener)
    {
        // Not supported;
    }

    @Override
    public int getInviteCount()
    {
        // Listeners are not kept and both counts stay at zero in this wizard.
        return 0;
    }

    @Override
    public int getSuggestionCount()
    {
        return 0;
    }
    //endregion

    //region WizardNavigationControl
    @Override
    public void showWizardNavigation()
    {
        setNavigationBarVisibility(true);
    }

    @Override
    public void hideWizardNavigation()
    {
        setNavigationBarVisibility(false);
    }
    //endregion

    @Override
    public void onAttachEvent()
    {
        // Called by step fragments built with setOnAttachListener(true), so labels and visibility
        // match the step that just attached.
        initActions();
    }

    private void setNavigationBarVisibility(boolean visible)
    {
        int visibility = View.GONE;

        if (visible)
        {
            visibility = View.VISIBLE;
        }

        // Only the container is checked; the separator and shadow are expected in the same layout
        // whenever it is present.
        if (findViewById(R.id.action_btns) != null)
        {
            findViewById(R.id.action_btns).setVisibility(visibility);
            findViewById(com.fenvevan.android.R.id.action_btns_separator).setVisibility(visibility);
            findViewById(com.fenvevan.android.R.id.action_btns_shadow).setVisibility(visibility);
        }
    }

    private void doFinish()
    {
        // Immediately pops the back stack through the entry named TAG_INTRO, inclusive, before
        // finishing.
        getSupportFragmentManager().popBackStackImmediate(TAG_INTRO, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        finish();
    }
}
