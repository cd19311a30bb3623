package com.fenvevan.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.ImageButton;
import android.widget.TextView;

import com.fenvevan.R;
import com.fenvevan.comms.Comms;
import com.fenvevan.comms.notifications.GCMIntentService;
import com.fenvevan.datamodel.UserContract;
import com.fenvevan.ui.AppHost;
import com.fenvevan.ui.activities.voip.VoipCallInActivity;
import com.fenvevan.ui.activities.voip.VoipCallOutActivity;
import com.fenvevan.ui.fragments.MessageFragment;
import com.fenvevan.voip.VoipAccountManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;

import cz.dorvezo.ali.XML;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.data.RegistrationState;

import standin.http.HttpStandIns;

/**
 * VoIP jobs: the user logged in to the messaging stand-in, whose gateway reaches the VoIP account host;
 * friends played by the project's own client; calls through the SIP engine stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class VoipJobsTest {

    private final Comms comms = new Comms();
    private HttpStandIns http;
    private MainActivity main;
    /** The caller's leg of an incoming call, as the caller's phone sees it. */
    private String callerLeg;

    /**
     * VoipAccountManager keeps the account in a static, which outlives each test's application; it is
     * dropped before and after, so each test starts as a new process of the app would.
     */
    private static void newProcess() throws Exception {
        Field instance = VoipAccountManager.class.getDeclaredField("INSTANCE");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Before
    public void serve() throws Exception {
        newProcess();
        http = comms.serve().http(0);
    }

    @After
    public void stop() throws Exception {
        comms.stop();
        http.stop();
        newProcess();
    }

    /** The column's value in the first row the query finds, or null. */
    private static String value(Uri uri, String column, String selection, String... args) {
        Cursor c = Screens.app().getContentResolver().query(uri, new String[] { column }, selection, args, null);
        try {
            return c != null && c.moveToFirst() ? c.getString(0) : null;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    private static String stored(String column) {
        return value(UserContract.VoipAccountInfo.CONTENT_URI, column, null);
    }

    /** Logs in as this user; the VoIP account is ready once its number is in the user's profile. */
    private void login(String id) throws Exception {
        comms.login(id);
        Comms.await("the number", () -> !TextUtils.isEmpty(value(UserContract.Profiles.buildProfileUri(id), "voip_did", null)));
    }

    /** The chat with this friend in the main screen, once its loaders have run. */
    private MessageFragment chat(String address) throws Exception {
        main = Robolectric.buildActivity(MainActivity.class, new Intent(Screens.app(), MainActivity.class)).setup().get();
        MessageFragment.with(main).setAddress(address).setContactType(0).setSubType(66).build().show(main);
        Screens.await("the chat", () -> main.getSupportFragmentManager().findFragmentByTag("messageFragment") != null);
        AppHost.run(300);
        return (MessageFragment) main.getSupportFragmentManager().findFragmentByTag("messageFragment");
    }

    /** The first screen started since the last look that is of this class, or null. */
    private static Intent started(Class<?> screen) {
        for (Intent next; (next = shadowOf(Screens.app()).getNextStartedActivity()) != null; ) {
            if (screen.getName().equals(next.getComponent().getClassName())) {
                return next;
            }
        }
        return null;
    }

    /**
     * The caller, on another phone with an account on the app's SIP server, calls the app's user: the
     * server wakes the app with a push and, once it has registered, puts the call through.
     */
    private VoipCallInActivity ring(String caller) throws Exception {
        XML account = XML.create("account");
        account.setAttribute("id", caller);
        account.setChildValue("username", caller);
        account.setChildValue("host", "lb.sa.softphone.example");
        Instance.Registration.saveAccount(account, false);
        // The push as Google Play services hands it to the app.
        Intent push = new Intent().putExtra("From", caller + "@m").putExtra("To", "alice@m").putExtra("Type", "6");
        Robolectric.buildIntentService(GCMIntentService.class, push).create().handleIntent();
        Screens.await("the registration", () -> Instance.Registration.getRegistrationState("alice") == RegistrationState.Registered);

        callerLeg = Instance.Calls.call(caller, "alice", Call.DesiredMedia.voiceOnly());
        Intent[] screen = new Intent[1];
        Screens.await("the call screen", () -> (screen[0] = started(VoipCallInActivity.class)) != null);
        VoipCallInActivity call = Robolectric.buildActivity(VoipCallInActivity.class, screen[0]).setup().get();
        assertEquals(caller, ((TextView) call.findViewById(com.fenvevan.android.R.id.contact_name)).getText().toString());
        assertEquals(Call.State.Ringing, Instance.Calls.getCallState(callerLeg));
        return call;
    }

    @Test(timeout = 30000)
    public void loginSetsUpTheVoipAccount() throws Exception {
        login("alice");
        assertEquals(value(UserContract.Profiles.buildProfileUri("alice"), "voip_did", null), stored("did"));
        assertEquals("alice", stored("user_id"));
        assertTrue(stored("voip_account_id").length() > 0);
        assertTrue(stored("sip_password").length() > 0);
    }

    @Test(timeout = 30000)
    public void aCallToAFriendIsAnsweredAndEnded() throws Exception {
        login("alice");
        comms.friend("bob", "voip", "1");
        Comms.await("bob's profile", () -> "1".equals(value(UserContract.Profiles.buildProfileUri("bob"), "voip_enabled", null)));

        chat("bob").onOptionsItemSelected(new RoboMenuItem(R.id.make_a_call));
        // The SIP account registers first; then the call screen opens and dials.
        Intent[] screen = new Intent[1];
        Screens.await("the call screen", () -> (screen[0] = started(VoipCallOutActivity.class)) != null);
        VoipCallOutActivity call = Robolectric.buildActivity(VoipCallOutActivity.class, screen[0]).setup().get();
        // Bob's phone rings, he answers, and the call runs a little.
        AppHost.run(3500);
        Screens.withText(call, "Call in progress");
        Screens.withText(call, "End call").performClick();
        AppHost.run(100);
        assertTrue(call.isFinishing());
        assertNotNull(value(UserContract.Messages.CONTENT_URI, "payload", "payload LIKE ?", "Outgoing call, 0:0%"));
    }

    @Test(timeout = 30000)
    public void aFriendWhoCantTakeCallsIsNotCalled() throws Exception {
        login("alice");
        comms.friend("bob");
        chat("bob").onOptionsItemSelected(new RoboMenuItem(R.id.make_a_call));
        Screens.await("the refusal", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Call not possible", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        // The SIP account registers later, as the app has it do; the refused call is not placed then.
        VoipAccountManager.getInstance().createSipChannel(main);
        Screens.await("the registration", () -> Instance.Registration.getRegistrationState("alice") == RegistrationState.Registered);
        assertNull(started(VoipCallOutActivity.class));
    }

    @Test(timeout = 30000)
    public void anIncomingCallIsAnsweredHeldAndEnded() throws Exception {
        login("alice");
        comms.friend("dave");
        VoipCallInActivity call = ring("dave");
        Screens.withText(call, "Answer").performClick();
        Screens.await("the answer", () -> Screens.shown(call, "Call in progress") != null);
        assertEquals(Call.State.Established, Instance.Calls.getCallState(callerLeg));

        ImageButton mute = (ImageButton) call.findViewById(R.id.voip_mute);
        mute.performClick();
        assertEquals(R.drawable.mute_selected, shadowOf(mute.getDrawable()).getCreatedFromResId());
        ImageButton speaker = (ImageButton) call.findViewById(R.id.voip_speaker);
        speaker.performClick();
        assertEquals(R.drawable.loud_speaker_selected, shadowOf(speaker.getDrawable()).getCreatedFromResId());
        assertTrue(((AudioManager) call.getSystemService(Context.AUDIO_SERVICE)).isSpeakerphoneOn());
        call.findViewById(R.id.voip_hold).performClick();
        AppHost.run(600);
        assertEquals(Call.HoldState.Held, Instance.Calls.getHoldStates(callerLeg).remote);
        assertTrue(call.findViewById(R.id.on_hold_overlay).isShown());
        assertTrue(((TextView) call.findViewById(R.id.call_time)).getText().toString().endsWith("(on hold)"));

        Screens.withText(call, "End call").performClick();
        AppHost.run(100);
        assertTrue(call.isFinishing());
        assertEquals(Call.State.Terminated, Instance.Calls.getCallState(callerLeg));
        assertNotNull(value(UserContract.Messages.CONTENT_URI, "payload", "payload LIKE ?", "Incoming call, 0:0%"));
    }

    @Test(timeout = 30000)
    public void anIncomingCallIsDeclined() throws Exception {
        login("alice");
        comms.friend("dave");
        VoipCallInActivity call = ring("dave");
        Screens.withText(call, "Decline").performClick();
        AppHost.run(100);
        assertTrue(call.isFinishing());
        assertEquals(603, Instance.Calls.getInviteResponseStatusLine(callerLeg).code);
        assertNotNull(value(UserContract.Messages.CONTENT_URI, "payload", "payload = ?", "You declined the call"));
    }
}
