/*
 * Exercises the chat screen's jobs beyond plain text end to end under Robolectric. Each test
 * starts with Comms serving and alice logged in, bob created as a friend client, and MainActivity
 * set up, after static emoticon, markup and timestamp caches are reset. Tests that need the HTTP
 * services call configure first, which fetches the configuration and writes its URLs onto alice's
 * account. Progress is awaited with until, which advances the main looper in 20 ms rounds through
 * AppHost.run and checks a condition after each. Results are read from the screens, from content
 * provider rows, from notifications, or from what bob's client received.
 */
package com.fenvevan.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.util.LruCache;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvevan.R;
import com.fenvevan.client.http.packet.GenericResponse;
import com.fenvevan.client.http.packet.activation.GetConfigRequest;
import com.fenvevan.client.http.packet.activation.GetConfigResponse;
import com.fenvevan.client.protocol.client.Client;
import com.fenvevan.client.protocol.packet.MXitGetMMRequest;
import com.fenvevan.client.protocol.packet.multimedia.SendFileDirectRequest;
import com.fenvevan.comms.Comms;
import com.fenvevan.comms.http.HttpConnection;
import com.fenvevan.comms.notifications.GCMIntentService;
import com.fenvevan.datamodel.UserContract;
import com.fenvevan.markup.builder.MarkupBuilder;
import com.fenvevan.markup.core.EmoticonImageSpan;
import com.fenvevan.ui.activities.MainActivity;
import com.fenvevan.ui.activities.Screens;
import com.fenvevan.ui.activities.SendChatCardActivity;
import com.fenvevan.ui.adapters.ChatCursorAdapter;
import com.fenvevan.ui.fragments.ChatFragment;
import com.fenvevan.ui.fragments.ConversationsFragment;
import com.fenvevan.ui.fragments.MessageFragment;
import com.fenvevan.ui.fragments.ProfileFragment;
import com.fenvevan.util.VoipUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.IntStream;

import standin.http.HttpStandIns;

