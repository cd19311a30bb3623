package com.fenvevan.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.ListView;

import com.fenvevan.R;
import com.fenvevan.comms.MxitService;
import com.fenvevan.datamodel.UserContract;
import com.fenvevan.ui.fragments.ConnectionsFragment;
import com.fenvevan.ui.fragments.ProfileFragment;
import com.fenvevan.ui.fragments.dialog.InviteViaSmsDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.List;

import cz.dorvezo.ali.XML;
import cz.dorvezo.libsoftphone.Instance;

/**
 * A contact's profile and chat, and the phone contacts list, in the main screen: the profile's
 * buttons follow the contact's state, a call starts only when the user asks for one, whatever SIP
 * registration does meanwhile, and an SMS invite names the phone contacts' own rows.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactScreensTest {

    private final ServiceController<MxitService> service = Screens.bindService();

    @After
    public void stopService() {
        service.destroy();
    }

    private long accountId;

    private MainActivity openMain() throws Exception {
        accountId = Screens.storeAccount("thandi", "m1", "Thandi", false);
        Screens.addContact(accountId, "m2", "Sipho", 66);
        ContentValues online = new ContentValues();
        online.put("session_state", "ONLINE");
        Screens.app().getContentResolver().update(UserContract.Accounts.CONTENT_URI, online, null, null);
        return Robolectric.buildActivity(MainActivity.class, new Intent(Screens.app(), MainActivity.class)).setup().get();
    }

    /** The SIP account registers, as it does after every login; no screen starts a call. */
    private static void sipRegistersAndNoCallStarts(MainActivity main) throws Exception {
        shadowOf(main).getNextStartedActivity();
        XML account = XML.create("account");
        // The engine outlives each test; an account it has not seen registers afresh.
        account.setAttribute("id", "me-" + System.nanoTime());
        account.setChildValue("username", "m1");
        account.setChildValue("host", "sip.test");
        Instance.Registration.saveAccount(account, true);
        Screens.await("the registration", () -> true);
        assertNull(shadowOf(Screens.app()).getNextStartedActivity());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test(timeout = 30000)
    public void viewingAProfilePlacesNoCallWhenSipRegisters() throws Exception {
        final MainActivity main = openMain();
        ProfileFragment.with(main).setAddresss("m2").show();
        Screens.await("the profile", () -> Screens.shown(main, "Sipho") != null);
        sipRegistersAndNoCallStarts(main);
    }

    @Test(timeout = 30000)
    public void anAcceptedInviteLeavesOnlyTheFriendsButtons() throws Exception {
        final MainActivity main = openMain();
        // An invite received from Sipho: the profile offers Accept and Decline.
        Screens.addContact(accountId, "m2", "Sipho", 'A');
        ProfileFragment.with(main).setAddresss("m2").show();
        Screens.await("the invite", () -> Screens.shown(main, "Decline") != null);

        // Accepting makes Sipho a friend; the roster reloads the profile.
        Screens.addContact(accountId, "m2", "Sipho", 'B');
        Screens.await("the friend", () -> Screens.shown(main, "Accept") == null);
        assertNull(Screens.shown(main, "Decline"));
    }

    @Test(timeout = 30000)
    public void invitingSelectedPhoneContactsNamesTheirPhoneBookRows() throws Exception {
        final MainActivity main = openMain();
        Uri lindiwe = null;
        for (String name : new String[] { "Bongani", "Lindiwe" }) {
            ContentValues phone = new ContentValues();
            phone.put("display_name", name);
            phone.put("lookup", name);
            phone.put("value_type", 2);
            phone.put("value", "08200000" + name.length());
            phone.put("deleted", 0);
            lindiwe = Screens.app().getContentResolver().insert(UserContract.PhoneBook.CONTENT_URI, phone);
        }
        // As the add-friend screen opens the phone contacts.
        ConnectionsFragment.with(main).setSelectionMode(3).showPhoneContacts(2, "Phone contacts").show();
        Screens.await("the phone contacts", () -> Screens.shown(main, "Lindiwe") != null);

        // A long press starts the selection and checks the row.
        View row = Screens.withText(main, "Lindiwe");
        while (!(row.getParent() instanceof ListView)) {
            row = (View) row.getParent();
        }
        ListView list = (ListView) row.getParent();
        int position = list.getPositionForView(row);
        list.getOnItemLongClickListener().onItemLongClick(list, row, position, 0);
        list.performItemClick(row, position, 0);
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.action_add_contacts).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        DialogFragment invite = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("invite contacts");
        List<?> contacts = (List<?>) invite.getArguments().getSerializable("phoneContacts");
        assertEquals(1, contacts.size());
        assertEquals(lindiwe, UserContract.PhoneBook.uriById(((InviteViaSmsDialog.PhoneContact) contacts.get(0)).rowId));
    }
}
