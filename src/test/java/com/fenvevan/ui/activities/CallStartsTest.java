package com.fenvevan.ui.activities;

import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;

import com.fenvevan.comms.MxitService;
import com.fenvevan.datamodel.UserContract;
import com.fenvevan.ui.fragments.ProfileFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import cz.dorvezo.ali.XML;
import cz.dorvezo.libsoftphone.Instance;

/** A call starts only when the user asks for one, whatever the SIP registration does meanwhile. */
@RunWith(RobolectricTestRunner.class)
public class CallStartsTest {

    private final ServiceController<MxitService> service = Screens.bindService();

    @After
    public void stopService() {
        service.destroy();
    }

    @Test(timeout = 30000)
    public void viewingAProfilePlacesNoCallWhenSipRegisters() throws Exception {
        long accountId = Screens.storeAccount("thandi", "m1", "Thandi", false);
        Screens.addContact(accountId, "m2", "Sipho", 66);
        ContentValues online = new ContentValues();
        online.put("session_state", "ONLINE");
        Screens.app().getContentResolver().update(UserContract.Accounts.CONTENT_URI, online, null, null);
        final MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(Screens.app(), MainActivity.class)).setup().get();
        ProfileFragment.with(main).setAddresss("m2").show();
        Screens.await("the profile", () -> Screens.shown(main, "Sipho") != null);
        shadowOf(main).getNextStartedActivity();

        // The SIP account registers, as it does after every login.
        XML account = XML.create("account");
        account.setAttribute("id", "me");
        account.setChildValue("username", "m1");
        account.setChildValue("host", "sip.test");
        Instance.Registration.saveAccount(account, true);
        Screens.await("the registration", () -> true);
        assertNull(shadowOf(Screens.app()).getNextStartedActivity());
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