/**
 * The chat's jobs beyond plain text, through the screens: the app's user logged in to the messaging
 * stand-in, a friend played by the project's Client, the HTTP services on a free port.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatJobsTest {

    private final Comms comms = new Comms();
    private Client bob;
    /**
     * Set only by configure, so it stays null in tests that never call it; stop checks for that.
     */
    private HttpStandIns http;
    /**
     * Kept so that a test can recreate the activity, as a screen rotation does.
     */
    private ActivityController<MainActivity> screen;
    private MainActivity main;

    @Before
    public void logIn() throws Exception {
        // Each test is a fresh install in a fresh process, while the host keeps the app's classes:
        // the provider's start fills the emoticon table from the assets again, and the texts built
        // for message rows (cached by row id, which start again at 1) are gone.
        ReflectionHelpers.setField(EmoticonManager.INSTANCE, "loaded", new AtomicBoolean(false));
        // The flag is reset before this call so that the load runs again for this test.
        EmoticonManager.INSTANCE.ensureLoaded(RuntimeEnvironment.getApplication());
        ReflectionHelpers.<LruCache<?, ?>>getStaticField(MarkupBuilder.class, "cache").evictAll();
        ReflectionHelpers.<LruCache<?, ?>>getStaticField(ChatCursorAdapter.class, "timeStampCache").evictAll();
        // Alice logs in before bob is made and before the activity is built, so the screens open
        // on her session.
        comms.serve().login("alice");
        bob = comms.friend("bob");
        screen = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).setup();
        main = screen.get();
    }

    @After
    public void stop() {
        comms.stop();
        if (http != null) {
            http.stop();
        }
    }

    /** The HTTP services, their addresses fetched and stored on the account as sign-up does. */
    private void configure() throws Exception {
        // Port 0 asks for a free port; the address actually bound is read back through baseUrl().
        http = comms.http(0);
        AtomicReference<GenericResponse> reply = new AtomicReference<GenericResponse>();
        // The request completes on another thread and its callback stores the reply, which is why
        // the looper is run until it is set.
        HttpConnection.getInstance().addRequest(new GetConfigRequest(http.baseUrl(), null), new GetConfigResponse(),
                reply::set, false);
        until("the configuration", () -> reply.get() != null);
        GetConfigResponse config = (GetConfigResponse) reply.get();
        ContentValues values = new ContentValues();
        // The values of the configuration keys resurl and dotbotUrl are copied into the account's
        // res_url and dotbot_url columns.
        values.put("res_url", config.getConfigurationValue("resurl"));
        values.put("dotbot_url", config.getConfigurationValue("dotbotUrl"));
        main.getContentResolver().update(UserContract.Accounts.buildAccountUri(comms.accountId()), values, null, null);
    }

    /** Runs the main looper, its clock with it (frames, delayed posts), until the condition holds. */
    private static void until(String what, Callable<Boolean> condition) throws Exception {
        // Five hundred rounds of at least 20 ms of wall time give at least ten seconds before the
        // timeout error, inside the tests' 60-second limit.
        for (int i = 0; i < 500; i++) {
            AppHost.run(20);
            if (condition.call()) {
                return;
            }
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    /**
     * The server stamps what bob sends in whole seconds: waits for a later second than his invite,
     * so what he sends now comes after it in the lists, as it does when a person types it.
     */
    private void laterThanTheInvite() throws Exception {
        Cursor invite = main.getContentResolver().query(UserContract.Messages.buildMessagesForContactUri("bob", comms.accountId()),
                new String[] { "timestamp" }, null, null, null);
        // The first row the provider returns for bob is taken as his invite.
        invite.moveToFirst();
        long invited = invite.getLong(0);
        invite.close();
        // With the invite stamped at 12 345 ms, which is second 12, this waits until the clock
        // reads 13 000 ms or later.
        until("a later second than the invite", () -> System.currentTimeMillis() / 1000 > invited / 1000);
    }

    private View openChat() throws Exception {
        MessageFragment.with(main).setAddress("bob").setContactType(0).setSubType(66).show();
        until("bob's chat", () -> shown() instanceof ChatFragment);
        // The returned root view is where every later lookup inside this chat starts.
        return shown().getView();
    }

    private Fragment shown() {
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private DialogFragment picker() {
        // The emoticon picker and the attach picker both use this tag, so the same lookup serves
        // both tests.
        return (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("chat_picker");
    }

    /** The chat bubble showing this text, or null. */
    private TextView bubble(View chat, String text) {
        ArrayList<View> found = new ArrayList<View>();
        // findViewsWithText matches any view whose text contains the string, ignoring case, so
        // matches are kept only when they are a shown bubble_text view.
        chat.findViewById(R.id.chat_list).findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            if (view.getId() == R.id.bubble_text && view.isShown()) {
                return (TextView) view;
            }
        }
        return null;
    }

    /** True when the text shows an emoticon drawn from its loaded image, not a placeholder. */
    private static boolean drawsImage(CharSequence text) {
        // Any EmoticonImageSpan fails the check, and exactly one ImageSpan is required, so a text
        // with two emoticons fails as well.
        return text instanceof Spanned
                && ((Spanned) text).getSpans(0, text.length(), EmoticonImageSpan.class).length == 0
                && ((Spanned) text).getSpans(0, text.length(), ImageSpan.class).length == 1;
    }

    @Test(timeout = 60000)
    public void anEmoticonIsPickedAndSent() throws Exception {
        View chat = openChat();
        chat.findViewById(R.id.chat_action).performClick();
        until("the emoticon picker", () -> picker() != null && picker().getDialog().isShowing());
        View pickerView = picker().getDialog().getWindow().getDecorView();
        // The people page opens first; its first emoticon is tapped once its image is loaded.
        AtomicReference<AdapterView<?>> grid = new AtomicReference<AdapterView<?>>();
        // The grid is looked up again on every round because the shown page's view may change
        // while the picker loads.
        until("the people emoticons", () -> {
            grid.set(shownGrid(pickerView));
            return grid.get() != null && grid.get().getChildCount() > 0
                    && ((ImageView) grid.get().getChildAt(0)).getDrawable() instanceof BitmapDrawable;
        });
        grid.get().getChildAt(0).performClick();
        EditText input = (EditText) chat.findViewById(R.id.chat_input);
        assertTrue("the input shows the emoticon", drawsImage(input.getText()));
        // The input's plain text is the emoticon's code, which is then used to find the sent
        // bubble.
        String code = input.getText().toString();

        chat.findViewById(R.id.chat_send).performClick();
        until("the sent bubble draws it", () -> {
            TextView sent = bubble(chat, code);
            return sent != null && drawsImage(sent.getText());
        });
        // Comms.received gives what bob got, which starts with the sender's name and a colon.
        assertTrue(Comms.received(bob).startsWith("alice: "));
    }

    private static AdapterView<?> shownGrid(View root) {
        // Depth-first search for the first shown emo_category AdapterView; pages that are not
        // shown fail isShown and are skipped.
        if (root instanceof AdapterView && root.getId() == R.id.emo_category && root.isShown()) {
            return (AdapterView<?>) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                AdapterView<?> found = shownGrid(((ViewGroup) root).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test(timeout = 60000)
    public void aChatCardIsFoundSentAndShown() throws Exception {
        // The account must hold the service URLs before the chat opens and the card command is
        // sent.
        configure();
        View chat = openChat();
        ((EditText) chat.findViewById(R.id.chat_input)).setText(".dice");
        chat.findViewById(R.id.chat_send).performClick();
        // The die shows 1 to 6.
        until("the card in the chat", () -> IntStream.rangeClosed(1, 6).anyMatch(n -> Screens.shown(main, "Rolled a " + n) != null));
        String received = Comms.received(bob);
        assertTrue(received, received.startsWith("alice: ") && received.contains("Rolled a "));
    }

    @Test(timeout = 60000)
    public void aChatCardIsPickedFromSearchResults() throws Exception {
        configure();
        View chat = openChat();
        ((EditText) chat.findViewById(R.id.chat_input)).setText(".colour b");
        chat.findViewById(R.id.chat_send).performClick();
        // A card that searches opens its screen, which shows what the search finds (blue, black).
        until("the card's screen", () -> shadowOf(main).peekNextStartedActivity() != null);
        // Robolectric does not start the activity itself, so the card's screen is built and set up
        // from the intent main asked for.
        GridView results = (GridView) Robolectric.buildActivity(SendChatCardActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get().findViewById(R.id.preview_grid);
        until("the results", () -> results.getCount() == 2);
        // Position 0 is the first result; the assertion below expects it to be the blue picture.
        results.performItemClick(null, 0, 0);
        until("the picture card in the chat", () -> drawsPicture(chat));
        String received = Comms.received(bob);
        assertTrue(received, received.startsWith("alice: ") && received.endsWith("/blue.png"));
    }

    @Test(timeout = 60000)
    public void aCustomEmoticonIsReceivedAndDrawn() throws Exception {
        configure();
        View chat = openChat();
        // Bob's message carries the custom emoticon code, whose image is fetched from the
        // configured services.
        bob.sendMessage("alice", "a .{star} for you", 1, 0);
        until("bob's star drawn", () -> {
            TextView got = bubble(chat, "for you");
            return got != null && drawsImage(got.getText());
        });
    }

    /** The state of the file message to bob (2 once the server took it for him), or null. */
    private String fileState() {
        // subsystem=10001 limits the query to bob's file messages, leaving his invite and text
        // messages out.
        Cursor row = main.getContentResolver().query(
                UserContract.Messages.buildMessagesForContactUri("bob", comms.accountId()),
                new String[] { "state" }, "subsystem=10001", null, null);
        // The cursor is closed even when no row has arrived yet and null is returned.
        try {
            return row.moveToFirst() ? row.getString(0) : null;
        } finally {
            row.close();
        }
    }

    @Test(timeout = 60000)
    public void aPictureIsSentFromTheAttachPicker() throws Exception {
        View chat = openChat();
        // Send with nothing typed opens the attach picker; its Media tab offers the gallery.
        chat.findViewById(R.id.chat_send).performClick();
        until("the attach picker", () -> picker() != null && picker().getDialog().isShowing());
        View pickerView = picker().getDialog().getWindow().getDecorView();
        // Screens.shown finds the tab by its label inside the picker's window.
        Screens.shown(pickerView, "Media").performClick();
        until("the gallery", () -> Screens.shown(pickerView, "Gallery") != null);
        View gallery = Screens.shown(pickerView, "Gallery");
        // The label's own view may not take clicks, so the nearest clickable ancestor is the one
        // clicked.
        while (!gallery.isClickable()) {
            gallery = (View) gallery.getParent();
        }
        gallery.performClick();

        // The gallery hands back a picture.
        Intent asked = shadowOf(main).getNextStartedActivityForResult().intent;
        // The app's external files directory takes the picture, shared storage being mounted under
        // Robolectric.
        File picture = new File(main.getExternalFilesDir(null), "beach.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Delivers the picture's file Uri as the gallery's successful result for the request the
        // chat started.
        shadowOf(main).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        // Per fileState, state 2 means the server accepted the file for bob.
        until("the picture sent to bob", () -> "2".equals(fileState()));
    }

    @Test(timeout = 60000)
    public void aVoiceNoteIsSent() throws Exception {
        View record = openChat().findViewById(R.id.chat_record);
        // The record button is held for a second and a half.
        long down = SystemClock.uptimeMillis();
        record.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // The looper runs between the down and the up, so what the down posted is processed while
        // the button is still held.
        AppHost.run(300);
        // The up's event time is 1.5 seconds after the down, matching the hold described above.
        record.dispatchTouchEvent(MotionEvent.obtain(down, down + 1500, MotionEvent.ACTION_UP, 5, 5, 0));
        AppHost.run(700);
        until("the note sent to bob", () -> "2".equals(fileState()));
    }

    @Test(timeout = 60000)
    public void aHoldOnTheRecordButtonThatIsCancelledEndsTheRecording() throws Exception {
        View chat = openChat();
        View record = chat.findViewById(R.id.chat_record);
        long down = SystemClock.uptimeMillis();
        record.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5, 5, 0));
        AppHost.run(300);
        // The list above takes the gesture over, as a scroll does: the button gets a cancel, no up.
        record.dispatchTouchEvent(MotionEvent.obtain(down, down + 500, MotionEvent.ACTION_CANCEL, 5, 5, 0));
        // A full second of looper time passes, so any delayed work from the hold has run before
        // the views are checked.
        AppHost.run(1000);
        // A cancel must leave the chat as an up does: recording view gone, text input back.
        assertEquals(View.GONE, chat.findViewById(R.id.chat_record_view).getVisibility());
        assertEquals(View.VISIBLE, chat.findViewById(R.id.chat_text_input).getVisibility());
    }

    @Test(timeout = 60000)
    public void aMessageShowsInTheOpenConversationsList() throws Exception {
        // Bob's invite text must be listed before he writes, so the check below sees a new message
        // arrive in a list already shown.
        until("the conversations list", () -> Screens.shown(main, "hi, add me") != null);
        laterThanTheInvite();
        bob.sendMessage("alice", "are you coming tonight?", 1, 0);
        until("bob's message in the list", () -> Screens.shown(main, "are you coming tonight?") != null);
    }

    @Test(timeout = 60000)
    public void openingAChatClearsTheAccountsMessageNotificationsButNotACallsOne() throws Exception {
        // Two pushes from different senders give two message notifications for alice.
        for (String sender : new String[] { "bob", "carol" }) {
            // The push as Google Play services hands it to the app.
            Intent push = new Intent().putExtra("From", sender + "@m").putExtra("To", "alice@m").putExtra("Msg", "hi");
            // handleIntent runs the service's work directly on this thread, so each notification
            // is posted before the next line.
            Robolectric.buildIntentService(GCMIntentService.class, push).create().handleIntent();
        }
        // An ongoing call's notification, as the call screen posts it once the call is up.
        int call = VoipUtils.sendVoipNotification(main, "alice", "dave", 4, true, "Ongoing call");
        NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // Three: the two message notifications and the call notification.
        assertEquals(3, shadowOf(notifications).size());
        openChat();
        // Opening bob's chat cleared both message notifications, carol's too, leaving only the
        // call's.
        assertEquals(1, shadowOf(notifications).size());
        assertNotNull(shadowOf(notifications).getNotification(call));
    }

    @Test(timeout = 60000)
    public void aReceivedPictureShowsInItsBubble() throws Exception {
        View chat = openChat();
        ByteArrayOutputStream picture = new ByteArrayOutputStream();
        // A 40 by 30 bitmap compressed to PNG gives real image bytes for the file message.
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, picture);
        byte[] data = picture.toByteArray();
        laterThanTheInvite();
        // Bob's client sends it straight to alice, as a phone's does.
        bob.getTxChannel().write(new MXitGetMMRequest(74, "bob", new SendFileDirectRequest(data.length,
                new String[] { "alice" }, "beach.png", "image/png", "", 0, data)));
        // Once saved (state 7) the bubble rebinds and loads it.
        until("the picture in its bubble", () -> drawsPicture(chat));
    }

    /** True when a bubble of the chat shows a loaded picture. */
    private static boolean drawsPicture(View chat) {
        // Only the chat's list is searched, and the first bubble holding a TransitionDrawable
        // decides the result.
        ListView list = chat.findViewById(R.id.chat_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            ImageView image = list.getChildAt(i).findViewById(R.id.bubble_image);
            if (image != null && image.getDrawable() instanceof TransitionDrawable) {
                // Layer 1 is the layer a TransitionDrawable fades into; a BitmapDrawable there
                // means the picture has loaded.
                return ((TransitionDrawable) image.getDrawable()).getDrawable(1) instanceof BitmapDrawable;
            }
        }
        return false;
    }

    /** An invite is declined from its profile, the screen turned while the reason is asked for. */
    @Test(timeout = 60000)
    public void anInviteIsDeclinedAfterTheScreenTurns() throws Exception {
        // Carol, another user of the server, invites alice, which the app stores as a contact row
        // for her.
        comms.user("carol").addContact("alice", "", "", 0, "hi, add me");
        Uri carol = UserContract.Contacts.uriByAddress("carol", comms.accountId());
        // Comms.value reads a column of carol's contact row, so this waits until the invite has
        // reached the provider.
        until("carol's invite", () -> "65".equals(Comms.value(carol, "sub_type", null)));
        ProfileFragment.with(main).setAddresss("carol").show();
        until("the decline button", () -> Screens.shown(main, "Decline") != null);
        Screens.shown(main, "Decline").performClick();
        until("the reason dialog", () -> main.getSupportFragmentManager().findFragmentByTag("ReasonDialog") != null);
        // recreate destroys the activity and builds a new one, so main is replaced and later
        // lookups run on the new instance.
        main = screen.recreate().get();
        // The fragment manager restores the reason dialog in the new activity under the same tag.
        until("the reason dialog again", () -> main.getSupportFragmentManager().findFragmentByTag("ReasonDialog") != null);
        DialogFragment reason = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("ReasonDialog");
        ((AlertDialog) reason.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The invite counts as declined once carol's contact row reads deleted as 1.
        until("the declined invite", () -> "1".equals(Comms.value(carol, "deleted", null)));
    }
}
