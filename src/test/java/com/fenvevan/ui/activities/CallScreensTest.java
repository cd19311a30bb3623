package com.fenvevan.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.widget.TextView;

import com.fenvevan.R;
import com.fenvevan.ui.activities.voip.VoipCallInActivity;
import com.fenvevan.ui.activities.voip.VoipCallOutActivity;
import com.fenvevan.ui.activities.voip.VoipExitActivity;
import com.fenvevan.voip.SipManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Proxy;

import cz.dorvezo.ali.XML;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.Observer;
import cz.dorvezo.libsoftphone.data.Call;

/** The call screens, opened with the extras that the chat's call button and SipManager give them. */
@RunWith(RobolectricTestRunner.class)
public class CallScreensTest {

    @Test
    public void outgoingCallShowsTheCalleeAndAnEndButton() throws Exception {
        long accountId = Screens.storeAccount("thandi", "m1", "Thandi", false);
        Screens.addContact(accountId, "m2", "Sipho", 66);
        // The chat's call button passes the contact's address.
        Intent call = new Intent(Screens.app(), VoipCallOutActivity.class).putExtra("number", "m2");
        VoipCallOutActivity screen = Robolectric.buildActivity(VoipCallOutActivity.class, call).setup().get();
        assertEquals("Sipho", ((TextView) screen.findViewById(com.fenvevan.android.R.id.contact_name)).getText().toString());
        Screens.withText(screen, "End call");
        assertFalse(screen.findViewById(R.id.answer_decline_buttons).isShown());
    }

    @Test
    public void incomingCallOffersAnswerAndDecline() throws Exception {
        // As SipManager starts it for a call that arrives while the user is online.
        Intent ring = new Intent(Screens.app(), VoipCallInActivity.class).setAction(Intent.ACTION_MAIN)
                .putExtra("call_id", "7").putExtra("number", "m2").putExtra("remove_from_recents", false)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        VoipCallInActivity screen = Robolectric.buildActivity(VoipCallInActivity.class, ring).setup().get();
        Screens.withText(screen, "Answer");
        Screens.withText(screen, "Decline");
        assertFalse(screen.findViewById(R.id.end_call_button).isShown());
    }

    private static void registerSipAccount(String id, String user) {
        XML account = XML.create("account");
        account.setAttribute("id", id);
        account.setChildValue("username", user);
        account.setChildValue("host", "sip.test");
        Instance.Registration.saveAccount(account, false);
    }

    @Test(timeout = 20000)
    public void turningTheScreenKeepsTheCall() throws Exception {
        Screens.storeAccount("thandi", "m100", "Thandi", false);
        registerSipAccount("me", "m100");
        registerSipAccount("friend", "m200");
        // The friend's account is on this engine too: the app hears only of the incoming leg.
        final SipManager sip = (SipManager) Screens.app();
        Instance.setObserver((Observer) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { Observer.class },
                (proxy, method, args) -> method.getName().equals("onIncomingCall") ? method.invoke(sip, args) : null));
        Instance.Calls.call("friend", "sip:m100@sip.test", Call.DesiredMedia.voiceOnly());
        shadowOf(Looper.getMainLooper()).idle();
        // SipManager starts the screen for the incoming leg.
        Intent ring = shadowOf(Screens.app()).getNextStartedActivity();
        String callId = ring.getStringExtra("call_id");
        ActivityController<VoipCallInActivity> screen = Robolectric.buildActivity(VoipCallInActivity.class, ring).setup();

        Configuration turned = new Configuration(screen.get().getResources().getConfiguration());
        turned.orientation = turned.orientation == Configuration.ORIENTATION_LANDSCAPE
                ? Configuration.ORIENTATION_PORTRAIT : Configuration.ORIENTATION_LANDSCAPE;
        screen.configurationChange(turned);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Call.State.IncomingRinging, Instance.Calls.getCallState(callId));
    }

    @Test
    public void exitScreenEndsTheCallTask() {
        VoipExitActivity.exitApplication(Screens.app());
        Intent exit = shadowOf(Screens.app()).getNextStartedActivity();
        VoipExitActivity screen = Robolectric.buildActivity(VoipExitActivity.class, exit).setup().get();
        assertTrue(screen.isFinishing());
    }
}
