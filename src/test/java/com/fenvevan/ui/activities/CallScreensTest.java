package com.fenvevan.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.fenvevan.R;
import com.fenvevan.ui.activities.voip.VoipCallInActivity;
import com.fenvevan.ui.activities.voip.VoipCallOutActivity;
import com.fenvevan.ui.activities.voip.VoipExitActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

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

    @Test
    public void exitScreenEndsTheCallTask() {
        VoipExitActivity.exitApplication(Screens.app());
        Intent exit = shadowOf(Screens.app()).getNextStartedActivity();
        VoipExitActivity screen = Robolectric.buildActivity(VoipExitActivity.class, exit).setup().get();
        assertTrue(screen.isFinishing());
    }
}
