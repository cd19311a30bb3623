/*
 * Checks two call-screen behaviours under Robolectric. The first saves two SIP accounts on one
 * engine and hands only the engine's incoming-call callback to the app's SipManager. It then
 * places a call between the two accounts, builds the incoming screen from the intent SipManager
 * started, turns that screen and checks the call still rings. The second starts the exit screen
 * through its static helper and checks that the screen finishes during setup.
 */
package com.fenvevan.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;

import com.fenvevan.ui.activities.voip.VoipCallInActivity;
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

/** The call screens' rules beside the VoIP jobs: a turned screen keeps the call, the exit screen ends the task. */
@RunWith(RobolectricTestRunner.class)
public class CallScreensTest {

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
        // The proxy forwards only onIncomingCall to the application, which must be a SipManager
        // for the cast above; every other callback returns null, so the app never sees the
        // outgoing leg's events.
        Instance.setObserver((Observer) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { Observer.class },
                (proxy, method, args) -> method.getName().equals("onIncomingCall") ? method.invoke(sip, args) : null));
        // The friend account dials the app's own account.
        Instance.Calls.call("friend", "sip:m100@sip.test", Call.DesiredMedia.voiceOnly());
        // Running the queued main-looper work lets the started call screen be recorded before it
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        // SipManager starts the screen for the incoming leg.
        Intent ring = shadowOf(Screens.app()).getNextStartedActivity();
        // The call id is kept so the engine can be asked about this call after the turn.
        String callId = ring.getStringExtra("call_id");
        ActivityController<VoipCallInActivity> screen = Robolectric.buildActivity(VoipCallInActivity.class, ring).setup();

        // Copies the current configuration and flips its orientation: landscape becomes portrait,
        // and anything else becomes landscape, so the change always differs from the start.
        Configuration turned = new Configuration(screen.get().getResources().getConfiguration());
        turned.orientation = turned.orientation == Configuration.ORIENTATION_LANDSCAPE
                ? Configuration.ORIENTATION_PORTRAIT : Configuration.ORIENTATION_LANDSCAPE;
        // Robolectric recreates the activity here unless it handles the orientation change itself.
        screen.configurationChange(turned);
        shadowOf(Looper.getMainLooper()).idle();
        // IncomingRinging shows that the turned screen neither answered nor ended the call.
        assertEquals(Call.State.IncomingRinging, Instance.Calls.getCallState(callId));
    }

    @Test
    public void exitScreenEndsTheCallTask() {
        // The exit screen is started from the application context, and the intent it recorded is
        // used to build the screen.
        VoipExitActivity.exitApplication(Screens.app());
        Intent exit = shadowOf(Screens.app()).getNextStartedActivity();
        VoipExitActivity screen = Robolectric.buildActivity(VoipExitActivity.class, exit).setup().get();
        // True right after setup, so the screen finishes itself during its own start.
        assertTrue(screen.isFinishing());
    }
}
