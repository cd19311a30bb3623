/*
 * Opens each side screen of a chat from a plain host activity and checks what that screen shows.
 * Each test calls the screen's static start method, or IntentUtils.viewUri, with the host.
 * openNext then takes the intent the host recorded, checks that it names the expected class and
 * builds that screen. The card test fills the screen from service-style JSON. The location test
 * grants permission and feeds a GPS fix first. The saved-messages test writes a file to the cache
 * directory.
 */
package com.fenvevan.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.widget.EditText;

import com.fenvevan.R;
import com.fenvevan.comms.json.ChatCardItem;
import com.fenvevan.util.IntentUtils;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The screens a chat opens: the chat-card preview, the location share and the saved-messages
 * viewer, each started through the static start or helper that the chat calls.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatExtraScreensTest {

    /**
     * A bare activity in place of the chat; its shadow records every intent the start helpers fire
     * from it.
     */
    private final Activity chat = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Reads the next intent started from the host, asserts that its component is the expected
     * class, and returns that screen built through setup.
     */
    private <T extends Activity> T openNext(Class<T> type) {
        Intent next = shadowOf(chat).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().get();
    }

    @Test
    public void searchCardOpensItsPreview() throws Exception {
        Screens.storeAccount("thandi", "m1", "Thandi", false);
        // As the chat-card service lists it.
        ChatCardItem card = new Gson().fromJson("{\"cmd\":\".colour\",\"name\":\"Colours\","
                + "\"description\":\"Find a colour\",\"hint\":\"a colour name\",\"search\":true}", ChatCardItem.class);
        // The card's address and number are passed as the chat gives them; the card's name,
        // description and hint come from the JSON above.
        SendChatCardActivity.start(chat, card, "m2", 0);
        SendChatCardActivity screen = openNext(SendChatCardActivity.class);
        Screens.withText(screen, "Colours");
        Screens.withText(screen, "Find a colour");
        // The hint is not shown text, so it is read directly from the search field rather than
        // found by text.
        assertEquals("a colour name", ((EditText) screen.findViewById(R.id.search_edit)).getHint().toString());
    }

    @Test
    public void shareLocationShowsTheFixToSend() {
        // Fine location is granted before the fix is fed in.
        shadowOf(chat.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(-33.92487);
        fix.setLongitude(18.42406);
        fix.setTime(System.currentTimeMillis());
        // Hands the fix to the shadow location manager before the screen opens, so the screen
        // finds it already present.
        shadowOf((LocationManager) chat.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);

        ShareLocationActivity.start(chat, "m2", 0);
        ShareLocationActivity screen = openNext(ShareLocationActivity.class);
        // The screen shows latitude and longitude joined by a comma and a space, exactly as they
        // were set.
        Screens.withText(screen, "-33.92487, 18.42406");
        // The send button is enabled once a fix is shown.
        assertTrue(Screens.withText(screen, "Send location").isEnabled());
    }

    @Test
    public void savedMessagesFileOpensInTheViewer() throws Exception {
        File saved = new File(chat.getCacheDir(), "chat.mxm");
        FileOutputStream out = new FileOutputStream(saved);
        // The file starts with these four header bytes, followed by the message text in UTF-8; the
        // viewer is expected to show only the text.
        out.write(new byte[] { 'M', 'X', 'M', 1 });
        out.write("Sipho: see you at six".getBytes("UTF-8"));
        out.close();
        // viewUri must report true for this file URI and this MIME type, and openNext then
        // requires that the screen started is the saved-messages viewer.
        assertTrue(IntentUtils.viewUri(chat, Uri.fromFile(saved), "application/mxit-msgs"));
        ShowSavedMessagesActivity screen = openNext(ShowSavedMessagesActivity.class);
        Screens.withText(screen, "Sipho: see you at six");
    }
}
